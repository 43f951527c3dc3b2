/*
 * Stand-in for the USB serial driver library's FTDI driver (not on Maven Central). Written from
 * its callers (new FtdiSerialDriver(device), then the port): the chip's vendor requests (reset,
 * modem lines, baud divisor, data format); each bulk packet it sends starts with two status
 * bytes, which reads drop.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class FtdiSerialDriver extends UsbSerialDriver {
    private static final int VENDOR_OUT = 0x40;
    private static final int RESET = 0;
    private static final int MODEM_CTRL = 1;
    private static final int SET_BAUD_RATE = 3;
    private static final int SET_DATA = 4;
    private static final int PORT_A = 1;
    /** Eighths of the divisor, as the chip encodes them. */
    private static final int[] FRACTION = {0, 3, 2, 4, 1, 5, 6, 7};

    public FtdiSerialDriver(UsbDevice device) {
        super(device, new UsbSerialPort.Setup() {
            @Override
            public void onOpen(UsbSerialPort port) throws IOException {
                port.control(VENDOR_OUT, RESET, 0, PORT_A, null);
                port.control(VENDOR_OUT, MODEM_CTRL, 0x0303, PORT_A, null);
            }

            @Override
            public void setLine(UsbSerialPort port, int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                // divisor of the 3 MHz base clock in eighths
                int eighths = (int) ((24000000L + baudRate / 2) / baudRate);
                int code = FRACTION[eighths & 7];
                int value = (eighths >> 3) | ((code & 3) << 14);
                int index = ((code >> 2) << 8) | PORT_A;
                if (eighths == 8) {
                    value = 0; // 3 Mbaud
                } else if (eighths == 12) {
                    value = 1; // 2 Mbaud
                }
                port.control(VENDOR_OUT, SET_BAUD_RATE, value, index, null);
                int stop = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
                port.control(VENDOR_OUT, SET_DATA, dataBits | (parity << 8) | (stop << 11), PORT_A, null);
            }

            @Override
            public int unwrap(byte[] buf, int len, int packetSize) {
                int out = 0;
                for (int start = 0; start < len; start += packetSize) {
                    int end = Math.min(start + packetSize, len);
                    for (int i = start + 2; i < end; i++) {
                        buf[out++] = buf[i];
                    }
                }
                return out;
            }
        });
    }
}
