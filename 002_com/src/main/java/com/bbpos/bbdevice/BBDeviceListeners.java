package com.bbpos.bbdevice;

final class BBDeviceListeners extends BBDeviceController {
    /**
     * Extends the public listener with three extra lifecycle callbacks.
     */
    interface ControllerListener extends BBDeviceControllerListener {
        void onBegin();

        void onEnd();

        void onAbort();
    }

}
