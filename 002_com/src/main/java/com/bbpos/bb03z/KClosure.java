/*
 * Waits about 100 ms, then passes a null Hashtable to the parser's onDelayedResult callback. An
 * interrupt only cuts the wait short; the callback still runs.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class KClosure implements Runnable {
    private DeviceInfoParser parser;

    KClosure(DeviceInfoParser deviceInfoParser) {
        parser = deviceInfoParser;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }
        parser.callback.onDelayedResult((Hashtable) null);
    }
}
