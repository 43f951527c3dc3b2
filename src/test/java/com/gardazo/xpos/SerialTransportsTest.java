package com.gardazo.xpos;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderStandIn;

/**
 * The transports on a serial device file (USB CDC /dev/ttyACM0, the K7 pin-pad UART): the port
 * stand-in opens one end of a socat pseudo-terminal pair, the reader stand-in answers on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialTransportsTest {
    private static Process socat;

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
        Thread standIn = new Thread(new ReaderStandIn(new FileInputStream(reader), new FileOutputStream(reader)));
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
    }
}
