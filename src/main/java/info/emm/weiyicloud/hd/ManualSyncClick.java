/*
 * Toggles manual layout sync in SurfaceLayoutManager for the first camera of the dialog's user. A
 * null or empty camera list changes nothing, but the dialog is still dismissed.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

class ManualSyncClick implements View.OnClickListener {
    final UserActionDialog dialog;

    ManualSyncClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        //布局是否与其他用户布局同步
        if (dialog.user.getCamerasForName() != null && dialog.user.getCamerasForName().size() > 0) {
            SurfaceLayoutManager.getInstance().toggleManual(dialog.user.getCamerasForName().get(0).getVideoDeviceId());
        }
        dialog.panel.actionDialog.dismiss();
    }
}
