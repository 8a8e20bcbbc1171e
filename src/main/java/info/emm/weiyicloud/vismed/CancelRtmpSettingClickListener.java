/*
 * Closes the network device settings dialog without storing the device list or the camera
 * settings.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;

class CancelRtmpSettingClickListener implements View.OnClickListener {
   final RtmpCameraSettingDialog dialog;

   CancelRtmpSettingClickListener(RtmpCameraSettingDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void onClick(View view) {
      this.dialog.dismiss();
   }
}
