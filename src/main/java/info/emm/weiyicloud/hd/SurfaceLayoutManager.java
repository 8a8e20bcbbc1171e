/*
 * Keeps the meeting's video tiles as WySurface views inside one RelativeLayout, positioning each
 * tile only through its four margins and asking remote subscriptions for a resolution that suits
 * the tile's size. init must run first: it stores the context and container that every other
 * method uses, and it builds the whiteboard tile that the whiteboard, file and screen-share
 * methods call through. The surfaces list and the desk and manual device-id lists are the shared
 * state; getOrderedSurfaces merges them into the order that relayout places and that
 * getUserVideoBeans reports, and each relayout ends by sending that report to WySdk. Taps, double
 * taps and the centre key swap a tile into the main slot or maximise it, while refreshStats pulls
 * WebRTC stats for each tile and applyStats turns them into overlay text.
 */
package info.emm.weiyicloud.hd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.gesture.SurfaceTouchListener;
import app.publish.PublishedStream;
import app.meeting.LogHelper;
import app.meeting.MeetingManager;
import app.util.ToastUtils;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.KeyDownListener;
import info.emm.weiyicloud.listerner.LoadHtmlListener;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.FileBean;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import soltevex.Logs;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;

import rtc.RemoteStream;
import rtc.ResultCallback;
import rtc.Subscription;
import rtc.WyError;

class SurfaceLayoutManager {
    private static final String TAG = "d";
    /**
     * Created lazily by getInstance and dropped by releaseInstance; both hold the shared lock
     * object, so concurrent callers see a single instance.
     */
    private static SurfaceLayoutManager instance;
    private static Object lock = new Object();
    /**
     * Every tile the manager knows, the whiteboard included. List position matters: a tap swaps a
     * tile into slot 0, and getOrderedSurfaces keeps this order for tiles that are not pinned to
     * the desk.
     */
    private List<WySurface> surfaces = new ArrayList<>();
    /**
     * Device ids pinned to the desk, kept in pin order. getOrderedSurfaces puts them first even
     * when their tile is hidden, and it skips ids whose tile no longer exists instead of removing
     * them.
     */
    private List<String> deskDeviceIds = new ArrayList<>();
    /**
     * Device ids marked manual by toggleManual. Only getUserVideoBeans reads them, for the report;
     * the layout never does.
     */
    private List<String> manualDeviceIds = new ArrayList<>();
    private Context context;
    /**
     * Created in init, and only when a callback is passed. Every whiteboard, file and screen-share
     * method below calls through it, so those methods need that init call first.
     */
    public WySurface whiteboardSurface;
    private RelativeLayout container;
    private String selfUserId;
    /**
     * The value 1 selects the equal grid in relayout. Any other value, including the initial 0,
     * gives a main tile plus thumbnails, and tap-to-swap works only in 0.
     */
    private int layoutMode = 0;
    private String deviceBean;
    /**
     * Stored so that a whiteboard tile built later by createSurface starts with the same
     * visibility.
     */
    private boolean whiteboardVisible = false;
    /**
     * Told the new visibility on each setWhiteboardVisible call, before the relayout that call
     * triggers.
     */
    WhiteboardVisibilityListener listener;

    interface WhiteboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Creates the instance on the first call. The new object has no context or container until
     * init runs.
     */
    public static SurfaceLayoutManager getInstance() {
        synchronized (lock) {
            if (null == instance) {
                instance = new SurfaceLayoutManager();
            }
            return instance;
        }
    }

    /**
     * Builds a tile of the given view type, inserts it at index surfacePos of surfaces, adds it to
     * the container and relays out. surfacePos must lie between 0 and the list size, or
     * ArrayList.add throws. Types 0 and 1 need a non-null user, and any user other than the local
     * one must be a RemoteUser for the cast. If surfaces already holds a tile equal to the new one
     * under WySurface's equals, the new view is released and the stored tile is returned without
     * attaching listeners again.
     */
    public WySurface createSurface(int viewType, int surfacePos, WyUser user, String deviceId) {
        WySurface surface = new WySurface(context, viewType);
        Drawable background = context.getDrawable(R.drawable.selector_transparent_deepblue_rectangle_outline_r5);
        surface.setBackground(background);
        surface.setFocusable(true);

        switch (viewType) {
            case 0:
                surface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                surface.setDeviceBean(deviceBean);
                surface.setVideoDeviceId(deviceId);
                surface.setUser(user);
                if (!user.getUserId().equals(selfUserId)) {
                    RemoteUser remoteUser = (RemoteUser) user;
                    if (user.getCamerasForName() != null && user.getCamerasForName().size() > 0) {
                        String videoDeviceId = user.getCamerasForName().get(0).getVideoDeviceId();
                        // For type 0 the audio state is set only on the tile of the user's first
                        // camera; setAudioState is not called for the user's other camera tiles.
                        if (videoDeviceId.equals(deviceId)) {
                            boolean audioEnabled = remoteUser.getRemoteAudioStream() != null && remoteUser.getRemoteAudioStream().hasAudio();
                            surface.setAudioState(audioEnabled);
                        }
                    }
                } else {
                    surface.setAudioState(WySdk.getInstance().hasmAudio());
                }
                break;
            case 1:
                surface.setDeviceBean(deviceBean);
                surface.setVideoDeviceId(deviceId);
                surface.setUser(user);
                surface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                // Unlike type 0, type 1 sets the remote audio state on every tile, whichever
                // camera it shows.
                if (!user.getUserId().equals(selfUserId)) {
                    RemoteUser remoteUser = (RemoteUser) user;
                    boolean audioEnabled = remoteUser.getRemoteAudioStream() != null && remoteUser.getRemoteAudioStream().hasAudio();
                    surface.setAudioState(audioEnabled);
                } else {
                    surface.setAudioState(WySdk.getInstance().hasmAudio());
                }
                break;
            // Type 4 carries a user and a device id but sets no audio state.
            case 4:
                surface.setDeviceBean(deviceBean);
                surface.setVideoDeviceId(deviceId);
                surface.setUser(user);
                surface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case 2:
                surface.setDeviceBean(deviceBean);
                surface.setVideoDeviceId("whiteboard");
                // Follows the stored flag, so a whiteboard built while hidden stays out of
                // getOrderedSurfaces, which skips tiles that are not visible.
                if (whiteboardVisible)
                    surface.setVisibility(View.VISIBLE);
                else
                    surface.setVisibility(View.GONE);
                WySdk.getInstance().loadWebview(surface.getWebView());
                break;
        }

        // When a match exists, the newly built view is released and never reaches the container.
        int index = surfaces.indexOf(surface);
        if (index >= 0) {
            surface.release();
            surface = surfaces.get(index);
        } else {
            surfaces.add(surfacePos, surface);
            // Index 0 makes the new view the first child, drawn beneath the tiles already there.
            // toggleMaximize re-adds a view at the end to lift it above the others.
            container.addView(surface, 0);
            relayout();
            // Touch gestures, the D-pad centre key and clicks all go to the shared handlers below,
            // which look the view up in surfaces.
            surface.setOnTouchListener(new SurfaceTouchListener(context, touchListener));
            surface.setCenterKeyDownListener(centerKeyDownListener);
            surface.setOnClickListener(surfaceClickListener);
        }

        return surface;
    }

