/*
 * A wireless WisePad driver that reports EMV and PIN support but no USB or multi-input, and asks
 * for a signature on swipe but not on EMV. Its resume reuses a live connection instead of
 * reconnecting.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;

import ru.valvovo.hardware.reader.ReaderListener;

public class WisePadReaderHandler extends AbstractBbposReader {
    private static final String LogTag = "WISEPAD";
    @Override
    protected String getLogTag() {
        return LogTag;
    }

    public WisePadReaderHandler(Context context, String btMAC, ReaderListener readerListener) {
        super(context, readerListener, null, btMAC);
    }

    @Override
    public void resume(){
        // A reader that is still connected is brought back without reconnecting: the listener is
        // told again that the link is up, and device info is requested again. A stopped or
        // disconnected reader goes through start instead.
        this.waitingForCheckCard = 0;
        if (isStopped || !isConnected()) {
            start();
        } else {
            isPaused = false;
            if (this.readerListener != null) {
                readerListener.onConnectionChanged(true);
            }
            deviceController.getDeviceInfo();
        }

    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }


    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return false;
    }

}
