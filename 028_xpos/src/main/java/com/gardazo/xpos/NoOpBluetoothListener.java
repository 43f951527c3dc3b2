/*
 * Bluetooth bridge listener whose callbacks all have empty bodies, so pairing, session and idle
 * events from the bridge are accepted and ignored. It keeps a reference to the service it was
 * built with.
 */
package com.gardazo.xpos;

import com.gardazo.xpos.bt2mode.dbridge.BluetoothBridge.BridgeListener;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothRemoteDevice;

public class NoOpBluetoothListener implements BridgeListener {
	private QPOSService service;
	protected NoOpBluetoothListener(QPOSService service) {
		super();
		this.service=service;
	}

	@Override
	public void onPairingInfo(BluetoothRemoteDevice device, String message) {
		
	}

	@Override
	public void onPairingStart(BluetoothRemoteDevice device) {
		
	}

	/**
	 * Session messages, session ends and session errors are dropped in the same way as the pairing
	 * events.
	 */
	@Override
	public void onSessionMessage(BluetoothRemoteDevice device, String message) {
		
	}

	@Override
	public void onSessionEnd(BluetoothRemoteDevice device) {
		
	}

	@Override
	public void onIdle() {
		
	}

	@Override
	public void onSessionError(BluetoothRemoteDevice device, String message) {
		
	}


}
