/*
 * Forwards a hex string when the controller is ready. In externalMode the handler receives the
 * text unchanged. Otherwise FrameEncoder.hexToBytes converts it to bytes, which are sent as a
 * command-18 frame.
 */
package com.bbpos.bb03z;

final class JClosure9 implements Runnable {
    private DeviceController controller;
    private final String data;

    JClosure9(DeviceController deviceController, String s) {
        controller = deviceController;
        data = s;
    }

    @Override
    public final void run() {
        boolean result;
        if (!controller.isReady()) return;
        if (DeviceController.externalMode) {
            DeviceController.handler.sendHexData(data);
        } else {
            // A null string is not converted; it is sent as a command-18 frame with a null
            // payload.
            if (data != null) {
                result = DeviceController.sendFrame(new DataFrame((byte) 18, FrameEncoder.hexToBytes(data)));
            } else {
                result = DeviceController.sendFrame(new DataFrame((byte) 18, null));
            }
            // Both branches report DEVICE_BUSY when sendFrame returns false.
            if (!result) controller.notifyError(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
