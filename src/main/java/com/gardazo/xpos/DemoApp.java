/*
 * Runs a command-line demo that opens the device on serial port COM4, sets an amount, starts one
 * trade and prints the card data that comes back. main calls connect and then doTrade only if the
 * port opened. doTrade depends on connect having created the service and registered the listener.
 * DemoListener receives the service callbacks and prints output only for the prompt to present a
 * card and for magnetic-stripe trade results.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Command-line example that opens the device on a serial port, starts one trade and prints a swipe
 * result.
 */
public class DemoApp {

	/**
	 * Stays null until connect or getPin creates it; doTrade reads it without a check, so one of
	 * those must run first.
	 */
	private Service service;
	private boolean connected;
	/**
	 * One listener instance is created with the app and handed to the service on every connect
	 * call.
	 */
	private DemoListener listener = new DemoListener();

	public static void main(String[] args) {
		System.out.println("main");
		DemoApp app = new DemoApp();
		// No trade is attempted when openUart returns false; the program prints "fail" and ends.
		if (app.connect()) {
			app.doTrade();
		} else {
			System.out.println("fail");
		}
	}

	/**
	 * Reuses the service across calls and re-registers the listener each time.
	 */
	public boolean connect() {
		if (service == null) {
			service = new Service();
		}

		// The listener is registered before the port is opened on each call.
		service.setListener(listener);
		System.out.println("open");
		// The port name is fixed, so using another port means changing this argument.
		return service.openUart("COM4");
	}

	/**
	 * Creates a service if none exists but sets no listener. Exceptions are printed, not thrown.
	 */
	public void getPin(int encryptType, int keyIndex, int maxLen, String typeFace,
			String cardNo, String data, int timeout) {
		System.out.println("getpin");
		// If getPin runs before connect, that same service is later reused by connect, which adds
		// the listener to it.
		if (service == null) {
			service = new Service();
		}
		try {
			System.out.println("begin get");
			// The arguments pass through unchanged, and the boolean result only chooses which
			// message is printed.
			boolean res =  service.getPin(encryptType, keyIndex, maxLen,
					typeFace, cardNo, data, timeout);
			if (res) {
				System.out.println("success");
			} else {
				System.out.println("fail");
			}
		} catch (Exception e) {
			System.out.println("begin fail");
			e.printStackTrace();
		}
	}

	public void doTrade() {
		// The amount and transaction type are set on the service before doTrade starts the trade.
		service.setAmount("100", "", "156", Service.TransactionType.GOODS);
		// Only the boolean returned by doTrade is printed here; the card fields are printed by
		// DemoListener.onDoTradeResult.
		boolean result = service.doTrade(20);
		System.out.println(result);
	}

	/**
	 * Inner class whose callbacks are delivered by the service once connect has registered it.
	 */
	public class DemoListener implements Service.ServiceListener {
		@Override
		public void onRequestWaitingUser() {
			System.out.println("please insert/swipe/tap card");
		}

