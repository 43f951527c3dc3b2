/*
 * Requests device info through the external device's getInfo once the controller is ready; there
 * is no frame form here, so CMD_NOT_AVAILABLE is reported otherwise.
 */
package com.bbpos.bb03z;

final class JClosure29 implements Runnable{
private DeviceController deviceController;

    JClosure29(DeviceController deviceController){
    	this.deviceController = deviceController;
    }
    
    public final void run(){
        if (!deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.getInfo();
            return;
        }

        deviceController.reportError(DeviceTypes.DeviceError.CMD_NOT_AVAILABLE, "");
    }
}
