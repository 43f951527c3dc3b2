/*
 * Reads framed replies from a reader stream and hands their decoded contents to a registered
 * listener. parse calls readFrame, which peeks at the second byte to class a frame as solicited
 * (00) or unsolicited (40). parseResponse then reads NAD, PCB, length, APDU and check byte, strips
 * the two status bytes, and splits the data under the template tag into a tag-to-value map using
 * the tag list the template picks. Frames with any other second byte are consumed, and their APDU
 * text is carried into the next accepted frame. The getters report the last frame read.
 */
package com.rennetix.reader.emv;

import com.rennetix.reader.emv.commands.OnResponseListener;
import com.rennetix.reader.emv.commands.UnSolicitedType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

public final class Response {

    private boolean solicited;

    private boolean unsolicited;

    private ResponseTemplate template;

    private InputStream stream;

    private boolean validFrame;

    private OnResponseListener listener;

    private String dataField;
    private String nad;
    private String pcb;
    private String apduLengthHex;
    private String apduData;
    private String lrc;

    private String templateTag;

    private Map<String, String> dataMap;

    /**
     * Hex of APDUs from frames whose second byte was neither 00 nor 40; it is prefixed to the next
     * accepted frame's APDU and then cleared.
     */
    private String pendingData;

    private Timer timer;
    private ResponseTimerTask timerTask;

    public Response(InputStream stream) {

        // The buffer is needed for the mark/reset peek in readFrame; parse casts stream back to
        // BufferedInputStream.
        this.stream = new BufferedInputStream(stream, 8 * 1024);

        initHexTable();

        pendingData = "";

        timer = new Timer();
        timerTask = new ResponseTimerTask(this);
        // The task, which is given this Response, runs every 100 ms after a 100 ms delay until
        // stopTimer cancels it.
        timer.scheduleAtFixedRate(timerTask, 100, 100);

    }

    public final void registerResponseListener(OnResponseListener onResponseListener) {
        this.listener = onResponseListener;
    }

    private static String[] responseDataTags() {
        return new String[]{"C0", "C2", "C3", "C4", "C5", "DF0D", "DF7F", "ED", "EF", "DFA101", "DFA102", "DFA203", "DFA204", "DFA205", "DFA206", "DFA207", "DFA208", "DFA209", "DFA301", "DFA302", "DFA303", "DFA304", "DF28", "DFAE01", "DFAE02", "DFAE03", "DFAE04", "DFAE05", "DFAE57", "DFAE5A", "DFAE22", "9F1E", "48", "63", "5F21", "5F22", "5F23"};
    }

    private static String[] decisionTags() {
        return new String[]{"9F01", "9F40", "81", "9F02", "9F04", "9F03", "9F3A", "9F26", "9F42", "9F44", "9F05", "5F25", "5F24", "94", "4F", "9F06", "82", "50", "9F12", "5A", "5F34", "87", "9F3B", "9F43", "61", "9F36", "9F07", "9F08", "9F09", "89", "8A", "5F54", "8C", "8D", "5F20", "9F0B", "8E", "9F34", "8F", "9F22", "83", "9F27", "9F45", "84", "9D", "73", "9F49", "70", "BF0C", "A5", "6F", "9F4C", "9F2D", "9F2E", "9F2F", "9F46", "9F47", "9F48", "9F1E", "5F53", "9F0D", "9F0E", "9F0F", "9F10", "91", "9F11", "5F28", "5F55", "5F56", "42", "90", "9F32", "92", "86", "9F18", "71", "72", "5F50", "5F2D", "9F13", "9F4D", "9F4F", "9F14", "9F15", "9F16", "9F4E", "9F17", "9F39", "9F38", "80", "77", "5F30", "88", "9F4B", "93", "9F4A", "9F33", "9F1A", "9F1B", "9F1C", "9F1D", "9F35", "95", "9F1F", "9F20", "57", "98", "97", "5F2A", "5F36", "9A", "99", "9F3C", "9F3D", "9F41", "9B", "9F21", "9C", "9F37", "9F23"};
    }

