/*
 * Moves the first camera of the dialog's user on or off the desk via switchCameraVideo, which also
 * sets audio to match. With no cameras it only dismisses the dialog.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

class UpDownClick implements View.OnClickListener {
    final UserActionDialog dialog;

    UpDownClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        //设置视频画面 置顶/取消置顶
        if (dialog.user.getCamerasForName() != null && dialog.user.getCamerasForName().size() > 0) {
            dialog.panel.switchCameraVideo(dialog.user.getUserId(), dialog.user.getCamerasForName().get(0).getVideoDeviceId());
        }
        dialog.panel.actionDialog.dismiss();
    }
}
