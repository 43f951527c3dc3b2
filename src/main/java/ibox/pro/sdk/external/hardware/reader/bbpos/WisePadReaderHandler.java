/*
 * Adapts the original WisePad reader as a wireless handler with EMV and PIN input, no USB and one
 * input at a time. It asks for a signature only for swiped cards. Its resume either reuses a live
 * connection or restarts the reader, and in both cases it unpauses.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.content.Context;
import android.util.Log;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

public class WisePadReaderHandler extends AbstractBbposReader {
    private static final String LogTag = "WISEPAD";

    public WisePadReaderHandler(Context context, String deviceName, ReaderListener readerListener) {
        super(context, readerListener, null, deviceName);
    }

    @Override
    public void resume() {
        if(DEBUG) Log.d(getLogTag(), "Resume");
        // The card-check counter is reset on every resume, whichever branch runs.
        waitingForCheckCard = 0;
        // With a live, unstopped connection, resume only unpauses, tells the listener it is
        // connected and refreshes the device info.
        if (!isStopped && isConnected()) {
            isPaused = false;
            if (readerListener != null) {
                readerListener.onConnectionChanged(true);
            }
            deviceController.getDeviceInfo();
        } else {
            // The local copy keeps the stopped state from before start(). Device info is requested
            // only when the reader was not stopped beforehand.
            boolean isStopped = this.isStopped;
            start();
            isPaused = false;
            if(!isStopped) deviceController.getDeviceInfo();
        }
    }

    @Override
    protected String getLogTag() {
        return LogTag;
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
