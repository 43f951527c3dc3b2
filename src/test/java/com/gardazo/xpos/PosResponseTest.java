package com.gardazo.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The frame rules of Packet, PosCommand and PosResponse: 'M', a two-byte length (frame size
 * minus 4), id, code, sub code, timeout or result, a two-byte data length, the data and an XOR
 * check byte over all bytes before it.
 */
public class PosResponseTest {

    // A reply as the reader sends it: id 0x24, code 0x16, sub code 0x51, result 0, data 9F 02 01.
    private static final String REPLY = "4D00092416510000039F0201B8";

    @Test
    public void goodReplyGivesItsFields() {
        PosResponse r = new PosResponse(new Packet(Util.HexStringToByteArray(REPLY)));
        assertTrue(r.isValid());
        assertEquals(0x24, r.getCmdId());
        assertEquals(0x16, r.getCommand());
        assertEquals(0x51, r.getSubCommand());
        assertEquals(0, r.getResultCode());
        assertEquals(3, r.length());
        assertEquals(0x02, r.getByte(1));
        assertArrayEquals(Util.HexStringToByteArray("9F0201"), r.getBytes(0, r.length()));
    }

    @Test
    public void commandFrameIsBuiltByTheSameRules() {
        PosCommand c = new PosCommand(0x16, 0x51, 10, Util.HexStringToByteArray("9F0201"));
        assertEquals("4D00092116510A00039F0201B7", Util.byteArray2Hex(c.getBytes()));
        assertTrue(new PosResponse(new Packet(c.getBytes())).isValid());
    }

    @Test
    public void badFramesAreRejected() {
        // wrong check byte
        byte[] bad = Util.HexStringToByteArray(REPLY);
        bad[bad.length - 1] ^= 0x01;
        assertFalse(new PosResponse(new Packet(bad)).isValid());
        // short frame: the reply cut before its last data byte and check byte
        byte[] cut = Util.HexStringToByteArray(REPLY.substring(0, REPLY.length() - 4));
        assertFalse(new PosResponse(new Packet(cut)).isValid());
        // another first byte than 'M', check byte fixed to match
        byte[] noM = Util.HexStringToByteArray(REPLY);
        noM[0] = 0x4E;
        noM[noM.length - 1] ^= 0x03;
        assertFalse(new PosResponse(new Packet(noM)).isValid());
    }
}
