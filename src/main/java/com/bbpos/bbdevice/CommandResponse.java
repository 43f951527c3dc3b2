/*
 * Carries a payload with its two codes. When built through the two-argument constructor, the
 * payload is encrypted under keyData; in all cases it is encoded through FrameCodec.
 */
package com.bbpos.bbdevice;

/**
 * Frames share static encryption state: every constructor resets awaitingResponse, so the most
 * recently built frame decides it for all.
 */
final class CommandResponse
    extends PacketData
{
    private byte payload[];
    protected static final byte keyFragment[] = { 53, 19, -125, -81 };
    /**
     * keyEnabled is read only by the two-argument constructor, so changing it does not affect
     * frames already built.
     */
    protected static boolean keyEnabled = false;
    /**
     * keyData must be set before a frame with a payload is built while keyEnabled is true, because
     * it is passed straight to Cipher.encrypt as the key.
     */
    protected static byte keyData[] = null;
    protected static boolean awaitingResponse = false;
    
    protected final byte[] getPayload()
    {
        // Returns the stored array itself, so changing it changes what toBytes and toPayload
        // encode.
        return payload;
    }

    @Override
    protected final byte[] toBytes()
    {
        return FrameCodec.encodeFrame(getTypeCode(), getSubCode(), payload);
    }

    protected CommandResponse(byte typeCode, byte subCode, byte data[])
    {
        super(typeCode, subCode);
        // The three-argument constructor stores data as given, with no encryption and no sub code
        // flag.
        payload = data;
        // Type -112 sets awaitingResponse, type -111 leaves it unchanged, and any other type
        // clears it.
        if(typeCode == -112)
            awaitingResponse = true;
        else
        if(typeCode != -111)
            awaitingResponse = false;
    }

    protected CommandResponse(byte typeCode, byte data[])
    {
        super(typeCode, (byte)0);
        // Type 80 always gets sub code 128 and is never encrypted, even while encryption is on.
        if(typeCode == 80)
            setSubCode((byte) 128);
        payload = data;
        if(keyEnabled && typeCode != 80)
        {
            // Bit 0x40 of the sub code marks an encrypted payload; a null payload still gets the
            // flag but nothing is encrypted.
            setSubCode((byte)(getSubCode() | 0x40));
            if(data != null)
            {
                // A checksum byte is appended to the data before it is encrypted.
                byte checksum = Checksums.checksum(data);
                byte withChecksum[] = new byte[data.length + 1];
                System.arraycopy(data, 0, withChecksum, 0, data.length);
                withChecksum[data.length] = checksum;
                // Example: 10 data bytes plus the checksum make 11, which Cipher pads to 16 before
                // encrypting, so the stored payload grows to 16 bytes.
                payload = Cipher.encrypt(withChecksum, keyData);
            }
        }
        if(typeCode == -112)
            awaitingResponse = true;
        else
        if(typeCode != -111)
            awaitingResponse = false;
    }

    @Override
    protected final byte[] toPayload()
    {
        return FrameCodec.encodePayload(getTypeCode(), getSubCode(), payload);
    }

    @Override
    protected final PacketData copy()
    {
        // The copy reuses the stored payload, which may already be encrypted, so it goes through
        // the raw constructor to avoid encrypting it twice.
        return new CommandResponse(getTypeCode(), getSubCode(), payload);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if((obj instanceof CommandResponse))
        {
            CommandResponse dataframe = (CommandResponse) obj;
            // Sub codes are not compared, so frames differing only in sub code are equal.
            if(dataframe.getTypeCode() == getTypeCode())
            {
                if(dataframe.payload == null && payload == null)
                    return true;
                // If exactly one payload is null, the length access throws and the catch reports
                // the frames as unequal.
                try
                {
                    // Payloads {1, 2} and {1, 3} have equal length but differ at index 1, so the
                    // loop returns false there.
                    if(dataframe.payload.length == payload.length)
                    {
                        for(int i = 0; i < payload.length; i++)
                            if(dataframe.payload[i] != payload[i])
                                return false;

                        return true;
                    }
                }
                catch(Exception exception)
                {
                    return false;
                }
            }
        }
        return false;
    }
}
