/*
 * Handles one room visit end to end. onCreate registers with the SDK, derives the ids, builds the
 * pager, and asks the SDK to check the meeting. That check's success and the whiteboard's
 * loadCompleted both call joinRoom, and only the later of the two gets past its guard. The
 * observers are registered just before joining and cleared in onDestroy. SDK callbacks that touch
 * views are moved to the UI thread with runOnUiThread.
 */
package info.emm.weiyicloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import app.meeting.MeetingDocs;
import app.util.ToastUtils;

import info.emm.weiyicloud.listerner.LoadHtmlListener;
import info.emm.weiyicloud.listerner.StreamObserver;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.listerner.WyObserver;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.BaseBean;
import info.emm.weiyicloud.model.FileBean;
import info.emm.weiyicloud.model.UserVideosBean;
import info.emm.weiyicloud.model.WyMeetingBean;
import info.emm.weiyicloud.model.WyMeetingResponse;
import info.emm.weiyicloud.sdk.interfaces.ChairmanControlListenner;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.widget.WySurface;

import java.util.List;

import conference.JoinResult;

import network.ResponseObserver;
import network.RxTransformers;

import rtc.WyError;

import soltevex.DialogUtil;

/**
 * Room meeting screen: a pager with the videos (0), the whiteboard (1) and a remote screen share
 * (2). It looks the meeting up, creates the local user, and joins the room once the whiteboard page
 * has loaded; participants coming and going are handed to the video page.
 */
public class RoomActivity extends AppCompatActivity implements LoadHtmlListener, WyObserver, StreamObserver, ChairmanControlListenner {

    /**
     * Intent extra keys: start writes them and onCreate reads them back.
     */
    private static final String EXTRA_SITE_URL = "siteUrl";
    private static final String EXTRA_ROOM_ID = "roomId";
    private static final String EXTRA_USER_NAME = "userName";
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_TOKEN = "token";

    public RoomViewPager roomViewPager;
    private MeetingVideoFragment videoFragment;
    private WhitePaidFragment whitePaidFragment;
    private ScreenShareFragment screenShareFragment;
    private WyMeetingBean meeting;
    /**
     * Media server from the meeting check, needed by joinRoom.
     */
    private String mediaServer;
    /**
     * The token when one was given, otherwise the Android id (TextUtils.isEmpty also covers a
     * missing extra).
     */
    private String userId;
    /**
     * The user id followed by the Android id. Token "u1" with id "abc" gives "u1abc"; with no
     * token the Android id appears twice.
     */
    private String deviceId;
    // The room is joined once both the meeting is known and the whiteboard page has loaded.
    private boolean pageLoaded;
    /**
     * Set before joining and never reset, so the join is attempted at most once per activity.
     */
    private boolean joining;

