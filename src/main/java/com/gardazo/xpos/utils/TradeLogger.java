package com.gardazo.xpos.utils;

import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;

/**
 * Writes the data the EMV kernel hands over during a trade (its log records) to the SDK log, in
 * hex and in chunks so long records are not cut.
 */
public class TradeLogger {

    public static void log(byte[] data) {
        if (data == null) {
            Tip.i("trade log: no data");
            return;
        }
        Tip.logChunked("TradeLogger", Util.byteArray2Hex(data), 1000);
    }
}
