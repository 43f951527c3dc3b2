/*
 * Plain holder of one exception-list entry, with fields set directly by callers.
 */
package com.pos.sdk.emvcore;

/**
 * A card (PAN and sequence number) on the terminal's exception list.
 */
public class PosEmvExceptionFile {
    public byte[] PAN;
    public byte[] SerialNo;
}
