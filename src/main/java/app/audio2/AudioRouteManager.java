/*
 * Singleton that chooses the voice-call output among speaker, wired headset, earpiece and
 * Bluetooth SCO through AudioManager. Public methods record speaker and Bluetooth preferences,
 * increment a shared request counter and post work carrying that value to a worker thread; a task
 * whose value no longer matches the counter returns, so only the latest request takes effect.
 * Route helpers set communication mode, select the device, store a route code (0 speaker, 1 wired,
 * 2 earpiece, 3 Bluetooth) and post it to the listener. init must run first to obtain AudioManager
 * and register HeadsetReceiver.
 */
package app.audio2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.meeting.LogHelper;
import app.meeting.WorkerThread;

import java.util.concurrent.atomic.AtomicInteger;

public class AudioRouteManager {

    /**
     * Listener callbacks go through this main-thread handler, although routing runs on the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile WorkerThread executor = new WorkerThread("AUDIO");
    private static AudioRouteManager instance;
    private EventListener routeListener;
    private AudioManager audioManager;
    private String tag = AudioRouteManager.class.getSimpleName();
    /**
     * Code of the last route applied; its initial 0 is also the speaker code.
     */
    private int routeState = 0;
    private HeadsetReceiver headsetReceiver;
    /**
     * Preferences kept for later re-evaluation: applyPendingRoute and refreshCurrentRoute pass
     * speakerRequested, and applyRouteFor reads bluetoothRequested directly on the worker.
     */
    private boolean speakerRequested = false;
    private boolean bluetoothRequested = false;
    /**
     * Incremented by every request; a posted task whose id no longer matches has been superseded
     * and does nothing.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);
    private Context context;

    /**
     * Maps an explicit route code to a device: unknown codes share the code 2 branch, which uses
     * the earpiece or the speaker when there is none, so code 7 behaves like code 2; code 3 starts
     * SCO without stopping it first.
     */
    private void applyRoute(int route) {
        ensureCommMode();
        switch (route) {
            case 1:
                stopBluetooth();
                routeToWiredHeadset();
                break;
            case 2:
            default:
                stopBluetooth();
                if (hasEarpiece())
                    routeToEarpiece();
                else
                    routeToSpeaker();
                break;
            case 3:
                routeToBluetoothSco();
                break;
            case 0:
                stopBluetooth();
                routeToSpeaker();
                break;
        }
    }

