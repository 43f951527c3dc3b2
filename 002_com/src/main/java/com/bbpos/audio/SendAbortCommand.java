/*
 * Sends an abort command to the device as a frame holding only the prefix byte. In callback mode
 * it reports the abort to the listener and sends nothing.
 */
package com.bbpos.audio;

final class SendAbortCommand implements Runnable {
    private DeviceController controller;

    SendAbortCommand(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onAbort();
            return;
        }

        DeviceController.timeouts.reset();

        boolean queued;
        // A false result from sendFrame is reported to the controller as DEVICE_BUSY with an empty
        // message.
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 8, new byte[]{AudioConfig.PREFIX})))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
