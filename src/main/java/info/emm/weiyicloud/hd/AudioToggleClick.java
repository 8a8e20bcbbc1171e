/*
 * Toggles the dialog user's audio through the panel's toggleAudio, then dismisses the panel's
 * current action dialog.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

class AudioToggleClick implements View.OnClickListener {
    final UserActionDialog dialog;

    AudioToggleClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.panel.toggleAudio(dialog.user.getUserId());
        dialog.panel.actionDialog.dismiss();
    }
}
