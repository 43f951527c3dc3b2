/*
 * Keeps named settings in insertion order. flatten joins them into one semicolon-separated
 * key=value string and unflatten replaces them from such a string. Values are stored as text and
 * parsed when read.
 */
package com.pos.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named settings exchanged with a service as one flattened string "key1=value1;key2=value2".
 */
public class PosParameters {
    private final LinkedHashMap<String, String> mMap = new LinkedHashMap<String, String>();

    public void set(String key, int value) {
        mMap.put(key, Integer.toString(value));
    }

    public void set(String key, boolean value) {
        mMap.put(key, Boolean.toString(value));
    }

    public int getInt(String key) {
        String v = mMap.get(key);
        // A missing key reads as -1; a value that is not a number throws NumberFormatException.
        return v == null ? -1 : Integer.parseInt(v);
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false, as does any text other than true in any case.
        return Boolean.parseBoolean(mMap.get(key));
    }

    public String flatten() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public void unflatten(String flattened) {
        mMap.clear();
        if (flattened == null) {
            return;
        }
        // Entries with no '=' or with an empty key are skipped: "a=1;=2;b" yields only a=1.
        for (String kv : flattened.split(";")) {
            int pos = kv.indexOf('=');
            if (pos > 0) {
                mMap.put(kv.substring(0, pos), kv.substring(pos + 1));
            }
        }
    }
}
