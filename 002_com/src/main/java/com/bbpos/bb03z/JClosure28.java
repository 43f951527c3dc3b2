/*
 * Reads a block at the given address only through the external device's readBlock; without an
 * external device it reports CMD_NOT_AVAILABLE and sends nothing, and nothing happens at all if
 * the controller is not ready.
 */
package com.bbpos.bb03z;

final class JClosure28 implements Runnable{
private DeviceController deviceController;
private final String address;

    JClosure28(DeviceController paramDeviceController, String stringparam){
    	deviceController = paramDeviceController;
    	address = stringparam;
    }
    
    public final void run(){
        if (!deviceController.isReady()) {
            return;
        }
        if (DeviceController.useExternalDevice) {
            DeviceController.externalDevice.readBlock(address);
            return;
        }

        deviceController.reportError(DeviceTypes.DeviceError.CMD_NOT_AVAILABLE, "");
    }
}
