package info.emm.weiyicloud.vismed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounds the corners of the stream preview in the network device dialog.
 */
class PreviewOutlineProvider extends ViewOutlineProvider {
    final RtmpCameraSettingDialog dialog;

    PreviewOutlineProvider(RtmpCameraSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // The corner radius is 7 dp converted to pixels, and the outline follows the view's
        // current size.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dialog.deviceSetting.activity.dpToPx(7.0F));
    }
}
