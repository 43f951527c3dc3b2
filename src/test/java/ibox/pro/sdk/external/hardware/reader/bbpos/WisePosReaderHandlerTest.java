package ibox.pro.sdk.external.hardware.reader.bbpos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bbpos.bbdevice001.ReaderStandIn;

import ibox.pro.sdk.external.hardware.reader.RecordingReaderListener;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The WisePOS handler on BBDeviceController's serial link: the port is one end of a socat
 * pseudo-terminal pair, the reader stand-in the other.
 */
@RunWith(RobolectricTestRunner.class)
public class WisePosReaderHandlerTest {

    private Process socat;
    private ReaderStandIn reader;

    @Before
    public void linkReader() throws Exception {
        File dir = Files.createTempDirectory("ttyMT").toFile();
        File port = new File(dir, "port");
        File far = new File(dir, "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(port.exists() && far.exists()); i++) {
            Thread.sleep(50);
        }
        reader = ReaderStandIn.start(far);
        System.setProperty("serialport.path", port.getPath());
    }

    @After
    public void unlink() {
        System.clearProperty("serialport.path");
        reader.stop();
        socat.destroy();
    }

    /** Open the reader: start() opens the serial link, reads the device info, reports battery and init. */
    @Test
    public void startReadsDeviceInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BBPOS");
        RecordingReaderListener listener = new RecordingReaderListener();
        WisePosReaderHandler handler = WisePosReaderHandler.getInstance(app, listener);

        handler.start();
        assertEquals("connected true", listener.await("connected"));
        assertEquals("battery 80", listener.await("battery"));
        assertEquals("init done true", listener.await("init done"));
        handler.stop();
    }
}
