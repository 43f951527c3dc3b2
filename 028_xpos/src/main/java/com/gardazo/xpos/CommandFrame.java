/*
 * Builds an outgoing frame by filling a new PacketBuffer sized for the payload with type, subtype,
 * flags, status and data, then sealing it. The constructors without a type use 33, and those
 * without data pass an empty payload. getByte and getBytes read from the sealed buffer.
 */
package com.gardazo.xpos;

public class CommandFrame {
    private PacketBuffer buffer = null;

    public CommandFrame(int subtype, int flags, int status) {
        fillFrame(33, subtype, flags, status, new byte[0]);
    }

    public CommandFrame(int subtype, int flags, int status, byte[] dataBytes) {
        fillFrame(33, subtype, flags, status, dataBytes);
    }

    public CommandFrame(int type, int subtype, int flags, int status, byte[] dataBytes) {
        fillFrame(type, subtype, flags, status, dataBytes);
    }

    public CommandFrame(int type, int subtype, int flags, int status) {
        fillFrame(type, subtype, flags, status, new byte[0]);
    }

    private void fillFrame(int type, int subtype, int flags, int status, byte[] dataBytes) {
        // The buffer is sized from the payload length before the fields are set, and seal runs
        // only after every field and the data are in place.
        buffer = new PacketBuffer(dataBytes.length);
        buffer.setType((byte) type);
        buffer.setSubtype((byte) subtype);
        buffer.setFlags((byte) flags);
        buffer.setStatus((byte) status);
        buffer.setData(dataBytes);
        buffer.seal();
    }

    public byte getByte(int i) {
        return buffer.getByte(i);
    }

    public byte[] getBytes() {
        return buffer.getBytes();
    }

}
