/*
 * A started-only foreground service that keeps the process alive while downloads run. binding
 * returns null. onCreate posts an ongoing, low-importance notification, promotes the service to
 * the foreground, and starts the manager's batch. The activity stops the service when the finish
 * broadcast arrives.
 */
package com.brasalio.vis_mobile.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DownLoadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = createNotification();
        // From API level Q the foreground type is passed explicitly, and it has to match the type
        // declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
        // onCreate runs once per service instance, so further start requests while the service is
        // running reach onStartCommand and do not start a second batch.
        DownloadManager.get().setContext(getApplicationContext()).startBatchDownload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private Notification createNotification() {
        // Notification channels exist from API level O onward. Creating a channel that already
        // exists has no effect, and its id must match the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "download_channel", "Download Res", NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, "download_channel")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setContentTitle("下载中…")
                .setContentText("正在下载资源")
                .build();
    }
}
