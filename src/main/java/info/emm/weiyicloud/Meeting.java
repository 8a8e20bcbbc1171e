/*
 * Public entry point for starting a meeting; its static start forwards every argument unchanged,
 * in the same order, to RoomActivity.start.
 */
package info.emm.weiyicloud;

import android.app.Activity;

/**
 * 会议SDK入口
 */
@SuppressWarnings("unused")
public class Meeting extends RoomActivity {

    /**
     * 开启会议
     */
    public static void start(Activity context,
                             String appid,
                             String roomId,
                             String userName,
                             String password,
                             String token) {
        RoomActivity.start(context, appid, roomId, userName, password, token);
    }
}
