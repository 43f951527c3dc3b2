/*
 * Checks that CardInfo turns a raw swipe block into its table of text fields. Each test builds a
 * byte block by hand, decodes it with toHashtable, and compares the fields it expects.
 */
package com.bbpos.bbdevice001;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.Test;

public class CardInfoTest {

    /** Swipe decode: a format 0x16 swipe block gives the masked PAN, expiry, name and KSN. */
    @Test
    public void decodesSwipeBlock() throws Exception {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Byte 0x16 comes back as formatID "22", its decimal value. The PAN bytes 0x41 0x11 … 0x11
        // give "4111" and "1111" around the mask, and 0x25 0x12 give expiry "2512".
        block.write(new byte[] {0x16, 16, 0x41, 0x11, 0x11, 0x11, 0x25, 0x12});
        // The track area is 26 bytes, zero-padded after the ASCII text. The expected cardholder
        // name is the text before the caret.
        byte[] track = new byte[26];
        byte[] text = "DOE/JOHN^2512101".getBytes("US-ASCII");
        System.arraycopy(text, 0, track, 0, text.length);
        block.write(track);
        // These ten bytes are expected back verbatim as the 20-hex-digit KSN.
        block.write(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01});
        block.write(new byte[64]);

        Hashtable<String, String> card = new CardInfo(block.toByteArray()).toHashtable();

        assertEquals("22", card.get("formatID"));
        assertEquals("4111XXXXXXXX1111", card.get("maskedPAN"));
        assertEquals("2512", card.get("expiryDate"));
        assertEquals("DOE/JOHN", card.get("cardholderName"));
        assertEquals("FFFF9876543210E00001", card.get("ksn"));
    }

    /** Swipe decode: a format 0x46 block of a 40-digit track 2 gives its enciphered track as hex, cut to the track's length. */
    @Test
    public void decodesEncipheredTrackOfFormat46Block() throws Exception {
        byte[] block = new byte[184];
        block[0] = 0x46;
        block[1] = 16;
        // Byte 24 holds the track length of 40, and the enciphered bytes start at offset 26.
        block[24] = 40;
        for (int i = 0; i < 40; i++) {
            block[26 + i] = (byte) (0xA0 + i);
        }

        Hashtable<String, String> card = new CardInfo(block).toHashtable();

        // Only the 21 bytes A0 through B4 are expected, not all 40 written bytes.
        assertEquals("A0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4", card.get("encTrack2"));
    }
}
