/*
 * Drives the meeting's video screen: one main surface in surfaceRoot, up to three small ones in
 * childsLayout, a top control panel and a popup user list. Most controls are wired only after the
 * SDK reports a join through onSuccess, which also creates the local camera stream and shows it
 * unless a synchronized layout is active. The surfaces list is the shared state: element 0 sits in
 * surfaceRoot and element i is child i-1 of childsLayout. addSurface, removeSurface, the child
 * click swap and updateVideoList all keep that order. A debug timer polls WebRTC stats.
 */
package info.emm.weiyicloud;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.meeting.LogHelper;
import app.meeting.MeetingManager;
import app.util.DensityUtils;
import app.util.ToastUtils;

import app.adapter.BaseListAdapter;

import app.audio2.AudioRouteManager;

import info.emm.commonlib.widget.ZoomButton;
import info.emm.weiyicloud.listerner.JoinSuccessListener;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import customdialog.CustomDialog;
import customdialog.DialogHolder;

import rtc.ResultCallback;
import rtc.WyError;

import app.publish.PublishedStream;
import rtc.Subscription;

import soltevex.DialogUtil;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;

import gesture.GestureTouchListener;

/**
 * Registered as a join listener from initViews and unregistered in onDestroy; onSuccess and onFail
 * receive the SDK's join results.
 */
public class MeetingVideoFragment extends BaseFragment implements JoinSuccessListener {

    /**
     * Log tag used by applyResolution.
     */
    private String tag = MeetingVideoFragment.class.getSimpleName();

    /**
     * Container of the single full-size main surface, which is always surfaces.get(0).
     */
    private ViewGroup surfaceRoot;
    /**
     * Row of small surfaces; its child at position i-1 is surfaces.get(i).
     */
    private LinearLayout childsLayout;

    private ImageView cameraSwitchButton;
    private ImageView quitButton;
    private ImageView userListButton;
    protected View moreButton;
    private ImageView publishButton;
    private ImageView audioButton;
    private ImageView audioModeButton;
    private TextView titleView;

    /**
     * Top control panel that a tap on the main surface fades in or out.
     */
    private RelativeLayout groupLayout;

    /**
     * Set when the quit button has already called exitMeeting, so onDestroy does not call it a
     * second time.
     */
    private boolean exiting;
    /**
     * Whether the top panel is shown; flipped by each tap on the main surface.
     */
    private boolean panelExpanded = true;

    /**
     * Local ids read from the fragment arguments; the local device id marks the local camera's
     * surface and is compared against surface device ids throughout.
     */
    String localUserId;
    String localDeviceId;
    private String userRole;

    /**
     * Every shown surface, in display order; at most four, since addSurface refuses to add when
     * four are already present.
     */
    protected ArrayList<WySurface> surfaces = new ArrayList<>();

    // width, height, frame rate of the local capture
    public final int[] resolution = {1280, 720, 24};

    private View rootView;

    /**
     * Polls stream statistics on its own thread in debug mode; cancelled and cleared in onDestroy.
     */
    private Timer statsTimer = new Timer();

    /**
     * Reads USERID, DEVICEID and role from the arguments before initViews, since the views and the
     * join callback use these ids; with no arguments they stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video, container, false);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            localUserId = bundle.getString("USERID");
            localDeviceId = bundle.getString("DEVICEID");
            userRole = bundle.getString("role");
        }
        initViews();
        initUserPopup();
        return rootView;
    }

    /**
     * Popup listing the meeting's users, anchored below userListButton.
     */
    public PopupWindow userListPopup;
    /**
     * Holds the user list and is also the lookup table for findRemoteUser; listeners call
     * notifyDataSetChanged on it after changing a surface.
     */
    protected BaseListAdapter<RemoteUser> userAdapter;
    private TextView userCountView;

