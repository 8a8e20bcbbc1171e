/*
 * Shows an incoming invitation as a custom-layout system notification with accept and reject
 * buttons. show fills the RemoteViews from a PushModel. For the avatar it uses either the
 * firstName text or an image loaded by Glide, and it calls setUpNotification only after that step,
 * so posting waits until the image load finishes or fails. The view, the notification and the
 * NotificationManager live in fields of a lazily created singleton. hide cancels whatever was
 * posted under the fixed id, and onClick maps a button id to hide plus the matching listener
 * callback.
 */
package com.brasalio.vis_mobile.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brasalio.vis_mobile.R;

public class PushManagerByNotify {
    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    static PushManagerByNotify pushManager;

    /**
     * Every post uses this one id, so each show replaces the previous notification and hide
     * cancels it.
     */
    private static final int NOTIFY_ID = 0;
    /**
     * These action strings become broadcast intents for the reject, accept and swipe-away events.
     */
    private static final String reject = "reject";//拒绝
    private static final String resolve = "resolve";//同意
    private static final String del = "del";//删除
    OnPushClickListener pushClickListener;
    Notification mNotification;
    RemoteViews notifyView;
    private NotificationManager mNotificationManager;

    public static PushManagerByNotify getInstance() {
        if (pushManager == null) {
            pushManager = new PushManagerByNotify();
        }
        return pushManager;
    }

    private PushManagerByNotify() {
    }

    /**
     * Uses the system display metrics, so no Context is needed. Example: 92 dp at density 2.0
     * gives 184 px.
     */
    public static float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public void show(Context context, PushModel model) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notifyView = new RemoteViews(context.getPackageName(), R.layout.call);
        // Both buttons use request code 0, but their Intent actions differ, so they get separate
        // PendingIntents.
        notifyView.setOnClickPendingIntent(R.id.resolve, PendingIntent.getBroadcast(context, 0, new Intent(resolve), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notifyView.setOnClickPendingIntent(R.id.reject, PendingIntent.getBroadcast(context, 0, new Intent(reject), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notifyView.setTextViewText(R.id.name, model.username);
        // A null scene is formatted by %s as the literal text "null".
        notifyView.setTextViewText(R.id.scene, String.format("邀请您加入%s", model.scene));

        // Without an avatar URL the firstName text replaces the image and the notification is
        // posted at once. Otherwise posting waits for the Glide callbacks.
        if (TextUtils.isEmpty(model.avatar)) {
            notifyView.setViewVisibility(R.id.avatar, View.GONE);
            notifyView.setTextViewText(R.id.avatar_text, model.firstName);
            notifyView.setViewVisibility(R.id.avatar_text, View.VISIBLE);
            setUpNotification(context);
        } else {
            // The callbacks read the notifyView field when they fire, so they update the view
            // built by the latest show call.
            Glide.with(context).asBitmap().load(model.avatar).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    notifyView.setImageViewBitmap(R.id.avatar, resource);
                    setUpNotification(context);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                // On a failed load the same text fallback as the no-URL path is used, so a
                // notification is still posted.
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    notifyView.setViewVisibility(R.id.avatar, View.GONE);
                    notifyView.setTextViewText(R.id.avatar_text, model.firstName);
                    notifyView.setViewVisibility(R.id.avatar_text, View.VISIBLE);
                    setUpNotification(context);
                }
            });
        }
    }

    /**
     * Call show first: hide uses the NotificationManager that show fetches.
     */
    public void hide() {
        mNotificationManager.cancel(NOTIFY_ID);
    }

    public PushManagerByNotify setPushClickListener(OnPushClickListener pushClickListener) {
        this.pushClickListener = pushClickListener;
        return this;
    }

    /**
     * Both buttons cancel the notification first and then notify the listener, if one is set. Any
     * other id is ignored.
     */
    public void onClick(int viewId) {
        if (viewId == R.id.resolve) {
            hide();
            if (pushClickListener != null) {
                pushClickListener.onResolve();
            }
        } else if (viewId == R.id.reject) {
            hide();
            if (pushClickListener != null) {
                pushClickListener.onReject();
            }
        }
    }

    /**
     * Builds and posts the notification from the current notifyView. On O and later the
     * high-importance channel is created on every call; creating a channel with an existing id
     * does not reset its importance.
     */
    private void setUpNotification(Context mContext) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String mChannelId = "channel_001";
            String name = "name";
            NotificationChannel mChannel = new NotificationChannel(mChannelId, name, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(mContext, mChannelId);
        } else {
            builder = new Notification.Builder(mContext);
        }

        //点击跳转intent
        PendingIntent flagIntent = PendingIntent.getActivity(mContext, 0, mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        //删除广播
        Intent intentDel = new Intent(del);
        // The delete intent sends the del broadcast when the user clears the notification.
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(mContext, 0, intentDel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setContent puts the custom layout in place of the standard one, and the full-screen
        // intent targets the app's launch activity.
        builder.setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setContent(notifyView)
                .setDeleteIntent(pendingIntentDel)
                .setFullScreenIntent(flagIntent, true)
                .setSmallIcon(R.drawable.radius_icon);

        mNotification = builder.build();

        // Plain assignment replaces every flag the builder set and leaves only FLAG_AUTO_CANCEL.
        // This overrides setAutoCancel(false) above.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_ID, mNotification);
    }

    /**
     * These callbacks arrive after onClick has already cancelled the notification.
     */
    public interface OnPushClickListener {
        void onResolve();

        void onReject();
    }
}
