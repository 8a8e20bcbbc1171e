/*
 * Shows a status bar overlay with the network type at the left, a 12-hour clock with a 上午/下午
 * marker in the centre, and the battery percentage plus an icon at the right. Nothing is monitored
 * until setActive(true). That call fetches system services, registers a network callback and a
 * broadcast receiver, and starts a 30-second clock refresh on the main looper; setActive(false)
 * removes them again. The update methods write the shared fields networkLabel, batteryLevel and
 * charging and push them to the child views. The two inner views read those fields when they
 * measure and draw.
 */
package info.emm.weiyicloud.meetingui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.emm.weiyicloud.meeting.R;

import java.util.Calendar;

public class MuHarmonyStatusBar extends FrameLayout {
    /**
     * The receiver's ACTION_TIME_TICK, sent each minute, also refreshes the clock, so this repeat
     * is a second source of clock updates.
     */
    private static final long TICK_INTERVAL_MS = 30000L;

    /**
     * Bound to the main looper so that network callbacks, which arrive off the main thread, can be
     * re-posted here before they touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView timeView;
    private final TextView batteryText;
    private final BatteryIconView batteryIcon;
    private final NetworkTypeView networkView;

    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver statusReceiver;

    /**
     * Tracks the requested state so that start and stop run only on a real change, which keeps the
     * callback and receiver from being registered twice.
     */
    private boolean active;
    private String networkLabel = "";
    /**
     * Stays -1 (unknown) until the first battery broadcast arrives.
     */
    private int batteryLevel = -1;
    private boolean charging;

