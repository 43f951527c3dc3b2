/*
 * Holds one tag-length-value element as strings, plus a nested flag and a child list; every field
 * is public, so the accessors are optional.
 */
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

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Prints the nested flag but not children, so child elements never appear in this output.
     */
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
