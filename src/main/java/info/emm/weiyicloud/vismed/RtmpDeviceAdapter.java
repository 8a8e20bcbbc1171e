/*
 * Binds one row per network device bean and writes edits back into the bean when a field loses
 * focus, not on each keystroke. A changed device number starts a server lookup whose reply refills
 * name, preview URL and stream URL on the UI thread. Previews play through the activity's shared
 * audioPipeline player. The dialog's beans[0] records the single device playing, and all rows are
 * redrawn after each toggle.
 */
package info.emm.weiyicloud.vismed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;

import app.adapter.BaseListAdapter;
import app.adapter.ViewHolder;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.listerner.WyCallback;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.model.RtmpDeviceBean;

import java.util.List;
import java.util.Map;

import rtc.WyError;

/**
 * Rows of the network device dialog: device number (looked up on the server when it changes),
 * name and stream key, an on/off switch (on: used as a camera), a preview toggle and a delete
 * button. Edits go into the beans when a field loses focus; the field being edited is kept in
 * editing[0] so OK can end the edit first.
 */
class RtmpDeviceAdapter extends BaseListAdapter<RtmpDeviceBean> {
    final RtmpCameraSettingDialog dialog;
    /**
     * A one-element array passed in rather than a plain field, so the dialog and this adapter
     * share the same slot. Each focus change overwrites it, and losing focus clears it to null.
     */
    final EditText[] editing;
    final RelativeLayout previewContainer;
    final PlayerView previewView;

    RtmpDeviceAdapter(RtmpCameraSettingDialog dialog, Context context, int layoutId, EditText[] editing,
                      RelativeLayout previewContainer, PlayerView previewView) {
        super(context, layoutId);
        this.dialog = dialog;
        this.editing = editing;
        this.previewContainer = previewContainer;
        this.previewView = previewView;
    }

    int getDeviceCount() {
        return getSize();
    }

    void addDevice(RtmpDeviceBean device) {
        add(device);
    }

    void setDevices(List<RtmpDeviceBean> devices) {
        addAll(devices);
    }

    List<RtmpDeviceBean> getDevices() {
        return getItems();
    }

    @Override
    public void bindItem(ViewHolder holder, RtmpDeviceBean device, int position) {
        EditText number = holder.findView(R.id.vis_rtmp_camera_number);
        EditText name = holder.findView(R.id.vis_rtmp_camera_name);
        EditText key = holder.findView(R.id.vis_rtmp_camera_key);
        ImageView enable = holder.findView(R.id.vis_rtmp_camera_enable);
        TextView preview = holder.findView(R.id.vis_rtmp_camera_preview);
        ImageView delete = holder.findView(R.id.vis_rtmp_camera_delete);
        number.setText(device.getNumber());
        name.setText(device.getName());
        key.setText(device.getKey());
        // The switch shows as on if either flag is set, and a click then sets both flags to the
        // same value.
        enable.setSelected(device.isChecked() || device.isSelected());
        preview.setSelected(device.isPlaying);
        preview.setText(device.isPlaying ? R.string.vis_rtmp_camera_preview_stop : R.string.vis_rtmp_camera_preview);
        // Listeners are set anew on every bind, replacing those of the bean the view showed
        // before, so edits go to the bean now bound.
        number.setOnFocusChangeListener((v, hasFocus) -> {
            editing[0] = hasFocus ? number : null;
            String value = number.getText().toString().trim();
            // The lookup runs only when focus leaves with a non-blank number that differs from the
            // stored one. For example, leaving "1001" unchanged asks the server nothing, and a
            // blank number is ignored rather than cleared.
            if (!hasFocus && !value.isEmpty() && !value.equals(device.getNumber())) {
                queryDevice(value, device, name, key);
            }
        });
        name.setOnFocusChangeListener((v, hasFocus) -> {
            editing[0] = hasFocus ? name : null;
            String value = name.getText().toString().trim();
            // Blank values are dropped, so a field the user cleared keeps its old value in the
            // bean.
            if (!hasFocus && !value.isEmpty()) {
                device.setName(value);
            }
        });
        key.setOnFocusChangeListener((v, hasFocus) -> {
            editing[0] = hasFocus ? key : null;
            String value = key.getText().toString().trim();
            if (!hasFocus && !value.isEmpty()) {
                device.setKey(value);
            }
        });
        // A device is used as a camera of this user only while it is switched on.
        enable.setOnClickListener(v -> {
            boolean on = !enable.isSelected();
            device.setChecked(on);
            device.setSelected(on);
            enable.setSelected(on);
        });
        preview.setOnClickListener(v -> togglePreview(device));
        // A playing row stops its preview first, so beans[0] and the player never point at a
        // removed device.
        delete.setOnClickListener(v -> {
            if (device.isPlaying) {
                togglePreview(device);
            }
            remove(device);
        });
    }

