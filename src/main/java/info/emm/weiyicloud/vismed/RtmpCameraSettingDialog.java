/*
 * Builds the device settings dialog, which has a section for the external camera's name, remote
 * control flag and resolution, plus a list of network devices with a preview player. convert binds
 * the dialog's views into VisMedActivity fields and wires the add, OK and cancel listeners, which
 * call back into this dialog. On OK, collectValidDevices stores the device list. When an external
 * camera exists, applySettings then sends only the changed camera settings to MeetingManager and
 * saves all three values.
 */
package info.emm.weiyicloud.vismed;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.meeting.MeetingManager;

import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.DeviceControlBean;
import info.emm.weiyicloud.model.RtmpDeviceBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import customdialog.CustomDialog;
import customdialog.DialogHolder;

class RtmpCameraSettingDialog extends CustomDialog {
   /**
    * Gives access to the activity whose fields this dialog fills and reads.
    */
   final DeviceSettingClickListener deviceSetting;
   /**
    * One-element holder shared with the dismiss listener, which clears it.
    */
   final RtmpDeviceBean[] beans;

   RtmpCameraSettingDialog(DeviceSettingClickListener deviceSetting, Context context, int layoutId, RtmpDeviceBean[] beans) {
      super(context, layoutId);
      this.deviceSetting = deviceSetting;
      this.beans = beans;
   }

   /**
    * Compares each field with its stored value, so only real changes reach MeetingManager. It
    * reads views assigned in convert, and it is called only when hasExtraCamera is true, the case
    * in which those views were filled.
    */
   final void applySettings() {
      String name = this.deviceSetting.activity.nameInput.getText().toString();
      String resolution = this.deviceSetting.activity.deviceSpinner.getSelectedItem().toString();
      boolean allowControl = this.deviceSetting.activity.sendButton.isSelected();
      if (!name.equals(this.deviceSetting.activity.getDeviceName())) {
         MeetingManager.getInstance().setExtraCameraName(name);
      }

      if (!resolution.equals(this.deviceSetting.activity.getSavedResolution())) {
         // The three cameraResolution entries are read after setResolution has run with the new
         // choice, so this order must stay.
         this.deviceSetting.activity.setResolution(resolution);
         MeetingManager.getInstance().applyCameraResolution(this.deviceSetting.activity.cameraResolution[0], this.deviceSetting.activity.cameraResolution[1], this.deviceSetting.activity.cameraResolution[2]);
      }

      // Only the first control entry whose vid matches the extra camera id is changed, and the
      // whole map is sent even if no entry matched.
      if (allowControl != this.deviceSetting.activity.isControlAllowed()) {
         Iterator iterator = this.deviceSetting.activity.deviceControlMap.values().iterator();

         while(iterator.hasNext()) {
            DeviceControlBean control = (DeviceControlBean)iterator.next();
            if (control.getVid().equals(MeetingManager.getInstance().getExtraCameraId())) {
               control.setEnabled(allowControl);
               control.setAuto(allowControl);
               break;
            }
         }

         MeetingManager.getInstance().updateDeviceControls(this.deviceSetting.activity.deviceControlMap);
      }

      // Saved every time, whether or not anything changed.
      this.deviceSetting.activity.saveHdmiSettings(name, allowControl, resolution);
   }

   // Keeps only devices that have both a key and a name.
   final void collectValidDevices() {
      // Rows with a null or empty key or name are skipped. For example, the rows (key "a", name
      // "cam1"), (key "", name "") and (key "b", name null) keep only the first.
      List devices = this.deviceSetting.activity.rtmpDeviceList.getDevices();
      ArrayList validDevices = new ArrayList();
      Iterator iterator = devices.iterator();

      while(true) {
         while(true) {
            RtmpDeviceBean device;
            do {
               if (!iterator.hasNext()) {
                  // Runs once the iterator is exhausted, so a list of only blank rows sends an
                  // empty list.
                  MeetingManager.getInstance().updateRtmpDevices(validDevices);
                  return;
               }

               device = (RtmpDeviceBean)iterator.next();
            } while(device.getKey() == null);

            if (!device.getKey().isEmpty()) {
               if (device.getName() == null) {
               } else if (!device.getName().isEmpty()) {
                  // Kept devices are stored with their playing flag reset.
                  device.isPlaying = false;
                  validDevices.add(device);
               }
            }
         }
      }
   }

