/*
 * Adds a blank network device row to the settings dialog's list, up to ten rows, and scrolls the
 * list so the new row comes into view.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import info.emm.weiyicloud.model.RtmpDeviceBean;

class AddRtmpDeviceClickListener implements View.OnClickListener {
   final RtmpCameraSettingDialog dialog;
   final RecyclerView recyclerView;

   AddRtmpDeviceClickListener(RtmpCameraSettingDialog dialog, RecyclerView view) {
      this.dialog = dialog;
      this.recyclerView = view;
   }

   @Override
   public void onClick(View view) {
      // The limit counts existing devices, so the eleventh add only shows a short toast (duration
      // 0 is Toast.LENGTH_SHORT).
      if (this.dialog.deviceSetting.activity.rtmpDeviceList.getDeviceCount() >= 10) {
         Toast.makeText(this.dialog.deviceSetting.activity, "最多只能添加10个网络设备", 0).show();
      } else {
         this.dialog.deviceSetting.activity.rtmpDeviceList.addDevice(new RtmpDeviceBean("", "", "", "", ""));
         // The new row sits at the last index; for example, a fourth added row is index 3.
         int position = this.dialog.deviceSetting.activity.rtmpDeviceList.getItemCount() - 1;
         recyclerView.scrollToPosition(position);
         // Posting runs the runnable after the jump-scroll has been laid out, with the same index.
         recyclerView.post(new ScrollToNewItemRunnable(this, position));
      }
   }
}
