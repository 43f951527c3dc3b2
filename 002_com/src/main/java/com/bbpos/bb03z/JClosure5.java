/*
 * Sends a string of decimal digits to the device once the controller is ready. In externalMode it
 * goes through the shared handler; otherwise it goes out as a command-10 frame with one byte per
 * digit, and a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure5 implements Runnable {
    private DeviceController controller;
    private final String digits;

    JClosure5(DeviceController deviceController, String s) {
        controller = deviceController;
        digits = s;
    }

    @Override
    public final void run() {
        if (!controller.isReady()) return;
        boolean result;
        if (DeviceController.externalMode) {
            DeviceController.handler.sendDigits(digits);
        } else {
            // Each character is sent as its own numeric byte
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int i = 0; i < digits.length(); i++) {
                // For the input "409" this writes the bytes 4, 0 and 9.
                data.write(Integer.parseInt(digits.substring(i, i + 1)));
            }
            if (!(result = DeviceController.sendFrame(new DataFrame((byte) 10, data.toByteArray()))))
                controller.notifyError(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
