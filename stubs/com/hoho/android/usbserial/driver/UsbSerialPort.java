// Stand-in for usb-serial-for-android's UsbSerialPort (com.hoho.android.usbserial.driver, not
// served): one serial port of an adapter, opened on a UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void close() throws IOException;
}
