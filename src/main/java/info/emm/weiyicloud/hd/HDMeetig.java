/*
 * Public entry point that forwards its launch arguments unchanged to HdMeetingActivity.launch.
 */
package info.emm.weiyicloud.hd;

import android.app.Activity;

public class HDMeetig extends HdMeetingActivity {


    public static void launch(Activity activity, String siteUrl, String nickname, String meetingNumber, String password) {

        HdMeetingActivity.launch(activity, siteUrl, nickname, meetingNumber, password);
    }
}
