/*
 * Builds Mifare card commands from a hex prefix plus the service's current flag and data, sends
 * them over a Bluetooth channel and turns each reply into a callback on QPOSService.
 * dispatchResult is the entry point: it calls sendCommand, which appends operands chosen by the
 * first two hex characters of paras, then parses the reply by the same prefix. The poll reply (01)
 * stores the card UID and its length in fields, and the verify command (02) embeds them, so a poll
 * is expected before a verify. The status field is overwritten by each reply that is parsed.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;

public class MifareCardCommands {

	public enum NfcCardType{
		NFC_CARD_BEGIN,
		NFC_CARD_MIFARE_DESFIRE_CL1,
		NFC_CARD_MIFARE_DESFIRE_CL2,
		NFC_CARD_MIFARE_ULTRALIGHT,
		NFC_CARD_MIFARE_MINI,
		NFC_CARD_MIFARE_MINI_CL2,
		NFC_CARD_MIFARE_CLASSIC_1K,
		NFC_CARD_MIFARE_CLASSIC_4K,
		NFC_CARD_MIFARE_CLASSIC_1K_CL2,
		NFC_CARD_MIFARE_CLASSIC_4K_CL2,
		NFC_CARD_MIFARE_PLUS_2K,
		NFC_CARD_MIFARE_PLUS_4K,
		NFC_CARD_MIFARE_PLUS_CL2_2K,
		NFC_CARD_MIFARE_PLUS_CL2_4K,
		NFC_CARD_MIFARE_SMART_MX_1K,
		NFC_CARD_MIFARE_SMART_MX_4K,
		NFC_CARD_MIFARE_SMART_MX_CL2,
		NFC_CARD_MIFARE_TNP3xxx,
		NFC_CARD_MIFARE_CLASSIC_1K_PLUS_2K,
		NFC_CARD_MIFARE_CLASSIC_4K_PLUS_4K,
		NFC_CARD_MIFARE_CLASSIC_1K_CL2_PLUS_CL2_2K,
		NFC_CARD_MIFARE_CLASSIC_4K_CL2_PLUS_CL2_4K,
		NFC_CARD_QUICK_PASS,
		NFC_CARD_END,

	};
	/**
	 * Last status byte, held as "0" plus its hex text; "00" is the only success value the branches
	 * test for.
	 */
	private String status = "";
	private String cardType = "";
	/**
	 * Set from the poll reply and appended to every verify command; until a poll succeeds they
	 * stay 0 and empty, giving a length field of "00".
	 */
	private int cardUidLen =0;
	private String cardUid = "";
	private String cardData="";
	private ArrayList<String> cachedEntries = new ArrayList<String>();

	private QPOSService qposService = null;

	protected MifareCardCommands(QPOSService Service) {
		this.qposService = Service;
	}

	/**
	 * Returns null, after reporting INPUT_INVALID, when the flag or the key is too long; otherwise
	 * returns whatever the channel yields for the reply. Prefixes 01, 06 and 0E match no branch
	 * and are sent unchanged.
	 */
	private PosResponse sendCommand(BluetoothChannelBase channel,String paras,int timeout){
		PosCommand command = null;
		PosResponse response = null;
		String data = qposService.getData();
		// The flag is appended as a single hex byte, so any flag longer than two characters is
		// rejected, whatever the command.
		if(qposService.getFlag().length()>2){
			qposService.onError(QPOSService.Error.INPUT_INVALID);
			return null;
		}

		// A key longer than 12 hex characters (6 bytes) is rejected; a shorter one is padded.
		if(paras.startsWith("02")){
			if(data.length()>12){
				qposService.onError(QPOSService.Error.INPUT_INVALID);
				return null;
			}else{
				// Example: "abcd" leaves remainder 4, so eight 'f' characters are added, giving
				// "abcdffffffff". Padding also lowercases the key; a full 12-character key is sent
				// as given.
				int lastBlockDataLen = data.length()%12;
				if(lastBlockDataLen!=0){
					// pad the key with 'f' up to 12 hex characters
					for (int i = 0; i < 12-lastBlockDataLen; i++) {
						data = data.toLowerCase() + "F".toLowerCase();
						AppLogger.logDebug("da:"+data.length());
					}
				}
			}
			if(cardUidLen<16 && cardUidLen>0){
				// Layout is prefix, flag, UID length as "0" plus its digits, UID, then key; a
				// 4-byte UID gives "04".
				paras = paras+qposService.getFlag()+"0"+cardUidLen+cardUid+data;
			}else{
				paras = paras+qposService.getFlag()+"0"+cardUidLen+cardUid+data;
			}
			// Only the part before the key is logged.
			AppLogger.logDebug("pa2:"+paras.substring(0, paras.length()-data.length()));
		}else if(paras.startsWith("03")){
			paras = paras+qposService.getFlag();
			AppLogger.logDebug("pa3:"+paras);
		}else if(paras.startsWith("04")){
			AppLogger.logDebug("04");
			// data must be decimal text; parseInt throws NumberFormatException otherwise, and
			// nothing here catches it.
			int valueint =Integer.parseInt(data);
			String valueO = Integer.toHexString(valueint);
			int len = valueO.length();
			// Zero-pads to 8 hex digits, e.g. 100 becomes "00000064"; a negative value already
			// prints as 8 digits.
			if(valueO.length()<8){
				for(int i = 0;i<(8-len);i++){
					valueO = "0"+valueO;
				}
			}
			AppLogger.logDebug("valueO:"+valueO);

			// Bitwise complement of the value: for 100 this is -101, which prints as "ffffff9b"
			// and needs no padding.
			int valueSs = ~valueint;
			String valueS = Integer.toHexString(valueSs);
			len = valueS.length();
			if(valueS.length()<8){
				for(int i = 0;i<(8-len);i++){
					valueS = "0"+valueS;
				}
			}
			AppLogger.logDebug("valueS:"+valueS);
			// The flag is parsed as hex here. For flag "04", ~4 & 0xff is 0xfb, so addrBlo
			// becomes "04fb04fb".
			int addrint = Integer.parseInt(qposService.getFlag(), 16);
			int addr2 = ~addrint;
			AppLogger.logDebug("addr2:"+addr2);
			// Complementing an int also sets the upper 24 bits, so only the low byte is kept.
			addr2 = addr2 & 0Xff;
			String addr = Integer.toHexString(addr2);
			AppLogger.logDebug("addr2:"+addr2);
			len = addr.length();
			// Example: flag "ff" gives 0, printed as "0" and padded to "00".
			if(len<2){
				for(int i = 0;i<2-len;i++){
					addr = "0"+addr;
				}
			}
			String parData = "";
			String addrBlo = qposService.getFlag()+addr+qposService.getFlag()+addr;
			String[] valueOReverse = ByteUtil.splitHex(valueO);
			valueOReverse = ByteUtil.reverse(valueOReverse);
			String[] valueSReverse = ByteUtil.splitHex(valueS);
			valueSReverse = ByteUtil.reverse(valueSReverse);

			// value block layout: value, inverted value, value, then address bytes
			for( int i = 0;i<valueOReverse.length;i++){
				parData+=valueOReverse[i];
			}
			for( int i = 0;i<valueSReverse.length;i++){
				parData+=valueSReverse[i];
			}
			for( int i = 0;i<valueOReverse.length;i++){
				parData+=valueOReverse[i];
			}
			parData+=addrBlo;
			AppLogger.logDebug("parData:"+parData);
			// The write command is prefix, flag, then the block built above; with a two-character
			// flag the block is 32 hex characters.
			paras = paras+qposService.getFlag()+parData;
			AppLogger.logDebug("pa4:"+paras);
		}else if(paras.startsWith("05")){
			AppLogger.logDebug("05 data:"+data);
			// The data is appended after the flag with no padding or length check.
			paras = paras+qposService.getFlag()+data;
		}else if(paras.startsWith("07")){
			paras = paras+qposService.getFlag();
		}else if(paras.startsWith("08")){
			// Unlike the other branches, the data comes before the flag here.
			paras = paras+qposService.getData()+qposService.getFlag();
		}else if(paras.startsWith("0B")){
			// Pads to 8 hex characters only when shorter; longer data is sent unchanged. Since the
			// length is below 8 the modulo equals the length, so "1234" becomes "1234ffff".
			if(data.length()<8){
				int lastBlockDataLen = data.length()%8;
				for (int i = 0; i < 8-lastBlockDataLen; i++) {
					data = data.toLowerCase() + "F".toLowerCase();
					AppLogger.logDebug("da:"+data);
				}
			}
			paras = paras+qposService.getFlag()+data;
		}
		// The whole hex string becomes the command payload, and the caller's timeout travels
		// inside the command.
		command = new PosCommand(23, 128, timeout,ByteUtil.hexToBytes(paras));
		channel.sendCommand(command);
		// The reply wait uses a fixed 30 rather than the timeout argument.
		response = channel.receiveCommandWaitResult2(30);

		return response;
	}

	/**
	 * When sendCommand returns null only the onError report happens and no result callback fires.
	 * Except for the poll branch, which reports a failed status inside its table, a non-zero
	 * result code or a status other than "00" yields false or null.
	 */
	protected void dispatchResult(BluetoothChannelBase channel,String paras,int timeout) {
		PosResponse res = sendCommand(channel, paras, timeout);
		if (res == null) {
			return;
		}
		AppLogger.logInfo("---->" + ByteUtil.bytesToHex(res.subBytes(0, res.length())));
		// Parsing starts at index 1; byte 0 is never read here.
		int offset = 1;

		if (paras.startsWith("01")) {
			if (res.getResultCode() == 0) {
				// "0" plus the hex equals "00" only for a zero byte: 0x01 gives "01", 0x1a gives
				// "01a".
				status = "0" + Integer.toHexString(res.getByte(offset++));
				cardType = Integer.toHexString(res.getByte(offset++));
				// After status and type the poll reply holds a 2-byte ATQA, a 1-byte SAK, the UID
				// length, the UID, the ATS length and the ATS.
				String atqa = ByteUtil.bytesToHex(res.subBytes(offset, 2));
				offset = offset+2;
				String SAK = ByteUtil.bytesToHex(res.subBytes(offset, 1));
				AppLogger.logDebug("status+:"+status+"type:"+cardType+"atqa"+atqa+"sak:"+SAK);
				offset++;
				// Stored in the fields so that a later verify (02) can embed the UID.
				cardUidLen = res.getByte(offset++);
				cardUid = ByteUtil.bytesToHex(res.subBytes(offset, cardUidLen));
				offset = offset+cardUidLen;
				int cardAtsLen = res.getByte(offset++);
				String cardAts = "";
				// The ATS bytes are read only when their length is non-zero.
				if(cardAtsLen != 0){
					cardAts = ByteUtil.bytesToHex(res.subBytes(offset, cardAtsLen));
				}
				AppLogger.logDebug("cardlen:"+cardUidLen+" cad:"+cardUid);
				Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
				// A table is reported even when the status fails; only its status text differs.
				if (status.equals("00")) {
					deviceInfoData.put("status", "poll card success!");
				} else {
					deviceInfoData.put("status", "poll card fail!");
				}
				deviceInfoData.put("cardType", cardType);
				deviceInfoData.put("ATQA", atqa);
				deviceInfoData.put("SAK", SAK);
				deviceInfoData.put("cardUidLen", cardUidLen+"");
				deviceInfoData.put("cardUid", cardUid);
				// Both keys are set either way, with length "0" and an empty string when there is
				// no ATS.
				if(cardAtsLen!=0){
					deviceInfoData.put("cardAtsLen", cardAtsLen+"");
					deviceInfoData.put("cardAts", cardAts);
				}else if(cardAtsLen==0){
					deviceInfoData.put("cardAtsLen", cardAtsLen+"");
					deviceInfoData.put("cardAts", cardAts);
				}

				qposService.onSearchMifareCardResult(deviceInfoData);
			} else {
				qposService.onSearchMifareCardResult(null);
			}
		}else if(paras.startsWith("0E")){
			if (res.getResultCode() == 0) {
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if (status.equals("00")) {
					qposService.onFinishMifareCardResult(true);
				}else{
					qposService.onFinishMifareCardResult(false);
				}
			}else {
				qposService.onFinishMifareCardResult(false);
			}
		}else if(paras.startsWith("02")){
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if(status.equals("00")){
					qposService.onVerifyMifareCardResult(true);
				}else{
					qposService.onVerifyMifareCardResult(false);
				}
			}else{
				qposService.onVerifyMifareCardResult(false);
			}
		}else if(paras.startsWith("03")){
			String addr = "";
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if(status.equals("00")){
					// offset is not advanced here: the address is at offset, the length at
					// offset+1 and the data from offset+2.
					addr = ByteUtil.bytesToHex(res.subBytes(offset, 1));
					int cardDataLen = res.getByte(offset+1);
					// Kept in the cardData field; the 07 and 08 branches declare a local cardData
					// that shadows it, so the field changes only here.
					cardData = ByteUtil.bytesToHex(res.subBytes(offset+2, cardDataLen));
					AppLogger.logDebug("cardDa:"+cardData);
					Hashtable<String, String> data = new Hashtable<String, String>();
					data.put("addr", addr);
					data.put("cardDataLen", cardDataLen+"");
					data.put("cardData", cardData);
					qposService.onReadMifareCardResult(data);
				}else{
					qposService.onReadMifareCardResult(null);
				}
			}else{
				qposService.onReadMifareCardResult(null);
			}
		}else if(paras.startsWith("04")){
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if(status.equals("00")){
					qposService.onWriteMifareCardResult(true);
				}else{
					qposService.onWriteMifareCardResult(false);
				}
			}else{
				qposService.onWriteMifareCardResult(false);
			}
		}else if(paras.startsWith("05")){
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				String cmd = "";
				String block = "";
				if(status.equals("00")){
					// Reports the command byte and block address read from the reply.
					cmd = ByteUtil.bytesToHex(res.subBytes(offset, 1));
					AppLogger.logDebug("05 cmd2:"+cmd);
					offset++;
					block = ByteUtil.bytesToHex(res.subBytes(offset, 1));
					AppLogger.logDebug("05 block:"+block);
					Hashtable<String, String> deviceInfo = new Hashtable<String,String>();
					deviceInfo.put("Cmd", cmd);
					deviceInfo.put("blockAddr", block);
					qposService.onOperateMifareCardResult(deviceInfo);
				}else {
					qposService.onOperateMifareCardResult(null);
				}
			}else{
				qposService.onOperateMifareCardResult(null);
			}
		}else if(paras.startsWith("06")){
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if(status.equals("00")){
					// The version reply is a length byte followed by that many version bytes.
					int versionLen = res.getByte(offset++);
					String cardVersion = ByteUtil.bytesToHex(res.subBytes(offset, versionLen));
					Hashtable<String,String>ULInfo = new Hashtable<String, String>();
					ULInfo.put("versionLen", versionLen+"");
					ULInfo.put("cardVersion", cardVersion);
					qposService.getMifareCardVersion(ULInfo);
				}else{
					qposService.getMifareCardVersion(null);
				}

			}else{
				qposService.getMifareCardVersion(null);
			}
		}else if(paras.startsWith("07")){
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if(status.equals("00")){
					String blockAddr = ByteUtil.bytesToHex(res.subBytes(offset, 1));
					offset ++;
					// The reply holds the block address, a length byte, then that many data bytes.
					int dataLen = res.getByte(offset++);
					String cardData = ByteUtil.bytesToHex(res.subBytes(offset, dataLen));
					Hashtable<String,String> ULInfo = new Hashtable<String, String>();
					ULInfo.put("blockAddr", blockAddr);
					ULInfo.put("dataLen", dataLen+"");
					ULInfo.put("cardData", cardData);
					qposService.getMifareReadData(ULInfo);
				}else{
					qposService.getMifareReadData(null);
				}
			}else{
				qposService.getMifareReadData(null);
			}
		}else if(paras.startsWith("08")){
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if(status.equals("00")){
					// offset++ inside the argument reads at the current index and then advances,
					// so start, end and length are consecutive bytes.
					String startAddr = ByteUtil.bytesToHex(res.subBytes(offset++, 1));
					String endAddr = ByteUtil.bytesToHex(res.subBytes(offset++, 1));
					int dataLen = res.getByte(offset++);
					String cardData = ByteUtil.bytesToHex(res.subBytes(offset, dataLen));
					Hashtable<String,String> ULInfo = new Hashtable<String, String>();
					ULInfo.put("startAddr", startAddr);
					ULInfo.put("endAddr", endAddr);
					ULInfo.put("dataLen", dataLen+"");
					ULInfo.put("cardData", cardData);
					qposService.getMifareFastReadData(ULInfo);
				}else{
					qposService.getMifareFastReadData(null);
				}
			}else{
				qposService.getMifareFastReadData(null);
			}
		}else if(paras.startsWith("0B")){
			if(res.getResultCode() == 0){
				status = "0" + Integer.toHexString(res.getByte(offset++));
				if(status.equals("00")){
					// Only the address byte from the reply is passed on; any failure passes null.
					String addr = ByteUtil.bytesToHex(res.subBytes(offset, 1));
					qposService.writeMifareULData(addr);
				}else{
					qposService.writeMifareULData(null);
				}

			}else{
				qposService.writeMifareULData(null);
			}
		}
	}

}
