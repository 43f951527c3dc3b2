/*
 * Sends a CAPK location to the device as one TLV entry under tag DF824A, in a frame with command
 * byte 100. In callback mode it passes the string to the listener instead. The value must pass a
 * hex check and then a parameter check under the key "location"; either failure is reported as
 * INPUT_INVALID.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SendCapkLocation implements Runnable {
    private DeviceController controller;
    private final String location;

    SendCapkLocation(DeviceController controller, String hexValue) {
        this.controller = controller;
        this.location = hexValue;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onCapkLocation(this.location);
            return;
        }

        if (!TypeConverter.isValidHex(this.location)) {
            DeviceController.instance.fail(CapkCallback.DeviceError.INPUT_INVALID, "");
            return;
        }

        // The value is wrapped in a one-entry table under "location" so that the shared parameter
        // check can be applied to it.
        Hashtable<String, String> params;
        (params = new Hashtable<>()).put("location", this.location);
        if (!TypeConverter.isValidParams(params)) {
            this.controller.fail(CapkCallback.DeviceError.INPUT_INVALID, "Invalid CAPK location");
            return;
        }

        // pad to whole bytes, then encode as TLV
        String normalizedHex = this.location;
        if (normalizedHex.length() % 2 != 0) {
            normalizedHex = "0" + normalizedHex;
        }

        int byteLength = normalizedHex.length() / 2;
        String encodedLength = CapkRecord.encodeLength(byteLength);
        String tlvData = "DF824A" + encodedLength + normalizedHex;

        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        // The byte count written is half the TLV hex length, one byte for each two hex digits.
        output.write(FrameEncoder.hexToBytes(tlvData), 0, tlvData.length() / 2);

        DeviceController.timeouts.reset();

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 100, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
