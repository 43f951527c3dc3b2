/*
 * Stand-in for the USB serial driver library that the OTG transport uses (not on Maven Central).
 * Written from its callers: a driver wraps one attached USB device and offers its serial ports;
 * the transport takes the first.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public abstract class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    protected UsbSerialDriver(UsbDevice device, UsbSerialPort.Setup setup) {
        this.device = device;
        ports.add(new UsbSerialPort(this, setup));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