    /**
     * Only clears the static reference. The old object keeps its views and lists for anyone still
     * holding it, and the next getInstance builds an empty one that needs init again.
     */
    public void releaseInstance() {
        synchronized (lock) {
            if (null != instance) {
                instance = null;
            }
        }
    }

    /**
     * Must run before the other methods, because createSurface, relayout and the handlers read the
     * context and container stored here. With a non-null callback it builds the whiteboard and
     * reports success once its page finishes loading. With a null callback no whiteboard exists,
     * and the whiteboard methods cannot be used.
     */
    public void init(Context context, RelativeLayout container, String selfUserId, String deviceBean, WyCallback<String> wyCallback) {
        this.context = context;
        this.container = container;
        this.selfUserId = selfUserId;
        this.deviceBean = deviceBean;
        if (wyCallback != null) {
            // The whiteboard goes to index 0 of surfaces. It is passed the local user, although
            // createSurface sets no user for this view type.
            whiteboardSurface = createSurface(2, 0, WySdk.getInstance().getLocalUser(), "whiteboard");
            whiteboardSurface.setLoadSuccessListener(new LoadHtmlListener() {
                @Override
                public void loadCompleted() {
                    wyCallback.onSuccess("success");
                }

                // Keeps the file dialog's selected index in step with the file the whiteboard page
                // opened.
                @Override
                public void openFile(String currentFileId) {
                    MeetingDialogManager.getInstance().updateFileIndex(currentFileId);
                }
            });
        }
    }

    /**
     * Asks the remote side, through the tile's subscription, for a resolution suited to how large
     * the tile is drawn. relayout and toggleMaximize supply wishState: -1 when a tile fills the
     * container or is maximised, 1 for the main tile and for grids of up to four, and 2 for
     * thumbnails and larger grids.
     */
    private void updateResolution(WySurface surface, int wishState) {
        if (!WySdk.getInstance().isSuitedResolution()) {
            return;
        }
        // The wish is stored before the early returns, so it is kept even when no update can be
        // sent yet. The surface's applied type changes only after an update is sent.
        surface.setWishResolutionType(wishState);
        // Nothing is sent when the applied type already matches the wish, so repeated relayouts do
        // not send the same update again.
        if (surface.resolutionType() == surface.getWishResotionType()) {
            return;
        }
        // For a stopped stream the wish stays stored, but no update is sent and the applied type
        // is unchanged.
        if (MeetingManager.getInstance().isStreamStopped(surface.getDeviceId())) {
            return;
        }
        //更新远端视频分辨率
        Subscription subscription = null;
        RemoteStream remoteStream = null;
        // Only remote users' camera surfaces (view type 0) can change resolution, and the stream
        // must be attached with both a subscription and a remote stream.
        if (surface.getViewType() == WySurface.VIDEO && surface.getUser() instanceof RemoteUser) {
            RemoteUser remoteUser = (RemoteUser) surface.getUser();
            WyStreamBean wyStreamBean = remoteUser.getRemoteVideoMap().get(surface.getDeviceId());
            if (wyStreamBean != null && wyStreamBean.attachedRemoteVideo()) {
                subscription = wyStreamBean.getSubscription();
                remoteStream = wyStreamBean.getRemoteStream();
            }
        }
        if (remoteStream != null && subscription != null) {
            int state = wishState;
            Subscription.ResolutionUpdate resolutionUpdate = new Subscription.ResolutionUpdate();
            // getSuitedResolution returns width, height and frame rate in that order; the next
            // three lines copy them into the update.
            int[] updateResolutions = WySdk.getInstance().getSuitedResolution(remoteStream, state);
            resolutionUpdate.width = updateResolutions[0];
            resolutionUpdate.height = updateResolutions[1];
            resolutionUpdate.frameRate = updateResolutions[2];
            LogHelper.w("ConferenceCenter", "updateResolutions: " + Arrays.toString(updateResolutions));
            WySdk.getInstance().videoUpdateOptions(subscription, resolutionUpdate, null);
            // Marked as applied right after the request, without waiting for any reply; the third
            // argument passes no callback.
            surface.setResolutionType(state);
        }
    }

    void setTitle(String title, String fileId, int type) {
        whiteboardSurface.setTitle(title, fileId, type);
    }

    /**
     * Opens the file on the whiteboard and shows the tile. Showing it notifies the visibility
     * listener and triggers a relayout.
     */
    void openFile2(FileBean file, boolean withData) {
        whiteboardSurface.openFile2White(file, withData);
        setWhiteboardVisible(true);
    }

    /**
     * Works like openFile2, but also passes the board id, modification time, width, height, image
     * data and extra info through to the whiteboard unchanged.
     */
    void openFileToWhiteboard(FileBean file, boolean withData, int currentBoardId, String lastModifyTime, String width, String height, String currentBoardImageByte, String extraInfo) {
        whiteboardSurface.openFile2White(file, withData, currentBoardId, lastModifyTime, width, height, currentBoardImageByte, extraInfo);
        setWhiteboardVisible(true);
    }

