/*
 * Decodes BER-TLV data given as hex strings into lists of TlvItem records holding hex tag, length
 * and value. parse turns the hex into bytes and walks it in parseLeaves, which reads a tag, then a
 * length field decoded by decodeLength, then the value. Constructed elements are descended into
 * recursively, and only their primitive contents are collected into the static parsedTlvs list, so
 * parse is synchronized and clears that list first. parseTagsOnly and parseTagList read headers or
 * bare tags without values, findByTag looks up an item, and isWellFormed checks only the first
 * element's header.
 */
package com.gardazo.xpos.utils;

import java.util.ArrayList;
import java.util.List;

public class TlvParser {

    /**
     * Every parse call fills this one shared list under the class lock and returns a copy of it.
     */
    private static ArrayList<TlvItem> parsedTlvs = new ArrayList();
    /**
     * On any exception, such as a length running past the data or a non-hex digit, this returns a
     * copy of the items gathered before the failure, or null if none were gathered.
     */
    public static synchronized List<TlvItem> parse(String tlv) {
        List<TlvItem> tlvItems = null;
        try {
            // The list is static and shared, so items left from the previous call must be dropped
            // before walking.
            parsedTlvs.clear();
            tlvItems = parseLeaves(hexToBytes(tlv));
        } catch (Exception e) {
            if(parsedTlvs.size() > 0){
                return new ArrayList<>(parsedTlvs);
            }else {
                return null;

            }
        }
        return new ArrayList<>(tlvItems);
    }



    /**
     * Walks the elements of one level starting at index 0. The recursive call for constructed
     * values ignores the return value, because children are appended to the shared list directly.
     */
    private static List<TlvItem> parseLeaves(byte[] bytes) {
        int i = 0;
        TlvItem tlvcon = null;
        while (i < bytes.length) {
            boolean isNested;
            // Bit 0x20 of the first tag byte marks a constructed element whose value is itself
            // TLV.
            if ((bytes[i] & 0x20) == 0x20) {
                isNested = true;
            } else {
                isNested = false;
            }
            byte[] tag;
            if ((bytes[i] & 0x1F) == 0x1F) {
                // tag number has all 5 low bits set:
                // if bit 8 of the next byte is set then there is one more byte
                // composing the tag (base 128)
                int j = i + 1;
                // Continuation bytes are not bounds-checked, so a tag cut off at the end throws
                // ArrayIndexOutOfBoundsException, which parse catches. Example: in 9F 02, 9F has
                // all five low bits set and 02 has bit 8 clear, so the tag is two bytes.
                while ((bytes[j] & 0x80) == 0x80) {
                    j++;
                }
                tag = new byte[j - i + 1];
                System.arraycopy(bytes, i, tag, 0, tag.length);
                i += tag.length;
            } else {
                tag = new byte[1];
                tag[0] = bytes[i];
                i += tag.length;
                // A zero tag byte ends this level. At top level this ends the whole parse; inside
                // a constructed value it stops only that value's walk.
                if (tag[0] == (byte) 0x00) {
                    return parsedTlvs;
                }
            }
            byte[] txt_length;
            // Example: 82 01 B0 gives a three-byte length field, while a single byte such as 0x10
            // is taken as-is.
            if ((bytes[i] & 0x80) == 0x80) {
                // for lengths coded in more than 1 byte
                // byte 1 is the number of next bytes coding the length
                txt_length = new byte[(bytes[i] & 0x7F) + 1];
                System.arraycopy(bytes, i, txt_length, 0, txt_length.length);
                i += txt_length.length;
            } else {
                txt_length = new byte[1];
                txt_length[0] = bytes[i];
                i += txt_length.length;
            }
            // decode the length field
            int length = decodeLength(txt_length);
            // Guards the copy below. A negative value comes from four length bytes with the top
            // bit set, and the exception leads to parse's partial-result path.
            if (length < 0 || length > bytes.length - i) {
                throw new IllegalArgumentException("TLV length exceeds available data");
            }
            // now the value is nothing else than the next "length" bytes...
            byte[] value = new byte[length];
            System.arraycopy(bytes, i, value, 0, value.length);
            i += value.length;
            // Constructed elements are not added themselves, so results hold only primitive items
            // with nested false and no children set.
            if (isNested) {
                parseLeaves(value);
            } else {
                tlvcon = new TlvItem();
                tlvcon.tag = toHexString(tag);
                // length keeps the raw encoded field, for example "8201b0", not the decoded
                // number.
                tlvcon.length = toHexString(txt_length);
                tlvcon.value = toHexString(value);
                tlvcon.nested = isNested;
                parsedTlvs.add(tlvcon);

            }
        }
        return parsedTlvs;
    }

