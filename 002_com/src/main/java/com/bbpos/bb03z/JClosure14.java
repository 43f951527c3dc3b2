/*
 * Applies an option setting once the controller is ready: the external device receives both the
 * flag and the option string through setOption, otherwise the same one-byte command 36 frame used
 * for bypass is sent, with DEVICE_BUSY on failure.
 */
package com.bbpos.bb03z;

final class JClosure14 implements Runnable{
private DeviceController deviceController;
private final boolean flag;
private final String option;

    JClosure14(DeviceController paramDeviceController, boolean boolparam, String stringparam){
    	deviceController = paramDeviceController;
    	flag = boolparam;
    	option = stringparam;
    }
    
    public final void run(){
        if (!this.deviceController.isReady()) {
            return;
        }

        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.setOption(flag, option);
            return;
        }

        boolean sendSuccess;
        // Only the flag reaches the frame, as 0 for true and 1 for false; the option string is not
        // sent on this path.
        if (flag) {
            byte[] bypass = new byte[1];
            bypass[0] = 0;
            sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 36, bypass));
        } else {
            byte[] bypass = new byte[1];
            bypass[0] = 1;
            sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 36, bypass));
        }

        if (!sendSuccess) {
            deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
        }
    }
}
