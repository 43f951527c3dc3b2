package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;

import com.gardazo.xpos.bluetoothUtil.ConnectThread;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DspFingerPrintTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private volatile Hashtable<String, String> info;

    @Test
    public void qposInfoOverBluetoothReachesListener() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the reader stand-in answers on the RFCOMM socket the SDK opens
        ConnectThread.socket = null;
        Thread reader = new Thread(() -> {
            try {
                while (ConnectThread.socket == null) {
                    Thread.sleep(10);
                }
                ShadowBluetoothSocket link = shadowOf(ConnectThread.socket);
                new PrinterStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder()).run();
            } catch (Exception e) {
                // test ends
            }
        });
        reader.setDaemon(true);
        reader.start();

        DspFingerPrint dsp = DspFingerPrint.getInstance(DspFingerPrint.CommunicationMode.BLUETOOTH);
        assertNotNull(dsp);
        dsp.setConext(RuntimeEnvironment.getApplication());
        dsp.initListener(new Handler(Looper.getMainLooper()), new DspFingerPrint.DspFingerPrintListener() {
            public void onRequestSetAmount() { }
            public void onRequestNoQposDetected() { }
            public void onError(DspFingerPrint.Error errorState) { }
            public void onLcdShowCustomDisplay(boolean arg0) { }
            public void onFingerPrintTranmis(Hashtable<String, String> data) { }
            public void onQposInfoResult(Hashtable<String, String> posInfoData) {
                info = posInfoData;
            }
        });
        assertTrue(dsp.connectBluetoothDevice(false, 10, ADDRESS));

        dsp.getQposInfo();
        for (int i = 0; i < 200 && info == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull("onQposInfoResult", info);
        assertEquals("2.1.0", info.get("firmwareVersion"));
        assertEquals("4000 mV", info.get("batteryLevel"));
    }
}
