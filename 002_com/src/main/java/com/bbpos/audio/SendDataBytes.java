/*
 * Forwards caller bytes to the device unchanged under command byte -128 (0x80). In callback mode
 * it hands the accompanying text to the listener instead.
 */
package com.bbpos.audio;

final class SendDataBytes implements Runnable {
    private DeviceController controller;
    private final String text;
    private final byte[] data;

    SendDataBytes(DeviceController controller, String text, byte[] data) {
        this.controller = controller;
        this.text = text;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onDataBytes(this.text);
            return;
        }

        boolean queued;
        // Unlike the prefixed frames elsewhere, the data goes in as given, with no prefix byte and
        // no timeout reset beforehand.
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) -128, this.data)))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
