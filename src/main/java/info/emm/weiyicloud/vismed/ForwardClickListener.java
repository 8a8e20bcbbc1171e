/*
 * Forwards a click to the activity's AI assistant button, so that button's own listener handles
 * it.
 */
package info.emm.weiyicloud.vismed;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {

   final UserAdapter panel;

   ForwardClickListener(UserAdapter panel) {
      this.panel = panel;
   }

   @Override
   public void onClick(View view) {
      panel.activity.aiAssistantButton.performClick();
   }
}
