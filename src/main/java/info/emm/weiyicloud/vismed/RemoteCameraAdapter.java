/*
 * Lists a remote user's extra cameras with a name, a connector icon and a video toggle. Each row's
 * stream is looked up in the user's remote video map by the camera's video device id, and the
 * toggle's selected state mirrors the stream's hasSurface flag. The row position is passed to
 * RemoteCameraToggleClickListener, which maps it back to the user's full camera list.
 */
package info.emm.weiyicloud.vismed;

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

class RemoteCameraAdapter extends BaseListAdapter<CameraBean> {

   final UserAdapter panel;
   final RemoteUser remoteUser;

   RemoteCameraAdapter(UserAdapter panel, Context context, int layoutId, RemoteUser remoteUser) {
      super(context, layoutId);
      this.panel = panel;
      this.remoteUser = remoteUser;
   }

   @Override
   public void bindItem(ViewHolder holder, CameraBean camera, int position) {
      TextView nameView = (TextView)holder.findView(R.id.camera_name);
      ImageView typeView = (ImageView)holder.findView(R.id.camera_type);
      ImageView videoView = (ImageView)holder.findView(R.id.camera_video);
      typeView.setImageResource(R.drawable.vis_svg_camera_connect_0);
      // Only the last row shows connect_1; with two rows, that is row 1.
      if (position == this.getItemCount() - 1) {
         typeView.setImageResource(R.drawable.vis_svg_camera_connect_1);
      }

      nameView.setText(camera.getCameraName());
      // The map must hold an entry for every listed camera's device id, because the result is used
      // without a null check.
      WyStreamBean stream = remoteUser.getRemoteVideoMap().get(camera.getVideoDeviceId());
      videoView.setSelected(stream.hasSurface());
      videoView.setOnClickListener(new RemoteCameraToggleClickListener(this, videoView, stream, position));
      videoView.setVisibility(View.VISIBLE);
   }
}
