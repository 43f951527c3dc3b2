/*
 * Tests TlvParser.parse and findByTag on hex strings. Items inside a template come out as a flat
 * list, tags and values come back in lower case, and input that runs short drops the incomplete
 * item.
 */
package com.gardazo.xpos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class TlvParserTest {

    @Test
    public void flattensTemplatesAndReadsLongTagsAndLengths() {
        // 70 holds 5A and 9F02; C2 has a long-form length (81 02).
        List<TlvItem> items = TlvParser.parse("700A5A031234569F02020100" + "C28102ABCD");
        assertEquals(3, items.size());
        assertEquals("5a", items.get(0).tag);
        assertEquals("123456", items.get(0).value);
        assertEquals("0100", TlvParser.findByTag(items, "9F02").value);
        TlvItem c2 = TlvParser.findByTag(items, "C2");
        // The length field keeps the full long-form text "8102", not the decoded value 2.
        assertEquals("8102", c2.length);
        assertEquals("abcd", c2.value);
        // Only the contents of template 70 are listed, not the template itself.
        assertNull(TlvParser.findByTag(items, "70"));
    }

    @Test
    public void truncatedInputKeepsTheWholeItemsBeforeIt() {
        // 9F02 declares 06 bytes, but only 3 (000001) follow, so only 5A is kept.
        List<TlvItem> items = TlvParser.parse("5A0112" + "9F0206000001");
        assertEquals(1, items.size());
        assertEquals("12", items.get(0).value);
        // When the very first item is short (05 declared, 1 byte given), parse returns null rather
        // than an empty list.
        assertNull(TlvParser.parse("5A0512"));
    }
}
