/*
 * Hands the chairman role to the dialog's participant through WySdk.sendToChairman, then dismisses
 * the panel's current action dialog; only a chairman sees this button.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

import info.emm.weiyicloud.WySdk;

class ChairmanSendClick implements View.OnClickListener {
    final UserActionDialog dialog;

    ChairmanSendClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // 将主持人交给这个人
        WySdk.getInstance().sendToChairman(dialog.user.getUserId());
        dialog.panel.actionDialog.dismiss();
    }
}
