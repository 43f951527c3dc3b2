/*
 * Stand-in for the USB serial driver library's CH340 driver (not on Maven Central). Written from
 * its callers (new Ch340Driver(device), then the port): the chip's vendor start-up requests, then
 * the line (baud prescaler and divisor, data format) and the DTR/RTS lines.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class Ch340Driver extends UsbSerialDriver {
    private static final int VENDOR_OUT = 0x40;
    private static final int VENDOR_IN = 0xC0;

    public Ch340Driver(UsbDevice device) {
        super(device, new UsbSerialPort.Setup() {
            @Override
            public void onOpen(UsbSerialPort port) throws IOException {
                byte[] b = new byte[2];
                // start-up sequence: version, serial registers, line control, modem lines
                port.control(VENDOR_OUT, 0xa1, 0, 0, null);
                port.control(VENDOR_IN, 0x5f, 0, 0, b);
                port.control(VENDOR_OUT, 0x9a, 0x1312, 0xd982, null);
                port.control(VENDOR_OUT, 0x9a, 0x0f2c, 0x0004, null);
                port.control(VENDOR_IN, 0x95, 0x2518, 0, b);
                port.control(VENDOR_OUT, 0x9a, 0x2727, 0, null);
                port.control(VENDOR_OUT, 0xa4, 0xff, 0, null);
            }

            @Override
            public void setLine(UsbSerialPort port, int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                int lcr = 0xC0 | (Math.min(Math.max(dataBits, 5), 8) - 5);
                if (stopBits == 2) {
                    lcr |= 0x04;
                }
                if (parity >= 1 && parity <= 4) {
                    lcr |= 0x08 | ((parity - 1) << 4);
                }
                // the chip counts a 12 MHz clock scaled down by 8 for each prescaler step
                long factor = 1532620800L / baudRate;
                int prescaler = 3;
                while (factor > 0xfff0 && prescaler > 0) {
                    factor >>= 3;
                    prescaler--;
                }
                int index = (int) ((0x10000 - factor) & 0xff00) | prescaler | 0x88;
                port.control(VENDOR_OUT, 0xa1, (lcr << 8) | 0x9c, index, null);
                port.control(VENDOR_OUT, 0xa4, ~0x60 & 0xffff, 0, null);
            }
        });
    }
}
