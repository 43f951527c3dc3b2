/*
 * Sends a cancel request when the controller is ready: through handler.sendCancel in externalMode,
 * otherwise as a command-10 frame carrying the single byte 0xFF.
 */
package com.bbpos.bb03z;

final class JClosure6 implements Runnable {
    private DeviceController controller;

    JClosure6(DeviceController deviceController) {
        controller = deviceController;
    }

    @Override
    public final void run() {
        if (!controller.isReady()) return;
        boolean result;
        if (DeviceController.externalMode) {
            DeviceController.handler.sendCancel();
        } else {
            // A false return from sendFrame becomes a DEVICE_BUSY error.
            if (!(result = DeviceController.sendFrame(new DataFrame((byte) 10, new byte[]{(byte) 0xFF}))))
                controller.notifyError(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
