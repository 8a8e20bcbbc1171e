/*
 * Asks WySdk to force the dialog's participant out of the meeting, then dismisses the panel's
 * current action dialog; only a chairman sees this button.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

import info.emm.weiyicloud.WySdk;

class ForceLeaveClick implements View.OnClickListener {
    final UserActionDialog dialog;

    ForceLeaveClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // 将参会人踢出会议
        WySdk.getInstance().forceLeave(dialog.user.getUserId());
        dialog.panel.actionDialog.dismiss();
    }
}