    private void applyRouteRequest(int requestId, int route) {
        // Stale ids and a missing AudioManager, as before init, end the task silently.
        if (requestId != requestCounter.get()) return;
        if (audioManager == null) return;
        try {
            applyRoute(route);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "selectRouteException: " + e.getMessage());
        }
    }

    private void refreshRoute(int requestId, boolean preferSpeaker, boolean preferBluetooth) {
        if (requestId != requestCounter.get()) {
            LogHelper.i(tag, "skip stale audio route request=" + requestId);
            return;
        }
        if (audioManager == null) return;
        try {
            applyRouteFor(preferSpeaker, preferBluetooth);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "refreshAudioRouteException: " + e.getMessage());
        }
    }

    private void adjustVolume(Context context, boolean increase) {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        if (increase) {
            volume++;
        } else {
            volume--;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // A step outside 0 to max is dropped, so lowering from 0 gives -1 and nothing changes.
        if (volume >= 0 && volume <= max)
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Fixed priority order. When the second flag is true, SCO is stopped and the first flag picks
     * the speaker, else a wired headset if present, else the earpiece. Otherwise a wired headset
     * beats the speaker preference, the speaker comes next, Bluetooth only when requested and a
     * headset is connected, and earpiece or speaker last. For example, (true, false) with
     * headphones plugged in selects the headphones.
     */
    private void applyRouteFor(boolean preferSpeaker, boolean preferBluetooth) {
        ensureCommMode();
        if (preferBluetooth ) {
            stopBluetooth();
            if (preferSpeaker) {
                routeToSpeaker();
            } else if (hasWiredHeadset()) {
                routeToWiredHeadset();
            } else {
                routeToEarpiece();
            }
            return;
        }
        if (hasWiredHeadset()) {
            stopBluetooth();
            routeToWiredHeadset();
            return;
        }
        if (preferSpeaker) {
            stopBluetooth();
            routeToSpeaker();
            return;
        }
        if (bluetoothRequested && isBluetoothHeadsetConnected()) {
            routeToBluetoothSco();
            return;
        }
        stopBluetooth();
        if (hasEarpiece()) {
            routeToEarpiece();
        } else {
            routeToSpeaker();
        }
    }

    private void routeToDeviceTypes(int... deviceTypes) {
        // setCommunicationDevice exists only from Android S, so earlier versions rely on the
        // callers' speakerphone and SCO calls alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        try {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Types are tried in argument order and the first output device of a type wins; if
            // none matches, the communication device is cleared. With only a USB headset attached,
            // the first two types find nothing and the USB type is used.
            for (int type: deviceTypes) {
                for (AudioDeviceInfo device: devices) {
                    if (device.getType() == type) {
                        boolean routed = audioManager.setCommunicationDevice(device);
                        LogHelper.i(tag, "setCommunicationDevice type=" + type + " ok=" + routed);
                        return;
                    }
                }
            }
            audioManager.clearCommunicationDevice();
        } catch (Exception e) {
            Log.e(tag, "setCommunicationDeviceException: " + e.getMessage());
        }
    }

    private void resetRoute(int requestId) {
        // Undoes routing: SCO off, communication device cleared, speakerphone off, normal mode and
        // routeState back to 0; the listener is not notified.
        if (requestId != requestCounter.get()) return;
        if (audioManager == null) return;
        try {
            stopBluetooth();
            clearCommunicationDevice();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            routeState = 0;
            LogHelper.i(tag, "changeNormal: audio route reset");
        } catch (Exception e) {
            Log.e(tag, "changeNormalException: " + e.getMessage());
        }
    }

    private void notifyListener(int route) {
        if (routeListener != null)
            routeListener.onRouteChanged(route);
    }

    private void postRouteChanged(int route) {
        // The listener is checked when posting and again on delivery, so one cleared by reset in
        // between is not called.
        if (routeListener == null) return;
        handler.post(() -> notifyListener(route));
    }

    private void clearCommunicationDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                audioManager.clearCommunicationDevice();
            } catch (Exception e) {
                Log.e(tag, "clearCommunicationDeviceException: " + e.getMessage());
            }
        }
    }

    private void ensureCommMode() {
        // Sets the mode only when it differs, so repeated route changes leave it alone.
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * Delay HeadsetReceiver uses after an unplug or Bluetooth disconnect before re-evaluating.
     */
    public static int getDelayMillis() {
        return 300;
    }

    public static AudioRouteManager getInstance() {
        if (instance == null) {
            synchronized (AudioRouteManager.class) {
                instance = new AudioRouteManager();
            }
        }

        return instance;
    }

    private void registerHeadsetReceiver() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // The AudioManager is fetched first, then registration happens only once, so repeated init
        // calls add no second receiver.
        if (headsetReceiver != null)
            return;
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        context.registerReceiver(headsetReceiver, filter);
    }

    private void routeToBluetoothSco() {
        ensureCommMode();
        audioManager.setSpeakerphoneOn(false);
        // Selects the SCO device where supported, then starts SCO and turns it on before recording
        // code 3.
        routeToDeviceTypes(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        routeState = 3;
        LogHelper.i(tag, "routeToBluetoothSco scoOn=" + audioManager.isBluetoothScoOn());
        postRouteChanged(routeState);
    }

    private void routeToEarpiece() {
        ensureCommMode();
        routeToDeviceTypes(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        audioManager.setSpeakerphoneOn(false);
        routeState = 2;
        LogHelper.i(tag, "routeToEarpiece");
        postRouteChanged(routeState);
    }

    private void routeToSpeaker() {
        ensureCommMode();
        routeToDeviceTypes(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        audioManager.setSpeakerphoneOn(true);
        routeState = 0;
        LogHelper.i(tag, "routeToSpeaker speakerOn=" + audioManager.isSpeakerphoneOn());
        postRouteChanged(routeState);
    }

    private void routeToWiredHeadset() {
        ensureCommMode();
        routeToDeviceTypes(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
        audioManager.setSpeakerphoneOn(false);
        routeState = 1;
        LogHelper.i(tag, "routeToWiredHeadset");
        postRouteChanged(routeState);
    }

    /**
     * Both branches turn SCO off and stop it; the check only decides whether the stop is logged.
     */
    private void stopBluetooth() {
        try {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                LogHelper.i(tag, "stopBluetoothSco");
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (Exception e) {
            Log.e(tag, "stopBluetoothScoException: " + e.getMessage());
        }
    }

    public void setVolumeDefault(Context context) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Sets 70 percent of the maximum, truncated: a maximum of 7 gives 4.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) (maxVolume * 0.7), AudioManager.FLAG_SHOW_UI);
    }

    public void setRouteListener(EventListener listener) {
        this.routeListener = listener;
    }

    public void requestRoute(boolean preferSpeaker, boolean preferBluetooth, int delayMillis) {
        // A later request made before delayMillis elapses bumps the counter, so this one is
        // skipped when it runs.
        int requestId = requestCounter.incrementAndGet();
        executor.postDelayed(() -> refreshRoute(requestId, preferSpeaker, preferBluetooth), delayMillis);
    }

    public boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // True only with an enabled adapter whose headset profile is connected.
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public void reset() {
        // Listener and preferences are cleared at once on the caller's thread; the new id also
        // cancels any request still waiting on the worker.
        routeListener = null;
        speakerRequested = false;
        bluetoothRequested = false;
        int requestId = requestCounter.incrementAndGet();
        executor.post(() -> resetRoute(requestId));
    }

    public void init(Context context) {
        // Keeps the application context, which outlives the caller's context, for registration and
        // system services.
        this.context = context.getApplicationContext();
        registerHeadsetReceiver();
    }

    public void changeRoute(boolean speakerMode, boolean bluetoothMode) {
        requestRoute(speakerMode, bluetoothMode, 0);
    }

    public void enableBluetoothMode() {
        speakerRequested = false;
        // changeRoute(false, false) reaches the Bluetooth branch of applyRouteFor only when no
        // wired headset is present and a headset is connected; otherwise it falls to earpiece or
        // speaker.
        bluetoothRequested = true;
        changeRoute(false, false);
    }

    public void decreaseVolume(Context context) {
        adjustVolume(context, false);
    }

    public void disableRoute() {
        speakerRequested = false;
        bluetoothRequested = false;
        changeRoute(false, false);
    }

    public void increaseVolume(Context context) {
        adjustVolume(context, true);
    }

    public void routeSpeakerAuto() {
        // Speaker unless a wired headset is plugged in, which takes priority in applyRouteFor.
        speakerRequested = true;
        bluetoothRequested = false;
        changeRoute(true, false);
    }

    public void applyPendingRoute(int delayMillis) {
        // Replays the remembered speaker choice; bluetoothRequested is still honoured inside
        // applyRouteFor.
        requestRoute(speakerRequested, false, delayMillis);
    }

    public void setRoute(int intents) {
        // Sets the preferences a later refresh will replay, then posts the code to applyRoute,
        // which skips applyRouteFor's priorities: code 0 gives the speaker even with headphones
        // plugged in.
        switch (intents) {
            case 2:
                speakerRequested = false;
                bluetoothRequested = false;
                break;
            case 0:
                speakerRequested = true;
                bluetoothRequested = false;
                break;
            case 1:
                speakerRequested = false;
                bluetoothRequested = false;
                break;
            case 3:
                speakerRequested = false;
                bluetoothRequested = true;
                break;
            default:
                speakerRequested = false;
                bluetoothRequested = false;
        }
        int requestId = requestCounter.incrementAndGet();
        executor.post(() -> applyRouteRequest(requestId, intents));
    }

    public void switchToEarpiece() {
        speakerRequested = false;
        bluetoothRequested = false;
        // The true second flag stops SCO and picks a wired headset if present, else the earpiece.
        changeRoute(false, true);
    }

    public void switchToSpeaker() {
        speakerRequested = true;
        bluetoothRequested = false;
        // Both flags true reach the first branch of applyRouteFor, so the speaker wins even over a
        // wired headset.
        changeRoute(true, true);
    }

    public void refreshCurrentRoute() {
        requestRoute(speakerRequested, false, 0);
    }

    public int getRoute() {
        return routeState;
    }

    public boolean hasEarpiece() {
        // The output device list needs Android M, so an earpiece is assumed before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo adi: devices) {
                if (adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public boolean hasWiredHeadset() {
        if (audioManager == null) return false;
        // Wired headsets, wired headphones and USB headsets all count; before M the
        // isWiredHeadsetOn flag decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device: devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        } else {
            return audioManager.isWiredHeadsetOn();
        }
    }

    /**
     * Receives the route code on the main thread after each route helper runs.
     */
    public interface EventListener {
        void onRouteChanged(int route);
    }
}
