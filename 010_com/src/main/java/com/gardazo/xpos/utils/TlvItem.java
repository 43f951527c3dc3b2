package com.gardazo.xpos.utils;

import java.util.List;

public class TlvItem {
    public String tag;
    /**
     * Raw length field as lowercase hex, including any long-form prefix byte, not the decoded
     * count.
     */
    public String length;
    public String value;
    public boolean nested;
    public List<TlvItem> children;

    @Override
    public String toString() {
        return "TLV{" +
                "tag='" + tag + '\'' +
                ", length='" + length + '\'' +
                ", value='" + value + '\'' +
                ", isNested=" + nested +
                '}';
    }
}
