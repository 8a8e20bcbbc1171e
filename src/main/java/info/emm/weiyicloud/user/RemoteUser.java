/*
 * Holds a remote participant's media handles: the audio and screen subscriptions and streams, plus
 * video streams keyed in remoteVideoMap. Binding a subscription registers a listener that clears
 * the stored reference when it ends and reports errors to the SubscriptionListener set through
 * setSubscriptionListener. Audio binding also drives onAudioState: PROGRESS while a subscription
 * is bound, READY when it is cleared or ends. The fields are transient, so serialization of this
 * object skips them.
 */
package info.emm.weiyicloud.user;

import java.util.HashMap;
import java.util.Map;

import media.MediaType2;

import rtc.RemoteStream;
import rtc.Subscription;
import rtc.WyError;

/**
 * <pre>
 *     desc   : 创建远端会议用户
 * </pre>
 */
public class RemoteUser extends WyUser {

    private transient Subscription audioSubscription;
    private transient SubscriptionListener subscriptionListener;
    private transient Map<String, WyStreamBean> remoteVideoMap = new HashMap<>();

    private transient RemoteStream remoteAudioStream;
    private transient RemoteStream remoteScreenStream;
    private transient Subscription screenSubscription;

    public Subscription getAudioSubscription() {
        return audioSubscription;
    }

    public RemoteStream getRemoteAudioStream() {
        return remoteAudioStream;
    }

    public RemoteStream getRemoteScreenStream() {
        return remoteScreenStream;
    }

    /**
     * Returns the map itself, so callers add and remove video streams through it.
     */
    public Map<String, WyStreamBean> getRemoteVideoMap() {
        return remoteVideoMap;
    }

    public Subscription getScreenubscription() {
        return screenSubscription;
    }

    /**
     * 绑定音频订阅
     */
    public void setAudioSubscription(final Subscription localAudioSubscription) {
        // A null subscription resets the audio state to READY. A non-null one sets PROGRESS and
        // listens for end and errors.
        this.audioSubscription = localAudioSubscription;

        if (localAudioSubscription == null) {
            onAudioState(WyStates.READY);
        } else {
            onAudioState(WyStates.PROGRESS);
            // 音频订阅的事件监听
            localAudioSubscription.addListener(new Subscription.Listener() {
                @Override
                public void onEnded() {
                    // On end of the current subscription the reference is dropped and READY is reported through onAudioState.
                    if (audioSubscription != localAudioSubscription) return;
                    audioSubscription = null;
                    onAudioState(WyStates.READY);
                }

                @Override
                public void onError(WyError error) {
                    // Errors only notify the listener; the subscription stays bound and the audio
                    // state is unchanged.
                    if (subscriptionListener != null) subscriptionListener.onAudioSubscriptionError(RemoteUser.this);
                }

                @Override
                public void onMute(MediaType2 mediaType) {

                }

                @Override
                public void onUnmute(MediaType2 mediaType) {

                }
            });
        }
    }

    public void setRemoteAudioStream(RemoteStream remoteAudioStream) {
        this.remoteAudioStream = remoteAudioStream;
    }

    public void setRemoteScreenStream(RemoteStream remoteScreenStream) {
        this.remoteScreenStream = remoteScreenStream;
    }

    /**
     * 绑定共享订阅
     */
    public void setScreenSubscription(Subscription screenSubscription) {
        this.screenSubscription = screenSubscription;

        // A null value only clears the reference; unlike audio, no state is reported.
        if (screenSubscription != null) {
            // 共享订阅的事件监听
            screenSubscription.addListener(new Subscription.Listener() {
                @Override
                public void onEnded() {
                    RemoteUser.this.screenSubscription = null;
                }

                @Override
                public void onError(WyError error) {
                    // Passes this user so one listener can serve many remote users.
                    if (subscriptionListener != null) subscriptionListener.onScreenSubscriptionError(RemoteUser.this);
                }

                @Override
                public void onMute(MediaType2 mediaType) {

                }

                @Override
                public void onUnmute(MediaType2 mediaType) {

                }
            });
        }
    }

    /**
     * 绑定资源订阅监听
     */
    public void setSubscriptionListener(SubscriptionListener subscriptionListener) {
        // Read when an error arrives, not when subscribing, so a listener set later still hears
        // errors from subscriptions already bound.
        this.subscriptionListener = subscriptionListener;
    }

    /**
     * 用户订阅监听接口
     */
    public static interface SubscriptionListener {

        /**
         * Called from the audio subscription's onError; the error itself is not passed on.
         */
        public void onAudioSubscriptionError(RemoteUser remoteUser);

        public void onScreenSubscriptionError(RemoteUser remoteUser);
    }
}
