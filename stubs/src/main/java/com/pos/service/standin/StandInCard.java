/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a chip card held in the terminal's stand-in readers. It answers the APDUs a card
 * reader client sends: SELECT by name (the FCI of an application it holds, else 6A82), GET
 * CHALLENGE (random bytes) and, for anything else, 6D00.
 */
public class StandInCard {
    private final byte[] atr;
    private final Map<String, byte[]> applications = new LinkedHashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();

    public StandInCard(byte[] atr) {
        this.atr = atr;
    }

    /** Adds an application: its name (AID or "1PAY.SYS.DDF01" as bytes) and its FCI. */
    public StandInCard addApplication(byte[] name, byte[] fci) {
        applications.put(Hex.of(name), fci);
        return this;
    }

    public byte[] getAtr() {
        return atr;
    }

    /** Returns the response data followed by the two status bytes. */
    public byte[] exchange(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return new byte[]{0x67, 0x00};
        }
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4 && (apdu[2] & 0xFF) == 0x04 && apdu.length >= 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return new byte[]{0x67, 0x00};
            }
            byte[] fci = applications.get(Hex.of(Arrays.copyOfRange(apdu, 5, 5 + lc)));
            return fci == null ? new byte[]{0x6A, (byte) 0x82} : withSw(fci, 0x9000);
        }
        if (ins == 0x84 && apdu.length >= 5) {
            byte[] challenge = new byte[apdu[4] == 0 ? 8 : apdu[4] & 0xFF];
            random.nextBytes(challenge);
            return withSw(challenge, 0x9000);
        }
        return new byte[]{0x6D, 0x00};
    }

    static byte[] withSw(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }
}
