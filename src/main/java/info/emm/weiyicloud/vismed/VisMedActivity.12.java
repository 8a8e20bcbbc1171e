package info.emm.weiyicloud.vismed;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import app.meeting.MeetingDocs;
import app.meeting.MeetingManager;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import audio.AudioRouteManager;

import soltevex.DialogUtil;

import callback.ChannelListener;
import callback.SurfaceMenuListener;

import audio.AudioCapture;
import dialog.CustomDialog;
import thumbnail.ThumbnailAdapter;
import userlist.UserListAdapter;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.widget.WySurface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisMedActivity extends AppCompatActivity implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener, CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener, AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {

    String deviceId;
    String localUserId;

    private RelativeLayout mainVideoContainer;
    private boolean cameraReady;
    ConcurrentHashMap<String, DeviceControlBean> deviceControlMap;

    private TextView audioButton;
    private ImageView cameraButton;
    // 熄屏遮罩
    private View contentView;
    private CustomDialog sameJoinDialog;
    UserListAdapter<RemoteUser> remoteUserList;
    private String roomId;
    private String roomTitle;
    private String displayName;
    private TextView titleText;
    private ImageView moreButton;
    private ImageView switchButton;
    private boolean meetingEnded;

    // 本地分辨率数组，传给 creatLocalVideoStream(width, height, fps)
    public int[] localStreamResolution = {1280, 720, 30};
    // 摄像头分辨率数组，用于远程控制坐标换算
    public int[] cameraResolution = {1280, 720, 30};

    public int[] streamSize={1280, 720,30};
    // Surface 列表
    private List<WySurface> surfaces = new ArrayList<>();

    // 布局模式
    private int layoutMode2 = 0;
    // 当前互动的设备 ID
    private String interactDeviceId = "";
    private String interactCache = "";
    // 缩略图适配器
    private ThumbnailAdapter thumbnailAdapter;

    // 悬浮窗容器
    private ViewGroup floatContainer;
    private FloatView floatView;


    private static final int MAX_UI_THUMBNAIL_COUNT = 10;

    // 缩放档位
    private final float[] zoomInSteps;
    private final float[] zoomOutScales;
    private int sendCount;
    private int exposureLevel;

    private boolean inPipMode;

    @Override
    public void openFile(final int host, final String localFileName,boolean openFile,final int userType,final String UserName,final String deviceID,final String groupID,final String fileName,final String downloadingStatus) {
        runOnUiThread(new OpenFileTask(this,openFile,host,localFileName,userType,UserName,deviceID,groupID,fileName,downloadingStatus));
    }

    @Override
    public void openWhitePaid(final int sceneOption, final int sceneVar,final boolean isOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAuxiliarySceneChange(sceneOption,sceneVar,isOpen);
            }
        });
    }

    @Override
    public void pauseVideo(final String deviceId,final boolean pause) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // pauseCamera toggles, so it is called only when the requested state differs from
                // the current one.
                if (pause != WySdk.getInstance().isCameraPaused(deviceId)) {
                    WySdk.getInstance().pauseCamera(deviceId);
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.setVideoPauseStatus(pause);
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void publishVideo(final boolean enable, final String deviceId, final String userid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    WySdk.getInstance().watchSelfAdd(deviceId,userid);
                    WySdk.getInstance().publishVideo(deviceId);
                }else{
                    WySdk.getInstance().watchSelfRemove(deviceId,userid);
                }
            }
        });
    }

    @Override
    public void publishVideoFailed(final String deviceId,final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only devices whose id starts with "rtmptt" are torn down on failure; failures on
                // other devices are ignored here.
                if (deviceId.startsWith("rtmptt")) {
                    removeSurfaceByDevice(deviceId);
                    MeetingManager.getInstance().removeDevice(deviceId);
                    publishVideo(false, deviceId, localUserId);
                    remoteUserList.notifyDataSetChanged();
                    showTip(reason);
                }
            }
        });

    }

    @Override
    public void refreshFile(final String userId, final String webUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MeetingDocs.getInstance().refresh(userId, webUrl);
            }
        });
     }

    @Override
    public void remoteVideoControl(JSONObject jsmsg) {
        try {
            String controlType = jsmsg.getString("type");
            String deviceId = jsmsg.getString("videoDeviceId");
            // An "init" message carries no command, so it returns before the device lookup.
            if (controlType.equals("init")){
                return;
            }
            DeviceControlBean deviceControlBean = deviceControlMap.get(deviceId);
            // Input is ignored unless the device's serial control has been started.
            if (deviceControlBean == null||!deviceControlBean.started){
                return;
            }

            UsbSerialPort port = deviceControlBean.port;

            JSONArray cmdArray = jsmsg.getJSONArray("cmd");
            byte[] cmd = new byte[cmdArray.length()];
            for (int i = 0; i < cmdArray.length(); i++) {
                String numString = cmdArray.getString(i);
                // Integer.decode accepts decimal, "0x" hex or leading-zero octal text. Any value
                // outside 0..255 drops the whole message, so a partly valid command is never sent.
                int num = Integer.decode(numString);
                if (num < 0 || num > 255) {
                    return;
                }
                cmd[i] = (byte) (num & 0xFF);
            }

            // Key events are passed to the port byte for byte from "cmd"; only mouse events are
            // rebuilt here.
            if (controlType.equals("keyEvent")) {
                writeAsync(port, cmd);
                return;
            }
            if (!controlType.equals("mouseEvent")) return;
            String mouseType = jsmsg.getString("mouseType");
            String devicePositionType = jsmsg.getString("positionType");
            int mouseCode = Integer.decode(jsmsg.getString("currentMouseCode")) & 0xFF;
            int evtX = jsmsg.getInt("dx");
            int evtY = jsmsg.getInt("dy");
            float videoDisplayWidth = (float) jsmsg.getDouble("videoWidth");
            int absTouchMaxX = cameraResolution[0];  // 视频实际宽（如1280）
            int absTouchMaxY = cameraResolution[1];   // 视频实际高（如720）


            // Ratio of camera pixels to displayed pixels. With a 1280 wide camera shown 640 wide,
            // scaleX is 2 and dx 100 maps to 200. A videoWidth of 0 gives an infinite scale, which
            // the clamp below pins to the edge.
            float scaleX = (float) absTouchMaxX / videoDisplayWidth;

            float mapX = (evtX * scaleX);
            // Y uses the X scale too, so both axes are scaled by the ratio of camera width to
            // displayed width; this assumes the display keeps the camera's aspect ratio.
            float mapY = (evtY * scaleX);

            // 转换到目标控制系统坐标
            int touchX = (int) Math.floor((mapX * 4096F) / absTouchMaxX);
            int touchY = (int) Math.floor((mapY * 4096F) / absTouchMaxY);

            // Clamps to 0..0xFFF so each coordinate fits in 12 bits and the high byte stays within
            // 0..15.
            touchX = Math.max(0, Math.min(0xFFF, touchX));
            touchY = Math.max(0, Math.min(0xFFF, touchY));


            // Splits each coordinate into high and low bytes; the frame sends the low byte first.
            int touchX_H = (touchX >> 8) & 0xFF;
            int touchX_L = touchX & 0xFF;
            int touchY_H = (touchY >> 8) & 0xFF;
            int touchY_L = touchY & 0xFF;



            if (mouseType.equals("mouseMove")) {
                if (devicePositionType.equals("absolute_0")) {
                    // Absolute pointer frame: buttons in mouseCode, then X and Y as little-endian
                    // 12-bit values, wheel byte 0; the last byte is the low 8 bits of 271 plus
                    // every variable byte, so changing any byte means recomputing it.
                    byte[] moveCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    writeAsync(port, moveCmd);
                } else if (devicePositionType.equals("relative_1") || devicePositionType.equals("relative_2")) {
                    int mode = devicePositionType.equals("relative_2") ? 2 : 1;
                    // Relative moves are sent per axis and only when the delta on that axis is
                    // nonzero.
                    if (evtX != 0){
                        sendRelativeXTouch(deviceControlBean, port, scaleX, evtX, evtY, (byte) mouseCode, mode);
                    }
                    if (evtY != 0) {
                        sendRelativeYTouch(deviceControlBean, port, scaleX, evtX, evtY, (byte) mouseCode, mode);
                    }
                }
            }else if (mouseType.equals("mouseDown") || mouseType.equals("mouseUp")){
                if (devicePositionType.equals("absolute_0")) {
                    // In absolute mode, any event other than mouseDown is sent with button code 0,
                    // which releases the button.
                    if (!mouseType.equals("mouseDown")){
                        mouseCode = 0;
                    }
                    byte[] clickCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    writeAsync(port, clickCmd);
                } else {
                    writeAsync(port, cmd);
                }

            }else if (mouseType.equals("mouseWheel")){
                if (devicePositionType.equals("absolute_0")) {
                    // The wheel delta goes in the byte that the other absolute frames fill with 0,
                    // so it is also added into the checksum.
                    int delta = Integer.decode(jsmsg.getString("delta")) & 0xFF;
                    int checksum = (271 + delta + touchY_H + touchY_L + touchX_H + touchX_L + mouseCode) & 0xFF;
                    byte[] clickCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, (byte) delta, /* checksum */ (byte) checksum};
                    writeAsync(port, clickCmd);
                } else {
                    writeAsync(port, cmd);
                }

            }else if (mouseType.equals("dblClick")){
                if (devicePositionType.equals("absolute_0")) {
                    byte[] clickCmd  = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    byte[] upCmd  = new byte[]{87, -85, 0, 4, 7, 2, 0, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + 0 + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    // A double click is sent as press, release, press, release. Writes go out in
                    // call order, so the sequence must not be reordered.
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                } else {
                    // In relative mode the click frames carry fixed bytes with a precomputed last
                    // byte; the press and release frames differ only in the button byte and in
                    // that last byte.
                    byte[] clickCmd = new byte[]{87, -85, 0, 5, 5, 1, 1, 0, 0, 0, 14};
                    byte[] upCmd = new byte[]{87, -85, 0, 5, 5, 1, 0, 0 , 0, 0, 13};
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                }

            }else if (mouseType.equals("click")){
                if (devicePositionType.equals("absolute_0")) {
                    byte[] clickCmd = new byte[]{87, -85, 0, 4, 7, 2, (byte) mouseCode, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + mouseCode + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    byte[] upCmd = new byte[]{87, -85, 0, 4, 7, 2, 0, (byte) touchX_L, (byte) touchX_H, (byte) touchY_L, (byte) touchY_H, 0, /* checksum */ (byte) (0xFF & (271 + 0 + touchX_L + touchX_H + touchY_L + touchY_H + 0))};
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                } else {
                    byte[] clickCmd = new byte[]{87, -85, 0, 5, 5, 1, 1, 0, 0, 0, 14};
                    byte[] upCmd = new byte[]{87, -85, 0, 5, 5, 1, 0, 0 , 0, 0, 13};
                    writeAsync(port, clickCmd);
                    writeAsync(port, upCmd);
                }

            }else if (mouseType.equals("mouseEnter")){
                String processType = jsmsg.optString("process");
                if ("initMousePosition".equals(processType)){
                    //   reset to (0,0)
                    int maxRelativeValue = 127;
                    int requiredCycles = Math.max((int) Math.ceil((double) absTouchMaxY / maxRelativeValue),
                            (int) Math.ceil((double) absTouchMaxX / maxRelativeValue));
                    byte[] resetCmd = new byte[]{87, -85, 0, 5, 5, 1, 0, (byte) (-127), (byte) (-127), 0, 15};
                    for (int i = 0; i < requiredCycles; i++) {
                        writeAsync(port, resetCmd);
                    }
                    // In relative_2 mode the target is halved, matching the mode value of 2 passed
                    // to the per-axis senders.
                    if (devicePositionType.equals("relative_2")) {
                        mapX /= 2;
                        mapY /= 2;
                    }
                    // Starts relative tracking from the entered position; the last-sent values
                    // restart at 0 because the pointer has just been reset to the origin.
                    deviceControlBean.relativeX = mapX;
                    deviceControlBean.relativeY = mapY;
                    deviceControlBean.lastRelativeX = 0;
                    deviceControlBean.lastRelativeY = 0;
                    int moveXAbsolute = Math.round(mapX);
                    int moveYAbsolute = Math.round(mapY);
                    String initMsg = "mouseEnter init target=(" + evtX + "," + evtY + ") scaled=(" + mapX + ","
                            + mapY + ") screen=(" + absTouchMaxX + "x" + absTouchMaxY + ")";
                    Log.d("UsbRemoteTouch", initMsg);
                    sendRelativeMove(port, moveXAbsolute, moveYAbsolute, (byte) 0);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void removeAllRtmpMosic() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WySurface surface : surfaces) {
                    surface.removeAllRtmpMosic();
                }
            }
        });
    }

    @Override
    public void resetPanTilt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().panTiltCamera(0, 0, 0);
            }
        });
    }
    @Override
    public void sameJoin() {
        // Set before the UI runnable runs, so it is already true while the UI work is still
        // queued.
        meetingEnded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTip(getString(R.string.same_join));
                WySdk.getInstance().clear();
                // In picture-in-picture mode the dialog cannot be interacted with, so the activity
                // closes at once.
                if (inPipMode) {
                    finish();
                } else {
                    final CustomDialog confirmDialog = DialogUtil.showSimplePrompt(VisMedActivity.this, false, "您已在其他设备加入，当前设备已被移出", "移出提示");
                    confirmDialog.setCanCancel(false);
                    sameJoinDialog = confirmDialog;
                    DialogUtil.setListener(new DialogUtil.DialogListener() {
                        @Override
                        public void onConfirm(View v, EditText etContent) {
                            confirmDialog.close();
                            finish();
                        }

                        @Override
                        public void onCancel(View v, EditText etContent) {

                        }
                    });
                }
            }
        });
    }

    @Override
    public void setAudioEnable(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clicking only when the selected state equals the requested enable flag implies
                // that a selected button means audio is off; the click makes the toggle.
                if (enable == audioButton.isSelected()) {
                    audioButton.performClick();
                }
            }
        });
    }

    @Override
    public void setBand(final int band) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().setAntiBandMode(band);
            }
        });
    }

    @Override
    public void setCameraEnable(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts only on a change. The camera is created and opened, or closed and its
                // surface removed, and the surface's mask is refreshed afterwards.
                if (enable != WySdk.getInstance().hasMainCamera()) {
                    LocalUser localUser = WySdk.getInstance().getLocalUser();
                    if (!WySdk.getInstance().hasMainCamera()) {
                        WySdk.getInstance().creatLocalVideoStream(deviceId,  localStreamResolution[0],  localStreamResolution[1],  localStreamResolution[2]);
                        // When the chairman is syncing another layout, the stream is created but
                        // no local surface is added.
                        if (!WySdk.getInstance().isOtherChaimanSync()) {

                            WySurface surface = createSurfaceIfRoom(localUser, deviceId);
                            if (surface != null) {
                                MeetingManager.getInstance().putSurface(deviceId, surface);
                            }
                        }
                        cameraButton.setSelected(true);
                        WySdk.getInstance().openCamera();
                    } else {
                        removeSurfaceByDevice(deviceId);
                        MeetingManager.getInstance().removeDevice(deviceId);
                        WySdk.getInstance().closeCamera();
                        cameraButton.setSelected(false);
                    }
                    for (WySurface surface : surfaces) {
                        if (surface.getDeviceId().equals(deviceId)) {
                            surface.updateVideoDisabledMask();
                            break;
                        }
                    }
                    remoteUserList.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setCameraExposure(final boolean inrease) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The level changes first and is rolled back if the SDK rejects it, so
                // exposureLevel always holds the last accepted value.
                if (inrease){
                    exposureLevel++;
                    if (!WySdk.getInstance().exposureCamera(exposureLevel)) {
                        exposureLevel--;
                    }
                }else{
                    exposureLevel--;
                    if (!WySdk.getInstance().exposureCamera(exposureLevel)) {
                        exposureLevel++;
                    }
                }

            }
        });
    }

    @Override
    public void setCameraFocus(final int x, final int y, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().focusCamera(x,y,width,height);
            }
        });
    }

    @Override
    public void setCameraLight(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WySdk.getInstance().setCameraLight(enable);
            }
        });
    }

    @Override
    public void setCameraZoom(final int zoom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Zoom 0 resets both the camera and the step index; the later pan speed also
                // depends on this index.
                if (zoom==0){
                    sendCount = 0;
                    WySdk.getInstance().zoomCamera(0f);
                }else if (zoom>0){
                    if (sendCount < 7) {
                        WySdk.getInstance().zoomCamera(zoomInSteps[sendCount++]);
                    }
                }else if (zoom<0){
                    if (sendCount > 0) {
                        WySdk.getInstance().zoomCamera(zoomOutScales[--sendCount]);
                    }
                }

            }
        });
    }

    @Override
    public void setPanTilt(final int left, final int top, final boolean relatively) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pan and tilt distances scale with the current zoom step, so at zoom step 0 they
                // are 0 and the camera does not move. The mode is 1 when the move is relative and
                // 2 otherwise.
                WySdk.getInstance().panTiltCamera(relatively?1:2, 10 * left * sendCount, 10 * top * sendCount);
            }
        });
    }

    @Override
    public void setScreenOff(final boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentView.setVisibility(on?View.VISIBLE:View.GONE);
            }
        });
    }

    @Override
    public void setVolume(final int volume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (volume>0){
                    AudioRouteManager.getInstance().raiseVolume(VisMedActivity.this);
                }else if (volume<0){
                    AudioRouteManager.getInstance().lowerVolume(VisMedActivity.this);
                }else{
                    AudioRouteManager.getInstance().muteVolume((Context) VisMedActivity.this);
                }
            }
        });
    }

    @Override
    public void showConnectionError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTip(msg);
            }
        });
    }

    @Override
    public void startInteract(final String userid,final String socketId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The target is recorded even when the layout is not mode 0, so it is still known
                // after an early return.
                interactDeviceId = socketId;
                interactCache = userid;
                if (layoutMode2 != 0) {
                    return;
                }
                if (surfaces.size() > 0 && surfaces.get(0).getDeviceId().equals(socketId)) {
                    updateMarkButton();
                }else{
                    //查询位置
                    int m = 0;
                    for (int i = 0; i < surfaces.size(); i++) {
                        if (surfaces.get(i).getDeviceId().equals(socketId)) {
                            m = i;
                            break;
                        }
                    }
                    // m is 0 when the device is either already in the main view or not found; only
                    // a found thumbnail at index 1 or higher triggers the swap.
                    if (m!=0) {
                        if (floatView != null&&floatView.getVisibility()==View.VISIBLE){
                            floatContainer.removeAllViews();
                        }
                        // 重置主 surface 的缩放
                        surfaces.get(0).resetScale();
                        // 将主 surface 移出主画面容器
                        mainVideoContainer.removeView(surfaces.get(0));

                        // 如果选中项原来有父容器，先移除
                        ViewGroup parent = (ViewGroup) surfaces.get(m).getParent();
                        if (parent != null) {
                            parent.removeView(surfaces.get(m));
                        }
                        // The new main surface gets Z order 0 and the one moving to the thumbnails
                        // gets 1. Thumbnail item m - 1 is refreshed because item 0 of the adapter
                        // maps to surfaces index 1.
                        surfaces.get(0).setZOrder(1);
                        surfaces.get(m).setZOrder(0);
                        Collections.swap(surfaces, 0, m);

                        RelativeLayout.LayoutParams params01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        mainVideoContainer.addView(surfaces.get(0), params01);
                        thumbnailAdapter.notifyItemChanged(m - 1);
                        // The main surface requests resolution preference -1 and the thumbnail
                        // requests 2.
                        applyWishResolution(surfaces.get(0), -1);
                        applyWishResolution(surfaces.get(m), 2);
                        updateMarkButton();
                        refreshPreview();
                    } else if (WySdk.getInstance().hasChairmanControl()) {
                        for (RemoteUser remoteUser : remoteUserList.getItems()) {
                            if (remoteUser.getUserId().equals(userid)) {
                                // The limit is the smaller of the UI cap and the SDK's surface
                                // maximum. The check uses ">", so a surface can still be added
                                // when the count already equals the limit.
                                if (surfaces.size() > Math.min(MAX_UI_THUMBNAIL_COUNT, WySdk.getInstance().getMaxVideoSurface())) {
                                    showTip(getString(R.string.exceed_the_limit));
                                } else if (MeetingManager.getInstance().isLocalDevice(socketId)) {
                                    LocalUser localUser = WySdk.getInstance().getLocalUser();
                                    WySurface surface = createSurface(0, 0, localUser, socketId);
                                    if (surface != null) {
                                        MeetingManager.getInstance().putSurface(socketId, surface);
                                    }
                                } else {
                                    WySurface surface = createSurface(0, 0, remoteUser, socketId);
                                    if (surface != null) {
                                        WyStreamBean videoStream = remoteUser.getRemoteVideoMap().get(socketId);
                                        // The stream may be missing; the flag is then skipped, but
                                        // subscribeVideo is still called with null.
                                        if (videoStream!=null){
                                            videoStream.setHasSurface(true);
                                        }
                                        WySdk.getInstance().subscribeVideo(surface, videoStream);
                                        WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), socketId);
                                        remoteUserList.notifyDataSetChanged();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    public void synRaiseHand(boolean enable) {
    }

}
