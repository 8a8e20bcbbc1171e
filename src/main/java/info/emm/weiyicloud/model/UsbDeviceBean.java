/*
 * Wraps an Android UsbDevice together with UI selection flags and a video index string, with
 * equality and hashing based on the device alone. getDeviceName reads the device directly, and
 * getVideoName combines the current meeting nickname with the stored index, so both depend on
 * state held outside this bean.
 */
package info.emm.weiyicloud.model;

import android.hardware.usb.UsbDevice;

import app.meeting.MeetingManager;

import java.util.Objects;

public class UsbDeviceBean {
    private UsbDevice device;
    private boolean isSelected;
    private boolean isChecked;
    private String  videoName;
    private String  index;

    /**
     * Leaves device null; getDeviceName would then throw a NullPointerException.
     */
    private UsbDeviceBean() {

    }

    public UsbDeviceBean(UsbDevice device) {
        this.device = device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UsbDeviceBean that = (UsbDeviceBean) o;
        return Objects.equals(device, that.device);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public String getDeviceName() {
        // Prefers the product name and falls back to the system device name when the product name
        // is null.
        return device.getProductName() == null ? device.getDeviceName() : device.getProductName();
    }

    public String getIndex() {
        return index;
    }

    public String getVideoName() {
        // For nickname "nick" and index "2" this gives "nick_2"; before setVideoIndex is called
        // the suffix is "null".
        return MeetingManager.getInstance().getNickName() + "_" + index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(device);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setVideoIndex(String index) {
        this.index = index;
    }
}
