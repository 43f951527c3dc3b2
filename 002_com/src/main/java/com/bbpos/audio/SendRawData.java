/*
 * Sends caller bytes after the prefix, under command byte 74. In recording mode it instead closes
 * the recorder and stops recording when AudioConfig.enabled is set.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;

final class SendRawData implements Runnable {
    private DeviceController controller;
    private final byte[] payload;

    SendRawData(DeviceController controller, byte[] payload) {
        this.controller = controller;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.recordingMode) {
            if (AudioConfig.enabled) {
                DeviceController.recorder.close();
                AudioConfig.stopRecording();
            }
            // Recording mode returns here even when recording is not enabled, so no frame is sent
            // in that mode.
            return;
        }

        DeviceController.timeouts.reset();

        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        output.write(this.payload, 0, this.payload.length);

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 74, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