    /**
     * Subscribes a remote camera to the tile that already shows its device id. A null user, the
     * local user and a null id are ignored. If no tile shows the id, nothing is subscribed, but
     * the log line is still written. The stream bean comes from the user's remote video map and is
     * passed on even when the map has no entry.
     */
    public void onStreamAdded(RemoteUser remoteUser, String deviceId) {
        if (remoteUser == null || remoteUser.getUserId().equals(selfUserId) || deviceId == null)
            return;

        // Only the first tile with that id is used; the loop stops after subscribing.
        for (WySurface surface : surfaces) {
            if (deviceId.equals(surface.getDeviceId())) {
                WyStreamBean wyStreamBean = remoteUser.getRemoteVideoMap().get(deviceId);
                WySdk.getInstance().subscribeVideo(surface, wyStreamBean);
                break;
            }
        }
        LogHelper.v(TAG, "onStreamAdded: 推视频" + remoteUser.getUserId());
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes made by either side are
     * shared. Desk and manual marks are cleared because they refer to device ids of the old set.
     * The container's child views are not touched.
     */
    public void setSurfaces(List<WySurface> surfaces) {
        this.surfaces = surfaces;
        deskDeviceIds.clear();
        manualDeviceIds.clear();
        relayout();
    }

    /**
     * Besides showing or hiding the view, this stores the flag for createSurface and notifies the
     * listener. It then relays out, because a GONE whiteboard drops out of getOrderedSurfaces
     * unless it is pinned to the desk.
     */
    void setWhiteboardVisible(boolean whiteboardVisible) {
        this.whiteboardVisible = whiteboardVisible;
        whiteboardSurface.setVisibility(whiteboardVisible ? View.VISIBLE : View.GONE);
        if (listener != null) {
            listener.onVisibilityChanged(whiteboardVisible);
        }
        relayout();
    }

    /**
     * Reuses the whiteboard tile to show a remote screen. The user is attached so that
     * refreshStats can read that user's screen subscription. The title is the nickname followed by
     * the share_screen string, and the tile is made visible.
     */
    void showScreenShare(RemoteUser remoteUser) {
        whiteboardSurface.setUser(remoteUser);
        whiteboardSurface.openScreenView();
        whiteboardSurface.setTitle(remoteUser.getNickName() + context.getString(R.string.share_screen));
        whiteboardSurface.renderVideoStream(remoteUser.getRemoteScreenStream());
        setWhiteboardVisible(true);
    }

    void previousPage() {
        whiteboardSurface.pageLeft();
    }

    void nextPage() {
        whiteboardSurface.pageRight();
    }

    public void hideCurrentFile() {
        whiteboardSurface.hideCurrentFile();
    }

    /**
     * Does nothing when the mode is unchanged, so neither a relayout nor feedback is sent.
     * Otherwise the tiles are laid out in the new mode first, and then the mode is sent through
     * sendHuikongFeedback.
     */
    void setLayoutMode(int mode) {
        if (layoutMode == mode) {
            return;
        }
        layoutMode = mode;
        relayout();
        WySdk.getInstance().sendHuikongFeedback(layoutMode);
    }

    void refreshFile(FileBean file, boolean width, boolean height) {
        whiteboardSurface.refreshFile(file, width, height);
    }

    void setListener(WhiteboardVisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Opens a whiteboard page and shows the tile, with the listener call and relayout that
     * setWhiteboardVisible brings.
     */
    void openWhiteboardPage(int pageIndex, int totalPages, boolean shouldAnimate) {
        whiteboardSurface.openWhitePaid(pageIndex, totalPages, shouldAnimate);
        setWhiteboardVisible(true);
    }

    /**
     * Unlike openWhiteboardPage, this changes neither visibility nor layout.
     */
    void openCurrentWhiteboard(boolean animate) {
        whiteboardSurface.openCurrentWhitePaid(animate);
    }

    void refreshData() {
        whiteboardSurface.refreshData();
    }

    void updateModifyVisibility() {
        whiteboardSurface.updateModifyVisibility();
    }

    int getLayoutMode() {
        return layoutMode;
    }

    /**
     * Removes one occurrence and does not relay out; the new order takes effect at the next
     * relayout.
     */
    public void removeFromDesk(String deviceId) {
        deskDeviceIds.remove(deviceId);
    }

    /**
     * Removes the first tile showing deviceId from both the list and the container, then relays
     * out. The whiteboard id is refused, so the shared whiteboard tile is never removed; a null or
     * unknown id does nothing. The desk and manual lists are left unchanged.
     */
    public void removeSurface(String deviceId) {
        if (deviceId == null || deviceId.equals("whiteboard")) {
            return;
        }
        int removeIndex = -1;
        for (int i = 0; i < surfaces.size(); i++) {
            if (deviceId.equals(surfaces.get(i).getDeviceId())) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex >= 0) {
            WySurface surface = surfaces.get(removeIndex);
            surfaces.remove(surface);
            container.removeView(surface);
            relayout();
        }
    }

    /**
     * Turns one WebRTC stats report into a tile's overlay text. isOutbound selects the sender side
     * (outbound-rtp with bytesSent and framesEncoded) for a local capture, or the receiver side
     * (inbound-rtp with bytesReceived, framesDecoded and qpSum) for a subscription. Byte and
     * dropped-frame deltas are measured against totals that the previous call stored on the
     * surface, so each call updates that state and the rates depend on the time between calls.
     */
    private void applyStats(WySurface surface, RTCStatsReport report, boolean isOutbound) {
        long packetsCount = 0L;
        BigInteger bytesTotal = null;
        long bytesDiff = 0;
        int qpSum = 0;
        String codecId = null;
        Long frameWidth = 0L;
        Long frameHeight = 0L;
        Long framesRate = 0L;
        Long framesDiff = 0L;
        String qualityLimitationReason = null;
        // When a report holds several matching entries, the last one iterated supplies each value.
        for (final RTCStats stats : report.getStatsMap().values()) {
            if (stats.getType().equals(isOutbound ? "outbound-rtp" : "inbound-rtp")) {
                Map<String, Object> members = stats.getMembers();
                // Only video entries count; audio RTP entries in the same report are skipped.
                if (members != null && members.get("mediaType").equals("video")) {
                    codecId = (String) members.get("codecId");
                    if (isOutbound) {
                        bytesTotal = (BigInteger) members.get("bytesSent");
                        // Delta against the stored total. For example, 1,400,000 bytes now and
                        // 1,000,000 last time give 400,000, which is later shown as 400000 / 2000
                        // = 200 KB/s.
                        if (bytesTotal != null)
                            bytesDiff = bytesTotal.longValue() - surface.getLastBytes().longValue();
                        else {
                            bytesDiff = 0;
                        }
                        // A missing counter stores 0, so the next sample's delta equals its whole
                        // total.
                        if (bytesTotal == null) {
                            bytesTotal = BigInteger.valueOf(0);
                        }
                        surface.setLastBytes(bytesTotal);
                        // framesEncoded is a running count; getStateFrames on the surface turns it
                        // into the figure that is shown.
                        framesRate = (Long) members.get("framesEncoded");
                        qualityLimitationReason = (String) members.get("qualityLimitationReason");
                    } else {
                        bytesTotal = (BigInteger) members.get("bytesReceived");
                        if (bytesTotal != null)
                            bytesDiff = bytesTotal.longValue() - surface.getLastBytes().longValue();
                        else {
                            bytesDiff = 0;
                        }
                        if (bytesTotal == null) {
                            bytesTotal = BigInteger.valueOf(0);
                        }
                        surface.setLastBytes(bytesTotal);
                        framesRate = (Long) members.get("framesDecoded");
                        BigInteger qpSumBigInt = (BigInteger) members.get("qpSum");
                        // Average QP is the summed QP divided by the frames decoded, so a qpSum of
                        // 12000 over 400 frames gives 30. It stays 0 when either count is 0 or
                        // qpSum is missing.
                        if (framesRate > 0 && qpSumBigInt != null && qpSumBigInt.longValue() > 0) {
                            qpSum = (int) (qpSumBigInt.longValue() / framesRate);
                        }
                    }
                    packetsCount = (Long) members.get(isOutbound ? "packetsSent" : "packetsReceived");
                    // The raw count is replaced by the value getStateFrames derives, after the
                    // qpSum division has already used the raw count.
                    framesRate = surface.getStateFrames(framesRate);
                }
            }
            if (stats.getType().equals("remote-inbound-rtp")) {
                Map<String, Object> members = stats.getMembers();
                if (members != null) {
                    Double roundTripTime = (Double) members.get("roundTripTime");
                }
            }
            if (stats.getType().equals("track")) {
                Map<String, Object> members = stats.getMembers();
                if (members != null && "video".equals(members.get("kind"))) {
                    // Frame size and dropped frames come from the video track entry, and only when
                    // that entry reports a frame size.
                    if (members.get("frameWidth") != null && members.get("frameHeight") != null) {
                        frameWidth = (Long) members.get("frameWidth");
                        frameHeight = (Long) members.get("frameHeight");
                        if (members.get("framesDropped") != null) {
                            long fd = (Long) members.get("framesDropped");
                            // The dropped-frame total and its delta are updated only while the
                            // total is positive; while it reads 0, framesDiff stays 0.
                            if (fd > 0) {
                                framesDiff = fd - surface.getFramesDropped();
                                surface.setFramesDropped(fd);
                            }
                        }
                    }
                }
            }
        }
        // codecId points at the codec entry in the same report, whose mimeType names the codec.
        // With no video RTP entry, the codec field is empty.
        String packetsInfo = codecId != null ? (String) report.getStatsMap().get(codecId).getMembers().get("mimeType") : "";
        // A negative delta, such as when a counter restarts below the stored total, is shown as 0.
        if (bytesDiff < 0)
            bytesDiff = 0;
        // The labels read video codec, resolution, frame rate and network speed. They are followed
        // by the resolution limitation reason (sender side, only when reported), or by average QP
        // and frame-drop rate (receiver side). Frame rate and drops are divided by 2 and bytes by
        // 2000, so every delta is treated as covering two seconds.
        String info = "视频编码: " + packetsInfo + "\n分辨率: " + frameWidth + "x" + frameHeight + "\n帧率: " + framesRate / 2 + "\n网速: " + bytesDiff / 2000 + "KB/s" + (isOutbound ? (qualityLimitationReason != null ? "\n分辨率限制原因: " + qualityLimitationReason : "") : "\n平均QP: " + qpSum + "\n丢帧率: " + framesDiff / 2);
        String finalInfo = info;
        // View.post runs the update on the UI thread, whichever thread delivered the stats.
        surface.post(new Runnable() {
            @Override
            public void run() {
                surface.updateState(finalInfo);
            }
        });
    }

    /**
     * Detaches the user and closes the screen view on the whiteboard tile. Visibility and layout
     * stay as they are, so hiding the tile takes a separate setWhiteboardVisible call.
     */
    public void stopScreenShare(String deviceId) {
        whiteboardSurface.setUser(null);
        whiteboardSurface.closeScreenView();
    }

    /**
     * Linear search that returns the first tile with the id, or null. It calls equals on each
     * tile's own id, so every tile must have a non-null device id.
     */
    public WySurface findSurface(String deviceId) {
        for (WySurface surface : surfaces) {
            if (surface.getDeviceId().equals(deviceId)) {
                return surface;
            }
        }
        return null;
    }

    /**
     * Places every tile from getOrderedSurfaces by setting its four margins inside the container,
     * sets each tile's wished resolution, and then reports the mode and order to WySdk. A tile's
     * box is the container minus its margins, so its left plus right margins equal the container
     * width minus the tile width. Grid mode with two to twelve tiles uses equal cells; otherwise
     * slot 0 is the large main tile and the rest are thumbnails. A count with no case leaves
     * margins as they were, and the report is still sent.
     */
    public void relayout() {
        // With more than one tile in thumbnail mode, or five or more in grid mode, the formulas
        // divide by the container's height or width. relayout therefore needs a measured container
        // in those cases; a zero size throws ArithmeticException.
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        List<WySurface> othersInVideoHousToShow = getOrderedSurfaces();
        // Grid mode needs more than one tile. A single tile, even in grid mode, falls through to
        // the else branch and fills the container.
        if (layoutMode == 1 && othersInVideoHousToShow.size() > 1) {
            switch (othersInVideoHousToShow.size()) {
                // Two halves side by side. On 1920x1080, tile 0 spans x 0-960 and tile 1 spans x
                // 960-1920, both at full height.
                case 2:
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        layoutParams.setMargins(containerWidth / 2 * i, 0, containerWidth - containerWidth / 2 * (i + 1), 0);
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 1);
                    }
                    break;
                // Tile 0 is a half-width cell centred in the top half (left and right margins
                // W/4). Tiles 1 and 2 split the bottom half: i=1 gets margins (0, H/2, W/2, 0) and
                // i=2 gets (W/2, H/2, 0, 0).
                case 3:
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(containerWidth / 4, 0, containerWidth / 4, containerHeight / 2);
                        } else {
                            layoutParams.setMargins(containerWidth / 2 * (i - 1), containerHeight / 2, containerWidth / 2 * (2 - i), 0);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 1);
                    }
                    break;
                // 2x2 quadrants with x = i % 2 and y = i / 2, so i=3 gets margins (W/2, H/2, 0,
                // 0).
                case 4:
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % 2;
                        int y = i / 2;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        layoutParams.setMargins(containerWidth / 2 * x, containerHeight / 2 * y, (1 - x) * containerWidth / 2, (1 - y) * containerHeight / 2);
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 1);
                    }
                    break;
                // Three columns and two rows. cellHeight = cellWidth * H / W keeps each cell in
                // the container's shape, and marginTop centres the rows. On 1920x1080: cells
                // 640x360 and marginTop (1080 - 720) / 2 = 180. Dividing by row here matches the
                // other cases' divide by 2, because row is 2.
                case 5:
                    int col = 3;
                    int row = (othersInVideoHousToShow.size() + col - 1) / col;
                    int cellWidth = containerWidth / col;
                    int cellHeight = cellWidth * containerHeight / containerWidth;
                    int marginTop = (containerHeight - cellHeight * row) / row;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        // The test i < col * (row - 1) selects every row except the last; those
                        // rows use whole cells.
                        if (i < col * (row - 1)) {
                            layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        } else {
                            // The last row's two tiles shift half a cell right so they sit
                            // centred. With 640-pixel cells, i=3 gets left 320 and right 960, and
                            // i=4 gets left 960 and right 320.
                            layoutParams.setMargins(cellWidth / 2 * (x * 2 + 1), marginTop + cellHeight * y, (col * 2 - 3 - x * 2) * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
                // Two full rows of three, all placed with the whole-cell formula; on 1920x1080 the
                // rows start 180 pixels from the top.
                case 6:
                    col = 3;
                    row = (othersInVideoHousToShow.size() + col - 1) / col;
                    cellWidth = containerWidth / col;
                    cellHeight = cellWidth * containerHeight / containerWidth;
                    marginTop = (containerHeight - cellHeight * row) / row;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
                // Three rows of cells H/3 tall, so marginTop is 0. The seventh tile, alone in the
                // last row, moves one whole cell right into the middle column, with left and right
                // margins of one cell each.
                case 7:
                    col = 3;
                    row = (othersInVideoHousToShow.size() + col - 1) / col;
                    cellWidth = containerWidth / col;
                    cellHeight = cellWidth * containerHeight / containerWidth;
                    marginTop = (containerHeight - cellHeight * row) / 2;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i < col * (row - 1)) {
                            layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        } else {
                            layoutParams.setMargins(cellWidth / 2 * (x * 2 + 2), marginTop + cellHeight * y, (col - 1 - x - 1) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
                // Three rows; the last row's two tiles use the same half-cell shift as the
                // five-tile case.
                case 8:
                    col = 3;
                    row = (othersInVideoHousToShow.size() + col - 1) / col;
                    cellWidth = containerWidth / col;
                    cellHeight = cellWidth * containerHeight / containerWidth;
                    marginTop = (containerHeight - cellHeight * row) / 2;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i < col * (row - 1)) {
                            layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        } else {
                            layoutParams.setMargins(cellWidth / 2 * (x * 2 + 1), marginTop + cellHeight * y, (col * 2 - 3 - x * 2) * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
                // Full 3x3 grid; the last-row branch gives the same positions as the full rows.
                case 9:
                    col = 3;
                    row = (othersInVideoHousToShow.size() + col - 1) / col;
                    cellWidth = containerWidth / col;
                    cellHeight = cellWidth * containerHeight / containerWidth;
                    marginTop = (containerHeight - cellHeight * row) / 2;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i < col * (row - 1)) {
                            layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        } else {
                            layoutParams.setMargins(cellWidth / 2 * (x * 2 + 0), marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
                // Four columns and three rows. On 1920x1080: cells 480x270 and marginTop (1080 -
                // 810) / 2 = 135. The last row's two tiles move one cell right into the middle
                // columns: i=8 gets left 480 and right 960, and i=9 gets left 960 and right 480.
                case 10:
                    col = 4;
                    row = (othersInVideoHousToShow.size() + col - 1) / col;
                    cellWidth = containerWidth / col;
                    cellHeight = cellWidth * containerHeight / containerWidth;
                    marginTop = (containerHeight - cellHeight * row) / 2;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i < col * (row - 1)) {
                            layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        } else {
                            layoutParams.setMargins(cellWidth / 2 * (x * 2 + 2), marginTop + cellHeight * y, (col - 1 - x - 1) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
                // The last row's three tiles get the half-cell shift, so on 1920 width their left
                // margins are 240, 720 and 1200.
                case 11:
                    col = 4;
                    row = (othersInVideoHousToShow.size() + col - 1) / col;
                    cellWidth = containerWidth / col;
                    cellHeight = cellWidth * containerHeight / containerWidth;
                    marginTop = (containerHeight - cellHeight * row) / 2;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i < col * (row - 1)) {
                            layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        } else {
                            layoutParams.setMargins(cellWidth / 2 * (x * 2 + 1), marginTop + cellHeight * y, (col * 2 - 3 - x * 2) * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
                // Full 4x3 grid with the rows centred vertically.
                case 12:
                    col = 4;
                    row = (othersInVideoHousToShow.size() + col - 1) / col;
                    cellWidth = containerWidth / col;
                    cellHeight = cellWidth * containerHeight / containerWidth;
                    marginTop = (containerHeight - cellHeight * row) / 2;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        int x = i % col;
                        int y = i / col;
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i < col * (row - 1)) {
                            layoutParams.setMargins(cellWidth / 2 * x * 2, marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        } else {
                            layoutParams.setMargins(cellWidth / 2 * (x * 2 + 0), marginTop + cellHeight * y, (col - 1 - x) * 2 * cellWidth / 2, marginTop + (row - 1 - y) * cellHeight);
                        }
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, 2);
                    }
                    break;
            }
        } else {
            // Main tile plus thumbnails. Slot 0 is shown large with wish 1, and if it is the
            // whiteboard its modify controls are shown. Every other slot gets wish 2, and a
            // whiteboard in such a slot has its modify controls hidden.
            switch (othersInVideoHousToShow.size()) {
                // A single tile fills the container with zero margins and wish -1; the loop runs
                // only once.
                case 1:
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(0);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, 0);
                        container.updateViewLayout(surface, layoutParams);
                        updateResolution(surface, -1);
                        if (surface.getViewType() == WySurface.WHITEBOARD) {
                            whiteboardSurface.setModifyVisibility(true);
                        }
                    }
                    break;
                // Thumbnails are a third of the container height and keep its aspect ratio, so on
                // 1920x1080 each is 640x360 and marginLeft is 1280. The main tile covers x 0-1280
                // at full height, and the one thumbnail sits in the right column at y 360-720.
                case 2:
                    int height = containerHeight / 3;
                    int width = height * containerWidth / containerHeight;
                    int marginLeft = containerWidth - width;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(0, 0, width, 0);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 1);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(true);
                            }
                        } else {
                            layoutParams.setMargins(marginLeft, height, 0, height);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        }
                    }
                    break;
                // Two thumbnails centred in the right column. With a 360-pixel thumbnail height on
                // 1080, tile 1 covers y 180-540 and tile 2 covers y 540-900.
                case 3:
                    height = containerHeight / 3;
                    width = height * containerWidth / containerHeight;
                    marginLeft = containerWidth - width;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(0, 0, width, 0);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 1);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(true);
                            }
                        } else {
                            layoutParams.setMargins(marginLeft, height / 2 + (i - 1) * height, 0, -height / 2 + (3 - i) * height);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        }
                    }
                    break;
                // Three thumbnails stack down the whole right column, each a third of the height.
                case 4:
                    height = containerHeight / 3;
                    width = height * containerWidth / containerHeight;
                    marginLeft = containerWidth - width;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(0, 0, width, 0);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 1);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(true);
                            }
                        } else {
                            layoutParams.setMargins(marginLeft, (i - 1) * height, 0, (3 - i) * height);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        }
                    }
                    break;
                // Four thumbnails, each a quarter of the height. On 1920x1080 each is 480x270, and
                // the main tile keeps the left 1440 pixels.
                case 5:
                    height = containerHeight / (othersInVideoHousToShow.size() - 1);
                    width = height * containerWidth / containerHeight;
                    marginLeft = containerWidth - width;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(0, 0, width, 0);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 1);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(true);
                            }
                        } else {
                            layoutParams.setMargins(marginLeft, (i - 1) * height, 0, (othersInVideoHousToShow.size() - 1 - i) * height);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        }
                    }
                    break;
                // col is the number of right-column rows, (n + 1) / 2, and row is simply the tile
                // count used as an upper bound. The main tile leaves one thumbnail height free at
                // the bottom. Slots 1 to col-1 stack down the right column, and the remaining
                // slots run left to right along the bottom row. With 6 tiles on 1920x1080: col 3,
                // thumbnails 640x360, main tile 1280x720, slots 3-5 at x 0, 640 and 1280.
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    int col = (othersInVideoHousToShow.size() + 1) / 2;
                    int row = othersInVideoHousToShow.size();
                    height = containerHeight / col;
                    width = height * containerWidth / containerHeight;
                    marginLeft = containerWidth - width;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(0, 0, width, height);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 1);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(true);
                            }
                        } else if (i > 0 && i < col) {
                            layoutParams.setMargins(marginLeft, (i - 1) * height, 0, (col - i) * height);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        } else if (i >= col && i < row) {
                            // For an odd count the bottom row holds one slot fewer than its width
                            // allows. With 7 tiles (col 4, 480x270), slots 4-6 sit at x 0, 480 and
                            // 960, and the bottom-right cell stays empty.
                            layoutParams.setMargins((i - col) * width, containerHeight - height, (2 * col - 1 - i) * width, 0);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        }
                    }
                    break;
                // Thumbnails are a sixth of the height and width, 320x180 on 1920x1080. The main
                // tile leaves the right column and the bottom two rows free. Slots 1-6 fill the
                // right column top to bottom; slots 7-11 fill the bottom row and slots 12-16 the
                // row above it, each row running leftwards from the cell next to the right column.
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    int itemHeight = containerHeight / 6;
                    int itemWidth = itemHeight * containerWidth / containerHeight;
                    int marginRight;
                    marginRight = containerWidth - itemWidth;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(0, 0, itemWidth, itemHeight * 2);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 1);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(true);
                            }
                        } else if (i > 0 && i < 7) {
                            layoutParams.setMargins(marginRight, (i - 1) * itemHeight, 0, (6 - i) * itemHeight);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        } else if (i >= 7 && i < 12) {
                            // For i=7 the left margin is marginRight - itemWidth, so on 1920x1080
                            // the tile spans x 1280-1600 at y 900-1080; each following slot moves
                            // one cell left.
                            layoutParams.setMargins(marginRight - itemWidth * (i - 6), itemHeight * 5, itemWidth * (i - 6), itemHeight * 0);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        } else if (i >= 12 && i < 17) {
                            // Second-to-last row, starting again beside the right column: i=12
                            // spans x 1280-1600 at y 720-900.
                            layoutParams.setMargins(marginRight - itemWidth * (i - 11), itemHeight * 4, itemWidth * (i - 11), itemHeight);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        }
                    }
                    break;
                // Same as the 13-17 case, except the main tile is also narrowed by one cell on the
                // left. This frees a left column that slots 17-20 fill upwards from the fourth
                // row.
                case 18:
                case 19:
                case 20:
                case 21:
                    itemHeight = containerHeight / 6;
                    itemWidth = itemHeight * containerWidth / containerHeight;
                    marginRight = containerWidth - itemWidth;
                    for (int i = 0; i < othersInVideoHousToShow.size(); i++) {
                        WySurface surface = othersInVideoHousToShow.get(i);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surface.getLayoutParams();
                        if (i == 0) {
                            layoutParams.setMargins(itemWidth, 0, itemWidth, itemHeight * 2);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 1);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(true);
                            }
                        } else if (i > 0 && i < 7) {
                            layoutParams.setMargins(marginRight, (i - 1) * itemHeight, 0, (6 - i) * itemHeight);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        } else if (i >= 7 && i < 12) {
                            layoutParams.setMargins(marginRight - itemWidth * (i - 6), itemHeight * 5, itemWidth * (i - 6), itemHeight * 0);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        } else if (i >= 12 && i < 17) {
                            layoutParams.setMargins(marginRight - itemWidth * (i - 11), itemHeight * 4, itemWidth * (i - 11), itemHeight);
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        } else if (i >= 17 && i < 21) {
                            // marginRight - 5 * itemWidth is the container's left edge, x 0-320 on
                            // 1920 width. i=17 spans y 540-720 and i=20 spans y 0-180.
                            layoutParams.setMargins(marginRight - itemWidth * 5, itemHeight * (20 - i), itemWidth * 5, itemHeight * (i - 16 + 1));
                            container.updateViewLayout(surface, layoutParams);
                            updateResolution(surface, 2);
                            if (surface.getViewType() == WySurface.WHITEBOARD) {
                                whiteboardSurface.setModifyVisibility(false);
                            }
                        }
                    }
                    break;
            }
        }
        othersInVideoHousToShow.clear();
        // Every relayout ends by sending the mode and the ordered tile report, so that state
        // follows each tile move, addition or removal.
        WySdk.getInstance().updaChairmanState_surface(layoutMode, getUserVideoBeans());
    }

    /**
     * Removing first keeps the id unique and moves an id that is already pinned to the end of the
     * desk order. No relayout happens here.
     */
    public void addOnDesk(String deviceId) {
        if (deskDeviceIds.contains(deviceId)) {
            removeFromDesk(deviceId);
        }
        deskDeviceIds.add(deviceId);
    }

    /**
     * Adds a camera tile at the end of surfaces. The limit counts every tile, the whiteboard
     * included. With getMaxVideoSurface at 16 the bound is 11, so a list of 11 still accepts one
     * more tile, while a list of 12 is refused with a toast and the method returns null.
     */
    public WySurface addSurface(WyUser remoteUser, String deviceId) {
        if (surfaces.size() > Math.min(11, WySdk.getInstance().getMaxVideoSurface())) {
            ToastUtils.showToastWithDuration(context.getString(R.string.exceed_the_limit), Toast.LENGTH_SHORT);
            return null;
        }
        WySurface createsurface = createSurface(0, surfaces.size(), remoteUser, deviceId);
        return createsurface;
    }

    /**
     * Removes a remote user's tiles whose device ids are no longer among that user's cameras, or
     * all of the user's tiles when the camera list is null. Each removed tile's stream bean is
     * marked as having no surface. The local user is ignored.
     */
    public void removeStaleStreams(RemoteUser remoteUser) {
        if (MeetingManager.getInstance().isSelf(remoteUser.getUserId())) {
            return;
        }
        // Iterates over a copy because removeSurface changes surfaces during the loop, which would
        // otherwise break the iterator.
        List<WySurface> snapshot = new ArrayList<>(surfaces);
        for (WySurface surface : snapshot) {
            // Tiles without a user, such as the whiteboard before any screen share, and tiles of
            // other users are skipped.
            if (surface.getUser() == null || !surface.getUser().getUserId().equals(remoteUser.getUserId())) {
                continue;
            }
            List<CameraBean> cameras = remoteUser.getCamerasForName();
            if (cameras == null) {
                // The whiteboard can carry this user during a screen share; removeSurface refuses
                // its id, so that tile stays.
                removeSurface(surface.getDeviceId());
                WyStreamBean wyStreamBean = remoteUser.getRemoteVideoMap().get(surface.getDeviceId());
                if (wyStreamBean == null) {
                    continue;
                }
                wyStreamBean.setHasSurface(false);
                continue;
            }
            // Membership is decided by CameraBean's equals on a bean built only from the tile's
            // device id.
            CameraBean cameraBean = new CameraBean(surface.getDeviceId());
            if (cameras.contains(cameraBean)) {
                continue;
            }
            removeSurface(surface.getDeviceId());
            WyStreamBean wyStreamBean = remoteUser.getRemoteVideoMap().get(surface.getDeviceId());
            if (wyStreamBean == null) {
                continue;
            }
            wyStreamBean.setHasSurface(false);
        }
    }

    /**
     * Requests stats for every tile. The results arrive through callbacks that call applyStats;
     * errors are ignored, so a tile keeps its last text.
     */
    public void refreshStats() {
        for (WySurface surface : surfaces) {
            String deviceId = surface.getDeviceId();
            PublishedStream statsCollector = MeetingManager.getInstance().getCaptureStream(deviceId);
            // Camera tiles of both kinds read either the local capture stream, when
            // isStreamStopped reports the device as stopped, or the remote subscription. Any other
            // tile, such as the whiteboard, is read through its user's screen subscription.
            if (surface.getViewType() == WySurface.VIDEO || surface.getViewType() == WySurface.USBVIDEO) {
                if (MeetingManager.getInstance().isStreamStopped(deviceId)) {
                    // With a capture stream, the outbound sender stats are shown. Without one, the
                    // tile shows 已停止 ("stopped").
                    if (statsCollector != null) {
                        statsCollector.getStats(new ResultCallback<RTCStatsReport>() {
                            @Override
                            public void onSuccess(RTCStatsReport rtcStatsReport) {
                                applyStats(surface, rtcStatsReport, true);
                            }

                            @Override
                            public void onError(WyError wyError) {
                            }
                        });
                    } else {
                        surface.post(new Runnable() {
                            @Override
                            public void run() {
                                surface.updateState("已停止");
                            }
                        });
                    }
                    continue;
                }
                // Only remote users' surfaces have a subscription to read; local tiles are skipped.
                if (!(surface.getUser() instanceof RemoteUser)) continue;
                RemoteUser user = (RemoteUser) surface.getUser();
                WyStreamBean wyStreamBean = user.getRemoteVideoMap().get(surface.getDeviceId());
                // No stats are requested while the stream bean or its subscription is missing.
                if (wyStreamBean != null && wyStreamBean.getSubscription() != null) {
                    wyStreamBean.getSubscription().getStats(new ResultCallback<RTCStatsReport>() {
                        @Override
                        public void onSuccess(RTCStatsReport rtcStatsReport) {
                            applyStats(surface, rtcStatsReport, false);
                        }

                        @Override
                        public void onError(WyError wyError) {
                        }
                    });
                }
            } else {
                Subscription screenSub = null;
                // Non-camera tiles hold either no user or the RemoteUser set by showScreenShare;
                // with no user, no stats are requested.
                RemoteUser user = (RemoteUser) surface.getUser();
                if (user != null) {
                    screenSub = user.getScreenubscription();
                }
                if (screenSub != null) {
                    screenSub.getStats(new ResultCallback<RTCStatsReport>() {
                        @Override
                        public void onSuccess(RTCStatsReport rtcStatsReport) {
                            applyStats(surface, rtcStatsReport, false);
                        }

                        @Override
                        public void onError(WyError wyError) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the layout order: desk tiles first in pin order, even hidden ones, then visible tiles
     * not on the desk in surfaces order. For example, surfaces [whiteboard (gone), A, B, C] with
     * desk [C] gives [C, A, B]. Desk ids without a tile are skipped.
     */
    List<WySurface> getOrderedSurfaces() {
        List<WySurface> orderedSurfaces = new ArrayList<>();
        for (String deviceId : deskDeviceIds) {
            WySurface surface = findSurface(deviceId);
            if (surface != null) {
                orderedSurfaces.add(surface);
            }
        }
        for (WySurface s : surfaces) {
            if (s.getVisibility() == View.VISIBLE && !deskDeviceIds.contains(s.getDeviceId())) {
                orderedSurfaces.add(s);
            }
        }
        return orderedSurfaces;
    }

    /**
     * Returns the user's pinned camera ids in the user's own camera order. An unknown user, or one
     * without cameras, gives an empty list.
     */
    public List<String> getDeskCameraIds(String userId) {
        List<String> cameraIds = new ArrayList<>();
        WyUser user = MeetingUserPanel.getInstance().findUser(userId);
        if (user != null && user.getCamerasForName() != null) {
            for (CameraBean cameraBean : user.getCamerasForName()) {
                if (deskDeviceIds.contains(cameraBean.getVideoDeviceId())) {
                    cameraIds.add(cameraBean.getVideoDeviceId());
                }
            }
        }
        return cameraIds;
    }

    public boolean hasSurface(String deviceId) {
        return findSurface(deviceId) != null;
    }

    /**
     * Flips the manual mark and sends the updated report. There is no relayout, because the mark
     * does not affect placement.
     */
    public void toggleManual(String deviceId) {
        if (isManual(deviceId)) {
            manualDeviceIds.remove(deviceId);
        } else {
            if (manualDeviceIds.contains(deviceId)) {
                manualDeviceIds.remove(deviceId);
            }
            manualDeviceIds.add(deviceId);
        }
        WySdk.getInstance().updaChairmanState_surface(layoutMode, getUserVideoBeans());
    }

    public boolean isOnDesk(String deviceId) {
        return deskDeviceIds.contains(deviceId);
    }

    public boolean isManual(String deviceId) {
        return manualDeviceIds.contains(deviceId);
    }

    /**
     * Produces one report entry per ordered tile, with dataIndex set to the tile's position in the
     * layout. Camera tiles need a user to supply the user id. The manual flag is reported only
     * while global synchronize is off, and the whiteboard is never reported as manual.
     */
    public List<UserVideosBean> getUserVideoBeans() {
        List<UserVideosBean> userVideosBeans = new ArrayList<>();
        List<WySurface> orderedSurfaces = getOrderedSurfaces();
        for (int i = 0; i < orderedSurfaces.size(); i++) {
            WySurface surface = orderedSurfaces.get(i);
            UserVideosBean userVideoBean = new UserVideosBean();
            userVideoBean.setVideoDeviceId(surface.getDeviceId());
            userVideoBean.setDataIndex(i);
            userVideoBean.setDataIsOnDesk(deskDeviceIds.contains(surface.getDeviceId()));
            if (surface.getViewType() == WySurface.WHITEBOARD) {
                userVideoBean.setType("whiteboard");
                userVideoBean.setDataIsManual(false);
            } else {
                userVideoBean.setType("video");
                userVideoBean.setUserId(surface.getUser().getUserId());
                if (!WySdk.getInstance().isGlobalSynchronize()) {
                    userVideoBean.setDataIsManual(manualDeviceIds.contains(surface.getDeviceId()));
                } else {
                    userVideoBean.setDataIsManual(false);
                }
            }
            userVideosBeans.add(userVideoBean);
        }
        return userVideosBeans;
    }

    /**
     * A tap swaps the tile into slot 0 of surfaces, which makes it the main tile in mode 0 unless
     * desk ids come first. Slot 0 itself, unknown views and any mode other than 0 are ignored, and
     * the swap is refused with a toast while isOtherChaimanSync reports true. Example: [A, B, C],
     * tapping C, gives [C, B, A].
     */
    View.OnClickListener surfaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = surfaces.indexOf((WySurface) v);
            if (index <= 0 || layoutMode != 0) {
                return;
            }
            if (WySdk.getInstance().isOtherChaimanSync()) {
                ToastUtils.showToastWithDuration(context.getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                return;
            }
            Collections.swap(surfaces, 0, index);
            relayout();
        }
    };

    /**
     * The D-pad centre key maximises or restores the tile, after the same chairman check that taps
     * use.
     */
    KeyDownListener centerKeyDownListener = new KeyDownListener() {
        @Override
        public void onCenterKeyDown(View v) {
            if (WySdk.getInstance().isOtherChaimanSync()) {
                ToastUtils.showToastWithDuration(context.getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                return;
            }
            toggleMaximize((WySurface) v);
        }
    };

    /**
     * Maximises a tile over the whole container, or restores the normal layout when its margins
     * are already all zero. Maximising removes and re-adds the view so it becomes the last child
     * and is drawn above the others, zeroes its margins and requests the full-size resolution
     * (-1). Restoring re-adds the view with z-order 0 and calls relayout, which sets margins and
     * resolution for every tile, so that path returns before the final updateResolution.
     */
    private void toggleMaximize(WySurface surface) {
        int index = surfaces.indexOf(surface);
        if (index < 0) {
            return;
        }
        Logs.logDebug(TAG, "doubleClick: " + index);
        // In grid mode any surface can be maximised. Otherwise only the main surface in slot 0 of
        // getOrderedSurfaces() can be.
        if (surfaces.size() > 1 && layoutMode == 1) {
            surface = surfaces.get(index);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surface.getLayoutParams();
            // All-zero margins are taken to mean the tile is already maximised.
            if (params.leftMargin == 0 && params.topMargin == 0 && params.rightMargin == 0 && params.bottomMargin == 0) {
                container.removeView(surface);
                surface.setZOrder(0);
                container.addView(surface);
                relayout();
                return;
            } else {
                container.removeView(surface);
                surface.setZOrder(1);
                container.addView(surface);
                // Zero margins stretch the tile over the whole container.
                params.setMargins(0, 0, 0, 0);
                container.updateViewLayout(surface, params);
            }
        } else if (getOrderedSurfaces().indexOf(surface) == 0) {
            surface = surfaces.get(index);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surface.getLayoutParams();
            // Outside grid mode only the main tile toggles, and it is given focus in both
            // directions. A lone tile that relayout has already made full size passes this test,
            // so toggling it only runs relayout again.
            if (params.leftMargin == 0 && params.topMargin == 0 && params.rightMargin == 0 && params.bottomMargin == 0) {
                container.removeView(surface);
                surface.setZOrder(0);
                container.addView(surface);
                relayout();
                surface.requestFocus();
                surface.setFocusable(true);
                return;
            } else {
                container.removeView(surface);
                surface.setZOrder(1);
                container.addView(surface);
                params.setMargins(0, 0, 0, 0);
                container.updateViewLayout(surface, params);
                surface.requestFocus();
                surface.setFocusable(true);
            }
        } else {
            // Thumbnails outside grid mode are ignored.
            return;
        }
        updateResolution(surface, -1);
    }

    /**
     * Gesture callbacks that createSurface attaches to every tile. A double tap calls
     * toggleMaximize directly; only the tap and double-tap callbacks do anything.
     */
    SurfaceTouchListener.SurfaceTouchCallback touchListener = new SurfaceTouchListener.SurfaceTouchCallback() {
        @Override
        public void onDoubleTapReset(View v, MotionEvent e) {
            toggleMaximize((WySurface) v);
        }

        // The touch listener consumes every touch, so a tap reaches the click handler from here.
        @Override
        public void onTap(View v, MotionEvent e) {
            surfaceClickListener.onClick(v);
        }

        @Override
        public void onGestureStart(View v) {
        }

        @Override
        public void onTapSecondary(View v, MotionEvent e) {
        }

        @Override
        public void onDoubleTapZoom(View v, float x, float y) {
        }

        @Override
        public void onSingleTapAt(View v, float x, float y) {
        }

        // Drag and move both return false; the remaining callbacks have empty bodies.
        @Override
        public boolean onTouchDrag(View v, MotionEvent e) {
            return false;
        }

        @Override
        public boolean onTouchMove(View v, MotionEvent e) {
            return false;
        }
    };
}
