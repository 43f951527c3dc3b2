/*
 * Sends a finish command as a frame holding only the prefix byte, under command byte 126. In
 * callback mode it calls the listener's onFinish and sends nothing.
 */
package com.bbpos.audio;

final class SendFinishCommand implements Runnable {
    private DeviceController controller;

    SendFinishCommand(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onFinish();
            return;
        }

        DeviceController.timeouts.reset();

        boolean queued;
        // If sendFrame refuses the frame, the controller is told DEVICE_BUSY.
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 126, new byte[]{AudioConfig.PREFIX})))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
