/*
 * Bound service that hands itself out through PushBinder, so clients can call show and hide. Both
 * calls forward to the PushManagerByNotify singleton.
 */
package com.brasalio.vis_mobile.push;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class PushService extends Service {
    private NotificationManager mNotificationManager;

    private PushBinder binder = new PushBinder();

    /**
     * getService returns this same service instance, so the binder is only usable by clients in
     * the same process.
     */
    public class PushBinder extends Binder {
        public PushService getService() {
            return PushService.this;
        }
    }

    /**
     * The caller supplies the Context, and the singleton keeps its own NotificationManager.
     */
    public void show(Context context, PushModel model) {
        PushManagerByNotify.getInstance().show(context, model);
    }

    public void hide() {
        PushManagerByNotify.getInstance().hide();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return startId;
    }
}
