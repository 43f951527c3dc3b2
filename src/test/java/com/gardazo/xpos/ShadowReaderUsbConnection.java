package com.gardazo.xpos;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A USB device connection whose device is the reader stand-in: bulk OUT transfers go to the
 * reader, bulk IN transfers return its replies, control requests are recorded and accepted; a
 * request for a string descriptor gets the reader's product name (UTF-16LE, as USB gives it).
 * Queued IN requests ({@link Request}) are completed by requestWait with the reader's replies.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection {
    public static volatile ReaderLink link;
    static final List<Integer> controlRequests = new ArrayList<>();
    static final String PRODUCT = "QPOS reader";
    /** When set, the string descriptor request fails (the transfer returns -1), as on a timeout. */
    static volatile boolean stringRequestFails;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (controlRequests) {
            controlRequests.add(request);
        }
        if (requestType == 0x80 && request == 6 && (value >> 8) == 3) {
            if (stringRequestFails) {
                return -1;
            }
            byte[] name = PRODUCT.getBytes(StandardCharsets.UTF_16LE);
            buffer[0] = (byte) (name.length + 2);
            buffer[1] = 3;
            System.arraycopy(name, 0, buffer, 2, name.length);
            return name.length + 2;
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            try {
                link.toReader.write(buffer, offset, length);
                link.toReader.flush();
                return length;
            } catch (IOException e) {
                return -1;
            }
        }
        return link.read(buffer, offset, length, timeout);
    }

    /** The oldest queued IN request filled with the reader's bytes (at most its length), or null if none came. */
    @Implementation
    protected UsbRequest requestWait() {
        Request r = Request.queued.poll();
        if (r == null) {
            return null;
        }
        byte[] b = new byte[r.length];
        int n = link.read(b, 0, b.length, 100);
        if (n <= 0) {
            Request.queued.addFirst(r);
            return null;
        }
        System.arraycopy(b, 0, r.buffer.array(), 0, n);
        r.buffer.position(n);
        return r.real;
    }

    @Implementation
    protected void close() {
    }

    /** An IN request: queue leaves it for requestWait to complete. */
    @Implements(UsbRequest.class)
    public static class Request {
        static final ConcurrentLinkedDeque<Request> queued = new ConcurrentLinkedDeque<>();
        @RealObject
        UsbRequest real;
        ByteBuffer buffer;
        int length;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            this.buffer = buffer;
            this.length = length;
            queued.add(this);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }
}
