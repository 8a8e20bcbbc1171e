/*
 * Arranges meeting video tiles inside one FrameLayout stage: page 0 shows a single main tile
 * filling the stage, and each later page shows up to nine other tiles as a centered grid. Public
 * calls such as adding, updating or removing slots, pinning, chairman layout changes, share
 * promotion, paging and suspension change shared state (slots, page, userPin, syncMain, unpinHold,
 * screenRestore) and then call refreshLayout. refreshLayout runs resolveMain to choose the main
 * tile by a fixed priority, clamps the page, rebuilds the page dots, and then either shows the
 * main tile or schedules grid cells. Grid placement is posted to the stage and checked against an
 * epoch counter, so a newer relayout discards placements still pending from an older one.
 */
package app.meeting.stage;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tile.SlotView;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 会议多画面布局管理器。
 * <ul>
 *   <li><b>stageRoot</b> - 舞台根（FrameLayout）：所有视频块（tile）都挂在这里。</li>
 *   <li>第 0 页：<b>主视图</b>仅 1 个，占满舞台。</li>
 *   <li>其余页：宫格，每页最多 9 格。</li>
 *   <li>双击 tile（未开启画笔标注时）：在宫格页把该成员钉为主画面。</li>
 * </ul>
 */
public class StageLayoutManager {

    /**
     * Callbacks from this manager: onLayoutChanged runs at the end of every refreshLayout and
     * enterPip pass, onUserPinChanged runs when a pin is set or cleared through the public calls,
     * and onMainAudioChanged runs from setAudioState when a matched slot is the current main.
     */
    public interface StageListener {
        /** 布局重排完成 */
        void onLayoutChanged();

        /** 钉选成员变化（null 表示取消钉选） */
        void onUserPinChanged(String userPin);

        /** 主画面成员音频状态变化 */
        default void onMainAudioChanged() {}
    }

    /** 一个成员（或共享 / 白板）的画面位。 */
    public static class Slot {
        /**
         * setAudioState and findByUser match slots by this user's userId, and refreshAudio reads
         * its audio-open flag.
         */
        public WyUser         user;
        /**
         * Key used by findSlot and compared against main, pip, userPin, syncMain, unpinHold and
         * screenRestore; ids ending in "-screen" or equal to "whiteboard" are treated as share or
         * whiteboard.
         */
        public String         deviceId;
        public WySurface      surface;
        /**
         * resolveMain makes the first slot with this flag the main tile when neither a valid pin
         * nor a valid syncMain applies.
         */
        public boolean        screen;
        /**
         * Created once per slot in addOrUpdateSlot and released in clear and removeSlot;
         * refreshAudio dereferences it, so every slot added here has one.
         */
        public SlotView       tile;   // 该画面的视图块，含名字 / 音频状态
    }

    // 宫格每页最多 9 格。
    private static final int PER_PAGE = 9;

    // ── 状态 ──
    private final Context       context;
    /**
     * Every tile is parented here (ensureInStage and placeCell move tiles back if needed), and its
     * width and height drive the grid math in placeCell.
     */
    private final FrameLayout   stageRoot;          // 舞台：所有视频块都在这里
    private final FrameLayout   pipRoot;            // 小窗容器（当前始终隐藏）
    private final LinearLayout  pageBar;            // 页码点条
    /**
     * The constructor registers a listener on this source, so it must not be null.
     */
    private final ChairmanState speakerSource;
    private StageListener       listener;
    /**
     * List order decides grid order and the fallback main (first slot); reorderSlots rewrites it
     * and promoteToMain swaps entries in it.
     */
    private final List<Slot>    slots   = new ArrayList<>();
    /** 主画面上的成员 deviceId。 */
    private String              main;
    private String              pip;
    /**
     * 0 is the main page and 1..pageCount() are grid pages; grid page p shows pageSlots(p - 1).
     */
    private int                 page    = 0;
    /** 挂起时记住的页码，恢复时还原（-1 表示未挂起） */
    private int                 savedPage = -1;
    /**
     * Ordered userIds from the speaker source; resolveMain uses the first one that has a camera
     * slot.
     */
    private List<String>        speakers = new ArrayList<>();

    /** true 时宫格包含主画面在内的全部 slot。 */
    private boolean             chairmanLayout;
    /** 同步到的主画面 ID（= deviceId）。 */
    private String              syncMain;
    /** syncMain 来自屏幕共享 */
    private boolean             syncFromScreen;
    /** syncMain 来自主席的主画面同步 */
    private boolean             syncFromChairman;
    /** 取消钉选后保留的普通主画面 */
    private String              unpinHold;
    /** 钉选时被挤下主位的共享 / 白板主画面；取消钉选时恢复它 */
    private String              screenRestore;

    /** 双击 / 手动钉选的成员（== deviceId） */
    private String              userPin;
    /** 挂起标志 */
    private boolean             suspended;
    /** 重排 epoch */
    private int                 epoch;

