/*
 * Toggles one local camera between shown and hidden in the video layout. Showing asks the activity
 * for a surface and attaches it through MeetingManager, and hiding removes the surface and
 * detaches it. Devices whose id starts with "rtmptt" are also published or unpublished under the
 * local user id. While another chairman syncs, only a tip is shown.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;
import android.widget.ImageView;

import app.meeting.MeetingManager;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.CameraBean;
import info.emm.weiyicloud.widget.WySurface;

class LocalCameraToggleClickListener implements View.OnClickListener {

   final LocalCameraAdapter adapter;
   final CameraBean camera;
   final ImageView toggle;

   LocalCameraToggleClickListener(LocalCameraAdapter adapter, CameraBean camera, ImageView toggle) {
      this.adapter = adapter;
      this.camera = camera;
      this.toggle = toggle;
   }

   @Override
   public void onClick(View view) {
      VisMedActivity activity;
      if (WySdk.getInstance().isOtherChaimanSync()) {
         adapter.panel.activity.showTip(adapter.panel.activity.getString(R.string.chairman_limit));
      } else {
         String videoDeviceId = camera.getVideoDeviceId();
         boolean isRtmp = videoDeviceId.startsWith("rtmptt");
         boolean publish;
         // The toggle's selected flag, set in bindItem from WySdk's attach state, decides which
         // way to switch.
         if (toggle.isSelected()) {
            adapter.panel.activity.removeSurfaceByDevice(videoDeviceId);
            MeetingManager.getInstance().detachSurface(videoDeviceId);
            if (isRtmp) {
               activity = adapter.panel.activity;
               publish = false;
               activity.publishVideo(publish, videoDeviceId, activity.localUserId);
            }
         } else {
            WySurface surface = adapter.panel.activity.createSurfaceIfRoom(adapter.localUser, videoDeviceId);
            // A null surface means nothing is attached or published, and the row stays unselected
            // after the refresh.
            if (surface != null) {
               MeetingManager.getInstance().attachSurface(videoDeviceId, surface);
               if (isRtmp) {
                  activity = adapter.panel.activity;
                  publish = true;
                  activity.publishVideo(publish, videoDeviceId, activity.localUserId);
               }
            }
         }

         // Rebinding re-reads the attach state, so every row's toggle matches WySdk again.
         adapter.notifyDataSetChanged();
      }
   }
}
