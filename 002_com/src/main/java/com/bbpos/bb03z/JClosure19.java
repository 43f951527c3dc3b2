/*
 * Turns echo off once the controller is ready, through disableEcho on the external device or a
 * command 44 frame otherwise.
 */
package com.bbpos.bb03z;

final class JClosure19 implements Runnable{
private DeviceController deviceController;

    JClosure19(DeviceController paramDeviceController){
    	deviceController = paramDeviceController;
    }
    
    public final void run(){
        if (!this.deviceController.isReady()) {
            return;
        }
        // enhancedMode is cleared before the path is chosen, so it is false afterwards even on the
        // external path or when the send fails.
        DeviceController.enhancedMode = false;
        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.disableEcho();
            return;
        }

        DeviceController.responseHandler.reset();
        // This is the same command 44 frame the enable variant sends; only the enhancedMode value
        // differs between them.
        boolean sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 44, new byte[]{AudioConfig.SUB_COMMAND}));
        if (!sendSuccess) {
            this.deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        }
    }
}
