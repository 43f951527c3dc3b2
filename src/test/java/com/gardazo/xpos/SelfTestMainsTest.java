/*
 * Runs the main methods of Packet and TlvParser with their console output captured by
 * ConsoleDemoJobsTest.runPrinting, and checks the printed frame and record lines.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.gardazo.xpos.utils.TlvParser;

/** The self-test mains: Packet's MAC'd frame and TlvParser's sample card record. */
public class SelfTestMainsTest {

    /**
     * Splits on \R so both LF and CRLF line ends work.
     */
    private static String[] linesOf(Runnable main) {
        return ConsoleDemoJobsTest.runPrinting(main).trim().split("\\R");
    }

    @Test
    public void packetMainPrintsAFrameWithItsMacAndCheckByte() {
        String[] out = linesOf(() -> Packet.main(new String[0]));
        byte[] frame = Util.HexStringToByteArray(out[out.length - 2]);
        // 'M', length 23, id 10, command 88/06, timeout 0A, 9 data bytes, 8 MAC bytes, check byte
        assertEquals(27, frame.length);
        assertEquals("4D00171088060A0009010102020303040405", Util.byteArray2Hex(frame).substring(0, 36));
        // The XOR of all 27 bytes is zero exactly when the last byte is the XOR of the 26 before
        // it.
        byte x = 0;
        for (byte b : frame) {
            x ^= b;
        }
        assertEquals(0, x);
        // Hex characters 36 to 52 are bytes 18 to 25, the eight MAC bytes after the 18 bytes of
        // header and data.
        assertNotEquals("the MAC was computed", "0000000000000000", Util.byteArray2Hex(frame).substring(36, 52));
        assertEquals("88", out[out.length - 1]);
    }

    @Test
    public void tlvParserMainPrintsTheRecordAndFindsC2() {
        String[] out = linesOf(() -> TlvParser.main(new String[0]));
        assertEquals(18, out.length);
        assertTrue(out[0], out[0].contains("tag='5f20'"));
        assertTrue(out[17], out[17].startsWith("c2 = 092cde89") && out[17].endsWith("ae45b9"));
    }
}
