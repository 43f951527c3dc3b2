/*
 * Holds one tag-length-value item as text, with child items when nested.
 */
package com.rennetix.lib;

import java.util.List;

public class TLV {
    public String tag;
    public String length;
    public String value;
    public boolean isNested;
    public List<TLV> tlvList;
}