    /**
     * A list of tags with no lengths or values ("9F269F275A") into items that carry only the tag;
     * a tag cut short at the end is left out.
     */
    public static List<TlvItem> parseTagList(String tags) {
        // Null or empty input yields an empty list without calling hexToBytes.
        byte[] bytes = tags == null || tags.isEmpty() ? new byte[0] : hexToBytes(tags);
        ArrayList<TlvItem> tlvList = new ArrayList<>();
        int i = 0;
        while (i < bytes.length) {
            int j = i;
            if ((bytes[i] & 0x1F) == 0x1F) {
                j++;
                while (j < bytes.length && (bytes[j] & 0x80) == 0x80) {
                    j++;
                }
            }
            // Only a multi-byte tag whose continuation bytes run out reaches this break; for
            // example, a final lone 9F is dropped.
            if (j >= bytes.length) {
                break;
            }
            byte[] tag = new byte[j - i + 1];
            System.arraycopy(bytes, i, tag, 0, tag.length);
            TlvItem item = new TlvItem();
            item.tag = toHexString(tag);
            tlvList.add(item);
            // The next tag starts right after the last byte of this one, since there are no length
            // or value bytes to skip.
            i = j + 1;
        }
        return tlvList;
    }

    /**
     * Unlike parse, this builds a fresh list per call, so it takes no lock. It returns null on any
     * exception, including a tag or length field cut off at the end.
     */
    public static List<TlvItem> parseTagsOnly(String tlv) {
        List<TlvItem> tlvItems = null;
        try {
            tlvItems = collectTagHeaders(hexToBytes(tlv));
        } catch (Exception e) {
            return null;
        }
        return tlvItems;
    }

    /**
     * Reads the input as tag and length fields with no value bytes: i moves past the length field
     * only, and the next tag is read right after it. Example: "9F0206" gives one item with tag
     * "9f02" and length "06".
     */
    private static List<TlvItem> collectTagHeaders(byte[] bytes) {
        int i = 0;
        ArrayList<TlvItem> tlvList = new ArrayList<>();

        while (i < bytes.length) {
            boolean isNested = (bytes[i] & 0x20) == 0x20;

            byte[] tag;
            if ((bytes[i] & 0x1F) == 0x1F) {
                int j = i + 1;
                while ((bytes[j] & 0x80) == 0x80) {
                    j++;
                }
                tag = new byte[j - i + 1];
                System.arraycopy(bytes, i, tag, 0, tag.length);
                i += tag.length;
            } else {
                tag = new byte[]{bytes[i]};
                i += tag.length;
                if (tag[0] == 0x00) {
                    // A zero single-byte tag stops collection and keeps the items already read.
                    break;
                }
            }

            byte[] txt_length;
            if ((bytes[i] & 0x80) == 0x80) {
                txt_length = new byte[(bytes[i] & 0x7F) + 1];
                System.arraycopy(bytes, i, txt_length, 0, txt_length.length);
                i += txt_length.length;
            } else {
                txt_length = new byte[]{bytes[i]};
                i += txt_length.length;
            }

            TlvItem tlv = new TlvItem();
            tlv.tag = toHexString(tag);
            tlv.length = toHexString(txt_length);
            tlv.nested = isNested;
            tlvList.add(tlv);
        }

        return tlvList;
    }


    /**
     * Takes the raw length field, including its first byte. Example: 82 01 B0 gives nbFB 2, then
     * 0x01, then 0x01B0 = 432; 81 90 gives 144; a single byte 0x45 gives 69.
     */
    private static int decodeLength(byte[] txt_length) {
        if ((txt_length[0] & 0x80) == 0x80) {
            int length = 0;
            // first byte is the number of length bytes
            int nbFB = txt_length[0] & 0x7F;
            for (int j = 1; j < nbFB + 1; j++) {
                // With more than four following bytes, the earlier bytes shift out of the int.
                length = length << 8;
                length |= txt_length[j] & 0xFF;
            }
            return length;
        }
        return txt_length[0] & 0xFF;
    }




    /**
     * Uses two hex digits per byte, high digit first: "9F" gives 9*16+15 = 159, stored as byte
     * 0x9F. An odd final digit is ignored, non-hex digits throw NumberFormatException, and a
     * string shorter than one character returns null rather than an empty array.
     */
    public static byte[] hexToBytes(String hexNum) {
        if (hexNum.length() < 1) {
            return null;
        }

        byte[] hexByte = new byte[hexNum.length() / 2];

        for (int i = 0; i < hexNum.length() / 2; i++) {
            int value = Integer.parseInt(hexNum.substring(i * 2, i * 2 + 1), 16)
                    * 16
                    + Integer.parseInt(hexNum.substring(i * 2 + 1, i * 2 + 2), 16);
            hexByte[i] = (byte) value;
        }

        return hexByte;
    }

