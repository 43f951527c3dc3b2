/*
 * A packet with no payload of its own: toBytes and toPayload both ask FrameCodec to encode just
 * the type code and sub code.
 */
package com.bbpos.bbdevice;

/**
 * A packet defined entirely by its type code and sub code. Both encodings are derived from those
 * two values alone.
 */
final class CommandRequest extends PacketData {
    protected static final byte[] keyFragment = new byte[] {0, 0, 0, 0};

    /**
     * Both codes go to PacketData, where getTypeCode and getSubCode read them back.
     */
    protected CommandRequest(byte typeCode, byte subCode) {
        super(typeCode, subCode);
    }

    @Override
    protected final byte[] toBytes() {
        return FrameCodec.toBytes(getTypeCode(), getSubCode());
    }

    @Override
    protected final byte[] toPayload() {
        return FrameCodec.toPayload(getTypeCode(), getSubCode());
    }

    /**
     * The copy is rebuilt from the two codes, so it encodes identically to the original.
     */
    @Override
    protected final PacketData copy() {
        return new CommandRequest(getTypeCode(), getSubCode());
    }
}
