/*
 * Starts a card check with no parameters by sending a frame that holds only the prefix byte, under
 * command byte 122. In callback mode it instead tells the listener that the mode is
 * SWIPE_OR_INSERT.
 */
package com.bbpos.audio;

import com.bbpos.bbdevice001.DeviceController.CardInputMode;
import java.util.Hashtable;

final class SendCheckCardCommand implements Runnable {
    private DeviceController controller;

    SendCheckCardCommand(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            Hashtable<String, Object> callbackInfo;
            (callbackInfo = new Hashtable<>()).put("checkCardMode", CardInputMode.SWIPE_OR_INSERT);
            DeviceController.listener.onCheckCard(callbackInfo);
            return;
        }

        DeviceController.timeouts.reset();

        boolean queued;
        // SendCheckCardParams uses the same command byte 122 and adds flags and fields after the
        // prefix.
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 122, new byte[]{AudioConfig.PREFIX})))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
