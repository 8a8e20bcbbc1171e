/*
 * Receives the asynchronous result of one subscribe request made by a SubscribeTask, holding the
 * task and the RemoteStream it subscribed. On success it stores the subscription and resolution on
 * the task's stream bean, renders the stream on the target surface and notifies the room's
 * observer. On failure it resets the bean's video state and, for two known error messages, either
 * renders the existing stream or asks the room to subscribe again.
 */
package app.meeting;

import android.util.Log;

import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

import rtc.ResultCallback;
import rtc.WyError;
import rtc.RemoteStream;
import rtc.Subscription;

class SubscribeCallback implements ResultCallback<Subscription> {

    private final SubscribeTask task;
    private final RemoteStream rs;

    SubscribeCallback(SubscribeTask task, RemoteStream rs) {
        this.task = task;
        this.rs = rs;
    }

    @Override
    public void onSuccess(Subscription subscription) {
        Log.i("MuVideo", "subscribeVideo onSuccess deviceId=" + task.deviceId + " streamId=" + rs.getId() + " currentId=" + (task.streamBean.getRemoteStream() == null ? null : task.streamBean.getRemoteStream().getId()) + " result=" + (subscription != null));
        // A result for a stream that has since been replaced on or cleared from the bean is dropped
        // and stopped, so an old subscription never overwrites the current one.
        if (task.streamBean.getRemoteStream() == null || !rs.getId().equals(task.streamBean.getRemoteStream().getId())) {
            LogHelper.e("SubTrace", "sub stale stop deviceId=" + task.deviceId);
            subscription.stop();
            return;
        }
        // Storing the subscription is what lets a later SubscribeTask for the same bean take its
        // reuse path instead of subscribing again.
        task.streamBean.setSubscription(subscription);
        task.streamBean.setSubscriptionListener(task.room);
        WyStreamBean.ResolutionSize target = task.streamBean.getTargetResolution();
        LogHelper.e("SubTrace", "sub ok deviceId=" + task.deviceId + " streamId=" + rs.getId() + " size=" + (target == null ? "0" : (target.width + "x" + target.height)));
        // Only a positive width and height are recorded as applied; a null target, or one with a
        // zero side, leaves the applied resolution unchanged.
        if (target != null && target.width > 0 && target.height > 0) {
            task.streamBean.setAppliedResolution(target.width, target.height);
        }
        task.targetSurface.setResolutionType(task.targetSurface.getWishResotionType());
        // Rendering is posted through the room instead of run inside the callback, while the
        // observer below is notified at once, so the observer can run before the frame is
        // rendered.
        task.room.post(() -> renderOnMain(task.deviceId, task.targetSurface, task.streamBean));
        if (task.room.streamObserver != null) {
            task.room.streamObserver.onVideoAttachSuccuess(task.targetSurface, task.streamBean);
        }
    }

    private static void renderStream(WySurface surface, WyStreamBean bean) {
        surface.renderVideoStream(bean.getRemoteStream());
    }

    private static void renderOnMain(String deviceId, WySurface surface, WyStreamBean bean) {
        Log.i("MuVideo", "subscribeVideo startMain render deviceId=" + deviceId);
        surface.renderVideoStream(bean.getRemoteStream());
    }

    @Override
    public void onError(WyError error) {
        // A null error is logged as the text null, and the message checks below are guarded
        // against a null message.
        String e = error != null ? error.message : "null";
        LogHelper.e("SubTrace", "sub fail deviceId=" + task.deviceId + " " + e);
        task.streamBean.onVideoState(0);
        // When the stream is already subscribed, the failure still ends in rendering the bean's
        // stream on the surface, after the state was reset above.
        if (e != null && e.contains("Remote stream has been subscribed.")) {
            task.targetSurface.post(() -> renderStream(task.targetSurface, task.streamBean));
        }
        if (e != null && e.contains("Resolution is not acceptable")) {
            // An unacceptable resolution sends the same surface and bean back through the room's
            // subscribeVideo for a fresh attempt.
            task.room.subscribeVideo(task.targetSurface, task.streamBean);
        }
    }
}
