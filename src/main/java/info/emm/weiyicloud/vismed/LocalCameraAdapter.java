/*
 * Lists the local user's cameras, each with a name, a connector icon and a video toggle whose
 * selected state mirrors whether WySdk has that camera attached. Each bind creates a new
 * LocalCameraToggleClickListener for the row, and that listener flips the attachment and then
 * rebinds the whole list.
 */
package info.emm.weiyicloud.vismed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.LocalUser;

class LocalCameraAdapter extends BaseListAdapter<CameraBean> {

   final UserAdapter panel;
   final LocalUser localUser;

   LocalCameraAdapter(UserAdapter panel, Context context, int layoutId, LocalUser localUser) {
      super(context, layoutId);
      this.panel = panel;
      this.localUser = localUser;
   }

   @Override
   public void bindItem(ViewHolder holder, CameraBean camera, int position) {
      TextView nameView = (TextView)holder.findView(R.id.camera_name);
      ImageView typeView = (ImageView)holder.findView(R.id.camera_type);
      ImageView videoView = (ImageView)holder.findView(R.id.camera_video);
      typeView.setImageResource(R.drawable.vis_svg_camera_connect_0);
      // Only the last row gets the second connector icon. With three cameras, rows 0 and 1 show
      // connect_0 and row 2 shows connect_1.
      if (position == this.getItemCount() - 1) {
         typeView.setImageResource(R.drawable.vis_svg_camera_connect_1);
      }

      nameView.setText(camera.getCameraName());
      // Selection is read from WySdk on every bind instead of being kept in the row.
      videoView.setSelected(WySdk.getInstance().hasAttached(camera.getVideoDeviceId()));
      videoView.setOnClickListener(new LocalCameraToggleClickListener(this, camera, videoView));
      videoView.setVisibility(View.VISIBLE);
   }
}
