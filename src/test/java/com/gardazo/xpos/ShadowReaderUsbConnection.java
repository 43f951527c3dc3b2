package com.gardazo.xpos;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A USB device connection whose device is the reader stand-in: bulk OUT transfers go to the
 * reader, bulk IN transfers return its replies, control requests are recorded and accepted.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection {
    static volatile ReaderLink link;
    static final List<Integer> controlRequests = new ArrayList<>();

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

    @Implementation
    protected void close() {
    }
}
