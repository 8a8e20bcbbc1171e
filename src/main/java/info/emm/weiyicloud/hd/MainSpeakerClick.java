/*
 * Flips the dialog user's speaker role through panel.toggleSpeaker, which ignores users missing
 * from the panel's list, then dismisses the dialog.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

class MainSpeakerClick implements View.OnClickListener {
    final UserActionDialog dialog;

    MainSpeakerClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        //设置/取消 主讲人
        dialog.panel.toggleSpeaker(dialog.user.getUserId());
        dialog.panel.actionDialog.dismiss();
    }
}
