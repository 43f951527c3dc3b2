/*
 * Sets the volume once the controller is ready, passing it unchanged to setVolume on the external
 * device or sending command 6 with one byte otherwise.
 */
package com.bbpos.bb03z;

final class JClosure3 implements Runnable{
private DeviceController deviceController;
private final int volume;
    JClosure3(DeviceController deviceController, int paramInt){
		this.deviceController = deviceController;
		
		volume = paramInt;
	}
	
	@Override
	public final void run(){
		if(!deviceController.isReady())
			return;
		
		if(DeviceController.useExternalDevice){
            DeviceController.externalDevice.setVolume(volume);
            return;
        }
		byte[] value = new byte[1];
		// The byte sent is volume plus one, truncated to eight bits: volume 0 sends 1, and volume
		// 10 sends 11.
		value[0] = (byte) (volume+1);
		boolean sendSuccess = DeviceController.sendFrame(new DataFrame(
				(byte) 6, value));
		if (!sendSuccess)
			deviceController.reportError(DeviceTypes.DeviceError.DEVICE_BUSY, "");
	}
}
