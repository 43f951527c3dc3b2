package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ReaderStandIn;

/** USB-OTG: the reader stand-in answers behind a CDC ACM device on the USB host's connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderUsbConnection.class)
public class UsbSerialVposTest {

    /**
     * A two-interface CDC ACM device: a communication-class control interface with one interrupt
     * IN endpoint, and a data interface with 64-byte bulk IN (0x82) and OUT (0x02) endpoints; bit
     * 0x80 of an endpoint address marks IN.
     */
    static UsbDevice cdcAcmReader() {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x03eb, 0x6124, 0, 0, 0, "stand-in", "reader", "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void swipeTradeOverCdcAcm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = cdcAcmReader();
        // The true grants permission for the device, so opening it needs no permission request.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // The try closes the ReaderLink even when an await fails.
        try (ReaderLink link = new ReaderLink()) {
            // Set before openUsb, since every transfer the shadow handles goes through this link.
            ShadowReaderUsbConnection.link = link;
            ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
            MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.USB_OTG_CDC_ACM, callbacks);
            assertTrue(service.pos instanceof UsbSerialVpos);
            service.setUsbSerialDriver(QPOSService.UsbOTGDriver.CDCACM);
            service.openUsb(device);
            ReaderLink.await(callbacks.connected, "connected");
            // line coding set on the control interface
            assertTrue(ShadowReaderUsbConnection.controlRequests.contains(0x20));

            ReaderLink.swipeTrade(service, callbacks);

            service.closeUsb();
            ReaderLink.await(callbacks.disconnected, "disconnected");
        }
    }

    /** A CH34x adapter whose every reply comes with a zero byte in front: the zero is dropped, the reply kept. */
    @Test
    @Config(shadows = {ShadowReaderUsbConnection.class, ShadowReaderUsbConnection.Request.class})
    public void swipeTradeOverCh34xWithAZeroBeforeEachReply() throws Exception {
        // A single vendor-class (0xff) interface with 32-byte bulk endpoints and no control
        // interface, unlike the CDC ACM device.
        UsbInterface data = new UsbInterface(0, 0, "ch34x", 0xff, 0x01, 0x02);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1a86, 0x7523, 0xff, 0, 0, "stand-in", "reader", "1.0",
                new UsbConfiguration[]{config}, "0002", false, false, false, false, false).build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Drops requests left queued by an earlier test, so requestWait fills only the requests
        // this driver queues; this test's config also shadows UsbRequest, so its IN reads go
        // through queue and requestWait.
        ShadowReaderUsbConnection.Request.queued.clear();
        // Every reply is written one byte longer with a zero in front: a 5-byte reply goes out as
        // 00 followed by those 5 bytes.
        try (ReaderLink link = new ReaderLink((in, out) -> new ReaderStandIn(in, new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] zeroFirst = new byte[len + 1];
                System.arraycopy(b, off, zeroFirst, 1, len);
                out.write(zeroFirst);
            }
        }))) {
            ShadowReaderUsbConnection.link = link;
            ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
            MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.USB_OTG_CDC_ACM, callbacks);
            service.setUsbSerialDriver(QPOSService.UsbOTGDriver.CH34XU);
            service.openUsb(device);
            ReaderLink.await(callbacks.connected, "connected");

            ReaderLink.swipeTrade(service, callbacks);

            service.closeUsb();
            ReaderLink.await(callbacks.disconnected, "disconnected");
        }
    }

    @Test
    public void scannerListsTheReaderByItsProductString() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cdcAcmReader(), true);
        // The name comes from the string descriptor request the shadow answers: request type 0x80,
        // request 6, descriptor type 3 in the high byte of value, returned as UTF-16LE.
        assertEquals(Collections.singletonList(ShadowReaderUsbConnection.PRODUCT), new UsbDeviceScanner().listDeviceNames(context));
    }

    @Test
    public void scannerLeavesOutADeviceWhoseStringRequestFails() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cdcAcmReader(), true);
        // Makes that request return -1; the flag is static, so the finally puts it back for later
        // tests.
        ShadowReaderUsbConnection.stringRequestFails = true;
        try {
            assertEquals(Collections.emptyList(), new UsbDeviceScanner().listDeviceNames(context));
        } finally {
            ShadowReaderUsbConnection.stringRequestFails = false;
        }
    }

    /** A firmware image of one block; the reader's reply to it is read together with a byte after it. */
    @Test
    public void firmwareBlockAnsweredWithAByteAfterTheReply() throws Exception {
        byte[] image = ReaderLink.firmwareRecord(0, new byte[4]);
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = cdcAcmReader();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // only the replies to update frames start with 'D'
        try (ReaderLink link = new ReaderLink((in, out) -> new ReaderStandIn(in, new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // For a reply starting with 'D', Arrays.copyOfRange takes one byte past len and
                // pads with zero beyond the end of b: a 10-byte reply filling b goes out as 11
                // bytes ending in 00.
                out.write(Arrays.copyOfRange(b, off, off + len + (b[off] == 'D' ? 1 : 0)));
            }
        }))) {
            ShadowReaderUsbConnection.link = link;
            ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
            MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.USB_OTG_CDC_ACM, callbacks);
            service.setUsbSerialDriver(QPOSService.UsbOTGDriver.CDCACM);
            service.openUsb(device);
            ReaderLink.await(callbacks.connected, "connected");
            service.isUsbUpdat(true);
            // updatePosFirmware must return 0; the outcome arrives separately through the
            // callbacks' updated latch and update field.
            assertEquals(0, service.updatePosFirmware(image, ""));
            ReaderLink.await(callbacks.updated, "firmware result");
            assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, callbacks.update);
            service.closeUsb();
        }
    }
}
