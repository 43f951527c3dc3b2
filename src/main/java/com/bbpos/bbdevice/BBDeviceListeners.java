/*
 * Declares ControllerListener, adding begin, end and abort callbacks to
 * BBDeviceControllerListener; the private constructor blocks outside instantiation.
 */
package com.bbpos.bbdevice;

import android.content.Context;

final class BBDeviceListeners extends BBDeviceController {
    private BBDeviceListeners(Context context, BBDeviceControllerListener listener) {
        super(context, listener);
    }

    interface ControllerListener extends BBDeviceControllerListener {
        void onBegin();

        void onEnd();

        void onAbort();
    }

}
