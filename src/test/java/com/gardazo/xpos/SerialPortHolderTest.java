/*
 * Checks that the application is a SerialPortHolder whose openSerialPort hands back the port
 * already open, whatever path and speed are asked, until closeSerialPort lets a new one be opened.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android_serialport_api.SerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SerialPortHolderTest {

    @Test
    public void applicationHoldsOneSharedPortUntilClosed() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SerialPortHolder);

        // A temporary file serves as the device so the first open finds a file at its path.
        File dev = File.createTempFile("ttyS", null);
        dev.deleteOnExit();
        SerialPort port = SerialPortHolder.openSerialPort(dev.getPath(), 115200);
        assertSame(port, SerialPortHolder.openSerialPort("/dev/other", 9600));

        SerialPortHolder.closeSerialPort();
        assertNotSame(port, SerialPortHolder.openSerialPort(dev.getPath(), 115200));
        SerialPortHolder.closeSerialPort();
    }
}
