/*
 * Reports the transaction outcome to the device as a one-byte frame under command byte 28. In
 * callback mode the command is refused with CMD_NOT_AVAILABLE.
 */
package com.bbpos.audio;

final class SendTransactionResult implements Runnable {
    private DeviceController controller;
    private final CapkCallback.TransactionResult result;

    SendTransactionResult(DeviceController controller, CapkCallback.TransactionResult result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            this.controller.fail(CapkCallback.DeviceError.CMD_NOT_AVAILABLE, "");
            return;
        }

        // 0 = approved, 1 = declined; any other result is sent as 0
        int approvalCode = 0;
        if (this.result == CapkCallback.TransactionResult.APPROVED) {
            approvalCode = 0;
        } else if (this.result == CapkCallback.TransactionResult.DECLINED) {
            approvalCode = 1;
        }

        boolean queued;
        // This frame has no prefix byte and no timeout reset before it; its whole payload is the
        // approval code byte.
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 28, new byte[]{(byte) approvalCode})))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