		/**
		 * Only MCR results are printed; all other results are ignored.
		 */
		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result,
				Hashtable<String, String> decodeData) {
			if (result == QPOSService.DoTradeResult.MCR) {
				String msg = "swipe card result\n";
				// Hashtable.get returns null for an absent key, and string concatenation prints
				// that as "null", so every missing field shows up as "name: null" rather than
				// being skipped.
				String formatID = decodeData.get("formatID");
				// These formatID values take the first field set. Any other value, null included,
				// takes the second.
				if (formatID != null && !"".equals(formatID)
						&& (formatID.equals("31") || formatID.equals("40")
						|| formatID.equals("37") || formatID.equals("17")
						|| formatID.equals("11") || formatID.equals("10"))) {
					String maskedPAN = decodeData.get("maskedPAN");
					String expiryDate = decodeData.get("expiryDate");
					String cardHolderName = decodeData.get("cardholderName");
					String serviceCode = decodeData.get("serviceCode");
					String trackblock = decodeData.get("trackblock");
					String psamId = decodeData.get("psamId");
					String posId = decodeData.get("posId");
					String pinblock = decodeData.get("pinblock");
					String macblock = decodeData.get("macblock");
					String activateCode = decodeData.get("activateCode");
					String trackRandomNumber = decodeData
							.get("trackRandomNumber");

					msg += "formatID: " + formatID + "\n";
					msg += "maskedPAN: " + maskedPAN + "\n";
					msg += "expiryDate: " + expiryDate + "\n";
					msg += "cardHolderName: " + cardHolderName + "\n";
					msg += "serviceCode " + serviceCode + "\n";
					msg += "trackblock: " + trackblock + "\n";
					msg += "psamId: " + psamId + "\n";
					msg += "posId: " + posId + "\n";
					msg += "pinblock " + pinblock + "\n";
					msg += "macblock: " + macblock + "\n";
					msg += "activateCode: " + activateCode + "\n";
					msg += "trackRandomNumber: " + trackRandomNumber + "\n";

				} else {
					// The map keys differ from some of the printed labels: "orderId" is shown as
					// orderID, and "newPin" is shown as newPinBlock.
					String orderID = decodeData.get("orderId");
					String maskedPAN = decodeData.get("maskedPAN");
					String expiryDate = decodeData.get("expiryDate");
					String cardHolderName = decodeData.get("cardholderName");
					String serviceCode = decodeData.get("serviceCode");
					String track1Length = decodeData.get("track1Length");
					String track2Length = decodeData.get("track2Length");
					String track3Length = decodeData.get("track3Length");
					String encTracks = decodeData.get("encTracks");
					String encTrack1 = decodeData.get("encTrack1");
					String encTrack2 = decodeData.get("encTrack2");
					// A trailing F becomes 0, so "…3F" turns into "…30".
					if (encTrack2 != null && encTrack2.toUpperCase().endsWith("F")) {
						encTrack2 = encTrack2.substring(0,
								encTrack2.length() - 1) + "0";
					}
					String encTrack3 = decodeData.get("encTrack3");
					// "".endsWith(s) is true only for an empty s, so this tests for a non-empty
					// string.
					if (encTrack3 != null && !"".endsWith(encTrack3)) {
						if (encTrack3.toUpperCase().endsWith("F")) {
							encTrack3 = encTrack3.substring(0,
									encTrack3.length() - 1) + "0";
						}
					}
					String partialTrack = decodeData.get("partialTrack");
					String pinKsn = decodeData.get("pinKsn");
					String trackksn = decodeData.get("trackksn");
					String pinBlock = decodeData.get("pinBlock");
					String encPAN = decodeData.get("encPAN");
					String trackRandomNumber = decodeData
							.get("trackRandomNumber");
					String pinRandomNumber = decodeData.get("pinRandomNumber");
					String newPinBlock = decodeData.get("newPin");

					// orderID is printed only when present.
					if (null == orderID || "".equals(orderID)) {
					} else {
						msg += "orderID:" + orderID + "\n";
					}
					// Because null formatIDs fall into this branch, this line can print "formatID:
					// null".
					msg += "formatID: " + formatID + "\n";
					msg += "maskedPAN: " + maskedPAN + "\n";
					msg += "expiryDate: " + expiryDate + "\n";
					msg += "cardHolderName: " + cardHolderName + "\n";
					msg += "pinKsn: " + pinKsn + "\n";
					msg += "trackksn: " + trackksn + "\n";
					msg += "serviceCode: " + serviceCode + "\n";
					msg += "track1Length: " + track1Length + "\n";
					msg += "track2Length: " + track2Length + "\n";
					msg += "track3Length: " + track3Length + "\n";
					msg += "encTracks: " + encTracks + "\n";
					msg += "encTrack1: " + encTrack1 + "\n";
					msg += "encTrack2: " + encTrack2 + "\n";
					msg += "encTrack3: " + encTrack3 + "\n";
					msg += "partialTrack: " + partialTrack + "\n";
					msg += "pinBlock: " + pinBlock + "\n";
					msg += "newPinBlock : " + newPinBlock + "\n";
					msg += "encPAN: " + encPAN + "\n";
					msg += "trackRandomNumber: " + trackRandomNumber + "\n";
					msg += "pinRandomNumber: " + pinRandomNumber + "\n";
				}
				// The message is built up with += in a single branch and printed once, so each MCR
				// result produces one block of output.
				System.out.println(msg);
			}
		}

		/**
		 * The remaining callbacks are left empty, so the demo ignores those events.
		 */
		@Override
		public void onRequestOnlineProcess(String tlv) {
		}

		@Override
		public void onRequestTime() {
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
		}

		@Override
		public void onRequestBatchData(String tlv) {
		}

		@Override
		public void onRequestDisplay(Service.Display displayMsg) {
		}
	}

}
