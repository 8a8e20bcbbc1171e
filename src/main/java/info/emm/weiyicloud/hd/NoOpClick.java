/*
 * Click listener that keeps a dialog reference but ignores every click; it is attached to the
 * change-nickname button.
 */
package info.emm.weiyicloud.hd;

import android.view.View;

class NoOpClick implements View.OnClickListener {
    final UserActionDialog dialog;

    NoOpClick(UserActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
    }
}