   @Override
   public void convert(DialogHolder holder) {
      // Points the activity's external camera fields at this dialog's views, which
      // DeviceSettingClickListener and applySettings use later.
      this.deviceSetting.activity.inputLayout = (LinearLayout)holder.getView(R.id.vis_hdmi_camera_setting);
      this.deviceSetting.activity.nameInput = (EditText)holder.getView(R.id.vis_hdmi_camera_name);
      this.deviceSetting.activity.sendButton = (ImageView)holder.getView(R.id.vis_hdmi_camera_allow_control);
      this.deviceSetting.activity.deviceSpinner = (Spinner)holder.getView(R.id.vis_hdmi_camera_resolution);
      this.deviceSetting.activity.sendButton.setOnClickListener(new AllowControlClickListener(this));
      if (MeetingManager.getInstance().hasExtraCamera()) {
         this.deviceSetting.activity.inputLayout.setVisibility(View.VISIBLE);
         this.deviceSetting.activity.nameInput.setText(this.deviceSetting.activity.getDeviceName());
         this.deviceSetting.activity.sendButton.setSelected(this.deviceSetting.activity.isControlAllowed());
         List sizes = this.deviceSetting.activity.listRearCameraSizes(this.deviceSetting.activity);
         ArrayAdapter sizeAdapter = new ArrayAdapter(this.deviceSetting.activity, R.layout.vis_hdmi_spinner_item_white, sizes);
         // The same white item layout serves both the closed spinner and its drop-down.
         sizeAdapter.setDropDownViewResource(R.layout.vis_hdmi_spinner_item_white);
         this.deviceSetting.activity.deviceSpinner.setAdapter(sizeAdapter);
         String savedResolution = this.deviceSetting.activity.getSavedResolution();
         if (savedResolution != null && sizes.contains(savedResolution)) {
            int index = sizes.indexOf(savedResolution);
            this.deviceSetting.activity.deviceSpinner.setSelection(index);
         }
      } else {
         this.deviceSetting.activity.inputLayout.setVisibility(View.GONE);
      }

      RecyclerView recyclerView = (RecyclerView)holder.getView(R.id.vis_rtmp_camera_recyclerview);
      TextView addButton = (TextView)holder.getView(R.id.vis_rtmp_camera_add);
      TextView okButton = (TextView)holder.getView(R.id.vis_rtmp_camera_setting_ok);
      TextView cancelButton = (TextView)holder.getView(R.id.vis_rtmp_camera_setting_cancel);
      PlayerView previewView = (PlayerView)holder.getView(R.id.vis_rtmp_camera_preview_view);
      previewView.setClipToOutline(true);
      previewView.setOutlineProvider(new PreviewOutlineProvider(this));
      // The preview plays through the activity's audioPipeline, which the dismiss listener stops.
      previewView.setPlayer(this.deviceSetting.activity.audioPipeline);
      RelativeLayout previewContainer = (RelativeLayout)holder.getView(R.id.vis_rtmp_camera_preview_container);
      // Passed to both the device adapter and the OK listener, so the OK listener can clear focus
      // from whatever field the adapter keeps in it.
      EditText[] editingText = new EditText[]{null};
      // Each run of convert replaces the activity's rtmpDeviceList with a new adapter bound to
      // this dialog's views.
      this.deviceSetting.activity.rtmpDeviceList = new RtmpDeviceAdapter(this, this.deviceSetting.activity, R.layout.vis_item_rtmp_camera, editingText, previewContainer, previewView);
      recyclerView.setLayoutManager(new LinearLayoutManager(this.deviceSetting.activity));
      recyclerView.setAdapter(this.deviceSetting.activity.rtmpDeviceList);
      this.deviceSetting.activity.rtmpDeviceList.setDevices(MeetingManager.getInstance().getRtmpDevices());
      addButton.setOnClickListener(new AddRtmpDeviceClickListener(this, recyclerView));
      okButton.setOnClickListener(new SaveRtmpSettingClickListener(this, editingText));
      cancelButton.setOnClickListener(new CancelRtmpSettingClickListener(this));
   }
}
