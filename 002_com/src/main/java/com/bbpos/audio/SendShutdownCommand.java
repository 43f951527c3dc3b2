package com.bbpos.audio;

/**
 * Sends the shutdown command, or passes it to the listener's onShutdown in callback mode.
 */
final class SendShutdownCommand implements Runnable {
    private DeviceController controller;

    SendShutdownCommand(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onShutdown();
            return;
        }

        DeviceController.timeouts.reset();

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 106, new byte[]{AudioConfig.PREFIX})))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
