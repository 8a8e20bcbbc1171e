/*
 * Keeps one conference session: it tracks remote participants, binds their published streams to
 * per-user state, subscribes to them, and turns incoming room signalling into observer callbacks.
 * getInstance creates the single RoomSession together with a main-looper Handler and registers it
 * as the client listener; joinRoom fetches a join token on the background executor, and the join
 * result seeds users and streams before any live events are applied. Stream events go through
 * bindStream, which stores streams on RemoteUser or WyStreamBean objects and starts audio or
 * screen subscriptions, while camera video is subscribed on demand through subscribeVideo.
 * Outgoing commands are JSON envelopes with opt, id, name, toID and body, sent off the caller's
 * thread by sendNotificationAsync. release tears all of this down and clears the singleton, so the
 * next getInstance starts fresh.
 */
package app.meeting;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.CameraCtrlObserver;
import info.emm.weiyicloud.listerner.ConnectionListener;
import info.emm.weiyicloud.listerner.ControlChairmanObserver;
import info.emm.weiyicloud.listerner.JoinSuccessListener;
import info.emm.weiyicloud.listerner.MessageObserver;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.VideoControlObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.model.CCChangeChairmanBody;
import info.emm.weiyicloud.model.CCLayoutBody;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.ChairmanControlBody;
import info.emm.weiyicloud.model.ChatBody;
import info.emm.weiyicloud.model.ControlChairmanBody;
import info.emm.weiyicloud.model.EmptyBody;
import info.emm.weiyicloud.model.MessageBean;
import info.emm.weiyicloud.model.PermissionBody;
import info.emm.weiyicloud.model.PublishBody;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.model.WyNotification;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStates;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import conference.JoinResult;
import conference.RemoteParticipant;
import conference.StreamSettings;

import net.dalralia.TrustAllHttpClient;

import rtc.LocalStream;
import rtc.RemoteStream;
import rtc.ResultCallback;
import rtc.RtcClient;
import rtc.Stream;
import rtc.StreamOptions;
import rtc.Subscription;
import rtc.WyError;

import video.VideoStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts at once as the client event listener, the subscription error listener for users and camera
 * beans, and the fallback ResultCallback for fire-and-forget sends, whose results are only logged.
 * Its state (user list, chairman, observers, join result) is read and written from client
 * callbacks, background tasks and main-thread retries without locking, except in release,
 * getInstance and unpublishVideo.
 */
final class RoomSession implements RtcClient.ClientListener, RemoteUser.SubscriptionListener, WyStreamBean.SubscriptionListener, ResultCallback<Void> {
    private static final String TAG = "c";
    /**
     * The single session; set by getInstance and cleared by release, so code holding an old
     * reference keeps using a session that is no longer registered.
     */
    private static RoomSession instance;
    /**
     * Main-looper handler shared by every 5-second retry loop and the delayed screen resubscribe;
     * release cancels everything posted on it and nulls it, which is why each user of it checks
     * for null first.
     */
    private static Handler handler;
    /**
     * The participant whose properties mark them as chairman; set when such a user joins or their
     * properties change, and cleared only when the stored chairman loses that mark or on
     * leaveRoom.
     */
    private RemoteUser chairman;
    private WyObserver observer;
    StreamObserver streamObserver;
    private MessageObserver messageObserver;
    private ControlChairmanObserver controlChairmanObserver;
    private CameraCtrlObserver cameraCtrlObserver;
    private VideoControlObserver videoControlObserver;
    private ConnectionListener connectionListener;
    private JoinResult joinResult;
    private String serverUrl;
    /**
     * Known participants, matched by user id through probe RemoteUser objects passed to contains
     * and indexOf. The "huikong" participant is never added; hidden users are added but get no
     * join or leave notifications.
     */
    private List<RemoteUser> remoteUsers = new ArrayList<>();
    private int[] defaultResolution = new int[]{1280, 720};
    private int[] smallResolution = new int[]{480, 270};
    // true while the "huikong" control participant is in the room
    private boolean huikongJoined = false;
    /**
     * Notified after every join attempt, success or failure; addJoinSuccessListener keeps
     * duplicates out.
     */
    private List<JoinSuccessListener> joinSuccessListeners = new ArrayList<>();

    /**
     * Passes -1 as the resolution type, which makes computeSuitedResolution take the first
     * capability resolution or the publication size rather than a chosen tier.
     */
    private StreamOptions getDefaultRemoteOption(RemoteStream remoteStream) {
        return this.getRemoteOption(remoteStream, -1);
    }

    /**
     * Builds the subscribe options for one remote stream from its "type" attribute, its
     * publication codecs and, when enabled, a forced resolution. resolutionType selects the
     * capability tier (0 or anything else = first, 1 = second, 2 = third, -1 = default) and
     * matters only when the video is forced.
     */
    StreamOptions getRemoteOption(RemoteStream remoteStream, int resolutionType) {
        boolean isScreen = this.isScreenStream(remoteStream);
        boolean subscribeAudio;
        boolean subscribeVideo;
        // Audio streams subscribe audio only, camera streams video only, screen streams always
        // video plus audio as declared by the publisher, and any other type neither.
        if (this.isAudioStream(remoteStream)) {
            subscribeAudio = true;
            subscribeVideo = false;
        } else if (!this.isVideoStream(remoteStream)) {
            if (!isScreen) {
                subscribeAudio = false;
                subscribeVideo = false;
            } else {
                // A screen share carries audio only if its mediaConstraints attribute is JSON with
                // "audio": true; a missing attribute, a missing key or unparsable JSON all fall
                // back to no audio.
                if (remoteStream.getAttributes() != null && remoteStream.getAttributes().containsKey("mediaConstraints")) {
                    String constraints = remoteStream.getAttributes().get("mediaConstraints");
                    try {
                        JSONObject constraintsJson = new JSONObject(constraints);
                        subscribeAudio = constraintsJson.getBoolean("audio");
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        subscribeAudio = false;
                    }
                } else {
                    subscribeAudio = false;
                }
                subscribeVideo = true;
            }
        } else {
            subscribeAudio = false;
            subscribeVideo = true;
        }
        // Offers every codec the publication lists, so the subscription can use whichever the
        // publisher sent; a null codec list leaves the builder without codecs.
        StreamOptions.AudioOptions.Builder audioBuilder = StreamOptions.AudioOptions.builder();
        List<StreamSettings.AudioSetting> audioSettings = remoteStream.settings.audio;
        if (audioSettings != null) {
            for (StreamSettings.AudioSetting audioSetting : audioSettings) {
                audioBuilder.addCodec(audioSetting.codec);
            }
        }
        StreamOptions.VideoOptions.Builder videoBuilder = StreamOptions.VideoOptions.builder();
        List<StreamSettings.Resolution> videoSettings = remoteStream.settings.video;
        if (videoSettings != null) {
            for (StreamSettings.Resolution resolution : videoSettings) {
                videoBuilder.addCodec(resolution.codec);
            }
        }
        boolean suited = MeetingManager.getInstance().isSuitedResolution();
        // A screen stream whose publication width or height is still zero must not get a forced
        // resolution; pollScreenResolution applies the real size once the settings arrive.
        boolean unknownResolution = isScreen && RoomSession.hasUnknownResolution(remoteStream);
        if (isScreen) {
            int[] publication = RoomSession.getPublicationResolution(remoteStream);
            Log.i("VideoMarkRes", "screenSubscribeOption stream=" + remoteStream.getId() + " publication=" + publication[0] + "x" + publication[1] + "@" + publication[2] + " unknown=" + unknownResolution + " wishResolutionType=" + resolutionType);
        }
        // A forced resolution needs all three: the suited-resolution setting from MeetingManager,
        // a video subscription, and a known screen size. Otherwise the builder keeps no resolution
        // and the server picks.
        if (suited && subscribeVideo && !unknownResolution) {
            try {
                int[] suitedResolution = this.computeSuitedResolution(remoteStream, resolutionType);
                Log.i("MuVideo", "getRemoteOption suitedRes type=" + resolutionType + " -> " + suitedResolution[0] + "x" + suitedResolution[1] + "@" + suitedResolution[2] + " stream=" + remoteStream.getId());
                videoBuilder.setResolution(suitedResolution[0], suitedResolution[1]);
                videoBuilder.setFrameRate(suitedResolution[2]);
            }
            catch (Throwable throwable) {
                Log.e("MuVideo", "getRemoteOption getResolution throw stream=" + remoteStream.getId(), throwable);
                throw throwable;
            }
        } else {
            Log.i("MuVideo", "getRemoteOption no forced res suited=" + suited + " subVideo=" + subscribeVideo + " stream=" + remoteStream.getId());
        }
        return StreamOptions.builder(subscribeAudio, subscribeVideo).setAudioOptions(audioBuilder.build()).setVideoOptions(videoBuilder.build()).build();
    }

    /**
     * Serializes the whole notification with Gson and sends it asynchronously, with this session
     * as the callback, so the outcome is only logged.
     */
    private void sendNotification(WyNotification wyNotification) {
        Gson gson = new Gson();
        String json = gson.toJson(wyNotification);
        this.sendNotificationAsync(json, this);
    }

    /**
     * Subscribes the user's current audio stream; a user without one is skipped, which happens
     * when the audio stream ended or was never published.
     */
    private void subscribeAudio(RemoteUser remoteUser) {
        if (remoteUser.getRemoteAudioStream() == null) {
            return;
        }
        ClientHolder.getInstance().subscribe(remoteUser.getRemoteAudioStream(), this.getDefaultRemoteOption(remoteUser.getRemoteAudioStream()), new ResultCallback<Subscription>() {

            @Override
            public void onError(WyError wyError) {
                // A failed subscribe puts the user back in READY, which lets a later
                // subscribeAudio call try again.
                LogHelper.w(TAG, "subscribeAudioFailed: " + wyError.message);
                remoteUser.onAudioState(WyStates.READY);
            }

            @Override
            public void onSuccess(Subscription subscription) {
                // Registering the session as the subscription listener routes later failures of
                // this subscription to onAudioSubscriptionError, which runs the 5-second
                // resubscribe loop.
                remoteUser.setAudioSubscription(subscription);
                remoteUser.setSubscriptionListener(RoomSession.this);
                remoteUser.onAudioState(WyStates.SUCCESSED);
                if (RoomSession.this.streamObserver != null) {
                    RoomSession.this.streamObserver.onAudioSubscribeSuccuess(remoteUser);
                }
            }
        });
    }

    /**
     * Subscribes one screen stream with the default options; remoteUser receives the subscription
     * and the success notification.
     */
    private void subscribeScreen(RemoteStream remoteStream, RemoteUser remoteUser) {
        if (remoteStream == null) {
            return;
        }
        ClientHolder.getInstance().subscribe(remoteStream, this.getDefaultRemoteOption(remoteStream), new ResultCallback<Subscription>() {

            @Override
            public void onSuccess(Subscription subscription) {
                LogHelper.e("SubTrace", "screen sub ok streamId=" + remoteStream.getId());
                remoteUser.setScreenSubscription(subscription);
                remoteUser.setSubscriptionListener(RoomSession.this);
                // The subscription is created before the publication size is known, so the size is
                // pushed afterwards, polled for a short while if needed.
                RoomSession.this.applyScreenResolution(remoteUser, remoteStream, subscription);
                if (RoomSession.this.streamObserver != null) {
                    RoomSession.this.streamObserver.onScreenSubscribeSuccuess(remoteUser);
                }
            }

            @Override
            public void onError(WyError wyError) {
                LogHelper.e("SubTrace", "screen sub fail " + (wyError != null ? wyError.message : null));
                if (wyError != null) {
                    String message = wyError.message;
                    // Only the "Resolution is not acceptable" rejection is retried, once, 5
                    // seconds later and only while the main handler still exists (that is, before
                    // release). Other errors are logged and dropped.
                    if (message != null && message.contains("Resolution is not acceptable") && handler != null) {
                        handler.postDelayed(() -> RoomSession.this.subscribeScreenLater(remoteUser), 5000L);
                    }
                }
            }
        });
    }

    /**
     * Starts the publication size poll at attempt 0.
     */
    private void applyScreenResolution(RemoteUser remoteUser, RemoteStream remoteStream, Subscription subscription) {
        this.pollScreenResolution(remoteUser, remoteStream, subscription, 0);
    }

    /**
     * Moves the poll to the following attempt number.
     */
    private void pollNextScreenResolution(RemoteUser remoteUser, RemoteStream remoteStream, Subscription subscription, int attempt) {
        this.pollScreenResolution(remoteUser, remoteStream, subscription, attempt + 1);
    }

