package info.emm.weiyicloud.vismed;

import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.meeting.MeetingDocs;
import app.meeting.MeetingManager;

import app.util.ToastUtils;

import audio.AudioCapture;

import audioroute.AudioRouteManager;

import list.BaseListAdapter;

import listener.ChannelListener;
import listener.SurfaceMenuListener;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import dialog.CustomDialog;
import error.WyError;
import loading.LoadingDialog;
import result.JoinResult;
import soltevex.ContainerDetector;
import thumbnail.ThumbnailAdapter;

public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {

    

    private boolean audioEnabled4 = true;

    private boolean audioEnabled3 = false;


    private boolean freeMark = false;

    // 当前的摄像头索引
    private int cameraIndex = 0;

    private WyMeetingBean meetingBean;

    CustomDialog leftAdapter;
    private CustomDialog confirmDialog;

    private FloatView floatView;

    private PopupWindow lastPopup;

    private ThumbnailAdapter thumbnailAdapter;

    private boolean cameraEnabled = false;

    private boolean audioEnabled2 = false;

    public int[] localStreamResolution = new int[]{1280, 720, 30};

    public int[] cameraResolution = new int[]{1280, 720, 30};

    private RelativeLayout bottomBar2;
    private TextView statusText;

    private LinearLayout contentLayout3;

    private RelativeLayout mainVideoContainer;
    private ImageView expandIcon;

    private RecyclerView thumbnailList;

    private TextView interactButton;

    private List<WySurface> surfaces = new ArrayList<>();
    private boolean isFullscreen = false;
    // 0 多屏布局, 1 单屏全屏布局
    private int layoutMode2 = 0;
    private ImageView cameraIcon;
    private RelativeLayout fullScreenContainer;
    private ImageView bottomToggle;
    private ImageView audioButton2;
    private ImageView cameraButton;

    private ImageView bottomMoreButton;
    private ImageView bottomMoreIndicator;

    private ImageView horizontalNextArrow;

    private ImageView handIcon;

    private static final int PICK_CAPTURE_FILE = 41217;
    private String backupSerial;


    private String localUserName;

    private ImageView handButton;

    private TextView hintView;


    String deviceId;
    private String currentRoomId;



    private String channel;

    private String operationRoomId;

    private boolean awaitingFilePick = false;
    private boolean cameraReady;

    BaseListAdapter<RemoteUser> remoteUserList;
    String localUserId;

    private boolean overlayPending;



    private ContentObserver settingsObserver;

    private int originalOrientation;


    private String activityTime;

    private int orientationLock;

    private int remoteWidth;


    private int layoutMode;



    private void joinMeeting(String serverAddress){

        WySdk.getInstance().setWyObserver(this);
        WySdk.getInstance().setStreamObserver(this);
        WySdk.getInstance().setMessageObserver(this);
        WySdk.getInstance().setChairmanControlListenner(this);
        WySdk.getInstance().setCameraCtrlObserver(this);
        WySdk.getInstance().setConnectionListener(this);
        WySdk.getInstance().setVideoControlObserver(this);

        WySdk.getInstance().joinRoom(serverAddress, meetingBean.getRoomid(), new WyCallback<JoinResult>() {
            @Override
            public void onSuccess(JoinResult data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        LocalUser localUser = WySdk.getInstance().getLocalUser();

                        int surceCount = 0;
                        if (localUser.hasMainCamera() && !"stealth".equals(channel)) {

                            WySdk.getInstance().creatLocalVideoStream(deviceId, localStreamResolution[0], localStreamResolution[1], localStreamResolution[2]);


                            // Rotates the freshly created local stream forward one camera per step
                            // until the saved cameraIndex is reached; cameraIndex is consumed to
                            // 0, so a second join starts from the first camera.
                            while (cameraIndex>0){
                                WySdk.getInstance().switchCamera();
                                cameraIndex--;
                            }

                            if (!cameraEnabled){
                                WySdk.getInstance().disableCamera();
                            }else {
                                cameraButton.setSelected(true);
                            }
                            // Local preview is only given a surface when no other chairman is
                            // syncing, except on the two listed headset models, which always get
                            // one.
                            if ((!WySdk.getInstance().isOtherChaimanSync()||Build.MODEL.equals("Vuzix M400")||Build.MODEL.equals("Vuzix M4000"))){
                                WySurface surface = createSurfaceIfRoom(localUser, deviceId);
                                if (surface != null){
                                    surceCount++;
                                    // 关联到本地流
                                    MeetingManager.getInstance().bindSurface(deviceId, surface);
                                }

                            }


                            // Only the two listed device models watch for HDMI and USB changes,
                            // and only when they have a main camera outside stealth.
                            if (Build.MODEL.equals("I-5320")||Build.MODEL.equals("I-5310")){
                                registerHdmiReceiver();
                                registerUsbReceivers();
                            }
                        }
                        if (!localUser.hasMainCamera()){
                            cameraButton.setVisibility(View.GONE);

                        }



                        // 为其他摄像头创建Surface
                        if ((!WySdk.getInstance().isOtherChaimanSync()||Build.MODEL.equals("Vuzix M400")||Build.MODEL.equals("Vuzix M4000"))){
                            for (CameraBean cameraBean : localUser.getCamerasForName()) {
                                if(cameraBean.getVideoDeviceId().startsWith("rtmptt")) {
                                    WySurface surface = createSurfaceIfRoom(localUser, cameraBean.getVideoDeviceId());
                                    if (surface != null) {
                                        surceCount++;
                                        // 关联到摄像头流
                                        MeetingManager.getInstance().bindSurface(cameraBean.getVideoDeviceId(), surface);
                                    }
                                    // Publishing happens even when createSurfaceIfRoom returned
                                    // null, so a camera can be published without a local surface.
                                    publishVideo(true, cameraBean.getVideoDeviceId(), localUser.getUserId());
                                }

                            }
                        }

                        // Remote subscription is skipped entirely under chairman sync and on the
                        // two headset models.
                        if (!WySdk.getInstance().isOtherChaimanSync()){
                            if (!(Build.MODEL.equals("Vuzix M400")||Build.MODEL.equals("Vuzix M4000"))){
                                if (audioEnabled2){
                                    WySdk.getInstance().publishAudio();
                                }
                                for (RemoteUser user : remoteUserList.getItems()) {

                                    // The local user may appear in the remote list; skip it so it
                                    // is not subscribed to itself.
                                    if (user.getUserId().equals(localUserId)){
                                        continue;
                                    }
                                    if (!user.hasCamera()){
                                        continue;
                                    }


                                    Collection<WyStreamBean> values = user.getRemoteVideoMap().values();
                                    for (WyStreamBean videoStream : values) {

                                        // A null surface means no room is left; move on to the
                                        // next stream without publishing it.
                                        WySurface surface = createSurfaceIfRoom(user, videoStream.getDeviceId());
                                        if (surface == null) continue;
                                        // A stream without a remote handle still gets a surface
                                        // and is marked, so it can be attached when the handle
                                        // arrives.
                                        if (videoStream.getRemoteStream()!=null){
                                            // 订阅远端视频流
                                            WySdk.getInstance().subscribeVideo(surface,videoStream);
                                        }

                                        WySdk.getInstance().publishUserVideo(user.getUserId(),videoStream.getDeviceId());
                                        videoStream.setHasSurface(true);

                                        surceCount++;
                                        // surceCount includes local and extra camera surfaces, so
                                        // at most 5 surfaces in total are filled here; the check
                                        // is an equality, so a count already above 5 would not
                                        // stop the loop.
                                        if (surceCount == 5) break;
                                    }
                                    // Leaves the outer user loop as well once the cap of 5 is
                                    // reached.
                                    if (surceCount == 5){
                                        break;
                                    }


                                }
                            }

                        }

                        remoteUserList.notifyDataSetChanged();

                    }
                });

            }

            @Override
            public void onFailed(WyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        String errorInfo = error.message;
                        // Both checks run in turn; a "Room is full" message replaces the text even
                        // after the first check, and any other message is shown unchanged. A null
                        // message would throw here.
                        if (error.message.equals("roomLocked")){
                            errorInfo="会议已锁定，如需加入请联系会控人员。";
                        } if (error.message.equals("Room is full")){
                        errorInfo="参会人员已满，无法参会!";
                    }
                        ToastUtils.showToast(errorInfo);
                        // A failed join always closes the activity.
                        finish();
                    }
                });

            }
        });
    }

    private void refreshLayout(final boolean notifyChanged) {
        // 大小切换
        if (contentLayout3.getWidth()<=0||contentLayout3.getHeight()<=0){
            return;
        }
        // Old thumbnail width and height, kept to decide later whether the adapter needs a
        // refresh.
        int w = layoutMode, h = remoteWidth;
        LinearLayout.LayoutParams mainVideoParam;
        LinearLayout.LayoutParams thumbnailsParam;
        RelativeLayout.LayoutParams toggleParam;
        RelativeLayout.LayoutParams moreIconParam, arrowParam;
        ImageView arrowView;

        if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
            // The weights split the height between main video and a thumbnail strip of width*9/64.
            // Example: width 1280 gives a strip of 180 and thumbnails of 320x180 (a quarter of the
            // width, 16:9).
            mainVideoParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, contentLayout3.getHeight() - (contentLayout3.getWidth() * 9 / 64));
            thumbnailsParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, contentLayout3.getWidth() * 9 / 64);
            toggleParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentLayout3.getWidth() * 9 / 64);
            toggleParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomToggle.setLayoutParams(toggleParam);
            layoutMode = contentLayout3.getWidth() / 4;
            remoteWidth = layoutMode * 9 / 16;
            // 更新分页按钮位置，跟随缩略图的变化
            moreIconParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            // Centres the 18dp page button vertically on the thumbnail row measured from the
            // container height.
            moreIconParam.setMargins(dpToPx(6.0F), fullScreenContainer.getHeight() - (remoteWidth + dpToPx(18.0F)) / 2, 0, 0);

            arrowParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            arrowParam.setMargins(contentLayout3.getWidth() - dpToPx(24.0F), fullScreenContainer.getHeight() - (remoteWidth + dpToPx(18.0F)) / 2, 0, 0);

            bottomMoreButton.setLayoutParams(moreIconParam);
            arrowView = bottomMoreIndicator;

        } else {
            // 水平布局
            mainVideoParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, contentLayout3.getWidth() - (contentLayout3.getHeight() * 4 / 9));
            thumbnailsParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, contentLayout3.getHeight() * 4 / 9);
            toggleParam = new RelativeLayout.LayoutParams(contentLayout3.getHeight() * 4 / 9, ViewGroup.LayoutParams.MATCH_PARENT);
            toggleParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            cameraIcon.setLayoutParams(toggleParam);
            remoteWidth = contentLayout3.getHeight() / 4;
            layoutMode = remoteWidth * 16 / 9;
            moreIconParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            moreIconParam.setMargins(fullScreenContainer.getWidth() - (layoutMode + dpToPx(18.0F)) / 2, dpToPx(6.0F), 0, 0);

            arrowParam = new RelativeLayout.LayoutParams(dpToPx(18.0F), dpToPx(18.0F));
            arrowParam.setMargins(fullScreenContainer.getWidth() - (layoutMode + dpToPx(18.0F)) / 2, contentLayout3.getHeight() - dpToPx(24.0F), 0, 0);

            handIcon.setLayoutParams(moreIconParam);
            arrowView = horizontalNextArrow;
        }


        arrowView.setLayoutParams(arrowParam);

        // 刷新缩略图尺寸
        thumbnailAdapter.setItemSize(layoutMode, remoteWidth);

        mainVideoContainer.setLayoutParams(mainVideoParam);
        thumbnailList.setLayoutParams(thumbnailsParam);

        // 仅当缩略图的宽高有变化时，才调用adapter刷新。
        if (notifyChanged && (w != layoutMode || h != remoteWidth)) {


            if (thumbnailList.getVisibility() == View.VISIBLE) {
                thumbnailAdapter.notifyDataSetChanged();
            }


        }
    }

    private void checkFloatWindow() {

        // No float window or picture-in-picture while a screen share is active.
        if (hasScreenShare()){
            return;
        }
        // Inside a container picture-in-picture is not used; the back handling runs instead, and a
        // missing overlay permission is remembered in overlayPending.
        if (ContainerDetector.isRunningInContainer()){

            if (floatView != null&&floatView.getVisibility()==View.VISIBLE){
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 if ( !Settings.canDrawOverlays(this)) {

                    overlayPending = true;
                }
            }
            handleBackPressed(false);
            return;
        }

        // 无容器环境：进入画中画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both the system feature and the support check must pass, otherwise the activity
            // stays as it is.
            if (!hasPipSystemFeature() || !isPipSupported()) {
                return;
            }
            overlayPending = false;

            enterPipMode();
        }
    }


    /**
     * Parses "WIDTHxHEIGHT" into its pixel area, e.g. "1280x720" gives 921600. Any malformed or
     * null input gives 0.
     */
    private int resolutionArea(String res) {
        try {
            String[] parts = res.split("x");
            int w = Integer.parseInt(parts[0]);
            int h = Integer.parseInt(parts[1]);
            return w * h;
        } catch (Exception e) {
            return 0;
        }
    }


    private void refreshThumbnails() {
        // Thumbnails exist only in the multi-screen layout (layoutMode2 0).
        if (layoutMode2 != 0) {
            return;
        }
        if (thumbnailList.getVisibility() == View.VISIBLE) {
            // 如果容器尺寸未计算完成（0 或负）或缩略图尺寸未计算，延迟到布局后再刷新一次
            if (contentLayout3.getWidth() <= 0 || contentLayout3.getHeight() <= 0) {
                // Retries after the next layout pass; it keeps posting until the container has a
                // size.
                contentLayout3.post(()-> refreshThumbnails());
                return;
            }

            // 确保缩略图尺寸已计算（layoutMode/remoteWidth 为正值）
            if (layoutMode <= 0 || remoteWidth <= 0) {
                // 调用 refreshLayout(false) 会计算并设置 layoutMode 与 remoteWidth
                refreshLayout(false);
            }

            // 再次检查尺寸已计算，如果仍未计算则延迟重试
            if (layoutMode <= 0 || remoteWidth <= 0) {
                contentLayout3.post(()-> refreshThumbnails());
                return;
            }

            // 通知适配器刷新内容（此时适配器会使用已设置好的 layoutMode/remoteWidth）
            thumbnailAdapter.notifyDataSetChanged();
        }
    }



    /**
     * surfaces.get(0) is always the main video; index i > 0 sits at adapter position i-1 in the
     * thumbnail list. A negative index means nothing was added.
     */
    private void addSurface(int surfaceIndex) {
        if (surfaceIndex<0){
            return;
        }
        if(isFullscreen){
            layoutVideos();
            return;
        }

        updateMarkButton();

        // Full-screen single layout places every surface in one container and arranges them there.
        if (layoutMode2 == 1) {
            fullScreenContainer.addView(surfaces.get(surfaceIndex));
            relayoutSurfaces();
            return;
        }

        // The first surface fills the main container; -1 requests the main-window resolution.
        if (surfaces.size() == 1) {
            // 单人模式：主窗口显示该画面
            surfaces.get(0).setZOrder(0);
            mainVideoContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainVideoContainer.addView(surfaces.get(0), layoutParams);
            applyWishResolution(surfaces.get(0), -1);
            return;
        }

        // Captured before the list is shown so the first display can use a full refresh instead of
        // an insert.
        boolean wasHidden = thumbnailList.getVisibility() != View.VISIBLE;

        if (surfaces.size() == 2) {
            if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                bottomToggle.setVisibility(View.VISIBLE);// 底部切换
            } else {
                cameraIcon.setVisibility(View.VISIBLE);
            }
            thumbnailList.setVisibility(View.VISIBLE);
        }
        if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
            // 底部切换图标及分页提示
            if (surfaces.size()>5){
                bottomMoreButton.setVisibility(View.VISIBLE);// 底部切换
                bottomMoreIndicator.setVisibility(View.VISIBLE);

            }
        } else {

            if (surfaces.size()>5){
                handIcon.setVisibility(View.VISIBLE);
                horizontalNextArrow.setVisibility(View.VISIBLE);
            }

        }
        if (surfaceIndex > 0) {
            // 将该画面作为缩略图加入
            surfaces.get(surfaceIndex).setZOrder(1);
            if (wasHidden) {
                // 首次显示缩略图布局时，全量刷新以应用正确的分辨率
                thumbnailAdapter.notifyDataSetChanged();
            } else {
                thumbnailAdapter.notifyItemInserted(surfaceIndex - 1);
            }

            // 2 requests the thumbnail resolution for the new surface.
            applyWishResolution(surfaces.get(surfaceIndex), 2);
            // 重新刷新缩略图
            refreshThumbnails();
        } else {
            // 新画面插入首位：原主画面移入缩略图
            ViewGroup target = (ViewGroup) surfaces.get(1).getParent();
            if (target != null) {
                target.removeView(surfaces.get(1));
            }
            surfaces.get(0).setZOrder(0);
            surfaces.get(1).setZOrder(1);
            // 主窗口切换到新画面
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainVideoContainer.addView(surfaces.get(0), layoutParams);
            if (wasHidden) {
                // 首次显示缩略图布局时，全量刷新以应用正确的分辨率
                thumbnailAdapter.notifyDataSetChanged();
            } else {
                thumbnailAdapter.notifyItemInserted(0);
            }

            thumbnailList.scrollToPosition(0);
            applyWishResolution(surfaces.get(0), -1);
            applyWishResolution(surfaces.get(1), 2);
            refreshThumbnails();

        }
    }

    private void enterLandscape() {

        originalOrientation = getRequestedOrientation();
        disableOrientationListener();
        orientationLock=0;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        registerRotationObserver();
        updateOrientationIcon();


    }

    /**
     * The surface is stopped and detached before it leaves the list; indexes after it shift down
     * by one.
     */
    private void removeSurface(int surfaceIndex) {

        // 清理数据和视图
        surfaces.get(surfaceIndex).removeSelfVideoMark();
        surfaces.get(surfaceIndex).stopControl();
        ViewGroup parent = (ViewGroup) surfaces.get(surfaceIndex).getParent();
        if (parent != null) {
            parent.removeView(surfaces.get(surfaceIndex));
        }
        surfaces.remove(surfaceIndex);
        if (isFullscreen){

            layoutVideos();
            applyLayoutParams();
            return;
        }
        updateMarkButton();
        if (layoutMode2 == 1) {
            // 单屏模式：重新排列剩余的 SurfaceView
            relayoutSurfaces();
            return;
        }

        // Emptied list: the video area is hidden and the expand icon is shown instead.
        if (surfaces.size() == 0) {
            // 没有画面：隐藏视频布局
            expandIcon.setVisibility(View.VISIBLE);
            mainVideoContainer.setVisibility(View.GONE);
            thumbnailList.setVisibility(View.GONE);
            thumbnailAdapter.notifyDataSetChanged(); // 清空适配器，确保状态正确
        } else if (surfaces.size() == 1) {
            // 仅剩一人：全屏
            cameraIcon.setVisibility(View.GONE);
            bottomToggle.setVisibility(View.GONE);
            thumbnailList.setVisibility(View.GONE);


            // Removing a thumbnail at index i means adapter position i-1.
            if (surfaceIndex > 0) {

                thumbnailAdapter.notifyItemRemoved(surfaceIndex - 1);
            } else {
                // The former first thumbnail became index 0; it is detached from the list before
                // moving into the main container.
                ViewGroup target = (ViewGroup) surfaces.get(0).getParent();
                if (target != null) {
                    target.removeView(surfaces.get(0));
                }
                surfaces.get(0).setZOrder(0);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mainVideoContainer.setVisibility(View.VISIBLE);
                mainVideoContainer.addView(surfaces.get(0), layoutParams);
                // 从2人变为1人，需要全量刷新适配器
                thumbnailAdapter.notifyDataSetChanged();
                applyWishResolution(surfaces.get(0), -1);
            }
        } else {
            // 剩余两人及以上：更新缩略图及分页指示器
            if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                // 底部切换图标及分页提示
                if (surfaces.size()==5){
                    bottomMoreButton.setVisibility(View.GONE);// 底部切换
                    bottomMoreIndicator.setVisibility(View.GONE);

                }


            } else {

                if (surfaces.size()==5){
                    handIcon.setVisibility(View.GONE);
                    horizontalNextArrow.setVisibility(View.GONE);
                }

            }
            if (surfaceIndex > 0) {
                thumbnailAdapter.notifyItemRemoved(surfaceIndex - 1);
            } else {
                // 将下一位用户设为主视图
                ViewGroup target = (ViewGroup) surfaces.get(0).getParent();
                if (target != null) {
                    target.removeView(surfaces.get(0));
                }
                surfaces.get(0).setZOrder(0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mainVideoContainer.addView(surfaces.get(0), layoutParams);
                // Adapter position 0 held the surface that just became the main video.
                thumbnailAdapter.notifyItemRemoved(0);
                applyWishResolution(surfaces.get(0), -1);
            }
        }
    }

    /**
     * 打开系统相册选择图片
     */
    private void openCamera2(String roomId) {
        // 参数校验
        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        currentRoomId = roomId;
        // Set before the picker opens so the result can be matched to currentRoomId; both are
        // reset if opening fails, and the failure is reported to the room.
        awaitingFilePick = true;

        try {
            // 使用系统相册选择图片
            MeetingDocs.pickImage(this, PICK_CAPTURE_FILE);
        } catch (Exception e) {
            awaitingFilePick = false;
            currentRoomId = null;

            sendResult(roomId, false, null, "无法打开相册");
        }
    }


    /**
     * 强制尝试进入画中画模式
     *
     * @return 是否成功进入画中画模式
     */
    private boolean enterPipMode() {

        if(hasScreenShare()){
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 关闭任何可能干扰的浮层
            if (lastPopup != null && lastPopup.isShowing()) {
                lastPopup.dismiss();
            }
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }

            if (leftAdapter!=null){

                leftAdapter.hide();
            }

            try {
                // 尝试进入画中画模式
                boolean result = enterPictureInPictureMode(createPipParams());
                // A true return is checked again against the actual mode; any exception counts as
                // failure.
                if (result) {
                    // 确认是否真的进入了画中画模式
                    return isInPictureInPictureMode();
                } else {
                    return false;
                }
            } catch (Exception e) {

                return false;
            }
        }
        return false;
    }

    private void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            // Cleared so a second call does not unregister twice.
            settingsObserver = null;
        }
    }

    private void clearRemarkMode() {
        if (interactButton == null) {
            return;
        }
        // Index 1 is the top compound drawable; level 1 marks the idle state.
        Drawable drawable = interactButton.getCompoundDrawables()[1];
        if (drawable instanceof LevelListDrawable) {
            ((LevelListDrawable) drawable).setLevel(1);
        }

        interactButton.setBackgroundResource(R.color.transparent);
        // In multi-screen layout only the main video carries drawing; in single layout every
        // surface does.
        if (layoutMode2 == 0) {
            if (surfaces.size() > 0) {
                surfaces.get(0).disableDrawVideoMark();
                surfaces.get(0).stopDrawMark();
            }
        } else {
            for (WySurface surface : surfaces) {
                surface.disableDrawVideoMark();
                surface.stopDrawMark();
            }
        }

        interactButton.setSelected(false);
        WySdk.getInstance().setHasRemarkFunc(false);
        for (WySurface surface : surfaces) {
            surface.removeSelfVideoMark();
        }
    }


    /**
     * 根据 deviceId 查找并移除对应的 Surface
     * @param targetDeviceId 目标设备 ID
     */
    final void removeSurfaceByDevice(String targetDeviceId) {
        // Only the first surface with a matching device id is removed; a null targetDeviceId would
        // throw.
        int index = -1;
        // 遍历查找匹配的 Surface 索引
        for (int i = 0; i < surfaces.size(); i++) {
            if (targetDeviceId.equals(surfaces.get(i).getDeviceId())) {
                index = i;
                break;
            }
        }
        // 找到则移除
        if (index > -1) {
            removeSurface(index);
            refreshPreview();
        }
    }

















}
