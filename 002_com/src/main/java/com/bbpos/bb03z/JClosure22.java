/*
 * Passes a configuration table to the external device's updateConfig once the controller is ready;
 * without an external device there is no frame form, so CMD_NOT_AVAILABLE is reported and nothing
 * is sent.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class JClosure22 implements Runnable{
private DeviceController deviceController;
private final Hashtable config;

    JClosure22(DeviceController paramDeviceController, Hashtable paramHashtable){
    	deviceController = paramDeviceController;
    	config = paramHashtable;
    }
    
    public final void run(){
        if (!deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.updateConfig(config);
        } else {
            deviceController.reportError(DeviceTypes.DeviceError.CMD_NOT_AVAILABLE, "");
        }
    }
}