    /**
     * Hides the compatibility container, relays out when the stage size changes, and routes
     * speaker-list updates to onSpeakersChanged.
     */
    public StageLayoutManager(Context context,
                               FrameLayout stageRoot,
                               FrameLayout dummyPipRoot,        // 兼容占位，始终隐藏
                               FrameLayout pipRoot,
                               LinearLayout pageBar,
                               ChairmanState speakerSource) {
        this.context       = context;
        this.stageRoot     = stageRoot;
        this.pipRoot       = pipRoot;
        this.pageBar       = pageBar;
        this.speakerSource = speakerSource;
        if (dummyPipRoot != null) dummyPipRoot.setVisibility(View.GONE);

        // 舞台尺寸变化后重排
        if (stageRoot != null) {
            stageRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Relayout only when the stage has a real size and its width or height
                    // changed; a rotation from 1080x1920 to 1920x1080 triggers it, while a move at
                    // the same size does not.
                    int w = right - left, h = bottom - top;
                    if (w <= 0 || h <= 0) return;
                    if (w == oldRight - oldLeft && h == oldBottom - oldTop) return;
                    // Posted rather than run inline because this callback fires during a layout
                    // pass, and refreshLayout changes tile LayoutParams, which should happen after
                    // that pass ends.
                    v.post(new Runnable() { @Override public void run() {
                        StageLayoutManager.this.refreshLayout();
                    } });
                }
            });
        }

        // 发言者列表变化时按需重排
        speakerSource.setChairmanListener(new ChairmanState.ChairmanListener() {
            // Stores the new list and relays out only when the main tile or the small window
            // changes.
            @Override public void onSpeakersChanged(List<String> list) {
                StageLayoutManager.this.onSpeakersChanged(list);
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////
    //  对外 API
    // ////////////////////////////////////////////////////////////////////////

    /** 释放全部 slot 并清空舞台。 */
    public void clear() {
        // Releases every tile and forgets the share-restore and hold state; userPin, syncMain,
        // main and page are not reset here, and no relayout is run.
        for (Slot s : slots) {
            if (s.tile != null) s.tile.release();
        }
        slots.clear();
        screenRestore    = null;
        syncFromScreen   = false;
        syncFromChairman = false;
        unpinHold        = null;
        // stageRoot is used without a null check here, so clear needs a stage.
        stageRoot.removeAllViews();
        if (pipRoot != null) {
            pipRoot.removeAllViews();
            pipRoot.setVisibility(View.GONE);
        }
    }

    /** 按 deviceId 查找 slot。 */
    public Slot findSlot(String id) {
        // Linear scan where the first match wins; a null id always yields null. addOrUpdateSlot
        // updates an existing id instead of adding a second slot for it.
        for (Slot s : slots) if (id != null && id.equals(s.deviceId)) return s;
        return null;
    }

    /**
     * 成员列表变化：添加或更新 slot。
     * @param user    成员元信息
     * @param id      deviceId
     * @param surface 该成员的视频 surface
     * @param screen  是否为屏幕共享
     */
    public void addOrUpdateSlot(WyUser user, String id, WySurface surface, boolean screen) {
        // On the update path the metadata is replaced and the tile rebound, but a relayout runs
        // only when the surface object itself changed, because a new surface needs placing while a
        // metadata change only needs the tile refreshed.
        Slot existing = findSlot(id);
        if (existing != null) {
            // Reference comparison: a different WySurface instance counts as changed even if it
            // shows the same stream.
            final boolean surfaceChanged = existing.surface != surface;
            Log.i("MuVideo", "addOrUpdateSlot update deviceId=" + id
                    + " nick=" + (user != null ? user.getNickName() : null)
                    + " surfaceChanged=" + surfaceChanged
                    + " surface=" + (surface != null ? surface.hashCode() : 0)
                    + " attached=" + (surface != null && surface.isAttachedToWindow()));
            existing.user    = user;
            existing.surface = surface;
            existing.screen  = screen;
            if (existing.tile != null) {
                existing.tile.setSurface(surface);
                refreshAudio(existing);
            }
            if (surfaceChanged) refreshLayout();
            return;
        }
        Log.i("MuVideo", "addOrUpdateSlot NEW deviceId=" + id
                + " nick=" + (user != null ? user.getNickName() : null)
                + " isScreen=" + screen
                + " surface=" + (surface != null ? surface.hashCode() : 0)
                + " slotsBefore=" + slots.size());
        // On the new-slot path the slot is built, its tile created and bound, touch handling
        // attached, and the slot is appended so it comes last in grid order.
        Slot s = new Slot();
        s.user    = user;
        s.deviceId   = id;
        s.surface = surface;
        s.screen  = screen;

        s.tile = new SlotView(context);
        s.tile.setSurface(surface);
        refreshAudio(s);

        // 双击把该成员钉为主画面；画笔标注开启时不拦截触摸
        final Slot  slot     = s;
        // onDown returns true so the detector keeps receiving the events of the gesture, which it
        // needs to see a double tap; the double tap calls promoteToMain, which acts only on grid
        // pages.
        final GestureDetector detector =
                new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent e) { return true; }
                    @Override public boolean onDoubleTap(MotionEvent e) {
                        promoteToMain(slot.deviceId);
                        return true;
                    }
                });
        // Long press is turned off so a held finger is never consumed as a long-press gesture.
        detector.setIsLongpressEnabled(false);
        // When the surface has drawing marks enabled, returning false leaves the touch for the
        // surface's own handling instead of the pin gesture.
        s.tile.setOnTouchListener((v, ev2) -> {
            if (slot.surface != null && slot.surface.isDrawVideoMarkEnabled()) return false;
            return detector.onTouchEvent(ev2);
        });

        // The tile joins the stage hidden; refreshLayout then decides whether it becomes the main
        // tile, a grid cell, or stays GONE.
        ensureInStage(s.tile);
        s.tile.setVisibility(View.GONE);
        slots.add(s);

        refreshLayout();
    }

    /**
     * 音频状态变化。
     * @param userId 成员 userId
     * @param volume 音量；≥5 视为正在说话
     */
    public void setAudioState(String userId, int volume) {
        // Every slot whose user has this userId is updated, so a member's camera slot and share
        // slot can both match; the listener still fires at most once, after the loop.
        if (userId == null) return;
        // Volume 4 counts as silent and 5 as talking; the speaking highlight also needs the user's
        // audio to be open, so a muted user at volume 9 is not shown as speaking.
        boolean talking = volume >= 5;
        boolean mainChanged = false;
        for (Slot s : slots) {
            if (s.user == null || !userId.equals(s.user.getUserId())) continue;
            boolean hasAudio = s.user.isAudioOpen();
            // Only surfaces in the meeting UI style receive audio and speaking state; the tile's
            // audio flag is set in every case.
            if (s.surface != null && s.surface.isMeetingUiStyle()) {
                s.surface.setAudioState(hasAudio);
                s.surface.setSpeaking(hasAudio && talking);
            }
            if (s.tile != null) s.tile.setAudioOpen(hasAudio);
            if (main != null && main.equals(s.deviceId)) mainChanged = true;
        }
        if (mainChanged && listener != null) listener.onMainAudioChanged();
    }

    /**
     * 把共享画面提为主画面。
     * @param force true=必切；false=已有其它有效 syncMain 时保持不变
     */
    public void promoteScreenShare(String deviceId, boolean force) {
        // Unknown or null ids are ignored, because syncMain must point at an existing slot to win
        // in resolveMain.
        if (deviceId == null || findSlot(deviceId) == null) {
            Log.w("MuSyncShare", "promoteScreenShare skip id=" + deviceId);
            return;
        }
        Log.i("MuSyncShare", "promoteScreenShare id=" + deviceId + " force=" + force
                + " beforeUserPin=" + userPin + " beforeSyncMain=" + syncMain
                + " beforePage=" + page + " beforeMain=" + main);
        // A non-forced call yields to another syncMain that still has a slot: with syncMain "A"
        // present, promoting "B-screen" with force false only relays out and leaves "A" as main.
        if (!force && syncMain != null && findSlot(syncMain) != null
                && !deviceId.equals(syncMain)) {
            Log.i("MuSyncShare", "promoteScreenShare keep syncMain=" + syncMain
                    + " (chairman main is not screen)");
            refreshLayout();
            return;
        }
        // A pin on another member is cleared and reported; otherwise resolveMain would keep the
        // pinned member ahead of the share, since userPin has the highest priority.
        if (userPin != null && !deviceId.equals(userPin)) {
            userPin = null;
            if (listener != null) listener.onUserPinChanged(null);
        }
        // Clears restore and hold state, marks the sync as coming from a share, and jumps to page
        // 0 so the share is shown full-stage.
        screenRestore = null;
        unpinHold     = null;
        syncMain      = deviceId;
        syncFromScreen  = true;
        syncFromChairman = false;
        page          = 0;
        refreshLayout();
        Log.i("MuSyncShare", "promoteScreenShare AFTER main=" + main
                + " userPin=" + userPin + " syncMain=" + syncMain + " page=" + page);
    }

    public void setListener(StageListener l) { this.listener = l; }

    /**
     * 挂起 / 恢复：挂起时只显示主画面并记住页码，恢复时还原页码并重排。
     */
    public void setSuspended(boolean suspended) {
        // Repeated calls with the same value do nothing, so a second suspend cannot overwrite
        // savedPage with the page forced by the first one.
        if (this.suspended == suspended) return;
        this.suspended = suspended;
        if (suspended) {
            // Remembers the page, then enterPip shows only the main tile in small-window style.
            savedPage = page;
            enterPip();
        } else {
            // The saved page is restored only once; refreshLayout clamps it if the page count
            // shrank while suspended.
            if (savedPage >= 0) { page = savedPage; savedPage = -1; }
            refreshLayout();
        }
    }

    /** 切换布局模式。mainSub=true 时使用 reqMain 作为同步主画面；false 时进入宫格 */
    public void setChairmanLayout(boolean mainSub, String reqMain) {
        Log.i("MuSyncShare", "setChairmanLayoutMode mainSub=" + mainSub + " reqMain=" + reqMain
                + " beforeUserPin=" + userPin + " beforeSyncMain=" + syncMain
                + " beforeMain=" + main + " slots=" + describeSlots());
        // chairmanLayout is true only when mainSub is false; in that mode nonMainSlots puts every
        // slot, including the main one, into the grid.
        this.chairmanLayout = !mainSub;
        screenRestore = null;
        unpinHold     = null;
        // A reqMain ending in "-screen" marks a share sync, any other non-null reqMain marks a
        // chairman sync, and grid mode clears both flags.
        syncFromScreen = mainSub && endsWithScreen(reqMain);
        syncFromChairman = mainSub && reqMain != null && !syncFromScreen;
        // A chairman layout change overrides any local pin, and the listener is told it was
        // cleared.
        if (userPin != null) {
            Log.i("MuSyncShare", "setChairmanLayoutMode clearUserPin was=" + userPin);
            userPin = null;
            if (listener != null) listener.onUserPinChanged(null);
        }
        if (mainSub) {
            // The page resets to 0 only when the requested main differs from the current syncMain,
            // so repeating the same reqMain keeps the viewer's page.
            boolean mainChanged = reqMain != null && !reqMain.equals(syncMain);
            syncMain = reqMain;
            if (mainChanged) page = 0;
        } else {
            // Grid mode moves from the main page to the first grid page, but only when there is at
            // least one slot.
            syncMain = null;
            if (page <= 0 && !slots.isEmpty()) page = 1;
        }
        // 页码超出总页数时回退到最后一页
        if (page >= pageTotal()) page = Math.max(0, pageTotal() - 1);
        refreshLayout();
        Log.i("MuSyncShare", "setChairmanLayoutMode AFTER userPin=" + userPin
                + " syncMain=" + syncMain + " main=" + main + " page=" + page
                + " slots=" + describeSlots());
    }

    /**
     * 更新成员列表顺序（按 orderedIds 重排 slots）。
     */
    public void reorderSlots(List<String> orderedIds) {
        // Ids are taken in the given order, skipping unknown ids and duplicates, then leftover
        // slots are appended in their old relative order: slots [A,B,C] with ids [C,X,A] become
        // [C,A,B].
        if (orderedIds == null || orderedIds.isEmpty() || slots.isEmpty()) return;
        List<Slot> newOrder = new ArrayList<>();
        for (String uid : orderedIds) {
            Slot s = findSlot(uid);
            if (s != null && !newOrder.contains(s)) newOrder.add(s);
        }
        // 添加剩余未找到的 slot
        for (Slot s : slots) {
            if (!newOrder.contains(s)) newOrder.add(s);
        }
        slots.clear();
        slots.addAll(newOrder);
        refreshLayout();
    }

    /** 对可见 tile 中可见的 surface 调用 forceLayoutForContainerResize。 */
    public void forceLayoutVisible() {
        // Only slots with both a surface and a tile, where both are VISIBLE, are asked to
        // recompute their rendering area.
        for (Slot s : slots) {
            if (s.surface == null || s.tile == null) continue;
            if (s.tile.getVisibility() != View.VISIBLE) continue;
            if (s.surface.getVisibility() != View.VISIBLE) continue;
            s.surface.forceLayoutForContainerResize();
        }
    }

    /** 当前主画面 deviceId（可能为 null，如空会议）。 */
    public String getMain() { return main; }

    /**
     * 双击钉选：仅在宫格页生效，把该成员钉为主画面。
     * @return true 表示已把该成员钉选为主画
     */
    public boolean promoteToMain(String deviceId) {
        // Returns false for a null or unknown id, for the member already on main, or on page 0;
        // resolveMain runs first so the comparison uses the current main.
        if (deviceId == null) return false;
        Slot target = findSlot(deviceId);
        if (target == null) return false;
        resolveMain();
        if (deviceId.equals(main)) return false;
        if (page <= 0) return false;
        Slot oldMain = findSlot(main);
        // Swapping puts the old main into the target's place in list order: slots [A(main),B,C,D]
        // with C double-tapped become [C,B,A,D], so the grid then lists B, A, D.
        int tIdx = slots.indexOf(target);
        int mIdx = slots.indexOf(oldMain);
        if (tIdx >= 0 && mIdx >= 0 && tIdx != mIdx) Collections.swap(slots, mIdx, tIdx);

        // A share or whiteboard main pushed aside by the pin is remembered for restoring on unpin;
        // otherwise a remembered id whose slot has gone is dropped.
        if (isMainOrScreen(oldMain)) {
            screenRestore = oldMain.deviceId;
        } else if (screenRestore != null && findSlot(screenRestore) == null) {
            screenRestore = null;
        }
        boolean restoreScreenOnUnpin = screenRestore != null && !screenRestore.equals(deviceId);
        Log.i("MuVideo", "promoteToMain from=" + main + " to=" + deviceId
                + " page=" + page + " prevSyncMain=" + syncMain
                + " restoreScreenOnUnpin=" + restoreScreenOnUnpin
                + " screenRestore=" + screenRestore);
        // 无需恢复共享且共享已结束：释放共享同步主画面
        if (!restoreScreenOnUnpin && syncFromScreen && !hasScreenSlot()) {
            syncMain     = null;
            syncFromScreen = false;
        }
        // The pin takes effect, the listener is told, and the view jumps to page 0 to show the
        // pinned member full-stage.
        userPin = deviceId;
        if (listener != null) listener.onUserPinChanged(deviceId);
        page = 0;
        refreshLayout();
        return true;
    }

    /** 当前页码（0 = 主画面页）。 */
    public int getPage() { return page; }

    /**
     * 删除成员或共享位，并清理指向它的钉选 / 同步状态。
     */
    public void removeSlot(String id) {
        // Releases the tile, detaches it from its parent, drops the slot, and clears every state
        // id that pointed at it, so resolveMain never keeps a removed member.
        Slot s = findSlot(id);
        if (s == null) return;
        if (s.tile != null) {
            s.tile.release();
            ViewGroup p = (ViewGroup) s.tile.getParent();
            if (p != null) p.removeView(s.tile);
        }
        slots.remove(s);
        if (id != null && id.equals(userPin))      userPin = null;
        if (id != null && id.equals(screenRestore)) screenRestore = null;
        if (id != null && id.equals(syncMain))      syncMain = null;
        if (id != null && id.equals(unpinHold))     unpinHold = null;
        // Removing a share tile lets releaseScreenSync run; it returns early if another share slot
        // still exists.
        if (isScreenTile(s)) releaseScreenSync();
        // 若页码高于剩余页数，回退一页，避免白页
        if (page >= pageTotal()) page = Math.max(0, pageTotal() - 1);
        refreshLayout();
    }

    /** 钉选的成员 id（null = 未钉选） */
    public String getUserPin() { return userPin; }

    /**
     * 钉选 / 取消。
     * - deviceId 为 null：取消钉选，按之前记下的状态恢复主画面。
     * - 钉选的正是 screenRestore：清掉它，不再记录。
     * - 否则：若当前主画面是共享 / 白板，记下它以便取消钉选时恢复。
     */
    public void pinUser(String deviceId) {
        // Order matters: restoreAfterUnpin reads the old userPin through keepPinAsMain before it
        // is overwritten below. Pinning the remembered share itself just forgets it; any other pin
        // goes through pinFromMain.
        if (deviceId == null) {
            restoreAfterUnpin();
        } else if (screenRestore != null && deviceId.equals(screenRestore)) {
            screenRestore = null;
        } else {
            pinFromMain(deviceId);
        }
        userPin = deviceId;
        if (listener != null) listener.onUserPinChanged(deviceId);
        refreshLayout();
    }

    /**
     * Returns the internal list itself, so a caller that reorders or edits it changes layout
     * order.
     */
    public List<Slot> getSlots() { return slots; }

    /** 同步的主画面 deviceId（可能为 null） */
    public String getSyncMain() { return syncMain; }

    /** 当前小窗 deviceId（可能为 null） */
    public String getPip() { return pip; }

    /**
     * 请求一次重新排布：标脏后 post 到下一帧执行 refreshLayout。
     */
    public void requestRelayout() {
        // requestLayout marks the stage dirty and the posted runnable runs after that layout pass,
        // so refreshLayout sees the updated size; without a stage it runs immediately.
        if (stageRoot != null) {
            stageRoot.requestLayout();
            stageRoot.post(new Runnable() {
                @Override public void run() { StageLayoutManager.this.refreshLayout(); }
            });
        } else {
            refreshLayout();
        }
    }

    /** 下一页。 */
    public boolean nextPage() {
        // Advances only when there is a later page: with a total of 3, page 2 returns false.
        int total = pageTotal();
        if (total > 1 && page < total - 1) { page++; refreshLayout(); return true; }
        return false;
    }

    /** 上一页。 */
    public boolean prevPage() {
        // Moves back only when not already on the main page and there is more than one page.
        if (pageTotal() > 1 && page > 0) { page--; refreshLayout(); return true; }
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////
    //  布局重排
    // ////////////////////////////////////////////////////////////////////////

    /**
     * 根据最新 speakers + userPin + page，重排 stageRoot 内 tile。
     * <p>所有 slot.tile 始终在 stageRoot：第 0 页主画面铺满，其余成员在页码 1..pageCount()，每页最多 9 格。<br/>
     * 尺寸 / 位置用 {@link FrameLayout.LayoutParams}：每个 tile 绝对定位 + 尺寸。
     */
    public void refreshLayout() {
        // While suspended every relayout request is turned into the single-main small-window view.
        if (suspended) { enterPip(); return; }

        // 重排 epoch：异步 placeCell 捕获并校验，过期 epoch 直接返回。
        final int epochNow = ++epoch;

        String prevMain    = main;
        String prevPip     = pip;
        // resolveMain must run before pageTotal because nonMainSlots excludes the main slot
        // (outside chairman layout), so the page count depends on which slot is main.
        resolveMain();
        // 先校正 page：页数随成员减少而收缩
        int total = pageTotal();
        // With 5 slots and a single grid page, a page of 3 is clamped to 1.
        if (page >= total) page = Math.max(0, total - 1);

        rebuildPageDots();

        stageRoot.setVisibility(View.VISIBLE);

        String tag;
        // On the main page every other tile is hidden and the main tile fills the stage.
        if (page <= 0) {
            // ── 主画面页 ──
            page = 0;
            pip  = pipIdentity();
            Log.i("MuVideo", "refreshLayout spotlight page=" + page
                    + " main=" + main + " (was " + prevMain + ")"
                    + " pip=" + pip + " (was " + prevPip + ")"
                    + " slots=" + slots.size() + " speakers=" + speakers
                    + " userPin=" + userPin + " syncMain=" + syncMain);

            hideExcept(main, pip);
            showMain();
            showPip();
            tag = "afterSpotlight";
        } else {
            // ── 宫格页 ──
            pip = null;
            if (pipRoot != null) pipRoot.setVisibility(View.GONE);

            // If the grid page is empty (for example the only slot is the main one, so no non-main
            // slots exist), the view falls back to page 0 and rebuilds the dots so the highlight
            // matches.
            List<Slot> gridList = pageSlots(page - 1);
            if (gridList.isEmpty()) {
                // 本页无成员 → 回退主画面页
                page = 0; rebuildPageDots(); pip = pipIdentity();
                Log.w("MuVideo", "refreshLayout empty grid fallback to spotlight main=" + main + " slots=" + slots.size());
                hideExcept(main, pip);
                showMain();
                showPip();
                tag = "afterEmptyGridFallback";
            } else {
                Log.i("MuVideo", "refreshLayout grid page=" + page
                        + " main=" + main + " gridCount=" + gridList.size()
                        + " slots=" + slots.size() + " epoch=" + epochNow);
                // 宫格只显示本页格，其余 GONE
                hideAbsentSlots(gridList);
                layoutPage(page - 1, epochNow);
                tag = "afterGrid";
            }
        }

        logSlots(tag);

        // 重排后对可见 tile 调 forceLayoutForContainerResize
        postRelayout();

        if (listener != null) listener.onLayoutChanged();
    }

    /** 重新绑定所有 slot 的音频状态。 */
    public void refreshAllAudio() {
        // refreshAudio dereferences each slot's tile, which every slot gets when it is added.
        for (Slot s : slots) refreshAudio(s);
    }

    /** 释放主席同步的主画面，保留各 tile。 */
    public void releaseChairmanSyncKeepTiles() {
        // Drops all sync state but keeps userPin and unpinHold, so resolveMain falls back to a
        // pin, a share slot, the hold, speakers, then the first slot.
        Log.i("MuSyncShare", "releaseChairmanSyncKeepTiles syncMain=" + syncMain
                + " fromChairman=" + syncFromChairman + " fromScreen=" + syncFromScreen
                + " slots=" + slots.size());
        syncFromChairman = false;
        syncFromScreen   = false;
        syncMain         = null;
        screenRestore    = null;
        refreshLayout();
    }

    // ── 内部辅助方法 ──

    /** 发言者列表变化：仅在主画面页且主 / 小窗变化时重排 */
    private void onSpeakersChanged(List<String> list) {
        // A null list is stored as empty; the list is saved even on grid pages so the next
        // resolveMain uses it, but only the main page is re-evaluated here.
        if (list == null) list = new ArrayList<>();
        speakers = list;
        if (page != 0) return;
        // A non-empty speaker list ends the hold left by an unpin, so the active speaker can take
        // main again.
        if (!list.isEmpty()) unpinHold = null;
        String prevMain = main;
        String prevPip  = pip;
        resolveMain();
        String pipId = pipIdentity();
        // A relayout runs only if main or the small window changed, so a speaker update with the
        // same first speaker costs nothing.
        if (!sameId(prevMain, main) || !sameId(prevPip, pipId)) refreshLayout();
    }

    /** 宫格参与排布的 slot：chairmanLayout 时为全部，否则除主画面外（按 slots 顺序） */
    private List<Slot> nonMainSlots() {
        // Returns a new list in slot order; in chairman layout it copies all slots, otherwise it
        // skips the current main.
        if (chairmanLayout) return new ArrayList<>(slots);
        List<Slot> out = new ArrayList<>();
        for (Slot s : slots) {
            if (main != null && main.equals(s.deviceId)) continue;
            out.add(s);
        }
        return out;
    }

    /** 指定宫格页要显示的 slot */
    private List<Slot> pageSlots(int pageIdx) {
        List<Slot> nonMain = nonMainSlots();
        List<Slot> out = new ArrayList<>();
        // With 12 non-main slots, page index 1 covers positions 9 to 11 (3 slots); an index past
        // the end yields an empty list because start is not below end.
        int start = pageIdx * PER_PAGE;
        int end   = Math.min(start + PER_PAGE, nonMain.size());
        for (int i = start; i < end; i++) out.add(nonMain.get(i));
        return out;
    }

    /** 宫格总页数 */
    private int pageCount() {
        int n = nonMainSlots().size();
        // Rounds up: 9 non-main slots give 1 page, 10 give 2, none gives 0.
        return n <= 0 ? 0 : (int) Math.ceil((double) n / PER_PAGE);
    }

    /**
     * 立即并在下一帧各调用一次 forceLayoutForContainerResize。
     */
    private static void forceLayoutTile(Slot slot) {
        // The second call runs after already-queued work, so it sees any size produced by a layout
        // that was still pending at the first call.
        slot.surface.forceLayoutForContainerResize();
        slot.surface.post(slot.surface::forceLayoutForContainerResize);
    }

    private static boolean endsWithScreen(String id) {
        // Identifies share ids only by the "-screen" suffix; null is never a share.
        return id != null && id.endsWith("-screen");
    }

    private static boolean isScreenId(String id) {
        // Extends the share test to the "whiteboard" id.
        return endsWithScreen(id) || "whiteboard".equals(id);
    }

    /**
     * A slot counts as a share if it is flagged, has the "-screen" suffix, or its surface reports
     * the SCREEN view type; a "whiteboard" id alone does not count here.
     */
    private static boolean isScreenTile(Slot s) {
        if (s == null) return false;
        return s.screen
                || (s.deviceId != null && s.deviceId.endsWith("-screen"))
                || (s.surface != null && s.surface.getViewType() == WySurface.SCREEN);
    }

    /**
     * Adds the whiteboard id test, so pin and restore logic treats the whiteboard like a share.
     */
    private static boolean isMainOrScreen(Slot s) {
        return isScreenTile(s)
                || (s != null && isScreenId(s.deviceId));
    }

    /** 钉选成员前：当前主画面是共享 / 白板时记下，取消钉选时恢复 */
    private void pinFromMain(String deviceId) {
        // When the current main is a share or whiteboard other than the member being pinned, it is
        // stored in screenRestore so unpinning can bring it back.
        resolveMain();
        Slot current = findSlot(main);
        if (isMainOrScreen(current) && !deviceId.equals(current.deviceId)) {
            screenRestore = current.deviceId;
        }
    }

    /** 取消钉选：能恢复的共享主画面则恢复；否则按需释放同步主画面并保留普通钉选主画面 */
    private void restoreAfterUnpin() {
        // With nothing to restore: an ended share sync is released, a local non-chairman sync is
        // released, and the pinned ordinary member is kept as unpinHold so main does not jump on
        // unpin.
        String restore = screenRestore;
        if (restore == null) {
            if (syncFromScreen && !hasScreenSlot()) {
                Log.i("MuSyncShare", "unpin after screen ended, release syncMain=" + syncMain);
                syncMain      = null;
                syncFromScreen  = false;
            }
            releaseLocalSync();
            keepPinAsMain();
            return;
        }
        screenRestore = null;
        // Restoring needs the slot to still exist and to be a share or whiteboard id;
        // syncFromScreen is true only for "-screen" ids, so a restored whiteboard is not marked as
        // screen-driven.
        if (findSlot(restore) != null && isScreenId(restore)) {
            // 恢复共享 / 白板主画面
            Log.i("MuSyncShare", "unpin restore share main=" + restore + " prevSyncMain=" + syncMain);
            unpinHold    = null;
            syncMain     = restore;
            syncFromScreen = endsWithScreen(syncMain);
            page         = 0;
            return;
        }
        // The remembered share is gone and the share sync is stale, so it is released and the
        // pinned member is held as main instead.
        if (!hasScreenSlot() && syncFromScreen) {
            Log.i("MuSyncShare", "unpin screen gone, release syncMain=" + syncMain);
            syncMain      = null;
            syncFromScreen  = false;
            keepPinAsMain();
            return;
        }
        releaseLocalSync();
        keepPinAsMain();
    }

    private void keepPinAsMain() {
        // Reads userPin before pinUser clears it; share tiles are never held, because resolveMain
        // already prefers share slots over the hold.
        String hold = userPin;
        Slot pinned = findSlot(hold);
        if (pinned != null && !isScreenTile(pinned)) {
            unpinHold = hold;
            Log.i("MuSyncShare", "unpin keep ordinary main=" + hold);
        }
    }

    /** 共享已结束时释放共享同步（保留有效的普通钉选） */
    private void releaseScreenSync() {
        // Acts only when no share slot remains and the sync is share-related. With a valid
        // non-share pin, syncMain is dropped only if it is a share id or its slot is gone, and the
        // flags stay; otherwise all share-related state is cleared.
        if (hasScreenSlot()) return;
        if (!syncFromScreen && !endsWithScreen(syncMain)) return;
        if (userPin != null && findSlot(userPin) != null && !endsWithScreen(userPin)) {
            if (endsWithScreen(syncMain) || findSlot(syncMain) == null) syncMain = null;
            return;
        }
        Log.i("MuSyncShare", "screen ended release syncMain=" + syncMain + " userPin=" + userPin);
        syncMain      = null;
        syncFromScreen  = false;
        screenRestore = null;
        unpinHold     = null;
    }

    private void postRelayout() {
        // Without a stage there is nothing to post to, so no follow-up pass is scheduled.
        if (stageRoot == null) return;
        stageRoot.post(new Runnable() { @Override public void run() {
            forceLayoutVisible();
        } });
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a string.
     */
    private static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Same null-safe comparison, used to detect main and small-window changes.
     */
    private static boolean sameId(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * True if any slot passes isScreenTile; the whiteboard id alone does not count.
     */
    private boolean hasScreenSlot() {
        for (Slot s : slots) if (isScreenTile(s)) return true;
        return false;
    }

    /** 非主席同步且无共享时，释放非共享的同步主画面 */
    private void releaseLocalSync() {
        // A chairman sync and an active share are kept; otherwise a non-share syncMain is released
        // so the speaker list can drive main again.
        if (syncFromChairman || hasScreenSlot()) return;
        if (syncMain != null && !endsWithScreen(syncMain)) {
            Log.i("MuSyncShare", "unpin release local main for VAD syncMain=" + syncMain);
            syncMain      = null;
            syncFromScreen  = false;
        }
    }

    /** 小窗成员 deviceId；当前不显示小窗，恒为 null。 */
    private String pipIdentity() {
        // Returning null makes showPip hide pipRoot and return, and makes refreshLayout store null
        // in pip.
        return null;
    }

    /** 按 userId 找该成员的摄像头 slot（非共享位） */
    private Slot findByUser(String userId) {
        // Uses the first slot whose user has this userId, then looks up that user's device id at
        // index 0; the result is returned only if that slot exists, is not flagged as a share, and
        // belongs to the same user. The loop stops after the first matching user either way.
        if (userId == null) return null;
        for (Slot s : slots) {
            if (s.user == null || !userId.equals(s.user.getUserId())) continue;
            String deviceId = s.user.getDeviceId(0);
            if (deviceId == null) return null;
            Slot camera = findSlot(deviceId);
            if (camera != null && !camera.screen
                    && camera.user != null && userId.equals(camera.user.getUserId())) {
                return camera;
            }
            break;
        }
        return null;
    }

    /**
     * 计算当前主画面 deviceId，优先级：
     * userPin → syncMain → 共享 → unpinHold → 发言者 → 第一个 slot。
     */
    private void resolveMain() {
        // releaseScreenSync runs first so an ended share cannot win through syncMain. Each step
        // below applies only if its slot still exists, except the speaker steps, which can leave
        // main null.
        String prevMainId = main;

        releaseScreenSync();
        if (userPin != null && findSlot(userPin) != null) {
            main = userPin;
            if (!equalsNullable(prevMainId, main)) {
                Log.i("MuSyncShare", "resolveMain viaUSER_PIN prev=" + prevMainId + " main=" + main);
            }
            return;
        }

        // A syncMain whose slot is gone is skipped rather than cleared, so it takes effect again
        // if that slot reappears.
        if (syncMain != null && findSlot(syncMain) != null) {
            if (!equalsNullable(prevMainId, syncMain) || "whiteboard".equals(syncMain)
                    || endsWithScreen(syncMain)) {
                Log.i("MuSyncShare", "resolveMain viaSYNC_MAIN prev=" + prevMainId + " main=" + syncMain);
            }
            main = syncMain;
            return;
        }

        // Only the screen flag is checked here; the first flagged slot in list order wins.
        for (Slot s : slots) {
            if (s.screen) {
                main = s.deviceId;
                Log.i("MuSyncShare", "resolveMain viaSCREEN prev=" + prevMainId + " main=" + main);
                return;
            }
        }

        if (unpinHold != null && findSlot(unpinHold) != null) {
            main = unpinHold;
            if (!equalsNullable(prevMainId, main)) {
                Log.i("MuSyncShare", "resolveMain viaUNPIN_HOLD prev=" + prevMainId + " main=" + main);
            }
            return;
        }

        // The first speaker that has a camera slot becomes main; share slots are never chosen this
        // way.
        for (String id : speakers) {
            Slot s = findByUser(id);
            if (s != null) {
                main = s.deviceId;
                return;
            }
        }

        // When speakers exist but none has a camera slot, the current main is kept if its slot
        // still exists, otherwise main becomes null even though slots may exist.
        if (!speakers.isEmpty()) {
            if (findSlot(main) != null) return;
            main = null;
            return;
        }

        // Fallback: the first slot in list order, or null for an empty stage.
        main = slots.isEmpty() ? null : slots.get(0).deviceId;
        if ("whiteboard".equals(main) || endsWithScreen(main)
                || "whiteboard".equals(prevMainId) || endsWithScreen(prevMainId)) {
            Log.i("MuSyncShare", "resolveMain viaFALLBACK prev=" + prevMainId + " main=" + main
                    + " userPin=" + userPin + " syncMain=" + syncMain
                    + " slots=" + describeSlots());
        }
    }

    /**
     * 主视图：main 放 stageRoot 并铺满；共享画面额外补一次 forceLayout。
     */
    private void showMain() {
        // Does nothing when main is null or unknown; otherwise the tile fills the stage with zero
        // margins, its surface is brought to z-order 0, and the full-size styles are set.
        Slot s = findSlot(main);
        if (s == null) return;
        ensureInStage(s.tile);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.setMargins(0, 0, 0, 0);
        s.tile.setLayoutParams(lp);
        s.tile.setVisibility(View.VISIBLE);
        if (s.surface != null) {
            s.surface.setVisibility(View.VISIBLE);
            s.surface.setZOrder(0);
            s.surface.setMeetingPipStyle(false);
            s.surface.setMeetingRtmpWaitingCompact(false);
            // Share surfaces get an extra posted forceLayoutTile, which itself runs now and once
            // more on the next post.
            if (s.screen || s.surface.getViewType() == WySurface.SCREEN
                    || (s.deviceId != null && s.deviceId.endsWith("-screen"))) {
                final Slot forceSlot = s;
                s.surface.post(() -> forceLayoutTile(forceSlot));
            }
        }
    }

    private void showPip() {
        // pip is reset first and set only when a slot is actually shown.
        pip = null;
        String pid = pipIdentity();
        if (pid == null) {
            if (pipRoot != null) {
                pipRoot.setVisibility(View.GONE);
                pipRoot.setOnClickListener(null);
            }
            return;
        }
        Slot s = findSlot(pid);
        if (s == null) {
            if (pipRoot != null) {
                pipRoot.setVisibility(View.GONE);
                pipRoot.setOnClickListener(null);
            }
            return;
        }
        pip = s.deviceId;
        // 小窗 tile 也放 stageRoot，右上角叠在主画面之上
        ensureInStage(s.tile);
        // The small window is 140x100 dp at the top-end corner, 56 dp down and 16 dp in, over the
        // main tile with z-order 1.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(140), dp(100));
        lp.gravity     = Gravity.TOP | Gravity.END;
        lp.topMargin   = dp(56);
        lp.rightMargin = dp(16);
        s.tile.setLayoutParams(lp);
        s.tile.setVisibility(View.VISIBLE);
        if (s.surface != null) {
            s.surface.setVisibility(View.VISIBLE);
            s.surface.setZOrder(1);
            s.surface.setMeetingPipStyle(true);
            s.surface.setMeetingRtmpWaitingCompact(true);
            s.surface.refreshVideoDisabledMaskLayout();
        }
        // 隐藏废弃的 pipRoot
        if (pipRoot != null) {
            pipRoot.setVisibility(View.GONE);
            pipRoot.setOnClickListener(null);
        }
    }

    /** 挂起态：只显示主画面（小窗样式），隐藏其余 slot 和页码条 */
    private void enterPip() {
        // Bumping the epoch makes pending placeCell runnables return, so grid cells cannot
        // reappear while suspended.
        epoch++;                   // 作废挂起的 placeCell
        resolveMain();
        // While suspended rebuildPageDots hides the page bar.
        rebuildPageDots();
        pip = null;
        if (pipRoot != null) pipRoot.setVisibility(View.GONE);
        // Hides everything except main; showMain sets the full-size style, which is then switched
        // to the small-window style below.
        hideExcept(main, null);
        showMain();
        {
            Slot sm = findSlot(main);
            if (sm != null && sm.surface != null) {
                sm.surface.setMeetingPipStyle(true);
                sm.surface.refreshVideoDisabledMaskLayout();
            }
        }
        postRelayout();
        if (listener != null) listener.onLayoutChanged();
    }

    /** 把 tile 确保挂到 stageRoot（从旧 parent 摘下再挂） */
    private void ensureInStage(View tile) {
        // Returns early when the tile is already on the stage, so repeated calls do not reorder
        // views; otherwise the tile is removed from its old parent before being added, since a
        // view can have only one parent.
        if (tile == null || stageRoot == null) return;
        if (tile.getParent() == stageRoot) return;
        ViewGroup parent = (ViewGroup) tile.getParent();
        Log.w("MuVideo", "ensureInStage REPARENT child=" + tile.hashCode()
                + " from=" + (parent != null ? parent.getClass().getSimpleName() + "@" + parent.hashCode() : "null")
                + " to=stageRoot@" + stageRoot.hashCode());
        if (parent != null) parent.removeView(tile);
        stageRoot.addView(tile, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** 打印每个 slot 的角色、tile 可见性与 surface 状态 */
    private void logSlots(String tag) {
        // Logs each slot's role, visibility and parent; every tile that is not main or small
        // window is reported as HIDDEN, including visible grid cells.
        for (Slot s : slots) {
            boolean isMain = main != null && main.equals(s.deviceId);
            boolean isPip  = pip  != null && pip.equals(s.deviceId);
            int tVis = s.tile != null ? s.tile.getVisibility() : -1;
            int sVis = s.surface != null ? s.surface.getVisibility() : -1;
            ViewGroup parent = s.tile != null ? (ViewGroup) s.tile.getParent() : null;
            Log.i("MuVideo", "slot[" + tag + "] id=" + s.deviceId
                    + " nick=" + (s.user != null ? s.user.getNickName() : null)
                    + " role=" + (isMain ? "MAIN" : (isPip ? "PIP" : "HIDDEN"))
                    + " tileVis=" + tVis + " surfVis=" + sVis
                    + " attached=" + (s.surface != null && s.surface.isAttachedToWindow())
                    + " parent=" + (parent != null ? parent.getClass().getSimpleName() + "@" + parent.hashCode() : "null")
                    + " loading=" + (s.surface != null && s.surface.isLoadingVisible()));
        }
    }

    /** 隐藏不在 keep 列表中的 slot */
    private void hideAbsentSlots(List<Slot> keep) {
        // Membership is by object identity, matching the Slot instances returned by pageSlots.
        for (Slot s : slots) {
            if (s.tile == null) continue;
            boolean in = false;
            for (Slot k : keep) if (k == s) { in = true; break; }
            if (!in) hideSlot(s);
        }
    }

    /** 除主 + 小窗外全部置 GONE */
    private void hideExcept(String mainKeep, String pipKeep) {
        // Slots matching neither id are hidden; a null id keeps nothing, so hideExcept(null, null)
        // hides every tile.
        for (Slot s : slots) {
            if (s.tile == null) continue;
            if ((mainKeep != null && mainKeep.equals(s.deviceId))
                || (pipKeep != null && pipKeep.equals(s.deviceId))) continue;
            hideSlot(s);
        }
    }

    /**
     * Hidden tiles stay parented to the stage but get zero size, zero margins and z-order -1, so a
     * later showMain or placeCell only has to set new params.
     */
    private void hideSlot(Slot s) {
        ensureInStage(s.tile);
        if (s.surface != null) {
            s.surface.setZOrder(-1);
            s.surface.setVisibility(View.GONE);
        }
        s.tile.setVisibility(View.GONE);
        // 尺寸与边距归零
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) s.tile.getLayoutParams();
        if (lp == null) lp = new FrameLayout.LayoutParams(0, 0);
        else { lp.width = 0; lp.height = 0; lp.leftMargin = 0; lp.topMargin = 0; lp.rightMargin = 0; lp.bottomMargin = 0; }
        lp.gravity = Gravity.START | Gravity.TOP;
        s.tile.setLayoutParams(lp);
    }

    /**
     * A slot "x-screen" flagged as a share prints as "x-screen/SCR", and the whiteboard prints as
     * "whiteboard/WB".
     */
    private String describeSlots() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            if (i > 0) sb.append(", ");
            sb.append(s.deviceId).append(s.screen ? "/SCR" : "")
                    .append("whiteboard".equals(s.deviceId) ? "/WB" : "");
        }
        return sb.append(']').toString();
    }

    /** 页码总数：首屏(主) + 宫格页 */
    private int pageTotal() {
        // Always at least 1, because the main page counts even with no grid pages.
        return pageCount() + 1;
    }

    /**
     * 重建页码点：未挂起且多于一页时显示，当前页高亮。
     */
    private void rebuildPageDots() {
        // Dots are rebuilt from scratch each time; a dot tap sets the page and relays out, and
        // refreshLayout clamps it if the count changed meanwhile.
        pageBar.removeAllViews();
        int total = pageTotal();
        if (suspended || total <= 1) {
            pageBar.setVisibility(View.GONE);
            return;
        }
        pageBar.setVisibility(View.VISIBLE);
        for (int i = 0; i < total; i++) {
            ImageView dot = new ImageView(context);
            int sz = dp(8);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
            lp.setMargins(dp(4), 0, dp(4), 0);
            dot.setLayoutParams(lp);
            dot.setImageResource(R.drawable.mu_dot_page);
            // Highlights the dot at index page, which matches the page number because dot 0 is the
            // main page.
            dot.setSelected(i == page); // selector 高亮当前页点
            final int pageIdx = i;
            dot.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { StageLayoutManager.this.page = pageIdx; StageLayoutManager.this.refreshLayout(); }
            });
            pageBar.addView(dot);
        }
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: at density 2.75, 8 dp is 22.5 and becomes 22.
        return (int) (v * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 排布一页宫格：多于 1 格时用紧凑等待样式 */
    private void layoutPage(int pageIdx, int ep) {
        // The compact waiting style is used only when the page has more than one cell; the
        // orientation picks the cell aspect in placeCell.
        List<Slot> cells = pageSlots(pageIdx);
        boolean compact = cells.size() > 1;
        for (Slot s : cells) {
            if (s.surface != null) s.surface.setMeetingRtmpWaitingCompact(compact);
        }
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        layoutGrid(cells, landscape, ep);
    }

    /** 宫格：1 人铺满；2 人横排（landscape）或竖排；超过 4 人 3 列，否则 2 列，末行居中 */
    private void layoutGrid(List<Slot> slots, boolean landscape, int ep) {
        // Cells are placed in list order, row by row. Five or more cells use 3 columns, three or
        // four use 2. A short last row is shifted half a column per missing cell: with 5 cells,
        // row 1 has 2 cells at columns 0.5 and 1.5.
        int n = slots.size();
        if (n == 0) return;
        int pad = 4;
        if (n == 1) {
            placeCell(slots.get(0), 0, 0, 1, 1, pad, landscape, ep);
            return;
        }
        // Two cells sit side by side (2 columns, 1 row) in landscape and are stacked (1 column, 2
        // rows) in portrait.
        if (n == 2) {
            Slot a = slots.get(0), b = slots.get(1);
            if (landscape) {
                placeCell(a, 0f, 0, 2, 1, pad, landscape, ep);
                placeCell(b, 1f, 0, 2, 1, pad, landscape, ep);
            } else {
                placeCell(a, 0f, 0, 1, 2, pad, landscape, ep);
                placeCell(b, 0f, 1, 1, 2, pad, landscape, ep);
            }
            return;
        }
        int cols = (n == 5 || n > 4) ? 3 : 2;
        int rows = (int) Math.ceil(n / (float) cols);
        for (int i = 0; i < n; i++) {
            int ci = i % cols;
            int ri = i / cols;
            int inRow = Math.min(cols, n - ri * cols);
            float cx = ci + (cols - inRow) / 2f;
            placeCell(slots.get(i), cx, ri, cols, rows, pad, landscape, ep);
        }
    }

    /** 把成员信息与音频状态同步到 tile */
    private void refreshAudio(Slot s) {
        boolean hasAudio = s.user != null && s.user.isAudioOpen();
        boolean hasSurface = s.surface != null;
        s.tile.bind(s.user, s.deviceId, hasAudio, hasSurface);
    }

    /** 单格：按 16:9（landscape 时 9:16）比例放进格子并居中；舞台尚无尺寸时下一帧重试。 */
    private void placeCell(final Slot s, final float col, final int row, final int cols, final int rows,
                           final int gap, final boolean landscape, final int ep) {
        // The tile is attached and shown right away; its final size is applied in the posted
        // runnable once the stage has a size.
        final FrameLayout root = stageRoot;
        if (s.tile.getParent() != root) {
            ViewGroup p = (ViewGroup) s.tile.getParent();
            if (p != null) p.removeView(s.tile);
            root.addView(s.tile, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        s.tile.setVisibility(View.VISIBLE);
        if (s.surface != null) s.surface.setVisibility(View.VISIBLE);
        root.post(new Runnable() {
            @Override public void run() {
                // A newer refreshLayout or enterPip bumped the epoch, so this placement is out of
                // date.
                if (ep != epoch) return;
                int W = root.getWidth(), H = root.getHeight();
                // The runnable posts itself again until the stage has a size; the epoch check
                // above still stops it once a newer pass starts.
                if (W <= 0 || H <= 0) {
                    Log.w("MuVideo", "placeCell wait size deviceId=" + s.deviceId + " w=" + W + " h=" + H);
                    root.post(this);
                    return;
                }
                // Cell size is the stage size minus the gaps, divided evenly: at 1920x1080 with 3
                // columns, 2 rows and gap 4, w is 634.67 and h is 534.
                float havePad = W - (cols + 1) * gap;
                float vavePad = H - gap * (rows + 1);
                float w = havePad / (float) cols;
                float h = vavePad / (float) rows;
                float ratioW = landscape ? 9f : 16f;
                float ratioH = landscape ? 16f : 9f;
                int fw, fh;
                // A cell wider than the target ratio is limited by height, otherwise by width. In
                // landscape the example takes the width branch, giving fw 635 and fh 357 (635 x 9
                // / 16, rounded), a 16:9 tile; in portrait the same formulas give 9:16.
                if (w * ratioW > h * ratioH) {
                    fh = Math.round(h);
                    fw = Math.round(fh * ratioH / ratioW);
                } else {
                    fw = Math.round(w);
                    fh = Math.round(fw * ratioW / ratioH);
                }
                // Centers the block of rows vertically: (1080 - (2 x 357 + 4)) / 2 = 181, so row 0
                // starts at y 181 and row 1 at 542.
                float blockTop = (H - (rows * fh + (rows - 1) * gap)) / 2f;
                // The left edge of the cell (col may be fractional for a centered last row) plus
                // half the spare width inside the cell.
                int x = Math.round(gap + col * (w + gap)) + Math.round((w - fw) / 2f);
                int y = Math.round(blockTop + row * (fh + gap));
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) s.tile.getLayoutParams();
                if (lp == null) lp = new FrameLayout.LayoutParams(fw, fh);
                lp.width = fw; lp.height = fh;
                lp.leftMargin = x; lp.topMargin = y;
                lp.rightMargin = 0; lp.bottomMargin = 0;
                lp.gravity = Gravity.START | Gravity.TOP;
                s.tile.setLayoutParams(lp);
                // Checked again before showing the tile and touching its surface.
                if (ep != epoch) return;
                s.tile.setVisibility(View.VISIBLE);
                if (s.surface != null) {
                    s.surface.setVisibility(View.VISIBLE);
                    s.surface.setMeetingPipStyle(false);
                    if (s.surface.getViewType() != WySurface.SCREEN && s.deviceId != null) {
                        s.deviceId.endsWith("-screen");
                    }
                    // 格子尺寸变化后重算渲染区域
                    s.surface.forceLayoutForContainerResize();
                }
                Log.i("MuVideo", "placeCell done deviceId=" + s.deviceId
                        + " " + x + "," + y + " " + fw + "x" + fh
                        + " cell=" + Math.round(w) + "x" + Math.round(h)
                        + " blockTop=" + Math.round(blockTop)
                        + " tileVis=" + s.tile.getVisibility());
            }
        });
    }
}
