/*
 * Sends two hex fields, each introduced by a code byte the caller supplies, in one frame under
 * command byte 64. In callback mode only the parameter table reaches the listener, not the two
 * strings or codes.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SendTwoFieldCommand implements Runnable {
    private DeviceController controller;
    private final Hashtable params;
    private final String first;
    private final String second;
    private final int code1;
    private final int code2;

    SendTwoFieldCommand(DeviceController controller, Hashtable paramPairs, String firstValue, String secondValue, int firstCode, int secondCode) {
        this.controller = controller;
        this.params = paramPairs;
        this.first = firstValue;
        this.second = secondValue;
        this.code1 = firstCode;
        this.code2 = secondCode;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onTwoField(this.params);
            return;
        }

        // Both fields are decoded before the timeout reset, so the reset and the frame follow only
        // once both conversions have returned.
        byte[] firstBytes = FrameEncoder.hexToBytes(this.first);
        byte[] secondBytes = FrameEncoder.hexToBytes(this.second);

        DeviceController.timeouts.reset();

        // each field is preceded by its code byte
        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        // write(int) keeps the low eight bits of each code, and no length bytes are written. For
        // example, codes 1 and 2 with "AB" and "CDEF" give prefix, 01, AB, 02, CD, EF.
        output.write(this.code1);
        output.write(firstBytes, 0, firstBytes.length);
        output.write(this.code2);
        output.write(secondBytes, 0, secondBytes.length);

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 64, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
