/*
 * Toggles the local user's main device (activity.deviceId) in the video layout. It attaches a new
 * surface when WySdk reports the device unattached, and otherwise removes and detaches it. While
 * another chairman syncs, only a tip is shown.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;

import app.meeting.MeetingManager;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.user.LocalUser;
import info.emm.weiyicloud.widget.WySurface;

class LocalUserAttachClickListener implements View.OnClickListener {
   final UserAdapter panel;

   LocalUserAttachClickListener(UserAdapter panel) {
      this.panel = panel;
   }

   @Override
   public void onClick(View view) {
      if (WySdk.getInstance().isOtherChaimanSync()) {
         panel.activity.showTip(panel.activity.getString(R.string.chairman_limit));
      } else {
         LocalUser localUser = WySdk.getInstance().getLocalUser();
         if (!WySdk.getInstance().hasAttached(panel.activity.deviceId)) {
            WySurface surface = panel.activity.createSurfaceIfRoom(localUser, panel.activity.deviceId);
            // When no surface is created, nothing is attached.
            if (surface != null) {
               MeetingManager.getInstance().attachSurface(panel.activity.deviceId, surface);
            }
         } else {
            panel.activity.removeSurfaceByDevice(panel.activity.deviceId);
            MeetingManager.getInstance().detachSurface(panel.activity.deviceId);
         }

         // The list is refreshed whichever branch ran, so its rows re-read the attach state.
         panel.activity.remoteUserList.notifyDataSetChanged();
      }
   }
}
