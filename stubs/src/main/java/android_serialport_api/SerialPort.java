/*
 * Stand-in for the native serial-port library (android_serialport_api) that the terminals ship.
 * No native code: the device path is opened as plain file streams. The system property
 * "serialport.path" points every port at another path (for example one end of a socat
 * pseudo-terminal pair), so that a reader stand-in can answer on it; "serialport.path.DEVICE"
 * points the one device DEVICE (for example serialport.path./dev/ttyS3).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // This stub ignores baudrate and flags, unlike the native library, which sets the line
        // speed and mode from them.
        File target = new File(System.getProperty("serialport.path." + device.getPath(),
                System.getProperty("serialport.path", device.getPath())));
        mFileInputStream = new FileInputStream(target);
        mFileOutputStream = new FileOutputStream(target);
    }

    public SerialPort(boolean root, String su, File device, int baudrate, int flags)
            throws SecurityException, IOException {
        this(device, baudrate, flags);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