    protected static String toHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: 0x0A
            // becomes "10a", then "0a". The output is lowercase.
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }


    /**
     * Returns the first match in list order, ignoring case because stored tags are lowercase. For
     * nested items it searches the children depth-first before moving on.
     */
    public static TlvItem findByTag(List<TlvItem> tlvList, String targetTag) {
        for (int i = 0; i < tlvList.size(); i++) {
            TlvItem tlv = tlvList.get(i);
            if (tlv.tag.equalsIgnoreCase(targetTag)) {
                return tlv;
            } else if (tlv.nested) {
                TlvItem searchChild = findByTag(tlv.children, targetTag);
                if (searchChild != null) {
                    return searchChild;
                }
            }
        }
        return null;
    }


    /**
     * Parses a fixed sample, prints each item, then prints the value of tag C2; c2Tlv is null if
     * no such tag is found.
     */
    public static void main(String[] args) {
     String tlv = "5F20114F47554E4C4559452F544F4C554C4F50454F07A00000000410105F24032206309F160F4243544553543132333435363738009F21030944229A032008319F02060000000000859F03060000000000009F34034203019F12104465626974204D6173746572436172649F0607A00000000410109F4E0F616263640000000000000000000000C408539983FFFFFF9124C10A00119112000765E00014C708DD94488BD3B70449C00A00119112000765E0001AC28201B0092CDE89AD2755FC0D9D027FD4192597F307EB2B6BFD18696A5F5E39D83036243777B09F9C1ACCA3C663AC8426B2B40DC33D60FB2D86FCA93BA2984C9B93E816328DB111CF6144A1B910D8657EB2148D99C9DE7AC96D6E6BC1012AE17FC525E3C6169C4B514BB6395451D1F2D8C0E240383726047E2FC3D913338A9B2330E39B02DA45AAF1B5850487A1FE58ED0BB839B3FEFB80A7173E8D2A4A47FCA664B86BE9A4428762576F2C5B8AB1BD77385E69F3CDC67427BDA4E8666B7C3E983A123848131C7B355B12EFFFF84E27983BFEEC9FC4FDE0A67983AA1DB92BC7EBCC3B4CE0EE04B729CF680A50AB03132557E4C074205D1A9625A442DFDCF6835EBC0C32631ABDA08537076F1B83C37D4310BAE9773A0EFFC2885B4FBA9696AC50C8362A4882ECA6560804255934EBBE60FA4C6DCD0478FF53CACF49E54FCA40627753263FF3D49FB942A19A9B578A979655C333D7E88FAA32868F8D1010CDD626727E880BCD0B36A49C19A934F62334E05DA33803E0C8CEC4E0449E337C3771DB40997C63A2DF4316631D5A730210A6AF7E9748EDBF078D7AD3EFE6552B974FF6C99A3F6578D29547F805DED4AEDDAEEFAE45B9";
        List<TlvItem> tlvlist = parse(tlv);
        for (TlvItem tlvcon: tlvlist) {
            System.out.println(tlvcon.toString());
        }
        TlvItem c2Tlv = findByTag(tlvlist, "C2");
        System.out.println("c2 = "+c2Tlv.value);

    }

    /**
     * Checks only the first element: its tag must be primitive and nonzero, a length field must
     * follow, and the declared length must fit in the remaining bytes. Anything after that value
     * is not examined.
     */
    public static boolean isWellFormed(String emvCfg) {
        // Strings with these prefixes are decided by the prefix alone, before any decoding.
        if(emvCfg.startsWith("9F06")){
            return true;
        }
        if(emvCfg.startsWith("00")){
            return false;
        }
        byte[] bytes = hexToBytes(emvCfg);
        if (bytes == null || bytes.length == 0) return false;
        int i = 0;

        // ===== Tag =====
        if ((bytes[i] & 0x20) == 0x20) {
            return false;
        }
        if ((bytes[i] & 0x1F) == 0x1F) {
            int j = i + 1;
            while (j < bytes.length && (bytes[j] & 0x80) == 0x80) {
                j++;
            }
            // Sets i to j + 1, just past the last tag byte.
            i += j - i + 1;
            if (i >= bytes.length) return false;
        } else {
            if (bytes[i] == (byte) 0x00) return false;
            i++;
            if (i >= bytes.length) return false;
        }

        // ===== Length =====
        byte[] txt_length;
        if ((bytes[i] & 0x80) == 0x80) {
            txt_length = new byte[(bytes[i] & 0x7F) + 1];
            // Rejects a multi-byte length field that runs past the end, before copying it.
            if (i + txt_length.length > bytes.length) return false;
            System.arraycopy(bytes, i, txt_length, 0, txt_length.length);
            i += txt_length.length;
        } else {
            txt_length = new byte[]{bytes[i]};
            i += txt_length.length;
        }

        // ===== Value =====
        int length = decodeLength(txt_length);
        if (length < 0 || length > bytes.length - i) {
            return false;
        }

        return true;
    }
}
