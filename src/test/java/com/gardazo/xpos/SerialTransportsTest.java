package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import android_serialport_api.SerialPort;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;
import standin.SpDaemonStandIn;

/**
 * The transports on a serial device file (USB CDC /dev/ttyACM0, the K7 pin-pad UART, the UART the
 * port daemon lends): the port stand-in opens one end of a socat pseudo-terminal pair, the reader
 * stand-in answers on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialTransportsTest {
    private static Process socat;
    /** Whether the reader's replies to update frames go out with one more byte after them. */
    private static volatile boolean byteAfterUpdateReply;
    /** Whether each of the reader's replies goes out with a zero byte in front of it. */
    private static volatile boolean zeroBeforeReply;

    @BeforeClass
    public static void linkReader() throws Exception {
        File dir = Files.createTempDirectory("tty").toFile();
        File port = new File(dir, "port");
        File reader = new File(dir, "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + reader)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(port.exists() && reader.exists()); i++) {
            Thread.sleep(50);
        }
        Thread standIn = new Thread(new ReaderStandIn(new FileInputStream(reader), new FilterOutputStream(new FileOutputStream(reader)) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] reply = Arrays.copyOfRange(b, off, off + len + (byteAfterUpdateReply && b[off] == 'D' ? 1 : 0));
                if (zeroBeforeReply) {
                    byte[] zeroFirst = new byte[reply.length + 1];
                    System.arraycopy(reply, 0, zeroFirst, 1, reply.length);
                    reply = zeroFirst;
                }
                out.write(reply);
            }
        }));
        standIn.setDaemon(true);
        standIn.start();
        System.setProperty("serialport.path", port.getPath());
    }

    @AfterClass
    public static void unlink() {
        System.clearProperty("serialport.path");
        socat.destroy();
    }

    @Test
    public void usb() throws Exception {
        ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
        MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.USB, callbacks);
        assertTrue(service.pos instanceof VPosUsbDevice);
        service.openUsb();
        ReaderLink.await(callbacks.connected, "connected");
        ReaderLink.swipeTrade(service, callbacks);
        service.closeUsb();
        ReaderLink.await(callbacks.disconnected, "disconnected");
    }

    /** A firmware image of one block over USB; the reader's reply to it is read together with a byte after it. */
    @Test
    public void usbFirmwareBlockAnsweredWithAByteAfterTheReply() throws Exception {
        byte[] image = ReaderLink.firmwareRecord(0, new byte[4]);
        ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
        MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.USB, callbacks);
        service.openUsb();
        ReaderLink.await(callbacks.connected, "connected");
        service.isUsbUpdat(true);
        byteAfterUpdateReply = true;
        try {
            assertEquals(0, service.updatePosFirmware(image, ""));
            ReaderLink.await(callbacks.updated, "firmware result");
        } finally {
            byteAfterUpdateReply = false;
            service.isUsbUpdat(false);
        }
        assertEquals(QPOSService.UpdateInformationResult.UPDATE_SUCCESS, callbacks.update);
        service.closeUsb();
    }

    /** A slice from past the end of an update reply, as updateBoot asks when the reply is short: nothing. */
    @Test
    public void usbUpdateReplySlicedPastItsEnd() throws Exception {
        byte[] record = ReaderLink.firmwareRecord(0, new byte[4]);
        ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
        MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.USB, callbacks);
        service.openUsb();
        ReaderLink.await(callbacks.connected, "connected");
        service.pos.setUpdating(true);
        try {
            service.pos.sendBytes(Arrays.copyOfRange(record, 3, record.length));
            assertEquals(0, service.pos.receiveUpgradeSlice(5, 16, 2).length);
        } finally {
            service.pos.setUpdating(false);
        }
        service.closeUsb();
    }

    @Test
    public void pinpadUart() throws Exception {
        ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
        MPOSService service = ReaderLink.service(QPOSService.CommunicationMode.UART_K7, callbacks);
        assertTrue(service.pos instanceof PinpadVpos);
        service.openUartK7();
        ReaderLink.await(callbacks.connected, "connected");
        ReaderLink.swipeTrade(service, callbacks);
        service.closeUartK7();
        ReaderLink.await(callbacks.disconnected, "disconnected");
        // closeUartK7 powers the pin pad off but leaves the PinpadVpos singleton's port open on this class's line
        service.pos.close();
    }

    @Test
    public void uartThroughThePortDaemon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo daemonApp = new PackageInfo();
        daemonApp.packageName = "com.gardazo.spdaemon";
        shadowOf(app.getPackageManager()).installPackage(daemonApp);
        SerialPort uart = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
        SpDaemonStandIn daemon = new SpDaemonStandIn(uart.getInputStream(), uart.getOutputStream());
        Thread line = new Thread(daemon, "port daemon");
        line.setDaemon(true);
        line.start();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.intent.action.REMOTE_SERVICE").setPackage("com.gardazo.spdaemon"),
                new ComponentName("com.gardazo.spdaemon", "ISPService"), daemon);
        try {
            ReaderLink.Callbacks callbacks = new ReaderLink.Callbacks();
            MPOSService service = MPOSService.getInstance(app, QPOSService.CommunicationMode.UART);
            assertTrue(service.pos instanceof VPosServiceUart);
            service.initListener(callbacks);
            service.setAutomaticDisconnect(false);
            callbacks.service = service;
            service.openUart();
            // the daemon's binding is handed over on the main looper
            for (int i = 0; i < 200 && !callbacks.connected.await(50, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            ReaderLink.await(callbacks.connected, "connected");
            ReaderLink.swipeTrade(service, callbacks);
            service.closeUart();
            ReaderLink.await(callbacks.disconnected, "disconnected");
            assertTrue("the session is given back", daemon.getCurrentUsedPackageName().isEmpty());
        } finally {
            uart.close();
        }
    }

    /** The same with a zero byte in front of each reply: the zero is dropped, the reply read. */
    @Test
    public void uartThroughThePortDaemonWithAZeroBeforeEachReply() throws Exception {
        zeroBeforeReply = true;
        try {
            uartThroughThePortDaemon();
        } finally {
            zeroBeforeReply = false;
        }
    }
}
