/*
 * Starts the device test once the controller is ready, either through the external device's
 * startDeviceTest or by resetting the response handler and sending command 38 with only
 * SUB_COMMAND as payload; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure15 implements Runnable{
private DeviceController deviceController;

    JClosure15(DeviceController paramDeviceController){
    	deviceController = paramDeviceController;
    }
    
    public final void run(){
        if (!this.deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.startDeviceTest();
            return;
        }

        DeviceController.responseHandler.reset();

        boolean sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 38,
                new byte[]{AudioConfig.SUB_COMMAND}));
        if (!sendSuccess) {
        	deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        }
    }
}
