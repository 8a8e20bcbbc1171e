/*
 * Builds and swaps the full-screen overlays of a meeting screen inside one host FrameLayout: tool
 * menu, participants, chat, AI assistant page, stream devices with preview, PTZ, invite, meeting
 * info, exit confirmation and tips. Show methods inflate a sheet on first use, re-pad it through
 * refreshSheets and pass it to showOverlay, which replaces the container's contents.
 * hideAllOverlays empties the container, undoes keyboard, soft-input and orientation changes and
 * clears most sheet fields. Safe insets, sheet heights, keyboard height and the tip queue are
 * shared state read by the layout helpers. Tips and the dim layer sit in the container's parent,
 * outside that swap.
 */
package meeting.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;

import app.meeting.MeetingManager;
import app.meeting2.MeetingActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import emoji.EmojiHelper;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.meetingui.ai.AiAssistantWebView;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.RtmpDeviceBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.vismed.view.EmojiView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rtc.ResultCallback;
import rtc.WyError;

/**
 * 会中叠加层管理器。
 * 负责会议工具栏按钮栈、参会人员列表、聊天面板、AI助手、网络推流、PTZ、退出确认、提示等所有全屏叠加层。
 */
public class MeetingOverlayManager {

    /**
     * The order of this array is the order layoutAppsPanel places buttons in, row by row; an id
     * that the inflated layout lacks is skipped, so it takes no slot and does not count toward the
     * column split.
     */
    private static final int[] appButtonIds = {
            R.id.mu_app_invite,        // 邀请
            R.id.mu_app_mark,          // 标注
            R.id.mu_app_message,       // 聊天
            R.id.mu_app_ai_assistant,  // AI助手
            R.id.mu_app_network,       // 网络推流
            R.id.mu_app_mdt,           // MDT
            R.id.mu_app_mdt_list       // MDT 列表
    };

    /**
     * Notified by showOverlay and by hideAllOverlays each time the container is filled with a
     * sheet or emptied.
     */
    public interface OverlayListener {
        void onVisibilityChanged(boolean visible);
    }

    private final MeetingActivity activity;
    private final FrameLayout container;
    private final OverlayListener overlayListener;
    /**
     * Main-looper handler that times tip rotation and the copied toast; the Runnable fields
     * further down are posted to it and cancelled through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ========== 安全区内边距 ==========
    private int safeTopPx;
    /**
     * With safeTopPx just above, holds the pixel insets passed to applySafeInsets; layout helpers
     * read them on each pass, so a new value shows up on the next refreshSheets or layout call.
     */
    private int safeBottomPx;

    // ========== 浮动面板视图 ==========
    private View appsSheet;
    /**
     * Each sheet field stays null until its show method inflates it and goes back to null in
     * hideAllOverlays, except aiSheet, which lasts until destroyAi; the tip, toast and dim fields
     * are cleared by their own remove helpers.
     */
    private View participantsSheet;
    private View meetingInfoSheet;
    private View inviteSheet;
    private View exitSheet;
    private View chatSheet;
    private View networkSheet;
    private View ptzSheet;
    private View aiSheet;
    private View tipView;
    private View enteringToast;
    private View copiedToast;
    private View dimView;

    // ========== 聊天面板数据 ==========
    private ChatMessageAdapter chatAdapter;
    private RecyclerView chatList;
    /**
     * True when the portrait chat sheet is within 2dp of maxSheetHeight; recomputed by
     * layoutChatSheet and the drag handler, and it decides whether the expand button shows.
     */
    private boolean chatExpanded;
    /**
     * Portrait chat sheet height in pixels; 0 means use minSheetHeight, and showChat and
     * relayoutOverlays set it back to 0.
     */
    private int chatSheetHeight;
    /**
     * Keyboard height last applied as chat panel padding; adjustForKeyboard compares against it to
     * skip repeat work, and it returns to 0 when the layout listener is removed.
     */
    private int imeHeight;
    /**
     * Kept so the same listener instance can be removed from the chat sheet's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener chatLayoutListener;
    /**
     * Set while the window's soft-input mode is forced to ADJUST_NOTHING for chat;
     * savedSoftInputMode holds the mode to restore, and the flag stops a second override from
     * saving the forced mode over the original.
     */
    private boolean softInputOverridden;
    private int savedSoftInputMode;

    // ========== 参会人员数据 ==========
    private BaseListAdapter<RemoteUser> participantAdapter;
    /**
     * Full, unfiltered participant list; the adapter holds only the subset matching the search
     * box, which filterParticipants rebuilds from this list.
     */
    private List<RemoteUser> users = new ArrayList<>();

    // ========== AI 助手数据 ==========
    private AiAssistantWebView aiWebView;
    /**
     * Mirrors the assistant's recording state to choose the AI button icon; setRecording ignores
     * calls that repeat the current value.
     */
    private boolean recording;
    private boolean aiExpanded;
    /**
     * Portrait AI sheet height in pixels, with 0 meaning minSheetHeight, handled the same way as
     * chatSheetHeight.
     */
    private int aiSheetHeight;
    /**
     * Custom prompt text, kept non-null because the host callback maps null to an empty string; it
     * seeds the prompt dialog and is compared on submit.
     */
    private String aiPrompt = "";

    // ========== 网络推流数据 ==========
    private BaseListAdapter<RtmpDeviceBean> rtmpAdapter;
    /**
     * The stream-device field that has focus, so the OK button can clear its focus and run that
     * field's commit-on-blur logic before saving.
     */
    private EditText focusedInput;
    /**
     * One player shared across openings of the network sheet; ensurePlayer creates it,
     * stopNetworkPreview only empties it, and release frees it.
     */
    private ExoPlayer player;
    /**
     * Device whose stream is being previewed; togglePreview keeps at most one device marked
     * isPlaying through this field.
     */
    private RtmpDeviceBean playingDevice;
    /**
     * When true, a device lookup that finishes later saves the device list again; set by the OK
     * button and cleared each time the network sheet opens.
     */
    private boolean savePendingLookup;

    // ========== PTZ 数据 ==========
    private RtmpDeviceBean ptzDevice;

    // ========== 图标状态 ==========
    private Boolean audioEnabled;
    /**
     * Visibility of the two MDT buttons, kept here so refreshMdtEntries can apply it whenever the
     * apps sheet is inflated later.
     */
    private boolean mdtEnabled;
    private boolean mdtListEnabled;

    // ========== 屏幕方向缓存 ==========
    private boolean forcedOrientation;
    /**
     * -1 means nothing saved; since ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED is also -1, a
     * saved unspecified request is restored through resetOrientation instead.
     */
    private int savedRequestedOrientation = -1;

    // ========== 提示管理 ==========
    private final List<String> pendingTips = new ArrayList<>();
    /**
     * Text of the tip on screen, kept after its view is removed so showNextTip can drop queued
     * copies of it; clearPendingTips resets it to null.
     */
    private String currentTip;
    /**
     * Both tasks are held in fields so removeCallbacks can cancel the exact instance that was
     * posted.
     */
    private final Runnable nextTipTask = () -> showNextTip();
    private final Runnable dismissCopiedTask = () -> removeCopiedToast();

    /**
     * Only stores its arguments; every sheet is inflated lazily by its show method.
     */
    public MeetingOverlayManager(MeetingActivity activity, FrameLayout container,
                                 OverlayListener overlayListener) {
        this.activity = activity;
        this.container = container;
        this.overlayListener = overlayListener;
    }

    // ==========================================
    // 公开访问方法
    // ==========================================

    public void showAppsMenu() {
        // These refreshes run before showOverlay so the MDT buttons, mark icon and AI icon match
        // current state even on a sheet created a moment ago; refreshMdtEntries also rebuilds the
        // button rows.
        if (appsSheet == null) createAppsSheet();
        refreshMdtEntries();
        refreshMarkIcon();
        refreshAiIcon();
        refreshSheets();
        showOverlay(appsSheet);
    }

    /**
     * Creates the AI sheet and its web view once and keeps them across hideAllOverlays; only
     * destroyAi discards them. Every call resets the sheet to its collapsed height before showing
     * it.
     */
    public void showAiAssistant() {
        if (aiSheet == null) {
            aiSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_ai_assistant, container, false);
            aiWebView = aiSheet.findViewById(R.id.mu_ai_webview);
            // The host forwards page requests to the activity or to this manager; destroyAi
            // detaches it so a torn-down page reaches nothing.
            aiWebView.setHost(new AiAssistantWebView.AiAssistantHost() {
                @Override
                public void closePanel() {
                    hideAllOverlays();
                }

                @Override
                public void setPromptButtonText2(String text) {
                    setAiPromptText(text);
                }

                @Override
                public void updateCustomPrompt2(String prompt) {
                    aiPrompt = prompt == null ? "" : prompt;
                }

                @Override
                public void setShorthandRecording2(boolean on) {
                    setRecording(on);
                }

                @Override
                public void setPromptButtonVisible2(boolean visible) {
                    // Looked up on each call instead of cached, because aiSheet can be cleared by
                    // destroyAi while the page still calls in.
                    View promptBtn = aiSheet != null
                            ? aiSheet.findViewById(R.id.mu_ai_prompt_btn)
                            : null;
                    Log.i("MeetingUiAI", "setPromptButtonVisible visible=" + visible
                            + " btnNull=" + (promptBtn == null) + " overlayNull=" + (aiSheet == null));
                    if (promptBtn != null) {
                        promptBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public JSONObject getMeetingContext2() {
                    return activity.buildAiContext();
                }

                @Override
                public void sendAiSupport2(String callbackId, String serial, String data) {
                    activity.sendChatMessage(callbackId, serial, data);
                }

                @Override
                public void showToast(String text) {
                    showTipMessage(text);
                }

                @Override
                public void startAsr2() {
                    activity.startFileTransfer();
                }

                @Override
                public void stopAsr2() {
                    activity.stopAiAssist();
                }

                @Override
                public void persistAiSupport(String id, String param) {
                    activity.persistAiSupport(id, param);
                }

                @Override
                public void pickAlbumImage2(String callbackId) {
                    activity.openAlbum(callbackId);
                }

                @Override
                public void captureSnapshot2(String callbackId) {
                    activity.captureScreenshot(callbackId);
                }

                @Override
                public void saveFile2(String url, String id, String callbackId, String fileName) {
                    activity.uploadDocument(url, id, callbackId, fileName);
                }

                @Override
                public void resolveUserInfo2(String callbackId, String userIds) {
                    // Replies to the page with an object holding ok true and the user data under
                    // the callback id the page sent; no reply goes out once the web view is gone.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("ok", true);
                        data.put("data", activity.buildUserInfo(userIds));
                    } catch (JSONException ignored) {
                    }
                    if (aiWebView != null) {
                        aiWebView.sendCallback(callbackId, data);
                    }
                }

                @Override
                public void notifySceneInfo2(int labelId, int mode) {
                    activity.notifySceneInfo(labelId, mode);
                }

                @Override
                public void onReady() {
                    // Sends the meeting context once the page reports ready; showAiAssistant
                    // resends it for a page that was loaded earlier.
                    if (aiWebView != null) {
                        aiWebView.sendInit(activity.buildAiContext());
                    }
                }
            });
            aiWebView.loadAssistant();
            aiSheet.findViewById(R.id.mu_ai_close).setOnClickListener(v -> onAiCloseClick(v));
            aiSheet.findViewById(R.id.mu_ai_expand).setOnClickListener(v -> onAiExpandClick(v));
            aiSheet.findViewById(R.id.mu_ai_prompt_btn).setOnClickListener(v -> onAiPromptButtonClick(v));
            aiSheet.findViewById(R.id.mu_ai_root).setOnClickListener(v -> onAiRootClick(v));
            aiSheet.findViewById(R.id.mu_ai_panel).setOnClickListener(v -> onAiPanelClick(v));
            View aiSheetRoot = aiSheet.findViewById(R.id.mu_ai_sheet);
            if (aiSheetRoot != null) {
                aiSheetRoot.setOnClickListener(v -> onAiSheetClick(v));
            }
            // Both the drag strip and the header resize the sheet in portrait; isChat false points
            // the handler at the AI sheet.
            setupDragHandle(aiSheet.findViewById(R.id.mu_ai_drag_area), false);
            setupDragHandle(aiSheet.findViewById(R.id.mu_ai_header), false);
        }
        // Each opening starts collapsed: a height of 0 makes layoutAiSheet fall back to
        // minSheetHeight.
        aiExpanded = false;
        aiSheetHeight = 0;
        layoutAiSheet();
        refreshSheets();
        showOverlay(aiSheet);
        // onReady only fires when the page loads, so a reopened panel gets fresh meeting context
        // here.
        if (aiWebView != null && aiWebView.isPageLoaded()) {
            aiWebView.sendInit(activity.buildAiContext());
        }
    }

