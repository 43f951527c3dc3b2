/*
 * Builds, fills and checks framed byte packets for a device protocol, and computes a MAC over
 * caller bytes with a shared key. A packet is one array: a start byte, a two-byte length, a
 * command id, then command, subcommand, timeout, a two-byte data length, the data and a trailing
 * XOR checksum. Callers size the packet with the length constructor, set the header fields and
 * data, and call updateCrc last, because any later write leaves the stored checksum stale. The MAC
 * key is static, so setTck and computeMac share it across all packets.
 */
package com.gardazo.xpos;

import android.util.Log;

public class ProtocolPacket {

    private byte[] bytes = new byte[0];
    private int dataLength = 0;

    /**
     * Static, so one setTck call changes the key for every later computeMac call in the process.
     */
    private static byte[] tckKey = new byte[]{0,0,0,0,0,0,0,0};

    private static final int HEADER_LENGTH = 4;
    private static final int FLAG_LENGTH = 1;

    private static final int DATA_OFFSET = HEADER_LENGTH + FLAG_LENGTH;
    private static final int LENGTH_OFFSET = HEADER_LENGTH + FLAG_LENGTH;

    void handleResponse(byte[] src, int srcPos, byte[] dst, int dstPos){

    }

    protected ProtocolPacket() {
    }

    protected ProtocolPacket(int len) {
        dataLength = len;
        // The total size is the data length plus 10: for 8 data bytes the array holds 18, and the
        // length field gets 18 - 4 = 14.
        len = DATA_OFFSET + 4 + len + FLAG_LENGTH; //start flag, lenH, lenL, command id, command, subcommand, timeout, data length (2), data, crc
        bytes = new byte[len];
        bytes[0 + FLAG_LENGTH] = 0; //lenH

        byte[] b = ByteUtils.intToBytes(len - HEADER_LENGTH);
        // When intToBytes returns one byte, it lands in lenL and lenH stays zero; otherwise its
        // first two bytes fill lenH and lenL.
        if (b.length == 1) {
            bytes[1 + FLAG_LENGTH] = b[0]; //lenL
        } else {
            bytes[0 + FLAG_LENGTH] = b[0]; //lenH
            bytes[1 + FLAG_LENGTH] = b[1]; //lenL
        }
        bytes[0] = (byte) 0x4D;
    }

    /**
     * The array is kept as is, not copied, and dataLength comes from its size rather than from the
     * length field: an 18-byte frame gives 18 - 10 = 8.
     */
    protected ProtocolPacket(byte[] data) {
        bytes = data;
        dataLength = data.length - DATA_OFFSET - 4 - FLAG_LENGTH;
    }



    /**
     * Offsets count from index 4: offset 0 is the command, 1 the subcommand, 2 the timeout, and 3
     * and 4 the data length. Unlike getByte, an out-of-range offset throws instead of giving 0.
     */
    protected void setByte(int offset, byte dat) {
        bytes[HEADER_LENGTH + offset] = dat;
    }

    protected byte getByte(int offset) {
        if (offset + HEADER_LENGTH < bytes.length) {
            return bytes[offset + HEADER_LENGTH];
        }
        return 0x0;
    }

    /**
     * Returns the internal array, so writes through it change this packet and can make its
     * checksum stale.
     */
    protected byte[] getBytes() {
        return bytes;
    }

    /**
     * The command id sits at index 3, just below the index that setByte offsets start from.
     */
    protected void setCommandId(byte cmdID) {
        bytes[HEADER_LENGTH - 1] = cmdID;
    }

    protected byte getCommandId() {
        return bytes[HEADER_LENGTH - 1];
    }

    protected void setCommand(byte cmdCode) {
        setByte(0, cmdCode);
    }

    protected void setSubCommand(byte cmdSubCode) {
        setByte(1, cmdSubCode);
    }

    protected byte getCommand() {
        return getByte(0);
    }

    protected byte getSubCommand() {
        return getByte(1);
    }

    protected byte getTimeOut() {
        return getByte(2);
    }

    /**
     * The data must fit the size given to the constructor: a longer array makes arraycopy throw,
     * while a shorter one leaves zero bytes behind it and the length field records only the
     * shorter size.
     */
    protected void setData(byte[] dataField) { //data length
        int len = dataField.length;
        setByte(3, (byte) 0); //handle length high byte
        byte[] b = ByteUtils.intToBytes(len);
        if (b.length == 1) {
            setByte(4, b[0]);
        } else {
            setByte(3, b[0]);
            setByte(4, b[1]);
        }
        System.arraycopy(dataField, 0, bytes, DATA_OFFSET + 4, dataField.length);
    }

