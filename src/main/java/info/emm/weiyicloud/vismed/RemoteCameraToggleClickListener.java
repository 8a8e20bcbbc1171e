/*
 * Shows or hides one of a remote user's extra cameras, choosing the direction from the toggle's
 * selected flag. Hiding removes the surface, unpublishes the stream and clears its hasSurface
 * flag. Showing creates a surface, subscribes the stream when a remote stream exists, publishes
 * the user's video and sets the flag. While another chairman syncs, a tip replaces all of this.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;
import android.widget.ImageView;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.user.WyStreamBean;
import info.emm.weiyicloud.user.WyUser;
import info.emm.weiyicloud.widget.WySurface;

class RemoteCameraToggleClickListener implements View.OnClickListener {

   final RemoteCameraAdapter adapter;
   final ImageView toggle;
   final WyStreamBean stream;
   final int position;

   RemoteCameraToggleClickListener(RemoteCameraAdapter adapter, ImageView toggle, WyStreamBean stream, int position) {
      this.adapter = adapter;
      this.toggle = toggle;
      this.stream = stream;
      this.position = position;
   }

   @Override
   public void onClick(View view) {
      RemoteCameraAdapter owner;
      if (WySdk.getInstance().isOtherChaimanSync()) {
         adapter.panel.activity.showTip(adapter.panel.activity.getString(R.string.chairman_limit));
      } else {
         if (toggle.isSelected()) {
            adapter.panel.activity.removeSurfaceByDevice(stream.getDeviceId());
            WySdk.getInstance().unPublishUserVideo(stream);
            stream.setHasSurface(false);
         } else {
            owner = adapter;
            WyUser user = owner.remoteUser;
            // The first camera is listed separately, so adapter positions start at the second one.
            WySurface surface = adapter.panel.activity.createSurfaceIfRoom(user, user.getCamerasForName().get(position + 1).getVideoDeviceId());
            if (surface != null) {
               // Without a remote stream, the surface is still kept and the video still published,
               // so the row turns selected.
               if (stream.getRemoteStream() != null) {
                  WySdk.getInstance().subscribeVideo(surface, stream);
               }

               WySdk.getInstance().publishUserVideo(adapter.remoteUser.getUserId(), stream.getDeviceId());
               stream.setHasSurface(true);
            }
         }

         // Rebinding re-reads hasSurface for every row.
         adapter.notifyDataSetChanged();
      }
   }
}
