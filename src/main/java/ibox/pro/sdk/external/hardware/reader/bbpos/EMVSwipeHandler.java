/*
 * Handles the EMV and swipe reader as a wired device that cannot take PIN input or USB. It asks
 * for a signature for both swipe and chip payments and takes one input at a time. The capability
 * methods return fixed values. pause and resume fully stop and restart the reader instead of
 * keeping the connection. setSimpleOnConnected writes an inherited flag before or between
 * sessions.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class EMVSwipeHandler extends AbstractBbposReader {
    private static final String LogTag = "BBPOS";

    public EMVSwipeHandler(Context context, ReaderListener readerListener, String deviceName) {
        super(context, readerListener, deviceName, null);
    }

    public void setSimpleOnConnected(boolean simpleOnConnected){
        this.simpleOnConnected = simpleOnConnected;
    }

    @Override
    public void resume() {
        // Resuming means starting again from scratch, because pause stops the reader rather than
        // suspending it.
        start();
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    protected String getLogTag() {return LogTag;}

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    @Override
    public boolean isUSBSupported() {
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
}