    // Fills the row from the server's record of the device number: name, the URL to preview and
    // the stream URL (which also gives the key).
    private void queryDevice(String value, RtmpDeviceBean device, EditText name, EditText key) {
        VisMedActivity activity = dialog.deviceSetting.activity;
        WySdk.getInstance().queryRtmpDeviceInfo(value, new WyCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                activity.runOnUiThread(() -> {
                    // The record sits under "data". When it is missing, the tip shows and the
                    // bean's number stays unchanged, so leaving the field again repeats the
                    // lookup.
                    Map<?, ?> info = (Map<?, ?>) data.get("data");
                    if (info == null) {
                        activity.showTip(activity.getString(R.string.vis_rtmp_camera_not_found));
                        return;
                    }
                    // The number is stored only once a record is found. Each of the three values
                    // is copied only when present, so a reply without a name keeps the old one.
                    device.setNumber(value);
                    if (info.get("name") != null) device.setName(info.get("name").toString());
                    if (info.get("pushUrl") != null) device.setPlayUrl(info.get("pushUrl").toString());
                    if (info.get("pullUrl") != null) device.setStreamUrl(info.get("pullUrl").toString());
                    name.setText(device.getName());
                    key.setText(device.getKey());
                });
            }

            @Override
            public void onFailed(WyError error) {
                // Transport and server failures show the same tip as a missing record.
                activity.runOnUiThread(() -> activity.showTip(activity.getString(R.string.vis_rtmp_camera_not_found)));
            }
        });
    }

    // One device previews at a time; dialog.beans[0] is the one playing, which the dismiss
    // listener stops.
    private void togglePreview(RtmpDeviceBean device) {
        VisMedActivity activity = dialog.deviceSetting.activity;
        RtmpDeviceBean playing = dialog.beans[0];
        // Any running preview is stopped first, whichever row owns it, and the shared player's
        // media is cleared.
        if (playing != null) {
            playing.isPlaying = false;
            dialog.beans[0] = null;
            activity.audioPipeline.stop();
            activity.audioPipeline.releasePlayer();
            previewContainer.setVisibility(View.GONE);
            previewView.setVisibility(View.GONE);
        }
        // Tapping the row already playing only stops it, while tapping another switches over. For
        // example, with A playing, tapping B stops A and starts B if B has a play URL.
        if (playing != device) {
            // Without a preview URL the tip shows, nothing plays and beans[0] stays null.
            if (TextUtils.isEmpty(device.getPlayUrl())) {
                activity.showTip(activity.getString(R.string.vis_rtmp_camera_preview_empty));
            } else {
                activity.audioPipeline.setMediaItem(MediaItem.fromUri(device.getPlayUrl()));
                activity.audioPipeline.prepare();
                activity.audioPipeline.play();
                device.isPlaying = true;
                dialog.beans[0] = device;
                previewContainer.setVisibility(View.VISIBLE);
                previewView.setVisibility(View.VISIBLE);
            }
        }
        // Rebinds every row so the preview labels match the isPlaying flags just changed.
        notifyDataSetChanged();
    }
}
