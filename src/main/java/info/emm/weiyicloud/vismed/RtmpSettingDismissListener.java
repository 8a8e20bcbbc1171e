/*
 * Cleans up when the device settings dialog closes. It hides the preview player and its container,
 * stops and releases the audio pipeline if it is playing, and clears the shared current-device
 * slot. The beans array is the same one the dialog received, so the next open starts with no
 * device marked as playing.
 */
package info.emm.weiyicloud.vismed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.media3.ui.PlayerView;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.RtmpDeviceBean;

import customdialog.DialogHolder;

class RtmpSettingDismissListener implements DialogInterface.OnDismissListener {

   final DeviceSettingClickListener deviceSetting;
   final RtmpDeviceBean[] beans;

   RtmpSettingDismissListener(DeviceSettingClickListener deviceSetting, RtmpDeviceBean[] beans) {
      this.deviceSetting = deviceSetting;
      this.beans = beans;
   }

   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      // Views are taken from the dialog's holder, so this relies on convert having bound them.
      DialogHolder holder = deviceSetting.activity.leftAdapter.getHolder();
      PlayerView previewView = (PlayerView)holder.getView(R.id.vis_rtmp_camera_preview_view);
      RelativeLayout previewContainer = (RelativeLayout)holder.getView(R.id.vis_rtmp_camera_preview_container);
      previewView.setVisibility(View.GONE);
      previewContainer.setVisibility(View.GONE);
      // A pipeline that is not playing is left as it is, without a release.
      if (deviceSetting.activity.audioPipeline.isPlaying()) {
         deviceSetting.activity.audioPipeline.stop();
         deviceSetting.activity.audioPipeline.releasePlayer();
      }

      // The slot is empty when no device was previewed, and then nothing is reset.
      if (this.beans[0] != null) {
         this.beans[0].isPlaying = false;
         this.beans[0] = null;
      }
   }
}
