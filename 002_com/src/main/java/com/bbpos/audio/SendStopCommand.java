package com.bbpos.audio;

/**
 * Sends the stop command, or passes it to the listener's onStop in callback mode.
 */
final class SendStopCommand implements Runnable {
    private DeviceController controller;

    SendStopCommand(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onStop();
            return;
        }

        DeviceController.timeouts.reset();

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 96, new byte[]{AudioConfig.PREFIX})))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
