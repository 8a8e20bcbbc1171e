// Stand-in for usb-serial-for-android's UsbSerialProber (com.hoho.android.usbserial.driver, not
// served). It lists the serial adapters among the system's attached USB devices (UsbManager): this
// stand-in knows the WCH CH34x family (vendor 0x1A86), one port each. A port writes through the
// connection's bulk OUT endpoint. No device is attached unless one is (under Robolectric, a test
// adds it with ShadowUsbManager and reads what was written from ShadowUsbDeviceConnection).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {
    private static final int VENDOR_WCH = 0x1A86;

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_WCH) {
                drivers.add(new Driver(device));
            }
        }
        return drivers;
    }

    static class Driver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports;

        Driver(UsbDevice device) {
            this.device = device;
            this.ports = Collections.<UsbSerialPort>singletonList(new Port(device));
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }
    }

    static class Port implements UsbSerialPort {
        private final UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbEndpoint out;
        int baudRate, dataBits, stopBits, parity;

        Port(UsbDevice device) {
            this.device = device;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT
                            && connection.claimInterface(intf, true)) {
                        this.connection = connection;
                        this.out = ep;
                        return;
                    }
                }
            }
            throw new IOException("no bulk OUT endpoint to claim on " + device.getDeviceName());
        }

        @Override
        public synchronized void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
            this.baudRate = baudRate;
            this.dataBits = dataBits;
            this.stopBits = stopBits;
            this.parity = parity;
        }

        @Override
        public synchronized void write(byte[] src, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("port not open");
            }
            int n = connection.bulkTransfer(out, src, src.length, timeout);
            if (n < src.length) {
                throw new IOException("wrote " + n + " of " + src.length + " bytes");
            }
        }

        @Override
        public synchronized void close() {
            if (connection != null) {
                connection.close();
                connection = null;
                out = null;
            }
        }
    }
}
