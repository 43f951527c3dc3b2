/*
 * Carries a code, a sub code and a byte payload. toBytes rebuilds the frame on every call from the
 * current fields, so whatever the sub code and payload array hold at send time is what goes out.
 * The receiver builds these from decoded frames with the three-argument constructor. The segment
 * reader uses the two-argument form to pass a payload without its trailing CRC.
 */
package com.bbpos.codec;

/**
 * Frame whose bytes come from FrameEncoder.buildFrame; equality looks at the command and payload
 * only, never the subcommand.
 */
final class Command extends Message {

	// Key fragment read by ControllerConfig; its bytes are not part of this code (zero-filled).
	protected static final byte[] keyPart = new byte[8];
	protected static final byte[] frameKey = new byte[8];


    protected static final byte[] SIGNATURE_A = new byte[] { (byte) 0x53, (byte) 0x01, (byte) 0xDB,
            (byte) 0xC8 };
    protected static final byte[] SIGNATURE_B = new byte[] { (byte) 0x0F, (byte) 0x60, (byte) 0x35,
            (byte) 0x4B, (byte) 0x5D, (byte) 0x94, (byte) 0xDC, (byte) 0xBA };

    /**
     * Stored by reference and never copied. A caller that changes the array later changes what
     * toBytes sends and what equals compares.
     */
    private byte[] payload;

    /**
     * Command with a zero subtype.
     */
    protected Command(byte cmd, byte[] payload) {
        super(cmd, (byte) 0x00);
        // Command 0x50 is the one case where this constructor sets flags; the three-argument
        // constructor never does.
        if (cmd == (byte) 0x50)
            setSubCode((byte) 0x80);
        this.payload = payload;
    }

    /**
     * Typical Command.
     */
    protected Command(byte cmd, byte subcmd, byte[] payload) {
        super(cmd, subcmd);
        this.payload = payload;
    }

    protected final byte[] getPayload() {
        return payload;
    }

    @Override
    protected final byte[] toBytes() {
        return FrameEncoder.buildFrame(getCode(), getSubCode(), payload);
    }

    @Override
    protected final Message copy() {
        // The copy shares the same payload array and is built without the 0x50 flag step.
        return new Command(getCode(), getSubCode(), payload);
    }

    @Override
    public final boolean equals(Object x) {
        // instanceof is false for null and for a StatusMessage, so both compare unequal.
        if (!(x instanceof Command))
            return false;
        Command that = (Command) x;
        if (that.getCode() != this.getCode())
            return false;
        // Two null payloads are equal; when only one is null, the length read throws and the catch
        // turns that into false.
        if (that.payload == null && this.payload == null)
            return true;
        try {
            if (that.payload.length != this.payload.length)
                return false;
            for (int i = 0; i < this.payload.length; i++)
                if (that.payload[i] != this.payload[i])
                    return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