    /**
     * Covers the screen with a dim view and an entering toast added to the overlay parent, not the
     * container, so showOverlay and hideAllOverlays emptying the container leave them;
     * removeDimAndLoadingViews or showCopiedTip removes them. Pending tips and any earlier dim
     * layer are cleared first so layers do not stack.
     */
    public void showEntering() {
        clearPendingTips();
        removeCopiedToast();
        removeDimAndLoadingViews();
        ViewGroup overlayParent = getOverlayParent();
        dimView = new View(activity);
        dimView.setBackgroundColor(activity.getResources().getColor(R.color.mu_tile_empty));
        overlayParent.addView(dimView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Built by addCopiedToast but stored in enteringToast, so removeCopiedToast and its timer
        // leave it alone.
        enteringToast = addCopiedToast(activity.getString(R.string.mu_entering_meeting));
    }

    public void showExit() {
        if (exitSheet == null) createExitSheet();
        refreshSheets();
        showOverlay(exitSheet);
        // refreshSheets skips the exit sheet until it is attached, so the animated refresh comes
        // after showOverlay and its posted slide finds a parent.
        refreshExitSheet(true);
    }

    public void showInvite() {
        if (inviteSheet == null) createInviteSheet();
        refreshSheets();
        showOverlay(inviteSheet);
    }

    public void showMeetingInfo() {
        if (meetingInfoSheet == null) createMeetingInfoSheet();
        refreshMeetingInfo();
        // Lays out the panel and posts its slide-in before attaching; the posted step checks for a
        // parent when it runs. The arrow goes back down in hideAllOverlays.
        animateMeetingInfo(true);
        showOverlay(meetingInfoSheet);
        activity.setArrowUp(true);
    }

    /**
     * Re-reads participants from the activity and re-applies the current search text. Before the
     * sheet exists it only stores the list. If the filtered ids match the adapter's order, visible
     * rows are redrawn without replacing the adapter's list; otherwise the filtered list is handed
     * to the adapter. Example: users Ann, Bob, Dan with keyword "an" filter to Ann, Dan; if the
     * adapter already shows Ann, Dan, only the rows are refreshed.
     */
    public void refreshParticipantsPublic() {
        // A new ArrayList, so users does not share the list object the activity returned.
        List<RemoteUser> allUsers = new ArrayList<>(activity.getRemoteUsers());
        if (participantAdapter == null) {
            users = allUsers;
            return;
        }
        EditText search = participantsSheet == null
                ? null
                : (EditText) participantsSheet.findViewById(R.id.mu_participants_search);
        String keyword = search != null && search.getText() != null ? search.getText().toString() : "";
        List<RemoteUser> filtered = filterUsers(allUsers, keyword);
        boolean sameOrder = sameUserIds(participantAdapter.getItems(), filtered);
        users = allUsers;
        if (sameOrder) {
            // 列表顺序未变时只刷新可见行的图标
            refreshParticipants();
            return;
        }
        updateParticipantAdapter(filtered);
    }

    /**
     * Tears down everything the manager holds, including the player and the AI web view that
     * hideAllOverlays keeps; unlike hideAllOverlays it leaves the container's children and
     * visibility as they are.
     */
    public void release() {
        clearPendingTips();
        removeCopiedToast();
        removeDimAndLoadingViews();
        stopNetworkPreview();
        hideKeyboard();
        unregisterChatLayoutListener();
        restoreSoftInputMode();
        destroyAi();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void refreshMarkStatus() {
        refreshMarkIcon();
    }

    /**
     * Stores pixel insets and re-pads every inflated sheet at once; heights and positions that use
     * safeTopPx pick it up on their next layout call.
     */
    public void applySafeInsets(int top, int bottom) {
        safeTopPx = top;
        safeBottomPx = bottom;
        Log.i("MuSheetSafe", "applySafeInsets top=" + top + " bottom=" + bottom
                + " density=" + activity.getResources().getDisplayMetrics().density
                + " screen=" + activity.getResources().getDisplayMetrics().widthPixels
                + "x" + activity.getResources().getDisplayMetrics().heightPixels
                + " host=" + container.getWidth() + "x" + container.getHeight());
        refreshSheets();
    }

    /**
     * Does not add msg: the adapter was built from activity.getMessages(), so this only redraws
     * all rows and scrolls to the last one. Before the chat sheet is first created it does
     * nothing.
     */
    public void onChatMessage(MessageBean msg) {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
            scrollChatToBottom();
        }
    }

    /**
     * Stacks the PTZ dialog over the current sheet by adding it to the container directly instead
     * of through showOverlay, so the network sheet stays underneath and hidePtz removes only this
     * view. The id field is refilled from the device on every call.
     */
    public void showPtz(RtmpDeviceBean device) {
        ptzDevice = device;
        if (ptzSheet == null) {
            ptzSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_ptz, container, false);
            View ptzPanel = ((ViewGroup) ptzSheet).getChildAt(0);
            if (ptzPanel != null) {
                ptzPanel.setOnClickListener(v -> onPtzPanelClick(v));
            }
            ptzSheet.findViewById(R.id.mu_ptz_cancel).setOnClickListener(v -> onPtzCancelClick(v));
            ptzSheet.findViewById(R.id.mu_ptz_ok).setOnClickListener(v -> onPtzOkClick(v));
            ptzSheet.findViewById(R.id.mu_ptz_root).setOnClickListener(v -> onPtzRootClick(v));
        }
        EditText etId = ptzSheet.findViewById(R.id.mu_ptz_device_id);
        if (etId != null) {
            etId.setText(device != null && device.ptzId != null ? device.ptzId : "");
        }
        // Guards against adding the view twice, which addView rejects for a view that already has
        // a parent.
        if (ptzSheet.getParent() == null) {
            container.addView(ptzSheet, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Overrides the local user's mic state used by isAudioOn; null, which hideAllOverlays sets,
     * falls back to the SDK's value. Only the local user's row is redrawn.
     */
    public void setAudioEnabled(Boolean enabled) {
        audioEnabled = enabled;
        String selfId = activity.getUserId2();
        if (selfId != null) {
            refreshUserRowPublic(selfId);
        }
    }

    /**
     * Inflates a fresh hint each time without keeping a reference; OK closes all overlays first
     * and then runs onOk, while the backdrop only closes.
     */
    public void showShareHint(Runnable onOk) {
        View hintSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_share_hint, container, false);
        hintSheet.findViewById(R.id.mu_share_hint_ok).setOnClickListener(v -> onShareHintOkClick(onOk, v));
        hintSheet.findViewById(R.id.mu_share_hint_root).setOnClickListener(v -> onShareHintRootClick(v));
        hintSheet.findViewById(R.id.mu_share_hint_panel).setOnClickListener(v -> onShareHintPanelClick(v));
        showOverlay(hintSheet);
    }

    /**
     * Builds an object with userId, action and, when not null, msg for the page; without a web
     * view the call is dropped.
     */
    public void sendAiAction(String userId, String action, String msg) {
        if (aiWebView == null) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userId);
            payload.put("action", action);
            if (msg != null) payload.put("msg", msg);
        } catch (JSONException ignored) {
        }
        aiWebView.sendAiSupportData(payload);
    }

    public void sendAiResponse(String id, JSONObject result) {
        if (aiWebView != null) aiWebView.sendCallback(id, result);
    }

    public void setAiFlag(String id, boolean success) {
        if (aiWebView != null) aiWebView.sendAsrResult(id, success);
    }

    public void setMdtVisibility(boolean internal, boolean list) {
        mdtEnabled = internal;
        mdtListEnabled = list;
        refreshMdtEntries();
    }

