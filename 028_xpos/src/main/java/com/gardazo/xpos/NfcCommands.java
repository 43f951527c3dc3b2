/*
 * Runs contactless card operations over an ApduChannel in the same pattern as the contact
 * commands. Each method sends one CommandFrame, reads one reply using a caller-given length,
 * continues only if the shared QPOSService's checkResponse accepts the reply, and then reports
 * through the service's NFC callbacks.
 */
package com.gardazo.xpos;

public class NfcCommands {
	private QPOSService service;

	protected NfcCommands(QPOSService service) {
		this.service = service;
	}

	/**
	 * apduRespLen is used both in the frame and as the receive argument. Reply layout: a status
	 * byte (0 means failure), a code byte, a length byte, then the data. Only status 17 adds 255
	 * to both fields; there is no separate case for 18.
	 */
	protected void sendNfcApdu(ApduChannel channel, String apdu,
			int apduRespLen) {
		FrameReader frameReader = null;
		CommandFrame commandFrame = new CommandFrame(23, 16, apduRespLen,
				HexUtil.hexToBytes(apdu));
		channel.sendCommand(commandFrame);
		frameReader = channel.receiveResponse(apduRespLen);
		boolean status = service.checkResponse(frameReader);
		if (!status) {
			return;
		}

		int offset = 0;
		int temp = frameReader.getByte(offset++);
		if (temp == 0) {
			service.onReturnNFCApduResult(false, null, 0);
			return;
		}
		PosLog.logError("Read: " + HexUtil.toHexString(frameReader.getRawBytes()));
		int sw1 = HexUtil.bytesToInt(new byte[]{frameReader.getByte(offset++)});
		int sw2 = HexUtil.bytesToInt(new byte[]{frameReader.getByte(offset++)});
		// status 17 marks values above 255
		if (temp == 17) {
			sw1 = sw1 + 0xFF;
			sw2 = sw2 + 0xFF;
		}
		String data = HexUtil.toHexString(frameReader.copyRange(offset, sw2));
		int returnCode = sw1;
		service.onReturnNFCApduResult(true, data, returnCode);
	}

	protected void powerOffNfc(ApduChannel channel, int len) {
		FrameReader frameReader = null;
		CommandFrame commandFrame = new CommandFrame(23, 32, len);
		channel.sendCommand(commandFrame);
		frameReader = channel.receiveResponse(len);
		boolean status = service.checkResponse(frameReader);
		if (!status) {
			return;
		}
		service.onReturnPowerOffNFCResult(true);
	}

	protected void powerOnNfc(ApduChannel channel, int len) {
		FrameReader frameReader = null;
		CommandFrame commandFrame = new CommandFrame(23, 0, len);
		channel.sendCommand(commandFrame);
		frameReader = channel.receiveResponse(len);
		boolean status = service.checkResponse(frameReader);
		if (!status) {
			return;
		}
		int offset = 0;
		int temp = frameReader.getByte(offset++);
		if (temp == 0) {
			service.onReturnPowerOnNFCResult(false, null, null, 0);
			return;
		}

		// Same layout as the contact power-on reply: a 10-byte field, a single byte, a length
		// byte, then that many bytes.
		String sw1 = HexUtil.toHexString(frameReader.copyRange(offset, 10));
		offset += 10;
		int sw2 = frameReader.getByte(offset++);
		int sw3 = frameReader.getByte(offset++);
		String sw4 = HexUtil.toHexString(frameReader.copyRange(offset, sw3));
		service.onReturnPowerOnNFCResult(true, sw1, sw4, sw2);
	}
}
