/*
 * Receives push callbacks from the JPush SDK and turns a custom message into an incoming-call
 * notification. onMessage creates one CallNotificationHelper per receiver instance the first time
 * it runs. If the message body is "test", it shows a fixed test call. Otherwise, when isForeground
 * is false, it parses the message extra as nested JSON, drops messages older than 60 seconds, and
 * copies the call fields into a Bundle on the full-screen intent before handing all three intents
 * to the helper. Parse and class-lookup failures are caught and only logged; the other callbacks
 * log and defer to the SDK base class.
 */
package com.brasalio.vis_mobile.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.brasalio.vis_mobile.R;
import com.brasalio.vis_mobile.util.CallNotificationHelper;

import org.json.JSONObject;

public class VisPushReceiver extends JPushMessageReceiver {
    private static final String TAG = "JIGUANG";
    /**
     * Static flag read by onMessage; while it is true, non-test custom messages produce no
     * notification. Nothing in this class writes it.
     */
    public static boolean isForeground = false;
    CallNotificationHelper helper;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        //自定义消息
        Log.d(TAG, "onMessage: \n " + customMessage);
        // Built with the context of the first message; later messages on the same receiver
        // instance reuse it, and its context, unchanged.
        if (helper == null) {
            helper = new CallNotificationHelper(context);
        }
        try {
            // A body of exactly "test" shows a call with a fixed title and the default avatar,
            // then returns before the freshness check, so super.onMessage is not reached on this
            // path.
            if (TextUtils.equals(customMessage.message, "test")) {
                Bitmap callerAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.call_avatar);
                Intent acceptIntent = new Intent();
                Intent declineIntent = new Intent();
                Intent fullScreenIntent = new Intent(context, Class.forName("com.weiyi.vismed.VIsPandoraEntry"));
                helper.createCallNotification("测试", callerAvatar, acceptIntent, declineIntent, fullScreenIntent);
                return;
            }
            if (isForeground) {
                return;
            } else {
                // The extra must be a JSON object with a string field content (itself JSON whose
                // data field is again a JSON string), a numeric sendTime in epoch milliseconds and
                // a senderID; any missing key throws JSONException, which is caught below.
                JSONObject extra = new JSONObject(customMessage.extra);
                String content = extra.getString("content");
                long sendTime = extra.getLong("sendTime");
                // A message is dropped once it is more than 60 000 ms old: sent at 10:00:00.000
                // and received at 10:01:00.500 gives 60 500 > 60 000, so no notification. A
                // sendTime in the future gives a negative difference and passes.
                if (System.currentTimeMillis() - sendTime > 60 * 1000) {
                    Log.d(TAG, "time > 60s");
                    return;
                }

                JSONObject contentJSONObject = new JSONObject(content);
                String dataString = contentJSONObject.getString("data");
                JSONObject dataJSONObject = new JSONObject(dataString);
                String callPandoraUid = dataJSONObject.getString("uid");
                // userId is taken from the outer extra's senderID, not from the data object, while
                // the notification title uses data.username.
                String callerName = extra.getString("senderID");
                String callPandoraUsername = dataJSONObject.getString("username");
                String avatarUrl = dataJSONObject.getString("avatarUrl");
                String scene = dataJSONObject.getString("scene");
                String vkey = dataJSONObject.getString("action");
                String callPandoraUrl = dataJSONObject.getString("url");
                Bitmap callerAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.call_avatar);
                Intent acceptIntent = new Intent(context, Class.forName("com.weiyi.vismed.VisPandoraEntryActivity"));
                Intent declineIntent = new Intent(context, Class.forName("com.weiyi.vismed.VisPandoraEntryActivity"));
                Intent fullScreenIntent = new Intent(context, Class.forName("com.weiyi.vismed.VisPandoraEntryActivity"));
                // Only the full-screen intent carries these extras; the accept and decline intents
                // are sent with none. firstName is always an empty string.
                Bundle bundle = new Bundle();
                bundle.putString("com.weiyi.vismed.action", vkey);
                bundle.putString("userId", callerName);
                bundle.putString("username", callPandoraUsername);
                bundle.putString("avatar", avatarUrl);
                bundle.putString("scene", scene);
                bundle.putString("firstName", "");
                bundle.putString("url", callPandoraUrl);
                fullScreenIntent.putExtras(bundle);
                helper.createCallNotification(callPandoraUsername, callerAvatar, acceptIntent, declineIntent, fullScreenIntent);
            }
        } catch (Exception error) {
            // Exceptions are only logged, so a malformed push shows no notification and control
            // falls through to super.onMessage.
            Log.d(TAG, "error: " + error.getMessage());
        }
        super.onMessage(context, customMessage);
    }


    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Log.d(TAG, "onNotifyMessageOpened: ");
        super.onNotifyMessageOpened(context, notificationMessage);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        Log.d(TAG, "onNotifyMessageArrived: ");
        super.onNotifyMessageArrived(context, notificationMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        // The base call runs first, then the sequence, error code and alias of the alias request
        // are logged.
        Log.d(TAG, "alias结果: seq=" + jPushMessage.getSequence() + " errorCode=" + jPushMessage.getErrorCode() + " alias=" + jPushMessage.getAlias());
    }
}
