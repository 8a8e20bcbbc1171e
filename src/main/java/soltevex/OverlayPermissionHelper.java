/*
 * Checks the permission to draw over other apps. When it is missing, the user is asked through
 * DialogUtil's edit prompt whether to open the system settings screen where it is granted.
 */
package soltevex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import info.emm.weiyicloud.meeting.R;

import customdialog.CustomDialog;

public class OverlayPermissionHelper {
    /**
     * 请求悬浮窗权限
     * @param activity 请求权限的Activity
     * @param requestCode 请求码
     * @return 是否有权限
     */
    public static boolean requestOverlayPermission(Activity activity, int requestCode) {
        // Below API 23 (Android 6.0) true is returned without a prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            // The empty hint hides the input field and hasCancel true shows the cancel button, so
            // this is a plain two-button prompt.
            final CustomDialog dialog = DialogUtil.showEditPrompt(activity,true,activity.getString(R.string.floating_permission_message),activity.getString(R.string.permission_apply),"");
            // This replaces DialogUtil's single shared listener; since the listener is read at
            // click time, setting it after show still works.
            DialogUtil.setListener(new DialogUtil.DialogListener() {
                @Override
                public void onConfirm(View view, EditText editText) {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())
                    );
                    // The outcome arrives later in the activity's onActivityResult with
                    // requestCode; by then this method has already returned false.
                    activity.startActivityForResult(intent, requestCode);
                    dialog.dismiss();
                }

                @Override
                public void onCancel(View view, EditText editText) {
                    dialog.dismiss();
                }
            });
            // False means the permission is not granted yet, not that the user refused.
            return false;
        }
        return true;
    }
}
