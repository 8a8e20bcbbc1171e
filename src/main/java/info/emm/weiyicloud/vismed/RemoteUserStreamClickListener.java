/*
 * Toggles a remote user's first camera stream in the video layout, driven by the stream's
 * hasSurface flag. Showing takes camera 0 from getCamerasForName for the surface, subscribes the
 * stream to it and publishes the user's video. Hiding removes the surface and unpublishes. The
 * remote user list is refreshed afterward, and while another chairman syncs only a tip is shown.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.RemoteUser;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

class RemoteUserStreamClickListener implements View.OnClickListener {

   final UserAdapter panel;
   final WyStreamBean stream;
   final RemoteUser remoteUser;

   RemoteUserStreamClickListener(UserAdapter panel, WyStreamBean stream, RemoteUser remoteUser) {
      this.panel = panel;
      this.stream = stream;
      this.remoteUser = remoteUser;
   }

   @Override
   public void onClick(View view) {
      if (WySdk.getInstance().isOtherChaimanSync()) {
         panel.activity.showTip(panel.activity.getString(R.string.chairman_limit));
      } else {
         if (stream.hasSurface()) {
            panel.activity.removeSurfaceByDevice(stream.getDeviceId());
            WySdk.getInstance().unPublishUserVideo(stream);
            stream.setHasSurface(false);
         } else {
            WyUser user = remoteUser;
            WySurface surface = panel.activity.createSurfaceIfRoom(user, user.getCamerasForName().get(0).getVideoDeviceId());
            // A null surface leaves the flag false and skips subscribing and publishing.
            if (surface != null) {
               stream.setHasSurface(true);
               WySdk.getInstance().subscribeVideo(surface, stream);
               WySdk.getInstance().publishUserVideo(remoteUser.getUserId(), stream.getDeviceId());
            }
         }

         panel.activity.remoteUserList.notifyDataSetChanged();
      }
   }
}
