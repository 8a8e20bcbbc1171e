package info.emm.weiyicloud.vismed;

import android.view.View;

/**
 * Flips the "allow remote control" switch of the HDMI camera; the dialog's OK applies it.
 */
class AllowControlClickListener implements View.OnClickListener {
    final RtmpCameraSettingDialog dialog;

    AllowControlClickListener(RtmpCameraSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Only the selected state flips here; nothing takes effect until OK reads it.
        view.setSelected(!view.isSelected());
    }
}