    /**
     * Redraws only the on-screen row of the first matching user, taking mic state from isAudioOn
     * and using audioOpen as the speaking flag; off-screen rows pick up state from bindAudioIcon
     * when bound. Does nothing while the participants sheet is detached.
     */
    public void setUserAudio(String userId, boolean audioOpen) {
        if (TextUtils.isEmpty(userId) || participantAdapter == null) return;
        if (participantsSheet == null || participantsSheet.getParent() == null) return;
        RecyclerView list = participantsSheet.findViewById(R.id.mu_participants_list);
        if (list == null) return;
        for (int i = 0; i < participantAdapter.getSize(); i++) {
            RemoteUser user = participantAdapter.getItem(i);
            if (user == null || !userId.equals(user.getUserId())) continue;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                ImageView audioView = holder.itemView.findViewById(R.id.mu_user_audio);
                if (audioView != null) {
                    setAudioIcon(audioView, isAudioOn(user), audioOpen);
                }
            }
            return;
        }
    }

    public void setRecording(boolean on) {
        if (recording == on) return;
        recording = on;
        refreshAiIcon();
    }

    /**
     * Tips show one at a time for 3000ms. While one is on screen or others wait, new text is
     * queued, and showNextTip later drops queued entries equal to the tip just shown. Empty or
     * null text is ignored.
     */
    public void showTipMessage(String message) {
        if (TextUtils.isEmpty(message)) return;
        if (tipView != null || !pendingTips.isEmpty()) {
            pendingTips.add(message);
            return;
        }
        showTip(message, 3000);
    }

    /**
     * Detaches the host before destroying so late page callbacks do not reach this manager, then
     * drops the sheet so showAiAssistant builds a new one; the AI icon returns to its idle form.
     */
    public void destroyAi() {
        if (aiWebView != null) {
            aiWebView.setHost(null);
            aiWebView.destroy();
            aiWebView = null;
        }
        aiSheet = null;
        recording = false;
        refreshAiIcon();
    }

    /**
     * The preview is stopped and the keyboard hidden while the sheet fields still point at views,
     * and unregisterChatLayoutListener needs chatSheet to reset the panel padding, so the fields
     * are cleared last. audioEnabled returns to null so the SDK value applies again. aiSheet is
     * kept, so the AI page survives closing; a running tip and its queue are left alone.
     */
    public void hideAllOverlays() {
        removeCopiedToast();
        removeDimAndLoadingViews();
        stopNetworkPreview();
        hideKeyboard();
        unregisterChatLayoutListener();
        restoreSoftInputMode();
        audioEnabled = null;
        container.removeAllViews();
        container.setVisibility(View.GONE);
        overlayListener.onVisibilityChanged(false);
        restoreOrientation();
        appsSheet = null;
        participantsSheet = null;
        meetingInfoSheet = null;
        inviteSheet = null;
        exitSheet = null;
        chatSheet = null;
        networkSheet = null;
        ptzSheet = null;
        ptzDevice = null;
        focusedInput = null;
        activity.setArrowUp(false);
    }

    /**
     * Detaches each view from whatever parent it has and clears the field; once both fields are
     * null a further call does nothing.
     */
    public void removeDimAndLoadingViews() {
        if (dimView != null && dimView.getParent() instanceof ViewGroup) {
            ((ViewGroup) dimView.getParent()).removeView(dimView);
        }
        dimView = null;
        if (enteringToast != null && enteringToast.getParent() instanceof ViewGroup) {
            ((ViewGroup) enteringToast.getParent()).removeView(enteringToast);
        }
        enteringToast = null;
    }

    public boolean isOverlayShown() {
        return container.getVisibility() == View.VISIBLE;
    }

    /**
     * Re-applies orientation-dependent layout to each sheet that is attached. Chat and AI drop
     * back to the collapsed height and post a second layout that runs once the new size is
     * measured. While chat has the soft-input mode overridden it is set again and the keyboard
     * adjustment posted; the AI page is told whether the screen is now landscape.
     */
    public void relayoutOverlays() {
        refreshSheets();
        if (appsSheet != null && appsSheet.getParent() != null) {
            layoutAppsPanel();
        }
        if (participantsSheet != null && participantsSheet.getParent() != null) {
            layoutParticipantsSheet();
        }
        if (meetingInfoSheet != null && meetingInfoSheet.getParent() != null) {
            animateMeetingInfo(true);
        }
        if (chatSheet != null && chatSheet.getParent() != null) {
            chatExpanded = false;
            chatSheetHeight = 0;
            layoutChatSheet();
            chatSheet.post(this::refreshChatIfVisible);
            if (softInputOverridden) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
            chatSheet.post(this::adjustForKeyboard);
        }
        if (aiSheet != null && aiSheet.getParent() != null) {
            aiExpanded = false;
            aiSheetHeight = 0;
            layoutAiSheet();
            aiSheet.post(this::refreshAiIfVisible);
            if (aiWebView != null) {
                aiWebView.sendOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }
        if (exitSheet != null && exitSheet.getParent() != null) {
            refreshExitSheet(false);
        }
    }

    // ==========================================
    // 按钮栈面板
    // ==========================================

    private void createAppsSheet() {
        // Clicks on the sheet and panel go to empty handlers so a tap inside the menu does not
        // fall through to the root, whose handler closes everything. The AI button is optional in
        // the layout.
        appsSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_apps, container, false);
        appsSheet.findViewById(R.id.mu_app_invite).setOnClickListener(v -> onAppInviteClick(v));
        appsSheet.findViewById(R.id.mu_app_mark).setOnClickListener(v -> onAppMarkClick(v));
        appsSheet.findViewById(R.id.mu_app_message).setOnClickListener(v -> onAppMessageClick(v));
        View appsAiBtn = appsSheet.findViewById(R.id.mu_app_ai_assistant);
        if (appsAiBtn != null) {
            appsAiBtn.setOnClickListener(v -> onAppAiClick(v));
        }
        appsSheet.findViewById(R.id.mu_app_network).setOnClickListener(v -> onAppNetworkClick(v));
        appsSheet.findViewById(R.id.mu_app_mdt).setOnClickListener(v -> onAppMdtClick(v));
        appsSheet.findViewById(R.id.mu_app_mdt_list).setOnClickListener(v -> onAppMdtListClick(v));
        appsSheet.findViewById(R.id.mu_apps_cancel).setOnClickListener(v -> onAppsCancelClick(v));
        appsSheet.findViewById(R.id.mu_apps_root).setOnClickListener(v -> onAppsRootClick(v));
        appsSheet.findViewById(R.id.mu_apps_sheet).setOnClickListener(v -> onAppsSheetClick(v));
        appsSheet.findViewById(R.id.mu_apps_panel).setOnClickListener(v -> onAppsPanelClick(v));
    }

    private void onAppInviteClick(View v) { showInvite(); }
    private void onAppMarkClick(View v) { toggleMarkMode(); }
    private void onAppMessageClick(View v) { showChat(); }
    private void onAppAiClick(View v) { showAiAssistant(); }
    private void onAppNetworkClick(View v) { showNetworkSheet(); }
    /**
     * MDT entries close the menu before switching the activity's view.
     */
    private void onAppMdtClick(View v) { hideAllOverlays(); activity.showWebView(); }
    private void onAppMdtListClick(View v) { hideAllOverlays(); activity.returnToMeeting2(); }
    private void onAppsCancelClick(View v) { hideAllOverlays(); }
    private void onAppsRootClick(View v) { hideAllOverlays(); }
    private static void onAppsSheetClick(View v) {}
    private static void onAppsPanelClick(View v) {}

    private void toggleMarkMode() {
        // Passes the opposite of activity.isHost() to setMarkMode; when that returns false the
        // menu stays open and the icon is left as it was. refreshMarkIcon then picks the icon from
        // isHost.
        boolean enable = !activity.isHost();
        if (!activity.setMarkMode(enable)) return;
        refreshMarkIcon();
        hideAllOverlays();
    }

    private void refreshMdtEntries() {
        // The panel is rebuilt after the visibility change because layoutAppsPanel places only
        // VISIBLE buttons into rows.
        if (appsSheet == null) return;
        View mdt = appsSheet.findViewById(R.id.mu_app_mdt);
        View mdtList = appsSheet.findViewById(R.id.mu_app_mdt_list);
        if (mdt != null) mdt.setVisibility(mdtEnabled ? View.VISIBLE : View.GONE);
        if (mdtList != null) mdtList.setVisibility(mdtListEnabled ? View.VISIBLE : View.GONE);
        layoutAppsPanel();
    }

    private void refreshMarkIcon() {
        if (appsSheet == null) return;
        ImageView icon = appsSheet.findViewById(R.id.mu_app_mark_icon);
        if (icon != null) {
            icon.setImageResource(activity.isHost() ? R.drawable.mu_ic_mark_on : R.drawable.mu_ic_mark);
        }
    }

    private void refreshAiIcon() {
        if (appsSheet == null) return;
        ImageView icon = appsSheet.findViewById(R.id.mu_app_ai_assistant_icon);
        if (icon != null) {
            icon.setImageResource(recording ? R.drawable.mu_ic_ai_assistant_recording : R.drawable.mu_ic_ai_assistant);
        }
    }

    private void layoutAppsPanel() {
        // Rebuilds the panel as rows of visible buttons. Portrait uses 4 columns with a weight sum
        // of 4, so a short last row keeps quarter-width cells; landscape puts every visible button
        // into one row. Example: 5 visible buttons in portrait make a row of 4 and a row holding
        // one quarter-width button; in landscape, one row with weight sum 5.
        if (appsSheet == null) return;
        LinearLayout panel = appsSheet.findViewById(R.id.mu_apps_panel);
        if (panel == null) return;
        List<View> buttons = new ArrayList<>(appButtonIds.length);
        List<View> visibleButtons = new ArrayList<>(appButtonIds.length);
        for (int id : appButtonIds) {
            View button = appsSheet.findViewById(id);
            if (button != null) {
                buttons.add(button);
                if (button.getVisibility() == View.VISIBLE) {
                    visibleButtons.add(button);
                }
            }
        }
        // Every button is detached first, since addView throws for a view that still has a parent
        // and the old rows still hold them.
        for (View button : buttons) {
            ViewParent parent = button.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(button);
            }
        }
        panel.removeAllViews();
        // portraitRows is only a 1 or 0 flag for portrait.
        int portraitRows = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
        int columns = portraitRows != 0 ? 4 : Math.max(visibleButtons.size(), 1);
        // 16dp rounded to pixels, e.g. 48px at density 3; used as the top margin of each row after
        // the first.
        int spacing = (int) (16 * activity.getResources().getDisplayMetrics().density + 0.5f);
        for (int index = 0; index < visibleButtons.size(); index += columns) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (index > 0) rowParams.topMargin = spacing;
            // Buttons left for this row, capped at columns; 5 buttons with 4 columns give 4, then
            // 1.
            int rowSize = Math.min(columns, visibleButtons.size() - index);
            row.setWeightSum(portraitRows != 0 ? 4f : rowSize);
            for (int column = 0; column < rowSize; column++) {
                View button = visibleButtons.get(index + column);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
                row.addView(button, buttonParams);
            }
            panel.addView(row, rowParams);
        }
        // Hidden buttons are added straight to the panel after the rows so they stay in the view
        // tree: refreshMdtEntries must find them by id to show them later, and being GONE they
        // take no space.
        for (View button : buttons) {
            if (button.getParent() == null) {
                panel.addView(button);
            }
        }
    }

    // ==========================================
    // 参会人员面板
    // ==========================================

    private void createParticipantsSheet() {
        // Builds the list adapter, the close and backdrop handlers, and a search box that
        // re-filters on every keystroke.
        participantsSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_participants, container, false);
        RecyclerView list = participantsSheet.findViewById(R.id.mu_participants_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        participantAdapter = new BaseListAdapter<RemoteUser>(activity, R.layout.mu_item_participant) {
            @Override
            public void bindItem(ViewHolder holder, RemoteUser item, int position) {
                TextView name = (TextView) holder.findView(R.id.mu_user_name);
                TextView avatarText = (TextView) holder.findView(R.id.mu_user_avatar);
                ImageView avatarImg = (ImageView) holder.findView(R.id.mu_user_avatar_img);
                View hostRow = holder.findView(R.id.mu_user_host_row);
                ImageView device = (ImageView) holder.findView(R.id.mu_user_device);
                ImageView audio = (ImageView) holder.findView(R.id.mu_user_audio);
                ImageView video = (ImageView) holder.findView(R.id.mu_user_video);
                View treeLine = holder.findView(R.id.mu_user_tree_line);
                LinearLayout cameraList = (LinearLayout) holder.findView(R.id.mu_user_subvideos);
                // Click listeners are set on each bind so they capture the item now shown in this
                // recycled row.
                String nick = item.getNickName() != null ? item.getNickName() : "";
                name.setText(nick);
                // The avatar letter is the first character of the nickname, or ? when it is empty;
                // loadAvatar then decides whether the letter or the image shows.
                avatarText.setText(TextUtils.isEmpty(nick) ? "?" : nick.substring(0, 1));
                loadAvatar(avatarText, avatarImg, item);
                // The host badge shows only for the role string chairman.
                hostRow.setVisibility("chairman".equals(item.getRole()) ? View.VISIBLE : View.GONE);
                device.setImageResource(item.isMobile() ? R.drawable.mu_ic_device_phone : R.drawable.mu_ic_device_pc);
                bindAudioIcon(audio, item);
                setVideoIcon(video, activity.hasCamera(item), isCameraOn(item));
                video.setOnClickListener(v -> onVideoClick(item, v));
                bindCameraList(cameraList, treeLine, item);
                audio.setOnClickListener(v -> onAudioClick(item, v));
            }

            private void onVideoClick(RemoteUser item, View v) {
                activity.openFirstCamera(item);
            }

            private void onAudioClick(RemoteUser item, View v) {
                // Only the local user's audio icon reacts to a tap.
                if (activity.getUserId2() != null && activity.getUserId2().equals(item.getUserId())) {
                    activity.refreshSurfaces();
                }
            }
        };
        participantAdapter.init();
        list.setAdapter(participantAdapter);
        participantsSheet.findViewById(R.id.mu_participants_close).setOnClickListener(v -> onParticipantsCloseClick(v));
        participantsSheet.findViewById(R.id.mu_participants_root).setOnClickListener(v -> onParticipantsRootClick(v));
        LinearLayout panel = participantsSheet.findViewById(R.id.mu_participants_panel);
        panel.setOnClickListener(v -> onParticipantsPanelClick(v));
        EditText search = participantsSheet.findViewById(R.id.mu_participants_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterParticipants(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onParticipantsCloseClick(View v) {
        hideAllOverlays();
    }

    private void onParticipantsRootClick(View v) {
        hideAllOverlays();
    }

    private static void onParticipantsPanelClick(View v) {
        // Consume
    }

    public void showParticipantsSheet() {
        if (participantsSheet == null) createParticipantsSheet();
        // Laid out before the refresh so the panel already has the current orientation's size when
        // rows bind.
        layoutParticipantsSheet();
        refreshParticipantsPublic();
        refreshSheets();
        showOverlay(participantsSheet);
    }

    private void layoutParticipantsSheet() {
        // Landscape docks the panel at the right edge at 45% of screen width, e.g. 1080px on a
        // 2400px-wide screen; portrait fills the width and starts below the safe top inset.
        if (participantsSheet == null) return;
        LinearLayout panel = participantsSheet.findViewById(R.id.mu_participants_panel);
        View header = participantsSheet.findViewById(R.id.mu_participants_header);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
        if (header != null) header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
        if (landscape) {
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.45f);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.END;
            params.topMargin = 0;
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            params.topMargin = safeTopPx;
        }
        panel.setLayoutParams(params);
    }

    private void refreshParticipants() {
        // Rebinds only rows with a live view holder; rows off screen are bound normally when
        // scrolled in.
        if (participantAdapter == null || participantsSheet == null) return;
        RecyclerView list = participantsSheet.findViewById(R.id.mu_participants_list);
        if (list == null) return;
        for (int index = 0; index < participantAdapter.getSize(); index++) {
            RemoteUser item = participantAdapter.getItem(index);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
            if (holder != null && item != null) {
                bindUserRow(holder.itemView, item);
            }
        }
    }

    private void updateParticipantAdapter(List<RemoteUser> items) {
        // A null list is handed over as an empty one.
        if (participantAdapter == null) return;
        participantAdapter.addAll(items == null ? new ArrayList<>() : items);
    }

    private void filterParticipants(String keyword) {
        if (participantAdapter == null) return;
        List<RemoteUser> filtered = filterUsers(users, keyword);
        updateParticipantAdapter(filtered);
    }

    private List<RemoteUser> filterUsers(List<RemoteUser> source, String keyword) {
        List<RemoteUser> result = new ArrayList<>();
        // Matching is a case-insensitive substring test on the nickname with the keyword trimmed;
        // an empty keyword keeps everyone, while a non-empty one drops users without a nickname.
        String normalizedKeyword = keyword == null ? "" : keyword.trim().toLowerCase();
        for (RemoteUser item : source) {
            if (!normalizedKeyword.isEmpty()
                    && (item.getNickName() == null || !item.getNickName().toLowerCase().contains(normalizedKeyword))) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    private void bindUserRow(View row, RemoteUser item) {
        // Partial rebind for state that changes during a meeting: audio, main video and the
        // existing camera sub-rows; name and avatar stay as first bound.
        if (row == null || item == null) return;
        ImageView audio = row.findViewById(R.id.mu_user_audio);
        ImageView video = row.findViewById(R.id.mu_user_video);
        View treeLine = row.findViewById(R.id.mu_user_tree_line);
        LinearLayout cameraList = row.findViewById(R.id.mu_user_subvideos);
        bindAudioIcon(audio, item);
        if (video != null) {
            setVideoIcon(video, activity.hasCamera(item), isCameraOn(item));
        }
        if (cameraList != null && treeLine != null) {
            refreshCameraVideos(cameraList, item);
        }
    }

    /**
     * Updates the first row whose user id matches: a visible row is redrawn in place, otherwise
     * notifyItemChanged makes the adapter rebind it when it comes on screen. Does nothing while
     * the participants sheet is detached.
     */
    public void refreshUserRowPublic(String userId) {
        if (TextUtils.isEmpty(userId) || participantAdapter == null) return;
        if (participantsSheet == null || participantsSheet.getParent() == null) return;
        RecyclerView list = participantsSheet.findViewById(R.id.mu_participants_list);
        if (list == null) return;
        for (int index = 0; index < participantAdapter.getSize(); index++) {
            RemoteUser item = participantAdapter.getItem(index);
            if (item == null || !userId.equals(item.getUserId())) continue;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
            if (holder != null) {
                bindUserRow(holder.itemView, item);
            } else {
                participantAdapter.notifyItemChanged(index);
            }
            return;
        }
    }

    /**
     * Shows the letter first and swaps to the circle-cropped image once it loads. The URL is
     * stored in a keyed tag on the image view and both callbacks compare against it, so a result
     * for a row since rebound to another user cannot change its visibility. URLs not starting with
     * http are not loaded.
     */
    private void loadAvatar(TextView avatarText, ImageView avatarImg, RemoteUser item) {
        if (avatarText == null || avatarImg == null) return;
        String avatarUrl = item != null && item.hasValidAvatarUrl() ? item.getAvatarUrl() : "";
        avatarImg.setTag(R.id.mu_user_avatar_img, avatarUrl);
        // Cancels any earlier request on this recycled view before a new one starts.
        Glide.with(activity).clear(avatarImg);
        if (!TextUtils.isEmpty(avatarUrl) && avatarUrl.startsWith("http")) {
            avatarText.setVisibility(View.VISIBLE);
            avatarImg.setVisibility(View.INVISIBLE);
            Glide.with(activity)
                    .load(avatarUrl)
                    .circleCrop()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (TextUtils.equals(avatarUrl, (String) avatarImg.getTag(R.id.mu_user_avatar_img))) {
                                avatarImg.setVisibility(View.GONE);
                                avatarText.setVisibility(View.VISIBLE);
                            }
                            // Returning true consumes the failure, so Glide applies no error
                            // drawable and the letter stays.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (TextUtils.equals(avatarUrl, (String) avatarImg.getTag(R.id.mu_user_avatar_img))) {
                                avatarText.setVisibility(View.GONE);
                                avatarImg.setVisibility(View.VISIBLE);
                            }
                            // Returning false lets Glide put the drawable into the view.
                            return false;
                        }
                    })
                    .into(avatarImg);
        } else {
            avatarImg.setVisibility(View.GONE);
            avatarText.setVisibility(View.VISIBLE);
        }
    }

    private void bindAudioIcon(ImageView audio, RemoteUser item) {
        // Speaking is shown only when the mic is on.
        if (audio == null || item == null) return;
        boolean open = isAudioOn(item);
        setAudioIcon(audio, open, open && isSpeaking(item));
    }

    /**
     * The local user's state comes from audioEnabled when it is set, else from the SDK; everyone
     * else uses the user's own flag.
     */
    private boolean isAudioOn(RemoteUser item) {
        if (activity.getUserId2() != null && activity.getUserId2().equals(item.getUserId())) {
            return audioEnabled != null ? audioEnabled : WySdk.getInstance().hasmAudio();
        }
        return item.isAudioOpen();
    }

    /**
     * For other users an audio level of 5 or more counts as speaking; for the local user the
     * result comes from activity.isFullscreen().
     */
    private boolean isSpeaking(RemoteUser item) {
        if (activity.getUserId2() != null && activity.getUserId2().equals(item.getUserId())) {
            return activity.isFullscreen();
        }
        return item.getAudioLevel() >= 5;
    }

    /**
     * Picks muted, speaking or plain mic, in that priority. The chosen resource id is stored as
     * the view's tag and setImageResource is skipped when it matches, so repeated level updates do
     * not reload the same drawable.
     */
    private void setAudioIcon(ImageView audio, boolean micOn, boolean speaking) {
        int res = !micOn
                ? R.drawable.mu_ic_user_audio_off
                : speaking
                ? R.drawable.mu_ic_user_audio_speaking
                : R.drawable.mu_ic_user_audio;
        Object current = audio.getTag();
        if (!(current instanceof Integer) || ((Integer) current) != res) {
            audio.setTag(res);
            audio.setImageResource(res);
        }
    }

    /**
     * Looks only at the first camera: on means enabled and not paused, and no cameras means off.
     */
    private boolean isCameraOn(RemoteUser item) {
        if (item == null || !item.hasCamera()) return false;
        List<CameraBean> cameras = item.getCamerasForName();
        if (cameras == null || cameras.isEmpty()) return false;
        CameraBean camera = cameras.get(0);
        return camera != null && camera.isEnabled() && !camera.isPaused();
    }

    /**
     * Adds one sub-row per extra camera. Index 0 is the main camera shown on the user's own row,
     * so listing starts at 1, except for the local user when the local user has no main camera,
     * where every camera is listed. Example: 3 cameras from index 1 give 2 sub-rows; 1 camera
     * gives none and hides both the tree line and the list.
     */
    private void bindCameraList(LinearLayout container, View treeLine, RemoteUser item) {
        container.removeAllViews();
        List<CameraBean> cameras = item.getCamerasForName();
        boolean isSelf = activity.getUserId2() != null && activity.getUserId2().equals(item.getUserId());
        int start = 1;
        if (isSelf) {
            LocalUser localUser = WySdk.getInstance().getLocalUser();
            if (localUser != null && !localUser.hasMainCamera()) {
                start = 0;
            }
        }
        if (cameras == null || cameras.size() <= start) {
            treeLine.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            return;
        }
        treeLine.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        for (int index = start; index < cameras.size(); index++) {
            CameraBean camera = cameras.get(index);
            boolean isLast = index == cameras.size() - 1;
            View row = LayoutInflater.from(activity).inflate(R.layout.mu_item_subvideo, container, false);
            TextView name = row.findViewById(R.id.mu_subvideo_name);
            ImageView video = row.findViewById(R.id.mu_subvideo_video);
            View line = row.findViewById(R.id.mu_subvideo_line);
            String cameraName = camera.getCameraName();
            // Falls back to the device id when a camera has no name.
            if (TextUtils.isEmpty(cameraName)) cameraName = camera.getVideoDeviceId();
            name.setText(cameraName);
            // The last row's connector line is cut to 24dp and pinned to the top so it ends at
            // this row.
            if (isLast) {
                FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) line.getLayoutParams();
                lineParams.height = dpToPxRounded(24);
                lineParams.gravity = Gravity.TOP | Gravity.START;
                line.setLayoutParams(lineParams);
            }
            boolean hasVideo = activity.hasRemoteVideo(item, camera.getVideoDeviceId());
            setVideoIcon(video, hasVideo, camera.isEnabled() && !camera.isPaused());
            // Held in a local so the click listener captures this camera's id.
            String deviceId = camera.getVideoDeviceId();
            video.setOnClickListener(v -> onCameraVideoClick(item, deviceId, v));
            container.addView(row);
        }
    }

    /**
     * Updates icons of the rows bindCameraList made, walking cameras from the same start index in
     * step with the child rows and stopping at the shorter of the two; it adds or removes no rows,
     * so a change in camera count shows only after a full rebind.
     */
    private void refreshCameraVideos(LinearLayout container, RemoteUser item) {
        if (container.getVisibility() != View.VISIBLE || container.getChildCount() == 0) return;
        List<CameraBean> cameras = item.getCamerasForName();
        if (cameras == null) return;
        boolean isSelf = activity.getUserId2() != null && activity.getUserId2().equals(item.getUserId());
        int start = 1;
        if (isSelf) {
            LocalUser localUser = WySdk.getInstance().getLocalUser();
            if (localUser != null && !localUser.hasMainCamera()) {
                start = 0;
            }
        }
        int childIndex = 0;
        for (int i = start; i < cameras.size() && childIndex < container.getChildCount(); i++, childIndex++) {
            CameraBean camera = cameras.get(i);
            View child = container.getChildAt(childIndex);
            ImageView video = child.findViewById(R.id.mu_subvideo_video);
            if (video == null || camera == null) continue;
            boolean hasVideo = activity.hasRemoteVideo(item, camera.getVideoDeviceId());
            setVideoIcon(video, hasVideo, camera.isEnabled() && !camera.isPaused());
        }
    }

    private void onCameraVideoClick(RemoteUser item, String deviceId, View v) {
        activity.toggleParticipantVideo(item, deviceId);
    }

    // ==========================================
    // 聊天面板
    // ==========================================

    private void createChatSheet() {
        // Builds the message list, the input with its emoji panel and the resize handles. Panel
        // and keyboard exclude each other: opening the panel hides the keyboard, and focusing or
        // tapping the input hides the panel.
        chatSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_chat, container, false);
        chatList = chatSheet.findViewById(R.id.mu_chat_list);
        chatAdapter = new ChatMessageAdapter(activity, activity.getMessages());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        chatList.setLayoutManager(linearLayoutManager);
        chatList.setAdapter(chatAdapter);

        EditText input = chatSheet.findViewById(R.id.mu_chat_input);
        View emojiPanel = chatSheet.findViewById(R.id.mu_chat_emoji_panel);
        View emojiBtn = chatSheet.findViewById(R.id.mu_chat_emoji_btn);
        emojiBtn.setOnClickListener(v -> toggleVisibility(emojiPanel, v));
        chatSheet.findViewById(R.id.mu_chat_send).setOnClickListener(v -> onChatSendClick(input, emojiPanel, v));
        View emojiDelete = chatSheet.findViewById(R.id.mu_chat_emoji_delete);
        if (emojiDelete != null) {
            emojiDelete.setOnClickListener(v -> onEmojiDeleteClick(input, v));
        }
        // Enter, Send and Done all send.
        input.setOnEditorActionListener((v1, actionId, event) -> onChatEditorAction(input, emojiPanel, v1, actionId, event));
        input.setOnFocusChangeListener((v1, hasFocus) -> hideViewIf(emojiPanel, v1, hasFocus));
        input.setOnClickListener(v1 -> hideIfVisible(emojiPanel, v1));

        View emojiView = chatSheet.findViewById(R.id.mu_chat_emoji_view);
        // Without an EmojiView in the layout the emoji button is hidden.
        if (emojiView instanceof EmojiView) {
            ((EmojiView) emojiView).setOnEmojiItemClickListener(emoji -> insertEmoji(input, emoji));
        } else {
            emojiBtn.setVisibility(View.GONE);
        }

        chatSheet.findViewById(R.id.mu_chat_close).setOnClickListener(v -> onChatCloseClick(v));
        chatSheet.findViewById(R.id.mu_chat_expand).setOnClickListener(v -> onChatExpandClick(v));
        chatSheet.findViewById(R.id.mu_chat_root).setOnClickListener(v -> onChatRootClick(v));
        chatSheet.findViewById(R.id.mu_chat_panel).setOnClickListener(v -> onChatPanelClick(v));
        View chatSheetRoot = chatSheet.findViewById(R.id.mu_chat_sheet);
        if (chatSheetRoot != null) {
            chatSheetRoot.setOnClickListener(v -> onChatSheetClick(v));
        }
        setupDragHandle(chatSheet.findViewById(R.id.mu_chat_drag_area), true);
        setupDragHandle(chatSheet.findViewById(R.id.mu_chat_header), true);
    }

    private void onChatCloseClick(View v) { hideAllOverlays(); }
    private void onChatExpandClick(View v) {
        // Setting the height to maxSheetHeight lets layoutChatSheet mark the sheet expanded and
        // hide the expand button.
        chatExpanded = true;
        chatSheetHeight = maxSheetHeight();
        layoutChatSheet();
        logSheetGeometryDeferred("chat MAXIMIZE", chatSheet.findViewById(R.id.mu_chat_sheet), R.id.mu_chat_drag_handle);
        refreshSheets();
    }
    private void onChatRootClick(View v) { hideAllOverlays(); }
    private static void onChatPanelClick(View v) {}
    private static void onChatSheetClick(View v) {}

    private void onChatSendClick(EditText input, View emojiPanel, View v) {
        sendChatMessage(input, emojiPanel);
    }

    /**
     * Returns true only when it sent, so the IME does not handle the action as well; for a
     * hardware Enter only the key-down sends, so one press sends once.
     */
    private boolean onChatEditorAction(EditText input, View emojiPanel, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            sendChatMessage(input, emojiPanel);
            return true;
        }
        return false;
    }

    private void onEmojiDeleteClick(EditText input, View v) {
        removeMention(input);
    }

    /**
     * Each opening starts collapsed and redraws all messages. registerChatLayoutListener comes
     * after showOverlay because its first keyboard adjustment is posted to the attached sheet.
     */
    public void showChat() {
        if (chatSheet == null) createChatSheet();
        chatExpanded = false;
        chatSheetHeight = 0;
        chatAdapter.notifyDataSetChanged();
        layoutChatSheet();
        refreshSheets();
        showOverlay(chatSheet);
        registerChatLayoutListener();
        scrollChatToBottom();
    }

    private void refreshChatIfVisible() {
        if (chatSheet == null || chatSheet.getParent() == null) return;
        layoutChatSheet();
    }

    private void layoutChatSheet() {
        // Landscape docks the sheet right at 45% of screen width, full height, without drag or
        // expand. Portrait makes a bottom sheet between minSheetHeight and maxSheetHeight.
        // Example: 2400px screen, 2300px container, safe top 100, density 3 give min 1680 and max
        // 2300-100-120=2080; a stored 0 yields 1680, and from 2074 up the sheet counts as
        // expanded.
        if (chatSheet == null) return;
        View sheet = chatSheet.findViewById(R.id.mu_chat_sheet);
        View panel = chatSheet.findViewById(R.id.mu_chat_panel);
        View header = chatSheet.findViewById(R.id.mu_chat_header);
        View expandBtn = chatSheet.findViewById(R.id.mu_chat_expand);
        View dragArea = chatSheet.findViewById(R.id.mu_chat_drag_area);
        if (sheet == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.45f);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.END;
            params.topMargin = 0;
            if (panel != null) panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
            if (header != null) header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
            if (expandBtn != null) expandBtn.setVisibility(View.GONE);
            if (dragArea != null) dragArea.setVisibility(View.GONE);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            if (panel != null) panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
            if (header != null) header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
            if (dragArea != null) dragArea.setVisibility(View.VISIBLE);
            int minH = minSheetHeight();
            int maxH = maxSheetHeight();
            int currentH = chatSheetHeight > 0 ? chatSheetHeight : minH;
            // A stored height above the new maximum, as after the screen shrinks, resets to the
            // minimum instead of clamping to the maximum.
            if (currentH > maxH) {
                chatSheetHeight = 0;
                currentH = minH;
            }
            int target = Math.max(minH, Math.min(maxH, currentH));
            chatSheetHeight = target;
            chatExpanded = target >= maxH - dpToPxRounded(2);
            params.height = target;
            params.topMargin = 0;
            if (expandBtn != null) {
                expandBtn.setVisibility(chatExpanded ? View.GONE : View.VISIBLE);
            }
        }
        sheet.setLayoutParams(params);
    }

    private void scrollChatToBottom() {
        // Posted so the scroll runs after the list lays out new items; the target index is fixed
        // when posted. An empty list does nothing.
        if (chatList == null || chatAdapter == null) return;
        int index = chatAdapter.getItemCount() - 1;
        if (index < 0) return;
        chatList.post(() -> scrollChatTo(index));
    }

    private void scrollChatTo(int index) {
        chatList.scrollToPosition(index);
    }

    private void registerChatLayoutListener() {
        // The window stops resizing for the keyboard and a global layout listener pads the chat
        // panel instead. Any earlier listener is removed first so reopening does not stack them.
        if (chatSheet == null) return;
        saveAndSetSoftInputMode();
        unregisterChatLayoutListener();
        chatLayoutListener = this::onChatLayoutChanged;
        chatSheet.getViewTreeObserver().addOnGlobalLayoutListener(chatLayoutListener);
        chatSheet.post(this::adjustForKeyboard);
    }

    private void onChatLayoutChanged() {
        adjustForKeyboard();
    }

    private void saveAndSetSoftInputMode() {
        // Saves only the first time, so a call while already overridden cannot replace the
        // original mode with ADJUST_NOTHING.
        if (softInputOverridden) return;
        Window window = activity.getWindow();
        savedSoftInputMode = window.getAttributes().softInputMode;
        softInputOverridden = true;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    private void adjustForKeyboard() {
        // Measures the keyboard from IME insets on API 30 and later, else from how far the visible
        // frame falls short of the decor view's bottom, counting that gap only above 80dp (240px
        // at density 3). Returns early when the height equals imeHeight: padding requests a
        // layout, which fires the global layout listener again, so the check ends the cycle.
        if (chatSheet == null || chatSheet.getParent() == null) return;
        int keyboardHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets decorInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (decorInsets != null) {
                keyboardHeight = decorInsets.getInsets(WindowInsets.Type.ime()).bottom;
            }
        }
        if (keyboardHeight <= 0) {
            Rect visibleRect = new Rect();
            View decorView = activity.getWindow().getDecorView();
            decorView.getWindowVisibleDisplayFrame(visibleRect);
            int hiddenBottom = decorView.getHeight() - visibleRect.bottom;
            if (hiddenBottom > dpToPxRounded(80)) {
                keyboardHeight = hiddenBottom;
            }
        }
        if (keyboardHeight == imeHeight) return;
        imeHeight = keyboardHeight;
        View panel = chatSheet.findViewById(R.id.mu_chat_panel);
        if (panel != null) applyChatBottomPadding(panel);
        if (keyboardHeight > 0) {
            scrollChatToBottom();
        }
    }

    /**
     * Besides removing the listener, puts the chat panel's bottom padding back to the safe inset
     * when a keyboard height had been applied.
     */
    private void unregisterChatLayoutListener() {
        if (chatSheet != null && chatLayoutListener != null) {
            chatSheet.getViewTreeObserver().removeOnGlobalLayoutListener(chatLayoutListener);
        }
        chatLayoutListener = null;
        if (imeHeight != 0) {
            imeHeight = 0;
            View panel = chatSheet == null ? null : chatSheet.findViewById(R.id.mu_chat_panel);
            if (panel != null) applyChatBottomPadding(panel);
        }
    }

    /**
     * Bottom padding is the larger of keyboard height and safe inset, the inset being 0 in
     * landscape; e.g. inset 60 and keyboard 900 give 900. Top padding is forced to 0.
     */
    private void applyChatBottomPadding(View panel) {
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int safePadding = landscape ? 0 : safeBottomPx;
        int paddingBottom = Math.max(safePadding, imeHeight);
        panel.setPadding(panel.getPaddingLeft(), 0, panel.getPaddingRight(), paddingBottom);
    }

    /**
     * Sends the trimmed text through the SDK; empty text shows a tip instead. The input clears
     * only on success, posted to the view's thread, so a failed send keeps the text. The emoji
     * panel closes either way.
     */
    private void sendChatMessage(EditText input, View emojiPanel) {
        String text = input.getText().toString().trim();
        emojiPanel.setVisibility(View.GONE);
        if (TextUtils.isEmpty(text)) {
            showTipMessage(activity.getString(R.string.message_is_none));
            return;
        }
        WySdk.getInstance().sendTextMessage(text, new ResultCallback<MessageBean>() {
            @Override
            public void onSuccess(MessageBean bean) {
                input.post(() -> input.setText(""));
            }

            @Override
            public void onError(WyError error) {
            }
        });
    }

    /**
     * Maps the grid position to an emoji key and then to its text, inserting it at the cursor or
     * appending when the cursor is missing or at the end. The whole input is then re-rendered with
     * toEmojiText and the cursor placed at the length measured before re-rendering.
     */
    private void insertEmoji(EditText input, int position) {
        int code = EmojiHelper.getInstance(activity).getEmojiKeys()[position];
        String emoji = EmojiHelper.getInstance(activity).getEmojiTexts().get(code);
        int cursor = input.getSelectionStart();
        Editable editable = input.getEditableText();
        if (emoji != null) {
            if (cursor < 0 || cursor >= editable.length()) {
                editable.append(emoji);
            } else {
                editable.insert(cursor, emoji);
            }
        }
        int end = input.getText().length();
        String text = input.getText().toString();
        input.setText(EmojiHelper.getInstance(activity).toEmojiText(text));
        input.setSelection(end);
    }

    /**
     * Backspace for the emoji panel: if the text before the cursor ends with a key of the emoji
     * map, the whole key is deleted, otherwise one character. Example: a three-character key
     * ending at cursor 5 removes indexes 2 to 5. When several keys match, HashMap iteration order
     * picks the one used. A cursor at 0 does nothing.
     */
    private void removeMention(EditText input) {
        if (input == null) return;
        Editable editable = input.getEditableText();
        int end = input.getSelectionStart();
        if (editable == null || end <= 0) return;
        String text = editable.toString();
        int start = end - 1;
        HashMap<String, Integer> emojiMap = EmojiHelper.getInstance(activity).getEmojiMap();
        if (emojiMap != null) {
            for (String key : emojiMap.keySet()) {
                int length = key.length();
                if (end >= length
                        && text.regionMatches(end - length, key, 0, length)) {
                    start = end - length;
                    break;
                }
            }
        }
        editable.delete(start, end);
        input.setText(EmojiHelper.getInstance(activity).toEmojiText(editable.toString()));
        int pos = Math.max(0, start);
        input.setSelection(pos > input.getText().length() ? input.getText().length() : pos);
    }

    private void hideKeyboard() {
        // Uses the window's focused view, or the chat input when nothing has focus, for the window
        // token, then clears that view's focus.
        View focused = activity.getCurrentFocus();
        if (focused == null && chatSheet != null) {
            focused = chatSheet.findViewById(R.id.mu_chat_input);
        }
        if (focused == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        focused.clearFocus();
    }

    // ==========================================
    // 屏幕方向
    // ==========================================

    private void restoreOrientation() {
        // Acts only after showNetworkSheet forced landscape; the flag and saved value are reset so
        // a second call does nothing.
        if (forcedOrientation) {
            if (savedRequestedOrientation != -1) {
                activity.setRequestedOrientation(savedRequestedOrientation);
            } else {
                activity.resetOrientation();
            }
            forcedOrientation = false;
            savedRequestedOrientation = -1;
        }
    }

    private void restoreSoftInputMode() {
        // Puts back the mode saved by saveAndSetSoftInputMode; does nothing unless it was
        // overridden.
        if (!softInputOverridden) return;
        activity.getWindow().setSoftInputMode(savedSoftInputMode);
        softInputOverridden = false;
    }

    // ==========================================
    // 邀请面板
    // ==========================================

    private void createInviteSheet() {
        inviteSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_invite, container, false);
        inviteSheet.findViewById(R.id.mu_invite_copy).setOnClickListener(v -> onInviteCopyClick(v));
        inviteSheet.findViewById(R.id.mu_invite_cancel).setOnClickListener(v -> onInviteCancelClick(v));
        inviteSheet.findViewById(R.id.mu_invite_root).setOnClickListener(v -> onInviteRootClick(v));
        inviteSheet.findViewById(R.id.mu_invite_panel).setOnClickListener(v -> onInvitePanelClick(v));
    }

    private void onInviteCopyClick(View v) { copyInviteInfo(); }
    private void onInviteCancelClick(View v) { hideAllOverlays(); }
    private void onInviteRootClick(View v) { hideAllOverlays(); }
    private static void onInvitePanelClick(View v) {}

    /**
     * Copies the meeting name, the serial and the API URL with the serial appended, one per line.
     * Overlays close before the confirmation appears because hideAllOverlays removes any copied
     * toast. Does nothing without meeting data.
     */
    private void copyInviteInfo() {
        WyMeetingBean meeting = activity.getMeetingBean();
        if (meeting == null) return;
        String meetingName = activity.getMeetingName();
        String serial = meeting.getSerial();
        String inviteUrl = WySdk.getInstance().getApiUrl() + "/" + serial;
        String joinInfo = meetingName + "\n" + serial + "\n" + inviteUrl;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, joinInfo));
        hideAllOverlays();
        showCopiedTip(activity.getString(R.string.mu_copy_invite_success));
    }

    // ==========================================
    // 退出确认面板
    // ==========================================

    private void createExitSheet() {
        exitSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_exit, container, false);
        exitSheet.findViewById(R.id.mu_exit_confirm).setOnClickListener(v -> onExitConfirmClick(v));
        exitSheet.findViewById(R.id.mu_exit_cancel).setOnClickListener(v -> onExitCancelClick(v));
        exitSheet.findViewById(R.id.mu_exit_root).setOnClickListener(v -> onExitRootClick(v));
        exitSheet.findViewById(R.id.mu_exit_panel).setOnClickListener(v -> onExitPanelClick(v));
    }

    private void onExitConfirmClick(View v) { hideAllOverlays(); activity.leaveMeeting(); }
    private void onExitCancelClick(View v) { hideAllOverlays(); }
    private void onExitRootClick(View v) { hideAllOverlays(); }
    private static void onExitPanelClick(View v) {}

    /**
     * Landscape: 320dp wide, centered, lifted by the larger of the safe bottom inset and 12dp.
     * Portrait: full width at the bottom with the inset as padding. With animateIn the panel is
     * made invisible and the slide posted so it runs once the panel has a measured height.
     */
    private void refreshExitSheet(boolean animateIn) {
        if (exitSheet == null) return;
        View panel = exitSheet.findViewById(R.id.mu_exit_panel);
        if (panel == null) return;
        boolean tablet = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (tablet) {
            params.width = dpToPxRounded(320);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.bottomMargin = Math.max(safeBottomPx, dpToPxRounded(12));
            panel.setBackgroundResource(R.drawable.mu_bg_exit_sheet_land);
            panel.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(), panel.getPaddingRight(), 0);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = 0;
            panel.setBackgroundResource(R.drawable.mu_bg_exit_sheet);
            panel.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(), panel.getPaddingRight(), safeBottomPx);
        }
        panel.setLayoutParams(params);
        if (animateIn) {
            panel.animate().cancel();
            panel.setTranslationY(0);
            panel.setAlpha(0f);
            panel.post(() -> slideInExitSheet(panel));
        } else {
            panel.animate().cancel();
            panel.setAlpha(1f);
            panel.setTranslationY(0);
        }
    }

    /**
     * Starts one panel height below its place and slides up over 220ms; skipped if the sheet was
     * closed before the post ran.
     */
    private void slideInExitSheet(View panel) {
        if (exitSheet == null || panel.getParent() == null) return;
        panel.setAlpha(1f);
        panel.setTranslationY(panel.getHeight());
        panel.animate().translationY(0f).setDuration(220).start();
    }

    // ==========================================
    // 会议信息面板
    // ==========================================

    private void createMeetingInfoSheet() {
        meetingInfoSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_meeting_info, container, false);
        meetingInfoSheet.findViewById(R.id.mu_meeting_info_close).setOnClickListener(v -> onMeetingInfoCloseClick(v));
        meetingInfoSheet.findViewById(R.id.mu_meeting_info_root).setOnClickListener(v -> onMeetingInfoRootClick(v));
        meetingInfoSheet.findViewById(R.id.mu_meeting_info_panel).setOnClickListener(v -> onMeetingInfoPanelClick(v));
        meetingInfoSheet.findViewById(R.id.mu_meeting_info_copy).setOnClickListener(v -> onMeetingInfoCopyClick(v));
    }

    private void onMeetingInfoCloseClick(View v) { hideAllOverlays(); }
    private void onMeetingInfoRootClick(View v) { hideAllOverlays(); }
    private static void onMeetingInfoPanelClick(View v) {}
    private void onMeetingInfoCopyClick(View v) { copySerial(); }

    private void refreshMeetingInfo() {
        if (meetingInfoSheet == null) return;
        WyMeetingBean meeting = activity.getMeetingBean();
        String meetingName = activity.getMeetingName();
        TextView title = meetingInfoSheet.findViewById(R.id.mu_meeting_info_header_title);
        TextView name = meetingInfoSheet.findViewById(R.id.mu_meeting_info_name_value);
        TextView time = meetingInfoSheet.findViewById(R.id.mu_meeting_info_time_value);
        TextView serial = meetingInfoSheet.findViewById(R.id.mu_meeting_info_serial_value);
        title.setText(meetingName);
        name.setText(meetingName);
        time.setText(formatStartTime(meeting));
        // The serial comes from the meeting bean, or from the activity when there is no bean.
        String serialText = meeting != null ? meeting.getSerial() : activity.getSerial();
        serial.setText(serialText == null ? "" : serialText);
    }

    /**
     * Start time is in seconds and multiplied by 1000L to get milliseconds in long arithmetic; 0
     * or negative gives an empty string. Formatted with the default locale and time zone.
     */
    private String formatStartTime(WyMeetingBean meeting) {
        if (meeting == null || meeting.getStarttime() <= 0) return "";
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(new Date(meeting.getStarttime() * 1000L));
    }

    private void copySerial() {
        WyMeetingBean meeting = activity.getMeetingBean();
        // Same bean-then-activity fallback as refreshMeetingInfo; an empty serial copies nothing
        // and leaves the sheet open.
        String serial = meeting != null ? meeting.getSerial() : activity.getSerial();
        if (TextUtils.isEmpty(serial)) return;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, serial));
        hideAllOverlays();
        showCopiedTip(activity.getString(R.string.mu_copy_serial_success));
    }

    /**
     * Same placement rules as refreshExitSheet but 360dp wide in landscape; refreshSheets calls it
     * with false, which re-lays out and resets alpha and offset without animating.
     */
    private void animateMeetingInfo(boolean animateIn) {
        if (meetingInfoSheet == null) return;
        View panel = meetingInfoSheet.findViewById(R.id.mu_meeting_info_panel);
        View header = meetingInfoSheet.findViewById(R.id.mu_meeting_info_header);
        if (panel == null) return;
        boolean tablet = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
        if (header != null) header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (tablet) {
            params.width = dpToPxRounded(360);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.bottomMargin = Math.max(safeBottomPx, dpToPxRounded(12));
            panel.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(), panel.getPaddingRight(), 0);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = 0;
            panel.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(), panel.getPaddingRight(), safeBottomPx);
        }
        panel.setLayoutParams(params);
        if (animateIn) {
            panel.animate().cancel();
            panel.setTranslationY(0);
            panel.setAlpha(0f);
            panel.post(() -> animateMeetingInfoIn(panel));
        } else {
            panel.animate().cancel();
            panel.setAlpha(1f);
            panel.setTranslationY(0);
        }
    }

    private void animateMeetingInfoIn(View panel) {
        if (meetingInfoSheet == null || panel.getParent() == null) return;
        panel.setAlpha(1f);
        panel.setTranslationY(panel.getHeight());
        panel.animate().translationY(0f).setDuration(220).start();
    }

    // ==========================================
    // 网络推流面板
    // ==========================================

    private void createNetworkSheet() {
        // Builds the device list, the rounded preview bound to the shared player, and the add and
        // OK actions. Each row commits edits when a field loses focus or IME Done is pressed.
        networkSheet = LayoutInflater.from(activity).inflate(R.layout.mu_overlay_network, container, false);
        RecyclerView list = networkSheet.findViewById(R.id.mu_network_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // 预览容器和播放器
        View previewContainer = networkSheet.findViewById(R.id.mu_network_preview);
        PlayerView playerView = networkSheet.findViewById(R.id.mu_network_preview_view);
        playerView.setClipToOutline(true);
        // Clips the preview to rounded corners of 7dp.
        playerView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(7));
            }
        });
        // player must exist before this runs; showNetworkSheet calls ensurePlayer first.
        playerView.setPlayer(player);

        rtmpAdapter = new BaseListAdapter<RtmpDeviceBean>(activity, R.layout.mu_item_rtmp) {
            @Override
            public void bindItem(ViewHolder holder, RtmpDeviceBean item, int position) {
                EditText number = (EditText) holder.findView(R.id.mu_rtmp_number);
                EditText name = (EditText) holder.findView(R.id.mu_rtmp_name);
                EditText key = (EditText) holder.findView(R.id.mu_rtmp_key);
                ImageView enable = (ImageView) holder.findView(R.id.mu_rtmp_enable);
                ImageView delete = (ImageView) holder.findView(R.id.mu_rtmp_delete);
                TextView control = (TextView) holder.findView(R.id.mu_rtmp_control);
                TextView preview = (TextView) holder.findView(R.id.mu_rtmp_preview);
                preview.setSelected(item.isPlaying);
                preview.setText(item.isPlaying ? R.string.mu_close_preview : R.string.mu_preview);
                preview.setTextColor(item.isPlaying ? Color.parseColor("#FF0094C8") : Color.WHITE);
                number.setText(item.getNumber());
                name.setText(item.getName());
                key.setText(item.getKey());
                enable.setImageResource(item.isChecked() || item.isSelected()
                        ? R.drawable.mu_ic_toggle_on
                        : R.drawable.mu_ic_toggle_off);
                // Losing focus with a new number starts a lookup; the item's number changes only
                // when the lookup succeeds, so a number that failed is retried on the next blur.
                number.setOnFocusChangeListener((v, hasFocus) -> {
                    focusedInput = hasFocus ? number : null;
                    if (!hasFocus) {
                        String num = number.getText().toString().trim();
                        if (!num.isEmpty() && !num.equals(item.getNumber())) {
                            queryRtmpDevice(num, item, name, key);
                        }
                    }
                });
                number.setOnEditorActionListener((v, actionId, event) -> onNumberEditorAction(number, item, name, key, v, actionId, event));
                name.setOnFocusChangeListener((v, hasFocus) -> onNameFocusChanged(name, item, v, hasFocus));
                name.setOnEditorActionListener((v, actionId, event) -> onNameEditorAction(name, item, v, actionId, event));
                // Commits any non-empty key; clearing the field keeps the old key.
                key.setOnFocusChangeListener((v, hasFocus) -> {
                    focusedInput = hasFocus ? key : null;
                    if (!hasFocus) {
                        String keyValue = key.getText().toString().trim();
                        if (!keyValue.isEmpty()) {
                            item.setKey(keyValue);
                        }
                    }
                });
                key.setOnEditorActionListener((v, actionId, event) -> onKeyEditorAction(key, item, v, actionId, event));
                // Counts as on when either checked or selected, and the toggle sets both to the
                // new value.
                enable.setOnClickListener(v -> {
                    boolean next = !(item.isChecked() || item.isSelected());
                    item.setChecked(next);
                    item.setSelected(next);
                    enable.setImageResource(next
                            ? R.drawable.mu_ic_toggle_on
                            : R.drawable.mu_ic_toggle_off);
                });
                // Stops the preview first when it belongs to the device being removed.
                delete.setOnClickListener(v -> {
                    if (item.isPlaying) {
                        stopNetworkPreview();
                    }
                    rtmpAdapter.remove(item);
                });
                control.setOnClickListener(v -> showPtz(item));
                preview.setOnClickListener(v -> togglePreview(item, preview, previewContainer, playerView));
            }
        };
        list.setAdapter(rtmpAdapter);

        networkSheet.findViewById(R.id.mu_network_sheet).setOnClickListener(v -> onNetworkSheetClick(v));
        networkSheet.findViewById(R.id.mu_network_close).setOnClickListener(v -> onNetworkCloseClick(v));
        networkSheet.findViewById(R.id.mu_network_root).setOnClickListener(v -> onNetworkRootClick(v));
        networkSheet.findViewById(R.id.mu_network_add).setOnClickListener(v -> onNetworkAddClick(list, v));
        networkSheet.findViewById(R.id.mu_network_ok).setOnClickListener(v -> onNetworkOkClick(v));
    }

    private static void onNetworkSheetClick(View v) {
        // Consume
    }

    private void onNetworkCloseClick(View v) {
        hideAllOverlays();
    }
    private void onNetworkRootClick(View v) {
        hideAllOverlays();
    }

    private void onNetworkAddClick(RecyclerView list, View v) {
        addRtmpDevice(list, v);
    }

    private void onNetworkOkClick(View v) {
        // Set before clearing focus: the blur may start a number lookup that finishes after the
        // sheet is gone, and this flag makes that lookup save again. The list is saved now and the
        // sheet closed; rtmpAdapter outlives hideAllOverlays, so the later save still has the
        // rows.
        savePendingLookup = true;
        if (focusedInput != null) focusedInput.clearFocus();
        saveRtmpDevices();
        hideAllOverlays();
    }

    private void toggleVisibility(View view, View v) {
        // Opening the panel hides the keyboard so the two do not overlap.
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (view.getVisibility() == View.VISIBLE) {
            hideKeyboard();
        }
    }

    /**
     * In portrait it forces sensor landscape and saves the previous request for
     * restoreOrientation; in landscape orientation is left alone. The player is created before the
     * sheet so the preview can bind it, and devices reload from the meeting manager on every open.
     */
    public void showNetworkSheet() {
        savePendingLookup = false;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            forcedOrientation = true;
            savedRequestedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            forcedOrientation = false;
        }
        ensurePlayer();
        if (networkSheet == null) {
            createNetworkSheet();
        } else {
            PlayerView playerView = networkSheet.findViewById(R.id.mu_network_preview_view);
            if (playerView != null) {
                playerView.setPlayer(player);
            }
        }
        List<RtmpDeviceBean> devices = MeetingManager.getInstance().getRtmpDevices();
        rtmpAdapter.addAll(devices);
        showOverlay(networkSheet);
    }

    /**
     * Done runs the same lookup as losing focus; returning false lets the IME's default handling
     * continue.
     */
    private boolean onNumberEditorAction(EditText number, RtmpDeviceBean item, EditText name, EditText key, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String num = number.getText().toString().trim();
            if (!num.isEmpty() && !num.equals(item.getNumber())) {
                queryRtmpDevice(num, item, name, key);
            }
        }
        return false;
    }

    private boolean onNameEditorAction(EditText name, RtmpDeviceBean item, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String nameValue = name.getText().toString().trim();
            if (!nameValue.isEmpty() && !nameValue.equals(item.getName())) {
                item.setName(nameValue);
            }
        }
        return false;
    }

    private void onNameFocusChanged(EditText name, RtmpDeviceBean item, View v, boolean hasFocus) {
        focusedInput = hasFocus ? name : null;
        if (!hasFocus) {
            String nameValue = name.getText().toString().trim();
            if (!nameValue.isEmpty() && !nameValue.equals(item.getName())) {
                item.setName(nameValue);
            }
        }
    }

    /**
     * Unlike losing focus, Done only commits a key that differs from the stored one.
     */
    private boolean onKeyEditorAction(EditText key, RtmpDeviceBean item, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String keyValue = key.getText().toString().trim();
            if (!keyValue.isEmpty() && !keyValue.equals(item.getKey())) {
                item.setKey(keyValue);
            }
        }
        return false;
    }

    /**
     * Caps the list at 10 entries. A blank device is appended and scrolled to, and the focus
     * request is posted because its row has no view holder until the next layout pass.
     */
    private void addRtmpDevice(RecyclerView list, View v) {
        if (rtmpAdapter.getSize() >= 10) {
            showTipMessage(activity.getString(R.string.mu_rtmp_max_devices));
            return;
        }
        rtmpAdapter.add(new RtmpDeviceBean("", "", "", "", ""));
        int position = rtmpAdapter.getItemCount() - 1;
        list.scrollToPosition(position);
        list.post(() -> focusRtmpNumberAt(list, position));
    }

    private static void focusRtmpNumberAt(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            View number = holder.itemView.findViewById(R.id.mu_rtmp_number);
            if (number != null) {
                number.requestFocus();
            }
        }
    }

    /**
     * Looks up a device by number through the SDK and applies the answer on the UI thread. A reply
     * without a data map, or a failure, shows the not-found tip and leaves the item unchanged.
     */
    private void queryRtmpDevice(String number, RtmpDeviceBean item, EditText name, EditText key) {
        WySdk.getInstance().queryRtmpDeviceInfo(number, new WyCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                activity.runOnUiThread(() -> applyDeviceInfo(data, item, number, name, key));
            }

            @Override
            public void onFailed(WyError error) {
                activity.runOnUiThread(() -> notFound());
            }

            private void applyDeviceInfo(Map<String, Object> data, RtmpDeviceBean item, String number, EditText name, EditText key) {
                Map<?, ?> inner = (Map<?, ?>) data.get("data");
                if (inner == null) {
                    MeetingOverlayManager.this.showTipMessage(activity.getString(R.string.mu_rtmp_device_not_found));
                    return;
                }
                // Number, name and both URLs change only from a found record; pushUrl becomes
                // playUrl, which togglePreview plays, and pullUrl becomes streamUrl.
                item.setNumber(number);
                Object nameObj = inner.get("name");
                Object pushObj = inner.get("pushUrl");
                Object pullObj = inner.get("pullUrl");
                if (nameObj != null) item.setName(nameObj.toString());
                if (pushObj != null) item.setPlayUrl(pushObj.toString());
                if (pullObj != null) item.setStreamUrl(pullObj.toString());
                name.setText(item.getName());
                key.setText(item.getKey());
                // Set by the OK button, so a lookup landing after the sheet closed is still saved.
                if (savePendingLookup) {
                    saveRtmpDevices();
                }
            }

            private void notFound() {
                MeetingOverlayManager.this.showTipMessage(activity.getString(R.string.mu_rtmp_device_not_found));
            }
        });
    }

    /**
     * Persists only devices with both key and name; the rest are left out of the saved list.
     * isPlaying is cleared on each saved device before handing over, then the activity closes
     * surfaces of disabled devices.
     */
    private void saveRtmpDevices() {
        if (rtmpAdapter == null) return;
        List<RtmpDeviceBean> devices = rtmpAdapter.getItems();
        List<RtmpDeviceBean> validDevices = new ArrayList<>();
        for (RtmpDeviceBean device : devices) {
            if (device != null && !TextUtils.isEmpty(device.getKey()) && !TextUtils.isEmpty(device.getName())) {
                device.isPlaying = false;
                validDevices.add(device);
            }
        }
        MeetingManager.getInstance().updateRtmpDevices(validDevices);
        activity.closeDisabledRtmpSurfaces();
    }

    private void ensurePlayer() {
        if (player == null) {
            player = new ExoPlayer.Builder(activity).build();
        }
    }

    /**
     * Unmarks the playing device, empties the player without releasing it, hides the preview and
     * redraws all rows so no preview button stays in its playing state.
     */
    private void stopNetworkPreview() {
        if (playingDevice != null) {
            playingDevice.isPlaying = false;
            playingDevice = null;
        }
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        if (networkSheet != null) {
            View previewContainer = networkSheet.findViewById(R.id.mu_network_preview);
            PlayerView playerView = networkSheet.findViewById(R.id.mu_network_preview_view);
            if (previewContainer != null) previewContainer.setVisibility(View.GONE);
            if (playerView != null) playerView.setVisibility(View.GONE);
            if (rtmpAdapter != null) rtmpAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tapping the playing row stops it. Otherwise any other playing device is unmarked and its row
     * redrawn, then this URL plays: a player already playing has its first item replaced, an idle
     * one is set, prepared and started. Afterwards this device is the only one marked playing. An
     * empty URL shows a tip.
     */
    private void togglePreview(RtmpDeviceBean item, TextView preview, View previewContainer, PlayerView playerView) {
        if (networkSheet == null || item == null || player == null) return;
        String url = item.getPlayUrl();
        if (TextUtils.isEmpty(url)) {
            showTipMessage(activity.getString(R.string.mu_rtmp_preview_empty));
            return;
        }
        if (item.isPlaying) {
            stopNetworkPreview();
            preview.setText(R.string.mu_preview);
            preview.setTextColor(Color.WHITE);
            preview.setSelected(false);
            return;
        }
        if (playingDevice != null && playingDevice != item) {
            playingDevice.isPlaying = false;
            List<RtmpDeviceBean> items = rtmpAdapter.getItems();
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index) == playingDevice) {
                    rtmpAdapter.notifyItemChanged(index);
                    break;
                }
            }
        }
        MediaItem mediaItem = MediaItem.fromUri(url);
        if (player.isPlaying()) {
            player.replaceMediaItem(0, mediaItem);
        } else {
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
        }
        item.isPlaying = true;
        playingDevice = item;
        preview.setText(R.string.mu_close_preview);
        preview.setTextColor(Color.parseColor("#FF0094C8"));
        preview.setSelected(true);
        previewContainer.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.VISIBLE);
    }

    // ==========================================
    // PTZ面板
    // ==========================================

    private static void onPtzPanelClick(View v) {}

    private void onPtzCancelClick(View v) { hidePtz(); }
    /**
     * An empty id clears the token and saves at once. Otherwise the token is fetched in the
     * background and the dialog closes without waiting; device is held in a local because hidePtz
     * clears ptzDevice before the reply comes. Success stores the token and saves; failure clears
     * it and shows a tip without saving.
     */
    private void onPtzOkClick(View v) {
        EditText etId = ptzSheet.findViewById(R.id.mu_ptz_device_id);
        RtmpDeviceBean device = ptzDevice;
        if (device != null && etId != null) {
            String ptzId = etId.getText().toString().trim();
            device.ptzId = ptzId;
            if (TextUtils.isEmpty(ptzId)) {
                device.ptzToken = "";
                saveRtmpDevices();
                hidePtz();
                return;
            }
            WySdk.getInstance().getPTZToken(ptzId, new WyCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    activity.runOnUiThread(() -> applyToken(device, token));
                }

                @Override
                public void onFailed(WyError error) {
                    activity.runOnUiThread(() -> markTokenFailed(device));
                }

                private void applyToken(RtmpDeviceBean device, String token) {
                    device.ptzToken = token;
                    saveRtmpDevices();
                }

                private void markTokenFailed(RtmpDeviceBean device) {
                    device.ptzToken = "";
                    showTipMessage(activity.getString(R.string.mu_ptz_token_failed));
                }
            });
        }
        hidePtz();
    }

    private void onPtzRootClick(View v) { hidePtz(); }

    /**
     * Removes only the PTZ view, leaving the sheet beneath it shown.
     */
    private void hidePtz() {
        if (ptzSheet != null && ptzSheet.getParent() != null) {
            container.removeView(ptzSheet);
        }
        ptzDevice = null;
    }

    // ==========================================
    // 通用叠加层管理
    // ==========================================

    private void showOverlay(View sheet) {
        // The container holds one sheet: everything in it is removed before the new sheet is added
        // full size. Tips and the dim layer live in the parent and stay.
        removeCopiedToast();
        container.removeAllViews();
        container.addView(sheet, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
        overlayListener.onVisibilityChanged(false);
    }

    /**
     * Re-applies safe-area padding to each inflated sheet, attached or not, so a sheet shown later
     * is already padded. The exit sheet is refreshed only while attached, and meeting info is
     * re-laid out without animation. Chat, AI and participants drop bottom padding in landscape,
     * and chat's padding also counts the keyboard.
     */
    private void refreshSheets() {
        applySafeBottomPadding(appsSheet, R.id.mu_apps_sheet);
        applySafeBottomPadding(inviteSheet, R.id.mu_invite_panel);
        if (exitSheet != null && exitSheet.getParent() != null) {
            refreshExitSheet(false);
        }
        if (chatSheet != null) {
            View panel = chatSheet.findViewById(R.id.mu_chat_panel);
            if (panel != null) applyChatBottomPadding(panel);
        }
        if (aiSheet != null) {
            View panel = aiSheet.findViewById(R.id.mu_ai_panel);
            if (panel != null) {
                boolean landscape = activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                if (landscape) {
                    panel.setPadding(0, 0, 0, 0);
                } else {
                    panel.setPadding(panel.getPaddingLeft(), 0, panel.getPaddingRight(), safeBottomPx);
                }
            }
        }
        if (participantsSheet != null) {
            View panel = participantsSheet.findViewById(R.id.mu_participants_panel);
            if (panel != null) {
                if (activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    panel.setPadding(0, 0, 0, 0);
                } else {
                    panel.setPadding(panel.getPaddingLeft(), 0, panel.getPaddingRight(), safeBottomPx);
                }
            }
        }
        if (meetingInfoSheet != null) {
            animateMeetingInfo(false);
        }
    }

    /**
     * Keeps the panel's other paddings and replaces only the bottom one.
     */
    private void applySafeBottomPadding(View root, int panelId) {
        if (root == null) return;
        View panel = root.findViewById(panelId);
        if (panel != null) {
            panel.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(),
                    panel.getPaddingRight(), safeBottomPx);
        }
    }

    private static void hideIfVisible(View view, View v) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    private static void hideViewIf(View target, View v, boolean condition) {
        if (condition && target.getVisibility() == View.VISIBLE) {
            target.setVisibility(View.GONE);
        }
    }

    /**
     * Also cancels the pending dismissal, so an older timer cannot remove a toast shown later.
     */
    private void removeCopiedToast() {
        mainHandler.removeCallbacks(dismissCopiedTask);
        if (copiedToast != null && copiedToast.getParent() instanceof ViewGroup) {
            ((ViewGroup) copiedToast.getParent()).removeView(copiedToast);
        }
        copiedToast = null;
    }

    /**
     * Replaces the current tip and schedules the next queued one after delayMs; the copied toast
     * is removed so both never show together.
     */
    private void showTip(String message, int delayMs) {
        removeCopiedToast();
        removeTipView();
        currentTip = message;
        tipView = createTipView(message);
        mainHandler.removeCallbacks(nextTipTask);
        mainHandler.postDelayed(nextTipTask, delayMs);
    }

    /**
     * Takes over the screen: the dim layer, tips and their queue are cleared, and the toast
     * removes itself after 2000ms.
     */
    private void showCopiedTip(String message) {
        removeDimAndLoadingViews();
        removeCopiedToast();
        clearPendingTips();
        copiedToast = addCopiedToast(message);
        mainHandler.postDelayed(dismissCopiedTask, 2000);
    }

    private void clearPendingTips() {
        mainHandler.removeCallbacks(nextTipTask);
        pendingTips.clear();
        currentTip = null;
        removeTipView();
    }

    private void removeTipView() {
        if (tipView != null && tipView.getParent() instanceof ViewGroup) {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        }
        tipView = null;
    }

    /**
     * Logs the screen positions of the host, sheet, drag handle and safe area; gaps are measured
     * from the safe top line, and handle values are -1 when the handle is absent.
     */
    private void logSheetGeometry(View sheet, int dragHandleId, String label) {
        int[] hostLoc = new int[2];
        int[] sheetLoc = new int[2];
        container.getLocationOnScreen(hostLoc);
        sheet.getLocationOnScreen(sheetLoc);
        View handle = sheet.findViewById(dragHandleId);
        int handleTop = -1;
        int handleBottom = -1;
        if (handle != null) {
            int[] handleLoc = new int[2];
            handle.getLocationOnScreen(handleLoc);
            handleTop = handleLoc[1];
            handleBottom = handleTop + handle.getHeight();
        }
        int safeTopScreenY = hostLoc[1] + safeTopPx;
        int safeBottomScreenY = hostLoc[1] + container.getHeight() - safeBottomPx;
        Log.i("MuSheetSafe", label
                + " screenH=" + activity.getResources().getDisplayMetrics().heightPixels
                + " hostY=" + hostLoc[1]
                + " hostH=" + container.getHeight()
                + " safeTopPx=" + safeTopPx
                + " safeTopY=" + safeTopScreenY
                + " safeBottomPx=" + safeBottomPx
                + " safeBottomY=" + safeBottomScreenY
                + " sheetTop=" + sheetLoc[1]
                + " sheetBottom=" + (sheetLoc[1] + sheet.getHeight())
                + " sheetH=" + sheet.getHeight()
                + " handleTop=" + handleTop
                + " handleBottom=" + handleBottom
                + " topGapFromSafe=" + (sheetLoc[1] - safeTopScreenY)
                + " handleGapFromSafe=" + (handleTop >= 0 ? handleTop - safeTopScreenY : -1));
    }

    /**
     * Posted so the measurement is taken after the pending layout.
     */
    private void logSheetGeometryDeferred(String label, View sheet, int dragHandleId) {
        if (sheet == null) return;
        sheet.post(() -> logSheetGeometry(sheet, dragHandleId, label));
    }

    /**
     * Example: with tip A on screen and queue A, B, the queued A is skipped and B is shown for
     * 3000ms. If only duplicates remain, the queue empties and nothing is shown.
     */
    private void showNextTip() {
        removeTipView();
        // 跳过与当前提示相同的排队消息
        while (!pendingTips.isEmpty()) {
            String next = pendingTips.remove(0);
            if (!TextUtils.equals(next, currentTip)) {
                showTip(next, 3000);
                break;
            }
        }
    }

    /**
     * Requests the keyboard and then runs the same padding adjustment the dialog's layout and
     * inset listeners use.
     */
    private void showKeyboardAndAdjust(EditText input, View window, View root, View panel) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
        adjustSheetForIme(window, root, panel);
    }

    /**
     * Returns the insets unchanged so child views still receive them.
     */
    private WindowInsets onApplyInsets(View window, View root, View panel,
                                       View view, WindowInsets insets) {
        adjustSheetForIme(window, root, panel);
        return insets;
    }

    private void adjustForIme(View window, View root, View panel) {
        adjustSheetForIme(window, root, panel);
    }

    /**
     * Moves the prompt dialog above the keyboard by padding its root view; landscape gets none.
     * Keyboard height comes from IME insets on API 30 and later, else from root height minus the
     * visible frame's bottom, using screen height while the root is unmeasured; under 80dp counts
     * as none. Padding is set only when it changes, so the layout it triggers does not repeat the
     * work.
     */
    private void adjustSheetForIme(View window, View root, View panel) {
        if (window == null || root == null || panel == null) return;
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            root.setPadding(0, 0, 0, 0);
            panel.setTranslationY(0);
            return;
        }
        int keyboardHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets decorInsets = window.getRootWindowInsets();
            if (decorInsets != null) {
                keyboardHeight = decorInsets.getInsets(WindowInsets.Type.ime()).bottom;
            }
        }
        if (keyboardHeight <= 0) {
            Rect visibleRect = new Rect();
            window.getWindowVisibleDisplayFrame(visibleRect);
            int rootHeight = window.getRootView().getHeight();
            if (rootHeight <= 0) rootHeight = activity.getResources().getDisplayMetrics().heightPixels;
            keyboardHeight = Math.max(0, rootHeight - visibleRect.bottom);
        }
        if (keyboardHeight < dpToPxRounded(80)) keyboardHeight = 0;
        panel.setTranslationY(0);
        if (root.getPaddingBottom() != keyboardHeight) {
            root.setPadding(0, 0, 0, keyboardHeight);
        }
    }

    /**
     * True only for lists of equal length whose user ids match position by position; null entries
     * compare as null ids, and a null list gives false.
     */
    private boolean sameUserIds(List<RemoteUser> current, List<RemoteUser> incoming) {
        if (current == null || incoming == null) return false;
        if (current.size() != incoming.size()) return false;
        for (int index = 0; index < current.size(); index++) {
            RemoteUser left = current.get(index);
            RemoteUser right = incoming.get(index);
            String leftId = left != null ? left.getUserId() : null;
            String rightId = right != null ? right.getUserId() : null;
            if (!TextUtils.equals(leftId, rightId)) return false;
        }
        return true;
    }

    /**
     * The container's parent when it is a ViewGroup, else the container; views added to the parent
     * survive container.removeAllViews.
     */
    private ViewGroup getOverlayParent() {
        ViewParent parent = container.getParent();
        return parent instanceof ViewGroup ? (ViewGroup) parent : container;
    }

    /**
     * Takes the container height, then the content view's, then the screen's, since the container
     * may not be measured yet. Leaves the safe top inset plus 40dp above the sheet and never drops
     * below minSheetHeight.
     */
    private int maxSheetHeight() {
        int height = container.getHeight();
        if (height <= 0) {
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                height = content.getHeight();
            }
        }
        if (height <= 0) {
            height = activity.getResources().getDisplayMetrics().heightPixels;
        }
        return Math.max(minSheetHeight(), height - safeTopPx - dpToPxRounded(40));
    }

    /**
     * 70% of screen height and at least 1px; e.g. 1680 on a 2400px screen.
     */
    private int minSheetHeight() {
        return Math.max(1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.70f));
    }

    /**
     * Touch resizing for the portrait chat or AI sheet; in landscape it returns false so the touch
     * is not taken. Down records the start point and height, move sets the height to start plus
     * upward travel clamped to min and max, and up or cancel re-pads the sheets. Example: start
     * 1680 and 300px upward give 1980 when max is 2080. Returning true for handled events keeps
     * the rest of the gesture coming here.
     */
    private void setupDragHandle(View handle, boolean isChat) {
        if (handle == null) return;
        handle.setOnTouchListener(new View.OnTouchListener() {
            private float startRawY;
            private int startHeight;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean landscape = activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                if (landscape) return false;
                View sheet = isChat
                        ? (chatSheet == null ? null : chatSheet.findViewById(R.id.mu_chat_sheet))
                        : (aiSheet == null ? null : aiSheet.findViewById(R.id.mu_ai_sheet));
                if (sheet == null) return false;
                int minHeight = minSheetHeight();
                int maxHeight = maxSheetHeight();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startRawY = event.getRawY();
                        startHeight = sheet.getHeight();
                        // Before the first layout the measured height is 0, so the layout-param
                        // height or the minimum is used.
                        if (startHeight <= 0) {
                            ViewGroup.LayoutParams lp = sheet.getLayoutParams();
                            startHeight = lp != null && lp.height > 0 ? lp.height : minHeight;
                        }
                        logSheetGeometryDeferred(isChat ? "chat drag DOWN" : "ai drag DOWN",
                                sheet, isChat ? R.id.mu_chat_drag_handle : R.id.mu_ai_drag_handle);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int delta = Math.round(startRawY - event.getRawY());
                        int target = Math.max(minHeight, Math.min(maxHeight, startHeight + delta));
                        if (isChat) {
                            chatSheetHeight = target;
                            chatExpanded = target >= maxHeight - dpToPxRounded(2);
                            layoutChatSheet();
                        } else {
                            aiSheetHeight = target;
                            aiExpanded = target >= maxHeight - dpToPxRounded(2);
                            layoutAiSheet();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        refreshSheets();
                        logSheetGeometryDeferred(isChat ? "chat drag END" : "ai drag END",
                                sheet, isChat ? R.id.mu_chat_drag_handle : R.id.mu_ai_drag_handle);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private void onShareHintOkClick(Runnable callback, View v) {
        hideAllOverlays();
        if (callback != null) callback.run();
    }

    private void onShareHintRootClick(View v) {
        hideAllOverlays();
    }

    private static void onShareHintPanelClick(View v) {
        // Consume
    }

    /**
     * Four icons from two flags: videoOn picks the enabled or disabled set, hasCamera the open or
     * closed variant within it.
     */
    private void setVideoIcon(ImageView videoView, boolean hasCamera, boolean videoOn) {
        videoView.setVisibility(View.VISIBLE);
        videoView.setImageResource(videoOn
                ? hasCamera ? R.drawable.mu_ic_user_video : R.drawable.mu_ic_user_video_closed
                : hasCamera ? R.drawable.mu_ic_user_video_disabled_open : R.drawable.mu_ic_user_video_disabled_closed);
    }

    private void onAiCloseClick(View v) {
        hideAllOverlays();
    }

    private void onAiExpandClick(View v) {
        // In landscape the height is left alone and aiExpanded makes layoutAiSheet fill the width;
        // in portrait the height goes to the maximum.
        aiExpanded = true;
        if (!(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            aiSheetHeight = maxSheetHeight();
        }
        layoutAiSheet();
        logSheetGeometryDeferred("ai MAXIMIZE", aiSheet.findViewById(R.id.mu_ai_sheet), R.id.mu_ai_drag_handle);
        refreshSheets();
    }

    private void onAiPromptButtonClick(View v) {
        showAiPromptDialog();
    }

    private void onAiRootClick(View v) {
        hideAllOverlays();
    }

    private static void onAiPanelClick(View v) {
        // Consume
    }

    private static void onAiSheetClick(View v) {
        // Consume
    }

    private void refreshAiIfVisible() {
        if (aiSheet == null || aiSheet.getParent() == null) return;
        layoutAiSheet();
    }

    private void layoutAiSheet() {
        // Like layoutChatSheet, except that in landscape aiExpanded widens the sheet from 45% of
        // screen width to full width and the expand button shows until then. In portrait
        // aiExpanded is recomputed from the height, true within 2dp of the maximum.
        if (aiSheet == null) return;
        View sheet = aiSheet.findViewById(R.id.mu_ai_sheet);
        View panel = aiSheet.findViewById(R.id.mu_ai_panel);
        View header = aiSheet.findViewById(R.id.mu_ai_header);
        View expandBtn = aiSheet.findViewById(R.id.mu_ai_expand);
        View dragArea = aiSheet.findViewById(R.id.mu_ai_drag_area);
        if (sheet == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sheet.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            lp.width = aiExpanded
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : (int) (screenWidth * 0.45f);
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.END;
            lp.topMargin = 0;
            if (panel != null) panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
            if (header != null) header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
            if (dragArea != null) dragArea.setVisibility(View.GONE);
            if (expandBtn != null) expandBtn.setVisibility(aiExpanded ? View.GONE : View.VISIBLE);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
            if (panel != null) panel.setBackgroundResource(R.drawable.mu_bg_sheet_top);
            if (header != null) header.setBackgroundResource(R.drawable.mu_bg_header_gradient_top);
            if (dragArea != null) dragArea.setVisibility(View.VISIBLE);
            int minH = minSheetHeight();
            int maxH = maxSheetHeight();
            int storedHeight = aiSheetHeight > 0 ? aiSheetHeight : minH;
            if (storedHeight > maxH) {
                aiSheetHeight = 0;
                storedHeight = minH;
            }
            int target = Math.max(minH, Math.min(maxH, storedHeight));
            aiSheetHeight = target;
            aiExpanded = target >= maxH - dpToPxRounded(2);
            lp.height = target;
            lp.topMargin = 0;
            if (expandBtn != null) expandBtn.setVisibility(aiExpanded ? View.GONE : View.VISIBLE);
        }
        sheet.setLayoutParams(lp);
    }

    private void setAiPromptText(String text) {
        // Empty text shows the default prompt label; the label's width is capped at 100dp.
        if (aiSheet == null) return;
        TextView promptText = aiSheet.findViewById(R.id.mu_ai_prompt_text);
        if (promptText == null) return;
        if (TextUtils.isEmpty(text)) {
            promptText.setText(R.string.mu_ai_prompt);
        } else {
            promptText.setText(text);
        }
        promptText.setMaxWidth(dpToPxRounded(100));
    }

    /**
     * Full-screen translucent dialog for editing the custom prompt. In landscape the window
     * ignores the keyboard. In portrait it draws edge to edge, opens and resizes for the keyboard,
     * and a layout listener plus, on API 30 and later, an insets listener pad the content above
     * it. The one-slot array lets the dismiss listener, set before show, remove the layout
     * listener created after it.
     */
    private void showAiPromptDialog() {
        Dialog promptDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        View dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.mu_dialog_ai_prompt, null);
        promptDialog.setContentView(dialogView);
        View dialogPanel = dialogView.findViewById(R.id.mu_ai_prompt_panel);
        EditText input = dialogView.findViewById(R.id.mu_ai_prompt_input);
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        Window window = promptDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            if (landscape) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.setDecorFitsSystemWindows(false);
                }
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                input.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                input.setImeOptions(EditorInfo.IME_ACTION_DONE
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            }
        }
        // Starts from the saved prompt with the cursor at its end.
        input.setText(aiPrompt);
        if (!TextUtils.isEmpty(aiPrompt)) {
            input.setSelection(aiPrompt.length());
        }
        dialogView.findViewById(R.id.mu_ai_prompt_cancel).setOnClickListener(v -> dismissDialog(promptDialog, v));
        dialogView.findViewById(R.id.mu_ai_prompt_ok).setOnClickListener(v -> submitAiPrompt(input, promptDialog, v));
        ViewTreeObserver.OnGlobalLayoutListener[] holder = new ViewTreeObserver.OnGlobalLayoutListener[1];
        promptDialog.setOnDismissListener(di -> onPromptDismiss(holder, window, dialogView, dialogPanel, di));
        promptDialog.show();
        if (!landscape && window != null && dialogPanel != null) {
            View decorView = window.getDecorView();
            holder[0] = () -> adjustForIme(decorView, dialogView, dialogPanel);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(holder[0]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dialogView.setOnApplyWindowInsetsListener((v, insets) -> onApplyInsets(decorView, dialogView, dialogPanel, v, insets));
            }
            input.requestFocus();
            dialogView.post(() -> showKeyboardAndAdjust(input, decorView, dialogView, dialogPanel));
        }
    }

    /**
     * Removes the layout listener and resets padding and offset when the dialog closes by any
     * route.
     */
    private static void onPromptDismiss(ViewTreeObserver.OnGlobalLayoutListener[] holder, Window window, View dialogView,
                                        View dialogPanel, DialogInterface di) {
        if (holder[0] != null && window != null) {
            window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(holder[0]);
        }
        dialogView.setPadding(0, 0, 0, 0);
        if (dialogPanel != null) dialogPanel.setTranslationY(0);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Prompts over 16000 characters get a tip and the dialog stays open. A changed prompt is
     * stored, passed to the activity and the web page, and shown on the button; an unchanged one
     * just closes the dialog.
     */
    private void submitAiPrompt(EditText input, Dialog dialog, View v) {
        String prompt = input.getText() != null ? input.getText().toString() : "";
        if (prompt.length() > 16000) {
            showTipMessage("提示词过长");
            return;
        }
        if (!prompt.equals(aiPrompt)) {
            aiPrompt = prompt;
            activity.onStatusUpdate(aiPrompt);
            if (aiWebView != null) {
                aiWebView.sendCustomPrompt(aiPrompt);
            }
            setAiPromptText(aiPrompt);
        }
        dialog.dismiss();
    }

    // ==========================================
    // 辅助方法
    // ==========================================

    private int dpToPx(float dp) {
        // Adds 0.5 and truncates, which rounds halves up for positive values; 7dp at density 2.75
        // is 19.25 + 0.5, truncated to 19.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Math.round of dp times density, e.g. 80dp at density 3 gives 240.
     */
    private int dpToPxRounded(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Inflates against the parent to get its layout params, then forces wrap width, 44dp height
     * and centering before adding the view to the overlay parent.
     */
    private View createTipView(String message) {
        ViewGroup overlayParent = getOverlayParent();
        View toast = LayoutInflater.from(activity).inflate(R.layout.mu_toast_tip, overlayParent, false);
        if (toast instanceof TextView) {
            ((TextView) toast).setText(message);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toast.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPxRounded(44),
                    Gravity.CENTER);
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = dpToPxRounded(44);
            lp.gravity = Gravity.CENTER;
        }
        overlayParent.addView(toast, lp);
        return toast;
    }

    /**
     * Fixed 170 by 68dp box centered on the overlay parent; the caller stores it as copiedToast or
     * enteringToast.
     */
    private View addCopiedToast(String message) {
        ViewGroup overlayParent = getOverlayParent();
        View toast = LayoutInflater.from(activity).inflate(R.layout.mu_toast_copy, overlayParent, false);
        if (toast instanceof TextView) {
            ((TextView) toast).setText(message);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toast.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    dpToPxRounded(170),
                    dpToPxRounded(68),
                    Gravity.CENTER);
        } else {
            lp.width = dpToPxRounded(170);
            lp.height = dpToPxRounded(68);
            lp.gravity = Gravity.CENTER;
        }
        overlayParent.addView(toast, lp);
        return toast;
    }
}
