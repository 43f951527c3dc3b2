/*
 * Console driver that opens a Service on serial port COM4, sets a GOODS amount and starts a trade
 * with 20, printing the result. ConsoleListener receives the Service callbacks, but only the swipe
 * result and the card prompt print anything. For a swipe, the format ID picks which group of
 * decoded fields is printed.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

public class ConsoleDemo {
	private boolean opened;
	private Service device;
	/**
	 * Registered on the device every time open runs.
	 */
	private ConsoleListener listener = new ConsoleListener();

	public static void main(String[] args) {
		System.out.println("main");
		ConsoleDemo demo = new ConsoleDemo()  ;
		// The trade starts only if the port opened; otherwise fail is printed.
		if (demo.open()) {
			demo.doTransaction();
		} else {
			System.out.println("fail");
		}
	}

	public boolean open() {
		if (device == null) {
			device = new Service();
		}
		device.setListener(listener);
		System.out.println("open");
		// Listener is set before the port is opened; the open result is returned unchanged.
		return device.openUart("COM4");
	}
	/**
	 * Creates the Service if absent, without setting the listener or opening a port, then requests
	 * a PIN and prints success or fail. An exception prints begin fail and a stack trace.
	 */
	public void getPin(int encryptType, int keyIndex, int maxLen, String typeFace, String cardNo, String data, int timeout) {
		System.out.println("getpin");
		if (device == null) {
			device = new Service();
		}
		try {
			System.out.println("begin get");
            boolean rs = device.getPin(encryptType,keyIndex, maxLen, typeFace, cardNo,
                    data, timeout);
			if (rs) {
				System.out.println("success");
			} else {
				System.out.println("fail");
			}
		} catch (Exception e) {
			System.out.println("begin fail");
			e.printStackTrace();
		}
	}

	public void doTransaction() {
		Service.TransactionType transactionType = Service.TransactionType.GOODS;
		// Amount, an empty second value and code 156 are all passed as strings.
		device.setAmount("100", "", "156", transactionType);
		boolean result = device.doTrade(20);
		System.out.println(result);
	}
	

	public class ConsoleListener implements Service.ServiceListener {

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result,
				Hashtable<String, String> decodeData) {
			// Only the MCR result is handled; every other result is ignored.
			if (result == QPOSService.DoTradeResult.MCR) {
				String cardNo = "swipe card result\n";
				String formatId = decodeData.get("formatID");
				// A missing or empty format ID, or one outside 31, 40, 37, 17, 11 and 10, takes
				// the first layout with PIN and track key fields. Those six IDs take the second
				// layout built from trackblock, psamId, posId, pinblock and macblock.
				if (formatId == null || "".equals(formatId)
						|| (!formatId.equals("31") && !formatId.equals("40") && !formatId.equals("37") && !formatId.equals("17") && !formatId.equals("11")&& !formatId.equals("10"))) {
					String orderId = decodeData.get("orderId");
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
					// A trailing F, in either case, is replaced by 0; for example ABC1f becomes
					// ABC10.
					if (encTrack2 != null && encTrack2.toUpperCase().endsWith("F")) {
						encTrack2 = encTrack2.substring(0, encTrack2.length() - 1) + "0";
					}
					String encTrack3 = decodeData.get("encTrack3");
					// !"".endsWith(encTrack3) is true exactly when encTrack3 is non-empty, so only
					// non-empty values get the same F-to-0 substitution.
					if (encTrack3 != null && !"".endsWith(encTrack3) && encTrack3.toUpperCase().endsWith("F")) {
						encTrack3 = encTrack3.substring(0, encTrack3.length() - 1) + "0";
					}
					String partialTrack = decodeData.get("partialTrack");
					String pinKsn = decodeData.get("pinKsn");
					String trackksn = decodeData.get("trackksn");
					String pinBlock = decodeData.get("pinBlock");
					String encPAN = decodeData.get("encPAN");
					String trackRandomNumber = decodeData
							.get("trackRandomNumber");
					String pinRandomNumber = decodeData.get("pinRandomNumber");
					String newpin = decodeData.get("newPin");

					// orderID is printed only when present and non-empty; the other fields print
					// even when null, appearing as null.
					if (orderId != null && !"".equals(orderId)) {
						cardNo += "orderID:" + orderId + "\n";
					}
					cardNo += "formatID: " + formatId + "\n";
					cardNo += "maskedPAN: " + maskedPAN + "\n";
					cardNo += "expiryDate: " + expiryDate + "\n";
					cardNo += "cardHolderName: " + cardHolderName + "\n";
					cardNo += "pinKsn: " + pinKsn + "\n";
					cardNo += "trackksn: " + trackksn + "\n";
					cardNo += "serviceCode: " + serviceCode + "\n";
					cardNo += "track1Length: " + track1Length + "\n";
					cardNo += "track2Length: " + track2Length + "\n";
					cardNo += "track3Length: " + track3Length + "\n";
					cardNo += "encTracks: " + encTracks + "\n";
					cardNo += "encTrack1: " + encTrack1 + "\n";
					cardNo += "encTrack2: " + encTrack2 + "\n";
					cardNo += "encTrack3: " + encTrack3 + "\n";
					cardNo += "partialTrack: " + partialTrack + "\n";
					cardNo += "pinBlock: " + pinBlock
							+ "\n";
					cardNo += "newPinBlock : " + newpin
							+ "\n";
					cardNo += "encPAN: " + encPAN
							+ "\n";
					cardNo += "trackRandomNumber: " + trackRandomNumber + "\n";
					cardNo += "pinRandomNumber: " + pinRandomNumber + "\n";
				} else {
					String emv_maskedPAN = decodeData.get("maskedPAN");
					String emv_expiryDate = decodeData.get("expiryDate");
					String emv_cardHolderName = decodeData
							.get("cardholderName");
					String emv_serviceCode = decodeData.get("serviceCode");
					// This layout reads the trackblock and lowercase pinblock keys instead of
					// encTrack2 and pinBlock.
					String emv_encTrack2 = decodeData.get("trackblock");
					String psamId = decodeData.get("psamId");
					String posId = decodeData.get("posId");
					String pinblock = decodeData.get("pinblock");
					String macblock = decodeData.get("macblock");
					String activateCode = decodeData.get("activateCode");
					String trackRandomNumber = decodeData
							.get("trackRandomNumber");
					cardNo += "formatID: " + formatId + "\n";
					cardNo += "maskedPAN: " + emv_maskedPAN + "\n";
					cardNo += "expiryDate: " + emv_expiryDate + "\n";
					cardNo += "cardHolderName: " + emv_cardHolderName + "\n";
					cardNo += "serviceCode " + emv_serviceCode + "\n";
					cardNo += "trackblock: " + emv_encTrack2 + "\n";
					cardNo += "psamId: " + psamId + "\n";
					cardNo += "posId: " + posId + "\n";
					cardNo += "pinblock " + pinblock + "\n";
					cardNo += "macblock: " + macblock + "\n";
					cardNo += "activateCode: " + activateCode + "\n";
					cardNo += "trackRandomNumber: " + trackRandomNumber + "\n";
				}
				// The whole text is built first and printed once.
				System.out.println(cardNo);
			} 
		}

		/**
		 * The remaining callbacks do nothing except the card prompt.
		 */
		@Override
		public void onRequestTime() {
			
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
		}

		@Override
		public void onRequestBatchData(String tlv) {
		}

		@Override
		public void onRequestWaitingUser() {
			System.out.println("please insert/swipe/tap card");
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
		}

		@Override
		public void onRequestDisplay(Service.Display displayMsg) {
		}
	}
}
