/*
 * Sends the image chunk selected by DeviceController.imageIndex under command byte 118, with 33
 * after the prefix, followed by the hex-decoded chunk and its length. In callback mode the
 * listener gets unsupportedError instead.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;

final class SendImageData implements Runnable {
    private DeviceController controller;

    SendImageData(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onError(DeviceController.unsupportedError);
            return;
        }

        DeviceController.timeouts.reset();

        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        output.write(33);

        byte[] payload;
        // imageIndex is read but not advanced here, so running this again resends the same chunk.
        // The index must lie inside imageData.
        int length = (payload = FrameEncoder.hexToBytes(DeviceController.imageData[DeviceController.imageIndex])).length;

        // header followed by a big-endian 16-bit payload length
        output.write(255);
        output.write(0);
        output.write(0);
        // For a 300-byte payload the two length bytes are 0x01 and 0x2C.
        output.write(length >> 8 & 255);
        output.write(length & 255);
        output.write(payload, 0, length);

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 118, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
