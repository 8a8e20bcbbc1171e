/*
 * Holds the subscription state for one remote video device of one user: the current Subscription,
 * a video state flag, the requested and applied resolutions, and a gate that serializes
 * orientation updates. setSubscription moves the state to 2 and hooks the subscription's end and
 * error events. The subscription ending on its own (onEnded), stop or forceResetSubscription each
 * return the state to 0 and clear the applied resolution and orientation flags. A Runnable
 * registered with runAfterSubscriptionEnded fires once when the subscription ends on its own, and
 * subscription errors are forwarded to the SubscriptionListener.
 */
package info.emm.weiyicloud.user;

import media.MediaType2;

import rtc.RemoteStream;
import rtc.Subscription;
import rtc.WyError;

public class WyStreamBean implements VideoStates {
    private static final String TAG = "WyStreamBean";
    private final String videoDeviceId;
    private final String userId;
    private RemoteStream remoteStream;
    private Subscription subscription;
    // Runnable run once after the subscription has ended
    private Runnable afterSubscriptionEnded;
    private SubscriptionListener subscriptionListener;
    /**
     * Starts at 0x0. stop and forceResetSubscription put it back to 0x0, while
     * setSubscription(null) and onEnded leave it unchanged.
     */
    private ResolutionSize targetResolution = new ResolutionSize(0, 0);
    private boolean hasSurface = false;
    /**
     * Is 0 while no subscription is attached and 2 once setSubscription receives one. It is read
     * and written only through the synchronized checkVideo and onVideoState.
     */
    private int videoState = 0;
    private int appliedResolutionWidth;
    private int appliedResolutionHeight;
    /**
     * Together with orientResyncPending, forms the gate used by beginOrientUpdate and
     * endOrientUpdate; every teardown path clears both flags.
     */
    private boolean orientUpdateInFlight;
    private boolean orientResyncPending;

    private Subscription.ResolutionUpdate videoOptions;

    public WyStreamBean(String userId, String deviceId) {
        this.userId = userId;
        this.videoDeviceId = deviceId;
    }

    public interface SubscriptionListener {
        void onVideoSubscriptionError(WyStreamBean dataHolder);
    }

    public boolean attachedRemoteVideo() {
        return subscription != null;
    }

    @Override
    public synchronized boolean checkVideo(int state) {
        return this.videoState == state;
    }

    public void clearAppliedResolution() {
        appliedResolutionWidth = 0;
        appliedResolutionHeight = 0;
    }

    public void setAppliedResolution(int width, int height) {
        this.appliedResolutionWidth = width;
        this.appliedResolutionHeight = height;
    }

    public String getDeviceId() {
        return videoDeviceId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean hasSurface() {
        return hasSurface;
    }

    @Override
    public synchronized void onVideoState(int videoState) {
        this.videoState = videoState;
    }

    public void runAfterSubscriptionEnded(Runnable runnable) {
        this.afterSubscriptionEnded = runnable;
    }

    public void setHasSurface(boolean hasSurface) {
        this.hasSurface = hasSurface;
    }

    public void setRemoteStream(RemoteStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    /**
     * Passing null resets the local state without calling stop on the previous subscription. A
     * non-null value sets the state to 2 and gets its own listener.
     */
    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
        if (subscription == null) {
            onVideoState(0);
            clearAppliedResolution();
            orientUpdateInFlight = false;
            orientResyncPending = false;
        } else {
            onVideoState(2);
            subscription.addListener(new Subscription.Listener() {
                @Override
                public void onEnded() {
                    // Clears the field without calling stop, since the subscription has already
                    // ended on its own side.
                    if (WyStreamBean.this.subscription != subscription) {
                        return;
                    }
                    // Reached only when the ended subscription is still the current one, so a late
                    // end event from a subscription that was already replaced does not clear its
                    // successor.
                    WyStreamBean.this.subscription = null;
                    clearAppliedResolution();
                    orientUpdateInFlight = false;
                    orientResyncPending = false;
                    onVideoState(0);
                    // The runnable is taken and the field cleared before it runs, so it fires at
                    // most once and may register a new runnable for the next subscription.
                    Runnable temp = afterSubscriptionEnded;
                    afterSubscriptionEnded = null;
                    if (temp != null) {
                        temp.run();
                    }
                }

                @Override
                public void onError(WyError error) {
                    if (subscriptionListener != null) {
                        subscriptionListener.onVideoSubscriptionError(WyStreamBean.this);
                    }
                }

                @Override
                public void onMute(MediaType2 mediaType2) {

                }

                @Override
                public void onUnmute(MediaType2 mediaType2) {

                }
            });
        }
    }

    public void setSubscriptionListener(SubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }

    public void setTargetResolution(int width, int height) {
        // Replaces the instance rather than mutating it, so a ResolutionSize obtained earlier from
        // getTargetResolution keeps its old values.
        this.targetResolution = new ResolutionSize(width, height);
    }

    /**
     * Returns false and changes nothing unless the state is 2. Unlike forceResetSubscription, an
     * exception from stop is not caught here.
     */
    public boolean stop() {
        if (!checkVideo(2)) {
            return false;
        }
        if (subscription != null) {
            subscription.stop();
            subscription = null;
            onVideoState(0);
        }
        // Runs even when the subscription was already null, so a successful stop always resets the
        // target resolution.
        targetResolution = new ResolutionSize(0, 0);
        clearAppliedResolution();
        orientUpdateInFlight = false;
        orientResyncPending = false;
        return true;
    }

    @Override
    public String toString() {
        return "{" +
                "\"deviceId\":'" + getDeviceId() + '\'' +
                '}';
    }

    public int getAppliedResolutionWidth() {
        return appliedResolutionWidth;
    }

    public int getAppliedResolutionHeight() {
        return appliedResolutionHeight;
    }

    /**
     * Returns true when the caller may start an orientation update. If one is already running, it
     * records a resync and returns false. Example: the first call returns true; a second call
     * returns false and sets pending; endOrientUpdate then returns true, so the first caller runs
     * once more.
     */
    public synchronized boolean beginOrientUpdate() {
        if (orientUpdateInFlight) {
            orientResyncPending = true;
            return false;
        }
        orientUpdateInFlight = true;
        return true;
    }

    /**
     * Ends the running update and reports once whether another was requested meanwhile. The
     * pending flag is consumed, so an immediate second call returns false.
     */
    public synchronized boolean endOrientUpdate() {
        orientUpdateInFlight = false;
        boolean rerun = orientResyncPending;
        orientResyncPending = false;
        return rerun;
    }

    /**
     * Makes the next endOrientUpdate return true without starting an update itself.
     */
    public synchronized void markOrientResyncPending() {
        orientResyncPending = true;
    }

    /**
     * Always resets, even when the state is not 2 or stop throws; any RuntimeException from stop
     * is swallowed so the local state is still cleared.
     */
    public void forceResetSubscription() {
        if (subscription != null) {
            try {
                subscription.stop();
            } catch (RuntimeException ignored) {
            }
            subscription = null;
        }
        onVideoState(0);
        this.targetResolution = new ResolutionSize(0, 0);
        clearAppliedResolution();
        this.orientUpdateInFlight = false;
        this.orientResyncPending = false;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public ResolutionSize getTargetResolution() {
        return targetResolution;
    }

    public RemoteStream getRemoteStream() {
        return remoteStream;
    }

    /**
     * Non-static with a private constructor, so only the enclosing bean creates instances; width
     * and height remain public and mutable.
     */
    public class ResolutionSize {
        public int width;
        public int height;

        private ResolutionSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