    /**
     * Data starts at index 9 (DATA_OFFSET + HEADER_LENGTH), where setData copies it; a read past
     * the end gives 0.
     */
    protected byte getDataByte(int offset) {
        if (offset + DATA_OFFSET + HEADER_LENGTH < bytes.length) {
            return bytes[offset + DATA_OFFSET + HEADER_LENGTH];
        }
        return 0x0;
    }

    protected void setTimeOut(byte timeOut) {
        setByte(2, timeOut);
    }


    /**
     * XORs every byte except the last, the start byte included; for {0x4D, 0x00, 0x02, crc} it
     * gives 0x4D ^ 0x02 = 0x4F.
     */
    private byte computeCrc() {
        byte crcbyte = bytes[0];
        for (int i = 1; i < bytes.length - 1; ++i) {
            crcbyte ^= bytes[i];
        }
        return crcbyte;
    }

    protected void setCrc(byte crc) {
        bytes[bytes.length - 1] = crc;
    }

    protected void updateCrc() {
        setCrc(computeCrc());
    }

    protected byte getCrc() {
        return bytes[bytes.length-1];
    }

    protected boolean checkCrc() {
        byte crc = computeCrc();
        if (crc == getCrc()) {
            return true;
        }
        return false;
    }

    /**
     * The start byte is tested first, so a frame with a wrong first byte never reaches the
     * checksum test.
     */
    protected boolean isValid(){
        if(bytes[0] != (byte)0x4D){
            Log2.warn("packet is not valid cause not 0x4D");
            return false;
        }
        return checkCrc();
    }

    protected boolean isEmpty() {
        return dataLength == 0;
    }
    protected int getDataLength() {
        return dataLength;
    }
    /**
     * A 16-byte key is folded to 8 bytes by XORing its two halves, so key[0]=0x11 with key[8]=0x22
     * gives 0x33. Any other length is logged and leaves the current key unchanged.
     */
    protected static void setTck(byte[] key) {
        if (key.length == 8) { //des
            System.arraycopy(key, 0, tckKey, 0, 8);
            Log.i("POS_SDK", "TCK set");
        } else if (key.length == 16) { //3des
            byte[] deskey = new byte[8];
            for (int i = 0; i < 8; ++i) {
                deskey[i] = (byte) (key[i] ^ key[i + 8]);
            }
            System.arraycopy(deskey, 0, tckKey, 0, 8);
            Log.i("POS_SDK", "TCK set");
        } else {
            Log2.error("TCK length error ");
        }
    }

    /**
     * The input gets at least one zero byte and is padded to a multiple of 8: inLen 8 gives
     * padding 7 and len 16, and inLen 7 gives padding 8 and len 16. The padded bytes are then
     * XOR-folded column by column into one 8-byte block, which DesMac.calculate takes together
     * with the shared key.
     */
    protected static byte[] computeMac(byte[] inBuf, int inLen) {
        int padding_len = 8 - (inLen + 1) % 8;
        int len = inLen + 1 + padding_len;
        byte[] payload1 = new byte[len];
        System.arraycopy(inBuf, 0, payload1, 0, inLen);
        for (int i = inLen; i < len; ++i) {
            payload1[i] = 0;
        }

        byte[] payload = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < len; ++i) {
            payload[i % 8] = (byte) (payload[i % 8] ^ payload1[i]);
        }
        byte[] mac = new byte[0];
        mac = DesMac.calculate(tckKey, payload);
        return mac;
    }

    /**
     * Builds a sample packet in the required order, with the fields and data set before updateCrc,
     * then prints the frame and its command byte; the assert runs only when assertions are
     * enabled.
     */
    protected static void main(String[] args) {
        byte[] paras = ByteUtils.hexToBytes("3130303031323238");
        ProtocolPacket packet = new ProtocolPacket(paras.length);
        packet.setCommandId((byte) 0x10);
        packet.setCommand((byte) 0x88);
        packet.setSubCommand((byte) 0x06);
        packet.setTimeOut((byte) 10);
        packet.setData(paras);
        packet.updateCrc();
        boolean ok = packet.checkCrc();
        assert ok;
        System.out.println(ByteUtils.byteArray2Hex(packet.getBytes()));
        System.out.println(ByteUtils.byteArray2Hex(new byte[]{packet.getByte(0)}));
    }
}
