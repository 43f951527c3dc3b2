/*
 * Stand-in for the USB serial driver library's CP210x driver (not on Maven Central). Written from
 * its callers (new Cp21xxDriver(device), then the port): the chip's vendor requests to enable the
 * interface, raise DTR/RTS, and set baud rate and line control.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class Cp21xxDriver extends UsbSerialDriver {
    private static final int VENDOR_OUT = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_MHS = 0x07;
    private static final int SET_BAUDRATE = 0x1E;

    public Cp21xxDriver(UsbDevice device) {
        super(device, new UsbSerialPort.Setup() {
            @Override
            public void onOpen(UsbSerialPort port) throws IOException {
                port.control(VENDOR_OUT, IFC_ENABLE, 1, 0, null);
                port.control(VENDOR_OUT, SET_MHS, 0x0303, 0, null);
            }

            @Override
            public void setLine(UsbSerialPort port, int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                port.control(VENDOR_OUT, SET_BAUDRATE, 0, 0, new byte[]{(byte) baudRate, (byte) (baudRate >> 8),
                        (byte) (baudRate >> 16), (byte) (baudRate >> 24)});
                int stop = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
                port.control(VENDOR_OUT, SET_LINE_CTL, stop | (parity << 4) | (dataBits << 8), 0, null);
            }

            @Override
            public void onClose(UsbSerialPort port) {
                try {
                    port.control(VENDOR_OUT, IFC_ENABLE, 0, 0, null);
                } catch (IOException e) {
                    // the link is going down anyway
                }
            }
        });
    }
}
