/*
 * Builds and shows a single ongoing, high-priority incoming-call notification, and parses call
 * data out of a launch intent. createCallNotification registers the channel on Android 8.0+, wraps
 * the accept and decline intents as service PendingIntents and the full-screen intent as an
 * activity PendingIntent, then posts under NOTIFICATION_ID. dismissCallNotification cancels that
 * same id, and a new call replaces the previous one rather than stacking. handleIntent is static
 * and independent of any instance: it reads the JPush extra from an intent, applies the same
 * 60-second freshness check as the receiver and stores the result through VisPlugin.setCallBundle.
 */
package com.brasalio.vis_mobile.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brasalio.vis_mobile.R;
import com.brasalio.vis_mobile.VisPlugin;

import org.json.JSONObject;

public class CallNotificationHelper {

    /**
     * On Android 8.0+ a channel's importance is fixed when it is first created, so changing it
     * later needs a new id.
     */
    private static final String CHANNEL_ID = "incoming_call_channel"; // 通知渠道ID
    /**
     * Public so other code can refer to the call notification; every call posted here shares this
     * id.
     */
    public static final int NOTIFICATION_ID = 1001; // 通知ID
    private Context mContext; // 应用程序上下文

    // 定义请求码
    private static final int REQUEST_CODE_ACCEPT = 100;
    /**
     * Distinct request codes keep the three PendingIntents from being treated as equal, which
     * FLAG_UPDATE_CURRENT would otherwise resolve by overwriting one with another's extras.
     */
    private static final int REQUEST_CODE_DECLINE = 101;
    private static final int REQUEST_CODE_CANCEL = 102;
    private static final String TAG = "JIGUANG";

    public CallNotificationHelper(Context context) {
        mContext = context;
    }

    public void createCallNotification(String callerName, Bitmap callerAvatar, Intent acceptIntent, Intent declineIntent, Intent fullScreenIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0以上需要创建通知渠道
            CharSequence name = "呼叫通知";
            String description = "显示呼叫相关信息";
            // High importance lets the call appear as a heads-up; sound is switched off on the
            // channel while vibration stays on.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // 创建PendingIntent
        PendingIntent acceptPendingIntent = PendingIntent.getService(mContext, REQUEST_CODE_ACCEPT, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent declinePendingIntent = PendingIntent.getService(mContext, REQUEST_CODE_DECLINE, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Used as the full-screen intent, so on a locked or idle device the system may launch this
        // activity directly instead of showing a heads-up.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(mContext, REQUEST_CODE_CANCEL, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // 构建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(callerName)
                .setContentText("正在呼叫你...")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setOngoing(true)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Without an avatar only the small launcher icon is shown.
        if (callerAvatar != null) {
            builder.setLargeIcon(callerAvatar);
        }

        // 显示通知
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // When the user has turned notifications off, nothing is posted and no error is raised.
        if (!notificationManager.areNotificationsEnabled()) {
            return;
        }
        // Reusing NOTIFICATION_ID replaces any call notification already showing.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void dismissCallNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // Because the notification is ongoing and not auto-cancel, tapping it or swiping it does
        // not remove it, and this cancel clears it.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Expects the JPush launch extras under JMessageExtra as JSON with an n_extras object holding
     * content, sendTime and senderID. A missing bundle, empty content, stale message or parse
     * error returns without touching VisPlugin.
     */
    public static void handleIntent(Intent intent, boolean initial) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String content = bundle.getString("JMessageExtra");
        try {

            if (TextUtils.isEmpty(content)) {
                return;
            }

            Log.d(TAG, "handleIntent: " + content);
            JSONObject contentJsonObject = new JSONObject(content);
            JSONObject extra = contentJsonObject.getJSONObject("n_extras");
            String extras = extra.getString("content");
            long sendTime = extra.getLong("sendTime");
            // Same 60 000 ms window as VisPushReceiver.onMessage, so a notification opened more
            // than a minute after sending stores nothing.
            if (System.currentTimeMillis() - sendTime > 60 * 1000) {
                Log.d(TAG, "time > 60s");
                return;
            }
            JSONObject extraJsonObject = new JSONObject(extras);
            String dataString = extraJsonObject.getString("data");
            JSONObject dataJSONObject = new JSONObject(dataString);
            String callPandoraUid = dataJSONObject.getString("uid");
            String callerName = extra.getString("senderID");
            String callPandoraUsername = dataJSONObject.getString("username");
            String avatarUrl = dataJSONObject.getString("avatarUrl");
            String scene = dataJSONObject.getString("scene");
            String vkey = dataJSONObject.getString("action");
            String callPandoraUrl = dataJSONObject.getString("url");
            // Same keys and values as the bundle VisPushReceiver puts on its full-screen intent,
            // so both paths hand VisPlugin the same shape.
            Bundle bundle1 = new Bundle();
            bundle1.putString("com.weiyi.vismed.action", vkey);
            bundle1.putString("userId", callerName);
            bundle1.putString("username", callPandoraUsername);
            bundle1.putString("avatar", avatarUrl);
            bundle1.putString("scene", scene);
            bundle1.putString("firstName", "");
            bundle1.putString("url", callPandoraUrl);
            VisPlugin.setCallBundle(bundle1);
        } catch (Exception e) {

        }
    }
}
