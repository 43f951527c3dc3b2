/*
 * Stand-in for the USB serial driver library's port (not on Maven Central). Written from its
 * callers: open on a device connection, set the line (baud, data bits, stop bits, parity), write
 * with a timeout, close; SerialInputOutputManager reads. Bytes go over the interface's bulk
 * endpoints; each chip's own control requests come from its driver's Setup.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

    /** The chip-specific part of a port: control requests on open, line setting and reads. */
    interface Setup {
        /** Index of the interface that holds the bulk endpoints. */
        default int dataInterface(UsbSerialPort port) {
            return 0;
        }

        default void onOpen(UsbSerialPort port) throws IOException {
        }

        void setLine(UsbSerialPort port, int baudRate, int dataBits, int stopBits, int parity) throws IOException;

        /** Turns the bytes of one bulk read into data bytes in place; returns their count. */
        default int unwrap(byte[] buf, int len, int packetSize) {
            return len;
        }

        default void onClose(UsbSerialPort port) {
        }
    }

    private final UsbSerialDriver driver;
    private final Setup setup;
    UsbDeviceConnection connection;
    UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbSerialDriver driver, Setup setup) {
        this.driver = driver;
        this.setup = setup;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("already open");
        }
        this.connection = connection;
        dataInterface = driver.getDevice().getInterface(setup.dataInterface(this));
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("could not claim interface " + dataInterface.getId());
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = dataInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = ep;
            } else {
                writeEndpoint = ep;
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("no bulk endpoints");
        }
        setup.onOpen(this);
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        setup.setLine(this, baudRate, dataBits, stopBits, parity);
    }

    /** Bytes read into dest within the timeout, 0 if none came; throws once the port is closed. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("port closed");
        }
        int n = c.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return n <= 0 ? 0 : setup.unwrap(dest, n, readEndpoint.getMaxPacketSize());
    }

    /** Sends src in packets of the endpoint's size; returns the bytes sent, -1 on a failed transfer. */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("port closed");
        }
        int packet = Math.max(1, writeEndpoint.getMaxPacketSize());
        int offset = 0;
        while (offset < src.length) {
            int len = Math.min(packet, src.length - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(src, offset, chunk, 0, len);
            int n = c.bulkTransfer(writeEndpoint, chunk, len, timeoutMillis);
            if (n < 0) {
                return -1;
            }
            offset += n;
        }
        return offset;
    }

    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("already closed");
        }
        setup.onClose(this);
        c.releaseInterface(dataInterface);
        c.close();
        connection = null;
    }

    /** A control request on endpoint 0; throws when the device refuses it. */
    void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        int len = data == null ? 0 : data.length;
        int n = connection.controlTransfer(requestType, request, value, index, data, len, 5000);
        if (n < 0) {
            throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
        }
    }
}
