/*
 * Binds one row per extra camera of a remote user into a nested list. Each row shows the camera
 * name and a video icon whose selected state follows whether that camera's stream is attached. A
 * tap on the icon goes to CameraVideoClickListener along with this adapter and the stream.
 */
package info.emm.weiyicloud;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;

class CameraAdapter extends BaseListAdapter<CameraBean> {

    final VideoUserAdapter videoAdapter;
    final RemoteUser user;

    CameraAdapter(VideoUserAdapter videoAdapter, Context context, int layoutResId, RemoteUser user) {
        super(context, layoutResId);
        this.videoAdapter = videoAdapter;
        this.user = user;
    }

    @Override
    public void bindItem(ViewHolder holder, final CameraBean camera, int position) {

        TextView name = holder.findView(R.id.camera_name);
        ImageView type = holder.findView(R.id.camera_type);
        ImageView video = holder.findView(R.id.camera_video);

        type.setImageResource(R.drawable.svg_hd_user_camera);

        name.setText(camera.getCameraName());
        // Requires the user's remote video map to hold an entry for every listed camera; a missing
        // entry makes the next line throw NullPointerException.
        final WyStreamBean stream = user.getRemoteVideoMap().get(camera.getVideoDeviceId());

        video.setSelected(stream.attachedRemoteVideo());
        video.setOnClickListener(new CameraVideoClickListener(this, video, stream));

        video.setVisibility(View.VISIBLE);
    }
}
