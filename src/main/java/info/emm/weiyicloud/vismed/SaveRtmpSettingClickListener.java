/*
 * Saves the dialog's settings. It clears focus from the field held in the shared slot, stores the
 * valid network devices, applies the external camera settings only when such a camera exists, then
 * closes the dialog.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;
import android.widget.EditText;

import app.meeting.MeetingManager;

class SaveRtmpSettingClickListener implements View.OnClickListener {
   final RtmpCameraSettingDialog dialog;
   final EditText[] texts;

   SaveRtmpSettingClickListener(RtmpCameraSettingDialog dialog, EditText[] texts) {
      this.dialog = dialog;
      this.texts = texts;
   }

   @Override
   public void onClick(View view) {
      // An empty slot means there is no field to unfocus.
      if (this.texts[0] != null) {
         this.texts[0].clearFocus();
      }

      this.dialog.collectValidDevices();
      if (MeetingManager.getInstance().hasExtraCamera()) {
         this.dialog.applySettings();
      }

      // Closes the dialog only after both saves have run.
      this.dialog.dismiss();
   }
}
