/*
 * Carries one AID's parameter set as public fields that callers fill in and pass to the kernel;
 * the class has no logic or checks of its own.
 */
package com.pos.sdk.emvcore;

/**
 * One application (AID) and its terminal parameters for the EMV kernel.
 */
public class PosEmvAid {
    public byte[] AID;
    public boolean SelectIndicator;
    public byte[] Version;
    public byte[] TACDenial;
    public byte[] TACOnline;
    public byte[] TACDefault;
    public int FloorLimit;
    public int Threshold;
    public int TargetPercentage;
    public int MaxTargetPercentage;
    public byte[] dDOL;
    public byte[] tDOL;
    /** Kernel and contactless limit TLVs of the scheme. */
    public byte[] CombinationData;
}
