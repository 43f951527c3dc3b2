/*
 * Stand-in for the USB serial driver library's PL2303 driver (not on Maven Central). Written from
 * its callers (new ProlificDriver(device), then the port): the chip's vendor start-up requests,
 * then line coding and control lines as on a communications-class device.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class ProlificDriver extends UsbSerialDriver {
    private static final int VENDOR_OUT = 0x40;
    private static final int VENDOR_IN = 0xC0;
    private static final int VENDOR_REQUEST = 0x01;

    public ProlificDriver(UsbDevice device) {
        super(device, new UsbSerialPort.Setup() {
            @Override
            public void onOpen(UsbSerialPort port) throws IOException {
                byte[] b = new byte[1];
                // start-up handshake: register reads and writes in the chip's order
                port.control(VENDOR_IN, VENDOR_REQUEST, 0x8484, 0, b);
                port.control(VENDOR_OUT, VENDOR_REQUEST, 0x0404, 0, null);
                port.control(VENDOR_IN, VENDOR_REQUEST, 0x8484, 0, b);
                port.control(VENDOR_IN, VENDOR_REQUEST, 0x8383, 0, b);
                port.control(VENDOR_IN, VENDOR_REQUEST, 0x8484, 0, b);
                port.control(VENDOR_OUT, VENDOR_REQUEST, 0x0404, 1, null);
                port.control(VENDOR_IN, VENDOR_REQUEST, 0x8484, 0, b);
                port.control(VENDOR_IN, VENDOR_REQUEST, 0x8383, 0, b);
                port.control(VENDOR_OUT, VENDOR_REQUEST, 0, 1, null);
                port.control(VENDOR_OUT, VENDOR_REQUEST, 1, 0, null);
                port.control(VENDOR_OUT, VENDOR_REQUEST, 2, 0x44, null);
                port.control(0x21, 0x22, 0x03, 0, null);
            }

            @Override
            public void setLine(UsbSerialPort port, int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                port.control(0x21, 0x20, 0, 0, CdcAcmDriver.lineCoding(baudRate, dataBits, stopBits, parity));
            }
        });
    }
}
