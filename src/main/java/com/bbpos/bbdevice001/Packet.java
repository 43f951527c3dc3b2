/*
 * Holds one frame as header, type, code and payload. One constructor builds a frame to send and
 * the other parses received bytes; toBytes packs type and code into the status byte, adds the
 * big-endian length and appends Checksum.compute over everything before it.
 */
package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;

class Packet {
    private byte[] header;
    private byte type;
    private byte code;
    private byte[] payload;
    private boolean isOdd = false;
    private byte batteryStatus;

    protected Packet(byte[] header, byte type, byte code, byte[] payload) {
        this.header = header;
        this.type = type;
        this.code = code;
        this.payload = payload;

        // Parity comes from the second header byte, e.g. 0x03 is odd.
        int num = header[1] & 0xff;  // 0~255
        if (num%2 == 1) {
            isOdd = true;
        }
    }

    /**
     * Expects at least 5 + len bytes; the trailing checksum byte is not read here.
     */
    protected Packet(byte[] packet) {
        this.header = new byte[2];
        System.arraycopy(packet, 0, this.header, 0, this.header.length);
        // Example status 0x91: type 2 from the top two bits, battery 1 from bits 5 and 4, code 1
        // from the low four bits; the masks undo sign extension of negative bytes.
        this.type = (byte)((packet[2] >> 6) & 0x03);
        this.code = (byte)(packet[2] & 0x0f);
        // bits 4 and 5 of the status byte: 0 battery fine, 1 low, 2 critically low
        this.batteryStatus = (byte)((packet[2] >> 4) & 0x03);

        int len = ((packet[3] & 0xff) << 8) | (packet[4] & 0xff);
        payload = new byte[len];
        System.arraycopy(packet, 5, payload, 0, len);

        if ((header[1] & 0xff)%2 == 1) {
            isOdd = true;
        }
    }

    protected byte[] getHeader() {
        return header;
    }

    protected byte getType() {
        return type;
    }

    protected byte getCode() {
        return code;
    }

    protected byte[] getPayload() {
        return payload;
    }

    protected byte getBatteryStatus() {
        return batteryStatus;
    }

    protected boolean isOdd() {
        return isOdd;
    }

    protected void setCode(byte code) {
        this.code = code;
    }

    protected byte[] toBytes() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        outputStream.write(header, 0, header.length);
        // Battery bits are never written, so they go out as zero; e.g. type 1, code 5 gives 0x45.
        outputStream.write(((type & 0x03) << 6) | (code & 0x0f));

        if (payload != null) {
            // Only the low 16 bits of the payload length are sent.
            outputStream.write((payload.length >> 8) & 0xff);
            outputStream.write(payload.length & 0xff);
            outputStream.write(payload, 0, payload.length);
        } else {
            outputStream.write(0);
            outputStream.write(0);
        }

        byte checksum = Checksum.compute(outputStream.toByteArray());
        outputStream.write(checksum);

        return outputStream.toByteArray();
    }

    /**
     * Header and payload are copied, so changes to the copy don't reach this packet; batteryStatus
     * is not carried over and isOdd is recomputed.
     */
    protected Packet copy() {
        byte[] header = new byte[this.header.length];
        System.arraycopy(this.header, 0, header, 0, header.length);

        byte[] payload = null;
        if (this.payload != null) {
            payload = new byte[this.payload.length];
            System.arraycopy(this.payload, 0, payload, 0, payload.length);
        }

        return new Packet(header, type, code, payload);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
