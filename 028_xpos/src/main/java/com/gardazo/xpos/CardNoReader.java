/*
 * Requests a card number over an APDU channel and hands the whole response, decoded as a string,
 * to the owning service's result callback.
 */
package com.gardazo.xpos;

public class CardNoReader {

	private QPOSService qposService;
	
	protected CardNoReader(QPOSService qposService){
		this.qposService=qposService;
	}
	
	protected void readCardNo(ApduChannel apduChannel){
		CommandFrame cmdFrame1 = new CommandFrame((byte)0x10,(byte)0x40,30);
		apduChannel.sendCommand(cmdFrame1);
		FrameReader frameResult2 = apduChannel.receiveCommandWaitResult2(30);
		// An invalid response ends the read silently, so no callback is made.
		if(!qposService.isResponseValid(frameResult2))return;
		byte[] respData2 = frameResult2.copyRange(0, frameResult2.length());
		
		byte[] data2 = respData2;
		PosLog.logDebug("cardNoStr length : "+data2.length);
		String cardNoStr = new String(data2);
		qposService.onGetCardNoResult(cardNoStr);
	}
}
