// Stand-in for the UVCCamera library's USBMonitor (com.serenegiant.usb, not served). It watches the
// system's USB devices through UsbManager: register() reports each attached device to onAttach and
// follows attach/detach broadcasts; requestPermission() connects a device the app may use
// (onConnect with its control block) and reports onCancel for one it may not. No device is
// attached unless one is (under Robolectric, a test adds it with ShadowUsbManager).
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device: the device and its connection. */
    public static class UsbControlBlock {
        final UsbDevice device;
        final UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        void close() {
            if (connection != null) {
                connection.close();
            }
        }
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final UsbManager usbManager;
    private final Map<String, UsbControlBlock> connected = new HashMap<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttach(device);
                } else {
                    UsbControlBlock block;
                    synchronized (USBMonitor.this) {
                        block = connected.remove(device.getDeviceName());
                    }
                    if (block != null) {
                        listener.onDisconnect(device, block);
                        block.close();
                    }
                    listener.onDettach(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        for (UsbDevice device : new ArrayList<>(usbManager.getDeviceList().values())) {
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** No dialog here: a device the app has permission for is opened, any other is refused. */
    public void requestPermission(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            listener.onCancel(device);
            return;
        }
        UsbControlBlock block = new UsbControlBlock(device, usbManager.openDevice(device));
        UsbControlBlock old;
        synchronized (this) {
            old = connected.put(device.getDeviceName(), block);
        }
        if (old != null) {
            old.close();
        }
        listener.onConnect(device, block, old == null);
    }
}
