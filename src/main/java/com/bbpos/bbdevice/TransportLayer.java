/*
 * Holds the controller given at construction and turns each barcode-reader event into the matching
 * controller notification, passing the scanned text unchanged.
 */
package com.bbpos.bbdevice;

/**
 * Where the barcode reader reports to: its connect, disconnect and each scanned code reach the
 * controller's listener through the controller's notify methods.
 */
public final class TransportLayer {

	private final BBDeviceController controller;

	protected TransportLayer(BBDeviceController controller) {
		this.controller = controller;
	}

	public void onConnected() {
		controller.notifyBarcodeReaderConnected();
	}

	public void onDisconnected() {
		controller.notifyBarcodeReaderDisconnected();
	}

	public void onBarcode(String barcode) {
		controller.notifyReturnBarcode(barcode);
	}
}
