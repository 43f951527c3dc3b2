/*
 * Passes a settings table to the external device's updateSettings once the controller is ready;
 * without an external device there is no frame form, so CMD_NOT_AVAILABLE is reported and nothing
 * is sent.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class JClosure23 implements Runnable{
private DeviceController deviceController;
private final Hashtable settings;

    JClosure23(DeviceController paramDeviceController, Hashtable paramHashtable){
    	deviceController = paramDeviceController;
    	settings = paramHashtable;
    }
    
    public final void run(){
        if (!deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.updateSettings(settings);
        } else {
        	deviceController.reportError(DeviceTypes.DeviceError.CMD_NOT_AVAILABLE, "");
        }
    }
}