    private static String[] onlineTags() {
        return new String[]{"82", "4F", "DF28", "DFAE57", "DFAE5A", "DFAE02", "DFAE03", "DFAE04", "DFAE05", "50", "57", "5A", "5F20", "5F24", "5F28", "5F2A", "5F30", "5F34", "84", "95", "9A", "9B", "9C", "9F02", "9F03", "9F06", "9F09", "9F10", "9F11", "9F12", "9F1A", "9F1C", "9F1E", "9F21", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F41", "9F53"};
    }

    /**
     * A listener must be registered before a frame passes its check, or the call-back throws
     * NullPointerException. Dispatch only happens when readFrame reports a matching check value;
     * template keeps its value from the last frame that set one.
     */
    public final void parse() {

        BufferedInputStream bis = (BufferedInputStream) stream;
        if (readFrame(bis)) {

            if (unsolicited) {
                listener.onUnsolicitedResponse(getUnSolicitedType(), dataMap);
            } else {
                listener.onResponse(template, dataMap);
            }

        }

    }

    private boolean parseResponse(BufferedInputStream bis) {

        try {
            byte[] nadBytes = new byte[1];
            bis.read(nadBytes, 0, nadBytes.length);
            nad = bytesToHex(nadBytes);

            byte[] pcbBytes = new byte[1];
            bis.read(pcbBytes, 0, pcbBytes.length);
            pcb = bytesToHex(pcbBytes);

            byte[] apduLen = new byte[1];
            bis.read(apduLen, 0, apduLen.length);
            apduLengthHex = bytesToHex(apduLen);

            // The length byte is 0 to 255, so the APDU is at most 255 bytes; readFully loops
            // because a single read may return fewer bytes.
            byte[] apdu = new byte[getReponseAPDULength()];
            readFully(bis, apdu, apdu.length);
            apduData = bytesToHex(apdu);

            byte[] lrcB = new byte[1];
            bis.read(lrcB, 0, lrcB.length);
            lrc = bytesToHex(lrcB);

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (validFrame) {

            String apduData_ = apduData;
            apduData_ = pendingData + apduData_;
            pendingData = "";

            // The last four hex characters are the two status bytes that getSW1 and getSW2 read;
            // fewer than four leaves an empty field.
            dataField = apduData_.length() < 4 ? "" : apduData_.substring(0, apduData_.length() - 4);

            // With no template left, dataMap becomes null, so getUnSolicitedType returns null.
            if (dataField.length() < 4) {
                templateTag = "";
                if (dataMap != null) {
                    dataMap.clear();
                    dataMap = null;
                }
                return isCheckedLRC();
            }

            // The first byte is the template tag, e.g. "E1" for response data.
            templateTag = dataField.substring(0, 2);
            String templateTag_ = templateTag;

            dataField = dataField.substring(2);

            // decodeLength yields how many hex characters the length field takes; readValue below
            // uses that count to cut the template's value out of the rest.
            Object[] returnObjects = decodeLength(dataField);
            int dataLenInt = (int) returnObjects[0];
            dataField = (String) returnObjects[1];
            int index_ = dataLenInt;

            dataMap = new HashMap<>();

            if (dataField.length() <= 0) {
                return isCheckedLRC();
            }

            // An unrecognised tag gives UNKNOWN, whose default branch leaves dts null, so
            // parseTags adds nothing and dataMap stays empty.
            template = ResponseTemplate.getEnumForTemplate(templateTag_);

            String[] dts = null;


            switch (template) {
                case RESPONSE_DATA:
                    dts = responseDataTags();
                    break;
                case DECISION_REQUIRED:
                    dts = decisionTags();
                    break;
                case TRANSACTION_APPROVED:
                    dts = new String[]{"82", "50", "5F20", "5F24", "5F25", "5F28", "5F30", "5F34",
                            "82", "84", "95", "9A", "9C", "9F02", "9F03", "9F06", "9F09", "9F10",
                            "9F11", "9F12", "9F1A", "9F1C", "9F1E", "9F26", "9F27", "9F33", "9F34",
                            "9F35", "9F36", "9F37", "9F41", "DFAE02", "DFAE03", "DFAE57", "DFAE5A"};
                    break;
                case ONLINE_AUTHORISATION_REQUIRED:
                    dts = onlineTags();
                    break;
                case TRANSACTION_DECLINED:
                    dts = decisionTags();
                    break;
                case FILE_CONTROL:
                    dts = new String[]{"80", "81", "82", "83", "84", "85", "86", "87"};
                    break;
                case P2PE_DATA:
                    dts = onlineTags();
                    break;
                case TERMINAL_STATUS_CHANGED:
                    dts = responseDataTags();
                    break;
                default:
                    System.out.println("XXXXXX Unknown template tag: " + templateTag_);
                    System.out.println("XXXXXX Unknown data field: " + dataField);
                    break;

            }

            // Example: dataField "054803123456" starts with the one-byte length 05, so readValue
            // returns "4803123456", and parseTags stores tag 48 with the value "123456".
            parseTags(dataMap, dts, readValue(dataField, index_));

        } else {
            // The APDU of a frame not marked 00 or 40 is kept whole, status bytes included, and
            // prepended to the next accepted frame.
            pendingData += apduData;
        }

        return isCheckedLRC();
    }

    private boolean readFrame(BufferedInputStream bis) {

        try {
            int size = bis.available();

            if (size < 0) return false;

            // Peeks at the NAD and PCB bytes, then reset rewinds so that parseResponse reads the
            // frame from its first byte.
            bis.mark(2);
            bis.read();

            byte[] pcbBytes = new byte[1];
            bis.read(pcbBytes, 0, pcbBytes.length);
            String hex = bytesToHex(pcbBytes);
            bis.reset();

            unsolicited = hex.equals("40");
            solicited = hex.equals("00");

            validFrame = unsolicited || solicited;

            // A frame with any other PCB is read through parseResponse, which stores its APDU in
            // pendingData, and the method then recurses to the next frame; the check result of the
            // skipped frame is ignored.
            if (validFrame)
                return parseResponse(bis);
            else {
                System.out.println("parsing again....");
                parseResponse(bis);
                return readFrame(bis);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * The checks run in this order, so a map holding both 48 and C3 gives CARD_STATUS; the result
     * is null when the map is null or holds none of these tags.
     */
    public final UnSolicitedType getUnSolicitedType() {

        if (dataMap == null) {
            return null;
        } else if (dataMap.containsKey("48")) {
            return UnSolicitedType.CARD_STATUS;
        } else if (dataMap.containsKey("DFA205")) {
            return UnSolicitedType.KEYBOARD_STATUS;
        } else if (dataMap.containsKey("DFA101")) {
            return UnSolicitedType.PIN_ENTRY_STATUS;
        } else if (dataMap.containsKey("C3") || dataMap.containsKey("C4")) {
            return UnSolicitedType.DEVICE_STATUS;
        } else if (dataMap.containsKey("DFA209")) {
            return UnSolicitedType.BATTERY_STATUS;
        }
        return null;
    }

    /**
     * Recomputes the XOR over NAD, PCB, length and this frame's raw APDU, without pendingData, and
     * compares it with the received byte; both sides are two uppercase hex digits.
     */
    public final boolean isCheckedLRC() {
        StringBuilder data = new StringBuilder();
        data.append(getNAD());
        data.append(getPCB());
        data.append(apduLengthHex);
        data.append(apduData);
        data = new StringBuilder(computeLrc(data.toString()));
        return data.toString().equals(getLRC());
    }

    public final boolean isUnSolicitedResponse() {
        return getPCB().equals("40");
    }


    public final boolean isSuccessfulResponse() {
        return getSW1().equals("90") && getSW2().equals("00");
    }

    public final String getNAD() {
        return nad;
    }

    public final String getPCB() {
        return pcb;
    }

    public final int getReponseAPDULength() {
        return Integer.parseInt(apduLengthHex, 16);
    }

    /**
     * Returns {index, text}. If the first byte exceeds 0x80, its low seven bits count the length
     * bytes that follow, that byte is dropped, and index is twice the count; otherwise the byte
     * itself is the length and index is 2. Example: "8103..." gives index 2 over "03...".
     */
    private static Object[] decodeLength(String dt) {

        int firstByte = Integer.parseInt(dt.substring(0, 2), 16);

        int index_ = 2;

        if (firstByte > 0x80) {
            int len = firstByte & 0x7f;
            dt = dt.substring(2);
            index_ = len << 1;
        }
        return new Object[]{index_, dt};
    }

    public final String getDataField() {
        return dataField;
    }

    /**
     * Tags match by prefix in list order. After a match the value is stored, with a repeated tag
     * overwriting the earlier value, and parsing recurses past it, skipping the value plus one
     * length byte. A leading tag absent from the list matches nothing, so parsing stops there.
     */
    private void parseTags(Map<String, String> map, String[] tags, String dField) {

        if (tags == null || dField.length() <= 0) return;

        for (String tag : tags) {

            if (dField.startsWith(tag)) {
                String s = dField.substring(tag.length());
                if (s.length() < 2) return;
                Object[] returnObjects = decodeLength(s);
                int dataLenInt = (int) returnObjects[0];
                dField = (String) returnObjects[1];
                String v = readValue(dField, dataLenInt);
                map.put(tag, v);
                int next = v.length() + 2;
                if (next > dField.length()) return;
                s = dField.substring(next);
                parseTags(map, tags, s);
            }

        }

    }

    /**
     * The APDU must be at least two bytes long, or substring throws.
     */
    public final String getSW1() {
        int len = getReponseAPDULength() * 2;
        return apduData.substring(len - 4, len - 2);
    }

    public final String getSW2() {
        int len = getReponseAPDULength() * 2;
        return apduData.substring(len - 2, len);
    }

    public final String getLRC() {
        return lrc;
    }

    /**
     * Parses the first indx hex characters as a byte count and returns that many bytes of hex
     * after them, cut at the end of the text. Non-hex length text, or an indx outside 1..length,
     * gives "". Example: ("02ABCD", 2) gives "ABCD".
     */
    private String readValue(String dt, int indx) {
        if (indx <= 0 || indx > dt.length()) return "";
        String lengthHex = dt.substring(0, indx);

        int valueLength;
        try {
            valueLength = Integer.parseInt(lengthHex, 16);
        } catch (NumberFormatException e) {
            return "";
        }
        long end = indx + ((long) valueLength << 1);
        if (end > dt.length()) end = dt.length();

        return dt.substring(indx, (int) end);

    }

    private String[] hexTable;

    private void initHexTable() {
        //A table of 0 to 255 two digit hex values
        hexTable = new String[256];

        for (int n = 0; n < 256; ++n) {
            StringBuilder s = new StringBuilder(2);
            byte b = (byte) n;
            // Negative bytes sign-extend on >> 4, so & 0xf keeps only the high nibble: n = 0xAB is
            // byte -85, which shifts to 0xFA and masks to 0xA, giving the entry "AB".
            b = (byte) (b >> 4);
            b &= 0xf;
            s.append(Character.toUpperCase(Character.forDigit(b, 16)));
            b = (byte) (((byte) n) & 0xf);
            s.append(Character.toUpperCase(Character.forDigit(b, 16)));
            hexTable[n] = s.toString();
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; at end of stream it stops, and any
     * unread bytes stay 0.
     */
    private static void readFully(InputStream in, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = in.read(b, off, len - off);
            if (n < 0) break;
            off += n;
        }
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length << 1);
        for (byte aByte : bytes) {
            s.append(hexTable[aByte & 0xff]);
        }
        return s.toString();
    }

    /**
     * This is the same XOR over hex pairs as Command.computeLrc, so a frame built there yields the
     * check byte this side expects.
     */
    private String computeLrc(String dt) {

        String[] bdt = new String[dt.toUpperCase(Locale.getDefault()).length() / 2];
        String cdt = dt.toUpperCase(Locale.getDefault());

        for (int i = 0; i < cdt.length(); i = i + 2) {
            int idx1 = "0123456789ABCDEF".indexOf((cdt.charAt(i)));
            int idx2 = "0123456789ABCDEF".indexOf((cdt.charAt(i + 1)));
            String bin1 = Integer.toBinaryString(idx1);
            String bin2 = Integer.toBinaryString(idx2);
            bin1 = leftPad(bin1, 4);
            bin2 = leftPad(bin2, 4);
            bdt[i / 2] = bin1 + bin2;
        }

        String rn = "00000000";

        for (String aBdt : bdt) {
            StringBuilder xbdt = new StringBuilder(8);
            for (int j = 0; j < 8; j++) {
                xbdt.append(rn.charAt(j) ^ aBdt.charAt(j));
            }
            rn = xbdt.toString();
        }

        String p1 = Integer.toHexString(Integer.parseInt(rn.substring(0, 4), 2)).toUpperCase(Locale.getDefault());
        String p2 = Integer.toHexString(Integer.parseInt(rn.substring(4), 2)).toUpperCase(Locale.getDefault());

        return (p1 + p2);
    }

    private static String leftPad(String str, int num) {

        StringBuilder prefix = new StringBuilder("");
        for (int i = str.length(); i < num; i++) {
            prefix.append("0");
        }
        return prefix + str;
    }

    /**
     * Cancels the scheduled task and drops both references; a second call finds timerTask null and
     * does nothing.
     */
    public final void stopTimer() {

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            timer = null;
        }
    }

    public final String getTemplateTag() {
        return templateTag;
    }
}
