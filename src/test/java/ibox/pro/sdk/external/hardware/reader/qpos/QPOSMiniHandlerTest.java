package ibox.pro.sdk.external.hardware.reader.qpos;

import static org.junit.Assert.assertEquals;

import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The last constructor argument picks the link: true here for the USB start, false in the
 * Bluetooth test below.
 */
@RunWith(RobolectricTestRunner.class)
public class QPOSMiniHandlerTest {

    /** USB OTG start with no reader attached: the scan finds none and reports a lost connection. */
    @Test
    public void usbStartWithoutReaderReportsDisconnected() throws Exception {
        RecordingReaderListener listener = new RecordingReaderListener();
        QPOSMiniHandler handler = new QPOSMiniHandler(RuntimeEnvironment.getApplication(), null, listener, true);
        handler.start();
        assertEquals("connected false", listener.await("connected"));
    }

    /** Bluetooth start: the 2-mode link reaches the paired reader, whose info comes back. */
    @Test
    public void bluetoothStartConnects() throws Exception {
        // The reader is linked before the handler is made, with the same false flag as the
        // handler's last argument.
        QPOSHandlerTest.linkReader(false);
        RecordingReaderListener listener = new RecordingReaderListener();
        QPOSMiniHandler handler = new QPOSMiniHandler(RuntimeEnvironment.getApplication(), QPOSHandlerTest.READER, listener, false);
        QPOSHandlerTest.started(handler, listener);
        // Stopped so the Bluetooth connection does not outlast the test.
        handler.stop();
    }
}
