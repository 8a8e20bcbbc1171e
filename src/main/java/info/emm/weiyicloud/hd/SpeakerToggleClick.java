/*
 * Toggles the dialog user's audio via panel.toggleAudio, which requests remote audio on or off,
 * then dismisses the dialog.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

class SpeakerToggleClick implements View.OnClickListener {
    final UserActionDialog dialog;

    SpeakerToggleClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.panel.toggleAudio(dialog.user.getUserId());
        dialog.panel.actionDialog.dismiss();
    }
}
