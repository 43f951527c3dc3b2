/*
 * Sends a one-byte command-12 flag frame when the controller is ready. In externalMode the request
 * is refused with CMD_NOT_AVAILABLE instead.
 */
package com.bbpos.bb03z;

final class JClosure8 implements Runnable {
    private DeviceController controller;
    private final boolean enabled;

    JClosure8(DeviceController deviceController, boolean z) {
        controller = deviceController;
        enabled = z;
    }

    @Override
    public final void run() {
        boolean result;
        if (!controller.isReady()) return;
        if (DeviceController.externalMode) {
            controller.notifyError(CapkCallback.DeviceError.CMD_NOT_AVAILABLE, "");
        } else {
            // The flag is inverted: enabled true sends 0x00, and false sends 0x01.
            int flag = enabled ? 0x00 : 0x01;
            // A failed send is reported as DEVICE_BUSY.
            if (!(result = DeviceController.sendFrame(new DataFrame((byte) 12, new byte[]{(byte) flag}))))
                controller.notifyError(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
