/*
 * Builds and reads reader frames. A frame holds the 0x4D marker, two length bytes counting
 * everything after the first four, and the command id at byte 3. Command, sub command and timeout
 * sit at bytes 4 to 6, a two-byte data length at 7 and 8, the data from byte 9, and a final XOR
 * check byte. A sender sizes the frame from its data length, fills the fields through the setters,
 * copies the data, may write a MAC, and calls updateCrc last because the check covers every
 * earlier byte. A received array is wrapped unchanged and tested with isValid.
 */
package com.gardazo.xpos;

/*
 * 通信协议的封包和解包
 */

public class Packet {

    // 加密密钥
    private static byte[] desKey = {0, 0, 0, 0, 0, 0, 0, 0};


    // 数据区
    private byte[] bytes = new byte[0];
    private int dataLength = 0;


    /*
     * 命令字段从第五字节开始，因此要加一个偏移量。
     */
    private final static int OFFSET_HEADER = 4;
    private final static int SUB_OFFSET = 1;

    /**
     * Together these two add 10 bytes around the data: four header bytes, five command-field bytes
     * and the check byte. setData also uses SUFFIX_LENGTH to find the data start at byte 9.
     */
    private final static int PREFIX_LENGTH = 5;
    private final static int SUFFIX_LENGTH = 5;

    protected Packet() {

    }

    /**
     * Constructor
     *
     * @param dataLength
     */
    protected Packet(final int dataLength) {
        this.dataLength = dataLength;
        // For 17 data bytes the array is 27 long, and bytes 1 and 2 carry 23, the length past the
        // first four bytes.
        int len = dataLength + PREFIX_LENGTH + SUFFIX_LENGTH;
        bytes = new byte[len];
        bytes[1] = 0;
        byte[] dat = Util.IntToHex(len - OFFSET_HEADER);
        if (dat.length == 1) {
            bytes[2] = dat[0];
        } else {
            bytes[1] = dat[0];
            bytes[2] = dat[1];
        }
        bytes[0] = 0x4D;
    }

    /**
     * Constructor
     *
     * @param receivedData
     */
    protected Packet(final byte[] receivedData) {
        bytes = receivedData;
        // The two terms cancel, so dataLength becomes the whole array length and isEmpty is true
        // only for an empty array.
        dataLength = receivedData.length - PREFIX_LENGTH + PREFIX_LENGTH;
    }

    /**
     * Write a byte to the specified offset
     *
     * @param offset byte position in the byte array, starting at zero
     * @param dat    value of byte to write
     */
    protected void setByte(final int offset, final byte dat) {
        // Offsets are relative to byte 4, so setByte(0) writes the command byte. There is no
        // bounds check, and an offset past the array throws ArrayIndexOutOfBoundsException.
        bytes[OFFSET_HEADER + offset] = dat;
    }

    /**
     * Get a byte from specified offset
     *
     * @param offset byte position in the byte array, starting at zero
     */
    protected byte getByte(final int offset) {
        // Reads past the end give 0 instead of throwing, so a short received packet reads as zero
        // fields.
        if (offset + OFFSET_HEADER < bytes.length) {
            return bytes[offset + OFFSET_HEADER];
        }
        return 0;

    }

    /**
     * Returns the whole packet byte array.
     */
    protected byte[] getBytes() {
        return bytes;
    }

    /**
     * Set the CmdID.
     */
    protected void setCmdId(byte cmdID) {
        this.bytes[3] = cmdID;
    }

    /**
     * Get the CmdID.
     */
    protected byte getCmdId() {
        return this.bytes[3];
    }

    /**
     * Writes a command code byte to the packet.
     *
     * @param cmdCode
     */
    protected void setCmd(byte cmdCode) {
        setByte(0, cmdCode);
    }

    protected void setSubCmd(byte cmdSubCode) {
        setByte(SUB_OFFSET, cmdSubCode);
    }

    /**
     * Get command code byte from packet.
     */
    protected byte getCmd() {
        return getByte(0);
    }

    protected byte getSubCmd() {
        return getByte(SUB_OFFSET);
    }

    /**
     * Get command code timout value from packet.
     */
    protected byte getTimeout() {
        return getByte(2);
    }

    /**
     * Write bytes in the data field. Length is filled automatically.
     *
     * @param dataField data bytes
     */
    protected void setData(final byte[] dataField) {
        int len = dataField.length;
        // The high byte is cleared first so that a one-byte length leaves it zero.
        setByte(3, (byte) 0);
        byte[] dat = Util.IntToHex(len);
        if (dat.length == 1) {
            setByte(4, dat[0]);
        } else {
            setByte(3, dat[0]);
            setByte(4, dat[1]);
        }
        System.arraycopy(dataField, 0, this.bytes, OFFSET_HEADER + SUFFIX_LENGTH, dataField.length);
    }

