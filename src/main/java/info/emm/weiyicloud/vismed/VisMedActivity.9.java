package info.emm.weiyicloud.vismed;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.meeting.MeetingManager;

import base.BaseListAdapter;

import audio.AudioRouteManager;

import util.ScreenUtil;
import soltevex.DialogUtil;

import listener.ChannelListener;
import listener.SurfaceMenuListener;

import adapter.MessageAdapter;
import adapter.SmallVideoAdapter;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.vismed.view.EmojiView;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.vismed.view.MDTWebView;
import info.emm.weiyicloud.widget.WySurface;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import callback.WyError;
import callback.ResultCallback;
import dialog.CustomDialog;
import app.util.ToastUtils;
import emoji.EmojiHelper;
import audio.AudioCapture;

import wyasr.Receiver;

public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {

    private static final String logTag;

    String localUserId;
    private String localUserName;
    String deviceId;
    private String backupSerial;
    private String appId;
    private String appKey;
    private String activityId;
    private String activityTime;
    private String operationRoomId;
    private String connectionName;
    private WyMeetingBean meetingBean;

    private View overlayView;
    private TextView urlText;
    RelativeLayout bottomBar;
    private TextView audioButton;
    private TextView infoText;

    private ImageView fullscreenOrientButton;
    private ImageView expandButton;
    private ImageView bottomToggle;
    private ImageView expandIcon;
    private ImageView cameraIcon;
    private ImageView handIcon;
    private ImageView horizontalNextArrow;
    private ImageView bottomMoreIndicator;
    private ImageView smallVideoRightArrow;
    private TextView statusText;
    private TextView cameraText;
    private TextView messageText;
    private TextView asrText;
    private TextView medListText;
    private TextView shareButton;
    private TextView copyInfoButton;
    private TextView interactButton;
    private TextView layoutToggleText;
    private TextView userCountText;
    private TextView rtmpCameraText;
    private TextView audioOutputText;
    ImageView audioButton2;
    private ImageView bottomMoreButton;
    private ImageView cameraButton;
    private ImageView audioLevelView;
    private ImageView exitButton;
    private ImageView pipButton;
    PopupWindow morePopup;
    private PopupWindow meetingInfoPopup;
    private PopupWindow messagePopup;
    private PopupWindow floatPopup;

    private RecyclerView thumbnailList;
    private SmallVideoAdapter thumbnailAdapter;
    private LinearLayoutManager smallVideoLayoutManager;

    private RelativeLayout fullScreenContainer;
    private LinearLayout contentLayout3;
    private RelativeLayout mainVideoContainer;
    private LinearLayout toolbarLayout;
    private LinearLayout bottomLayout;
    private RelativeLayout tipLayout;
    private TextView tipText;
    private View contentView;

    private boolean cameraEnabled = false;
    private boolean audioEnabled3 = false;
    private boolean asrEnabled = false;
    private boolean connected = false;
    private MDTWebView mdtWebView;
    private RelativeLayout bottomBar2;
    private RecyclerView messageList;
    private ImageView emojiButton;
    private EditText messageEdit;
    private TextView sendText;
    private EmojiView emojiView;
    private MessageAdapter messageAdapter;
    BaseListAdapter<RemoteUser> remoteUserList;
    private CustomDialog confirmDialog;

    private View chatNoticeView;

    private View chatPanelView;

    private BroadcastReceiver broadcastReceiver;
    private Handler mainHandler;
    private TextView meetingInfoNameLabel;
    private TextView meetingInfoNumberValue;
    private TextView meetingInfoTimeValue;
    private TextView meetingInfoUrlValue;
    private RecyclerView userList;
    private RelativeLayout meetingInfoLayout;
    private TextView meetingInfoNameLabel2;
    private TextView meetingInfoNumberLabel;
    private TextView meetingInfoTimeLabel;
    private TextView meetingInfoUrlLabel;
    private RelativeLayout contentLayout2;
    private PopupWindow lastPopup;
    private BigInteger requestId;
    private int layoutMode = 0;
    private RelativeLayout contentLayout;
    private boolean isFullscreen = false;
    private String interactDeviceId = "";

    private List<WySurface> surfaces = new ArrayList<WySurface>();
    private FloatView floatView;

    public int[] cameraResolution = new int[]{1280, 720, 30};
    public int[] streamSize = new int[]{1280, 720, 30};
    private Runnable audioLevelTask;
    private int orientationLock;
    private boolean exiting;
    private boolean cameraReady;
    private TextView aiAssistantLabel;
    private AudioCapture aiAsrEngine;
    private boolean asrActive;
    private boolean inPipMode;

    private void initViews() {
        infoText = findViewById(R.id.vis_more_mute_status);

        contentLayout = findViewById(R.id.vis_fullscreen_layout);
        fullscreenOrientButton = findViewById(R.id.vis_fullscreen_orient_btn);
        if (fullscreenOrientButton != null) fullscreenOrientButton.setOnClickListener(this::onToggleRotation);

        overlayView = findViewById(R.id.padding_view);

        toolbarLayout = findViewById(R.id.vis_layout);


        bottomBar = findViewById(R.id.vis_menu_layout);
        bottomLayout = findViewById(R.id.vis_content_layout);

        audioButton2 = findViewById(R.id.menu_button_audio);
        cameraButton = findViewById(R.id.menu_button_video);
        audioLevelView = findViewById(R.id.menu_button_user);
        userCountText = findViewById(R.id.menu_user_count);
        contentLayout2 = findViewById(R.id.menu_button_more_layout);
        bottomMoreButton = findViewById(R.id.menu_button_more);
        chatNoticeView = findViewById(R.id.menu_button_more_dot);
        exitButton = findViewById(R.id.menu_button_exit);
        pipButton = findViewById(R.id.menu_button_pip);

        // 添加适配，避免按钮被状态栏遮挡
        RelativeLayout.LayoutParams svTransparentLp = (RelativeLayout.LayoutParams) pipButton.getLayoutParams();
        svTransparentLp.topMargin = Math.max(svTransparentLp.topMargin, ScreenUtil.getStatusBarHeight(this));
        pipButton.setLayoutParams(svTransparentLp);

        // vuzix设备上取消按钮的焦点
        String deviceModel = android.os.Build.MODEL;
        if (deviceModel.equals("Vuzix M400") || deviceModel.equals("Vuzix M4000")) {
            audioButton2.setFocusable(false);
            cameraButton.setFocusable(false);
            audioLevelView.setFocusable(false);
            bottomMoreButton.setFocusable(false);
            exitButton.setFocusable(false);
        }

        bottomBar2 = findViewById(R.id.vis_title_layout);

        fullScreenContainer = findViewById(R.id.vis_video_container_layout);
        contentLayout3 = findViewById(R.id.vis_video_layout);

        expandButton = findViewById(R.id.network_signal_icon);
        statusText = findViewById(R.id.meeting_name_title);
        expandButton.setImageResource(R.drawable.vis_svg_network_signal_ok);

        expandIcon = findViewById(R.id.no_video_icon);
        cameraIcon = findViewById(R.id.small_video_bg_v);
        bottomToggle = findViewById(R.id.small_video_bg_h);
        handIcon = findViewById(R.id.vis_small_video_up);
        horizontalNextArrow = findViewById(R.id.vis_small_video_down);
        bottomMoreIndicator = findViewById(R.id.vis_small_video_left);
        smallVideoRightArrow = findViewById(R.id.vis_small_video_right);

        mainVideoContainer = findViewById(R.id.vis_main_video_layout);

        thumbnailList = findViewById(R.id.vis_small_video_list);
        // The adapter shares the surfaces list itself. Changes to surfaces must be followed by
        // notifying thumbnailAdapter.
        thumbnailAdapter = new SmallVideoAdapter(surfaces);
        smallVideoLayoutManager = new LinearLayoutManager(this);
        smallVideoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(smallVideoLayoutManager);
        thumbnailList.setAdapter(thumbnailAdapter);
        // View type 0 is the thumbnail type. Keeping 10 recycled views and 10 cached items helps
        // avoid rebinding video surfaces while the list scrolls.
        thumbnailList.getRecycledViewPool().setMaxRecycledViews(0, 10);
        thumbnailList.setItemViewCacheSize(10);
        // All item animations are zeroed and change animations are disabled, so surface rows are
        // swapped in place. Cross-fades would otherwise create duplicate holders for the same
        // video.
        thumbnailList.getItemAnimator().setAddDuration(0);
        thumbnailList.getItemAnimator().setRemoveDuration(0);
        thumbnailList.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) thumbnailList.getItemAnimator()).setSupportsChangeAnimations(false);

        tipLayout = findViewById(R.id.vis_tip_layout);
        tipText = findViewById(R.id.vis_tip_txt);
        contentView = findViewById(R.id.vis_screen_transparent);

        mdtWebView = findViewById(R.id.vis_mdt);

        mdtWebView.setMDTJSBridgeObserver(new MDTWebView.JsBridgeObserver() {

            @Override
            public void onInitCompleted() {
                //初始化可以发消息了
                mdtWebView.sendInitMdt(localUserId, backupSerial);
            }

            @Override
            public void onAsrRequestParam(String host, String path) {
                //收到该消息，进行后续的语音访问处理
                if (aiAsrEngine.startCapture(host, path, new Receiver() {
                    @Override
                    public void asrEndUnExpected() {
                        mdtWebView.sendAsrStatus(false);
                    }

                    @Override
                    public void asrResult(String s) {
                        mdtWebView.sendAsrResult(s);
                        Log.d(logTag, "asrResult: " + s);
                    }
                })) {
                    mdtWebView.sendAsrStatus(true);
                }
            }

            @Override
            public void onStopAsr() {
                asrActive = false;
                if (aiAsrEngine.isCapturing()) {
                    aiAsrEngine.stopCapture();
                }
            }

            @Override
            public void onStartAsr() {
                asrActive = true;
                if (WySdk.getInstance().hasmAudio()) {
                    //收到该消息，请求Asr的host、path，再进行后续处理
                    mdtWebView.getASRRequestParam();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            audioButton2.performClick();
                        }
                    });
                }
            }

            @Override
            public void syncMdt(String message) {
                WySdk.getInstance().sendNotification(message, null);
            }
        });

        // 会议信息弹框
        View meetingInfoView = View.inflate(this, R.layout.vis_pop_meetinginfo, null);
        meetingInfoPopup = new PopupWindow(meetingInfoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        meetingInfoPopup.setFocusable(false);
        meetingInfoLayout = meetingInfoView.findViewById(R.id.meeting_info_layout);
        meetingInfoNameLabel = meetingInfoView.findViewById(R.id.meeting_info_name_value);
        meetingInfoNameLabel2 = meetingInfoView.findViewById(R.id.meeting_info_name);
        meetingInfoNumberValue = meetingInfoView.findViewById(R.id.meeting_info_number_value);
        meetingInfoNumberLabel = meetingInfoView.findViewById(R.id.meeting_info_number);
        meetingInfoTimeValue = meetingInfoView.findViewById(R.id.meeting_info_time_value);
        meetingInfoTimeLabel = meetingInfoView.findViewById(R.id.meeting_info_time);
        meetingInfoUrlValue = meetingInfoView.findViewById(R.id.meeting_info_url_value);
        meetingInfoUrlLabel = meetingInfoView.findViewById(R.id.meeting_info_url);
        copyInfoButton = meetingInfoView.findViewById(R.id.meeting_info_copy);


        // 更多菜单弹框
        View morePopupView = View.inflate(this, R.layout.vis_pop_more, null);
        morePopup = new PopupWindow(morePopupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        morePopup.setOutsideTouchable(true);
        morePopup.setFocusable(false);
        // The selected state is cleared 100 ms after dismissal. An outside touch on the more
        // button dismisses the popup first; the delay lets that same click still see the button as
        // selected and return early instead of reopening the popup.
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomMoreButton.setSelected(false);
                    }
                }, 100);
            }
        });
        audioOutputText = morePopupView.findViewById(R.id.vis_more_output);
        audioButton = morePopupView.findViewById(R.id.vis_more_mute);
        cameraText = morePopupView.findViewById(R.id.vis_more_camera);
        messageText = morePopupView.findViewById(R.id.vis_more_message);
        chatPanelView = morePopupView.findViewById(R.id.vis_more_message_dot);
        layoutToggleText = morePopupView.findViewById(R.id.vis_more_layout);
        interactButton = morePopupView.findViewById(R.id.vis_more_mark);
        urlText = morePopupView.findViewById(R.id.vis_more_url);
        aiAssistantLabel = morePopupView.findViewById(R.id.vis_more_ai_assistant);
        asrText = morePopupView.findViewById(R.id.vis_more_asr);
        medListText = morePopupView.findViewById(R.id.vis_med_list);
        // These items are shown only if the flags were set before initViews. Later flag changes do
        // not update the visibility here.
        if (asrEnabled) asrText.setVisibility(View.VISIBLE);
        if (connected) medListText.setVisibility(View.VISIBLE);
        rtmpCameraText = morePopupView.findViewById(R.id.vis_rtmp_camera);
        shareButton = morePopupView.findViewById(R.id.vis_more_share_screen);
        if (isScreenShareVisible()) {
            shareButton.setVisibility(View.VISIBLE);
        }


        // 聊天消息弹框
        View messagePopupView = View.inflate(this, R.layout.vis_pop_message, null);
        messagePopup = new PopupWindow(messagePopupView);
        messagePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        messagePopup.setOutsideTouchable(true);
        messagePopup.setFocusable(true);
        // Hides the navigation and status bars inside the focusable chat popup so that showing the
        // keyboard does not bring them back.
        messagePopup.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        messageList = messagePopupView.findViewById(R.id.vis_message_list);
        // The adapter starts with an empty list of capacity 0, and messages are added later.
        messageAdapter = new MessageAdapter(this, new ArrayList<>(0));
        LinearLayoutManager messageLayoutManager = new LinearLayoutManager(this);
        // New messages stack from the bottom so the latest stays visible.
        messageLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(messageLayoutManager);
        messageList.setAdapter(messageAdapter);

        emojiButton = messagePopupView.findViewById(R.id.vis_message_emoji);
        messageEdit = messagePopupView.findViewById(R.id.vis_message_edit);
        sendText = messagePopupView.findViewById(R.id.vis_message_send);
        emojiView = messagePopupView.findViewById(R.id.vis_message_emoji_view);


        // 人员列表弹框
        View floatPopupView = View.inflate(this, R.layout.vis_pop_user, null);
        floatPopup = new PopupWindow(floatPopupView);
        floatPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        floatPopup.setOutsideTouchable(true);
        floatPopup.setFocusable(false);
        userList = floatPopupView.findViewById(R.id.vis_user_list);
        userList.getItemAnimator().setAddDuration(0);
        userList.getItemAnimator().setRemoveDuration(0);
        userList.getItemAnimator().setChangeDuration(0);
        ((SimpleItemAnimator) userList.getItemAnimator()).setSupportsChangeAnimations(false);
        remoteUserList = new UserAdapter(this, this, R.layout.vis_item_user);
        userList.setLayoutManager(new LinearLayoutManager(this));
        userList.setAdapter(remoteUserList);

        aiAssistantLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAiSceneActive()) {
                    updateAiButtonVisibility();
                } else {
                    morePopup.dismiss();
                    showAiAssistantOverlay();
                }
            }
        });

        asrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                morePopup.dismiss();
                //发消息打开mdt
                mdtWebView.sendInitMdt(localUserId, backupSerial);
                mdtWebView.setVisibility(View.VISIBLE);
            }
        });

        medListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                morePopup.dismiss();
                if (canAutoRotate()) {
                    if (WySdk.getInstance().getImCallBack() != null)
                        WySdk.getInstance().getImCallBack().backToMeeting();
                }
            }
        });

        // The share listener is attached only when the button was made visible. Screen capture
        // needs API 21 or higher, and the same tap stops an ongoing share.
        if (isScreenShareVisible()) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (WySdk.getInstance().hasScreen()) {
                            stopScreenShare2();
                        } else {
                            requestScreenCapture();
                        }
                    } else {
                        ToastUtils.showToast(getString(R.string.android_version_low));
                    }

                    morePopup.dismiss();
                }
            });
        }

        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WySdk.getInstance().getImCallBack() != null) {
                    WySdk.getInstance().getImCallBack().inviteJoinMeeting(new ArrayList<>());
                }
                morePopup.dismiss();
                // meetingInfoPopup is recorded in lastPopup so it can be dismissed as the most
                // recent popup.
                meetingInfoPopup.showAtLocation(bottomBar, Gravity.TOP | Gravity.START, 0, 0);
                lastPopup = meetingInfoPopup;
            }
        });

        meetingInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meetingInfoPopup.dismiss();
            }
        });

        copyInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meetingInfoPopup.dismiss();
                // Copies the URL text currently shown in the meeting info popup as a plain-text
                // clip with no label.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, meetingInfoUrlValue.getText());
                clipboardManager.setPrimaryClip(clipData);
                showTip(getString(R.string.vis_meeting_copy_success));
            }
        });

        audioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the chairman setting forbids audio, neither publish nor unpublish happens.
                // Otherwise the click toggles publishing, and the UI follows in the publish
                // callback.
                if (!WySdk.getInstance().canAutoAudio()) {
                    showTip(getString(R.string.chairman_setting_not_allow_audio));
                } else if (!WySdk.getInstance().hasmAudio()) {
                    WySdk.getInstance().publishAudio();
                } else {
                    WySdk.getInstance().unPublishAudio();
                }
            }
        });

        // The callback can arrive off the UI thread, so every view change is posted to
        // audioButton2's queue. The result decides the mic icon level (1 when publishing, 0 when
        // not) and whether the ASR engine's mic is opened or closed.
        WySdk.getInstance().setPublishAudioCallBack(new WyCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                audioButton2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            audioButton2.setImageLevel(1);
                            aiAsrEngine.openMic();
                            // If an ASR session was requested while audio was off, publishing
                            // audio resumes it by asking the web view for the ASR host and path
                            // again.
                            if (asrActive) {
                                mdtWebView.getASRRequestParam();
                            }
                        } else {
                            audioButton2.setImageLevel(0);
                            aiAsrEngine.closeMic();
                            // When audio stops during an active ASR session, capture is stopped
                            // and the web view is told ASR is off, so the page does not keep
                            // waiting for results.
                            if (asrActive) {
                                if (aiAsrEngine.isCapturing()) {
                                    aiAsrEngine.stopCapture();
                                }
                                mdtWebView.sendAsrStatus(false);
                            }
                        }
                        if (floatView != null) {
                            floatView.setMicEnabled(result);
                        }
                        // Row 0 of the user list is refreshed because the mic state shown there
                        // must follow the publish result.
                        remoteUserList.notifyItemChanged(0);

                        // The picture-in-picture controls show the mic state, so their params are
                        // rebuilt. Any exception is only logged so a PiP failure cannot break the
                        // audio state update.
                        if (inPipMode) {
                            try {
                                setPictureInPictureParams(createPipParams());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(WyError error) {
                audioButton2.post(new Runnable() {
                    @Override
                    public void run() {
                        showTip(error.message);
                    }
                });
            }
        });

        // The published audio level drives the mic icon's level list directly. Row 0 of the user
        // list is updated only while the user popup is showing, so a hidden list is not redrawn
        // for every level change.
        WySdk.getInstance().setPublishAudioLevelCallBack(new WyCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                audioButton2.post(new Runnable() {
                    @Override
                    public void run() {
                        audioButton2.setImageLevel(result);
                        if (floatPopup.isShowing()) {
                            remoteUserList.getItem(0).setAudioLevel(result);
                            remoteUserList.notifyItemChanged(0);
                        }
                    }
                });
            }

            @Override
            public void onFailed(WyError error) {

            }
        });


        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enabling the camera mirrors the local surface and creates one only when it is
                // not yet attached and no chairman sync is controlling the layout.
                // createSurfaceIfRoom can return null when there is no room, and then nothing is
                // attached.
                if (!WySdk.getInstance().isCameraEnabled()) {
                    WySdk.getInstance().enableCamera();
                    cameraButton.setSelected(true);
                    if (!WySdk.getInstance().isOtherChaimanSync() && !WySdk.getInstance().hasAttached(deviceId)) {
                        WySurface surface = createSurfaceIfRoom(WySdk.getInstance().getLocalUser(), deviceId);
                        if (surface != null) MeetingManager.getInstance().attachSurface(deviceId, surface);
                    }

                    // Only the first surface for the local deviceId is updated. The loop stops at
                    // the first match.
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.setMirror(true);
                            surface.updateVideoDisabledMask();
                            break;
                        }
                    }
                } else if ((interactDeviceId.length() > 0 && interactDeviceId.equals(deviceId)) || WySdk.getInstance().getLocalUser().hasMarkData(deviceId)) {
                    showTip(getString(R.string.video_end_mark));
                    return;
                } else {
                    WySdk.getInstance().disableCamera();
                    cameraButton.setSelected(false);
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.setMirror(false);
                            surface.updateVideoDisabledMask();
                            break;
                        }
                    }
                }
            }
        });

        audioLevelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected flag guards against opening the popup twice and posting
                // audioLevelTask more than once.
                if (audioLevelView.isSelected()) return;
                audioLevelView.setSelected(true);
                floatPopup.showAtLocation(bottomBar, Gravity.TOP | Gravity.END, bottomBar.getWidth() + overlayView.getWidth(), 0);
                lastPopup = floatPopup;
                mainHandler.post(audioLevelTask);
            }
        });

        // The periodic audio level task is started when the user popup opens and must be removed
        // here, or it keeps running while the popup is hidden. The 100 ms delayed deselect follows
        // the same pattern as the more popup.
        floatPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mainHandler.removeCallbacks(audioLevelTask);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioLevelView.setSelected(false);
                    }
                }, 100);
            }
        });

        bottomMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated taps while the popup is open are ignored. The share and AI items are
                // refreshed before showing, so the popup reflects the current state.
                if (bottomMoreButton.isSelected()) return;
                updateShareButton();
                updateAiButtonVisibility();
                bottomMoreButton.setSelected(true);
                // The x offset is the bottom bar width plus the padding view width plus 6dp, and y
                // is 14dp above the more button layout. Both depend on measured widths, so they
                // are valid only after layout.
                morePopup.showAtLocation(contentLayout2, Gravity.TOP | Gravity.END, bottomBar.getWidth() + overlayView.getWidth() + dpToPx(6.0F), (int) contentLayout2.getY() + dpToPx(-14.0F));
                lastPopup = morePopup;
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog listener is set globally through DialogUtil. Confirming clears the
                // SDK, exits the meeting and sets exiting before finish(), so teardown code can
                // tell a user exit from other destruction.
                CustomDialog customDialog = DialogUtil.showConfirmDialog(VisMedActivity.this, true, "确定退出吗?", "退出");
                confirmDialog = customDialog;
                DialogUtil.setDialogListener(new DialogUtil.DialogListener() {
                    @Override
                    public void onCancel(View view, EditText inputView) {
                        customDialog.close();
                    }

                    @Override
                    public void onConfirm(View view, EditText inputView) {
                        customDialog.close();

                        WySdk.getInstance().clear();
                        WySdk.getInstance().exitMeeting();
                        exiting = true;
                        finish();
                    }
                });
            }
        });

        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                canAutoRotate();
            }
        });

        audioOutputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level 1 is speaker, 0 is earpiece and 2 is Bluetooth. From speaker, Bluetooth is
                // preferred, then earpiece or wired headset. If neither is available the level
                // stays 1. From 0 or 2 the route always returns to speaker.
                LevelListDrawable d = (LevelListDrawable) audioOutputText.getCompoundDrawables()[1];
                int level = d.getLevel();
                if (level == 1) {
                    if (AudioRouteManager.getInstance().isBluetoothConnected()) {
                        d.setLevel(2);
                        audioOutputText.setText(R.string.vis_more_audio_output_ble);
                        AudioRouteManager.getInstance().routeToBluetooth();
                    } else if (AudioRouteManager.getInstance().isEarpieceAvailable() || AudioRouteManager.getInstance().isWiredHeadsetOn()) {
                        d.setLevel(0);
                        audioOutputText.setText(R.string.vis_more_audio_output_hh);
                        AudioRouteManager.getInstance().routeToEarpiece();
                    }
                } else if (level == 0 || level == 2) {
                    d.setLevel(1);
                    audioOutputText.setText(R.string.vis_more_audio_output_speaker);
                    AudioRouteManager.getInstance().routeToSpeaker();
                }
            }
        });

        interactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.dismiss();

                // Level 1 means marking can be started, 2 means marking is on and 0 means video is
                // off. The icon level is the only state this toggle reads.
                LevelListDrawable d = (LevelListDrawable) interactButton.getCompoundDrawables()[1];
                int level = d.getLevel();
                if (level == 1) {
                    // Reads surfaces.get(0) without a size check, so at least one surface is
                    // expected here.
                    if (!surfaces.get(0).isVideoEnabled()) {
                        showTip("当前视频已禁用");
                        return;
                    }
                    d.setLevel(2);
                    // In layout mode 1 every non-whiteboard surface gets marking. In mode 0 only
                    // the first surface does, and the whiteboard is always excluded.
                    if (layoutMode != 0) {
                        for (WySurface surface : surfaces) {
                            if (!surface.getDeviceId().equals("whiteboard")) {
                                surface.enableDrawVideoMark();
                            }
                        }
                    } else {
                        if (!surfaces.get(0).getDeviceId().equals("whiteboard")) {
                            surfaces.get(0).enableDrawVideoMark();
                        }
                    }
                    interactButton.setSelected(true);
                    interactButton.setBackgroundResource(R.drawable.vis_shape_rectangle_white_r9);
                    WySdk.getInstance().setHasRemarkFunc(true);
                } else if (level == 0) {
                    // With level 0 and no interaction device the tap is silently ignored.
                    if (interactDeviceId.length() <= 0) return;
                    showTip("打开视频后可标注");
                } else if (level == 2) {
                    clearRemarkMode();
                }
            }
        });

        cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.dismiss();
                // 这两款设备不在此切换摄像头
                if (Build.MODEL.equals("I-5310") || Build.MODEL.equals("I-5320")) return;

                // Switching is blocked while this device is being marked or has mark data, since
                // marks belong to the current camera image.
                if (interactDeviceId.length() > 0 && interactDeviceId.equals(deviceId)) {
                    showTip(getString(R.string.video_end_mark));
                    return;
                }

                if (WySdk.getInstance().getLocalUser().hasMarkData(deviceId)) {
                    showTip(getString(R.string.video_end_mark));
                    return;
                }

                WySdk.getInstance().switchCamera();
            }
        });

        // The device setting click is handled by a separate listener that holds this activity.
        rtmpCameraText.setOnClickListener(new DeviceSettingClickListener(this));

        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the chat hides both unread dots, the one in the more popup and the one
                // on the more button.
                morePopup.dismiss();

                chatPanelView.setVisibility(View.INVISIBLE);
                chatNoticeView.setVisibility(View.INVISIBLE);
                messagePopup.showAtLocation(bottomBar, Gravity.TOP | Gravity.END, bottomBar.getWidth() + overlayView.getWidth(), 0);
                lastPopup = messagePopup;
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiView.isShown()) {
                    emojiView.setVisibility(View.GONE);
                } else {
                    emojiView.setVisibility(View.VISIBLE);
                }
            }
        });


        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Content is trimmed, so whitespace-only input is treated as empty and not sent.
                // The edit box is cleared only after the send succeeds, which keeps the text if
                // sending fails.
                String content = messageEdit.getText().toString().trim();
                emojiView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(content)) {
                    WySdk.getInstance().sendTextMessage(content, new ResultCallback<MessageBean>() {
                        @Override
                        public void onSuccess(MessageBean messageBean) {
                            messageEdit.post(new Runnable() {
                                @Override
                                public void run() {
                                    messageEdit.setText("");
                                }
                            });
                        }

                        @Override
                        public void onFailure(WyError error) {
                        }
                    });
                } else {
                    ToastUtils.showToast(getString(R.string.message_is_none));
                }
            }
        });

        emojiView.setOnEmojiItemClickListener(new EmojiView.EmojiClickListener() {
            @Override
            public void onEmojiClick(int position) {
                // Inserts the emoji code at the cursor, or appends it when the cursor is at or
                // past the end. The whole text is then re-parsed into emoji spans. The cursor goes
                // to the length taken after insertion, i.e. the end of the text, not just after
                // the new emoji.
                int resource = EmojiHelper.getInstance(VisMedActivity.this).getEmojiIds()[position];
                String code = (String) EmojiHelper.getInstance(VisMedActivity.this).getEmojiMap().get(resource);
                int index = messageEdit.getSelectionStart();
                Editable editable = messageEdit.getEditableText();
                if (index >= 0 && index < editable.length()) {
                    if (code != null) {
                        editable.insert(index, code);
                    }
                } else {
                    if (code != null) {
                        editable.append(code);
                    }
                }
                int themojiLength = messageEdit.getText().length();
                String editContent = messageEdit.getText().toString();
                messageEdit.setText(EmojiHelper.getInstance(VisMedActivity.this).parseEmoji(editContent));
                messageEdit.setSelection(themojiLength);
            }
        });

        messagePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emojiView.setVisibility(View.GONE);
            }
        });

        layoutToggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Under chairman sync the local layout cannot change. The popup is dismissed in
                // both cases.
                if (WySdk.getInstance().isOtherChaimanSync()) {
                    showTip(getString(R.string.chairman_limit));
                } else {
                    // Selected means layout mode 1 and unselected means mode 0. layoutMode must be
                    // set before layoutVideos() reads it.
                    layoutToggleText.setSelected(!layoutToggleText.isSelected());
                    if (layoutToggleText.isSelected()) {
                        layoutMode = 1;
                        layoutToggleText.setText(R.string.vis_more_layout);
                    } else {
                        layoutMode = 0;
                        layoutToggleText.setText(R.string.vis_more_layout_ext);
                    }
                    layoutVideos();
                }
                morePopup.dismiss();
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selected means all remote audio is muted. infoText shows the muted hint, and
                // tapping it toggles back through the same click path.
                audioButton.setSelected(!audioButton.isSelected());


                if (audioButton.isSelected()) {
                    audioButton.setText(R.string.vis_more_unmute);
                    infoText.setVisibility(View.VISIBLE);
                    audioEnabled3 = true;
                } else {
                    audioButton.setText(R.string.vis_more_mute);
                    infoText.setVisibility(View.GONE);
                    audioEnabled3 = false;
                }

                setAllAudioSubscriptions(audioEnabled3);
            }
        });


        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioButton.performClick();
            }
        });

        // audioEnabled3 is false when first declared, so this only replays a muted state if the
        // flag was set before initViews ran.
        if (audioEnabled3) {
            audioButton.performClick();
        }


        contentLayout3.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Skips the refresh when width and height are unchanged, e.g. a move from
            // (0,0,1280,720) to (10,0,1290,720) keeps 1280x720 and does nothing. Without this
            // check every relayout of the container would call refreshLayout(true) again.
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // 尺寸未变化时不刷新
                if ((i2 - i) == (i6 - i4) && (i3 - i1) == (i7 - i5))
                    return;

                // While full screen is active the video layout is managed elsewhere, so size
                // changes of this container must not trigger a refresh.
                if (isFullscreen) {
                    return;
                }

                refreshLayout(true);
            }
        });

        // The layout params are applied before layoutVideos() so that the video placement is
        // computed against the final container sizes.
        applyLayoutParams();
        layoutVideos();

        // The scene view is set up last, after every popup and listener field above has been
        // assigned.
        setupSceneView();
    }

}
