/*
 * Turns echo on once the controller is ready: enhancedMode is set to true before either path, then
 * enableEcho is called on the external device, or command 44 with SUB_COMMAND is sent and a failed
 * send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure21 implements Runnable{
private DeviceController deviceController;

    JClosure21(DeviceController paramDeviceController){
    	deviceController = paramDeviceController;
    }
    
    public final void run(){
        if (!deviceController.isReady()) {
            return;
        }
        DeviceController.enhancedMode = true;
        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.enableEcho();
            return;
        }

        DeviceController.responseHandler.reset();
        boolean sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 44, new byte[]{AudioConfig.SUB_COMMAND}));
        if (!sendSuccess) {
        	deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        	return;
        }
    }
}
