/*
 * Binds one row per user. The local user's row reads its microphone and cameras from the SDK's
 * local state and gets click handlers, while a remote row reads the user object and has a handler
 * only for its video toggle. Each bind builds a fresh nested camera adapter holding the cameras
 * that the row's own toggle does not cover. The nested list is hidden when it is empty.
 */
package info.emm.weiyicloud.vismed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The participant list of the meeting screen, the local user first: name, role, microphone with
 * its level, the main camera's video toggle and, below, the user's further cameras.
 */
class UserAdapter extends BaseListAdapter<RemoteUser> {
    final VisMedActivity activity;

    UserAdapter(VisMedActivity activity, Context context, int layoutId) {
        super(context, layoutId);
        this.activity = activity;
    }

    @Override
    public void bindItem(ViewHolder holder, RemoteUser user, int position) {
        TextView name = holder.findView(R.id.vis_user_name);
        ImageView role = holder.findView(R.id.vis_user_role);
        ImageView audio = holder.findView(R.id.vis_user_audio);
        ImageView video = holder.findView(R.id.vis_user_video);
        RecyclerView cameraList = holder.findView(R.id.vis_user_cameras);
        name.setText(user.getNickName());
        role.setVisibility(user.isChainMan() || user.isSpeaker() ? View.VISIBLE : View.GONE);
        List<CameraBean> cameras = new ArrayList<>();
        // A row counts as local by comparing ids with the activity's localUserId, not by its place
        // in the list.
        if (user.getUserId().equals(activity.localUserId)) {
            boolean audioOn = WySdk.getInstance().hasmAudio();
            audio.setSelected(audioOn);
            // Level 0 means muted, and an open microphone shows at least level 1. For example, a
            // user level of 0 while the microphone is on still draws 1, so on stays
            // distinguishable from off.
            audio.setImageLevel(audioOn ? Math.max(1, user.getAudioLevel()) : 0);
            audio.setOnClickListener(new ForwardClickListener(this));
            video.setVisibility(WySdk.getInstance().hasMainCamera() ? View.VISIBLE : View.GONE);
            video.setSelected(WySdk.getInstance().hasAttached(activity.deviceId));
            video.setOnClickListener(new LocalUserAttachClickListener(this));
            LocalUser localUser = WySdk.getInstance().getLocalUser();
            // The main camera, activity.deviceId, is left out of the nested list because the row's
            // video toggle already stands for it.
            for (CameraBean camera : localUser.getCamerasForName()) {
                if (!camera.getVideoDeviceId().equals(activity.deviceId)) {
                    cameras.add(camera);
                }
            }
            LocalCameraAdapter adapter = new LocalCameraAdapter(this, context, R.layout.vis_item_camera, localUser);
            adapter.addAll(cameras);
            cameraList.setAdapter(adapter);
        } else {
            boolean audioOn = user.isAudioOpen();
            audio.setSelected(audioOn);
            audio.setImageLevel(audioOn ? Math.max(1, user.getAudioLevel()) : 0);
            // Clearing the listener keeps a reused row view that last showed the local user from
            // keeping the mute handler.
            audio.setOnClickListener(null);
            List<CameraBean> userCameras = user.getCamerasForName();
            // The first camera is the row's own toggle; the others are listed below it.
            WyStreamBean stream = user.hasCamera() && userCameras != null && userCameras.size() > 0
                    ? user.getRemoteVideoMap().get(userCameras.get(0).getVideoDeviceId()) : null;
            if (stream != null) {
                video.setVisibility(View.VISIBLE);
                video.setSelected(stream.hasSurface());
                video.setOnClickListener(new RemoteUserStreamClickListener(this, stream, user));
                cameras.addAll(userCameras.subList(1, userCameras.size()));
            } else {
                video.setVisibility(View.GONE);
            }
            RemoteCameraAdapter adapter = new RemoteCameraAdapter(this, context, R.layout.vis_item_camera, user);
            adapter.addAll(cameras);
            cameraList.setAdapter(adapter);
        }
        // The layout manager is set once per nested list view and kept on later binds of the same
        // view.
        if (cameraList.getLayoutManager() == null) {
            cameraList.setLayoutManager(new LinearLayoutManager(context));
        }
        cameraList.setVisibility(cameras.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