    /**
     * Runs the next poll on the background executor rather than on the main thread that fired the
     * delay.
     */
    private void scheduleScreenResolutionPoll(RemoteUser remoteUser, RemoteStream remoteStream, Subscription subscription, int attempt) {
        Runnable runnable = () -> this.pollNextScreenResolution(remoteUser, remoteStream, subscription, attempt);
        BackgroundExecutor.getInstance().execute(runnable);
    }

    // Applies the screen publication size once it is known, polling a few times before giving up
    private void pollScreenResolution(RemoteUser remoteUser, RemoteStream remoteStream, Subscription subscription, int attempt) {
        // A screen whose stream or subscription is gone has nothing to resize, so the poll ends.
        if (remoteStream == null || subscription == null) {
            return;
        }
        int[] publication = RoomSession.getPublicationResolution(remoteStream);
        Log.i("VideoMarkRes", "screenResolutionPoll stream=" + remoteStream.getId() + " attempt=" + attempt + " publication=" + publication[0] + "x" + publication[1] + "@" + publication[2]);
        // Once both sides are positive the size is applied and polling stops; the frame rate is
        // set only when the publication gives one, else the update keeps the current rate.
        if (publication[0] > 0 && publication[1] > 0) {
            Subscription.ResolutionUpdate resolutionUpdate = new Subscription.ResolutionUpdate();
            resolutionUpdate.width = publication[0];
            resolutionUpdate.height = publication[1];
            if (publication[2] > 0) {
                resolutionUpdate.frameRate = publication[2];
            }
            Log.i("VideoMarkRes", "screenResolutionApply stream=" + remoteStream.getId() + " resolution=" + publication[0] + "x" + publication[1] + "@" + publication[2]);
            MeetingManager.getInstance().updateResolution(subscription, resolutionUpdate, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    Log.i("VideoMarkRes", "screenResolutionApplySuccess stream=" + remoteStream.getId() + " resolution=" + publication[0] + "x" + publication[1] + "@" + publication[2]);
                }

                @Override
                public void onError(WyError wyError) {
                    String message = "screenResolutionApplyFailure stream=" + remoteStream.getId() + " resolution=" + publication[0] + "x" + publication[1] + "@" + publication[2] + " error=" + (wyError != null ? wyError.message : null);
                    Log.e("VideoMarkRes", message);
                }
            });
            return;
        }
        // Re-reads the size at most three more times: 300 ms after attempt 0 and 800 ms after
        // attempts 1 and 2. Attempt 3 schedules nothing, so a size still unknown after roughly two
        // seconds is never applied.
        if (attempt < 3) {
            Handler retryHandler = new Handler(Looper.getMainLooper());
            Runnable retry = () -> this.scheduleScreenResolutionPoll(remoteUser, remoteStream, subscription, attempt);
            long delay = attempt == 0 ? 300L : 800L;
            retryHandler.postDelayed(retry, delay);
        }
    }

    /**
     * Reads the user's screen stream now, then subscribes it on the background executor;
     * subscribeScreen ignores a null stream.
     */
    void subscribeScreenLater(RemoteUser remoteUser) {
        RemoteStream remoteStream = remoteUser.getRemoteScreenStream();
        Runnable runnable = () -> this.subscribeScreen(remoteStream, remoteUser);
        BackgroundExecutor.getInstance().execute(runnable);
    }

    /**
     * Performs the actual send on the calling thread; a null message is logged and dropped, so the
     * callback never fires for it.
     */
    private static void sendNotificationNow(String message, ResultCallback<Void> callback) {
        LogHelper.v(TAG, "sendNotification: " + message);
        if (message == null) {
            return;
        }
        ClientHolder.getInstance().send(message, callback);
    }

    /**
     * Unlike the audio and screen checks this one has no null test on the stream itself, so
     * callers pass non-null streams.
     */
    private boolean isVideoStream(VideoStream videoStream) {
        return videoStream.getAttributes() != null && "video".equals(videoStream.getAttributes().get("type"));
    }

    private boolean isScreenStream(VideoStream videoStream) {
        return videoStream != null && videoStream.getAttributes() != null && "screen".equals(videoStream.getAttributes().get("type"));
    }

    private boolean isAudioStream(VideoStream videoStream) {
        return videoStream != null && videoStream.getAttributes() != null && "audio".equals(videoStream.getAttributes().get("type"));
    }

    /**
     * Unknown means the first publication setting is missing or reports a non-positive width or
     * height.
     */
    private static boolean hasUnknownResolution(RemoteStream remoteStream) {
        int[] publication = RoomSession.getPublicationResolution(remoteStream);
        return publication[0] <= 0 || publication[1] <= 0;
    }

    /**
     * Returns {width, height, frameRate} from the first publication video setting; every slot
     * stays 0 when there is no setting or reading it throws, for example while settings are still
     * null.
     */
    private static int[] getPublicationResolution(RemoteStream remoteStream) {
        int[] resolution = new int[3];
        try {
            List<StreamSettings.Resolution> videoSettings = remoteStream.settings.video;
            if (videoSettings != null && !videoSettings.isEmpty()) {
                StreamSettings.Resolution first = videoSettings.get(0);
                resolution[0] = first.width;
                resolution[1] = first.height;
                resolution[2] = first.frameRate;
            }
        } catch (Throwable ignored) {
            // settings not available yet, the size stays unknown
        }
        return resolution;
    }

    /**
     * Attaches a remote stream to the known user who owns it and returns that user, or null when
     * the owner is not in remoteUsers, so streams must be bound after their participant is
     * registered. A stream that replaces an older one of the same kind stops the old subscription
     * first, and each listener added here clears state only while the ended stream is still the
     * current one.
     */
    private RemoteUser bindStream(RemoteStream remoteStream) {
        WyUser user = new RemoteUser();
        String userId = MeetingManager.getInstance().getStreamUserId(remoteStream);
        user.setUserId(userId);
        // The probe holds only the user id; an unknown owner leaves the stream unbound and
        // onStreamAdded then sends no notification.
        if (!this.remoteUsers.contains(user)) {
            return null;
        }
        RemoteUser remoteUser = this.remoteUsers.get(this.remoteUsers.indexOf(user));
        // Audio replaces the user's single audio stream; camera video is keyed by device id;
        // screen replaces the single screen stream.
        if (this.isAudioStream(remoteStream)) {
            if (remoteUser.getAudioSubscription() != null) {
                remoteUser.getAudioSubscription().stop();
                remoteUser.setAudioSubscription(null);
            }
            remoteUser.setRemoteAudioStream(remoteStream);
            remoteStream.addListener(new Stream.StreamListener() {

                @Override
                public void onUpdated() {
                }

                @Override
                public void onEnded() {
                    BackgroundExecutor.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            if (RoomSession.this.streamObserver != null) {
                                RoomSession.this.streamObserver.onAudioStreamRemoved(remoteUser);
                            }
                            // The id check stops a late end event for an old stream from erasing a
                            // newer stream that bindStream already stored.
                            if (remoteUser.getRemoteAudioStream() != null && remoteUser.getRemoteAudioStream().getId().equals(remoteStream.getId())) {
                                remoteUser.setRemoteAudioStream(null);
                                remoteUser.setAudioSubscription(null);
                                remoteUser.onAudioState(WyStates.READY);
                            }
                        }
                    });
                }
            });
            // The local user's own audio is never subscribed; remote audio subscription starts
            // right away in the background.
            if (!MeetingManager.getInstance().isSelf(userId)) {
                this.subscribeAudioLater(remoteUser);
            }
        } else if (this.isVideoStream(remoteStream)) {
            // Camera streams without a device id are not stored at all. Unlike audio and screen,
            // video is not subscribed here; it waits for a surface to request it through
            // subscribeVideo.
            String deviceId = MeetingManager.getInstance().getStreamDeviceId(remoteStream);
            if (deviceId != null) {
                WyStreamBean streamBean;
                // An existing bean, possibly created from the user's camera properties before any
                // stream arrived, keeps its identity so surfaces bound to it stay valid; only its
                // stream is replaced and its old subscription stopped.
                if (remoteUser.getRemoteVideoMap().containsKey(deviceId)) {
                    streamBean = remoteUser.getRemoteVideoMap().get(deviceId);
                    if (streamBean != null) {
                        streamBean.setRemoteStream(remoteStream);
                        if (streamBean.getSubscription() != null) {
                            streamBean.getSubscription().stop();
                            streamBean.setSubscription(null);
                        }
                    }
                } else {
                    streamBean = new WyStreamBean(remoteUser.getUserId(), deviceId);
                    streamBean.setRemoteStream(remoteStream);
                    remoteUser.getRemoteVideoMap().put(deviceId, streamBean);
                }
                final WyStreamBean wyStreamBean = streamBean;
                remoteStream.addListener(new Stream.StreamListener() {

                    @Override
                    public void onUpdated() {
                        int[] publication = RoomSession.getPublicationResolution(remoteStream);
                        StringBuilder stringBuilder = new StringBuilder().append("pubUpdated stream=").append(remoteStream.getId()).append(" deviceId=").append(deviceId).append(" publication=").append(publication[0]).append("x").append(publication[1]).append("@").append(publication[2]).append(" hasSub=").append(wyStreamBean.getSubscription() != null);
                        Log.i("MuOrient", stringBuilder.toString());
                        stringBuilder = new StringBuilder().append("cameraPublicationUpdated stream=").append(remoteStream.getId()).append(" deviceId=").append(deviceId).append(" publication=").append(publication[0]).append("x").append(publication[1]).append("@").append(publication[2]).append(" subscription=").append(wyStreamBean.getSubscription() != null);
                        Log.i("VideoMarkRes", stringBuilder.toString());
                        // A publication update can flip the camera between portrait and landscape,
                        // so the subscribed size is re-oriented to match.
                        RoomSession.this.updateOrientation(wyStreamBean, remoteStream);
                    }

                    @Override
                    public void onEnded() {
                        BackgroundExecutor.getInstance().execute(new Runnable() {

                            @Override
                            public void run() {
                                if (RoomSession.this.streamObserver != null) {
                                    RoomSession.this.streamObserver.onVideoStreamRemoved(wyStreamBean);
                                }
                                // Clears the bean only while it still holds the ended stream, so a
                                // quickly republished camera keeps its new stream.
                                if (wyStreamBean.getRemoteStream() != null && wyStreamBean.getRemoteStream().getId().equals(remoteStream.getId())) {
                                    wyStreamBean.setRemoteStream(null);
                                    wyStreamBean.setSubscription(null);
                                }
                            }
                        });
                    }
                });
            }
        } else if (this.isScreenStream(remoteStream)) {
            // The previous screen subscription is stopped before the new stream is stored, so at
            // most one screen subscription exists per user.
            if (remoteUser.getScreenubscription() != null) {
                remoteUser.getScreenubscription().stop();
                remoteUser.setScreenSubscription(null);
            }
            remoteUser.setRemoteScreenStream(remoteStream);
            remoteStream.addListener(new Stream.StreamListener() {

                @Override
                public void onUpdated() {
                    int[] publication = RoomSession.getPublicationResolution(remoteStream);
                    StringBuilder stringBuilder = new StringBuilder().append("screenPublicationUpdated stream=").append(remoteStream.getId()).append(" publication=").append(publication[0]).append("x").append(publication[1]).append("@").append(publication[2]).append(" subscription=").append(remoteUser.getScreenubscription() != null);
                    Log.i("VideoMarkRes", stringBuilder.toString());
                }

                @Override
                public void onEnded() {
                    BackgroundExecutor.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            if (RoomSession.this.streamObserver != null) {
                                RoomSession.this.streamObserver.onScreenStreamRemoved(remoteUser);
                            }
                            if (remoteUser.getRemoteScreenStream() != null && remoteUser.getRemoteScreenStream().getId().equals(remoteStream.getId())) {
                                remoteUser.setRemoteScreenStream(null);
                                remoteUser.setScreenSubscription(null);
                            }
                        }
                    });
                }
            });
            // A remote screen share from someone else stops the local screen stream before
            // subscribing, so local and remote sharing are not active together.
            if (!UserSession.getInstance().isSelf(remoteUser.getUserId())) {
                MediaManager.getInstance().stopScreenStream();
                this.subscribeScreenLater(remoteUser);
            }
        }
        return remoteUser;
    }

    /**
     * Linear search by user id; returns the first match or null.
     */
    private RemoteUser findUser(String userId) {
        for (RemoteUser remoteUser : this.remoteUsers) {
            if (!remoteUser.getUserId().equals(userId)) continue;
            return remoteUser;
        }
        return null;
    }

    /**
     * Registers a participant from the join result (joinType null) or a live join (joinType
     * "join"). The "huikong" participant only toggles huikongJoined and is never stored. Others
     * are parsed from their JSON properties; a new user gets a bean per named camera, a leave
     * listener and a place in remoteUsers, while a user already present gets no new listener and
     * is not added twice but still triggers the notifications below.
     */
    private void handleParticipantJoin(RemoteParticipant remoteParticipant, String joinType) {
        RemoteUser remoteUser = new RemoteUser();
        remoteUser.setUserId(remoteParticipant.userId);
        if ("huikong".equals(remoteParticipant.userId)) {
            this.huikongJoined = true;
            remoteParticipant.addListener(new RemoteParticipant.ParticipantLeaveListener() {

                @Override
                public void onLeft(String reason) {
                    RoomSession.this.huikongJoined = false;
                }
            });
            return;
        }
        try {
            // Invalid property JSON throws here and is caught at the end, so such a participant is
            // neither stored nor announced.
            JSONObject properties = new JSONObject(remoteParticipant.properties);
            remoteUser.updateProperties(properties);
            if (!this.remoteUsers.contains(remoteUser)) {
                // Creates an empty bean per camera listed in the properties, so observers can lay
                // out camera slots before any stream is published for them.
                for (CameraBean cameraBean : remoteUser.getCamerasForName()) {
                    WyStreamBean streamBean = remoteUser.getRemoteVideoMap().get(cameraBean.getVideoDeviceId());
                    if (streamBean == null) {
                        streamBean = new WyStreamBean(remoteUser.getUserId(), cameraBean.getVideoDeviceId());
                    }
                    remoteUser.getRemoteVideoMap().put(cameraBean.getVideoDeviceId(), streamBean);
                }
                // Only one chairman is kept: the first other user marked chairman is demoted to
                // presenter. When that user is the local chairman, the local role, whiteboard
                // editing and published properties are changed too. Example: local chairman A,
                // then B joins as chairman, so A becomes presenter, loses whiteboard editing and
                // syncs its properties.
                if (remoteUser.isChainMan()) {
                    for (RemoteUser otherUser : this.remoteUsers) {
                        if (otherUser.getUserId().equals(remoteUser.getUserId()) || !otherUser.isChainMan()) continue;
                        if (UserSession.getInstance().isSelf(otherUser.getUserId()) && UserSession.getInstance().isChainMan()) {
                            this.setLocalRole("presenter");
                            WhiteBoardBridge.getInstance().setEditable(false);
                            RoomSession.getInstance().syncUserProperties();
                        }
                        otherUser.setRole("presenter");
                        break;
                    }
                }
                // On leave the user is removed and observers are told with type 102, unless the
                // departing id is the local user's own; hidden users are removed without
                // notifications. The listener removes itself at the end.
                remoteParticipant.addListener(new RemoteParticipant.ParticipantLeaveListener() {

                    @Override
                    public void onLeft(String reason) {
                        if (UserSession.getInstance().isSelf(remoteUser.getUserId())) {
                            return;
                        }
                        RemoteUser leftUser = RoomSession.this.findUser(remoteParticipant.userId);
                        if (leftUser != null && RoomSession.this.messageObserver != null) {
                            RoomSession.this.messageObserver.publishVideo(false, "", leftUser.getUserId());
                        }
                        RoomSession.this.remoteUsers.remove(leftUser);
                        if (leftUser.isHideUser()) {
                            return;
                        }
                        if (RoomSession.this.observer != null) {
                            LogHelper.v(TAG, "onLeft: " + leftUser.toString());
                            RoomSession.this.observer.onUserLeft(leftUser);
                        }
                        if (RoomSession.this.messageObserver != null) {
                            MessageBean messageBean = new MessageBean();
                            messageBean.setMsgType(102);
                            messageBean.setFromUser(leftUser);
                            RoomSession.this.messageObserver.onMessageBeanReceived(messageBean);
                        }
                        remoteParticipant.removeListener(this);
                    }
                });
                // The user is stored before the notifications below, so observers reading
                // remoteUsers already see them.
                this.remoteUsers.add(remoteUser);
                if (remoteUser.isChainMan()) {
                    this.chairman = remoteUser;
                }
            }
            // Hidden users are tracked but never announced.
            if (remoteUser.isHideUser()) {
                return;
            }
            // A live join produces a type 101 message for the message list; users restored from
            // the join result go to observer.joined instead.
            if ("join".equals(joinType)) {
                if (this.messageObserver != null) {
                    MessageBean messageBean = new MessageBean();
                    messageBean.setFromUser(remoteUser);
                    messageBean.setMsgType(101);
                    this.messageObserver.onMessageBeanReceived(messageBean);
                }
            } else if (this.observer != null) {
                this.observer.joined(remoteUser);
            }
            // Runs for both kinds of join and passes joinType through, so restored users arrive
            // with a null type.
            if (this.observer != null) {
                this.observer.updateUserInfo(joinType, remoteUser);
            }
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
    }

    /**
     * Fallback failure handler for sends that use the session as callback; the error is only
     * logged.
     */
    @Override
    public void onError(WyError wyError) {
        LogHelper.w(TAG, "sendError: " + wyError.message);
    }

    @Override
    public void onParticipantJoined(RemoteParticipant remoteParticipant) {
        LogHelper.v(TAG, "onParticipantJoined: " + remoteParticipant.properties);
        this.handleParticipantJoin(remoteParticipant, "join");
    }

    /**
     * Stops the matching subscription of a remote user; the local user's own streams are ignored.
     * The stream and subscription fields are cleared later by the stream's onEnded listener set up
     * in bindStream.
     */
    @Override
    public void onStreamRemoved(RemoteStream remoteStream) {
        String userId = MeetingManager.getInstance().getStreamUserId(remoteStream);
        if (MeetingManager.getInstance().isSelf(userId)) {
            return;
        }
        WyUser user = new RemoteUser();
        user.setUserId(userId);
        if (this.remoteUsers.contains(user)) {
            RemoteUser remoteUser = this.remoteUsers.get(this.remoteUsers.indexOf(user));
            if (this.isAudioStream(remoteStream)) {
                // The subscription is stopped only when the removed stream is the one currently
                // held, so removing an outdated stream leaves a newer subscription running.
                if (remoteUser.getRemoteAudioStream() != null && remoteStream.getId().equals(remoteUser.getRemoteAudioStream().getId()) && remoteUser.getAudioSubscription() != null) {
                    remoteUser.getAudioSubscription().stop();
                }
            } else if (this.isVideoStream(remoteStream)) {
                String deviceId = MeetingManager.getInstance().getStreamDeviceId(remoteStream);
                WyStreamBean wyStreamBean = remoteUser.getRemoteVideoMap().get(deviceId);
                if (wyStreamBean != null && wyStreamBean.getRemoteStream() != null && wyStreamBean.getRemoteStream().getId().equals(remoteStream.getId()) && wyStreamBean.getSubscription() != null) {
                    wyStreamBean.getSubscription().stop();
                }
            } else if (this.isScreenStream(remoteStream) && remoteUser.getRemoteScreenStream() != null && remoteStream.getId().equals(remoteUser.getRemoteScreenStream().getId()) && remoteUser.getScreenubscription() != null) {
                remoteUser.getScreenubscription().stop();
            }
        }
    }

    void setCameraCtrlObserver(CameraCtrlObserver cameraCtrlObserver) {
        this.cameraCtrlObserver = cameraCtrlObserver;
    }

    void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    void setControlChairmanObserver(ControlChairmanObserver controlChairmanObserver) {
        this.controlChairmanObserver = controlChairmanObserver;
    }

    /**
     * Keeps each listener once, so repeated registration does not cause repeated callbacks.
     */
    void addJoinSuccessListener(JoinSuccessListener joinSuccessListener) {
        if (!this.joinSuccessListeners.contains(joinSuccessListener)) {
            this.joinSuccessListeners.add(joinSuccessListener);
        }
    }

    void setMessageObserver(MessageObserver messageObserver) {
        this.messageObserver = messageObserver;
    }

    void setStreamObserver(StreamObserver streamObserver) {
        this.streamObserver = streamObserver;
    }

    void setVideoControlObserver(VideoControlObserver videoControlObserver) {
        this.videoControlObserver = videoControlObserver;
    }

    void setObserver(WyObserver wyObserver) {
        this.observer = wyObserver;
    }

    /**
     * Runs subscribeAudio on the background executor so client calls stay off the caller's thread.
     */
    void subscribeAudioLater(RemoteUser remoteUser) {
        Runnable runnable = () -> this.subscribeAudio(remoteUser);
        BackgroundExecutor.getInstance().execute(runnable);
    }

    /**
     * Stops a local camera bean and, unless silent, tells its owner with "unPublishUserVideo"
     * carrying the device id. Nothing is sent when the bean is null or stop reports false;
     * synchronized so concurrent calls for the same bean are serialized.
     */
    synchronized void unpublishVideo(WyStreamBean wyStreamBean, boolean silent) {
        if (wyStreamBean == null) {
            return;
        }
        if (!wyStreamBean.stop()) {
            return;
        }
        PublishBody publishBody = new PublishBody();
        publishBody.setVideoDeviceId(wyStreamBean.getDeviceId());
        if (!silent) {
            this.sendBodyNotification("unPublishUserVideo", wyStreamBean.getUserId(), publishBody);
        }
    }

    /**
     * Logs the request and queues a SubscribeTask on the background executor, which does the
     * actual subscription for this surface and bean; a null surface gives a null device id.
     */
    void subscribeVideo(WySurface wySurface, WyStreamBean wyStreamBean) {
        String deviceId = wySurface != null ? wySurface.getDeviceId() : null;
        String message = "subscribeVideo enqueue deviceId=" + deviceId + " surface=" + (wySurface != null ? wySurface.hashCode() : 0) + " stream=" + (wyStreamBean != null && wyStreamBean.getRemoteStream() != null) + " subscription=" + (wyStreamBean != null && wyStreamBean.getSubscription() != null);
        Log.i("MuVideo", message);
        BackgroundExecutor.getInstance().execute(new SubscribeTask(this, deviceId, wyStreamBean, wySurface));
    }

    /**
     * Looks up, among remoteUsers, the entry whose id equals the local user's id and its bean for
     * deviceId; without either, nothing is subscribed.
     */
    void subscribeVideoByDevice(WySurface wySurface, String deviceId) {
        WyUser user = new RemoteUser();
        user.setUserId(MeetingManager.getInstance().getLocalUser().getUserId());
        if (this.remoteUsers.contains(user)) {
            RemoteUser remoteUser = this.remoteUsers.get(this.remoteUsers.indexOf(user));
            WyStreamBean wyStreamBean = remoteUser.getRemoteVideoMap().get(deviceId);
            if (wyStreamBean != null) {
                this.subscribeVideo(wySurface, wyStreamBean);
            }
        }
    }

    /**
     * Only a chairman can send "forceLeave", and never to themselves; the receiving side reacts
     * only when it is the addressee.
     */
    void forceLeave(String userId) {
        if (UserSession.getInstance().isChainMan() && !UserSession.getInstance().isSelf(userId)) {
            PermissionBody permissionBody = new PermissionBody();
            this.sendBodyNotification("forceLeave", userId, permissionBody);
        }
    }

    void clearVideoStream(String deviceId) {
    }

    /**
     * Tears down the singleton: the listener is removed before the client is released, then the
     * whiteboard view is destroyed and the users dropped. The background executor is reset even
     * when there was no instance.
     */
    static synchronized void release() {
        RoomSession session = instance;
        if (session != null) {
            ClientHolder.removeListener(session);
            ClientHolder.release();
            WhiteBoardBridge.getInstance().destroyWebView();
            instance.remoteUsers.clear();
            Handler mainHandler = handler;
            if (mainHandler != null) {
                // Removing every pending callback ends all 5-second resubscribe loops and delayed
                // screen retries; nulling the handler makes later post calls and retry checks do
                // nothing.
                mainHandler.removeCallbacksAndMessages(null);
                handler = null;
            }
            instance = null;
        }
        BackgroundExecutor.getInstance().reset();
    }

    /**
     * Leaves the conference: the client is closed, which ends its subscriptions and publications,
     * and the remote users are dropped. The session stays registered on a fresh client, so a later
     * joinRoom works.
     */
    void leaveRoom() {
        // Removing the listener before releasing the client keeps the old client's events away
        // from this session; the final addListener runs on the client instance returned after
        // release. The main handler is left alone, so retries already posted remain queued.
        ClientHolder.removeListener(this);
        ClientHolder.release();
        this.remoteUsers.clear();
        this.chairman = null;
        this.huikongJoined = false;
        ClientHolder.getInstance().addListener(this);
    }

    /**
     * Sends the local user's properties to the room again.
     */
    void refresh() {
        this.syncUserProperties();
    }

    /**
     * Runs the task on the main thread; after release the handler is null and the task is dropped
     * silently.
     */
    void post(Runnable runnable) {
        Handler mainHandler = handler;
        if (mainHandler != null) {
            mainHandler.postDelayed(runnable, 0L);
        }
    }

    /**
     * Local capture sessions take precedence over remote cameras with the same device id. For
     * remote users the first one whose map holds the id wins, and the result is null when that
     * bean has no stream yet.
     */
    VideoStream findStream(String deviceId) {
        LocalStream localStream = MediaManager.getInstance().getCaptureSession(deviceId);
        if (localStream != null) {
            return localStream;
        }
        for (RemoteUser remoteUser : this.remoteUsers) {
            if (!remoteUser.getRemoteVideoMap().containsKey(deviceId)) continue;
            return remoteUser.getRemoteVideoMap().get(deviceId).getRemoteStream();
        }
        return null;
    }

    /**
     * A chairman never changes role here. Otherwise the local role is set, the whiteboard is
     * editable for any role except "presenter", the properties are republished, and the permission
     * change is broadcast to "all" under the type as its name.
     */
    private void changeRole(String role, String permission, String type) {
        if (UserSession.getInstance().isChainMan()) {
            return;
        }
        this.setLocalRole(role);
        WhiteBoardBridge.getInstance().setEditable(!role.equals("presenter"));
        this.syncUserProperties();
        this.sendPermission(permission, type);
    }

    /**
     * Only the chairman can grant ("apply") or withdraw ("cancel") a user's audio; the receiver
     * restarts or stops its audio publishing.
     */
    void applyAudioPermission(boolean apply, String userId) {
        if (!UserSession.getInstance().isChainMan()) {
            return;
        }
        PermissionBody permissionBody = new PermissionBody();
        permissionBody.setPermission(apply ? "apply" : "cancel");
        this.sendBodyNotification("audioPublishOrUnpublish", userId, permissionBody);
    }

    /**
     * The token request is a blocking HTTP call, so it runs on the background executor; serverUrl
     * is stored first.
     */
    void joinRoom(String serverUrl, String roomId, WyCallback<JoinResult> callback) {
        this.serverUrl = serverUrl;
        Runnable runnable = () -> this.requestJoinToken(roomId, serverUrl, callback);
        BackgroundExecutor.getInstance().execute(runnable);
    }

    /**
     * Posts role, user id, room and local properties to serverUrl + "/createToken/" and uses the
     * response text as the join token. A JSON error while building the body is only printed, so
     * the request may go out with fewer fields.
     */
    private void requestJoinToken(String roomId, String serverUrl, WyCallback<JoinResult> callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("role", "presenter");
            request.put("userId", UserSession.getInstance().getUserId());
            request.put("room", roomId.equals("") ? "" : roomId);
            request.put("properties", UserSession.getInstance().getJsonProperties());
        }
        catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        String tokenUrl = serverUrl + "/createToken/";
        LogHelper.v(TAG, "onCreate: roomId: " + request.toString());
        String token = TrustAllHttpClient.sendJsonRequest(tokenUrl, "POST", request.toString(), true);
        // Completion of the join: on failure the callback and every join listener get the error;
        // on success users and streams are restored, the room status is replayed, and the
        // listeners and callback are notified in that order.
        ResultCallback<JoinResult> joinCallback = new ResultCallback<JoinResult>() {

            @Override
            public void onError(WyError wyError) {
                LogHelper.w(TAG, "onFailure:joinRoom " + wyError.message);
                if (callback != null) {
                    callback.onFailed(wyError);
                }
                for (JoinSuccessListener joinSuccessListener : RoomSession.this.joinSuccessListeners) {
                    joinSuccessListener.onFail(wyError.message);
                }
            }

            @Override
            public void onSuccess(JoinResult result) {
                LogHelper.v(TAG, "joinSuccess: ");
                RoomSession.this.joinResult = result;
                // Must run before the room status below, so status handlers refer to users and
                // streams that are already bound.
                RoomSession.this.restoreSubscriptions();
                LogHelper.v(TAG, "onSuccess: " + result.getRoomStatus());
                MessageObserver messageObserver = null;
                try {
                    // The room status is an array of {name, body} entries replayed as if their
                    // messages had just arrived. One JSON error stops the replay of later entries,
                    // but the join is still reported as a success.
                    JSONArray statusArray = new JSONArray(result.getRoomStatus());
                    for (int index = 0; index < statusArray.length(); index++) {
                        JSONObject status = statusArray.getJSONObject(index);
                        String name = status.has("name") ? status.getString("name") : "";
                        if ("meetingStatus".equals(name)) {
                            JSONObject body = status.getJSONObject("body");
                            if (body.has("fileType")) {
                                String fileType = body.getString("fileType");
                                // A shared file is reopened at its saved page and step;
                                // media-specific fields are read only when controlType is "media",
                                // otherwise playback starts at "0" with no status, dom id or media
                                // type.
                                if ("file".equals(fileType)) {
                                    String fileId = body.getString("fileid");
                                    int page = body.getInt("index");
                                    int step = body.optInt("step", 0);
                                    String controlType = body.optString("controlType", "page");
                                    String domId;
                                    String currentTime;
                                    String playStatus;
                                    String mediaType;
                                    if ("media".equals(controlType)) {
                                        currentTime = body.optString("currentTime", "0");
                                        playStatus = body.optString("playStatus", null);
                                        domId = body.optString("domId", null);
                                        mediaType = body.optString("mediaType", null);
                                    } else {
                                        currentTime = "0";
                                        playStatus = null;
                                        domId = null;
                                        mediaType = null;
                                    }
                                    if (RoomSession.this.messageObserver != null) {
                                        RoomSession.this.messageObserver.openFile(page, fileId, false, step, currentTime, playStatus, controlType, domId, mediaType);
                                        RoomSession.this.messageObserver.userShare(body.getString("userId"));
                                    }
                                } else if ("whiteboard".equals(fileType)) {
                                    int page = body.getInt("index");
                                    int total = body.getInt("total");
                                    if (RoomSession.this.messageObserver != null) {
                                        RoomSession.this.messageObserver.openWhitePaid(page, total, false);
                                    }
                                }
                            }
                        } else if ("chairmanControlStatus".equals(name)) {
                            // The chairman control state is decoded with Gson and handed to
                            // ChairmanControlCenter.
                            Type type = new TypeToken<ChairmanControlBody>(){}.getType();
                            ChairmanControlBody body = new Gson().fromJson(status.getJSONObject("body").toString(), type);
                            ChairmanControlCenter.getInstance().updateState(body);
                        } else if ("videoRemarkDatas".equals(name)) {
                            if (RoomSession.this.messageObserver != null) {
                                JSONObject body = status.getJSONObject("body");
                                // Each saved video remark is replayed with the type "initdef", and
                                // the chairman's interactive video, when present, is synced as
                                // well.
                                if (body.has("remarkDatas")) {
                                    JSONArray remarkDatas = body.getJSONArray("remarkDatas");
                                    for (int remarkIndex = 0; remarkIndex < remarkDatas.length(); remarkIndex++) {
                                        JSONObject remark = remarkDatas.getJSONObject(remarkIndex);
                                        String cUserId = remark.getString("cUserId");
                                        String userId = remark.getString("userId");
                                        String deviceId = remark.getString("videoDeviceId");
                                        String options = remark.toString();
                                        RoomSession.this.messageObserver.videoMark(cUserId, userId, deviceId, "initdef", options);
                                    }
                                }
                                if (body.has("chairmanRemarkVideo")) {
                                    JSONObject chairmanRemark = body.getJSONObject("chairmanRemarkVideo");
                                    String userId = chairmanRemark.getString("userId");
                                    String deviceId = chairmanRemark.getString("videoDeviceId");
                                    RoomSession.this.messageObserver.syncInteract(userId, deviceId, false);
                                }
                            }
                        } else if ("signals".equals(name)) {
                            JSONArray signals = status.getJSONArray("body");
                            for (int signalIndex = 0; signalIndex < signals.length(); signalIndex++) {
                                JSONObject signal = signals.getJSONObject(signalIndex);
                                // The first mdtAsr signal is delivered and ends the scan of the
                                // signal list, while every aiSupport signal is delivered.
                                // sendAiSignal registers such aiSupport signals through
                                // "changeSignals".
                                if (signal.has("name") && signal.get("name").equals("mdtAsr")) {
                                    String asrUserId = signal.getString("asrUserId");
                                    String action = signal.getString("action");
                                    if (RoomSession.this.messageObserver != null) {
                                        RoomSession.this.messageObserver.mdtAsr(asrUserId, action);
                                    }
                                    break;
                                }
                                if (signal.has("func") && signal.get("func").equals("aiSupport")) {
                                    String userId = signal.getString("userId");
                                    String action = signal.getString("action");
                                    String msg = signal.optString("msg", null);
                                    if (RoomSession.this.messageObserver != null) {
                                        RoomSession.this.messageObserver.aiAsr(userId, action, msg);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                // Only a user who already holds the chairman flag re-requests the chairman role
                // after joining.
                if (UserSession.getInstance().isChainMan()) {
                    RoomSession.this.requestChairman();
                }
                for (JoinSuccessListener joinSuccessListener : RoomSession.this.joinSuccessListeners) {
                    joinSuccessListener.onSuccess();
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        };
        ClientHolder.getInstance().join(token, joinCallback);
    }

    /**
     * Participants come first because bindStream returns null for streams whose owner is not yet
     * in remoteUsers.
     */
    private void restoreSubscriptions() {
        for (RemoteParticipant remoteParticipant : this.joinResult.getParticipants()) {
            this.handleParticipantDefault(remoteParticipant);
        }
        for (RemoteStream remoteStream : this.joinResult.getStreams()) {
            this.bindStream(remoteStream);
        }
        // Reports every known camera slot, including those created from properties that have no
        // stream yet, so the UI can prepare them; nothing is reported without a stream observer.
        for (RemoteUser remoteUser : this.remoteUsers) {
            Map<String, WyStreamBean> map = remoteUser.getRemoteVideoMap();
            if (map == null) continue;
            for (String deviceId : map.keySet()) {
                StreamObserver observer = this.streamObserver;
                if (observer == null) continue;
                observer.onVideoStreamBeforeJoined(remoteUser, deviceId);
            }
        }
        LogHelper.v(TAG, "users joined onSuccess");
    }

    /**
     * A null join type marks the participant as restored from the join result rather than a live
     * join.
     */
    private void handleParticipantDefault(RemoteParticipant remoteParticipant) {
        this.handleParticipantJoin(remoteParticipant, null);
    }

    /**
     * Chairman only: asks a user to take ("apply") or drop ("cancel") the speaker role through
     * "applyPermission"; the addressee then runs requestSpeaker or cancelPresenterRole.
     */
    void applySpeakerPermission(boolean apply, String userId) {
        if (!UserSession.getInstance().isChainMan()) {
            return;
        }
        PermissionBody permissionBody = new PermissionBody();
        permissionBody.setPermission(apply ? "apply" : "cancel");
        permissionBody.setType("applySpeaker");
        this.sendBodyNotification("applyPermission", userId, permissionBody);
    }

    /**
     * An empty or null userId falls back to the local user; msg is included only when given.
     */
    void sendAiAction(String action, String userId, String msg) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("action", action);
            jSONObject.put("userId", TextUtils.isEmpty(userId) ? UserSession.getInstance().getUserId() : userId);
            if (msg != null) {
                jSONObject.put("msg", msg);
            }
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("aiSupport", "others", jSONObject);
    }

    /**
     * The local flag marks the permission body as coming from the sender's own role change.
     */
    private void sendPermission(String permission, String type) {
        PermissionBody permissionBody = new PermissionBody();
        permissionBody.setType(type);
        permissionBody.setPermission(permission);
        permissionBody.setLocal(true);
        this.sendBodyNotification(type, "all", permissionBody);
    }

    /**
     * The local user becomes speaker and announces an "apply" of type applySpeaker.
     */
    void requestSpeaker() {
        this.changeRole("speaker", "apply", "applySpeaker");
    }

    /**
     * Steps back to presenter, which turns whiteboard editing off, and announces a "cancel".
     */
    void cancelPresenterRole() {
        this.changeRole("presenter", "cancel", "applySpeaker");
    }

    /**
     * Claims the chairman role; changeRole returns at once when the local user is already
     * chairman.
     */
    void requestChairman() {
        this.changeRole("chairman", "apply", "applyChairman");
    }

    /**
     * Stores the role in the user session first, then tells the message observer.
     */
    private void setLocalRole(String role) {
        UserSession.getInstance().updateRole(role);
        MessageObserver observer = this.messageObserver;
        if (observer != null) {
            observer.changeMyRole(role);
        }
    }

    /**
     * Asks the server to change the meeting status to a screen share; the status returns in
     * "meetingStatus" entries with this fileType.
     */
    void requestScreenShare() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("fileType", "screen");
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("changeMeetingStatus", "server", jSONObject);
    }

    /**
     * Goes to the "huikong" participant only while it is present and the local user is chairman.
     */
    void syncUserVideo(JSONArray jSONArray) {
        this.sendHuikongArray("userVideoSync", jSONArray);
    }

    /**
     * Sends an mdtAsr "message" action stamped with the local user id.
     */
    void sendMdtAsr(String toId, String message, String time) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("action", "message");
            jSONObject.put("userId", UserSession.getInstance().getUserId());
            jSONObject.put("message", message);
            jSONObject.put("time", time);
            jSONObject.put("name", "mdtAsr");
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("mdtAsr", toId, jSONObject);
    }

    /**
     * Asks all other participants to end their shares; receivers forward it to endAllShare.
     */
    void cancelAllShare() {
        this.sendBodyNotification("endAllShare", "others", new EmptyBody());
    }

    /**
     * Chairman only; receivers who are chairman ignore it, everyone else stops publishing audio.
     */
    void muteAll() {
        if (!UserSession.getInstance().isChainMan()) {
            return;
        }
        this.sendBodyNotification("disableAllAudio", "others", new EmptyBody());
    }

    /**
     * Chairman only; receivers clear their raise-hand flag only when it comes from the current
     * chairman id.
     */
    void cancelRaiseHand(String userId) {
        if (!UserSession.getInstance().isChainMan()) {
            return;
        }
        this.sendBodyNotification("cancelRaiseHand", userId, new EmptyBody());
    }

    /**
     * A chairman cannot raise a hand. The flag is set locally before the send, and the request
     * goes to the current chairman id with the caller's callback.
     */
    void raiseHand(ResultCallback<Void> callback) {
        if (UserSession.getInstance().isChainMan()) {
            return;
        }
        EmptyBody emptyBody = new EmptyBody();
        UserSession.getInstance().setRaiseHand(true);
        this.sendBodyNotificationWithCallback("raiseHand", ChairmanControlCenter.getInstance().getChairmanUserId(), emptyBody, callback);
    }

    /**
     * Feedback reaches the "huikong" participant only under the same presence and chairman
     * conditions as syncUserVideo.
     */
    void sendFeedback(JSONObject jSONObject) {
        this.sendHuikongNotification("feedback", jSONObject);
    }

    /**
     * Chairman only and never to themselves: asks another user to take the chairman role.
     */
    void applyChairmanRole(String userId) {
        if (UserSession.getInstance().isChainMan() && !UserSession.getInstance().isSelf(userId)) {
            PermissionBody permissionBody = new PermissionBody();
            permissionBody.setPermission("apply");
            permissionBody.setType("applyChairman");
            this.sendBodyNotification("applyPermission", userId, permissionBody);
        }
    }

    /**
     * Only a chairman may change the chairman control status on the server.
     */
    void changeChairmanControl(JSONObject jSONObject) {
        if (UserSession.getInstance().isChainMan()) {
            this.sendJsonNotification("changeChairmanControlStatus", "server", jSONObject);
        }
    }

    /**
     * The result goes to the controlled user with both sendId and controlUserId set to the local
     * user; receivers treat only "controlSuccess" as success.
     */
    void sendVideoControl(boolean success, String userId, String deviceId) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("userId", userId);
            jSONObject.put("videoDeviceId", deviceId);
            jSONObject.put("type", success ? "controlSuccess" : "stopControl");
            jSONObject.put("sendId", UserSession.getInstance().getUserId());
            jSONObject.put("controlUserId", UserSession.getInstance().getUserId());
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("videoControl", userId, jSONObject);
    }

    /**
     * Stores an aiSupport signal on the server under the name "ai-" plus the user id, with the
     * local user used when userId is empty; a later join replays it from the "signals" room
     * status.
     */
    void sendAiSignal(String action, String userId) {
        if (TextUtils.isEmpty(userId)) {
            userId = UserSession.getInstance().getUserId();
        }
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("name", "ai-" + userId);
            jSONObject.put("func", "aiSupport");
            jSONObject.put("userId", userId);
            jSONObject.put("action", action);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("changeSignals", "server", jSONObject);
    }

    /**
     * Broadcasts an AI message to the others under the local user id.
     */
    void sendAiMessage(String message) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("action", "message");
            jSONObject.put("userId", UserSession.getInstance().getUserId());
            jSONObject.put("msg", message);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("aiSupport", "others", jSONObject);
    }

    /**
     * Uses an empty delta and then the default position type "absolute_0".
     */
    void sendMouseEvent(String[] commands, String mouseType, String mouseCode, String toId, String deviceId, int dx, int dy, int videoWidth) {
        this.sendMouseEvent(commands, mouseType, mouseCode, toId, deviceId, dx, dy, videoWidth, "");
    }

    void sendMouseEvent(String[] commands, String mouseType, String mouseCode, String toId, String deviceId, int dx, int dy, int videoWidth, String delta) {
        this.sendMouseEvent(commands, mouseType, mouseCode, toId, deviceId, dx, dy, videoWidth, delta, "absolute_0");
    }

    /**
     * Builds a "mouseEvent" for remote video control. Null entries in commands are skipped and a
     * null commands array gives an empty list; a null delta becomes "". Only "mouseEnter" asks the
     * receiver to initialize the pointer position, and positionType is sent as both positionType
     * and mode.
     */
    void sendMouseEvent(String[] commands, String mouseType, String mouseCode, String toId, String deviceId, int dx, int dy, int videoWidth, String delta, String positionType) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("type", "mouseEvent");
            jSONObject.put("mouseType", mouseType);
            JSONArray jSONArray = new JSONArray();
            if (commands != null) {
                for (String command : commands) {
                    if (command == null) continue;
                    jSONArray.put(command);
                }
            }
            jSONObject.put("cmd", jSONArray);
            jSONObject.put("videoWidth", videoWidth);
            jSONObject.put("videoDeviceId", deviceId);
            jSONObject.put("positionType", positionType);
            jSONObject.put("currentMouseCode", mouseCode);
            jSONObject.put("dx", dx);
            jSONObject.put("dy", dy);
            jSONObject.put("delta", delta == null ? "" : delta);
            if ("mouseEnter".equals(mouseType)) {
                jSONObject.put("process", "initMousePosition");
            } else {
                jSONObject.put("process", "");
            }
            jSONObject.put("mode", positionType);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("remoteVideoControl", toId, jSONObject);
    }

    /**
     * Sends a pan-tilt-zoom command for one device of the target user.
     */
    void sendPtzControl(String type, String toId, String deviceId, String ptzId) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("type", type);
            jSONObject.put("ptzId", ptzId);
            jSONObject.put("videoDeviceId", deviceId);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("remotePTZControl", toId, jSONObject);
    }

    /**
     * Sends the "init" remote video control for a device, before mouse events are sent to it.
     */
    void initRemoteVideo(String toId, String deviceId) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("type", "init");
            jSONObject.put("videoDeviceId", deviceId);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return;
        }
        this.sendJsonNotification("remoteVideoControl", toId, jSONObject);
    }

    /**
     * Tells userId that the local user wants deviceId published; the receiver acts only when
     * addressed and forwards it to publishVideo.
     */
    void publishUserVideo(String userId, String deviceId) {
        PublishBody publishBody = new PublishBody();
        publishBody.setVideoDeviceId(deviceId);
        this.sendBodyNotification("publishUserVideo", userId, publishBody);
    }

    /**
     * Sends a text chat to all others under the local user id; the local copy (type 301) is
     * delivered to the message observer and callback only after the send succeeds, so a failed
     * message never appears locally.
     */
    void sendChatMessage(String message, ResultCallback<MessageBean> callback) {
        ChatBody chatBody = new ChatBody();
        chatBody.setType("Txt");
        chatBody.setMessage(message);
        WyNotification wyNotification = new WyNotification();
        wyNotification.setBody(chatBody);
        wyNotification.setId("");
        wyNotification.setFromID(UserSession.getInstance().getUserId());
        wyNotification.setName("chat");
        wyNotification.setToID("others");
        wyNotification.setOpt("send");
        Gson gson = new Gson();
        String json = gson.toJson(wyNotification);
        this.sendNotificationAsync(json, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                MessageBean messageBean = new MessageBean();
                messageBean.setMsgType(301);
                messageBean.setChatBody(chatBody);
                messageBean.setFromUser(UserSession.getInstance().getUser());
                if (RoomSession.this.messageObserver != null) {
                    RoomSession.this.messageObserver.onMessageBeanReceived(messageBean);
                }
                if (callback != null) {
                    callback.onSuccess(messageBean);
                }
            }

            @Override
            public void onError(WyError wyError) {
                if (callback != null) {
                    callback.onError(wyError);
                }
            }
        });
    }

    public RemoteUser getChairman() {
        return this.chairman;
    }

    void removeJoinSuccessListener(JoinSuccessListener joinSuccessListener) {
        this.joinSuccessListeners.remove(joinSuccessListener);
    }

    /**
     * Creation also creates the main handler and registers the instance with the current client,
     * so every path to the session registers it exactly once until release.
     */
    static synchronized RoomSession getInstance() {
        if (instance == null) {
            instance = new RoomSession();
            handler = new Handler(Looper.getMainLooper());
            ClientHolder.getInstance().addListener(instance);
        }
        return instance;
    }

    /**
     * Starts orientation matching with a zero retry count.
     */
    private void updateOrientation(WyStreamBean wyStreamBean, RemoteStream remoteStream) {
        this.applyOrientation(wyStreamBean, remoteStream, 0);
    }

    // Keeps the subscribed size in the same orientation as the publication
    private void applyOrientation(WyStreamBean wyStreamBean, RemoteStream remoteStream, int retry) {
        // Applies only while the bean still holds this stream and a subscription, which also ends
        // retries after the stream has been replaced or ended.
        if (wyStreamBean == null || remoteStream == null || wyStreamBean.getRemoteStream() != remoteStream || wyStreamBean.getSubscription() == null) {
            return;
        }
        int[] publication = RoomSession.getPublicationResolution(remoteStream);
        WyStreamBean.ResolutionSize resolutionSize = wyStreamBean.getTargetResolution();
        // Square sizes have no orientation and unknown sizes cannot be compared, so both leave the
        // subscription unchanged.
        if (publication[0] <= 0 || publication[1] <= 0 || resolutionSize == null || resolutionSize.width <= 0 || resolutionSize.height <= 0 || publication[0] == publication[1] || resolutionSize.width == resolutionSize.height) {
            return;
        }
        // The target size keeps its two side lengths and only takes the publication's orientation.
        // Example: target 1280x720 with publication 720x1280 gives portrait, so width 720 and
        // height 1280, and the target is updated to that.
        boolean portrait = publication[1] > publication[0];
        int shortSide = Math.min(resolutionSize.width, resolutionSize.height);
        int longSide = Math.max(resolutionSize.width, resolutionSize.height);
        int width = portrait ? shortSide : longSide;
        int height = portrait ? longSide : shortSide;
        if (width != resolutionSize.width || height != resolutionSize.height) {
            wyStreamBean.setTargetResolution(width, height);
        }
        int appliedWidth = wyStreamBean.getAppliedResolutionWidth();
        int appliedHeight = wyStreamBean.getAppliedResolutionHeight();
        // Nothing is sent when the applied size already has the wanted orientation.
        if (width == appliedWidth && height == appliedHeight) {
            Log.i("MuOrient", "subOrientKeep stream=" + remoteStream.getId() + " deviceId=" + wyStreamBean.getDeviceId() + " publication=" + publication[0] + "x" + publication[1] + " applied=" + appliedWidth + "x" + appliedHeight);
            return;
        }
        // At most one update runs per bean; when one is in flight this call stops here, and the
        // in-flight update's completion checks the orientation again.
        if (!wyStreamBean.beginOrientUpdate()) {
            Log.i("MuOrient", "subOrientQueue stream=" + remoteStream.getId() + " deviceId=" + wyStreamBean.getDeviceId() + " publication=" + publication[0] + "x" + publication[1] + " applied=" + appliedWidth + "x" + appliedHeight + " want=" + width + "x" + height);
            return;
        }
        Subscription subscription = wyStreamBean.getSubscription();
        Subscription.ResolutionUpdate resolutionUpdate = new Subscription.ResolutionUpdate();
        resolutionUpdate.width = width;
        resolutionUpdate.height = height;
        Log.i("MuOrient", "subOrientSwap stream=" + remoteStream.getId() + " deviceId=" + wyStreamBean.getDeviceId() + " publication=" + publication[0] + "x" + publication[1] + " from=" + appliedWidth + "x" + appliedHeight + " to=" + width + "x" + height + " retry=" + retry);
        Log.i("VideoMarkRes", "cameraRotationApply stream=" + remoteStream.getId() + " deviceId=" + wyStreamBean.getDeviceId() + " publication=" + publication[0] + "x" + publication[1] + " from=" + appliedWidth + "x" + appliedHeight + " to=" + width + "x" + height);
        MeetingManager.getInstance().updateResolution(subscription, resolutionUpdate, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                Log.i("VideoMarkRes", "cameraRotationApplySuccess stream=" + remoteStream.getId() + " resolution=" + width + "x" + height);
                // If the bean was rebound meanwhile, the result belongs to an old subscription, so
                // only the in-flight mark is cleared.
                if (wyStreamBean.getSubscription() != subscription || wyStreamBean.getRemoteStream() != remoteStream) {
                    wyStreamBean.endOrientUpdate();
                    return;
                }
                wyStreamBean.setAppliedResolution(width, height);
                wyStreamBean.endOrientUpdate();
                // Re-checks after success, so an orientation change that arrived during the update
                // is applied next.
                RoomSession.this.applyOrientation(wyStreamBean, remoteStream, 0);
            }

            @Override
            public void onError(WyError wyError) {
                Log.e("VideoMarkRes", "cameraRotationApplyFailure stream=" + remoteStream.getId() + " resolution=" + width + "x" + height + " error=" + (wyError != null ? wyError.message : null));
                Log.e("MuOrient", "subOrientSwapFail stream=" + remoteStream.getId() + " to=" + width + "x" + height + " retry=" + retry + " error=" + (wyError != null ? wyError.message : null));
                // The in-flight mark is cleared first; its result tells whether another update was
                // requested meanwhile.
                boolean pendingUpdate = wyStreamBean.endOrientUpdate();
                if (wyStreamBean.getSubscription() != subscription || wyStreamBean.getRemoteStream() != remoteStream) {
                    return;
                }
                // Without a pending request, failures stop after retry 3, giving at most four
                // attempts per orientation change.
                if (!pendingUpdate && retry >= 3) {
                    return;
                }
                // A pending request restarts the count at 0; the delay grows with the failed
                // attempt, for example 120 ms after retry 0 and 360 ms after retry 2.
                int nextRetry = pendingUpdate ? 0 : retry + 1;
                long delay = (retry + 1) * 120L;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    BackgroundExecutor.getInstance().execute(() -> {
                        RoomSession.this.applyOrientation(wyStreamBean, remoteStream, nextRetry);
                    });
                }, delay);
            }
        });
    }

    /**
     * Returns {width, height, frameRate}: the width and height come from the capability list, type
     * 1 picking the second entry and type 2 the third when that many exist, otherwise the first.
     * Without capabilities the publication size is used; the frame rate always comes from the
     * publication. Example: capabilities 1280x720, 640x360 and 320x180 with type 2 give 320x180 at
     * the publication rate.
     */
    int[] computeSuitedResolution(RemoteStream remoteStream, int resolutionType) {
        int[] resolution = new int[3];
        List<HashMap<String, Integer>> resolutions = remoteStream.capabilities.video.resolutions;
        List<StreamSettings.Resolution> videoSettings = remoteStream.settings.video;
        LogHelper.v(TAG, "PublicationSettings: " + String.valueOf(remoteStream.settings.video));
        LogHelper.v(TAG, "resolutions: " + String.valueOf(remoteStream.capabilities.video.resolutions));
        LogHelper.v(TAG, "frameRates: " + String.valueOf(remoteStream.capabilities.video.frameRates));
        LogHelper.v(TAG, "bitrateMultipliers: " + String.valueOf(remoteStream.capabilities.video.bitrateMultipliers));
        LogHelper.v(TAG, "keyFrameIntervals: " + String.valueOf(remoteStream.capabilities.video.keyFrameIntervals));
        LogHelper.v(TAG, "resolutionType: " + resolutionType);
        List<HashMap<String, Integer>> candidates = new ArrayList<>();
        HashMap<String, Integer> publicationSize = new HashMap<>();
        if (!videoSettings.isEmpty()) {
            publicationSize.put("width", videoSettings.get(0).width);
            publicationSize.put("height", videoSettings.get(0).height);
        }
        if (resolutions != null) {
            candidates.addAll(resolutions);
        }
        // A requested tier that does not exist falls back to the first entry; for example type 2
        // with only two entries gives the first one.
        if (resolutionType != -1 && candidates.size() > 0) {
            int size = candidates.size();
            if (resolutionType == 1 && size >= 2) {
                Integer width = candidates.get(1).get("width");
                Integer height = candidates.get(1).get("height");
                // A tier entry missing width or height returns all zeros, including the frame
                // rate.
                if (width == null || height == null) {
                    return resolution;
                }
                resolution[0] = width;
                resolution[1] = height;
            } else if (resolutionType == 2 && size >= 3) {
                Integer width = candidates.get(2).get("width");
                Integer height = candidates.get(2).get("height");
                if (width == null || height == null) {
                    return resolution;
                }
                resolution[0] = width;
                resolution[1] = height;
            } else {
                resolution[0] = candidates.get(0).get("width");
                resolution[1] = candidates.get(0).get("height");
            }
        } else {
            // With no capability list the publication size is returned as is; with no publication
            // setting either, the result stays 0x0@0.
            if (candidates.isEmpty()) {
                if (!videoSettings.isEmpty()) {
                    resolution[0] = videoSettings.get(0).width;
                    resolution[1] = videoSettings.get(0).height;
                    resolution[2] = videoSettings.get(0).frameRate;
                }
                LogHelper.v(TAG, "width_" + resolution[0] + " height_" + resolution[1] + " frameRate_" + resolution[2]);
                return resolution;
            }
            resolution[0] = candidates.get(0).get("width");
            resolution[1] = candidates.get(0).get("height");
        }
        if (!videoSettings.isEmpty()) {
            resolution[2] = videoSettings.get(0).frameRate;
        }
        LogHelper.v(TAG, "width_" + resolution[0] + " height_" + resolution[1] + " frameRate_" + resolution[2]);
        return resolution;
    }

    /**
     * Publishes the local user's current properties through the server, so others receive them as
     * changeUserProperties.
     */
    void syncUserProperties() {
        this.sendJsonNotification("changeUserProperties", "server", UserSession.getInstance().toUserJson());
    }

    /**
     * Every outgoing notification goes through here, which moves the send onto the background
     * executor; the callback fires from whatever thread the client uses.
     */
    public void sendNotificationAsync(String jsonMessage, ResultCallback<Void> listener) {
        Runnable runnable = () -> RoomSession.sendNotificationNow(jsonMessage, listener);
        BackgroundExecutor.getInstance().execute(runnable);
    }

    /**
     * Dispatches one incoming room message by its "name" field. Messages without a body and
     * "participantsProperties" are ignored, names without a branch go raw to the message observer,
     * and any exception, including JSON errors and missing fields, is logged and the message
     * dropped.
     */
    @Override
    public void onMessageReceived(final String extra, String source, String user) {
        LogHelper.v(TAG, "onMessageReceived" + extra);
        try {
            JSONObject jSONObject = new JSONObject(extra);
            String name = jSONObject.has("name") ? jSONObject.getString("name") : "";
            if (jSONObject.has("body") && !"participantsProperties".equals(name)) {
                // The new properties are first parsed into a fresh WyUser so they can be compared
                // and their cameras read before the stored user changes. Unknown users are not
                // added here; chairman demotion still runs.
                if ("changeUserProperties".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    String userId = body.getString("userId");
                    JSONObject properties = body.getJSONObject("properties");
                    WyUser changedUser = new WyUser();
                    changedUser.setUserId(userId);
                    changedUser.updateProperties(properties);
                    // Adds beans for cameras listed in the new properties, updates the stored user
                    // and keeps the chairman field in step with the flag.
                    if (this.remoteUsers.contains(changedUser)) {
                        RemoteUser remoteUser = this.remoteUsers.get(this.remoteUsers.indexOf(changedUser));
                        for (CameraBean cameraBean : changedUser.getCamerasForName()) {
                            WyStreamBean streamBean = remoteUser.getRemoteVideoMap().get(cameraBean.getVideoDeviceId());
                            if (streamBean == null) {
                                streamBean = new WyStreamBean(changedUser.getUserId(), cameraBean.getVideoDeviceId());
                            }
                            remoteUser.getRemoteVideoMap().put(cameraBean.getVideoDeviceId(), streamBean);
                        }
                        remoteUser.updateProperties(properties);
                        if (remoteUser.isChainMan()) {
                            this.chairman = remoteUser;
                        } else if (this.chairman == remoteUser) {
                            this.chairman = null;
                        }
                        if (this.observer != null) {
                            this.observer.updateUserInfo("", remoteUser);
                        }
                    }
                    // The same single-chairman rule as on join: the first other user marked
                    // chairman is demoted, and if that is the local chairman the local role,
                    // whiteboard editing and published properties change too.
                    if (changedUser.isChainMan()) {
                        for (RemoteUser remoteUser : this.remoteUsers) {
                            if (remoteUser.getUserId().equals(changedUser.getUserId()) || !remoteUser.isChainMan()) continue;
                            if (UserSession.getInstance().isSelf(remoteUser.getUserId()) && UserSession.getInstance().isChainMan()) {
                                this.setLocalRole("presenter");
                                WhiteBoardBridge.getInstance().setEditable(false);
                                RoomSession.getInstance().syncUserProperties();
                            }
                            remoteUser.setRole("presenter");
                            break;
                        }
                    }
                } else if ("remoteVideoControl".equals(name)) {
                    if (this.videoControlObserver != null) {
                        this.videoControlObserver.remoteVideoControl(jSONObject.getJSONObject("body"));
                    }
                } else if ("cancelControl".equals(name)) {
                    if (this.videoControlObserver != null) {
                        JSONObject body = jSONObject.getJSONObject("body");
                        String deviceId = body.getString("videoDeviceId");
                        String userId = body.getString("userId");
                        this.videoControlObserver.cancelControl(userId, deviceId);
                    }
                } else if ("videoControl".equals(name)) {
                    if (this.videoControlObserver != null) {
                        JSONObject body = jSONObject.getJSONObject("body");
                        String deviceId = body.getString("videoDeviceId");
                        String type = body.getString("type");
                        String controlUserId = body.getString("controlUserId");
                        boolean success = type.equals("controlSuccess");
                        this.videoControlObserver.videoControl(controlUserId, deviceId, success);
                    }
                } else if ("publishUserVideo".equals(name)) {
                    // Publish and unpublish requests are honored only when addressed to the local
                    // user; the sender id is passed along with the device id.
                    Type type = new TypeToken<WyNotification<PublishBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    LogHelper.v(TAG, "onMessageReceived: " + notification.toString());
                    if (!UserSession.getInstance().isSelf(notification.getToID())) {
                        return;
                    }
                    String deviceId = ((PublishBody) notification.getBody()).getVideoDeviceId();
                    if (this.messageObserver == null) {
                        return;
                    }
                    this.messageObserver.publishVideo(true, deviceId, notification.getFromID());
                } else if ("unPublishUserVideo".equals(name)) {
                    Type type = new TypeToken<WyNotification<PublishBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    if (!UserSession.getInstance().isSelf(notification.getToID())) {
                        return;
                    }
                    String deviceId = ((PublishBody) notification.getBody()).getVideoDeviceId();
                    if (this.messageObserver == null) {
                        return;
                    }
                    this.messageObserver.publishVideo(false, deviceId, notification.getFromID());
                } else if ("mdtAsr".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    String asrUserId = body.getString("asrUserId");
                    String action = body.getString("action");
                    if (this.messageObserver != null) {
                        this.messageObserver.mdtAsr(asrUserId, action);
                    }
                } else if ("aiSupport".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    String userId = body.getString("userId");
                    String action = body.getString("action");
                    String msg = body.optString("msg", null);
                    if (this.messageObserver != null) {
                        this.messageObserver.aiAsr(userId, action, msg);
                    }
                } else if ("kickParticipant".equals(name)) {
                    if (this.observer != null) {
                        this.observer.sameJoin();
                    }
                } else if ("applySpeaker".equals(name)) {
                    Type type = new TypeToken<WyNotification<PermissionBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    // Only a sender found in remoteUsers is reported; "apply" gives type 203,
                    // "cancel" 204, and any other permission leaves the type unset. Only the first
                    // match is used.
                    for (RemoteUser remoteUser : this.remoteUsers) {
                        if (!notification.getFromID().equals(remoteUser.getUserId())) continue;
                        if (this.messageObserver != null) {
                            this.messageObserver.applySpeaker("applySpeaker", remoteUser, (PermissionBody) notification.getBody());
                        }
                        if (this.messageObserver == null) {
                            return;
                        }
                        MessageBean messageBean = new MessageBean();
                        messageBean.setFromUser(remoteUser);
                        if ("apply".equals(((PermissionBody) notification.getBody()).getPermission())) {
                            messageBean.setMsgType(203);
                        } else if ("cancel".equals(((PermissionBody) notification.getBody()).getPermission())) {
                            messageBean.setMsgType(204);
                        }
                        this.messageObserver.onMessageBeanReceived(messageBean);
                        return;
                    }
                } else if ("applyChairman".equals(name)) {
                    Type type = new TypeToken<WyNotification<PermissionBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    // A chairman receiving someone else's applyChairman steps down to presenter
                    // before the request is reported with type 201 for apply or 202 for cancel.
                    if (!UserSession.getInstance().isSelf(notification.getFromID()) && UserSession.getInstance().isChainMan()) {
                        this.setLocalRole("presenter");
                        WhiteBoardBridge.getInstance().setEditable(false);
                        RoomSession.getInstance().syncUserProperties();
                    }
                    for (RemoteUser remoteUser : this.remoteUsers) {
                        if (!notification.getFromID().equals(remoteUser.getUserId())) continue;
                        if (this.messageObserver != null) {
                            this.messageObserver.applySpeaker("applyChairman", remoteUser, (PermissionBody) notification.getBody());
                        }
                        if (this.messageObserver == null) {
                            return;
                        }
                        MessageBean messageBean = new MessageBean();
                        messageBean.setFromUser(remoteUser);
                        if ("apply".equals(((PermissionBody) notification.getBody()).getPermission())) {
                            messageBean.setMsgType(201);
                        } else if ("cancel".equals(((PermissionBody) notification.getBody()).getPermission())) {
                            messageBean.setMsgType(202);
                        }
                        this.messageObserver.onMessageBeanReceived(messageBean);
                        return;
                    }
                } else if ("applyPermission".equals(name)) {
                    Type type = new TypeToken<WyNotification<PermissionBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    // A permission addressed to the local user is acted on through the local role
                    // requests, which still do nothing for a chairman.
                    if (UserSession.getInstance().isSelf(notification.getToID())) {
                        if ("applySpeaker".equals(((PermissionBody) notification.getBody()).getType())) {
                            if ("apply".equals(((PermissionBody) notification.getBody()).getPermission())) {
                                this.requestSpeaker();
                            } else if ("cancel".equals(((PermissionBody) notification.getBody()).getPermission())) {
                                this.cancelPresenterRole();
                            }
                        } else if ("applyChairman".equals(((PermissionBody) notification.getBody()).getType())) {
                            this.requestChairman();
                        }
                    }
                } else if ("audioPublishOrUnpublish".equals(name)) {
                    Type type = new TypeToken<WyNotification<PermissionBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    // Only the addressed user restarts or stops audio publishing.
                    if (!UserSession.getInstance().isSelf(notification.getToID())) {
                        return;
                    }
                    PermissionBody permissionBody = (PermissionBody) notification.getBody();
                    if ("apply".equals(permissionBody.getPermission())) {
                        MediaManager.getInstance().restartAudio();
                    } else if ("cancel".equals(permissionBody.getPermission())) {
                        MediaManager.getInstance().stopAudioPublish();
                    }
                } else if ("disableAllAudio".equals(name)) {
                    // The chairman keeps their audio when everyone is muted.
                    if (UserSession.getInstance().isChainMan()) {
                        return;
                    }
                    MediaManager.getInstance().stopAudioPublish();
                } else if ("forceLeave".equals(name)) {
                    Type type = new TypeToken<WyNotification<PermissionBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    if (!UserSession.getInstance().isSelf(notification.getToID())) return;
                    if (this.messageObserver != null) {
                        this.messageObserver.forceLeave();
                    }
                } else if ("getWbSnapshot".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    WhiteBoardBridge.getInstance().draw(body.toString());
                } else if ("wbOperation".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    WhiteBoardBridge.getInstance().sendWbOperation(body.toString());
                } else if ("openWhiteBoard".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    if (this.messageObserver != null) {
                        this.messageObserver.openWhitePaid(body.getInt("index"), body.getInt("total"), false);
                    }
                } else if ("openFile".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    String fileId = body.getString("fileid");
                    int page = body.optInt("index", 1);
                    int step = body.optInt("step", 0);
                    String controlType = body.optString("controlType", "page");
                    String mediaType;
                    String currentTime;
                    String playStatus;
                    String domId;
                    if ("media".equals(controlType)) {
                        currentTime = body.optString("currentTime", "0");
                        playStatus = body.optString("playStatus", null);
                        domId = body.optString("domId", null);
                        mediaType = body.optString("mediaType", null);
                    } else {
                        currentTime = "0";
                        playStatus = null;
                        domId = null;
                        mediaType = null;
                    }
                    if (this.messageObserver != null) {
                        this.messageObserver.openFile(page, fileId, false, step, currentTime, playStatus, controlType, domId, mediaType);
                        this.messageObserver.userShare(jSONObject.getString("fromID"));
                    }
                } else if ("refreshFile".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    if (body.has("fileid")) {
                        String fileId = body.getString("fileid");
                        String type = body.getString("type");
                        if (this.messageObserver != null) {
                            this.messageObserver.refreshFile(fileId, type);
                        }
                    }
                } else if ("chat".equals(name)) {
                    Type type = new TypeToken<WyNotification<ChatBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    if (this.messageObserver == null) return;
                    RemoteUser fromUser = this.findUser(notification.getFromID());
                    MessageBean messageBean = new MessageBean();
                    messageBean.setFromUser(fromUser);
                    messageBean.setChatBody((ChatBody) notification.getBody());
                    messageBean.setMsgType(302);
                    this.messageObserver.onMessageBeanReceived(messageBean);
                } else if ("changeChairmanControlStatus".equals(name)) {
                    Type type = new TypeToken<WyNotification<ChairmanControlBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    ChairmanControlCenter.getInstance().updateState((ChairmanControlBody) notification.getBody());
                } else if ("raiseHand".equals(name)) {
                    // Incoming raise-hand requests are dropped while raise hand is disabled.
                    if (!MeetingManager.getInstance().isRaiseHandEnabled()) return;
                    Type type = new TypeToken<WyNotification>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    ChairmanMessageSender.getInstance().applyRaiseHand(notification.getFromID());
                } else if ("cancelRaiseHand".equals(name)) {
                    Type type = new TypeToken<WyNotification<ChairmanControlBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    // Only a cancel coming from the current chairman id clears the local
                    // raise-hand state.
                    if (!notification.getFromID().equals(ChairmanControlCenter.getInstance().getChairmanUserId())) return;
                    UserSession.getInstance().setRaiseHand(false);
                    ChairmanControlCenter.getInstance().cancelRaiseHand();
                } else if ("controlChairman".equals(name)) {
                    // The first parse reads only the control name; controls with data are parsed
                    // again with the nested data type, since the first result holds the data
                    // untyped. Messages not addressed to the local user, or without a body, are
                    // ignored.
                    Type type = new TypeToken<WyNotification<ControlChairmanBody>>(){}.getType();
                    WyNotification notification = new Gson().fromJson(extra, type);
                    ControlChairmanBody controlBody = (ControlChairmanBody) notification.getBody();
                    if (controlBody == null) {
                        return;
                    }
                    if (!notification.getToID().equals(UserSession.getInstance().getUserId())) return;
                    if ("getStatus".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.sendFeedBack();
                            this.controlChairmanObserver.userVideoSync();
                        }
                    } else if ("toggleMembersShow".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changMembersShow();
                        }
                    } else if ("toggleMsgShow".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changMessageShow();
                        }
                    } else if ("setManuallySync".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeManuallySync();
                        }
                    } else if ("setGlobalSync".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeGlobalSync();
                        }
                    } else if ("toggleAllowAllAudio".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeAutoAudio();
                        }
                    } else if ("toggleAllowAllRaiseHand".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeAutoRaiseHand();
                        }
                    } else if ("toggleAllowAllRecord".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeAutoRecord();
                        }
                    } else if ("toggleAllowAllApplySpeaker".equals(controlBody.getControlName())) {
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeAutoSpeaker();
                        }
                    } else if ("changeChairman".equals(controlBody.getControlName())) {
                        // The chairman role is handed to the user named in the data through the
                        // SDK.
                        Type dataType = new TypeToken<WyNotification<ControlChairmanBody<CCChangeChairmanBody>>>(){}.getType();
                        WyNotification dataNotification = new Gson().fromJson(extra, dataType);
                        CCChangeChairmanBody data = (CCChangeChairmanBody) ((ControlChairmanBody) dataNotification.getBody()).getData();
                        WySdk.getInstance().sendToChairman(data.getUserId());
                    } else if ("setLayout".equals(controlBody.getControlName())) {
                        Type dataType = new TypeToken<WyNotification<ControlChairmanBody<CCLayoutBody>>>(){}.getType();
                        WyNotification dataNotification = new Gson().fromJson(extra, dataType);
                        CCLayoutBody data = (CCLayoutBody) ((ControlChairmanBody) dataNotification.getBody()).getData();
                        if (data == null) {
                            return;
                        }
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeLayoutType(data.getLayout());
                        }
                    } else if ("openOrCloseVideo".equals(controlBody.getControlName())) {
                        Type dataType = new TypeToken<WyNotification<ControlChairmanBody<UserVideosBean>>>(){}.getType();
                        WyNotification dataNotification = new Gson().fromJson(extra, dataType);
                        UserVideosBean data = (UserVideosBean) ((ControlChairmanBody) dataNotification.getBody()).getData();
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeUserVideo(data.getUserId(), data.getVideoDeviceId());
                        }
                    } else if ("openOrCloseAudio".equals(controlBody.getControlName())) {
                        Type dataType = new TypeToken<WyNotification<ControlChairmanBody<UserVideosBean>>>(){}.getType();
                        WyNotification dataNotification = new Gson().fromJson(extra, dataType);
                        UserVideosBean data = (UserVideosBean) ((ControlChairmanBody) dataNotification.getBody()).getData();
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeUserAudio(data.getUserId());
                        }
                    } else if ("setOrCancelSpeaker".equals(controlBody.getControlName())) {
                        Type dataType = new TypeToken<WyNotification<ControlChairmanBody<UserVideosBean>>>(){}.getType();
                        WyNotification dataNotification = new Gson().fromJson(extra, dataType);
                        UserVideosBean data = (UserVideosBean) ((ControlChairmanBody) dataNotification.getBody()).getData();
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeUserSpeaker(data.getUserId());
                        }
                    } else if ("setOrCancelDesktop".equals(controlBody.getControlName())) {
                        Type dataType = new TypeToken<WyNotification<ControlChairmanBody<UserVideosBean>>>(){}.getType();
                        WyNotification dataNotification = new Gson().fromJson(extra, dataType);
                        UserVideosBean data = (UserVideosBean) ((ControlChairmanBody) dataNotification.getBody()).getData();
                        if (this.controlChairmanObserver != null) {
                            this.controlChairmanObserver.changeMainVideoAndAudio(data.getUserId(), data.getVideoDeviceId(), data.isDataIsOnDesk());
                        }
                    }
                } else if ("endAllShare".equals(name)) {
                    if (this.messageObserver != null) {
                        this.messageObserver.endAllShare();
                    }
                } else if ("videoRemark".equals(name)) {
                    if (this.messageObserver == null) {
                        return;
                    }
                    JSONObject body = jSONObject.getJSONObject("body");
                    String type = body.getString("type");
                    // Pause and play are ignored for device ids containing "rtmptt".
                    if (type.equals("pause")) {
                        String deviceId = body.getString("videoDeviceId");
                        if (deviceId.contains("rtmptt")) return;
                        this.messageObserver.pauseVideo(deviceId, true);
                    } else if (type.equals("play")) {
                        String deviceId = body.getString("videoDeviceId");
                        if (deviceId.contains("rtmptt")) return;
                        this.messageObserver.pauseVideo(deviceId, false);
                    } else if (type.equals("startInteract")) {
                        String userId = body.getString("userId");
                        String deviceId = body.getString("videoDeviceId");
                        this.messageObserver.startInteract(userId, deviceId);
                    } else if (type.equals("syncInteractVideo")) {
                        String userId = body.getString("userId");
                        String deviceId = body.getString("videoDeviceId");
                        this.messageObserver.syncInteract(userId, deviceId, false);
                    } else if (type.equals("clearAllVideoRemark")) {
                        this.messageObserver.clearAllVideoMark(body.toString());
                    } else if (type.equals("removeAllRtmpMosic")) {
                        this.messageObserver.removeAllRtmpMosic();
                    } else {
                        // Remaining types carry an optional cUserId, defaulting to "defualt_user".
                        // Types without their own branch are treated as a remark on one user's
                        // device and passed on with the whole body as options.
                        String cUserId = body.has("cUserId") ? body.getString("cUserId") : "defualt_user";
                        if (type.equals("cancelAllVideoRemark")) {
                            this.messageObserver.cancelAllVideoRemark(body.toString(), cUserId);
                        } else if (type.equals("stopInteract")) {
                            this.messageObserver.cancelAllVideoRemark(body.toString(), cUserId);
                            this.messageObserver.syncInteract("", "", true);
                        } else {
                            String userId = body.getString("userId");
                            String deviceId = body.getString("videoDeviceId");
                            String options = body.toString();
                            this.messageObserver.videoMark(cUserId, userId, deviceId, type, options);
                        }
                    }
                } else if ("syncMdt".equals(name)) {
                    if (this.messageObserver == null) {
                        return;
                    }
                    JSONObject body = jSONObject.getJSONObject("body");
                    if (!body.has("data")) return;
                    this.messageObserver.syncMdt(body.getString("data"));
                } else if ("rename".equals(name)) {
                    JSONObject body = jSONObject.getJSONObject("body");
                    if (!body.has("username")) return;
                    UserSession.getInstance().renameCamera(body.getString("videoDeviceId"), body.getString("username"));
                    RoomSession.getInstance().syncUserProperties();
                } else if ("cameraCtrl".equals(name)) {
                    // Camera control is dropped without a camera observer. For panTilt, value 2
                    // and 1 call setPanTilt with false and true, 0 resets it, and 10 calls
                    // clearVideoStream with the message source. For focus, 1 sets the focus area,
                    // 2 locks and 0 unlocks. For exposure, 2 locks, 0 unlocks and any other value
                    // calls setCameraExposure with value > 0.
                    if (this.cameraCtrlObserver == null) {
                        return;
                    }
                    JSONObject body = jSONObject.getJSONObject("body");
                    String type = body.getString("type");
                    int value = body.getInt("value");
                    if (type.equals("volume")) {
                        this.cameraCtrlObserver.setVolume(value);
                    } else if (type.equals("band")) {
                        this.cameraCtrlObserver.setBand(value);
                    } else if (type.equals("panTilt")) {
                        if (value == 10) {
                            this.clearVideoStream(source);
                        } else if (value == 2) {
                            JSONObject ext = body.getJSONObject("ext");
                            this.cameraCtrlObserver.setPanTilt(ext.getInt("pan"), ext.getInt("tilt"), false);
                        } else if (value == 1) {
                            JSONObject ext = body.getJSONObject("ext");
                            this.cameraCtrlObserver.setPanTilt(ext.getInt("pan"), ext.getInt("tilt"), true);
                        } else if (value == 0) {
                            this.cameraCtrlObserver.resetPanTilt();
                        }
                    } else if (type.equals("focus")) {
                        if (value == 1) {
                            JSONObject ext = body.getJSONObject("ext");
                            this.cameraCtrlObserver.setCameraFocus(ext.getInt("x"), ext.getInt("y"), ext.getInt("w"), ext.getInt("h"));
                        } else if (value == 2) {
                            this.cameraCtrlObserver.lockCameraFocus(true);
                        } else if (value == 0) {
                            this.cameraCtrlObserver.lockCameraFocus(false);
                        }
                    } else if (type.equals("exposure")) {
                        if (value == 2) {
                            this.cameraCtrlObserver.lockCameraExposure(true);
                        } else if (value == 0) {
                            this.cameraCtrlObserver.lockCameraExposure(false);
                        } else {
                            this.cameraCtrlObserver.setCameraExposure(value > 0);
                        }
                    } else if (type.equals("zoom")) {
                        this.cameraCtrlObserver.setCameraZoom(value);
                    } else if (type.equals("light")) {
                        this.cameraCtrlObserver.setCameraLight(value != 0);
                    } else if (type.equals("screen")) {
                        this.cameraCtrlObserver.setScreenOff(value != 0);
                    } else if (type.equals("audio")) {
                        this.cameraCtrlObserver.setAudioEnable(value != 0);
                    } else if (type.equals("camera")) {
                        this.cameraCtrlObserver.setCameraEnable(value != 0);
                    }
                } else {
                    // Every other name is passed unparsed to the message observer with its source
                    // and user.
                    if (this.messageObserver == null) return;
                    this.messageObserver.onMessageReceived(extra, source, user);
                }
            }
        }
        catch (Exception exception) {
            LogHelper.w(TAG, "onMessageReceived:jsoneroor:  " + exception.getMessage());
        }
    }

    /**
     * Binds the stream first and notifies observers only when its owner is known; camera streams
     * also pass their "name" attribute.
     */
    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        LogHelper.i(TAG, "xxxxx StreamAdded: " + remoteStream.getOrigin() + " id:" + remoteStream.getId() + " stream:" + remoteStream);
        RemoteUser remoteUser = this.bindStream(remoteStream);
        if (remoteUser != null && this.streamObserver != null) {
            if (this.isVideoStream(remoteStream)) {
                String deviceName = remoteStream.getAttributes().get("name");
                this.streamObserver.onVideoStreamAdded(remoteUser, deviceName);
            } else if (this.isAudioStream(remoteStream)) {
                this.streamObserver.onAudioStreamAdded(remoteUser);
            } else if (this.isScreenStream(remoteStream)) {
                this.streamObserver.onScreenStreamAdded(remoteUser);
            }
        }
    }

    /**
     * Shows the connection error, then retries every 5 seconds on the main handler while the user
     * still has an audio stream and no subscription. The loop ends once either condition fails or
     * release clears the handler, and nothing starts when the handler is already gone.
     */
    @Override
    public void onAudioSubscriptionError(RemoteUser remoteUser) {
        if (this.connectionListener != null) {
            this.connectionListener.showConnectionError("\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u6062\u590d");
        }
        if (handler == null) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The stream has ended; nothing is left to resubscribe.
                if (remoteUser.getRemoteAudioStream() == null) {
                    return;
                }
                // A subscription exists again, so the retry loop stops here.
                if (remoteUser.getAudioSubscription() != null) {
                    return;
                }
                if (RoomSession.this.connectionListener != null) {
                    RoomSession.this.connectionListener.showConnectionError("\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u6062\u590d");
                }
                RoomSession.this.subscribeAudioLater(remoteUser);
                if (handler != null) {
                    handler.postDelayed(this, 5000L);
                }
            }
        };
        handler.postDelayed(runnable, 5000L);
    }

    /**
     * Same 5-second loop for the screen share; before each resubscribe the whiteboard surface's
     * current video is removed.
     */
    @Override
    public void onScreenSubscriptionError(RemoteUser remoteUser) {
        if (this.connectionListener != null) {
            this.connectionListener.showConnectionError("\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u6062\u590d");
        }
        if (handler == null) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The loop stops once the screen stream is gone or a screen subscription exists.
                if (remoteUser.getRemoteScreenStream() == null) {
                    return;
                }
                if (remoteUser.getScreenubscription() != null) {
                    return;
                }
                if (RoomSession.this.connectionListener != null) {
                    RoomSession.this.connectionListener.showConnectionError("\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u6062\u590d");
                    WySurface wySurface = RoomSession.this.connectionListener.getSurface("whiteboard");
                    if (wySurface != null) {
                        wySurface.removeVideoStream();
                    }
                }
                RoomSession.this.subscribeScreenLater(remoteUser);
                if (handler != null) {
                    handler.postDelayed(this, 5000L);
                }
            }
        };
        handler.postDelayed(runnable, 5000L);
    }

    /**
     * Same 5-second loop for one camera bean, which needs the connection listener and the surface
     * bound to the bean's device id; the surface's old video is removed before subscribeVideo
     * queues a new subscription.
     */
    @Override
    public void onVideoSubscriptionError(WyStreamBean wyStreamBean) {
        if (this.connectionListener != null) {
            this.connectionListener.showConnectionError("\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u6062\u590d");
        }
        if (handler == null) {
            return;
        }
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Without a listener or a surface for the device there is nowhere to render, so
                // the loop ends.
                if (RoomSession.this.connectionListener == null) {
                    return;
                }
                if (wyStreamBean.getRemoteStream() == null) {
                    return;
                }
                if (wyStreamBean.getSubscription() != null) {
                    return;
                }
                WySurface wySurface = RoomSession.this.connectionListener.getSurface(wyStreamBean.getDeviceId());
                if (wySurface == null) {
                    return;
                }
                wySurface.removeVideoStream();
                RoomSession.this.connectionListener.showConnectionError("\u7f51\u7edc\u5f02\u5e38\uff0c\u6b63\u5728\u5c1d\u8bd5\u6062\u590d");
                RoomSession.this.subscribeVideo(wySurface, wyStreamBean);
                if (handler != null) {
                    handler.postDelayed(this, 5000L);
                }
            }
        };
        handler.postDelayed(runnable, 5000L);
    }

    /**
     * Forwarded to the main observer; the session itself keeps its users and streams.
     */
    @Override
    public void onServerDisconnected() {
        if (this.observer != null) {
            this.observer.onServerDisconnected();
        }
    }

    /**
     * Fallback success handler for sends that use the session as callback; only logged.
     */
    @Override
    public void onSuccess(Void result) {
        LogHelper.i(TAG, "sendSucess: ");
    }

    /**
     * Wraps a typed body in the standard envelope (opt "send", empty id) and sends it through Gson
     * with the session as callback.
     */
    private <T> void sendBodyNotification(String name, String toId, T body) {
        WyNotification<T> notification = new WyNotification<>();
        notification.setOpt("send");
        notification.setId("");
        notification.setName(name);
        notification.setToID(toId);
        notification.setBody(body);
        sendNotification(notification);
    }

    /**
     * Sends to the "huikong" participant only while it is in the room and the local user is
     * chairman; otherwise the message is dropped without any callback.
     */
    private void sendHuikongNotification(String name, JSONObject body) {
        if (huikongJoined && UserSession.getInstance().isChainMan()) {
            JSONObject huikong = new JSONObject();
            try {
                huikong.put("opt", "send");
                huikong.put("id", "");
                huikong.put("name", name);
                huikong.put("toID", "huikong");
                huikong.put("body", body);
                sendNotificationAsync(huikong.toString(), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Array-bodied variant with the same presence and chairman conditions.
     */
    private void sendHuikongArray(String name, JSONArray body) {
        if (huikongJoined && UserSession.getInstance().isChainMan()) {
            JSONObject huikong = new JSONObject();
            try {
                huikong.put("opt", "send");
                huikong.put("id", "");
                huikong.put("name", name);
                huikong.put("toID", "huikong");
                huikong.put("body", body);
                sendNotificationAsync(huikong.toString(), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same envelope as sendBodyNotification by hand for bodies that are already JSON;
     * an envelope build error is printed and nothing is sent.
     */
    private void sendJsonNotification(String name, String toId, JSONObject body) {
        JSONObject notification = new JSONObject();
        try {
            notification.put("opt", "send");
            notification.put("id", "");
            notification.put("name", name);
            notification.put("toID", toId);
            notification.put("body", body);
            sendNotificationAsync(notification.toString(), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same envelope as sendBodyNotification, but the caller's callback receives the send result.
     */
    private <T> void sendBodyNotificationWithCallback(String name, String toId, T body, ResultCallback<Void> callback) {
        WyNotification<T> notification = new WyNotification<>();
        notification.setOpt("send");
        notification.setId("");
        notification.setName(name);
        notification.setToID(toId);
        notification.setBody(body);
        String json = new Gson().toJson(notification);
        sendNotificationAsync(json, callback);
    }
}
