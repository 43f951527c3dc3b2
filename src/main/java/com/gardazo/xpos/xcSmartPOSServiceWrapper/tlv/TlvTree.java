/*
 * Keeps entries in one flat list, in the order add is called, and lookups scan that list from the
 * start.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * The TLV objects decoded from a buffer, those inside constructed objects included.
 */
public class TlvTree {
    private final List<TlvEntry> entries = new ArrayList<TlvEntry>();

    void add(TlvEntry e) {
        entries.add(e);
    }

    /** Every object, in order. */
    public List<TlvEntry> getElements() {
        // Returns the live list rather than a copy, so changes a caller makes also change later
        // find results.
        return entries;
    }

    /** The first object with this tag, at any depth, or null. */
    public TlvEntry find(TlvTag tag) {
        for (TlvEntry e : entries) {
            // Compares with TlvTag's byte-wise equals. When a tag appears more than once, the
            // entry added first wins, and a null tag matches nothing.
            if (e.tag().equals(tag)) {
                return e;
            }
        }
        return null;
    }
}
