/*
 * A wired BBPOS reader driver that reports chip and EMV support but no PIN input, multi-input or
 * USB, and asks for a signature on both swipe and EMV payments. Pause and resume map straight onto
 * stop and start, so a pause ends the session completely rather than just suspending it.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;

import ru.valvovo.hardware.reader.ReaderListener;

public class EMVSwipeHandler extends AbstractBbposReader{

    public void setSimpleOnConnected(boolean simpleOnConnected) {
        this.simpleOnConnected = simpleOnConnected;
    }

    private static final String LogTag = "BBPOS";

    @Override
    public void resume(){
        start();
    }

    @Override
    public void pause(){
        stop();
    }

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    /**
     * Passes the serial number on to the base class, with null as the fourth argument.
     */
    public EMVSwipeHandler(Context context,ReaderListener readerListener, String serialNumber) {
        super(context, readerListener, serialNumber, null);
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }


    @Override
    public boolean isMultiInputSupported() {
        return false;
    }

    @Override
    public boolean isUSBSupported() {
        return false;
    }
}
