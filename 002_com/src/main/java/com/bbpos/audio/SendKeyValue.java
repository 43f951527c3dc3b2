/*
 * Sends a hex key value to the device as one TLV entry under tag DF24, in a frame with command
 * byte 108. In callback mode it passes the value to the listener instead. A value that fails the
 * hex check is reported as INPUT_INVALID with an empty message.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;

final class SendKeyValue implements Runnable {
    private DeviceController controller;
    private final String value;

    SendKeyValue(DeviceController controller, String value) {
        this.controller = controller;
        this.value = value;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onKeyValue(this.value);
            return;
        }

        if (!TypeConverter.isValidHex(this.value)) {
            DeviceController.instance.fail(CapkCallback.DeviceError.INPUT_INVALID, "");
            return;
        }

        // pad to whole bytes, then encode as TLV
        String normalizedHex = this.value;
        if (normalizedHex.length() % 2 != 0) {
            // An odd-length value gets a leading zero: "ABC" becomes "0ABC", so encodeLength
            // receives 2.
            normalizedHex = "0" + normalizedHex;
        }

        int byteLength = normalizedHex.length() / 2;
        String encodedLength = CapkRecord.encodeLength(byteLength);
        String tlvData = "DF24" + encodedLength + normalizedHex;

        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        // The byte count written is half the TLV hex length, one byte for each two hex digits.
        output.write(FrameEncoder.hexToBytes(tlvData), 0, tlvData.length() / 2);

        DeviceController.timeouts.reset();

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 108, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
