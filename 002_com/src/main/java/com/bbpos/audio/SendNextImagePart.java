/*
 * Sends the next part from DeviceController.imageParts under command byte 118, with 27 after the
 * prefix. It advances the shared part index on each run, so repeated runs walk the array in order.
 * It has no callback-mode branch.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;

final class SendNextImagePart implements Runnable {
    private DeviceController controller;

    SendNextImagePart(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        DeviceController.timeouts.reset();

        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        output.write(27);

        byte[] payload;
        int length = (payload = FrameEncoder.hexToBytes(DeviceController.imageParts[DeviceController.imagePartIndex])).length;
        // The index moves on before sendFrame is called, so it advances even when the frame is
        // refused. It must stay below imageParts.length, or the array read throws.
        DeviceController.imagePartIndex = DeviceController.imagePartIndex + 1;

        // header followed by a big-endian 16-bit payload length
        output.write(255);
        output.write(0);
        output.write(0);
        output.write(length >> 8 & 255);
        output.write(length & 255);
        output.write(payload, 0, length);

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 118, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
