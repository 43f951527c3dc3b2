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
}
