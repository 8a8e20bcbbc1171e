package info.emm.weiyicloud.sdk.interfaces;

import com.serenegiant.usb.USBMonitor;

/**
 * <pre>
 *     desc   : 设备监听
 * </pre>
 */
public interface DeviceConnectListener extends USBMonitor.OnDeviceConnectListener {
}
