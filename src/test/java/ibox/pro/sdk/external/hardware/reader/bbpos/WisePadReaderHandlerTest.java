package ibox.pro.sdk.external.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bbpos.bbdevice001.ReaderStandIn;

import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The WisePad handler on BBDeviceController's Bluetooth link, through the host's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WisePadReaderHandlerTest.PairedReader.class)
public class WisePadReaderHandlerTest {

    /**
     * The paired reader: each serial-profile link opened to it is answered by the reader stand-in.
     * The shadow socket is a pair of Java pipes, which fail a read or write once the thread on the
     * other end has ended; the host sends and reads on short-lived threads, so the stand-in waits
     * and tries again until the next of them comes.
     */
    @Implements(BluetoothDevice.class)
    public static class PairedReader extends ShadowBluetoothDevice {
        /** The reader stand-in of the last link opened. */
        static volatile ReaderStandIn standIn;

        /** The application with the reader's permissions, Bluetooth on. */
        static Application bluetoothApp() {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions("android.permission.BBPOS", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            return app;
        }

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket link = shadowOf(socket);
            final InputStream sink = link.getOutputStreamSink();
            InputStream fromHost = new InputStream() {
                @Override
                public int read() throws IOException {
                    while (true) {
                        try {
                            return sink.read();
                        } catch (IOException e) {
                            if ("Pipe closed".equals(e.getMessage())) throw e;
                            pause(e);
                        }
                    }
                }
            };
            final OutputStream feeder = link.getInputStreamFeeder();
            OutputStream toHost = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    for (int tries = 0; ; tries++) {
                        try {
                            feeder.write(b);
                            return;
                        } catch (IOException e) {
                            if (tries == 250) throw e;
                            pause(e);
                        }
                    }
                }

                @Override
                public void flush() throws IOException {
                    feeder.flush();
                }
            };
            standIn = new ReaderStandIn(fromHost, toHost);
            Thread reader = new Thread(standIn);
            reader.setDaemon(true);
            reader.start();
            return socket;
        }

        private static void pause(IOException e) throws IOException {
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw e;
            }
        }
    }

    /** Open the reader: start() links to the paired device, reads its info, reports battery and init. */
    @Test
    public void startConnectsOverBluetooth() throws Exception {
        Application app = WisePadReaderHandlerTest.PairedReader.bluetoothApp();
        RecordingReaderListener listener = new RecordingReaderListener();
        WisePadReaderHandler handler = new WisePadReaderHandler(app, "00:11:22:33:44:55", listener);

        handler.start();
        assertEquals("connected true", listener.await("connected"));
        assertEquals("battery 80", listener.await("battery"));
        assertEquals("init done true", listener.await("init done"));
        handler.stop();
    }
}
