package info.emm.weiyicloud.vismed;

import android.view.View;

/**
 * Forwards the click to the AI assistant button.
 */
class ForwardClickListener implements View.OnClickListener {

   final UserPanel panel;

   ForwardClickListener(UserPanel panel) {
      this.panel = panel;
   }

   @Override
   public void onClick(View view) {
      panel.activity.aiAssistantButton.performClick();
   }
}
