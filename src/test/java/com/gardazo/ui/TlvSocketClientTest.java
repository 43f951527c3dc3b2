package com.gardazo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.gardazo.xpos.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import standin.TlvHostStandIn;

@RunWith(RobolectricTestRunner.class)
public class TlvSocketClientTest {

    @Test
    public void sendsEscapedFrameAndReturnsHostAnswer() throws Exception {
        try (TlvHostStandIn host = new TlvHostStandIn()) {
            File ini = new File(Environment.getExternalStorageDirectory(), "port.ini");
            ini.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(ini)) {
                w.write(host.getHost() + "\n" + host.getPort() + "\n\n");
            }
            // 0x7E and 0x7D inside the TLV must survive the escaping both ways
            String tlv = "9F02060000000001009C017E5F2A017D";
            String answer = TlvSocketClient.sendTlvRequest(tlv);

            assertArrayEquals(Util.HexStringToByteArray(tlv), host.getLastRequest());
            assertEquals(tlv + "8A023030", answer);
        }
    }

    /** The host drops the link in the middle of its answer: no answer, not the part that came. */
    @Test
    public void answerCutOffByTheHostGivesTheEmptyString() throws Exception {
        try (java.net.ServerSocket host = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            File ini = new File(Environment.getExternalStorageDirectory(), "port.ini");
            ini.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(ini)) {
                w.write(host.getInetAddress().getHostAddress() + "\n" + host.getLocalPort() + "\n\n");
            }
            Thread t = new Thread(() -> {
                try (java.net.Socket s = host.accept()) {
                    java.io.InputStream in = s.getInputStream();
                    // the request's frame: 0x7E, the TLV, 0x7E
                    for (int flags = 0, b = 0; flags < 2 && b != -1; ) {
                        b = in.read();
                        if (b == 0x7e) flags++;
                    }
                    // the answer's opening flag and its first bytes, then the link closes
                    s.getOutputStream().write(new byte[]{0x7e, (byte) 0x9f, 0x02});
                } catch (Exception ignored) {
                }
            });
            t.start();
            assertEquals("", TlvSocketClient.sendTlvRequest("9F0206000000000100"));
            t.join(5000);
        }
    }

    /** No port.ini: no host to ask, so no answer, as when the host cannot be reached. */
    @Test
    public void missingConfigGivesTheEmptyString() {
        new File(Environment.getExternalStorageDirectory(), "port.ini").delete();
        assertEquals("", TlvSocketClient.sendTlvRequest("9F0206000000000100"));
    }
}
