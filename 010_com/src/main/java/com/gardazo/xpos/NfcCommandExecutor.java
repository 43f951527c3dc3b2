/*
 * Drives the contactless reader over a PosChannel with three exchanges that all use first code
 * 0x17: power on (0x00), forward one APDU (0x10) and power off (0x20). Each method sends its
 * command, blocks on receiveResponse for the caller's timeout, has the shared QPOSService check
 * the reply, and then reports through that service's callbacks. A reply that fails the check ends
 * the method with no further callback from here.
 */
package com.gardazo.xpos;

public class NfcCommandExecutor {
	
	private QPOSService service;
	
	protected NfcCommandExecutor(QPOSService service){
		this.service = service;
	}
	
	protected void sendNfcApdu(PosChannel posChannel,String apduString,int timeout) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x17, 0x10, timeout, ByteUtil.hexStringToBytes(apduString));
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(timeout);
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		int index = 0;
		int re = response.getByte(index++);
		// A status byte of 0x00 is reported as a failure with no data.
		if(re == 0x00){
			service.onReturnNFCApduResult(false,null,0);
			return;
		}else{
			PosLogger.logWarning("Read: " + ByteUtil.byteArray2Hex(response.getRawBytes()));
			// The next two single bytes are the reported APDU length and the count of data bytes
			// read from offset 3. Status 0x11 adds 255 to both, so bytes 01 and 02 give 256 and
			// 257.
			int apduLen = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
			int apduMaskLen = ByteUtil.bytesToInt(new byte[] {response.getByte(index++)});
			if(re == 0x11){
				apduLen = apduLen + 0xFF;
				apduMaskLen = apduMaskLen + 0xFF;
			}
			String apdu = ByteUtil.byteArray2Hex(response.subBytes(index, apduMaskLen));
			service.onReturnNFCApduResult(true,apdu,apduLen);
		}
	}
	
	protected void powerOffNfc(PosChannel posChannel,int timeout) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x17, 0x20, timeout);
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(timeout);
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		service.onReturnPowerOffNFCResult(true);
	}
	
	protected void powerOnNfc(PosChannel posChannel,int timeout) {
		ApduCommand command = null;
		PosResponse response = null;
		command = new ApduCommand(0x17, 0x00, timeout);
		posChannel.sendCommand(command);
		response = posChannel.receiveResponse(timeout);
		PosLogger.logWarning("end uc: " + ByteUtil.byteArray2Hex(response.subBytes(0, response.length())));
		boolean success = service.verifyResponse(response);
		if(!success){
			return;
		}
		int index = 0;
		int re = response.getByte(index++);
		if(re == 0x00) {
			service.onReturnPowerOnNFCResult(false,null,null,0);
			return;
		}
		// A successful reply holds a 10-byte KSN at offsets 1–10, an APDU length byte at 11, an
		// ATR length byte at 12 and the ATR from offset 13.
		String ksn = ByteUtil.byteArray2Hex(response.subBytes(index, 10));//ksn
		index += 10;
		int apduLen = response.getByte(index++);
		int atrLen = response.getByte(index++);
		String atr = ByteUtil.byteArray2Hex(response.subBytes(index, atrLen));//atr
		service.onReturnPowerOnNFCResult(true,ksn,atr,apduLen);
		
	}
	
	
}
