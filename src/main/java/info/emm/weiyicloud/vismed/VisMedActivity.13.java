package info.emm.weiyicloud.vismed;

import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.meeting.MeetingManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import adapter.BaseListAdapter;
import audioroute.AudioRouteManager;

import audio.AudioCapture;

import thumbnail.ThumbnailAdapter;

import callback.ChannelListener;
import callback.SurfaceMenuListener;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.vismed.view.FloatView;
import info.emm.weiyicloud.vismed.view.MDTWebView;
import info.emm.weiyicloud.widget.WySurface;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主视频界面
 */
public class VisMedActivity extends AppCompatActivity
        implements WyObserver, MessageObserver, StreamObserver, ChairmanControlListenner, ChannelListener, SurfaceMenuListener,
        CameraCtrlObserver, ConnectionListener, VideoControlObserver, AudioRouteManager.EventListener,
        AudioCapture.AsrSessionListener, AudioCapture.AsrResultListener {
    private int pageIndex;
    private MDTWebView mdtWebView;
    private TextView layoutToggleText;
    private TextView interactButton;
    private LinearLayout toolbarLayout;
    private String meetingId;
    BaseListAdapter<RemoteUser> remoteUserList;
    private String nickName;
    private RelativeLayout fullScreenContainer;
    private ImageView backButton;
    private String meetingPassword;
    private String mdtId;
    private ImageView handIcon;
    private ImageView horizontalNextArrow;
    private ImageView bottomMoreButton;
    private ImageView bottomMoreIndicator;
    private LinearLayout contentLayout3;
    private RelativeLayout mainVideoContainer;
    private ThumbnailAdapter thumbnailAdapter;
    private FloatView floatView;
    private ViewGroup floatContainer;
    WySurface whiteboardSurface;
    public int[] cameraResolution = new int[]{1280, 720, 30};
    public int[] streamSize = new int[]{1280, 720, 30};
    private boolean cameraReady = true;
    private List<WySurface> surfaces = new ArrayList<>();
    private int layoutMode2 = 0;
    private String interactDeviceId = "";
    private String interactCache = "";
    private String shareOwnerId;
    private boolean exiting;
    private ArrayMap<String, UsbSerialDriver> usbDrivers;
    ConcurrentHashMap<String, DeviceControlBean> deviceControlMap;

    @Override
    public void synVideoSurface(List<UserVideosBean> allVideos, String mode) {
        String model = Build.MODEL;
        if (model.equals("Vuzix M400") || model.equals("Vuzix M4000")) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<WySurface> oldSurface = new ArrayList<>(surfaces);
                int mode2 = mode.equals("mainSub") ? 0 : 1;
                // The incremental paths run only when the layout stays in mode 0. A change of
                // mode, or grid mode, always takes the full rebuild.
                if (mode2 == layoutMode2 && layoutMode2 == 0) { //1x3模式
                    if (oldSurface.size() == allVideos.size()) { //可能只是位置变化
                        List<Integer> changeList = new ArrayList<>();
                        // Counts positions whose device id differs. The loop stops once three are
                        // seen, since only zero or exactly two can be handled here.
                        for (int i = 0; i < oldSurface.size(); i++) {
                            if (!oldSurface.get(i).getDeviceId().equals(allVideos.get(i).getVideoDeviceId()))
                                changeList.add(i);
                            if (changeList.size() > 2) break;
                        }
                        if (changeList.size() == 0) {
                            return;
                        } else if (changeList.size() == 2 && oldSurface.get(changeList.get(0)).getDeviceId().equals(allVideos.get(changeList.get(1)).getVideoDeviceId())
                                && oldSurface.get(changeList.get(1)).getDeviceId().equals(allVideos.get(changeList.get(0)).getVideoDeviceId())) { //要交换了
                            // Index 0 is the main window, so thumbnail adapter positions are list
                            // index minus one. changeList is in ascending order, so a first entry
                            // above zero means both entries are thumbnails.
                            if (changeList.get(0) > 0) { //交换两个缩略图
                                Collections.swap(surfaces, changeList.get(0), changeList.get(1));
                                thumbnailAdapter.notifyItemChanged(changeList.get(0) - 1);
                            } else { //交换主窗口和缩略图
                                // The surface leaving the main window may also sit in the float
                                // container. That container is emptied before the views change
                                // parents.
                                if (floatView != null && floatView.getVisibility() == View.VISIBLE) {
                                    floatContainer.removeAllViews();
                                }
                                mainVideoContainer.removeView(surfaces.get(0));
                                // A view can have only one parent. The thumbnail surface is
                                // detached before it is added to mainVideoContainer.
                                ViewGroup parent = (ViewGroup) surfaces.get(changeList.get(1)).getParent();
                                if (parent != null) {
                                    parent.removeView(surfaces.get(changeList.get(1)));
                                }
                                // Z order is set before the swap, while index 0 is still the old
                                // main surface. The surface going to the thumbnail gets 1 and the
                                // one going to the main window gets 0.
                                surfaces.get(0).setZOrder(1);
                                surfaces.get(changeList.get(1)).setZOrder(0);

                                Collections.swap(surfaces, 0, changeList.get(1));
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                mainVideoContainer.addView(surfaces.get(0), lp);
                                // After the swap, index 0 is the new main surface and gets
                                // resolution hint -1. The demoted surface gets hint 2.
                                applyWishResolution(surfaces.get(0), -1);
                                applyWishResolution(surfaces.get(changeList.get(1)), 2);
                            }
                            refreshPreview();
                            // Both the thumbnail case and the main case refresh the second swapped
                            // slot; its adapter position is changeList[1] - 1.
                            thumbnailAdapter.notifyItemChanged(changeList.get(1) - 1);
                            updateMarkButton();
                            return;
                        }
                    } else if (oldSurface.size() > allVideos.size() && oldSurface.size() - allVideos.size() == 1) { //可能空出一格
                        boolean INeedARemove = true;
                        int spaceIndex = -1;
                        for (int i = 0; i < allVideos.size(); i++) {
                            if (!oldSurface.get(i).getDeviceId().equals(allVideos.get(i).getVideoDeviceId())) {
                                if (spaceIndex == -1) {
                                    spaceIndex = i;
                                }
                                // At a mismatch, the new entry must be the old entry shifted down
                                // by one. If it is not, the change is more than a single removal
                                // and the full rebuild runs.
                                if (!oldSurface.get(i + 1).getDeviceId().equals(allVideos.get(i).getVideoDeviceId())) {
                                    INeedARemove = false;
                                    break;
                                }
                            }
                        }
                        if (INeedARemove) {
                            // No mismatch in the shared prefix means the old last entry was
                            // dropped. For example, old [A,B,C] and new [A,B] gives spaceIndex 2.
                            if (spaceIndex == -1) spaceIndex = allVideos.size();
                            // A local camera is stopped, while a remote stream is unsubscribed and
                            // its hasSurface flag cleared. In both cases the surface is then
                            // removed.
                            if (MeetingManager.getInstance().isLocalVideo(surfaces.get(spaceIndex).getDeviceId())) {
                                MeetingManager.getInstance().stopLocalVideo(surfaces.get(spaceIndex).getDeviceId());
                                removeSurface(spaceIndex);
                                refreshPreview();
                            } else {
                                // Surfaces of view type 2 are not removed here; focusFirstShare is
                                // called instead. The full rebuild treats view type 2 the same
                                // way.
                                if (surfaces.get(spaceIndex).getViewType() == 2) {
                                    focusFirstShare();
                                } else {
                                    WyStreamBean bean = ((RemoteUser) surfaces.get(spaceIndex).getUser()).getRemoteVideoMap().get(surfaces.get(spaceIndex).getDeviceId());
                                    if (bean != null) {
                                        MeetingManager.getInstance().unsubscribeStream(bean);
                                        bean.setHasSurface(false);
                                    }
                                    removeSurface(spaceIndex);
                                    refreshPreview();
                                }
                            }
                            remoteUserList.notifyDataSetChanged();
                            return;
                        }
                    } else if (oldSurface.size() < allVideos.size() && allVideos.size() - oldSurface.size() == 1) { //有条件添加一路视频
                        boolean INeedAdd = true;
                        int result; //如果是插队到第一个，就按空格子来算，从后往前匹配，若匹配上，就是0
                        //从空格子往后匹配
                        for (int i = 0; i < oldSurface.size(); i++) {
                            if (!allVideos.get(i).getVideoDeviceId().equals(oldSurface.get(i).getDeviceId())) {
                                INeedAdd = false;
                                break;
                            }
                        }
                        result = oldSurface.size();
                        //然后从后往前匹配
                        if (!INeedAdd) {
                            INeedAdd = true;
                            // Second check: the old list equals the new list shifted by one, with
                            // the new entry at position 0. Such an insert at 0 is accepted only
                            // when it is the whiteboard; other inserts at 0 take the full rebuild.
                            for (int i = 0; i < oldSurface.size(); i++) {
                                if (!allVideos.get(i + 1).getVideoDeviceId().equals(oldSurface.get(i).getDeviceId())) {
                                    INeedAdd = false;
                                    break;
                                }
                            }
                            if (INeedAdd && !allVideos.get(0).getType().equals("whiteboard")) {
                                INeedAdd = false;
                            }
                            result = 0;
                        }
                        if (INeedAdd) {
                            UserVideosBean userVideosBean = allVideos.get(result);
                            // A whiteboard is placed with insertMainSurface. A remote video is
                            // subscribed, if its stream exists, and published. A local video is
                            // bound to the camera.
                            if (userVideosBean.getType().equals("whiteboard")) {
                                insertMainSurface(result);
                            } else if (!MeetingManager.getInstance().isLocalVideo(userVideosBean.getVideoDeviceId())) {
                                for (RemoteUser remoteUser : remoteUserList.getItems()) {
                                    if (remoteUser.getUserId().equals(userVideosBean.getUserId())) {
                                        WyStreamBean bean = remoteUser.getRemoteVideoMap().get(userVideosBean.getVideoDeviceId());
                                        // createSurfaceIfRoom may return null. In that case
                                        // nothing is subscribed, published or flagged.
                                        WySurface wySurface = createSurfaceIfRoom(remoteUser, userVideosBean.getVideoDeviceId());
                                        if (wySurface != null) {
                                            if (bean != null && bean.getRemoteStream() != null) {
                                                WySdk.getInstance().subscribeVideo(wySurface, bean);
                                            }
                                            WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), userVideosBean.getVideoDeviceId());
                                            if (bean != null) bean.setHasSurface(true);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                LocalUser localUser = WySdk.getInstance().getLocalUser();
                                WySurface wySurface = createSurfaceIfRoom(localUser, userVideosBean.getVideoDeviceId());
                                if (wySurface != null) {
                                    MeetingManager.getInstance().bindLocalVideo(userVideosBean.getVideoDeviceId(), wySurface);
                                }
                            }
                            // The "more" indicators appear once there are more than five surfaces.
                            // Which pair is shown depends on the orientation of contentLayout3.
                            if (contentLayout3.getOrientation() == LinearLayout.VERTICAL) {
                                if (surfaces.size() > 5) {
                                    bottomMoreButton.setVisibility(View.VISIBLE);
                                    bottomMoreIndicator.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (surfaces.size() > 5) {
                                    handIcon.setVisibility(View.VISIBLE);
                                    horizontalNextArrow.setVisibility(View.VISIBLE);
                                }
                            }
                            remoteUserList.notifyDataSetChanged();
                            updateMarkButton();
                            return;
                        }
                    }
                }
                // Full rebuild. Existing surfaces are reused by device id and kept in the order of
                // allVideos. Missing ones are created, and a whiteboard entry reuses the single
                // whiteboardSurface.
                List<WySurface> tempSurface = new ArrayList<>();
                for (UserVideosBean userVideosBean : allVideos) {
                    boolean find = false;
                    for (WySurface wySurface : oldSurface) {
                        if (wySurface.getDeviceId().equals(userVideosBean.getVideoDeviceId())) {
                            tempSurface.add(wySurface);
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        if (userVideosBean.getType().equals("whiteboard")) {
                            tempSurface.add(whiteboardSurface);
                        } else if (MeetingManager.getInstance().isLocalVideo(userVideosBean.getVideoDeviceId())) {
                            LocalUser localUser = WySdk.getInstance().getLocalUser();
                            // When no surface can be created, the entry is left out of
                            // tempSurface. surfaces can then end up shorter than allVideos.
                            WySurface wySurface = createSurfaceIfRoom(localUser, userVideosBean.getVideoDeviceId());
                            if (wySurface != null) {
                                MeetingManager.getInstance().bindLocalVideo(userVideosBean.getVideoDeviceId(), wySurface);
                                tempSurface.add(wySurface);
                            }
                        } else {
                            for (RemoteUser remoteUser : remoteUserList.getItems()) {
                                if (remoteUser.getUserId().equals(userVideosBean.getUserId())) {
                                    WyStreamBean bean = remoteUser.getRemoteVideoMap().get(userVideosBean.getVideoDeviceId());
                                    WySurface wySurface = createSurfaceIfRoom(remoteUser, userVideosBean.getVideoDeviceId());
                                    if (wySurface != null) {
                                        if (bean != null && bean.getRemoteStream() != null) {
                                            WySdk.getInstance().subscribeVideo(wySurface, bean);
                                        }
                                        WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), userVideosBean.getVideoDeviceId());
                                        if (bean != null) bean.setHasSurface(true);
                                        tempSurface.add(wySurface);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Surfaces not kept have their local camera stopped or their remote stream
                // unsubscribed before the view is removed. View type 2 surfaces are skipped with
                // continue, so they are not removed here.
                for (WySurface wySurface : oldSurface) {
                    if (!tempSurface.contains(wySurface)) {
                        if (wySurface.getViewType() == 2) {
                            focusFirstShare();
                            continue;
                        }
                        if (MeetingManager.getInstance().isLocalVideo(wySurface.getDeviceId())) {
                            MeetingManager.getInstance().stopLocalVideo(wySurface.getDeviceId());
                        } else {
                            WyStreamBean bean = ((RemoteUser) wySurface.getUser()).getRemoteVideoMap().get(wySurface.getDeviceId());
                            if (bean != null) {
                                MeetingManager.getInstance().unsubscribeStream(bean);
                                bean.setHasSurface(false);
                            }
                        }
                        removeSurfaceByDevice(wySurface.getDeviceId());
                    }
                }
                remoteUserList.notifyDataSetChanged();
                // surfaces is replaced only after the old views are released. This keeps the
                // removal loop working on the old order.
                surfaces.clear();
                surfaces.addAll(tempSurface);
                // Staying in grid mode only relayouts, re-adding the whiteboard if it has no
                // parent. Otherwise the mode is stored, the toggle text and selection are updated,
                // and everything is laid out again.
                if (mode2 == layoutMode2 && mode2 == 1) { //3x6模式
                    if (tempSurface.contains(whiteboardSurface) && whiteboardSurface.getParent() == null) {
                        fullScreenContainer.addView(whiteboardSurface);
                    }
                    relayoutSurfaces();
                } else {
                    layoutMode2 = mode.equals("mainSub") ? 0 : 1;
                    if (layoutMode2 == 1) {
                        layoutToggleText.setText(R.string.vis_more_layout);
                        layoutToggleText.setSelected(true);
                    } else {
                        layoutToggleText.setText(R.string.vis_more_layout_ext);
                        layoutToggleText.setSelected(false);
                    }
                    layoutVideos();
                }
                refreshPreview();
            }
        });

    }


    @Override
    public void syncInteract(String userId, String deviceId, boolean isApply) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new apply switches off remark mode if it is active. The device and user are
                // then stored for updateMarkButton.
                if (isApply && interactButton.isSelected()) {
                    clearRemarkMode();
                }
                interactDeviceId = deviceId;
                interactCache = userId;
                updateMarkButton();
            }
        });
    }

    @Override
    public void syncMdt(String data) {
        // Unlike the other callbacks, this call is not posted to the UI thread.
        mdtWebView.sendSyncMdt(data);
    }

    @Override
    public void updateUserInfo(String dataType, RemoteUser remoteUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("join".equals(dataType)) {
                    showTip(getString(R.string.join_the_meeting, remoteUser.getNickName()));
                    addRemoteUser(remoteUser);
                }
                // Loops over a copy, because removeSurfaceByDevice may change surfaces during the
                // loop.
                List<WySurface> tmp = new ArrayList<>(surfaces);
                for (WySurface wySurface : tmp) {
                    if (wySurface.getUser() == null || !wySurface.getUser().getUserId().equals(remoteUser.getUserId()))
                        continue;
                    if (wySurface.getViewType() == 2) continue;
                    wySurface.updateProperties();
                    wySurface.updateDrawVideoMarkStatus();
                    List<CameraBean> cameraVideos = remoteUser.getCamerasForName();
                    // A remote surface stays only while its device is still among the user's named
                    // cameras. Otherwise it is removed and the stream's hasSurface flag is
                    // cleared.
                    if (remoteUser.hasCamera() && cameraVideos != null) {
                        if (cameraVideos.contains(new CameraBean(wySurface.getDeviceId()))) {
                            continue;
                        }
                        removeSurfaceByDevice(wySurface.getDeviceId());
                        WyStreamBean bean = remoteUser.getRemoteVideoMap().get(wySurface.getDeviceId());
                        if (bean != null) bean.setHasSurface(false);
                    } else {
                        removeSurfaceByDevice(wySurface.getDeviceId());
                        WyStreamBean bean = remoteUser.getRemoteVideoMap().get(wySurface.getDeviceId());
                        if (bean != null) bean.setHasSurface(false);
                    }
                }
                for (WySurface wySurface : surfaces) {
                    // A chairman update pushes its properties to every surface, not only that
                    // user's. This happens before the user-id filter.
                    if (remoteUser.isChainMan()) wySurface.updateProperties(remoteUser.getProperties());
                    if (wySurface.getUser() == null || !wySurface.getUser().getUserId().equals(remoteUser.getUserId()))
                        continue;
                    if (remoteUser.isChainMan() || remoteUser.isSpeaker())
                        wySurface.showRoleIcon(true);
                    else wySurface.showRoleIcon(false);
                    List<CameraBean> cameraBeanList = remoteUser.getCamerasForName();
                    if (cameraBeanList == null) continue;
                    for (int i = 0; i < cameraBeanList.size(); i++) {
                        if (cameraBeanList.get(i).getVideoDeviceId().equals(wySurface.getDeviceId())) {
                            wySurface.setVideoPauseStatus(cameraBeanList.get(i).isPaused());
                            // The first camera in the list shows the user's nickname. Other
                            // cameras show their own camera name.
                            wySurface.setName(i == 0 ? remoteUser.getNickName() : cameraBeanList.get(i).getCameraName());
                            break;
                        }
                    }
                }
                remoteUserList.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void userShare(String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareOwnerId = userId;
                // An empty or null id only records that no one is sharing. A set id stops the
                // local screen share unless MeetingManager reports that user as sharing.
                if (!TextUtils.isEmpty(userId)) {
                    if (!MeetingManager.getInstance().isSharingScreen(userId)) {
                        stopScreenShare();
                    }
                }
            }
        });
    }

    @Override
    public void videoControl(String initiatorUserId, String executorDeviceId, boolean isControl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceControlBean controlBean = deviceControlMap.get(executorDeviceId);
                if (controlBean == null) return;
                // Taking control opens the USB port only on the first start. A change of
                // controller keeps the open port.
                if (isControl) {
                    controlBean.controller = initiatorUserId;
                    if (!controlBean.started) {
                        controlBean.started = true;
                        controlBean.port = openUsbPort(usbDrivers.get(controlBean.getId()));
                    }
                } else {
                    // Releasing control resets the controller, the start flag and the relative
                    // offsets, then closes the port and clears it. A failed close is only logged,
                    // and the port is still set to null.
                    controlBean.controller = "";
                    controlBean.started = false;
                    controlBean.relativeX = 0;
                    controlBean.relativeY = 0;
                    controlBean.lastRelativeX = 0;
                    controlBean.lastRelativeY = 0;
                    if (controlBean.port != null) {
                        try {
                            controlBean.port.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        controlBean.port = null;
                    }
                }
                // The map is saved after every change, whether control is taken or released.
                MeetingManager.getInstance().saveDeviceControlMap(deviceControlMap);
            }
        });

    }

    @Override
    public void videoMark(String category, String forId, String vdid, String type, String filling) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A mark is drawn on a surface matching both device and user. Type "initdef" uses
                // the initial draw; any other type uses the incremental draw.
                boolean findSurface = false;
                for (WySurface wySurface : surfaces) {
                    if (wySurface.getDeviceId().equals(vdid) && wySurface.getUser().getUserId().equals(forId)) {
                        findSurface = true;
                        if (type.equals("initdef")) {
                            wySurface.drawVideoMark0(filling, category);
                        } else {
                            wySurface.drawVideoMark(filling, type, category);
                        }
                        break;
                    }
                }
                // With no surface, the mark data is stored on the owning user, local or remote, so
                // it can be drawn later. An empty category with "cancelAllVideoRemark" clears all
                // marks; a set category keeps that category.
                if (!findSurface) {
                    if (MeetingManager.getInstance().isLocalVideo(vdid)) {
                        final WyUser user = WySdk.getInstance().getLocalUser();
                        if (type.equals("initdef")) {
                            user.addVideoMarkInitData(vdid, category, filling);
                        } else if (type.equals("clearAll")) {
                            user.removeVideoMarkData(category);
                        } else if (type.equals("cancelAllVideoRemark")) {
                            if (category.length() > 0) {
                                user.removeAllVideoMarkDataExclude(category);
                            } else {
                                user.removeAllVideoMarkData();
                            }
                        } else {
                            user.addVideoMarkData(vdid, category, filling);
                        }
                    } else {
                        for (RemoteUser remoteUser : remoteUserList.getItems()) {
                            if (remoteUser.getUserId().equals(forId)) {
                                if (type.equals("initdef")) {
                                    remoteUser.addVideoMarkInitData(vdid, category, filling);
                                } else if (type.equals("clearAll")) {
                                    remoteUser.removeVideoMarkData(category);
                                } else if (type.equals("cancelAllVideoRemark")) {
                                    if (category.length() > 0) {
                                        remoteUser.removeAllVideoMarkDataExclude(category);
                                    } else {
                                        remoteUser.removeAllVideoMarkData();
                                    }
                                } else {
                                    remoteUser.addVideoMarkData(vdid, category, filling);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });

    }

}
