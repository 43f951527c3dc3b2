/*
 * When the controller is ready, sends a command-4 frame built from getKeyData. It then resets
 * shared controller state: the amount and currency text go back to "0" and pendingData is emptied.
 */
package com.bbpos.bb03z;

final class JClosure71 implements Runnable {
    private DeviceController controller;

    JClosure71(DeviceController deviceController) {
        controller = deviceController;
    }

    @Override
    public final void run() {
        if (!controller.isReady()) return;
        // The send result is not checked, so the reset below runs whether or not the frame went
        // out.
        DeviceController.sendFrame(new DataFrame((byte) 4, DeviceController.getKeyData()));
        DeviceController.amountText = "0";
        DeviceController.currencyText = "0";
        DeviceController.access$5800(null);
        DeviceController.pendingData = "";
        DeviceController.access$6100(false);
    }
}