    /**
     * Opens the room: appid is the meeting site's URL (the SDK is pointed at it, as its callers
     * MeetingManager.launchMeeting and WySdk.joinMeeting pass it), roomId the meeting number,
     * password its password (may be empty), userName the shown name and token the user's id (the
     * device id when empty).
     */
    public static void start(Activity context, String appid, String roomId, String userName, String password, String token) {
        Intent intent = new Intent(context, RoomActivity.class);
        intent.putExtra(EXTRA_SITE_URL, appid);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_USER_NAME, userName);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_TOKEN, token);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        WySdk.getInstance().setMeetingActivity(this);

        final Intent intent = getIntent();
        WySdk.getInstance().init(getApplicationContext(), intent.getStringExtra(EXTRA_SITE_URL));
        String token = intent.getStringExtra(EXTRA_TOKEN);
        // An empty or missing token falls back to the device's Android id.
        userId = TextUtils.isEmpty(token) ? DialogUtil.getAndroidId(this) : token;
        deviceId = userId + DialogUtil.getAndroidId(this);

        // The video page receives both ids through its arguments.
        Bundle arguments = new Bundle();
        arguments.putString("USERID", userId);
        arguments.putString("DEVICEID", deviceId);
        videoFragment = new MeetingVideoFragment();
        videoFragment.setArguments(arguments);
        whitePaidFragment = new WhitePaidFragment();
        // The whiteboard page reports its load through loadCompleted, one of the two conditions
        // for joining.
        whitePaidFragment.setLoadListener(this);
        screenShareFragment = new ScreenShareFragment();

        roomViewPager = findViewById(R.id.room_view_pager);
        // All three pages stay created, so the video and whiteboard pages hear the join.
        roomViewPager.setOffscreenPageLimit(2);
        roomViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0, 1 and 2 match the item ids in clickMore.
                return position == 0 ? videoFragment : position == 1 ? whitePaidFragment : screenShareFragment;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });

        WySdk.getInstance().checkMeeting(this, intent.getStringExtra(EXTRA_ROOM_ID), intent.getStringExtra(EXTRA_PASSWORD), new WyCallback<WyMeetingResponse>() {
            @Override
            public void onSuccess(WyMeetingResponse response) {
                meeting = response.getMeeting();
                mediaServer = response.getMediaServer();
                // Only the first of the comma-separated TURN URLs is used; "a,b" gives "a".
                if (!TextUtils.isEmpty(response.getTurnUrls())) {
                    WySdk.getInstance().initTurn(response.getTurnUrls().split(",")[0], response.getTurnUsername(), response.getTurnCredential());
                }
                // Chairman only when setHasChirman() returns true and this user's id equals the
                // meeting's userid; everyone else is a presenter.
                String role = WySdk.getInstance().setHasChirman() && userId.equals(meeting.getUserid()) ? "chairman" : "presenter";
                WySdk.getInstance().creatLocalUser(true, intent.getStringExtra(EXTRA_USER_NAME), deviceId, userId, role, "Android");
                // The whiteboard's file list shows the meeting's documents.
                MeetingDocs.getInstance().init(RoomActivity.this, meeting.getSerial(), userId);
                // Each refresh appends the meeting's files to the whiteboard's file list.
                MeetingDocs.getInstance().setListener(files -> whitePaidFragment.fileAdapter.addAll(files.getMeetingfile()));
                MeetingDocs.getInstance().refresh(null, null);
                // If the whiteboard has not loaded yet this returns at once, and loadCompleted
                // joins later.
                joinRoom();
            }

            @Override
            public void onFailed(WyError error) {
                ToastUtils.showToast(error.message);
                // A failed meeting check closes the screen before any join.
                finish();
            }
        });
    }

    private void joinRoom() {
        // Both conditions must hold, and only the first call that meets them proceeds.
        if (meeting == null || !pageLoaded || joining) {
            return;
        }
        joining = true;
        // Registered before the join call, so events raised during joining reach this activity.
        WySdk.getInstance().setWyObserver(this);
        WySdk.getInstance().setStreamObserver(this);
        WySdk.getInstance().setChairmanControlListenner(this);
        WySdk.getInstance().joinRoom(mediaServer, meeting.getRoomid(), new WyCallback<JoinResult>() {
            @Override
            public void onSuccess(JoinResult data) {
                runOnUiThread(() -> {
                    // The pages' menu buttons are enabled only after a successful join.
                    videoFragment.moreButton.setEnabled(true);
                    whitePaidFragment.moreButton.setEnabled(true);
                });
            }

            @Override
            public void onFailed(WyError error) {
                runOnUiThread(() -> {
                    ToastUtils.showToast(error.message);
                    finish();
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears every reference the SDK and MeetingDocs hold to this activity, so no callback
        // reaches it after it is destroyed.
        WySdk.getInstance().setWyObserver(null);
        WySdk.getInstance().setStreamObserver(null);
        WySdk.getInstance().setChairmanControlListenner(null);
        WySdk.getInstance().setMeetingActivity(null);
        MeetingDocs.getInstance().setListener(null);
        super.onDestroy();
    }

    public WyMeetingBean getMeeting() {
        return meeting;
    }

    public RoomViewPager getViewPager() {
        return roomViewPager;
    }

    /**
     * The pages' "more" button: a menu that switches to one of the three pages.
     */
    public void clickMore(View view) {
        // The item ids equal the pager positions, so the click handler passes the id straight to
        // setCurrentItem.
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenu().add(0, 0, 0, R.string.room_page_video);
        menu.getMenu().add(0, 1, 1, R.string.room_page_whiteboard);
        menu.getMenu().add(0, 2, 2, R.string.room_page_screen);
        menu.setOnMenuItemClickListener(item -> {
            roomViewPager.setCurrentItem(item.getItemId(), true);
            return true;
        });
        menu.show();
    }

    /**
     * Deletes a meeting document on the document server; on success it leaves the file list.
     */
    public void deleteFile(FileBean file) {
        // Needs meeting, which is set only after the meeting check succeeds.
        WySdk.getInstance().getDocService().deleteMeetingFile(file.getFileid(), meeting.getSerial())
                .compose(RxTransformers.<BaseBean>applySchedulers())
                .subscribe(new ResponseObserver<BaseBean>(this) {
                    @Override
                    protected void onResult(BaseBean data) {
                        // The file leaves the list only after the server confirms the delete.
                        whitePaidFragment.fileAdapter.remove(file);
                    }

                    @Override
                    protected void onFailure(String code) {
                        ToastUtils.showToast(getString(R.string.room_delete_failed, code));
                    }
                });
    }

    @Override
    public void loadCompleted() {
        // The other join condition; joinRoom joins only if the meeting is already known.
        pageLoaded = true;
        joinRoom();
    }

    @Override
    public void openFile(String fileId) {
    }

    @Override
    public void joined(RemoteUser user) {
        // Both joined and an updateUserInfo of type "join" add the user to the video page.
        runOnUiThread(() -> videoFragment.addUser(user));
    }

    @Override
    public void updateUserInfo(String type, RemoteUser user) {
        // Types other than "join" are ignored.
        if ("join".equals(type)) {
            runOnUiThread(() -> videoFragment.addUser(user));
        }
    }

    @Override
    public void onUserLeft(RemoteUser user) {
        runOnUiThread(() -> videoFragment.removeUser(user));
    }

    @Override
    public void sameJoin() {
        // Closes the room screen on the UI thread.
        runOnUiThread(this::finish);
    }

    @Override
    public void onServerDisconnected() {
        runOnUiThread(this::finish);
    }

    @Override
    public void synVideoSurface(List<UserVideosBean> userVideosList, String sourceId) {
        videoFragment.updateVideoList(userVideosList);
    }

    @Override
    public void cancelRaiseHand() {
    }

    @Override
    public void synRaiseHand(boolean onHand) {
    }

    @Override
    public void onScreenSubscribeSuccuess(RemoteUser user) {
        // The remote screen stream is shown on the screen-share page's surface.
        runOnUiThread(() -> {
            screenShareFragment.screenSurface.setUser(user);
            screenShareFragment.screenSurface.renderVideoStream(user.getRemoteScreenStream());
        });
    }

    @Override
    public void onScreenStreamRemoved(RemoteUser user) {
        runOnUiThread(() -> {
            // Detaches the user and the stream from the screen-share surface.
            screenShareFragment.screenSurface.setUser(null);
            screenShareFragment.screenSurface.removeVideoStream();
        });
    }

    // The user rows show the audio and video state, so stream changes refresh them.
    private void refreshUsers() {
        runOnUiThread(() -> videoFragment.userAdapter.notifyDataSetChanged());
    }

    @Override
    public void onAudioSubscribeSuccuess(RemoteUser user) {
        // Each audio or video stream change below redraws the user rows.
        refreshUsers();
    }

    @Override
    public void onAudioStreamAdded(RemoteUser user) {
        refreshUsers();
    }

    @Override
    public void onVideoStreamAdded(RemoteUser user, String streamId) {
        refreshUsers();
    }

    @Override
    public void onScreenStreamAdded(RemoteUser user) {
    }

    @Override
    public void onVideoStreamBeforeJoined(RemoteUser user, String streamId) {
    }

    @Override
    public void onAudioStreamRemoved(RemoteUser user) {
        refreshUsers();
    }

    @Override
    public void onVideoStreamRemoved(WyStreamBean wyStreamBean) {
        refreshUsers();
    }

    @Override
    public void onVideoAttachSuccuess(WySurface surface, WyStreamBean wyStreamBean) {
    }
}
