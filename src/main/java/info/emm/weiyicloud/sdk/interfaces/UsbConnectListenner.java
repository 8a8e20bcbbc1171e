/*
 * Callbacks fired when a USB device is attached or detached.
 */
package info.emm.weiyicloud.sdk.interfaces;

import android.hardware.usb.UsbDevice;

/**
 * <pre>
 *     desc   : usb设备插拔回调
 * </pre>
 */
public interface UsbConnectListenner {
    void onConnect(UsbDevice device);
    void onDetach(UsbDevice device);
}
