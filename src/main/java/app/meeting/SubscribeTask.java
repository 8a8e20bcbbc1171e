/*
 * Runs one video subscription for a participant's stream bean and renders it onto a target
 * surface. If the bean has no remote stream it stops. If the bean already holds a subscription, it
 * only renders and notifies the room's observer. Otherwise it marks the bean in progress, builds
 * stream options from the surface's wished resolution type, and hands the request to the shared
 * client with a SubscribeCallback that finishes the work asynchronously.
 */
package app.meeting;

import android.util.Log;

import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

import rtc.RemoteStream;
import rtc.StreamOptions;

/**
 * 订阅参会人的视频流并渲染到指定画面,已有订阅时直接复用
 */
class SubscribeTask implements Runnable {

    final RoomSession room;
    final String deviceId;
    final WyStreamBean streamBean;
    final WySurface targetSurface;

    SubscribeTask(RoomSession room, String deviceId, WyStreamBean streamBean, WySurface targetSurface) {
        this.room = room;
        this.deviceId = deviceId;
        this.streamBean = streamBean;
        this.targetSurface = targetSurface;
    }

    @Override
    public void run() {
        Log.i("MuVideo", "subscribeVideo exec deviceId=" + deviceId + " stream=" + (streamBean != null && streamBean.getRemoteStream() != null) + " subscription=" + (streamBean != null && streamBean.getSubscription() != null) + " ready=" + (streamBean != null && streamBean.checkVideo(0)) + " progress=" + (streamBean != null && streamBean.checkVideo(1)) + " success=" + (streamBean != null && streamBean.checkVideo(2)));
        if (streamBean == null || streamBean.getRemoteStream() == null) {
            LogHelper.e("SubTrace", "sub abort no stream deviceId=" + deviceId);
            return;
        }
        if (streamBean.getSubscription() != null) {
            LogHelper.e("SubTrace", "sub reuse deviceId=" + deviceId + " streamId=" + streamBean.getRemoteStream().getId() + " wish=" + targetSurface.getWishResotionType());
            targetSurface.post(() -> renderStream(targetSurface, streamBean));
            if (room.streamObserver != null) {
                room.streamObserver.onVideoAttachSuccuess(targetSurface, streamBean);
            }
            return;
        }
        // State 1 is set before any work so the bean reads as in progress; each failure path below
        // sets it back to 0.
        streamBean.onVideoState(1);
        final RemoteStream rs = streamBean.getRemoteStream();
        StreamOptions options;
        try {
            options = room.getRemoteOption(rs, targetSurface.getWishResotionType());
            // When MeetingManager enables suited resolution, the computed width and height become
            // the bean's target, which SubscribeCallback records as applied on success.
            if (MeetingManager.getInstance().isSuitedResolution()) {
                int[] suited = room.computeSuitedResolution(rs, targetSurface.getWishResotionType());
                streamBean.setTargetResolution(suited[0], suited[1]);
            }
            Log.i("MuVideo", "subscribeVideo options ok deviceId=" + deviceId + " streamId=" + rs.getId() + " wishRes=" + targetSurface.getWishResotionType());
            WyStreamBean.ResolutionSize targetResolution = streamBean.getTargetResolution();
            LogHelper.e("SubTrace", "sub new deviceId=" + deviceId + " streamId=" + rs.getId() + " wish=" + targetSurface.getWishResotionType() + " target=" + (targetResolution == null ? "0" : (targetResolution.width + "x" + targetResolution.height)));
        } catch (Throwable e) {
            LogHelper.e("SubTrace", "sub options fail deviceId=" + deviceId + " " + e.getClass().getSimpleName());
            streamBean.onVideoState(0);
            return;
        }
        // The callback keeps rs, the stream captured here, so a result arriving after the bean's
        // stream has changed can be told apart and stopped.
        SubscribeCallback callback = new SubscribeCallback(this, rs);
        try {
            // ClientHolder builds the client on first use here. The call returns before the
            // result, which arrives through the callback.
            ClientHolder.getInstance().subscribe(rs, options, callback);
            Log.i("MuVideo", "subscribeVideo factory.subscribe returned deviceId=" + deviceId);
        } catch (Throwable e) {
            Log.e("MuVideo", "subscribeVideo factory.subscribe threw deviceId=" + deviceId, e);
            streamBean.onVideoState(0);
        }
    }

    private static void renderStream(WySurface surface, WyStreamBean bean) {
        surface.renderVideoStream(bean.getRemoteStream());
    }
}
