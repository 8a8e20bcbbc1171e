/*
 * Keeps one shared panel that lists meeting participants in a RecyclerView, with per-row audio,
 * video, raise-hand and extra-camera controls, and a search box that filters rows by nickname.
 * setup must run first: it stores the context and local ids, inflates the layout, builds the row
 * adapter and registers the panel as the SDK's chairman-control listener, and most other methods
 * read the fields it sets. Membership changes arrive through addUser and removeUser, and stream
 * changes through removeVideoStream, updateAudioState and setVideoOn. These create or remove
 * surfaces through SurfaceLayoutManager, publish or subscribe through WySdk, then call refreshList
 * to rebind rows. Chairman callbacks post their work to the list view's thread, and
 * synVideoSurface rebuilds the whole surface set from a received layout.
 */
package info.emm.weiyicloud.hd;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;
import customdialog.CustomDialog;
import app.meeting.MeetingManager;
import app.meeting.VideoSession;
import app.util.ToastUtils;

import info.emm.commonlib.widget.ScrollGridLayoutManager;
import info.emm.commonlib.widget.ZoomImageButton;
import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MeetingUserPanel implements ChairmanControlListenner {

    /**
     * Monitor for creating and clearing the singleton; getInstance and releaseInstance both
     * synchronize on it.
     */
    private static Object lock = new Object();
    private static MeetingUserPanel instance;

    /**
     * Row adapter whose bindItem builds every row. Each setup call replaces it, and refreshList
     * checks it for null so it can be called before setup.
     */
    private BaseListAdapter<RemoteUser> userAdapter;
    /**
     * Full, unfiltered participant list. addUser puts the local user at index 0 and appends
     * everyone else, and its size is the number shown in countView.
     */
    private ArrayList<RemoteUser> users = new ArrayList<>();
    /**
     * User ids with a raised hand. addRaisedHand removes an id before adding it again, so through
     * these methods each id appears at most once.
     */
    private List<String> raisedHands = new ArrayList<>();
    private RecyclerView userList;
    private EditText searchInput;
    private View chairmanButton;
    private TextView countView;

    /**
     * Package-visible so UserActionDialog can read the context and compare user ids against
     * localUserId.
     */
    Context context;
    String localUserId;
    private String localDeviceId;
    private RaiseHandListener raiseHandListener;
    /**
     * Holds the action dialog most recently opened by showUserDialog, so the click classes can
     * dismiss it through the panel. It is null until the first dialog is shown.
     */
    CustomDialog actionDialog;

    /**
     * Sets up the action dialog's video button. For the local user, the label follows whether
     * localDeviceId has a surface attached. For a remote user with at least one camera, state is
     * read from the stream of that user's first camera. Otherwise the button is hidden.
     * UserActionDialog.convert calls this.
     */
    void updateVideoButton(TextView videoButton, RemoteUser user) {
        if (user.getUserId().equals(localUserId)) {
            videoButton.setVisibility(WySdk.getInstance().hasMainCamera() ? View.VISIBLE : View.GONE);
            videoButton.setText(WySdk.getInstance().hasAttached(localDeviceId) ? context.getString(R.string.stop_video) : context.getString(R.string.open_video));
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While another chairman's layout sync is in force, the click only shows a
                    // toast and leaves both the video and the dialog as they are.
                    if (WySdk.getInstance().isOtherChaimanSync()) {
                        ToastUtils.showToastWithDuration(context.getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                    } else {
                        toggleLocalVideo();
                        actionDialog.dismiss();
                    }
                }
            });
        } else if (user.getCamerasForName() != null && user.getCamerasForName().size() > 0) {
            // Only the first camera is controlled here; the row's nested camera list handles any
            // further cameras. The camera's video device id is the key into getRemoteVideoMap.
            WyStreamBean stream = user.getRemoteVideoMap().get(user.getCamerasForName().get(0).getVideoDeviceId());
            videoButton.setVisibility(user.hasCamera() ? View.VISIBLE : View.GONE);
            videoButton.setSelected(stream.hasSurface());
            videoButton.setText(stream.hasSurface() ? context.getString(R.string.stop_video) : context.getString(R.string.open_video));
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (WySdk.getInstance().isOtherChaimanSync()) {
                        ToastUtils.showToastWithDuration(context.getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                        return;
                    }
                    // Selection was set from stream.hasSurface() when the dialog was built, so the
                    // click acts on that captured state.
                    if (videoButton.isSelected()) {
                        SurfaceLayoutManager.getInstance().removeSurface(stream.getDeviceId());
                        WySdk.getInstance().unPublishUserVideo(stream);
                        stream.setHasSurface(false);
                    } else {
                        // hasSurface is set true only when addSurface returned a surface, so a
                        // failed layout leaves the stream marked as not shown.
                        WySurface video = SurfaceLayoutManager.getInstance().addSurface(user, stream.getDeviceId());
                        if (video != null) {
                            if (stream.getRemoteStream() != null) {
                                WySdk.getInstance().subscribeVideo(video, stream);
                            }
                            WySdk.getInstance().publishUserVideo(user.getUserId(), stream.getDeviceId());
                            stream.setHasSurface(true);
                        }
                    }
                    // Rebinds the participant rows so their video icons match the new surface
                    // state.
                    refreshList();
                    if (actionDialog != null) {
                        actionDialog.dismiss();
                    }
                }
            });
        } else {
            videoButton.setVisibility(View.GONE);
            videoButton.setSelected(false);
        }
    }

    /**
     * Case-sensitive substring test. An empty keyword would match every name, but filterUsers
     * never passes one.
     */
    private static boolean matchesNickname(String keyword, RemoteUser user) {
        return user.getNickName().contains(keyword);
    }

    /**
     * Lazily creates the panel under lock without a context, so setup must still run before any
     * view-backed method is used.
     */
    public static MeetingUserPanel getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MeetingUserPanel();
            }
        }
        return instance;
    }

    /**
     * Builds a fresh dialog for each click and keeps it in actionDialog for the click classes to
     * dismiss; 0.6 is passed straight to setScale.
     */
    private void showUserDialog(final RemoteUser user) {
        actionDialog = new UserActionDialog(this, context, R.layout.hd_dialog_item_click, user);
        actionDialog.create().setScale(0.6).show();
    }

    /**
     * A null or empty keyword returns the live users list itself; otherwise the result is a new
     * list of matches in their original order. Matching is case-sensitive: with keyword "ta", the
     * nickname "tablet" matches but "Tab" does not.
     */
    private List<RemoteUser> filterUsers(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return users;
        } else {
            // Streams need API level 24 (N). Older devices use a loop with the same contains test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return users.stream().filter(user -> matchesNickname(keyword, user)).collect(Collectors.toList());
            } else {
                ArrayList<RemoteUser> result = new ArrayList<>();
                for (RemoteUser user : users) {
                    if (user.getNickName().contains(keyword)) {
                        result.add(user);
                    }
                }
                return result;
            }
        }
    }

    /**
     * Has two paths. With a main camera, it toggles whether a surface is attached to localDeviceId
     * through MeetingManager, based on hasAttached. Without one, it toggles rendering of the video
     * session for the local user's device 0, drawing into a surface from createSurface.
     */
    private void toggleLocalVideo() {
        LocalUser localUser = WySdk.getInstance().getLocalUser();
        if (localUser.hasMainCamera()) {
            if (!WySdk.getInstance().hasAttached(localDeviceId)) {
                WySurface surface = SurfaceLayoutManager.getInstance().addSurface(localUser, localDeviceId);
                if (surface != null) {
                    // Attaches only when the layout manager actually produced a surface.
                    MeetingManager.getInstance().attachSurface(localDeviceId, surface);
                }
            } else {
                SurfaceLayoutManager.getInstance().removeSurface(localDeviceId);
                MeetingManager.getInstance().detachSurface(localDeviceId);
            }
        } else {
            VideoSession session = MeetingManager.getInstance().getVideoSession(localUser.getDeviceId(0));
            // The session's rendering flag chooses between stopping: remove the surface and clear
            // the flag, and starting: render into a new surface and set the flag.
            if (session != null && session.isRendering()) {
                SurfaceLayoutManager.getInstance().removeSurface(session.getDeviceId());
                session.setRendering(false);
            } else {
                WySurface surface = SurfaceLayoutManager.getInstance().createSurface(4, 0, localUser, session.getDeviceId());
                if (surface != null) {
                    surface.renderVideoStream(session.getStream());
                    session.setRendering(true);
                }
            }
        }
        // Rebinds the rows so the local row's video icon follows the change.
        refreshList();
    }

    /**
     * Uses searchInput, which setup assigns, so it needs setup to have run.
     */
    void clearSearchFocus() {
        searchInput.clearFocus();
    }

    /**
     * Must run before addUser, removeUser, the chairman callbacks and the search methods, because
     * they use the views and adapter created here. countView may be null; the count updates check
     * for that.
     */
    public void setup(Context context, ViewGroup container, TextView countView, String localUserId, String localDeviceId) {
        this.context = context;
        this.localUserId = localUserId;
        this.localDeviceId = localDeviceId;
        this.countView = countView;

        // With a non-null root, View.inflate attaches the layout to container and returns
        // container, so the findViewById calls below search the container.
        View view = View.inflate(context, R.layout.hd_fragment_user, container);

        searchInput = view.findViewById(R.id.hd_meeting_user_search);
        chairmanButton = view.findViewById(R.id.hd_meeting_user_chairman);
        userList = view.findViewById(R.id.hd_meeting_list);

        chairmanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chairman button turns off every participant's audio through the SDK;
                // updateChairmanButton controls whether it is shown.
                WySdk.getInstance().disableAllAudio();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit replaces the adapter contents with the filtered list. Trimming means
                // whitespace-only input, such as "  ", becomes "" and shows every user.
                userAdapter.addAll(filterUsers(s.toString().trim()));
            }
        });
        userAdapter = new BaseListAdapter<RemoteUser>(context, R.layout.hd_item_user) {
            @Override
            public void bindItem(final ViewHolder holder, final RemoteUser item, int position) {
                LinearLayout card = holder.findView(R.id.item_user_item);
                ImageView userType = holder.findView(R.id.user_type);
                ImageView deviceType = holder.findView(R.id.device_type); // 设备类型
                TextView nickName = holder.findView(R.id.user_name);
                ZoomImageButton audioButton = holder.findView(R.id.user_audio);
                ZoomImageButton videoButton = holder.findView(R.id.user_video);
                RecyclerView cameraList = holder.findView(R.id.camera_childs);
                ZoomImageButton handButton = holder.findView(R.id.user_hand);

                // Role icon priority is chairman, then speaker, then presenter; a user who is both
                // chairman and speaker shows the chairman icon.
                userType.setImageResource(item.isChainMan() ? R.mipmap.user_role_chairman : item.isSpeaker() ? R.mipmap.user_role_speaker : R.mipmap.user_role_presenter);
                // Device icon priority is mobile, then TV, then PC as the default.
                deviceType.setImageResource(item.isMobile() ? R.drawable.svg_hd_user_device_mobile : item.isTV() ? R.drawable.svg_hd_user_device_tv : R.drawable.svg_hd_user_device_pc);

                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUserDialog(item);
                    }
                });
                // For the local user, audio and video state come from the SDK rather than from the
                // RemoteUser item.
                if (item.getUserId().equals(localUserId)) {
                    LocalUser localUser = WySdk.getInstance().getLocalUser();
                    nickName.setText(item.getNickName());
                    audioButton.setSelected(WySdk.getInstance().hasmAudio());
                    videoButton.setSelected(WySdk.getInstance().hasAttached(localDeviceId));
                    videoButton.setVisibility(WySdk.getInstance().hasMainCamera() ? View.VISIBLE : View.GONE);
                    // Same chairman-sync gate as the dialog's button, but no dialog is open here,
                    // so nothing is dismissed.
                    videoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (WySdk.getInstance().isOtherChaimanSync()) {
                                ToastUtils.showToastWithDuration(context.getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                            } else {
                                toggleLocalVideo();
                            }
                        }
                    });
                    // The hand icon shows on the user's own row only when they have raised a hand
                    // and are not chairman.
                    handButton.setVisibility(!localUser.isChainMan() && localUser.isRaiseHand() ? View.VISIBLE : View.GONE);
                    /**有多个摄像头*/
                    if (localUser.getCamerasForName().size() > 1 || (!localUser.hasMainCamera() && localUser.hasCamera())) {
                        BaseListAdapter<CameraBean> adapter = new BaseListAdapter<CameraBean>(context, R.layout.hd_item_camera) {
                            @Override
                            public void bindItem(ViewHolder holder, final CameraBean item1, int position) {
                                TextView cameraName = holder.findView(R.id.camera_name);
                                ImageView cameraType = holder.findView(R.id.camera_type);
                                final ImageView cameraState = holder.findView(R.id.camera_video);
                                cameraType.setImageResource(R.drawable.svg_hd_user_camera);
                                cameraName.setText(item1.getCameraName());
                                // Local cameras are controlled through MeetingManager video
                                // sessions, not through WyStreamBean entries.
                                final VideoSession session = MeetingManager.getInstance().getVideoSession(item1.getVideoDeviceId());
                                cameraState.setSelected(session.isRendering());
                                cameraState.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (cameraState.isSelected()) {
                                            SurfaceLayoutManager.getInstance().removeSurface(session.getDeviceId());
                                            session.setRendering(false);
                                        } else {
                                            // The surface is created for the row's user, item, and
                                            // keyed by the session's device id.
                                            WySurface surface = SurfaceLayoutManager.getInstance().createSurface(4, 0, item, session.getDeviceId());
                                            if (surface != null) {
                                                surface.renderVideoStream(session.getStream());
                                                session.setRendering(true);
                                            }
                                        }
                                        // Rebinds only the nested camera rows; the participant
                                        // list itself is not refreshed here.
                                        notifyDataSetChanged();
                                    }
                                });
                                cameraState.setVisibility(View.VISIBLE);
                            }
                        };
                        cameraList.setLayoutManager(new ScrollGridLayoutManager(context, 1, false));
                        cameraList.setAdapter(adapter);
                        adapter.clear();
                        // When a main camera exists, index 0 is skipped because the row's video
                        // button controls it. Example: three cameras with a main camera list
                        // indices 1 and 2. Without a main camera, every camera is listed.
                        for (int i = 0; i < item.getCamerasForName().size(); i++) {
                            if (!localUser.hasMainCamera() || i > 0) {
                                adapter.add(item.getCamerasForName().get(i));
                            }
                        }
                        cameraList.setVisibility(View.VISIBLE);
                    } else {
                        cameraList.setVisibility(View.GONE);
                    }
                } else {
                    // On other users' rows, the hand icon appears only when the local user is
                    // chairman and that user's id is in raisedHands.
                    handButton.setVisibility(WySdk.getInstance().isChainMan() && raisedHands.contains(item.getUserId()) ? View.VISIBLE : View.GONE);
                    audioButton.setVisibility(item.hasMicrophone() ? View.VISIBLE : View.GONE);
                    // Selected means the remote audio stream exists and currently reports audio.
                    audioButton.setSelected(item.getRemoteAudioStream() != null && item.getRemoteAudioStream().hasAudio());
                    nickName.setText(item.getNickName());
                    if (item.getCamerasForName() != null && item.getCamerasForName().size() > 0) {
                        videoButton.setVisibility(item.hasCamera() ? View.VISIBLE : View.GONE);
                        CameraBean camera = item.getCamerasForName().get(0);
                        WyStreamBean stream = item.getRemoteVideoMap().get(camera.getVideoDeviceId());
                        // Selection is set at bind time, but the listener re-reads
                        // stream.hasSurface() when clicked, so it acts on the current state.
                        videoButton.setSelected(stream.hasSurface());
                        videoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (WySdk.getInstance().isOtherChaimanSync()) {
                                    ToastUtils.showToastWithDuration(context.getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                                    return;
                                }
                                /**关闭视频*/
                                if (stream.hasSurface()) {
                                    SurfaceLayoutManager.getInstance().removeSurface(stream.getDeviceId());
                                    WySdk.getInstance().unPublishUserVideo(stream);
                                    stream.setHasSurface(false);
                                } else {
                                    // The surface is keyed by the first camera's video device id,
                                    // the same id used to look up stream above.
                                    WySurface surface = SurfaceLayoutManager.getInstance().addSurface(item, item.getCamerasForName().get(0).getVideoDeviceId());
                                    if (surface != null) {
                                        stream.setHasSurface(true);
                                        WySdk.getInstance().subscribeVideo(surface, stream);
                                        WySdk.getInstance().publishUserVideo(item.getUserId(), stream.getDeviceId());
                                    }
                                }
                                refreshList();
                            }
                        });
                    } else {
                        videoButton.setVisibility(View.GONE);
                        videoButton.setSelected(false);
                    }
                    // The remote nested list appears only with more than one camera; the first
                    // camera belongs to the row's video button.
                    if (item.getCamerasForName() != null && item.getCamerasForName().size() > 1) {
                        BaseListAdapter<CameraBean> adapter = new BaseListAdapter<CameraBean>(context, R.layout.hd_item_camera) {
                            @Override
                            public void bindItem(ViewHolder holder, final CameraBean item1, final int position) {
                                TextView cameraName = holder.findView(R.id.camera_name);
                                ImageView cameraType = holder.findView(R.id.camera_type);
                                final ImageView cameraState = holder.findView(R.id.camera_video);
                                cameraType.setImageResource(R.drawable.svg_hd_user_camera);
                                cameraName.setText(item1.getCameraName());
                                final WyStreamBean stream = item.getRemoteVideoMap().get(item1.getVideoDeviceId());
                                cameraState.setSelected(stream.hasSurface());
                                cameraState.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (WySdk.getInstance().isOtherChaimanSync()) {
                                            ToastUtils.showToastWithDuration(context.getString(R.string.chairman_limit), Toast.LENGTH_SHORT);
                                            return;
                                        }
                                        if (cameraState.isSelected()) {
                                            SurfaceLayoutManager.getInstance().removeSurface(stream.getDeviceId());
                                            WySdk.getInstance().unPublishUserVideo(stream);
                                            stream.setHasSurface(false);
                                        } else {
                                            // Nested positions are shifted by one because camera 0
                                            // was skipped, so position + 1 maps back into
                                            // getCamerasForName. Example: nested position 0 is
                                            // camera index 1.
                                            WySurface surface = SurfaceLayoutManager.getInstance().addSurface(item, item.getCamerasForName().get(position + 1).getVideoDeviceId());
                                            if (surface != null) {
                                                if (stream.getRemoteStream() != null) {
                                                    WySdk.getInstance().subscribeVideo(surface, stream);
                                                }
                                                WySdk.getInstance().publishUserVideo(item.getUserId(), stream.getDeviceId());
                                                stream.setHasSurface(true);
                                            }
                                        }
                                        // Rebinds only the nested camera rows.
                                        notifyDataSetChanged();
                                    }
                                });
                                cameraState.setVisibility(View.VISIBLE);
                            }
                        };
                        cameraList.setLayoutManager(new ScrollGridLayoutManager(context, 1, false));
                        cameraList.setAdapter(adapter);
                        adapter.clear();
                        for (int i = 0; i < item.getCamerasForName().size(); i++) {
                            if (i > 0) {
                                adapter.add(item.getCamerasForName().get(i));
                            }
                        }
                        cameraList.setVisibility(View.VISIBLE);
                    } else {
                        cameraList.setVisibility(View.GONE);
                    }
                }
            }
        };
        userList.setLayoutManager(new LinearLayoutManager(context));
        userList.setAdapter(userAdapter);
        // After this, the SDK delivers synRaiseHand, cancelRaiseHand and synVideoSurface to this
        // panel.
        WySdk.getInstance().setChairmanControlListenner(this);
    }

    public void setRaiseHandListener(RaiseHandListener raiseHandListener) {
        this.raiseHandListener = raiseHandListener;
    }

    /**
     * Skips users already present by equals. The local user goes to the front of both users and
     * the adapter so the two stay in the same order. The count is rewritten even for a duplicate.
     */
    public void addUser(RemoteUser user) {
        if (!users.contains(user)) {
            if (localUserId.equals(user.getUserId())) {
                users.add(0, user);
                userAdapter.insert(0, user);
            } else {
                users.add(user);
                userAdapter.add(user);
            }
        }
        if (countView != null) {
            countView.setText(users.size() + "");
        }
    }

    /**
     * Keeps the stream's surface when its owner is still listed and still has a camera with the
     * stream's device id; otherwise it removes the surface and clears hasSurface. If the owner is
     * not in users at all, remove stays true and the surface goes.
     */
    public void removeVideoStream(WyStreamBean stream) {
        String userId = stream.getUserId();
        boolean remove = true;
        for (RemoteUser user : users) {
            if (user.getUserId().equals(userId)) {
                List<CameraBean> cameras = user.getCamerasForName();
                if (cameras != null) {
                    for (CameraBean c : cameras) {
                        //wyStreamBean的deviceId和cameraBean的videoId是同一个
                        if (stream.getDeviceId().equals(c.getVideoDeviceId())) {
                            remove = false;
                            break;
                        }
                    }
                }
            }
        }
        if (remove) {
            // 移除显示
            SurfaceLayoutManager.getInstance().removeSurface(stream.getDeviceId());
            stream.setHasSurface(false);
        }
        refreshList();
    }

    /**
     * Updates the audio icon on the first surface in display order that belongs to the user, then
     * breaks. The local user's state comes from the SDK; any other user is cast to RemoteUser and
     * read from its remote audio stream. A null user only triggers a refresh.
     */
    public void updateAudioState(WyUser user) {
        if (user != null) {
            for (WySurface surface : SurfaceLayoutManager.getInstance().getOrderedSurfaces()) {
                if (surface.getUser() != null && surface.getUser().getUserId().equals(user.getUserId())) {
                    boolean audioState = user.getUserId().equals(localUserId) ? WySdk.getInstance().hasmAudio() : (((RemoteUser) user).getRemoteAudioStream() != null && ((RemoteUser) user).getRemoteAudioStream().hasAudio());
                    surface.setAudioState(audioState);
                    break;
                }
            }
        }
        refreshList();
    }

    /**
     * The parameters are not used; this only rebinds the rows.
     */
    public void onVideoSurfaceUpdated(WySurface wySurface, WyStreamBean wyStreamBean) {
        refreshList();
    }

    /**
     * Removing first keeps the id unique and moves a repeat raiser to the end of the list.
     */
    public void addRaisedHand(String userId) {
        if (raisedHands.contains(userId)) {
            raisedHands.remove(userId);
        }
        raisedHands.add(userId);
        refreshList();
    }

    /**
     * Flips desk membership: a device already on the desk is taken off, and one that is off is put
     * on.
     */
    public void switchCameraVideo(String userId, String deviceId) {
        applyVideo(userId, deviceId, SurfaceLayoutManager.getInstance().isOnDesk(deviceId));
    }

    /**
     * onDesk means the device is currently on the desk. Taking it off mutes audio first and then
     * turns video off; putting it on turns video on first and then opens audio.
     */
    public void applyVideo(String userId, String deviceId, boolean onDesk) {
        if (onDesk) {
            applyAudio(userId, false);
            setVideoOn(userId, deviceId, false);
        } else {
            setVideoOn(userId, deviceId, true);
            applyAudio(userId, true);
        }
    }

    /**
     * Does nothing when the user is not listed or the audio already matches mic. For the local
     * user it publishes or unpublishes audio and updates the surface icon; for others it only
     * sends an open or close request through sendAudioOpen.
     */
    public void applyAudio(String userId, boolean mic) {
        RemoteUser user = findUser(userId);
        if (user == null) {
            return;
        }
        if (MeetingManager.getInstance().isSelf(userId)) {
            boolean audioState = WySdk.getInstance().hasmAudio();
            if (audioState == mic) {
                return;
            } else if (audioState) {
                WySdk.getInstance().unPublishAudio();
            } else {
                WySdk.getInstance().publishAudio();
            }
            updateAudioState(user);
        } else {
            boolean audioState = user.getRemoteAudioStream() != null && user.getRemoteAudioStream().hasAudio();
            if (audioState == mic) {
                return;
            } else if (audioState) {
                WySdk.getInstance().sendAudioOpen(false, user.getUserId());
            } else {
                WySdk.getInstance().sendAudioOpen(true, user.getUserId());
            }
        }
    }

    /**
     * Clears the static reference. The next getInstance builds a new panel, which needs setup
     * again.
     */
    public void releaseInstance() {
        synchronized (lock) {
            if (instance != null) {
                instance = null;
            }
        }
    }

    /**
     * Surfaces are removed and the leave toast is shown only when the user has a non-null camera
     * list; the user is removed from the list and adapter either way.
     */
    public void removeUser(RemoteUser user) {
        if (user.getCamerasForName() != null) {
            if (user.getCamerasForName() != null) {
                for (CameraBean camera : user.getCamerasForName()) {
                    SurfaceLayoutManager.getInstance().removeSurface(camera.getVideoDeviceId());
                }
                ToastUtils.showToast(context.getString(R.string.leave_meeting, user.getNickName()));
            }
        }
        users.remove(user);
        userAdapter.remove(user);
        if (countView != null) {
            countView.setText(users.size() + "");
        }
    }

    /**
     * Like applyAudio, but it flips the current state instead of aiming for a target value.
     */
    public void toggleAudio(String userId) {
        RemoteUser user = findUser(userId);
        if (user == null) {
            return;
        }
        if (MeetingManager.getInstance().isSelf(userId)) {
            if (WySdk.getInstance().hasmAudio()) {
                WySdk.getInstance().unPublishAudio();
            } else {
                WySdk.getInstance().publishAudio();
            }
            updateAudioState(user);
        } else {
            if (user.getRemoteAudioStream() != null && user.getRemoteAudioStream().hasAudio()) {
                WySdk.getInstance().sendAudioOpen(false, user.getUserId());
            } else {
                WySdk.getInstance().sendAudioOpen(true, user.getUserId());
            }
        }
    }

    /**
     * Turns the device on when no surface exists for it, and off when one does.
     */
    public void toggleCameraVideo(String userId, String deviceId) {
        setVideoOn(userId, deviceId, !SurfaceLayoutManager.getInstance().hasSurface(deviceId));
    }

    /**
     * Updates desk membership first on every call. It then creates or removes the surface only
     * when the current state differs from on; otherwise it calls relayout so the new desk order
     * still takes effect. Every path ends by broadcasting the current user-video layout.
     */
    public void setVideoOn(String userId, String deviceId, boolean on) {
        //if switchVideo ,subscribe first, and publish second
        SurfaceLayoutManager manager = SurfaceLayoutManager.getInstance();
        if (on) {
            manager.addOnDesk(deviceId);
        } else {
            manager.removeFromDesk(deviceId);
        }
        if (MeetingManager.getInstance().isSelf(userId)) {
            // For the local user, state is read and changed on localDeviceId, whatever deviceId
            // was passed.
            boolean hasSurface = WySdk.getInstance().hasAttached(localDeviceId);
            if (hasSurface != on) {
                if (!hasSurface) {
                    LocalUser localUser = WySdk.getInstance().getLocalUser();
                    WySurface surface = SurfaceLayoutManager.getInstance().addSurface(localUser, localDeviceId);
                    if (surface != null) {
                        MeetingManager.getInstance().attachSurface(localDeviceId, surface);
                    }
                } else {
                    SurfaceLayoutManager.getInstance().removeSurface(localDeviceId);
                    MeetingManager.getInstance().detachSurface(localDeviceId);
                }
                refreshList();
            } else {
                SurfaceLayoutManager.getInstance().relayout();
            }
        } else {
            RemoteUser user = findUser(userId);
            if (user == null) {
                // For an unknown remote user, only the rows are refreshed; the layout sync below
                // is still sent.
                refreshList();
            } else {
                WyStreamBean stream = user.getRemoteVideoMap().get(deviceId);
                boolean hasSurface = stream != null && stream.hasSurface();
                // A missing stream is treated as no change, which leads to relayout.
                if (stream != null && hasSurface != on) {
                    if (hasSurface) {
                        SurfaceLayoutManager.getInstance().removeSurface(stream.getDeviceId());
                        WySdk.getInstance().unPublishUserVideo(stream);
                        stream.setHasSurface(false);
                    } else {
                        //createSurface
                        WySurface surface = SurfaceLayoutManager.getInstance().addSurface(user, stream.getDeviceId());
                        if (surface != null) {
                            // Subscribes only when the remote stream object exists; publishing and
                            // setting hasSurface still happen once a surface was created.
                            if (stream.getRemoteStream() != null) {
                                WySdk.getInstance().subscribeVideo(surface, stream);
                            }
                            WySdk.getInstance().publishUserVideo(user.getUserId(), stream.getDeviceId());
                            stream.setHasSurface(true);
                        }
                    }
                    refreshList();
                } else {
                    SurfaceLayoutManager.getInstance().relayout();
                }
            }
        }
        // Sends the layout built by SurfaceLayoutManager to the other participants, whether or not
        // anything changed.
        WySdk.getInstance().sendHuikongUserVideoSync(SurfaceLayoutManager.getInstance().getUserVideoBeans());
    }

    /**
     * Linear search over the unfiltered users list; a null or empty id returns null without
     * searching.
     */
    protected RemoteUser findUser(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (RemoteUser u : users) {
            if (u.getUserId().equals(id)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public void cancelRaiseHand() {
        // The SDK may call this off the main thread, so the work is posted to userList, which
        // setup must already have created.
        userList.post(new Runnable() {
            @Override
            public void run() {
                if (raiseHandListener != null) {
                    raiseHandListener.cancelRaiseHand();
                }
                refreshList();
            }
        });
    }

    /**
     * The mute-all button is shown only while the local user is chairman.
     */
    public void updateChairmanButton() {
        chairmanButton.setVisibility(WySdk.getInstance().isChainMan() ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes the id if present, then refreshes the rows in either case so hand icons update.
     */
    public void removeRaisedHand(String userId) {
        if (raisedHands.contains(userId)) {
            raisedHands.remove(userId);
        }
        refreshList();
    }

    /**
     * Rebinds every visible participant row; it is safe before setup because of the null check.
     */
    public void refreshList() {
        if (userAdapter != null) {
            userAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a request to set the speaker flag to the opposite of its current value; unknown users
     * are ignored.
     */
    public void toggleSpeaker(String userId) {
        RemoteUser user = findUser(userId);
        if (user == null) {
            return;
        }
        WySdk.getInstance().sendToSpeaker(!user.isSpeaker(), userId);
    }

    /**
     * Uses searchInput, so it needs setup to have run.
     */
    boolean hasSearchFocus() {
        return searchInput.hasFocus();
    }

    /**
     * Forwards the raise-hand state to the listener on the list's thread, then rebinds the rows.
     */
    @Override
    public void synRaiseHand(final boolean raise) {
        userList.post(new Runnable() {
            @Override
            public void run() {
                if (raiseHandListener != null) {
                    raiseHandListener.synRaiseHand(raise);
                }
                refreshList();
            }
        });
    }

    /**
     * Applies a received layout on the list's thread. The result follows bean order: an existing
     * surface for each bean's device is kept, otherwise a whiteboard, local or remote surface is
     * obtained. Any current surface missing from the result is then torn down, and the new list
     * and layout mode are applied.
     */
    @Override
    public void synVideoSurface(final List<UserVideosBean> beans,
                                final String layoutMode) {
        userList.post(new Runnable() {
            @Override
            public void run() {
                List<WySurface> surfaces = new ArrayList<>();
                // Works on a copy, because removeSurface in the teardown loop may change the
                // manager's own list.
                List<WySurface> current = new ArrayList<>(SurfaceLayoutManager.getInstance().getOrderedSurfaces());
                for (UserVideosBean bean : beans) {
                    // A surface in current whose device id matches the bean is kept.
                    int index = current.indexOf(SurfaceLayoutManager.getInstance().findSurface(bean.getVideoDeviceId()));
                    WySurface curr = null;
                    if (index >= 0) {
                        curr = current.get(index);
                        surfaces.add(curr);
                    } else {
                        // Shows the whiteboard and reuses the manager's single whiteboard surface.
                        if (bean.getType().equals("whiteboard")) {
                            SurfaceLayoutManager.getInstance().setWhiteboardVisible(true);
                            curr = SurfaceLayoutManager.getInstance().whiteboardSurface;
                            surfaces.add(curr);
                        } else if (MeetingManager.getInstance().isLocalDevice(bean.getVideoDeviceId())) {
                            LocalUser localUser = WySdk.getInstance().getLocalUser();
                            curr = SurfaceLayoutManager.getInstance().findSurface(bean.getVideoDeviceId());
                            if (curr == null) {
                                // Only a newly created local surface is attached; an existing one
                                // is reused as it is.
                                curr = SurfaceLayoutManager.getInstance().addSurface(localUser, bean.getVideoDeviceId());
                                if (curr != null) {
                                    MeetingManager.getInstance().attachSurface(bean.getVideoDeviceId(), curr);
                                }
                            }
                            if (curr != null) {
                                surfaces.add(curr);
                            }
                        } else {
                            RemoteUser remoteUser = MeetingUserPanel.getInstance().findUser(bean.getUserId());
                            // The bean is skipped when the user is unknown or has no stream for
                            // the device, so that device ends up absent from surfaces and its old
                            // surface is torn down below.
                            if (remoteUser != null && remoteUser.getRemoteVideoMap().get(bean.getVideoDeviceId()) != null) {
                                WyStreamBean stream = remoteUser.getRemoteVideoMap().get(bean.getVideoDeviceId());
                                curr = SurfaceLayoutManager.getInstance().findSurface(bean.getVideoDeviceId());
                                if (curr == null) {
                                    curr = SurfaceLayoutManager.getInstance().addSurface(remoteUser, bean.getVideoDeviceId());
                                }
                                if (curr != null) {
                                    if (stream.getRemoteStream() != null) {
                                        WySdk.getInstance().subscribeVideo(curr, stream);
                                    }
                                    WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), stream.getDeviceId());
                                    stream.setHasSurface(true);
                                    surfaces.add(curr);
                                }
                            }
                        }
                    }
                }
                // Teardown depends on the surface: the whiteboard is only hidden, a local device
                // is detached, and a remote stream is unpublished and marked off. All but the
                // whiteboard are then removed from the layout.
                for (WySurface old : current) {
                    if (!surfaces.contains(old)) {
                        if (old.getViewType() == WySurface.WHITEBOARD) {
                            SurfaceLayoutManager.getInstance().setWhiteboardVisible(false);
                        } else {
                            if (MeetingManager.getInstance().isLocalDevice(old.getDeviceId())) {
                                MeetingManager.getInstance().detachSurface(old.getDeviceId());
                            } else {
                                // Any surface that is not the whiteboard and not a local device is
                                // treated as belonging to a RemoteUser.
                                WyStreamBean bean = ((RemoteUser) old.getUser()).getRemoteVideoMap().get(old.getDeviceId());
                                if (bean != null) {
                                    MeetingManager.getInstance().unpublishStream(bean);
                                    bean.setHasSurface(false);
                                }
                            }
                            SurfaceLayoutManager.getInstance().removeSurface(old.getDeviceId());
                        }
                    }
                }
                // The new surface order is the order of the beans received.
                SurfaceLayoutManager.getInstance().setSurfaces(surfaces);
                MeetingDialogManager.getInstance().onLayoutModeChanged(layoutMode);
            }
        });
    }

    /**
     * Receives chairman raise-hand events after they have been posted to the list's thread.
     */
    interface RaiseHandListener {

        void cancelRaiseHand();

        void synRaiseHand(boolean raise);
    }

}
