/*
 * Runs a foreground service while screen capture is active on Android Q and later, and hands
 * control back through a callback once the service is in the foreground. Callers use the static
 * start and stop methods. start either runs the callback at once (before Q, or when already
 * running) or stores it in pendingStartCallback and launches the service. On create or start,
 * startForegroundCapture shows the notification, sets isRunning and posts the stored callback to
 * the main thread. The static fields are shared by every call and instance, and onDestroy resets
 * both.
 */
package info.emm.weiyicloud.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import info.emm.weiyicloud.WySdk;
import info.emm.weiyicloud.meeting.R;
import info.emm.weiyicloud.vismed.VISMeeting;

public class ScreenCaptureService extends Service {
    /**
     * Lets start callbacks on Q and later run on the main thread even when start is called from
     * another thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Marked volatile because start may read it off the main thread while lifecycle methods write
     * it.
     */
    private static volatile boolean isRunning = false;
    /**
     * Held until startForegroundCapture runs; a second start before then replaces it, so only the
     * last callback runs.
     */
    private static Runnable pendingStartCallback;
    
    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "screen_capture",
                    getString(R.string.screen_capture_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Silences the channel so the ongoing notification makes no sound.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "screen_capture");
        } else {
            builder = new Notification.Builder(this);
        }

        Intent intent = new Intent(getApplicationContext(), VISMeeting.class);
        intent.setAction(Intent.ACTION_MAIN);// 设置为主Activity
        intent.addCategory(Intent.CATEGORY_LAUNCHER); // 设置为启动activity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); //启动模式
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; tapping the notification
        // reopens the meeting activity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return builder.setContentTitle(getString(R.string.screen_capture_notification_title))
                .setContentText(getString(R.string.screen_capture_notification_text))
                .setSmallIcon(WySdk.getInstance().getNotificationIcon())
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    public static void stop(Context context) {
        // Below Q the service is never started, so there is nothing to stop.
        if (!isQOrLater()) {
            return;
        }
        // Clearing this first keeps a callback from a start still in flight from firing after
        // stop.
        pendingStartCallback = null;
        isRunning = false;
        context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), ScreenCaptureService.class));
    }

    public static void start(Context context, Runnable callback) {
        if (!isQOrLater()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        if (isRunning) {
            if (callback != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback.run();
                } else {
                    mainHandler.post(callback);
                }
            }
        } else {
            // Stored, not run, because capture has to wait until the service has called
            // startForeground.
            pendingStartCallback = callback;
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, ScreenCaptureService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent);
            } else {
                appContext.startService(intent);
            }
        }
    }

    private void startForegroundCapture() {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 the media-projection type has to be given for screen capture; 2 is the
            // notification id.
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(2, notification);
        }

        isRunning = true;

        // Read then cleared so the same callback is never posted twice.
        Runnable callback = pendingStartCallback;
        pendingStartCallback = null;
        
        if (callback != null) {
            mainHandler.post(callback);
        }
    }
    
    static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /*
    * 以下为系统类函数重写
    * */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundCapture();
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        pendingStartCallback = null;
        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate normally goes foreground; this catches a start command arriving after isRunning
        // was cleared while this instance still lives.
        if (!isRunning) {
            startForegroundCapture();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
	}
}
