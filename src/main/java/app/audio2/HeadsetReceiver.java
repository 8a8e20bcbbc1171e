/*
 * Broadcast receiver that turns headset plug, Bluetooth headset, active-device and outgoing-call
 * broadcasts into route re-evaluations on the AudioRouteManager singleton; it makes no routing
 * decision itself.
 */
package app.audio2;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.meeting.LogHelper;

public class HeadsetReceiver extends BroadcastReceiver {

    private static final String TAG = "b";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        LogHelper.i(TAG, "onReceive action=" + action);
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // A plug broadcast without a state extra still triggers an immediate refresh.
            if (!intent.hasExtra("state")) {
                AudioRouteManager.getInstance().refreshCurrentRoute();
                return;
            }
            int state = intent.getIntExtra("state", -1);
            LogHelper.i(TAG, "HEADSET_PLUG state=" + state);
            // State 0 replays the remembered speaker preference after the shared 300 ms delay,
            // state 1 refreshes at once, and any other value is ignored.
            if (state == 0) {
                AudioRouteManager.getInstance().applyPendingRoute(AudioRouteManager.getDelayMillis());
            } else if (state == 1) {
                AudioRouteManager.getInstance().refreshCurrentRoute();
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            LogHelper.i(TAG, "BT_HEADSET state=" + state);
            if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                // Connecting and disconnecting states are ignored; a disconnect waits 300 ms,
                // during which any newer route request makes this one stale.
                int delayMillis = state == BluetoothProfile.STATE_DISCONNECTED ? AudioRouteManager.getDelayMillis() : 0;
                AudioRouteManager.getInstance().applyPendingRoute(delayMillis);
            }
        } else if ("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED".equals(action) ||
                Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            AudioRouteManager.getInstance().refreshCurrentRoute();
        }
    }
}
