package com.gardazo.xpos.utils;

import com.gardazo.xpos.Util;

/**
 * The terminal master key block the reader takes after it has sent its key information: key
 * index, the key with a one-byte length, then the reader's data echoed back.
 */
public class TpkBuilder {
    public static String buildKey(String key, String readerData, int keyIndex) {
        return Util.byteArray2Hex(new byte[]{(byte) keyIndex, (byte) (key.length() / 2)}) + key + readerData;
    }
}
