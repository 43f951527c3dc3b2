/*
 * Asks the service for a device, then blocks the caller. It polls a volatile state every 20 ms
 * until another thread calls setDeviceState or about 1500 polls (roughly 30 s) pass.
 */
package com.gardazo.xpos;

public class DeviceRequest {
	private static final String waitingValue = "PERMISSION_WAITING";
	private static final String alreadyValue = "PERMISSION_ALREADY";

	private volatile String deviceState;

	private QPOSService service;

	protected DeviceRequest(QPOSService service) {
		this.service = service;
	}

	public void requestDevice() {
		int i = 0;
		setDeviceState(waitingValue);
		service.onRequestDevice();
		while(getDeviceState().trim().equals(waitingValue)) {
			if (i++ > 1500) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Reset so the next request starts from waiting.
		setDeviceState(waitingValue);
	}

	private String getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(String waitDevice) {
		this.deviceState = waitDevice;
	}
}
