/*
 * Sets bypass once the controller is ready: the external device gets the flag through setBypass,
 * otherwise a one-byte frame with command 36 is sent and a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure13 implements Runnable{
	private DeviceController deviceController;
	private final boolean flag;
	
	JClosure13(DeviceController deviceController, boolean flag){
		this.deviceController = deviceController;
		this.flag = flag;
	}
	
	@Override
	public final void run(){
		if(!deviceController.isReady())
			return;
		
		if(DeviceController.useExternalDevice){
			DeviceController.externalDevice.setBypass(flag);
			return;
		}
		boolean sendSuccess;
		// The byte is the inverse of the flag: true sends 0 and false sends 1.
		if(flag){
			byte[] bypass = new byte[1];
			bypass[0] = 0;
			sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 36, bypass));
		}else{
			byte[] bypass = new byte[1];
			bypass[0] = 1;
			sendSuccess = DeviceController.sendFrame(new DataFrame((byte) 36, bypass));
		}
		
		if(!sendSuccess){
			deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
		}
	}
}