    private void initUserPopup() {
        View userListView = View.inflate(getActivity(), R.layout.pop_room_userlist, null);
        // The popup is three fifths of the screen width, e.g. 648 px on a 1080 px wide screen, and
        // is focusable so a touch outside dismisses it.
        userListPopup = new PopupWindow(userListView, WySdk.getInstance().getScreenWidth() * 3 / 5, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        userListPopup.setOutsideTouchable(true);
        userListPopup.setFocusable(true);
        userListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Keeps the list button's selected state in step with the popup, which
                // onShowUserList selects when showing it.
                userListButton.setSelected(false);
            }
        });
        RecyclerView recycleView = userListView.findViewById(R.id.pop_meeting_user_rv);
        userListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userListPopup.dismiss();
            }
        });
        // VideoUserAdapter keeps this fragment so its row listeners can reach addSurface,
        // removeSurface and showUserDialog.
        userAdapter = new VideoUserAdapter(MeetingVideoFragment.this, getActivity(), R.layout.item_user);
        recycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleView.setAdapter(userAdapter);
    }


    private void initViews() {
        // Starts with an empty surfaces list each time the view is created.
        surfaces = new ArrayList<WySurface>();
        groupLayout = rootView.findViewById(R.id.group_ll);
        surfaceRoot = rootView.findViewById(R.id.surface_root);
        childsLayout = rootView.findViewById(R.id.childs_rv);


        titleView = rootView.findViewById(R.id.meeting_title);
        audioButton = rootView.findViewById(R.id.audio_iv);
        cameraSwitchButton = rootView.findViewById(R.id.camera_switch);
        publishButton = rootView.findViewById(R.id.publish_iv);
        userListButton = rootView.findViewById(R.id.user_iv);
        userCountView = rootView.findViewById(R.id.user_num_tv);
        quitButton = rootView.findViewById(R.id.quit_room);
        audioModeButton = rootView.findViewById(R.id.audio_model);
        moreButton = rootView.findViewById(R.id.meeting_more);

        // The audio mode button routes to the speaker automatically when selected and to the
        // earpiece when not.
        audioModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioModeButton.setSelected(!audioModeButton.isSelected());
                if (audioModeButton.isSelected()) {
                    AudioRouteManager.getInstance().routeSpeakerAuto();
                } else {
                    AudioRouteManager.getInstance().switchToEarpiece();
                }
            }
        });

        // Disabled until RoomActivity has joined the room.
        moreButton.setEnabled(false);
        // Clicks go to the hosting RoomActivity's clickMore.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RoomActivity) getActivity()).clickMore(v);
            }
        });
        // Registration comes last, after every view that onSuccess uses has been found.
        registerJoinListener();
    }

    private void registerJoinListener() {
        WySdk.getInstance().addjoinSuccessListener(this);
    }

    /**
     * All view work is moved onto the UI thread with runOnUiThread before the join-dependent
     * controls are wired.
     */
    @Override
    public void onSuccess() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The title comes from the hosting RoomActivity's meeting, so this fragment must
                // be hosted by a RoomActivity.
                titleView.setText(((RoomActivity) getActivity()).getMeeting().getMeetingname());

                // Hidden users get no camera switch button and, below, no local stream.
                cameraSwitchButton.setVisibility(WySdk.getInstance().getLocalUser().isHideUser() ? View.GONE : View.VISIBLE);
                // These listeners are set only here, so the buttons do nothing until the join
                // succeeds.
                cameraSwitchButton.setOnClickListener(v -> onSwitchCamera(v));
                userListButton.setOnClickListener(v -> onShowUserList(v));
                quitButton.setOnClickListener(v -> onQuit(v));
                publishButton.setOnClickListener(v -> onPublish(v));

                WyUser localUser = WySdk.getInstance().getLocalUser();

                // The local stream is created only when the device has a camera and the local user
                // is not hidden; the publish button's selected state records which case applied.
                if (MeetingManager.getInstance().hasCamera() && !localUser.isHideUser()) {
                    // Capture uses the resolution field: 1280 by 720 at 24 frames per second.
                    WySdk.getInstance().creatLocalVideoStream(localDeviceId, resolution[0], resolution[1], resolution[2]);

                    // while synchronized, the local preview is not shown
                    if (!WySdk.getInstance().isGlobalSynchronize() && !WySdk.getInstance().isManualSynchronize()) {
                        // addSurface returns null when four surfaces are already shown, in which
                        // case nothing is attached.
                        WySurface surface = addSurface(localUser, localDeviceId);
                        if (surface != null) {
                            MeetingManager.getInstance().attachSurface(localDeviceId, surface);
                        }
                    }
                    publishButton.setSelected(true);
                } else {
                    publishButton.setSelected(false);
                }


                // Audio starts unselected; the publish-audio callback below sets it from the SDK's
                // result, posting to the button so the change runs on its UI thread.
                audioButton.setSelected(false);

                WySdk.getInstance().setPublishAudioCallBack(new WyCallback<Boolean>() {
                    @Override
                    public void onSuccess(final Boolean aBoolean) {
                        audioButton.post(new Runnable() {
                            @Override
                            public void run() {
                                audioButton.setSelected(aBoolean);
                            }
                        });
                    }

                    @Override
                    public void onFailed(WyError error) {
                    }
                });

                audioButton.setOnClickListener(v -> onAudio(v));


                // in debug mode the stream statistics are refreshed every two seconds
                if (WySdk.getInstance().isDebugModel()) {
                    // Initial delay 0 and period 2000 ms; updateStats divides by 2 and by 2000
                    // because of this period, so changing the period means changing both.
                    statsTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's thread; the stats callbacks post their text back
                            // to each surface.
                            refreshStats();
                        }
                    }, 0, 2000);
                }

            }

            // The result arrives in cameraSwitchCallback, which flips the button and mirrors the
            // local surface.
            private void onSwitchCamera(View view) {
                WySdk.getInstance().switchCamera(cameraSwitchCallback);
            }

            private void onShowUserList(View view) {
                userListButton.setSelected(true);
                userListPopup.showAsDropDown(userListButton);
            }

            // Setting exiting first keeps onDestroy, which finish leads to, from calling
            // exitMeeting again.
            private void onQuit(View v) {
                exiting = true;
                WySdk.getInstance().exitMeeting();
                getActivity().finish();
            }

            private void onPublish(View view) {
                switchLocalCamera();
            }

            // Publishes audio when none is published and unpublishes it otherwise.
            private void onAudio(View view) {
                toggleAudio(!WySdk.getInstance().hasmAudio());
            }
        });

    }

    @Override
    public void onFail(String error) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts capture at the configured resolution whenever the screen returns to the
        // foreground.
        WySdk.getInstance().restStartCapturer(resolution[0], resolution[1], resolution[2]);
    }

    @Override
    public void onDestroy() {
        // leave the meeting unless the quit button already did so
        if (!exiting) {
            WySdk.getInstance().exitMeeting();
        }
        // Cancelling stops further refreshStats runs once the screen is gone.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        // Unregistering keeps the SDK from calling onSuccess on a destroyed fragment.
        WySdk.getInstance().removeJoinSuccessListener(this);
        super.onDestroy();
    }

    /**
     * Result of switching between the front and back camera.
     */
    WyCallback<Boolean> cameraSwitchCallback = new WyCallback<Boolean>() {

        @Override
        public void onSuccess(final Boolean change) {
            // Posted to the button so the view changes run on the UI thread.
            cameraSwitchButton.post(new Runnable() {
                @Override
                public void run() {
                    // The selected state flips on each successful switch, so it tracks which
                    // camera is active; switchLocalCamera resets it when the camera is reopened.
                    cameraSwitchButton.setSelected(!cameraSwitchButton.isSelected());
                    // Only the first local surface is mirrored, using the callback's value.
                    for (WySurface surface : surfaces) {
                        if (surface.isLocal()) {
                            surface.setMirror(change);
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onFailed(WyError error) {
        }
    };

    /**
     * Opens or closes the local camera.
     */
    private void switchLocalCamera() {

        WyUser localUser = WySdk.getInstance().getLocalUser();

        // Hidden users cannot toggle their camera; the call does nothing.
        if (localUser.isHideUser()) {
            return;
        }

        // Without a main camera stream, the camera is opened: the stream is created, a preview
        // surface is added unless a synchronized layout is active, and the buttons are set for the
        // open state. Otherwise the surface is removed and the camera closed.
        if (!WySdk.getInstance().hasMainCamera()) {
            WySdk.getInstance().creatLocalVideoStream(localDeviceId, resolution[0], resolution[1], resolution[2]);
            if (!WySdk.getInstance().isGlobalSynchronize() && !WySdk.getInstance().isManualSynchronize()) {
                WySurface localSurface = addSurface(localUser, localDeviceId);
                if (localSurface != null) {
                    MeetingManager.getInstance().attachSurface(localDeviceId, localSurface);
                }
            }

            // Resets the switch button, whose selected state cameraSwitchCallback flips on each
            // switch.
            cameraSwitchButton.setSelected(false);
            publishButton.setSelected(true);
            WySdk.getInstance().openCamera();
        } else {
            removeSurface(localDeviceId);
            WySdk.getInstance().closeCamera();
            publishButton.setSelected(false);
        }
        // Refreshes the user list so the local row's video icon shows the new state.
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the local video.
     */
    final void toggleLocalVideo() {
        if (WySdk.getInstance().isOtherChaimanSync()) {
            ToastUtils.showToastWithDuration(getActivity().getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
            return;
        }
        LocalUser localUser = WySdk.getInstance().getLocalUser();
        // hasAttached tells whether the local device currently has a surface; the same call drives
        // the local row's icon in VideoUserAdapter.
        if (!WySdk.getInstance().hasAttached(localDeviceId)) {
            if (!WySdk.getInstance().isGlobalSynchronize() && !WySdk.getInstance().isManualSynchronize()) {
                WySurface localSurface = addSurface(localUser, localDeviceId);
                if (localSurface != null) {
                    MeetingManager.getInstance().attachSurface(localDeviceId, localSurface);
                }
            }
        } else {
            removeSurface(localDeviceId);
            // The surface is removed from the layout and then detached from the local device in
            // MeetingManager, mirroring the add path's attachSurface.
            MeetingManager.getInstance().detachSurface(localDeviceId);
        }
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a user to the user list; the local user goes first.
     *
     * @param user the user that joined
     */
    public void addUser(RemoteUser user) {
        // Duplicate adds are ignored, using RemoteUser's equals through contains.
        if (!userAdapter.getItems().contains(user)) {
            // The local user is kept at the top of the list by inserting at index 0.
            if (localUserId.equals(user.getUserId())) {
                userAdapter.insert(0, user);
            } else {
                userAdapter.add(user);
            }
        }
        // The count is refreshed even when the user was already listed.
        if (userCountView != null) userCountView.setText(String.valueOf(userAdapter.getItemCount()));
    }

    /**
     * Removes a user from the user list together with its video surfaces.
     *
     * @param user the user that left
     */
    public void removeUser(RemoteUser user) {
        // Every camera of the user loses its surface; the leave toast is shown only when the
        // camera list is non-null.
        if (user.getCamerasForName() != null) {
            for (CameraBean camera : user.getCamerasForName()) {
                removeSurface(camera.getVideoDeviceId());
            }
            ToastUtils.showToast(getString(R.string.leave_meeting, user.getNickName()));
        }

        userAdapter.remove(user);
        if (userCountView != null) userCountView.setText(String.valueOf(userAdapter.getItemCount()));
    }

    /**
     * Rebuilds the shown videos from the given video list.
     */
    public void updateVideoList(final List<UserVideosBean> videos) {

        // Posted to surfaceRoot so the whole rebuild runs on the UI thread.
        surfaceRoot.post(new Runnable() {
            @Override
            public void run() {

                // Device ids of the listed videos, used to tell kept surfaces from dropped ones.
                List<String> videoDeviceIds = new ArrayList<>();


                for (UserVideosBean videoInfoBean : videos) {
                    videoDeviceIds.add(videoInfoBean.getVideoDeviceId());
                }

                // release the videos that are no longer in the list
                for (WySurface surface : new ArrayList<WySurface>(surfaces)) {
                    if (videoDeviceIds.contains(surface.getDeviceId())) {
                        // A listed surface is removed without detaching or unpublishing, because
                        // the second loop adds it back in list order.
                        removeSurface(surface.getDeviceId());
                    } else {
                        // Surfaces of view type 2 that are no longer listed are kept in the view
                        // and in the list.
                        if (surface.getViewType() == WySurface.WHITEBOARD) continue;
                        removeSurface(surface.getDeviceId());
                        // The local camera is detached; a remote video is unpublished and its bean
                        // marked as having no surface, which VideoUserAdapter shows as an
                        // unselected icon.
                        if (MeetingManager.getInstance().isLocalDevice(surface.getDeviceId())) {
                            MeetingManager.getInstance().detachSurface(surface.getDeviceId());
                        } else {
                            // A local user has no remote stream beans.
                            WyStreamBean streamBean = surface.getUser() instanceof RemoteUser ? ((RemoteUser) surface.getUser()).getRemoteVideoMap().get(surface.getDeviceId()) : null;
                            if (streamBean != null) {
                                MeetingManager.getInstance().unpublishStream(streamBean);
                                streamBean.setHasSurface(false);
                            }
                        }
                    }
                }
                // The list now holds only the kept surfaces; the listed videos are added after
                // them, in order.

                for (UserVideosBean videoInfoBean : videos) {
                    // Whiteboard entries get no video surface here.
                    if (videoInfoBean.getType().equals("whiteboard")) {
                        continue;
                    }

                    // Entries whose user is found neither locally nor in the user list are
                    // skipped.
                    WyUser user = findUser(videoInfoBean.getUserId());
                    if (user != null) {
                        // The first listed video becomes the main one only if no whiteboard
                        // surface was kept; once four surfaces exist, addSurface returns null and
                        // later entries are dropped.
                        WySurface surface = addSurface(user, videoInfoBean.getVideoDeviceId());
                        if (surface != null) {
                            if (MeetingManager.getInstance().isLocalDevice(surface.getDeviceId())) {
                                MeetingManager.getInstance().attachSurface(videoInfoBean.getVideoDeviceId(), surface);
                            } else {
                                WyStreamBean streamBean = user instanceof RemoteUser ? ((RemoteUser) user).getRemoteVideoMap().get(videoInfoBean.getVideoDeviceId()) : null;
                                if (streamBean != null) {
                                    // Subscription happens only when the remote stream already
                                    // exists; the bean is marked as shown either way.
                                    if (streamBean.getRemoteStream() != null)
                                        WySdk.getInstance().subscribeVideo(surface, streamBean);
                                    streamBean.setHasSurface(true);
                                }
                                // Reached also when streamBean is null.
                                WySdk.getInstance().publishUserVideo(videoInfoBean.getUserId(), videoInfoBean.getVideoDeviceId());
                            }
                        }
                    }
                }
                // Refreshes the user list so its icons match the rebuilt surfaces.
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * @param on whether the local audio is published
     */
    protected void toggleAudio(boolean on) {
        // Hidden users cannot publish audio; the call does nothing.
        if (WySdk.getInstance().getLocalUser().isHideUser()) {
            return;
        }

        if (on) {
            WySdk.getInstance().publishAudio();
        } else {
            WySdk.getInstance().unPublishAudio();
        }
        // The local row's audio icon is re-read from hasmAudio on rebind.
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the action dialog for a user of the list.
     *
     * @param user the clicked user
     */
    void showUserDialog(final RemoteUser user) {
        (userActionDialog = new CustomDialog(getActivity(), R.layout.dialog_item_click) {
            // Builds the dialog's buttons for this user; the dialog is assigned to
            // userActionDialog before build and show, so every button handler can dismiss it.
            @Override
            public void convert(DialogHolder holder) {
                TextView tvName = (TextView) holder.getView(R.id.item_user_nickname);
                ZoomButton zbtnChangeName = (ZoomButton) holder.getView(R.id.change_name_button);
                ZoomButton zbtnVideo = (ZoomButton) holder.getView(R.id.video_button);
                ZoomButton zbtnExchangeChairman = (ZoomButton) holder.getView(R.id.exchange_chairman_button);
                ZoomButton zbtnMainSpeaker = (ZoomButton) holder.getView(R.id.mainspeaker_button);
                ZoomButton zbtnAudio = (ZoomButton) holder.getView(R.id.audio_button);
                ZoomButton zbtnLeaveOut = (ZoomButton) holder.getView(R.id.leave_out_button);

                // For the local user, the leave, chairman-transfer and main-speaker buttons are
                // hidden, and the audio button is shown only to a chairman.
                if (localUserId.equals(user.getUserId())) {
                    zbtnLeaveOut.setVisibility(View.GONE);
                    zbtnExchangeChairman.setVisibility(View.GONE);
                    zbtnMainSpeaker.setVisibility(View.GONE);

                    if (WySdk.getInstance().isChainMan()) {
                        zbtnChangeName.setVisibility(View.VISIBLE);
                        zbtnAudio.setVisibility(View.VISIBLE);
                    } else {
                        zbtnChangeName.setVisibility(View.GONE);
                        zbtnAudio.setVisibility(View.GONE);
                    }

                    zbtnChangeName.setVisibility(View.GONE);

                    // The label reflects the currently published audio, and the click toggles it
                    // as toggleAudio does, minus the hidden-user check.
                    zbtnAudio.setText(getString(WySdk.getInstance().hasmAudio() ? R.string.stop_audio : R.string.open_audio));
                    zbtnAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (WySdk.getInstance().hasmAudio()) {
                                WySdk.getInstance().unPublishAudio();
                            } else {
                                WySdk.getInstance().publishAudio();
                            }
                            userActionDialog.dismiss();
                            userAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // For other users, every management button is shown to a chairman and hidden
                    // from everyone else.
                    if (WySdk.getInstance().isChainMan()) {
                        zbtnChangeName.setVisibility(View.VISIBLE);
                        zbtnExchangeChairman.setVisibility(View.VISIBLE);
                        zbtnMainSpeaker.setVisibility(View.VISIBLE);
                        zbtnAudio.setVisibility(View.VISIBLE);
                        zbtnLeaveOut.setVisibility(View.VISIBLE);
                    } else {
                        zbtnChangeName.setVisibility(View.GONE);
                        zbtnExchangeChairman.setVisibility(View.GONE);
                        zbtnMainSpeaker.setVisibility(View.GONE);
                        zbtnAudio.setVisibility(View.GONE);
                        zbtnLeaveOut.setVisibility(View.GONE);
                    }

                    zbtnExchangeChairman.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WySdk.getInstance().sendToChairman(user.getUserId());
                            userActionDialog.dismiss();
                        }
                    });

                    zbtnLeaveOut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WySdk.getInstance().forceLeave(user.getUserId());
                            userActionDialog.dismiss();
                        }
                    });

                    // The audio label is chosen from whether the user's remote audio stream exists
                    // and has audio.
                    boolean audioEnable = user.getRemoteAudioStream() != null && user.getRemoteAudioStream().hasAudio();
                    zbtnAudio.setText(getString(audioEnable ? R.string.cancle_the_speech : R.string.set_as_a_speaker));
                    zbtnAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-reads the stream at click time and asks the SDK to set the
                            // opposite state for that user.
                            WySdk.getInstance().sendAudioOpen(!(user.getRemoteAudioStream() != null && user.getRemoteAudioStream().hasAudio()), user.getUserId());
                            userActionDialog.dismiss();
                        }
                    });

                    boolean isSpeaker = user.isSpeaker();
                    zbtnMainSpeaker.setText(getString(isSpeaker ? R.string.cancle_speaker : R.string.set_mainspeaker));
                    zbtnMainSpeaker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Likewise requests the opposite of the user's current speaker flag.
                            WySdk.getInstance().sendToSpeaker(!user.isSpeaker(), user.getUserId());
                            userActionDialog.dismiss();
                        }
                    });
                }

                zbtnChangeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                // The rename button ends up hidden in every case, whatever the branches above set.
                zbtnChangeName.setVisibility(View.GONE);

                // Video button setup differs for local and remote users; see setupCameraButton.
                setupCameraButton(zbtnVideo, user);
                tvName.setText(user.getNickName());
            }
        }).build().show();
    }

    /**
     * Removes the surface of a video device; when the main surface goes,
     * the first small one takes its place.
     */
    public void removeSurface(String deviceId) {
        // Finds the first surface with this device id; -1 means it is not shown and the call does
        // nothing.
        int index = -1;
        for (int i = 0; i < surfaces.size(); i++) {
            if (deviceId.equals(surfaces.get(i).getDeviceId())) {
                index = i;
                break;
            }
        }
        // Index 0 is the main surface. After it goes, the former index 1 moves from childsLayout
        // into surfaceRoot, so element 0 stays the main one. E.g. with surfaces A, B and C,
        // removing A makes B main and leaves C as the only child.
        if (index == 0) {
            WySurface surface = surfaces.get(0);
            surfaces.remove(surface);
            surfaceRoot.removeView(surface);
            if (surfaces.size() > 0) {
                WySurface childSurface = surfaces.get(0);
                childsLayout.removeView(childSurface);
                addToSurfaceRoot(childSurface);
            }
        } else if (index > 0) {
            // Any other index is a child, removed from the list and from childsLayout only.
            WySurface surface = surfaces.get(index);
            surfaces.remove(surface);
            childsLayout.removeView(surface);
        }
    }


    /**
     * Resolves an id to the local user from the SDK or to a remote user from the user list;
     * returns null when neither matches.
     */
    private WyUser findUser(String userId) {
        WyUser user;

        if (localUserId.equals(userId)) {
            user = WySdk.getInstance().getLocalUser();
        } else {
            user = findRemoteUser(userId);
        }
        return user;
    }

    /**
     * Looks a user up in the user list.
     *
     * @param userId id of the user
     * @return the user, or null if not found
     */
    private RemoteUser findRemoteUser(String userId) {
        // An empty or null id returns null without scanning.
        if (TextUtils.isEmpty(userId)) return null;
        for (RemoteUser user : userAdapter.getItems()) {
            if (user.getUserId().equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Creates a surface for a video device of a user.
     *
     * @param user     owner of the video
     * @param deviceId video device id
     * @return the new or already shown surface, or null when the limit is reached
     */
    WySurface addSurface(WyUser user, String deviceId) {
        // At most four surfaces are shown: with four already present, the user gets a toast and
        // the method returns null, so callers must handle null.
        if (surfaces.size() > 3) {
            ToastUtils.showToast(getString(R.string.exceed_the_limit));
            return null;
        }

        WySurface surface = new WySurface(getActivity());
        surface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        surface.setEnableHardwareScaler(true);
        surface.setDeviceBean(localDeviceId);
        surface.setVideoDeviceId(deviceId);
        surface.setUser(user);

        // indexOf compares with WySurface's equals, so a surface for an already shown video is
        // found and returned instead of adding a second one.
        int existsIndex = surfaces.indexOf(surface);
        if (existsIndex >= 0) {
            // the video is already shown: drop the new surface and reuse the existing one
            surface.release();
            return surfaces.get(existsIndex);
        }
        surfaces.add(surface);

        // The first surface becomes the main one; later ones go to childsLayout at position
        // size-2, e.g. the third surface at child index 1.
        if (surfaces.size() == 1) {
            addToSurfaceRoot(surface);
        } else {
            addToChildList(surface, surfaces.size() - 2);
        }
        return surface;
    }

    /**
     * Shows a surface full size; a tap on it toggles the top panel.
     *
     * @param surface the surface to show
     */
    private void addToSurfaceRoot(WySurface surface) {
        // Copies the root's layout params, then fills the parent.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(surfaceRoot.getLayoutParams());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        surface.setLayoutParams(params);
        // Z order 0 puts the main surface below the small surfaces, which use 1.
        surface.setZOrder(0);
        surface.setOnTouchListener(new GestureTouchListener(new GestureTouchListener.Callback() {
            @Override
            public void onClick(View v) {
                panelExpanded = !panelExpanded;
                // The panel fades over 300 ms with a top offset of 35 dp converted to pixels.
                int top = DensityUtils.dpToPx(35.0F);
                DialogUtil.fadeView(groupLayout, top, panelExpanded, 300);
            }
        }));
        // Clears the swap click listener left from when this surface was a child.
        surface.setOnClickListener(null);
        surfaceRoot.addView(surface);
        // Type -1 is requested for the main surface; children use 2.
        applyResolution(surface, -1);
    }

    /**
     * Shows a surface small in the child list; a click swaps it with the main one.
     *
     * @param surface the surface to show
     * @param index   position in the child list
     */
    private void addToChildList(WySurface surface, int index) {
        // Both side margins are 1 dp.
        int right = DensityUtils.dpToPx(1.0F);
        int left = DensityUtils.dpToPx(1.0F);
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(childsLayout.getLayoutParams());
        marginParams.setMargins(left, 0, right, 0);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(marginParams);

        // size follows the shorter screen side
        int width = WySdk.getInstance().getScreenWidth();
        int height = WySdk.getInstance().getScreenHeight();
        // Sizes follow the shorter screen side s: width s/3 and height 4s/9, so a 1080 by 1920
        // screen gives 360 by 480 px in either orientation.
        if(width > height){
            params.width = height / 3;
            params.height = height * 4 / 9;
        }else{
            params.height = width * 4 / 9;
            params.width = width / 3;
        }

        surface.setLayoutParams(params);
        // Z order 1 keeps small surfaces drawn over the main one.
        surface.setZOrder(1);
        // Drops any panel gesture listener from when this surface was the main one.
        surface.setOnTouchListener(null);
        surface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up at click time, since swaps and removals shift positions
                // after the listener is set.
                int index = surfaces.indexOf(v);
                WySurface surface = surfaces.get(index);
                // Swaps the tapped child with the main surface: the tapped one goes full size, the
                // old main takes the tapped child's slot at index-1, and the list swap restores
                // element 0 as main. E.g. tapping surfaces.get(2) moves it to the root and the old
                // main to child 1.
                if (index > 0) {
                    childsLayout.removeView(surface);
                    WySurface firstSurface = surfaces.get(0);
                    surfaceRoot.removeView(firstSurface);
                    addToSurfaceRoot(surface);
                    addToChildList(firstSurface, index - 1);
                    Collections.swap(surfaces, 0, index);
                }
            }
        });
        childsLayout.addView(surface, index);
        // Type 2 requests the small-surface resolution.
        applyResolution(surface, 2);
    }

    /**
     * Requests stats for each shown video or screen-share surface; results arrive in updateStats,
     * and other view types are skipped.
     */
    private void refreshStats() {
        for (final WySurface surface : surfaces) {
            if (surface.getViewType() == WySurface.VIDEO) {
                PublishedStream statsSource = MeetingManager.getInstance().getCaptureStream(surface.getDeviceId());
                // Local surfaces read the capture stream's stats; with no capture stream, a fixed
                // status text is shown instead.
                if (surface.isLocal()) {
                    LocalUser user = (LocalUser) surface.getUser();
                    if (statsSource != null) {
                        statsSource.getStats(new ResultCallback<RTCStatsReport>() {
                            @Override
                            public void onError(WyError error) {

                            }

                            @Override
                            public void onSuccess(RTCStatsReport rtcStatsReport) {
                                updateStats(surface, rtcStatsReport, true, null);
                            }
                        });
                    } else {
                        surface.post(new Runnable() {
                            @Override
                            public void run() {
                                surface.updateState("\u5df2\u505c\u6b62");
                            }
                        });
                    }
                } else {
                    final WyStreamBean stream = ((RemoteUser) surface.getUser()).getRemoteVideoMap().get(surface.getDeviceId());
                    // Skipped if the surface's device is no longer in the user's remote video map.
                    if (stream == null) continue;
                    // A stream without a subscription produces no stats this round.
                    final Subscription subscription = stream.getSubscription();
                    if (subscription != null) {
                        subscription.getStats(new ResultCallback<RTCStatsReport>() {
                            @Override
                            public void onError(WyError error) {
                            }

                            @Override
                            public void onSuccess(RTCStatsReport rtcStatsReport) {
                                updateStats(surface, rtcStatsReport, false, stream);
                            }
                        });
                    }
                }
            } else if(surface.getViewType() == WySurface.SCREEN) {
                // Screen-share surfaces read the user's screen subscription, so their user must be
                // a RemoteUser.
                final Subscription shareScreenSubscription = ((RemoteUser) surface.getUser()).getScreenubscription();
                if (shareScreenSubscription != null) {
                    shareScreenSubscription.getStats(new ResultCallback<RTCStatsReport>() {
                        @Override
                        public void onError(WyError error) {
                        }

                        @Override
                        public void onSuccess(RTCStatsReport rtcStatsReport) {
                            updateStats(surface, rtcStatsReport, false, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the status text from one stats report and posts it to the surface. Published reports
     * use outbound-rtp, received ones inbound-rtp, and the frame size comes from the video track.
     */
    private void updateStats(final WySurface surface, RTCStatsReport report,
                             boolean published, WyStreamBean streamBean) {
        String codecId = null;
        long stateFrames = 0;
        long speed = 0;
        long inFrames = 0;
        long width = 0;
        long height = 0;

        String state;

        for (RTCStats sta : report.getStatsMap().values()) {
            if (sta.getType().equals(published ? "outbound-rtp" : "inbound-rtp")) {
                Map members = sta.getMembers();
                // Only video RTP entries count; audio entries share the same type.
                if (members != null && members.get("mediaType").equals("video")) {
                    codecId = (String) members.get("codecId");
                    // byte counters are cumulative, so the difference to the last poll is taken
                    if (published) {
                        BigInteger sentSize = (BigInteger) members.get("bytesSent");
                        // The surface stores the last byte count, so speed is the bytes since the
                        // previous poll, e.g. 1,000,000 now after 600,000 gives 400,000.
                        speed = sentSize == null ? 0 : sentSize.longValue() - surface.getLastBytes().longValue();
                        BigInteger trueSize = sentSize == null ? BigInteger.valueOf(0) : sentSize;
                        surface.setLastBytes(trueSize);
                    } else {
                        BigInteger sentSize = (BigInteger) members.get("bytesReceived");
                        speed = sentSize == null ? 0 : sentSize.longValue() - surface.getLastBytes().longValue();
                        BigInteger trueSize = sentSize == null ? BigInteger.valueOf(0) : sentSize;
                        surface.setLastBytes(trueSize);
                    }
                    // Frame counters come from framesEncoded for published video and framesDecoded
                    // for received video, and are passed through the surface's getStateFrames.
                    stateFrames = published ? (Long) members.get("framesEncoded") : (Long) members.get("framesDecoded");
                    inFrames = published ? (Long) members.get("packetsSent") : (Long) members.get("packetsReceived");
                    stateFrames = surface.getStateFrames(stateFrames);
                }
            }
            if (sta.getType().equals("track")) {
                Map<String, Object> values = sta.getMembers();
                // Frame size is taken only when both width and height are present.
                if (values != null && "video".equals(values.get("kind")) && values.get("frameWidth") != null && values.get("frameHeight") != null) {
                    width = (Long) values.get("frameWidth");
                    height = (Long) values.get("frameHeight");
                }
            }
        }

        // The codec's mime type is read from the report entry that codecId points to; with no
        // codecId the codec text is empty.
        String codec = codecId == null ? "" : (String) report.getStatsMap().get(codecId).getMembers().get("mimeType");
        // A negative difference, when the counter is below the stored value, is shown as 0.
        if (speed < 0) speed = 0;
        // Shown as width x height, e.g. 1280x720, or 0x0 when no track size was found.
        String dimension = width + "x" + height;
        // values cover the two-second polling interval
        state = "\u89c6\u9891\u7f16\u7801: " + codec +
                "\n\u5206\u8fa8\u7387: " + dimension +
                "\n\u5e27\u7387: " + stateFrames / 2 + "\n" +
                (published ? "\u4e0a\u884c: " : "\u4e0b\u884c: ") + (speed / 2000) + "KB/s";
        // Frames are halved and bytes divided by 2000 to turn two-second totals into per-second
        // values, e.g. 48 frames gives 24 and 400,000 bytes gives 200 KB/s.
        final String text = state;

        // Posted so the text is set on the surface's UI thread.
        surface.post(new Runnable() {
            @Override
            public void run() {
                surface.updateState(text);
            }
        });
    }


    /**
     * Sets up the video button of the user dialog.
     *
     * @param zbtnVideo the video button
     * @param user      the user of the dialog
     */
    private void setupCameraButton(final TextView zbtnVideo, final RemoteUser user) {
        // Local and remote users get different video buttons; the local one is recognised by its
        // id.
        boolean isLocal = user.getUserId().equals(localUserId);

        if (isLocal) {
            // The local button shows only with a main camera, and its label follows whether the
            // local device has a surface.
            zbtnVideo.setVisibility(WySdk.getInstance().hasMainCamera() ? View.VISIBLE : View.GONE);
            zbtnVideo.setText(getString(WySdk.getInstance().hasAttached(localDeviceId)
                    ? R.string.stop_video : R.string.open_video));
            zbtnVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same path as the local row's icon, including the
                    // synchronized-layout check.
                    toggleLocalVideo();
                    userActionDialog.dismiss();
                }
            });
        } else {
            if (user.getCamerasForName() != null && user.getCamerasForName().size() > 0) {
                // Only the first camera is controlled here; its stream bean must be present in the
                // remote video map.
                final WyStreamBean stream = user.getRemoteVideoMap().get(user.getCamerasForName().get(0).getVideoDeviceId());
                zbtnVideo.setVisibility(user.hasCamera() ? View.VISIBLE : View.GONE);
                zbtnVideo.setSelected(stream.attachedRemoteVideo());
                zbtnVideo.setText(getString(stream.attachedRemoteVideo() ? R.string.stop_video : R.string.open_video));
                zbtnVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (WySdk.getInstance().isOtherChaimanSync()) {
                            ToastUtils.showToastWithDuration(getActivity().getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                            return;
                        }
                        // The button's selected state, set from attachedRemoteVideo when the
                        // dialog was built, decides the direction.
                        if (zbtnVideo.isSelected()) {
                            removeSurface(stream.getDeviceId());
                            WySdk.getInstance().unPublishUserVideo(stream);
                            userAdapter.notifyDataSetChanged();
                        } else {
                            addSurface(user, stream.getDeviceId());
                            WySdk.getInstance().publishUserVideo(user.getUserId(), stream.getDeviceId());
                        }
                        if (userActionDialog != null) userActionDialog.dismiss();
                    }
                });
            } else {
                // Users without cameras get no video button.
                zbtnVideo.setVisibility(View.GONE);
                zbtnVideo.setSelected(false);
            }
        }
    }

    /**
     * The open user dialog; set in showUserDialog and dismissed by its buttons.
     */
    private CustomDialog userActionDialog;

    /**
     * Records the wished resolution type on the surface. For a remote video surface whose current
     * type differs, it asks the SDK for a suited size and frame rate and updates the subscription;
     * -1 is passed for the main surface and 2 for small ones.
     */
    private void applyResolution(WySurface surface, int type) {
        surface.setWishResolutionType(type);
        if (surface.getViewType() != WySurface.VIDEO) return;
        // Nothing is sent when the surface already has this type, so repeated swaps of the same
        // surface cause no extra update.
        if (surface.resolutionType() == type) return;
        if (localDeviceId.equals(surface.getDeviceId())) {
            // the local stream keeps its capture resolution
            return;
        }
        WyStreamBean stream = ((RemoteUser) surface.getUser()).getRemoteVideoMap().get(surface.getDeviceId());
        // Streams without an attached remote video are skipped, while the wished type stays
        // recorded on the surface.
        if (stream == null || !stream.attachedRemoteVideo())
            return;
        Subscription.ResolutionUpdate updates = new Subscription.ResolutionUpdate();
        // The returned array holds width, height and frame rate, in that order.
        int[] res = WySdk.getInstance().getSuitedResolution(stream.getRemoteStream(), type);
        LogHelper.d(tag, "resolutionWidth: " + res[0] + "resolutionHeight: " + res[1]);
        updates.width = res[0];
        updates.height = res[1];
        updates.frameRate = res[2];

        WySdk.getInstance().videoUpdateOptions(stream.getSubscription(), updates, null);
        // The type is recorded only after the update was requested, so a skipped case is tried
        // again on the next call.
        surface.setResolutionType(type);
    }

}
