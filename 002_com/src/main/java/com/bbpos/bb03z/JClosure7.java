/*
 * Sends an abort request when the controller is ready: through handler.sendAbort in externalMode,
 * otherwise as a command-10 frame carrying the single byte 0xFE.
 */
package com.bbpos.bb03z;

final class JClosure7 implements Runnable {
    private DeviceController controller;

    JClosure7(DeviceController deviceController) {
        controller = deviceController;
    }

    @Override
    public final void run() {
        if (!controller.isReady()) return;
        boolean result;
        if (DeviceController.externalMode) {
            DeviceController.handler.sendAbort();
        } else {
            // This uses the same command byte as the cancel request, with payload 0xFE in place of
            // 0xFF.
            if (!(result = DeviceController.sendFrame(new DataFrame((byte) 10, new byte[]{(byte) 0xFE}))))
                controller.notifyError(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
