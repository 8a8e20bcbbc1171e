package info.emm.weiyicloud.vismed;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import app.meeting.MeetingManager;

import audioroute.AudioRouteManager;

import ui.ChannelListener;
import ui.SurfaceMenuListener;

import app.aiassistant.AiAssistantOverlay;
import audio.AudioCapture;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import org.json.JSONObject;

public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {
    private AiAssistantOverlay aiOverlay;
    private BroadcastReceiver hdmiReceiver;
    private AudioCapture aiAsrEngine;
    private BroadcastReceiver usbPermissionReceiver;
    private BroadcastReceiver broadcastReceiver;
    private String appKey;
    private String operationRoomId;
    String localUserId;
    private int originalOrientation;
    private boolean usbPermissionPending;
    private boolean deviceOpened;
    private int sceneType;
    private int connectionType;
    private TextView textView;
    private ImageView handIcon;
    private ImageView horizontalNextArrow;

    public int[] cameraResolution = new int[]{1280, 720, 30};
    private boolean cameraReady = false;
    private String deviceLabelA;
    private String backupSerial;

    private BigInteger requestId;
    private boolean cameraEnabled = false;
    private boolean asrEnabled = false;
    private boolean stateChanged = false;
    private int layoutMode2 = 0;


    public int[] streamSize = new int[]{1280, 720, 30};


    /**
     * Builds the AI assistant overlay inside the first child of the content view, and only when
     * that child is a RelativeLayout; with no child or another layout type, no overlay is created
     * and the meeting scene is not queried.
     */
    private void setupSceneView() {
        ViewGroup contentRoot = findViewById(android.R.id.content);
        if (contentRoot == null || contentRoot.getChildCount() == 0) {
            return;
        }
        View sceneRoot = contentRoot.getChildAt(0);
        if (!(sceneRoot instanceof RelativeLayout)) {
            return;
        }
        aiOverlay = new AiAssistantOverlay(this, (RelativeLayout) sceneRoot, new AiAssistantOverlay.AiOverlayCallback() {
            @Override
            public void onVisibilityChanged(boolean isShowing) {
                updateAiButtonIcon(isShowing);
            }

            @Override
            public void notifySizeChanged(int scene, int conType) {
                sceneType = scene;
                connectionType = conType;
                Log.i("AiScene", "VisMed notifySceneInfo sceneType=" + scene + " conType=" + conType + " operationRoomId=" + operationRoomId);
                updateAiButtonVisibility();
            }

            @Override
            public JSONObject getSessionState() {
                return buildAiContext();
            }

            @Override
            public void showLog(String topic) {
                openCamera2(topic);
            }

            @Override
            public void notifyMessage(String message) {
                captureScreenshot(message);
            }

            @Override
            public void sendAction(String action, String codes) {
                // An empty or null target id falls back to localUserId, so actions without a
                // target are addressed to this user.
                String userId = TextUtils.isEmpty(codes) ? localUserId : codes;
                MeetingManager.getInstance().sendMessage(action, userId);
            }

            @Override
            public void sendAction(String action, String codes, String content) {
                String userId = TextUtils.isEmpty(codes) ? localUserId : codes;
                MeetingManager.getInstance().sendMessage(action, userId, content);
            }

            @Override
            public void sendAction(String first, String second, String third, String fourth) {
                uploadFileAsync(first, second, third, fourth);
            }

            @Override
            public void playAudio(String eventName, String audioId) {
                JSONObject userInfo = buildUserInfo(audioId);
                sendResult(eventName, true, userInfo, null);
            }

            @Override
            public void showToast(String text) {
                showTip(text);
            }

            // Speech-recognition results for the local user are stopped while an assistant session
            // runs and restarted when it ends; both are skipped until the engine and localUserId
            // are set.
            @Override
            public void onSessionStart() {
                if (aiAsrEngine != null && localUserId != null) {
                    aiAsrEngine.toggleResultListener(localUserId, "stop", (AudioCapture.AsrResultListener) VisMedActivity.this);
                }
            }

            @Override
            public void onSessionEnd() {
                if (aiAsrEngine != null && localUserId != null) {
                    aiAsrEngine.toggleResultListener(localUserId, "start", (AudioCapture.AsrResultListener) VisMedActivity.this);
                }
            }
        });
        // The scene is queried only after aiOverlay is assigned, so the notifySizeChanged callback
        // can update the button visibility.
        queryMeetingScene();
    }


    /**
     * Register receivers that handle HDMI-in status changes.
     */


    private void registerHdmiReceiver() {
        hdmiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "on" and "off" change the extra-camera state; a missing or different status
                // extra is ignored.
                if ("android.action.HDMI_IN_PLUG_CHANGE".equals(intent.getAction())) {
                    String status = intent.getStringExtra("status");
                    if ("on".equals(status)) {
                        Log.d("HDMI_IN", "HDMI IN 已插入");
                        // The extra camera is always announced with the size and rate in
                        // cameraResolution (width, height, frame rate, 1280x720 at 30 by default),
                        // so that array must be filled before this receiver fires.
                        WySdk.getInstance().setHasExtraCamera(true, cameraResolution[0], cameraResolution[1], cameraResolution[2]);
                    } else if ("off".equals(status)) {
                        Log.d("HDMI_IN", "HDMI IN 已拔出");
                        WySdk.getInstance().setHasExtraCamera(false, cameraResolution[0], cameraResolution[1], cameraResolution[2]);
                    }
                }
            }
        };


        IntentFilter intentFilter = new IntentFilter("android.action.HDMI_IN_PLUG_CHANGE");
        registerReceiver(hdmiReceiver, intentFilter);

        // The sysfs status file is read once after the receiver is registered, so HDMI-in that was
        // already plugged in before start is reported; only the exact text "connected" counts as
        // present, and any other value reports no extra camera.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/video4linux/video20/device/hdmirx/hdmirx/status"));
            String line = reader.readLine();
            if (line != null) {
                String status = line.trim();
                Log.d("xxx HDMI_IN", "HDMI IN status: " + status);
                WySdk.getInstance().setHasExtraCamera(status.equals("connected"), cameraResolution[0], cameraResolution[1], cameraResolution[2]);
            }
        } catch (IOException e) {
            Log.e("xxx HDMI_IN", "Failed to read HDMI IN status from /sys/class/video4linux/video20/device/hdmirx/hdmirx/status", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("xxx HDMI_IN", "Failed to close reader", e);
                }
            }
        }
    }

    /**
     * Runs one scan of USB drivers and cameras for devices attached before start, then registers
     * receivers for attach, detach and permission results; the receivers are kept in fields.
     */
    private void registerUsbReceivers() {
        // 首次枚举
        scanUsbDrivers();
        updateUsbCamera();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Attach or detach broadcasts without a device extra are dropped.
                if (device == null) {
                    return;
                }

                // This vendor and product pair sends the event to scanUsbDrivers instead of the
                // camera path; any other device is only acted on when it has a video interface,
                // and everything else is ignored.
                if (device.getVendorId() == 0x1A86 && device.getProductId() == 0x7523) {
                    scanUsbDrivers();
                } else if (hasVideoInterface(device)) {
                    updateUsbCamera();
                }
            }
        };


        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(broadcastReceiver, filter);


        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.brasalio.USB_PERMISSION".equals(intent.getAction())) {
                    // The pending flag is cleared on every permission result, granted or not, so a
                    // new request can be made; only a refusal shows a toast.
                    usbPermissionPending = false;
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Toast.makeText(VisMedActivity.this, "权限被拒绝", 0).show();
                    }
                }
            }
        };
        registerReceiver(usbPermissionReceiver, new IntentFilter("com.brasalio.USB_PERMISSION"));
    }


}
