/*
 * Opens the device settings dialog from the more menu, builds it on the first click and reuses it
 * on later clicks. After showing it, the listener refills the network device list, sizes the
 * dialog to the free screen area and refreshes the external camera fields. A one-element beans
 * array is created together with the dialog and handed to both the dialog and its dismiss
 * listener, so both see the same current device.
 */
package info.emm.weiyicloud.vismed;

import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.widget.ArrayAdapter;

import app.meeting.MeetingManager;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.RtmpDeviceBean;

import java.util.List;

class DeviceSettingClickListener implements View.OnClickListener {

   final VisMedActivity activity;

   DeviceSettingClickListener(VisMedActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      activity.morePopup.dismiss();
      // leftAdapter holds the dialog, and it is built only on the first click, so later opens rely
      // on the views the dialog already bound into the activity.
      if (activity.leftAdapter == null) {
         RtmpDeviceBean[] beans = new RtmpDeviceBean[]{null};
         activity.leftAdapter = new RtmpCameraSettingDialog(this, activity, R.layout.vis_dialog_rtmp_camera_setting, beans);
         activity.leftAdapter.setCancelableOutside(false);
         activity.leftAdapter.setDimAmount(0.6F);
         activity.leftAdapter.setDismissListener(new RtmpSettingDismissListener(this, beans));
      }
      activity.leftAdapter.show();

      // The list is reloaded from MeetingManager's stored devices each time the dialog opens.
      activity.rtmpDeviceList.setDevices(MeetingManager.getInstance().getRtmpDevices());
      Point realSize = new Point();
      activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
      int screenWidth = realSize.x;
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      int safeInsetLeft = 0;
      int safeInsetRight = 0;
      // Leave out the display cutout area on both sides.
      if (Build.VERSION.SDK_INT >= 28) {
         DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
         if (cutout != null) {
            safeInsetLeft = cutout.getSafeInsetLeft();
            safeInsetRight = cutout.getSafeInsetRight();
         }
      }

      // Width is the screen width minus the bottom bar, the cutout insets and 55dp. For example,
      // 2400 − 200 − 0 − 110 = 2090 px at density 2. Height is 85% with integer division, so 1080
      // gives 918.
      activity.leftAdapter.setSize(screenWidth - activity.bottomBar.getWidth() - safeInsetLeft - safeInsetRight - activity.dpToPx(55.0F), metrics.heightPixels * 85 / 100).setOffsetY(activity.dpToPx(40.0F));
      // Repeats the setup from the dialog's convert so the name, control toggle and resolution
      // show the stored values on every open.
      if (MeetingManager.getInstance().hasExtraCamera()) {
         activity.inputLayout.setVisibility(View.VISIBLE);
         activity.nameInput.setText(activity.getDeviceName());
         activity.sendButton.setSelected(activity.isControlAllowed());
         List sizes = activity.listRearCameraSizes(activity);
         ArrayAdapter sizeAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, sizes);
         activity.deviceSpinner.setAdapter(sizeAdapter);
         String savedResolution = activity.getSavedResolution();
         // If the saved resolution is no longer offered, the spinner stays on its first entry.
         if (savedResolution != null && sizes.contains(savedResolution)) {
            int index = sizes.indexOf(savedResolution);
            activity.deviceSpinner.setSelection(index);
         }

      } else {
         activity.inputLayout.setVisibility(View.GONE);
      }
   }
}
