/*
 * Cuts the log buffer into fixed 9-byte entries and turns each one into an AttackLog. The time is
 * formatted from the hex of its BCD bytes, and the type and each set sensor bit become names.
 */
package com.pos.sdk.utils.attack;

import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the attack log read from the secure processor into entries. Each entry is 9 bytes:
 * the time as 7 BCD bytes (YYYYMMDDhhmmss), the attack type (1 tamper switch, 2 sensor) and a
 * bit mask of the tamper sensors EXT1..EXT8 that were hit.
 */
public class AttackUtil {
    private static final int ENTRY_LEN = 9;

    public static List<AttackLog> handleCommand(byte[] data) {
        List<AttackLog> logs = new ArrayList<AttackLog>();
        if (data == null) {
            return logs;
        }
        // Only whole entries are read, so trailing bytes short of 9 are ignored; a null or short
        // buffer gives an empty list.
        for (int off = 0; off + ENTRY_LEN <= data.length; off += ENTRY_LEN) {
            byte[] entry = new byte[ENTRY_LEN];
            System.arraycopy(data, off, entry, 0, ENTRY_LEN);
            String t = PosUtils.bytesToHexString(entry).substring(0, 14);
            // BCD bytes read as decimal digits in hex, so formatting only inserts separators
            // between fixed digit positions.
            String date = t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " "
                    + t.substring(8, 10) + ":" + t.substring(10, 12) + ":" + t.substring(12, 14);
            int type = entry[7] & 0xFF;
            AttackValue attackType = new AttackValue(type == 1 ? "Tamper" : type == 2 ? "Sensor" : "Unknown");
            List<AttackValue> values = new ArrayList<AttackValue>();
            int bits = entry[8] & 0xFF;
            for (int i = 0; i < 8; i++) {
                // Bit 0 maps to EXT1 and bit 7 to EXT8, so a mask of 0x05 yields EXT1 and EXT3.
                if ((bits & (1 << i)) != 0) {
                    values.add(new AttackValue("EXT" + (i + 1)));
                }
            }
            logs.add(new AttackLog(PosUtils.bytesToHexString(entry), date, attackType, values));
        }
        return logs;
    }
}
