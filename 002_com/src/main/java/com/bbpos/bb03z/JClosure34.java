/*
 * Sets the device name through the external device's setDeviceName once the controller is ready;
 * without an external device it reports CMD_NOT_AVAILABLE and sends nothing.
 */
package com.bbpos.bb03z;

final class JClosure34 implements Runnable{
private DeviceController deviceController;
private final String deviceName;

    JClosure34(DeviceController deviceController, String stringparam){
    	this.deviceController = deviceController;
    	deviceName = stringparam;
    }
    
	@Override
	public final void run(){
		if(!deviceController.isReady())
			return;
		
		if(DeviceController.useExternalDevice){
			 DeviceController.externalDevice.setDeviceName(deviceName);
		        return;
		    }

		deviceController.reportError(DeviceTypes.DeviceError.CMD_NOT_AVAILABLE, "");
	}
}