    /**
     * Compute the MAC and write it in front of the last nine bytes of the packet.
     */
    private void applyMac(byte[] paras, byte[] randomKey, byte[] posid) {
        // The 8 MAC bytes land just before the check byte. The data length given to the
        // constructor must therefore leave 8 bytes after the data, as main does by adding 8.
        byte[] mac_B = computeMac(paras, randomKey, posid);
        System.arraycopy(mac_B, 0, this.bytes, (this.bytes.length - 9), mac_B.length);
    }

    private static byte[] computeMac(byte[] paras, byte[] randomKey, byte[] posid) {
        // The MAC key is randomKey XORed with paras padded to 16 bytes with 0xFF. That result is
        // XORed again with the first 11 posid bytes followed by the first 5 randomKey bytes.
        byte[] macKey1 = Util.xor16Byte(randomKey, Util.padBytes(paras, (byte) 0xFF, 16));
        byte[] posid1 = Util.byteMerger(Util.subByte(posid, 0, 11),
                Util.subByte(randomKey, 0, 5));
        byte[] macKey = Util.xor16Byte(macKey1, posid1);

        byte[] macData;
        if (paras.length % 8 != 0) {
            // Data is zero-padded to the next multiple of 8, so 9 bytes become 16, and a length
            // that is already a multiple is copied unchanged.
            macData = new byte[((paras.length / 8) + 1) * 8];
            macData = Util.padBytes(paras, (byte) 0x00, ((paras.length / 8) + 1) * 8); // Fill
            // with
            // '0x00'
        } else {
            macData = new byte[paras.length];
            System.arraycopy(paras, 0, macData, 0, paras.length);
        }

        int groupCount = macData.length / 8;
        byte[] DE1 = new byte[8];
        byte[] DE2 = new byte[8];
        byte[] mac_A = new byte[8];
        byte[] mac_B = new byte[8];

        byte[] randomKeyAfter = Util.subByte(randomKey, 0, 8);
        byte[] firstBytes = Util.subByte(macData, 0, 8);


        try {

            // Each block is enciphered with macBlock, XORed with the first 8 randomKey bytes, and
            // then XORed into the next block, so only the last block's result leaves the loop.
            for (int i = 0; i < (macData.length / 8); i++) {
                DE1 = DesCipher.macBlock(macKey, firstBytes);
                DE2 = Util.xor8(DE1, randomKeyAfter);
                if (i + 1 < (macData.length / 8)) {
                    firstBytes = Util.xor8(DE2, Util.subByte(macData, (i + 1) * 8, 8));
                }
            }
            // The last 4 bytes of the final result, followed by four zero bytes, go through
            // macFinal. If any DesCipher call throws, the exception is printed and mac_B stays
            // eight zero bytes.
            mac_A = Util.padBytes(Util.subByte(DE2, 4, 4), (byte) 0x00, 8);
            mac_B = DesCipher.macFinal(macKey, mac_A);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return mac_B;
    }

    /**
     * Positions at or past the end of data read as 0 through byteAt, so the result is always len
     * bytes long.
     */
    public byte[] copyRange(byte[] data, int start, int len) {
        byte[] subByte = new byte[len];
        for (int i = 0; i < len; i++) {
            subByte[i] = byteAt(data, start + i);
        }
        return subByte;
    }

    protected byte byteAt(byte[] data, int off) {
        if (off < data.length) {
            return data[off];
        }
        return 0;

    }

    /**
     * Get a byte from specified offset
     *
     * @param offset byte position in the byte array, starting at zero
     */
    protected byte getDataByte(final int offset) {
        if (offset + OFFSET_HEADER + PREFIX_LENGTH < bytes.length) {
            return bytes[offset + OFFSET_HEADER + PREFIX_LENGTH];
        }
        return 0;

    }

    /**
     * Set command code timeout value in packet.
     */
    protected void setTimeout(byte timeOut) {
        setByte(2, timeOut);

    }

    /**
     * Calculate the CRC checksum by performing an XOR over the packet's bytes.
     *
     * @return 8-bit CRC
     */
    private byte calcCrc() {
        // XOR of every byte except the last one. For example, 4D 00 03 10 followed by a check byte
        // gives 4D^00^03^10 = 5E.
        byte crcbyte = this.bytes[0];
        for (int i = 1; i < (bytes.length - 1); i++) {
            crcbyte ^= bytes[i];
        }
        return crcbyte;
    }

    /**
     * Update the CRC byte with the calculated value.
     *
     * @param crc
     */
    protected void setCrc(byte crc) {
        this.bytes[bytes.length - 1] = crc;
    }

    /**
     * Update the CRC with the calcualted value.
     */
    protected void updateCrc() {
        setCrc(calcCrc());
    }

    /**
     * Get the CRC checksum from the packet's CRC byte.
     */
    protected byte getCrc() {
        return this.bytes[this.bytes.length - 1];
    }

    /**
     * Check if the computed crc is equal to the crc returned by the reader
     *
     * @return true if the computed crc matches the packet crc byte
     */
    protected boolean checkCrc() {
        byte crc = calcCrc();
        if (crc == getCrc()) {
            return true;
        }
        return false;
    }

    /**
     * Check if packet is formatted correctly.
     */
    protected boolean isValid() {
        // Only the marker and the check byte are tested; the length field is not compared with the
        // array size.
        if (this.bytes[0] != 0x4D) {
            Tip.logWarning("packet is not valid cause not 0x4D");
            return false;
        }

        return checkCrc();
    }

    /**
     * Packet is empty if there is no data.
     */
    protected boolean isEmpty() {
        return dataLength == 0;
    }

    /**
     * Return data length.
     */
    protected int getLength() {
        return this.dataLength;
    }

    /**
     * Set key for MAC calculation
     */
    protected static void setKey(final byte[] key) {
        Tip.logInfo("TCK");
        // A 16-byte key is folded into 8 bytes by XORing its two halves, so key bytes 0x12 and
        // 0x34 give 0x26 in that position. Any other length leaves the key unchanged.
        if (key.length == 8) {
            System.arraycopy(key, 0, desKey, 0, 8);
            Tip.logInfo("TCK updated");
        } else if (key.length == 16) {
            byte[] deskey = new byte[8];
            for (int i = 0; i < 8; i++) {
                deskey[i] = (byte) (key[i] ^ key[i + 8]);
            }
            System.arraycopy(deskey, 0, desKey, 0, 8);
            Tip.logInfo("TCK updated");
        } else {
            Tip.logInfo("TCK length error ");
        }

    }

    /**
     * Generate MAC according to secret key desKey
     */
    protected static byte[] generateMac(final byte[] ibuf, final int ilen) {
        // The padding always adds at least one zero byte, so 7 input bytes and 9 input bytes both
        // become 16.
        int padding_len = 8 - (ilen + 1) % 8;
        int len = ilen + 1 + padding_len;
        byte payload1[] = new byte[len];

        System.arraycopy(ibuf, 0, payload1, 0, ilen);
        for (int i = ilen; i < len; i++) {
            payload1[i] = 0;
        }

        byte[] payload = {0, 0, 0, 0, 0, 0, 0, 0};
        // The padded input is folded into 8 bytes by XORing byte i into position i % 8, and only
        // that one block is enciphered.
        for (int i = 0; i < len; i++) {
            payload[i % 8] = (byte) (payload[i % 8] ^ payload1[i]);
        }

        byte[] mac = new byte[0];
        mac = DesCipher.singleDesMac(desKey, payload);

        return mac;
    }

    void copyArray(byte[] src, int srcOff, byte[] dst, int dstOff) {
    }

    // The names Vpos uses for the same fields.
    protected byte[] getRawData() {
        return getBytes();
    }

    protected boolean isCrcValid() {
        return checkCrc();
    }

    protected void setCommandId(byte cmdID) {
        setCmdId(cmdID);
    }

    protected void setDataTag(byte cmdCode) {
        setCmd(cmdCode);
    }

    protected void setLenHigh(byte cmdSubCode) {
        setSubCmd(cmdSubCode);
    }

    protected void computeLrc() {
        updateCrc();
    }

    public static void main(String[] args) {
        byte[] paras = Util.HexStringToByteArray("010102020303040405");
        byte[] ranmdomKey = Util.HexStringToByteArray("68F17FF9C87F96BB8CFF2A364BF037C7");
        byte[] posid = Util.HexStringToByteArray("0A46000302120110000229");

        // The data area holds the 9 parameter bytes plus 8 bytes of room for the MAC that applyMac
        // writes at its end.
        Packet p = new Packet(paras.length + 8);
        p.setCmdId((byte) 0x10);
        p.setCmd((byte) 0x88);
        p.setSubCmd((byte) 0x06);
        p.setTimeout((byte) 0x0A);

        p.setData(paras);
        p.applyMac(paras, ranmdomKey, posid);
        // The check byte is computed last because it must cover the MAC bytes written just before.
        p.updateCrc();

        boolean f = p.checkCrc();
        assert f;
        System.out.println(Util.byteArray2Hex(p.getBytes()));
        System.out.println(Util.byteArray2Hex(new byte[]{p.getByte(0)}));
    }
}
