/*
 * Builds the byte frame for an outgoing command. A subclass fills the cla, ins, p1, p2 and data
 * hex strings, and getCommand wraps them as "0100", a one-byte length, the body and a one-byte XOR
 * check value, then converts that hex text to bytes. The helpers convert between text, hex digits
 * and packed digits. Each new instance becomes the static current command.
 */
package com.rennetix.reader.emv;

import com.rennetix.reader.emv.commands.SolicitedType;

import java.util.Locale;
import java.util.Map;

public class Command {

    private Map<String, String> dataMap;

    protected String cla;

    protected String ins;

    protected String p1;

    protected String p2;

    protected String data;

    /**
     * Every constructor call sets this, so it holds the most recently constructed command across
     * all instances.
     */
    private static Command currentCommand;

    public Command() {

        currentCommand = this;
    }

    public static Command getCurrentCommand() {
        return currentCommand;
    }

    public SolicitedType getType() {
        return null;
    }

    private String commandString;

    /**
     * Example: cla "00", ins "A4", p1 "04", p2 "00" and data "" give the body "00A40400" (4
     * bytes), so the frame is "0100" + "04" + body, and its check value is 01^00^04^00^A4^04^00 =
     * A5. getCommandString returns null until this runs.
     */
    public byte[] getCommand() {

        String str = buildBody();
        str = "0100" + lengthHex(str) + str;
        str = str + computeLrc(str);

        commandString = str;

        return hexToBytes(str);
    }
    public String getCommandString(){
        return commandString;
    }

    private String buildBody() {
        // data must be non-null; when it is empty its length byte is left out too, so the body is
        // just the four header bytes.
        return cla + ins + p1 + p2 + (data.length() <= 0 ? "" : lengthHex(data) + data);
    }

    /**
     * Halves the hex character count (an odd count rounds down) and prints it as uppercase hex,
     * e.g. "9F0206" gives "03"; 256 bytes or more give three or more digits.
     */
    protected static String lengthHex(String Data) {
        long len = Data.length() / 2;
        return String.format("%02X", Integer.parseInt(len + "", 10));
    }

    /**
     * XORs every byte of an even-length hex string into two uppercase hex digits. Each pair
     * becomes 8 binary chars, and XORing two '0'/'1' chars yields the int 0 or 1, which is
     * appended as a digit. An odd length makes charAt(i + 1) throw.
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

        return p1 + p2;

    }

    protected static String leftPad(String str, int num) {

        StringBuilder prefix = new StringBuilder("");
        for (int i = str.length(); i < num; i++) {
            prefix.append("0");
        }

        return prefix + str;

    }

    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    protected static String charsToHex(String text) {
        String result = "";
        for (int i = 0; i < text.length(); i++) {
            result = result + Integer.toHexString(text.charAt(i)).toUpperCase(Locale.getDefault());
        }
        return result;
    }

    protected final String packedHex(String maxAmount) {

        String g = "";
        for (byte b1 : packDigits(maxAmount)) {
            g = g + String.format("%02X", b1);
        }
        return g;
    }

    /**
     * Packs two digits per byte, high nibble first, and pads an odd-length string with a leading
     * "0": "125" becomes 0x01, 0x25, so packedHex returns "0125".
     */
    private byte[] packDigits(String pin) {
        if (pin.length() % 2 != 0)
            return packDigits("0" + pin);

        int offset = 0;
        byte[] bytes = pin.getBytes();
        byte[] stripe = new byte[pin.length() >> 1];
        for (int i = 0; i < stripe.length << 1; i++) {
            stripe[i >> 1] |= Character.digit((char) bytes[i + offset], 16) << (i % 2 == 1 ? 0 : 4);
        }
        return stripe;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }
}
