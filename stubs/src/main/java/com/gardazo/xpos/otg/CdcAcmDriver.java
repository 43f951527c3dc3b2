/*
 * Stand-in for the USB serial driver library's CDC ACM driver (not on Maven Central). Written from
 * its callers (new CdcAcmDriver(device), then the port): USB communications-class requests, line
 * coding and control lines on the control interface, bytes on the data interface.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class CdcAcmDriver extends UsbSerialDriver {
    private static final int CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    public CdcAcmDriver(UsbDevice device) {
        super(device, new UsbSerialPort.Setup() {
            @Override
            public int dataInterface(UsbSerialPort port) {
                return find(device, UsbConstants.USB_CLASS_CDC_DATA, device.getInterfaceCount() - 1);
            }

            @Override
            public void onOpen(UsbSerialPort port) throws IOException {
                // DTR and RTS up: many readers only send once the host says it is there.
                port.control(CLASS_OUT, SET_CONTROL_LINE_STATE, 0x03, control(device), null);
            }

            @Override
            public void setLine(UsbSerialPort port, int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                port.control(CLASS_OUT, SET_LINE_CODING, 0, control(device), lineCoding(baudRate, dataBits, stopBits, parity));
            }
        });
    }

    private static int control(UsbDevice device) {
        return device.getInterface(find(device, UsbConstants.USB_CLASS_COMM, 0)).getId();
    }

    private static int find(UsbDevice device, int usbClass, int otherwise) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == usbClass) {
                return i;
            }
        }
        return otherwise;
    }

    /** The 7-byte line coding: rate (little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits. */
    static byte[] lineCoding(int baudRate, int dataBits, int stopBits, int parity) {
        int stop = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        return new byte[]{(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stop, (byte) parity, (byte) dataBits};
    }
}