    /**
     * Reschedules itself after each run. stop() is the only place that removes it, so without
     * stop() it keeps running while this view exists.
     */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateTime();
            handler.postDelayed(this, TICK_INTERVAL_MS);
        }
    };

    public MuHarmonyStatusBar(Context context) {
        this(context, null);
    }

    /**
     * Builds the three child groups only. No services are touched here, so a bar that is never
     * activated registers nothing.
     */
    public MuHarmonyStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
        setPadding(dpToPixels(16), 0, dpToPixels(16), 0);

        networkView = new NetworkTypeView(context);
        // All three groups overlap in the FrameLayout and are separated only by gravity: start,
        // centre and end.
        addView(networkView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START));

        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(12);
        timeView.setGravity(Gravity.CENTER);
        addView(timeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        LinearLayout rightLayout = new LinearLayout(context);
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL);

        batteryText = new TextView(context);
        batteryText.setTextColor(Color.WHITE);
        batteryText.setTextSize(11);
        rightLayout.addView(batteryText);

        batteryIcon = new BatteryIconView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPixels(22), dpToPixels(11));
        iconParams.leftMargin = dpToPixels(4);
        rightLayout.addView(batteryIcon, iconParams);

        addView(rightLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.END));
    }

    /**
     * Repeated calls with the same value are ignored, so callers can call this on every visibility
     * change.
     */
    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            start();
        } else {
            stop();
        }
    }

    /**
     * The services must be fetched before registerNetworkListener, which returns early when
     * connectivityManager is null. Registrations use the application context, and stop()
     * unregisters from that same context.
     */
    private void start() {
        Context appContext = getContext().getApplicationContext();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        registerNetworkListener();
        registerStatusReceiver();
        updateTime();
        updateNetworkType();
        // The first repeat is delayed by one interval because updateTime was just called directly.
        handler.postDelayed(timeUpdater, TICK_INTERVAL_MS);
    }

    /**
     * The pending clock update is removed first so that no tick runs after deactivation.
     * Unregister failures, for example on something that was never registered, are swallowed.
     */
    private void stop() {
        handler.removeCallbacks(timeUpdater);
        Context appContext = getContext().getApplicationContext();
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        // Cleared even when unregistering failed, so a later start() creates and registers a fresh
        // callback.
        networkCallback = null;
        if (statusReceiver != null) {
            try {
                appContext.unregisterReceiver(statusReceiver);
            } catch (Exception ignored) {
            }
            statusReceiver = null;
        }
    }

    private void registerNetworkListener() {
        if (connectivityManager == null) {
            return;
        }
        // Every callback event only re-posts updateNetworkType to the main handler; the callback's
        // own arguments are not used.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(MuHarmonyStatusBar.this::updateNetworkType);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                handler.post(MuHarmonyStatusBar.this::updateNetworkType);
            }

            @Override
            public void onLost(Network network) {
                handler.post(MuHarmonyStatusBar.this::updateNetworkType);
            }
        };
        try {
            // The request adds no criteria of its own. If registration throws, the callback is
            // dropped so that stop() skips unregistering it.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        } catch (RuntimeException e) {
            networkCallback = null;
        }
    }

    private void registerStatusReceiver() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away. Any action other than battery or Wi-Fi falls to the clock,
        // which covers the three time actions in the filter.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    updateBattery(intent);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    updateNetworkType();
                } else {
                    updateTime();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        Context appContext = getContext().getApplicationContext();
        try {
            // From API 33 the receiver is registered with the not-exported flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(statusReceiver, filter);
            }
        } catch (Exception ignored) {
            // Nulled on failure so that stop() does not try to unregister it.
            statusReceiver = null;
        }
    }

    /**
     * Calendar.HOUR runs 0–11, and 0 is shown as 12. For example, 00:05 shows "上午 12:05" and 13:07
     * shows "下午 1:07". Minutes are zero-padded; hours are not.
     */
    private void updateTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        String amPm = calendar.get(Calendar.AM_PM) == Calendar.AM ? "上午" : "下午";
        String minute = String.format("%02d", calendar.get(Calendar.MINUTE));
        timeView.setText(amPm + " " + hour + ":" + minute);
    }

    /**
     * The level is scaled to a percentage. For example, level 45 with scale 50 gives
     * round(90.0)=90. A missing level or a non-positive scale gives -1, which shows blank text and
     * an empty icon. BATTERY_STATUS_FULL also counts as charging.
     */
    private void updateBattery(Intent intent) {
        if (intent == null) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        batteryLevel = scale > 0 && level >= 0 ? Math.round(level * 100f / scale) : -1;
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        batteryText.setText(batteryLevel >= 0 ? batteryLevel + "%" : "");
        batteryIcon.setBattery(Math.max(batteryLevel, 0), charging);
    }

    /**
     * Wi-Fi takes priority over cellular. For cellular, the data network type is tried first on
     * API 24+, with a fallback to getNetworkType. A SecurityException leaves the type unknown, and
     * the label becomes empty. Only 5G and 4G get labels; every other type clears the label.
     */
    private void updateNetworkType() {
        if (isWifiConnected()) {
            networkLabel = "WI-FI";
        } else {
            int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            if (telephonyManager != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        networkType = telephonyManager.getDataNetworkType();
                    }
                    if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        networkType = telephonyManager.getNetworkType();
                    }
                } catch (SecurityException ignored) {
                }
            }
            // 19 is the hidden LTE carrier-aggregation network type
            if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                networkLabel = "5G";
            } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE
                    || networkType == 19) {
                networkLabel = "4G";
            } else {
                networkLabel = "";
            }
        }
        // requestLayout is needed as well as invalidate, because NetworkTypeView's width comes
        // from the label text.
        networkView.invalidate();
        networkView.requestLayout();
    }

    /**
     * Three checks are tried in order: the legacy TYPE_WIFI NetworkInfo, then any network with
     * Wi-Fi transport, then the WifiManager connection info. A caught failure in one check falls
     * through to the next.
     */
    private boolean isWifiConnected() {
        if (connectivityManager != null) {
            try {
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
            try {
                Network[] networks = connectivityManager.getAllNetworks();
                if (networks != null) {
                    for (Network network : networks) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return true;
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }

        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Counts as connected if the network id is set or the supplicant handshake reports
            // COMPLETED.
            return wifiInfo != null
                    && (wifiInfo.getNetworkId() != -1
                    || wifiInfo.getSupplicantState() == SupplicantState.COMPLETED);
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private int dpToPixels(int dp) {
        // Rounds to the nearest pixel. For example, at density 2.75, 22dp gives 60.5+0.5 → 61 and
        // 11dp gives 30.25+0.5 → 30.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Unrounded, for sub-pixel values such as the fill's 1.5dp corner radius.
     */
    private float dpToPixelsF(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Draws a rounded fill bar for the level, then stretches the outline bitmap over it.
     */
    private final class BatteryIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap icon;
        private int level;
        private boolean charging;

        BatteryIconView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
        }

        /**
         * The level is clamped to 0–100. The bitmap is decoded only on the first call or when the
         * charging state flips. The fill turns green while charging and is white otherwise.
         */
        void setBattery(int level, boolean charging) {
            this.level = Math.max(0, Math.min(100, level));
            paint.setColor(charging ? 0xFF30D158 : Color.WHITE);
            if (icon == null || this.charging != charging) {
                this.charging = charging;
                icon = BitmapFactory.decodeResource(getResources(),
                        charging ? R.drawable.mu_bat_charging : R.drawable.mu_bat_normal);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            // The fill spans 5%–85% of the width and 5/46–41/46 of the height. For example, at
            // width 60 and level 50, innerLeft is 3, the full right edge is 51, and innerRight is
            // 3+48*0.5=27.
            float innerLeft = width * 5f / 100f;
            float innerTop = height * 5f / 46f;
            float innerRight = innerLeft + ((width * 85f / 100f) - innerLeft) * level / 100f;
            float innerBottom = height * 41f / 46f;
            // At level 0 the two edges meet, and no bar is drawn.
            if (innerRight > innerLeft) {
                canvas.drawRoundRect(innerLeft, innerTop, innerRight, innerBottom,
                        dpToPixelsF(1.5f), dpToPixelsF(1.5f), paint);
            }
            if (icon != null) {
                // Drawn after the fill so that the outline sits on top of the bar.
                canvas.drawBitmap(icon, null, new RectF(0, 0, width, height), null);
            }
        }
    }

    private final class NetworkTypeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        NetworkTypeView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setTextSize(dpToPixels(12));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An empty label measures as zero width, so the view collapses and takes no space.
            float width = networkLabel == null || networkLabel.isEmpty()
                    ? 0
                    : paint.measureText(networkLabel);
            // Only the spec's size is used, not its mode. A size of 0 falls back to 18dp.
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (height <= 0) {
                height = dpToPixels(18);
            }
            setMeasuredDimension((int) Math.ceil(width), height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (networkLabel == null || networkLabel.isEmpty()) {
                return;
            }
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Centres the text vertically, since ascent is negative. For example, height 40,
            // ascent -30 and descent 8 give a baseline of 20+11=31.
            float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(networkLabel, 0, baseline, paint);
        }
    }
}
