/*
 * Builds the reader's trade commands, sends them through a Vpos, and turns the responses into card
 * results reported to the MPOSService it was made with. startTrade, doTradeDsp, sendAmount and
 * sendAmountWithIcon send one command each and pass the response to handleTradeResult, which
 * answers through the service's callbacks. syncTrade instead returns its outcome as a table built
 * by processTradeResponse. Handling first follows intermediate commands with status polls, then
 * reads the first two data bytes to pick the card kind and the parser. Each parser walks the
 * response with a running index over mostly length-prefixed fields.
 */
package com.gardazo.xpos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class TradeExecutor {
	private MPOSService service;
	private final byte[] scratchBuffer = new byte[8];

	protected TradeExecutor(MPOSService service) {
		this.service = service;
	}

	/**
	 * Sends the EMV poll command built from these arguments and returns handleTradeResult's
	 * verdict on the response. Card data and errors reach the caller only through the service's
	 * callbacks, not through this value.
	 */
	protected boolean startTrade(Vpos pos, String tradeAmount, int timeout,
                              String amountIcon, String subTime, String random, String extra,
                              int keyIndex, QPOSService.CardTradeMode cardTradeMode,
                              String tradeType, String currencyCode, String customDisplayString) {
		PosResponse uc = null;
		Tip.d("dotrade++++: " + timeout + " " + amountIcon
				+ " " + subTime + " " + random + " " + extra
				+ " " + keyIndex + " " + cardTradeMode
				+ " " + tradeType);


		uc = buildEmvPollCommand(pos, tradeAmount, timeout, amountIcon,
				subTime, random, extra, keyIndex, cardTradeMode, tradeType, currencyCode, customDisplayString);
		return handleTradeResult(pos, uc);
	}


	/**
	 * Same flow as startTrade but with the DSP card-trade modes. Its poll command carries no
	 * format ID, batch ID, decimal point or save-log field.
	 */
	protected boolean doTradeDsp(Vpos pos, String tradeAmount, int timeout,
								 String amountIcon, String subTime, String random, String extra,
								 int keyIndex, DspFingerPrint.DspCardTradeMode cardTradeMode,
								 String tradeType, String currencyCode, String customDisplayString) {
		PosResponse uc = null;

		uc = buildDspEmvPollCommand(pos, tradeAmount, timeout, amountIcon,
				subTime, random, extra, keyIndex, cardTradeMode, tradeType, currencyCode, customDisplayString);
		return handleTradeResult(pos, uc);
	}


	/**
	 * Sends the plain poll command, which has no MAC, and returns the outcome as a table instead
	 * of through callbacks; processTradeResponse decides its keys.
	 */
	protected Hashtable<String, Object> syncTrade(Vpos pos,
												 String tradeAmount, int timeout, String amountIcon,
												 String subTime, String random, String extra,
												 int keyIndex, QPOSService.CardTradeMode cardTradeMode) {
		PosResponse uc = null;

		uc = buildPollCommand(pos, tradeAmount, timeout, amountIcon, subTime,
				random, extra, keyIndex, cardTradeMode);

		return processTradeResponse(pos, uc);
	}
	/**
	 * Encryption mode taken from the second data byte of the latest response that reached the mode
	 * dispatch. parseEncCardData and parseEmvCardData read it later when they pass trailing bytes
	 * to Util.parseExtraData, so its value carries over between calls on this executor.
	 */
	private int encryMode = 0;

	/**
	 * "result" is false only for an inserted chip card, or when the trade flag is cleared during
	 * bad-swipe retries; every other path leaves it true. "code" is true for the chip card and in
	 * the table parseSwipeCardResult builds.
	 */
	private Hashtable<String, Object> processTradeResponse(Vpos pos, PosResponse uc) {
		PosCommand dc = null;
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("code",false);
		// syncCheckCmdId is given the table itself. When it returns false, handling stops with
		// "result" true.
		boolean f = service.syncCheckCmdId(uc, result);
		if (!f) {
			result.put("result", true);
			return result;
		}

		// Command 66, then 65, each get one status poll whose response replaces uc. The checks run
		// in this order, so a 66 reply that comes back as 65 is polled once more.
		if (uc.command() == 66) {
			uc = service.sendStatusCommand(pos);

			f = service.syncCheckCmdId(uc, result);

			if (!f) {
				result.put("result", true);
				return result;
			}
		}

		if (uc.command() == 65) {
			uc = service.sendStatusCommand(pos);
			f = service.syncCheckCmdId(uc, result);
			if (!f) {
				result.put("result", true);
				return result;
			}
		}

		// A nonzero result byte is reported as TIMEOUT, whatever its value.
		if (uc.result() != 0) {
			Tip.d("uc.result() error = "
					+ Util.byteArray2Hex(new byte[] { uc.result() }));

			service.onError(QPOSService.Error.TIMEOUT);
			result.put("result",true);
			return result;
		} else {
			byte[] tag = uc.getBytes(0, uc.length());

			Util.byteArray2Hex(tag);

			Tip.d("poll card result:"+result);
			// First data byte 0x01 returns ICC at once, with code true and result false, without
			// parsing the rest.
			if (uc.getBytes(0, 1)[0] == (byte) 0x01) {

				result.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
				result.put("code", true);
				result.put("result", false);
				return result;
			}

			// a bad swipe is reported and the card is polled again while the trade goes on
			do {
				// Second data byte 2: the data is parsed and reported as BAD_SWIPE, then command
				// 34 is sent. Its response, read with timeout 30, becomes uc for the next pass.
				if (uc.getBytes(1, 1)[0] == 2 ) {

					parseEncCardData(QPOSService.DoTradeResult.BAD_SWIPE, uc);

					dc = new PosCommand(34, 0, 0, 30);
					pos.sendCommand(dc);
					uc = pos.receiveResponse(30);

					f = service.syncCheckCmdId(uc, result);

					if (!f) {
						result.put("result",true);
						return result;
					}

				} else {
					if (uc.result() != 0) {

						Tip.d("uc.result() error = "
								+ Util.byteArray2Hex(new byte[] { uc.result() }));
						service.onError(QPOSService.Error.TIMEOUT);
						result.put("result",true);
						return result;
					} else {

						if (uc.getBytes(0, 1)[0] == (byte) 0x01) {

							result.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
							result.put("code", true);
							result.put("result", false);
							return result;
						} else  if (uc.getBytes(1, 1)[0] == 3) {

							// Second byte 3 is parsed and reported as NONE, which ends handling.
							parseEncCardData(QPOSService.DoTradeResult.NONE, uc);
							result.put("result",true);
							return result;

						} else if (uc.getBytes(1, 1)[0] != 3) {

							Tip.d("uc.getBytes(1, 1)[0] error = "
									+ Util.byteArray2Hex(uc.getBytes(1, 1)));

						}


						// The second byte becomes encryMode and picks the parser. Mode 32 uses the
						// fixed-field layout. Any other value outside the MAC modes returns the
						// table from parseSwipeCardResult in place of the one built here.
						if (uc != null && uc.length() != 0) {
							encryMode = uc.getBytes(1, 1)[0];
							Tip.d(">>>encryMode: " + encryMode);

							// modes 17, 23 and 1 carry a MAC over the response
							if (encryMode == 17 || encryMode == 23 || encryMode == 1) {

								parseMacCardData(QPOSService.DoTradeResult.MCR, uc);
								result.put("result",true);
								return result;
							} else if (encryMode == 32) {

								parseSwipeCardData(QPOSService.DoTradeResult.MCR, uc);
								result.put("result",true);
								return result;
							} else {
								result.put("result",true);
								return parseSwipeCardResult(QPOSService.DoTradeResult.MCR, uc);
							}
						}


					}

					return new Hashtable<String, Object>();
				}
			} while (service.isTradeFlag());

			// Reached when the trade flag was cleared during bad-swipe retries.
			result.put("result", false);
			return result;
		}
	}

	/**
	 * Sends the amount command built by buildTradeCommand, which carries a trade-type byte, and
	 * handles the response like a poll response.
	 */
	protected boolean sendAmountWithIcon(int tradeMode, String randomString, String tradeAmount,
                                       String extraString , int timeout,String tradeType, Vpos pos) {
		PosResponse uc = null;
		uc = buildTradeCommand(tradeMode, randomString , tradeAmount,
				extraString, timeout,tradeType,   pos);

		return handleTradeResult(pos, uc);

	}

	/**
	 * Same as sendAmountWithIcon, but without the trade-type byte.
	 */
	protected boolean sendAmount(int tradeMode, String randomString, String tradeAmount,
                                       String extraString , int timeout, Vpos pos) {
		PosResponse uc = null;
		uc = buildTradeCommandNoType(tradeMode, randomString , tradeAmount,
				extraString, timeout, pos);
		return handleTradeResult(pos, uc);
	}


	/**
	 * Turns a poll or amount response into callbacks on the service. It returns false only when a
	 * chip card was found, or when the trade flag was cleared during bad-swipe retries. Every
	 * other path returns true, including errors and reported swipe or contactless data.
	 */
	protected boolean handleTradeResult(Vpos pos, PosResponse uc) {
		PosCommand dc = null;
		boolean f = service.checkCmdId(uc);
		if (!f) {
			return true;
		}
		// Commands 66, 82 and 65 each trigger one status poll, checked in that order. A chain such
		// as 66, then 82, then 65 is therefore followed through; any other command goes on to the
		// result check.
		if (uc.command() == 66) {
			uc = service.sendStatusCommand(pos);

			f = service.checkCmdId(uc);

			if (!f) {
				return true;
			}

		}

		if (uc.command() == 82) {
			uc = service.sendStatusCommand(pos);

			f = service.checkCmdId(uc);
			if (!f) {
				return true;
			}
		}

		if (uc.command() == 65) {
			uc = service.sendStatusCommand(pos);

			f = service.checkCmdId(uc);
			if (!f) {
				return true;
			}
		}

		// A nonzero result byte is reported to the service as TIMEOUT, whatever its value.
		if (uc.result() != 0) {
			
			
			Tip.d("uc.result() error = "
					+ Util.byteArray2Hex(new byte[] { uc.result() }));
			
			service.onError(QPOSService.Error.TIMEOUT);
			return true;					
			
		} else {

			// Defaults to MCR; the first data byte may change it to one of the NFC results below.
			QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.MCR;


			Tip.d("uc: "+uc.length());
			// An empty response with command 32 ends quietly. Any other empty response calls
			// Util.parseExtraData with mode 0 and no bytes, then reports DEVICE_ERROR.
			if(uc.length() == 0){
				if(uc.command() == 32){
					return true;
				}
				Util.parseExtraData(0,new byte[]{});
				service.reportTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
				return true;
			}
			String result=Util.byteArray2Hex(uc.getBytes(0, uc.length()));

			Tip.d("poll card result:"+result);

			// First data byte 0x01 is the chip-card case. A second byte of 0x04 sets ICC card type
			// 1 and 0x05 sets type 2; other values leave the type unchanged. ICC is then reported
			// with no data.
			if (uc.getBytes(0, 1)[0] == (byte) 0x01) {

				if(uc.getBytes(1,1)[0] == (byte) 0x04){
					service.setIccCardType(1);
				}else if(uc.getBytes(1,1)[0] == (byte) 0x05){
					service.setIccCardType(2);
				}

				service.notifyDoTradeResult(QPOSService.DoTradeResult.ICC, null);
				return false;
			} else {
				// First byte 0x03, 0x04 or 0x05 selects NFC_ONLINE, NFC_OFFLINE or NFC_DECLINED;
				// any other value keeps MCR.
				if(uc.getBytes(0, 1)[0] == 0x03){
					doTra = QPOSService.DoTradeResult.NFC_ONLINE;
				}else if(uc.getBytes(0, 1)[0] == 0x04){
					doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
				}else if(uc.getBytes(0, 1)[0] == 0x05){
					doTra = QPOSService.DoTradeResult.NFC_DECLINED;
				}

				// Retries while the second byte is 2 and the first is below 0x03. Each pass
				// reports BAD_SWIPE with the parsed data and polls again with command 34. Example:
				// first byte 0x00 and second 0x02 loops. First byte 0x03 and second 0x02 skips the
				// loop and goes to parseEncCardData as NFC_ONLINE, since encryMode becomes 2.
				while (uc.getBytes(1, 1)[0] == 2 && uc.getBytes(0, 1)[0] < 0x03) {

					parseEncCardData(QPOSService.DoTradeResult.BAD_SWIPE, uc);
					dc = new PosCommand(34, 0, 0, 30);

					pos.sendCommand(dc);
					uc = pos.receiveResponse(30);

					f = service.checkCmdId(uc);


					if (!f) {
						return true;
					}

					// Clearing the trade flag stops the retries, and false is returned with no
					// further callback.
					if (!service.isTradeFlag()) {
						return false;
					}
				}

				if (uc.result() != 0) {
					
					Tip.d("uc.result() error = "
							+ Util.byteArray2Hex(new byte[] { uc.result() }));
					
					service.onError(QPOSService.Error.TIMEOUT);
					return true;
				} else {

					// The response left after retries is classified again, because a retry may
					// bring a chip card or a contactless result.
					if (uc.getBytes(0, 1)[0] == (byte) 0x01) {
						if(uc.getBytes(1,1)[0] == (byte) 0x04){
							service.setIccCardType(1);
						}else if(uc.getBytes(1,1)[0] == (byte) 0x05){
							service.setIccCardType(2);
						}
						service.notifyDoTradeResult(QPOSService.DoTradeResult.ICC, null);
						return false;
					}else {
						if(uc.getBytes(0, 1)[0] == 0x03){
							doTra = QPOSService.DoTradeResult.NFC_ONLINE;
						}else if(uc.getBytes(0, 1)[0] == 0x04){
							doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
						}else if(uc.getBytes(0, 1)[0] == 0x05){
							doTra = QPOSService.DoTradeResult.NFC_DECLINED;
						}
					}

					// Second byte 3 always reports NONE, even when doTra was set to an NFC value
					// above.
					if (uc.getBytes(1, 1)[0] == 3) {

						parseEncCardData(QPOSService.DoTradeResult.NONE, uc);
					} else {
						Tip.d("uc.getBytes(1, 1)[0] = "
								+ Util.byteArray2Hex(uc.getBytes(1, 1)));


						// Any other second byte is kept as encryMode for the later parsers and
						// picks the layout. Values other than 17, 23, 1 and 32 go to
						// parseEncCardData with the result chosen above.
						encryMode = uc.getBytes(1, 1)[0];
						Tip.d(">>>encryMode: " + encryMode);

						// modes 17, 23 and 1 carry a MAC over the response
						if (encryMode == 17 || encryMode == 23 || encryMode == 1) {
							parseMacCardData(doTra, uc);
						} else if (encryMode == 32) {
							parseSwipeCardData(doTra, uc);
						} else {
							Tip.i("welcome! check swipe");

							parseEncCardData(doTra,uc);
						}
					}
				}

			}

			return true;
		}

	}

	/**
	 * Reads the fixed-field layout used for encryption mode 32 and reports it with
	 * notifyDoTradeResult. From offset 2 it reads: a length byte L; a track block whose first L-4
	 * bytes are kept as trackblock; posId (10 bytes), psamId (8) and macblock (8); a
	 * length-prefixed pinblock; five length-prefixed text fields. Example: L = 20 puts trackblock
	 * at bytes 3 to 18, the random number at 19 to 22, and posId from byte 23.
	 */
	private void parseSwipeCardData(QPOSService.DoTradeResult result, PosResponse uc){
		Tip.d("doCheckCardResult_hh");
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		int index = 0;

		int countLen = uc.length();

		// Bytes 0 and 1 are the two bytes the caller already classified.
		index = 2;


		int trackblockLen = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
		String trackblock = Util.byteArray2Hex(uc.getBytes(index, trackblockLen - 4));

		index += trackblockLen;

		// the last 4 bytes of the track block hold the random number
		String trackRandomNumber = Util.byteArray2Hex(uc.getBytes(index - 4, 4));
		int posIdLen = 10;


		String posId = Util.byteArray2Hex(uc.getBytes(index, posIdLen));
		index += posIdLen;

		int psamIdLen = 8;
		String psamId = Util.byteArray2Hex(uc.getBytes(index, psamIdLen));

        index+=psamIdLen;

        int macblockLen =8;
        String macblock = Util.byteArray2Hex(uc.getBytes(index, macblockLen));

        index += macblockLen;

        int pinblockLen = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
        String pinblock = Util.byteArray2Hex(uc.getBytes(index, pinblockLen));
        index += pinblockLen;

        // Each text field is one length byte followed by bytes decoded with the platform default
        // charset.
        int formatIDLen = uc.getByte(index++);
        String formatID = new String(uc.getBytes(index, formatIDLen));
        index += formatIDLen;

        int maskedPANLen = uc.getByte(index++);
        String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
        index += maskedPANLen;

        int expiryDateLen = uc.getByte(index++);
        String expiryDate = new String(uc.getBytes(index, expiryDateLen));
        index += expiryDateLen;

        int serviceCodeLen = uc.getByte(index++);
        String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
        index += serviceCodeLen;

        int cardHolderNameLen = uc.getByte(index++);
        String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
        index += cardHolderNameLen;


        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        // The three one-byte track lengths are read only if bytes remain after the cardholder
        // name; otherwise they stay empty strings.
        if (index < countLen) { // bankcard tracklen
            int t1Len = uc.getByte(index++);
            int t2Len = uc.getByte(index++);
            int t3Len = uc.getByte(index++);
            track1Length = String.valueOf(t1Len);
            track2Length = String.valueOf(t2Len);
            track3Length = String.valueOf(t3Len);


        }
        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPAN);
        hashtable.put("expiryDate", expiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("trackblock", trackblock);
        hashtable.put("psamId", psamId);
        hashtable.put("posId", posId);
        hashtable.put("pinblock", pinblock);
        hashtable.put("macblock", macblock);
        hashtable.put("track1Length", track1Length);
        hashtable.put("track2Length", track2Length);
        hashtable.put("track3Length", track3Length);
        hashtable.put("trackRandomNumber", trackRandomNumber);

		service.notifyDoTradeResult(result, hashtable);
	}
	/**
	 * Checks the response's trailing MAC. Only when it matches does this parse the MAC layout and
	 * report it; a mismatch reports MAC_ERROR and nothing else.
	 */
	private void parseMacCardData(QPOSService.DoTradeResult result, PosResponse uc){
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		int index = 0;


		int countLen = uc.length();

		// the last 8 bytes are the MAC over the rest of the response
		byte [] macSrc = uc.getBytes(index, uc.length() - 8);
		// The MAC is recomputed with Packet.generateMac and compared byte by byte over the
		// generated length.
		byte[] macdes=Packet.generateMac(macSrc, macSrc.length);
		byte[] mymac=uc.getBytes(uc.length()-8, 8);
		Tip.d("my mac:" + Util.byteArray2Hex(mymac));
		for(int i=0;i<macdes.length;i++) {
			if(mymac[i] != macdes[i]) {
				service.onError(QPOSService.Error.MAC_ERROR);
				return ;
			}
		}


		// Field parsing restarts at offset 2, past the two bytes the caller classified.
		index = 2;

		int trackblockLen = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
		// Here the trackblock value includes its own length byte: it starts at offset 2 and spans
		// L+1 bytes. Example: L = 16 gives bytes 2 to 18, and the fixed fields start at byte 19.
		String trackblock = Util.byteArray2Hex(uc.getBytes(index -1  , trackblockLen + 1));
		index += trackblockLen;
		// The fixed sizes follow in this order: pinblock 12, psamId 8, posId 10, macblock 8. This
		// order differs from parseSwipeCardData's.
		int pinblockLen = 12;
		String pinblock = Util.byteArray2Hex(uc.getBytes(index, pinblockLen));
		index += pinblockLen;

		int psamIdLen = 8;
		String psamId = Util.byteArray2Hex(uc.getBytes(index,  psamIdLen));
		index += psamIdLen;

		int posIdLen = 10;
		String posId = Util.byteArray2Hex(uc.getBytes(index, posIdLen));
		index += posIdLen;

		int macblockLen = 8;
		String macblock = Util.byteArray2Hex(uc.getBytes(index, macblockLen));
		index += macblockLen;
		


        int formatIDLen = uc.getByte(index++);
        String formatID = new String(uc.getBytes(index, formatIDLen));
        index += formatIDLen;
        int maskedPANLen = uc.getByte(index++);
        String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
        index += maskedPANLen;
        int expiryDateLen = uc.getByte(index++);
        String expiryDate = new String(uc.getBytes(index, expiryDateLen));
        index += expiryDateLen;
        int serviceCodeLen = uc.getByte(index++);
        String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
        index += serviceCodeLen;
        int cardHolderNameLen = uc.getByte(index++);
        String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
        index += cardHolderNameLen;
        
        String activateCode = "";
        Tip.d("countLen: "+countLen+", index: "+index);
        // The activation code is read only when the index is short of the 8 MAC bytes at the end.
        // Example: with countLen 120, an index of 111 reads it and 112 does not.
        if (index < countLen-8) {
        	int cactivateCodeLen = uc.getByte(index++);
        	activateCode = Util.byteArray2Hex(uc.getBytes(index, cactivateCodeLen));
        	index += cactivateCodeLen;
        }

        hashtable.put("formatID", formatID);
        hashtable.put("maskedPAN", maskedPAN);
        hashtable.put("expiryDate", expiryDate);
        hashtable.put("cardholderName", cardholderName);
        hashtable.put("serviceCode", serviceCode);
        hashtable.put("trackblock", trackblock);
        hashtable.put("psamId", psamId);
        hashtable.put("posId", posId);
        hashtable.put("pinblock", pinblock);
        hashtable.put("macblock", macblock);
		hashtable.put("activateCode", activateCode);
		service.notifyDoTradeResult(result, hashtable);
	}

	/**
	 * Parses the layout syncTrade receives for modes other than 17, 23, 1 and 32. Instead of
	 * calling back, it returns a table with result and code true, the DoTradeResult, and the
	 * parsed fields under "content".
	 */
	private Hashtable<String, Object> parseSwipeCardResult(QPOSService.DoTradeResult result, PosResponse uc){
		Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
		resultTable.put("code",false);

		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		int index = 0;
		int countLen = uc.length();

		index = 2;

		// From offset 2 it reads three length-prefixed encrypted tracks, five length-prefixed text
		// fields, then the PIN block, track KSN and PIN KSN, each length-prefixed.
		int encTrack1Len =uc.getByte(index++);
		String encTrack1 = Util.byteArray2Hex(uc.getBytes(index, encTrack1Len));

		index += encTrack1Len;

		int encTrack2Len = uc.getByte(index++);
		String encTrack2 = Util.byteArray2Hex(uc.getBytes(index, encTrack2Len));
		index += encTrack2Len;
		

		int encTrack3Len =  uc.getByte(index++);
		String encTrack3 = Util.byteArray2Hex(uc.getBytes(index,encTrack3Len));
		index += encTrack3Len;

		int formatIDLen = uc.getByte(index++);
		String formatID = new String(uc.getBytes(index, formatIDLen));
		index += formatIDLen;

		int maskedPANLen = uc.getByte(index++);
		String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
		index += maskedPANLen;


		int expiryDateLen = uc.getByte(index++);
		String expiryDate = new String(uc.getBytes(index, expiryDateLen));
		index += expiryDateLen;

		int serviceCodeLen = uc.getByte(index++);
		String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.getByte(index++);
		String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
		index += cardHolderNameLen;

		int pinBlockLen = uc.getByte(index++);
		String pinBlock = Util.byteArray2Hex(uc.getBytes(index, pinBlockLen));
		index += pinBlockLen;


		int trackksnLen = uc.getByte(index++);
		String trackksn = Util.byteArray2Hex(uc.getBytes(index, trackksnLen));
		index += trackksnLen;


		int pinKsnLen = uc.getByte(index++);
		String pinKsn = Util.byteArray2Hex(uc.getBytes(index, pinKsnLen));
		index += pinKsnLen;

		String trackRandomNumber = "";
		String pinRandomNumber = "";


		// The fields after this are optional and read only while bytes remain, in a fixed order:
		// track random number, PIN random number, PSAM number, the three track lengths, and the
		// encrypted PAN. Once the data runs out, every later field stays an empty string.
		if (index < countLen) { // tracksn
			int trackRandomNumberLen = uc.getByte(index++);
			trackRandomNumber = Util.byteArray2Hex(uc.getBytes(index, trackRandomNumberLen));
			index += trackRandomNumberLen;
		}

		if (index < countLen) { // pinksn
			int pinRandomNumberLen = uc.getByte(index++);
			pinRandomNumber = Util.byteArray2Hex(uc.getBytes(index, pinRandomNumberLen));
			index += pinRandomNumberLen;
		}


		String psamNo = "";
		if (index < countLen) {
			int psamNoLen = uc.getByte(index++);
			psamNo = new String(uc.getBytes(index, psamNoLen));
			index += psamNoLen;
		}

//		bankcard tracklen!
		String track1Length = "";
		String track2Length = "";
		String track3Length = "";
		if (index < countLen) { 
			int t1Len = uc.getByte(index++);
			int t2Len = uc.getByte(index++);
			int t3Len = uc.getByte(index++);
			track1Length = String.valueOf(t1Len);
			track2Length = String.valueOf(t2Len);
			track3Length = String.valueOf(t3Len);

		}


		String encPAN = "";
		if (index < countLen) { //PAN密
			int encPANLen = uc.getByte(index++);
			encPAN = Util.byteArray2Hex(uc.getBytes(index,encPANLen));
			index += encPANLen;
		}
		
		String newPinBlock = "";
		// newPin holds the hex text of the whole response after the last occurrence of C908, or an
		// empty string when that marker is absent.
		String newPin=Util.byteArray2Hex(uc.getBytes(0, uc.length()));
		if(newPin!=null&&newPin.contains("C908")){
			int newIndex= newPin.lastIndexOf("C908");
			newPinBlock=newPin.substring(newIndex+4);
		}
		// encTracks joins tracks 2 and 3 only; track 1 is returned separately as encTrack1.
		String encTracks = encTrack2 + encTrack3;
		String partialTrack = "";
		hashtable.put("formatID", formatID);
		hashtable.put("maskedPAN", maskedPAN);
		hashtable.put("expiryDate", expiryDate);
		hashtable.put("cardholderName", cardholderName);
		hashtable.put("serviceCode", serviceCode);
		hashtable.put("track1Length", track1Length);
		hashtable.put("track2Length", track2Length);
		hashtable.put("track3Length", track3Length);
		hashtable.put("encTracks", encTracks.trim());
		hashtable.put("encTrack1", encTrack1);
		hashtable.put("encTrack2", encTrack2);
		hashtable.put("encTrack3", encTrack3);
		hashtable.put("partialTrack", partialTrack);
		hashtable.put("pinBlock", pinBlock);
		hashtable.put("pinKsn", pinKsn);
		hashtable.put("trackksn", trackksn);
		hashtable.put("trackRandomNumber", trackRandomNumber);
		hashtable.put("pinRandomNumber", pinRandomNumber);
		hashtable.put("psamNo", psamNo);
		hashtable.put("encPAN", encPAN);
		hashtable.put("newPin", newPinBlock);

		Tip.d("SWIPE_CARD_OK:" + Util.byteArray2Hex(uc.getBytes(0, uc.length())));

		resultTable.put("result",true);
		resultTable.put("code",true);
		resultTable.put("DoTradeResult", result);
		resultTable.put("content", hashtable);
		return resultTable;
	}

	/**
	 * Parses the length-prefixed layout used for bad swipes, NONE results, contactless data and
	 * the default encryption modes, then reports it through notifyDoTradeResult with the given
	 * result. The fields and their order match parseSwipeCardResult. Any trailing bytes then go to
	 * Util.parseExtraData, of which only posID is kept.
	 */
	private void parseEncCardData(QPOSService.DoTradeResult result, PosResponse uc) {


		Tip.i("doCheckCardResult=====");
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		int index = 0;
		int countLen = uc.length();

		index = 2;

		int encTrack1Len = 0;


		Tip.i("++++111:"+ uc.getByte(index));
		// A length byte read as negative is masked to the range 0 to 255, so 0x90 gives 144 rather
		// than -112.
		if (uc.getByte(index) < 0)
			encTrack1Len = uc.getByte(index ++ ) & 0xFF;
		else
			encTrack1Len = uc.getByte(index++);

		Tip.i("++++222:"+ encTrack1Len);
		String encTrack1 = Util.byteArray2Hex(uc.getBytes(index, encTrack1Len));




		index += encTrack1Len;

		int encTrack2Len = uc.getByte(index++);
		String encTrack2 = Util.byteArray2Hex(uc.getBytes(index, encTrack2Len));
		index += encTrack2Len;
		int encTrack3Len = uc.getByte(index++);

		String encTrack3 = Util.byteArray2Hex(uc.getBytes(index,encTrack3Len));
		index += encTrack3Len;

		int formatIDLen = uc.getByte(index++);
		String formatID = new String(uc.getBytes(index, formatIDLen));
		index += formatIDLen;
		Tip.i("countlen:88888"+countLen);
		int maskedPANLen = uc.getByte(index++);
		String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
		index += maskedPANLen;
		Tip.i("countlen:99999"+countLen);
		int expiryDateLen = uc.getByte(index++);
		String expiryDate = new String(uc.getBytes(index, expiryDateLen));
		index += expiryDateLen;
		Tip.i("countlen:12212"+countLen);

		int serviceCodeLen = uc.getByte(index++);
		String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.getByte(index++);
		String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
		index += cardHolderNameLen;

		int pinBlockLen = uc.getByte(index++);

		String pinBlock = Util.byteArray2Hex(uc.getBytes(index, pinBlockLen));
		index += pinBlockLen;

		int trackksnLen = uc.getByte(index++);

		String trackksn = Util.byteArray2Hex(uc.getBytes(index, trackksnLen));
		index += trackksnLen;

		int pinKsnLen = uc.getByte(index++);

		String pinKsn = Util.byteArray2Hex(uc.getBytes(index, pinKsnLen));
		index += pinKsnLen;

		String trackRandomNumber = "";
		String pinRandomNumber = "";
		if (index < countLen) { // tracksn
			int trackRandomNumberLen = uc.getByte(index++);
			trackRandomNumber = Util.byteArray2Hex(uc.getBytes(index, trackRandomNumberLen));
			index += trackRandomNumberLen;
		}
		Tip.i("countlen:151515"+countLen);
		if (index < countLen) { // pinksn
			int pinRandomNumberLen = uc.getByte(index++);
			pinRandomNumber = Util.byteArray2Hex(uc.getBytes(index, pinRandomNumberLen));
			index += pinRandomNumberLen;
		}

		String psamNo = "";
		if (index < countLen) {
			int psamNoLen = uc.getByte(index++);
			psamNo = new String(uc.getBytes(index, psamNoLen));
			index += psamNoLen;
		}

		// bankcard tracklen!

		String track1Length = "";
		String track2Length = "";
		String track3Length = "";

		Tip.i("countlen:161616"+countLen);
		if (index < countLen) { // bankcard tracklen
			int t1Len = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
			int t2Len = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
			int t3Len = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
			track1Length = String.valueOf(t1Len);
			track2Length = String.valueOf(t2Len);
			track3Length = String.valueOf(t3Len);

		}

		Tip.i("check 2222");
		String encPAN = "";
		if (index < countLen) { //PAN密
			int encPANLen = uc.getByte(index++);

			encPAN = Util.byteArray2Hex(uc.getBytes(index,encPANLen));

			index += encPANLen;
		}


		// The rest of the response goes to Util.parseExtraData with whatever encryMode holds at
		// this point, as set by the last response that reached the mode dispatch.
		if (index < countLen) {

			Hashtable<String, String> resHash = Util.parseExtraData(encryMode,uc.getBytes(index, countLen - index));

			index+= countLen - index;
			hashtable.put("posID", resHash.get("posID"));

		}
		
		String newPinBlock = "";
		Tip.i("11111111111");
		String newPin=Util.byteArray2Hex(uc.getBytes(0, uc.length()));
		Tip.i("22222222");
		if(newPin!=null&&newPin.contains("C908")){
			int newIndex= newPin.lastIndexOf("C908");

			newPinBlock=newPin.substring(newIndex+4);
		}
		String encTracks = encTrack2 + encTrack3;
		String partialTrack = "";
		hashtable.put("formatID", formatID);
		hashtable.put("maskedPAN", maskedPAN);
		hashtable.put("expiryDate", expiryDate);
		hashtable.put("cardholderName", cardholderName);
		hashtable.put("newPin", newPinBlock);
		hashtable.put("serviceCode", serviceCode);
		hashtable.put("track1Length", track1Length);
		hashtable.put("track2Length", track2Length);
		hashtable.put("track3Length", track3Length);
		hashtable.put("encTracks", encTracks.trim());
		hashtable.put("encTrack1", encTrack1);
		hashtable.put("encTrack2", encTrack2);
		hashtable.put("encTrack3", encTrack3);
		hashtable.put("partialTrack", partialTrack);
		hashtable.put("pinBlock", pinBlock);
		hashtable.put("pinKsn", pinKsn);
		hashtable.put("trackksn", trackksn);
		hashtable.put("trackRandomNumber", trackRandomNumber);
		hashtable.put("pinRandomNumber", pinRandomNumber);
		hashtable.put("psamNo", psamNo);
		hashtable.put("encPAN", encPAN);

		Tip.d("SWIPE_CARD_OK:" + Util.byteArray2Hex(uc.getBytes(0, uc.length())));
		service.notifyDoTradeResult(result, hashtable);
	}

	/**
	 * Set to 1 when parseEmvCardData finds a C0 or C2 block. They are fields, not locals, so once
	 * set they stay 1 for later calls on this executor.
	 */
	private int hasC0Tag =0;
	private int hasC2Tag =0;
	/**
	 * Parses card data whose fields start at offset 3, one byte later than the other parsers, and
	 * reports it through notifyDoTradeResult. After the same fields as parseEncCardData, it may
	 * find a C0 block, a C2 block and a batch ID, then passes any rest to Util.parseExtraData.
	 */
	protected void parseEmvCardData(QPOSService.DoTradeResult result, PosResponse uc) {

		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		int index = 0;
		int countLen = uc.length();
		Tip.d("countLen"+countLen);

		index = 3;

		int encTrack1Len =uc.getByte(index++);
		String encTrack1 = Util.byteArray2Hex(uc.getBytes(index, encTrack1Len));

		index += encTrack1Len;

		int encTrack2Len = uc.getByte(index++);
		String encTrack2 = Util.byteArray2Hex(uc.getBytes(index, encTrack2Len));
		index += encTrack2Len;
		int encTrack3Len = uc.getByte(index++);
		String encTrack3 = Util.byteArray2Hex(uc.getBytes(index,encTrack3Len));
		index += encTrack3Len;

		int formatIDLen = uc.getByte(index++);
		String formatID = new String(uc.getBytes(index, formatIDLen));
		index += formatIDLen;

		int maskedPANLen = uc.getByte(index++);
		String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
		index += maskedPANLen;
		int expiryDateLen = uc.getByte(index++);
		String expiryDate = new String(uc.getBytes(index, expiryDateLen));
		index += expiryDateLen;

		int serviceCodeLen = uc.getByte(index++);
		String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
		index += serviceCodeLen;

		int cardHolderNameLen = uc.getByte(index++);
		String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
		index += cardHolderNameLen;

		int pinBlockLen = uc.getByte(index++);

		String pinBlock = Util.byteArray2Hex(uc.getBytes(index, pinBlockLen));
		index += pinBlockLen;

		int trackksnLen = uc.getByte(index++);

		String trackksn = Util.byteArray2Hex(uc.getBytes(index, trackksnLen));
		index += trackksnLen;

		int pinKsnLen = uc.getByte(index++);

		String pinKsn = Util.byteArray2Hex(uc.getBytes(index, pinKsnLen));
		index += pinKsnLen;
		
		String trackRandomNumber = "";
		String pinRandomNumber = "";
		if (index < countLen) { // tracksn
			int trackRandomNumberLen = uc.getByte(index++);
			trackRandomNumber = Util.byteArray2Hex(uc.getBytes(index, trackRandomNumberLen));
			index += trackRandomNumberLen;
		}

		if (index < countLen) { // pinsn
			int pinRandomNumberLen = uc.getByte(index++);
			pinRandomNumber = Util.byteArray2Hex(uc.getBytes(index, pinRandomNumberLen));
			index += pinRandomNumberLen;
		}

		String psamNo = "";
		if (index < countLen) {
			int psamNoLen = uc.getByte(index++);
			psamNo = new String(uc.getBytes(index, psamNoLen));
			index += psamNoLen;
		}

		// bankcard tracklen!

		String track1Length = "";
		String track2Length = "";
		String track3Length = "";
		if (index < countLen) { // bankcard tracklen
			int t1Len = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
			int t2Len = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
			int t3Len = Util.byteArrayToInt(new byte[] { uc.getByte(index++) });
			track1Length = String.valueOf(t1Len);
			track2Length = String.valueOf(t2Len);
			track3Length = String.valueOf(t3Len);

		}

		String encPAN = "";
		if (index < countLen) { //PAN密
			int encPANLen = uc.getByte(index++);

			encPAN = Util.byteArray2Hex(uc.getBytes(index,encPANLen));

			index += encPANLen;
		}



		// The C0 and C2 checks work on the hex text of the whole response, so byte offset index
		// maps to characters index*2 and index*2+1.
		String ucStr = Util.byteArray2Hex(uc.getBytes(0,uc.length()));
		int c0len =0;
		int c2Len = 0;
		String nfcStr ="";
		// optional C0 tag, one length byte
		if (index < countLen) {
			// A C0 block is the tag, one length byte, then the data; nfcStr keeps the hex from the
			// C0 tag to the end of the response. Example: index 40 with length byte 0x10 moves
			// index to (80 + 4 + 32) / 2 = 58, past 2 header bytes and 16 data bytes.
			String c0Str = ucStr.substring(index*2, index*2+2);
			Tip.d("c0ken----"+c0Str);
			if (c0Str.equals("C0")) {
				nfcStr = ucStr.substring(index*2, ucStr.length());
				Tip.d("c0ken-++++---"+c0Str);

				c0len = Integer.parseInt(ucStr.substring(index*2 +2, index*2 + 4),16);
				Tip.d("c0ken1"+c0len);
				index = (index*2 + 4 + c0len*2)/2;
				hasC0Tag =1;
			}

		}
		// optional C2 tag, length in 81 or 82 form
		if (index < countLen) {
			// For a C2 block, length form 81 is followed by one length byte and form 82 by two.
			// Example: C2 82 01 10 gives length 0x0110 = 272, so index moves past 4 header bytes
			// plus 272 data bytes.
			String c2Str = ucStr.substring(index*2, index*2+2);
			if (c2Str.equals("C2")) {
				String c2len = ucStr.substring(index*2 +2, index*2 + 4);
				if(c2len.equals("81")){
					c2Len = Integer.parseInt(ucStr.substring(index*2 +4, index*2 + 6),16);
					index = (index*2 + 6 + c2Len*2)/2;
				}else if(c2len.equals("82")){
					c2Len = Integer.parseInt(ucStr.substring(index*2 +4, index*2 + 8),16);
					index = (index*2 + 8 + c2Len*2)/2;
				}

				Tip.d("c0ken2"+c2len);
				hasC2Tag =1;
			}

		}
		String bachId = "";


		// The batch ID is read as hex and later turned back into text by Util.convertHexToString,
		// then stored under orderId.
		if (index < countLen) { // batchid
			int batchLen = uc.getByte(index++);
			Tip.d("+++++ba:"+batchLen);
			bachId = Util.byteArray2Hex(uc.getBytes(index, batchLen));
			index += batchLen;
		}

		if (index < countLen) {

			Hashtable<String, String> resHash = Util.parseExtraData(encryMode,uc.getBytes(index, countLen - index));
			
			index+= countLen - index;
			hashtable.put("posID", resHash.get("posID"));
				
		}
	
		String newPinBlock = "";
		String newPin=Util.byteArray2Hex(uc.getBytes(0, uc.length()));
		if(newPin!=null&&newPin.contains("C908")){
			int newIndex= newPin.lastIndexOf("C908");

			newPinBlock=newPin.substring(newIndex+4);
		}
		bachId= Util.convertHexToString(bachId);
		String encTracks = encTrack2 + encTrack3;
		String partialTrack = "";
		Tip.d("batchid====="+bachId);
		hashtable.put("orderId", bachId);
		hashtable.put("formatID", formatID);
		hashtable.put("maskedPAN", maskedPAN);
		hashtable.put("expiryDate", expiryDate);
		hashtable.put("cardholderName", cardholderName);
		hashtable.put("newPin", newPinBlock);
		hashtable.put("serviceCode", serviceCode);
		hashtable.put("track1Length", track1Length);
		hashtable.put("track2Length", track2Length);
		hashtable.put("track3Length", track3Length);
		hashtable.put("encTracks", encTracks.trim());
		hashtable.put("encTrack1", encTrack1);
		hashtable.put("encTrack2", encTrack2);
		hashtable.put("encTrack3", encTrack3);
		hashtable.put("partialTrack", partialTrack);
		hashtable.put("pinBlock", pinBlock);
		hashtable.put("pinKsn", pinKsn);
		hashtable.put("trackksn", trackksn);
		hashtable.put("trackRandomNumber", trackRandomNumber);
		hashtable.put("pinRandomNumber", pinRandomNumber);
		hashtable.put("psamNo", psamNo);
		hashtable.put("encPAN", encPAN);

		// nfcLog is added only when both tag flags are 1.
		if(hasC0Tag == 1 && hasC2Tag == 1){
			hashtable.put("nfcLog", nfcStr);
		}
		Tip.d("SWIPE_CARD_OK:" + Util.byteArray2Hex(uc.getBytes(0, uc.length())));
		service.notifyDoTradeResult(result, hashtable);
	}





	/**
	 * Builds and sends amount command 16, 16. The payload is the mode byte; random, amount and
	 * extra, each as a length byte plus the string's platform-charset bytes; the format ID with
	 * its length byte; one trade-type byte; and an 8-byte MAC. random and extraString must not be
	 * null, while a null or empty amount sends length 0. The service is told it is waiting for the
	 * user before the response is read with the same timeout.
	 */
	private PosResponse buildTradeCommand(int type, String random, String amountString,
                                            String extraString , int timeout, String tradeType, Vpos pos) {

		PosCommand dc;

		Tip.d(">>>random: " + random);

		// The mode is one byte, so only the low 8 bits of type are sent.
		byte[] mode = new byte[] { (byte) type };
		byte[] r = random.getBytes();
		byte[] m = new byte[]{};
		byte[] formatArr = new byte[0];
		if(amountString != null && !"".equals(amountString)){
			m = amountString.getBytes();
		}
		// random and extra are sent as character bytes, not hex-decoded as in the poll commands.
		byte[] e = extraString.getBytes();
		int len = mode.length + r.length + m.length + e.length;


		
		Tip.d("r leng: " + r.length);

		int formatIDLen = 0;
		// The format ID is the service's hex string decoded to bytes; null or empty sends a zero
		// length byte and no bytes.
		String formatIdStr = service.getFormatId();
		if (formatIdStr != null && !"".equals(formatIdStr)){
			formatArr = Util.HexStringToByteArray(formatIdStr.trim());
			formatIDLen= formatArr.length ;
		}

		// The size covers the four fields, 3 length bytes for random, amount and extra, 1
		// format-ID length byte, 1 trade-type byte and 8 MAC bytes. Example: random "1234", amount
		// "100", and no extra or format ID give 8 + 8 + 3 + 1 + 1 = 21 bytes, with the MAC at
		// bytes 13 to 20.
		int plen = len + 8 + 3 + 1 + 1 + formatIDLen;
		byte[] paras = new byte[plen];
		int index = 0;
		System.arraycopy(mode, 0, paras, index, mode.length);
		index += mode.length;

		paras[index] = (byte) r.length;
		index++;

		System.arraycopy(r, 0, paras, index, r.length);
		index += r.length;

		paras[index] = (byte) m.length;
		index++;


		System.arraycopy(m, 0, paras, index, m.length);
		index += m.length;


		paras[index] = (byte) e.length;
		index++;

		System.arraycopy(e, 0, paras, index, e.length);
		index += e.length;

		paras[index] = (byte) formatIDLen;
		index++;
		System.arraycopy(formatArr, 0, paras, index, formatArr.length);
		index += formatArr.length;
		
		// A null or empty trade type becomes "01". Only the first decoded byte is sent, so "0102"
		// sends 0x01.
		if(tradeType == null || "".equals(tradeType)){
			tradeType = "01";
		}
		paras[index++]= Util.HexStringToByteArray(tradeType)[0];




		Tip.d("x 之前");

		// the last 8 bytes carry the MAC over the preceding data
		byte[] mac = Packet.generateMac(paras, paras.length - 8);

		Tip.d("x 之后");
		// index reaches paras.length - 8 here only because plen counted every field written above.
		// A new field needs the same bytes added to plen, or the MAC copy no longer fits.
		System.arraycopy(mac, 0, paras, index, 8);
		index += 8;

		


		dc = new PosCommand(16, 16, timeout, paras);
		pos.sendCommand(dc);
		service.onRequestWaitingUser();
		PosResponse uc = null;
		uc = pos.receiveResponse(timeout);
		return uc;

	}


	/**
	 * Same as buildTradeCommand, but without the trade-type byte, so the size is one byte smaller.
	 * With the earlier example that is 20 bytes, with the MAC at bytes 12 to 19.
	 */
	private PosResponse buildTradeCommandNoType(int type, String random, String amountString,
												String extraString , int timeout, Vpos pos) {

		PosCommand dc;

		Tip.d(">>>random: " + random);

		byte[] mode = new byte[] { (byte) type };
		byte[] r = random.getBytes();
		byte[] m = new byte[]{};
		byte[] formatArr = new byte[0];
		if(amountString != null && !"".equals(amountString)){
			m = amountString.getBytes();
		}
		byte[] e = extraString.getBytes();
		int len = mode.length + r.length + m.length + e.length;



		Tip.d("r leng: " + r.length);

		int formatIDLen = 0;
		String formatIdStr = service.getFormatId();
		if (formatIdStr != null && !"".equals(formatIdStr)){
			formatArr = Util.HexStringToByteArray(formatIdStr.trim());
			formatIDLen= formatArr.length ;
		}

		int plen = len + 8 + 3 + 1 + formatIDLen;
		byte[] paras = new byte[plen];
		int index = 0;
		System.arraycopy(mode, 0, paras, index, mode.length);
		index += mode.length;

		paras[index] = (byte) r.length;
		index++;

		System.arraycopy(r, 0, paras, index, r.length);
		index += r.length;

		paras[index] = (byte) m.length;
		index++;


		System.arraycopy(m, 0, paras, index, m.length);
		index += m.length;


		paras[index] = (byte) e.length;
		index++;

		System.arraycopy(e, 0, paras, index, e.length);
		index += e.length;

		paras[index] = (byte) formatIDLen;
		index++;
		System.arraycopy(formatArr, 0, paras, index, formatArr.length);
		index += formatArr.length;

		Tip.d("x 之前");

		// the last 8 bytes carry the MAC over the preceding data
		byte[] mac = Packet.generateMac(paras, paras.length - 8);

		Tip.d("x 之后");
		System.arraycopy(mac, 0, paras, index, 8);
		index += 8;




		dc = new PosCommand(16, 16, timeout, paras);
		pos.sendCommand(dc);
		service.onRequestWaitingUser();
		PosResponse uc = null;
		uc = pos.receiveResponse(timeout);


		return uc;

	}


	/**
	 * Builds and sends the plain poll command 22, 32 used by syncTrade. Unlike the EMV variants,
	 * it carries no trade type, currency, display string or MAC, and it does not call
	 * onRequestWaitingUser. Amount and extra are sent as trimmed string bytes, while amount icon,
	 * sub time, random and format ID are hex strings decoded to bytes.
	 */
	private PosResponse buildPollCommand(Vpos pos,String tradeAmount,
                                         int timeout,String amountIcon, String subTime, String random, String extra,
                                         int keyIndex, QPOSService.CardTradeMode cardTradeMode) {

		PosCommand dc = null;

		PosResponse uc = null;
		int index = 0;
		byte[] paras = new byte[0];
		byte[] amountIconArr = new byte[0];
		byte[] amountArr = new byte[0];
		byte[] subTimeArr = new byte[0];
		byte[] randomArr = new byte[0];
		byte[] extraArr = new byte[0];
		byte[] formatArr = new byte[0];
		int amountIconLen = 0;
		if (amountIcon != null && !"".equals(amountIcon)) {
			amountIconArr = Util.HexStringToByteArray(amountIcon.trim());
			amountIconLen = amountIconArr.length;
		}

		int amountLen = 0;
		if (tradeAmount != null && !"".equals(tradeAmount)) {
			amountArr = tradeAmount.trim().getBytes();
			amountLen = amountArr.length;
		}

		int subTimeLen = 0;
		if (subTime != null && !"".equals(subTime)) {
			subTimeArr = Util.HexStringToByteArray(subTime.trim());
			subTimeLen = subTimeArr.length;
		}
		int randomLen = 0;
		if (random != null && !"".equals(random)) {
			randomArr = Util.HexStringToByteArray(random.trim());
			randomLen = randomArr.length;
		}
		int formatIDLen = 0;
		String formatIdStr = service.getFormatId();
		if (formatIdStr != null && !"".equals(formatIdStr)){
			formatArr = Util.HexStringToByteArray(formatIdStr.trim());
			formatIDLen= formatArr.length ;
		}

		int extraLen = 0;
		if (extra != null && !"".equals(extra)) {
			extraArr = extra.trim().getBytes();
			extraLen = extraArr.length;
		}

		paras = new byte[1
				+ amountLen
				+ 1
				+ 1 + amountIconLen + 1
				+ 1 + subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1
				+ 1 + 2  +1 +formatIDLen];

		// amount
		paras[index++] = (byte) amountLen;

		System.arraycopy(amountArr, 0, paras, index, amountLen);
		index += amountLen;


		// Card modes map to codes 0x01 to 0x04 and 0x0E. Null or any other mode falls back to
		// 0x03, the same code as SWIPE_TAP_INSERT_CARD.
		if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
			paras[index++] = 0x01;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
			paras[index++] = 0x02;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
			paras[index++] = 0x03;
		}  else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
			paras[index++] = 0x04;
		}  else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF) {
			paras[index++] = 0xE;
		}else {
			paras[index++] = 0x03;
		}


		paras[index++] = (byte) amountIconLen;

		System.arraycopy(amountIconArr, 0, paras, index, amountIconLen);
		index += amountIconLen;

		// One byte comes from the service's trade mode: 0x01 for CHECK_CARD_NO_IPNUT_PIN, 0x03 for
		// IS_DEBIT_OR_CREDIT, and 0x00 otherwise.
		if (service.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
			paras[index++] = 0x01;
		} else if (service.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
			paras[index++] = 0x03;
		} else {
			paras[index++] = 0x00;
		}

		paras[index++] = (byte) subTimeLen;
		System.arraycopy(subTimeArr, 0, paras, index, subTimeLen);
		index += subTimeLen;

		paras[index++] = (byte) randomLen;
		System.arraycopy(randomArr, 0, paras, index, randomLen);

		index += randomLen;

		paras[index++] = (byte) extraLen;
		System.arraycopy(extraArr, 0, paras, index, extraLen);
		index += extraLen;
		paras[index++] = (byte) keyIndex;

		// amount confirm
		if (service.isPosInputAmountFlag()) {
			paras[index++] = 1;
		} else {
			paras[index++] = 0;
		}

		// Both flags are one-shot: after being read, the input-amount flag is reset to false and
		// the display-amount flag to true, so a change applies only to the next poll command.
		service.setPosInputAmountFlag(false);
		// POS DISPLAY AMOUNT CONTROL
		if (service.isPosDisplayAmountFlag()) {
			paras[index++] = 1;
		} else {
			paras[index++] = 0;
		}
        service.setPosDisplayAmountFlag(true);

		// format id
		paras[index++] = (byte) formatIDLen;
		System.arraycopy(formatArr, 0, paras, index, formatArr.length);

		dc = new PosCommand(22, 32, timeout, paras);

		pos.sendCommand(dc);
		uc = pos.receiveResponse(timeout);
		return uc;
	}
	
	/**
	 * Builds the EMV poll command 22, 32 with a trailing MAC, sends it, tells the service it is
	 * waiting for the user, and reads the response with the same timeout. On top of the plain poll
	 * fields it adds trade type, currency and a custom display string. It also adds the service's
	 * format ID, device name tag (sent in the batch ID field) and amount point, each with a length
	 * byte, plus a save-log field.
	 */
	private PosResponse buildEmvPollCommand(Vpos pos,String tradeAmount,
                                            int timeout, String amountIcon, String subTime, String random, String extra, int keyIndex, QPOSService.CardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {
		Tip.d("jinru EMVPollCard");
		PosCommand dc = null;
		PosResponse uc = null;
		int index = 0;
		byte[] paras = new byte[0];
		byte[] amountIconArr = new byte[0];
		byte[] amountArr = new byte[0];
		byte[] subTimeArr = new byte[0];
		byte[] randomArr = new byte[0];
		byte[] extraArr = new byte[0];
		byte[] cdsArr = new byte[0];
		byte[] formatArr = new byte[0];
		byte[] batchIdArr = new byte[0];
		byte[] decPointArr = new byte[0];
		byte[] isSaveLog = new byte[0];
		int amountIconLen = 0;
		if (amountIcon != null && !"".equals(amountIcon)) {
			amountIconArr = Util.HexStringToByteArray(amountIcon.trim());
			amountIconLen = amountIconArr.length;
		}

		int amountLen = 0;
		if (tradeAmount != null && !"".equals(tradeAmount)) {
			amountArr = tradeAmount.trim().getBytes();
			amountLen = amountArr.length;
		}

		// With no sub time, the local time as 14 digits is used, which hex-decodes to 7 bytes.
		if(subTime == null || "".equals(subTime)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			subTime = sdf.format(Calendar.getInstance().getTime());
		}

		int subTimeLen = 0;
		if (subTime != null && !"".equals(subTime)) {
			subTimeArr = Util.HexStringToByteArray(subTime.trim());
			subTimeLen = subTimeArr.length;
		}
		int randomLen = 0;
		if (random != null && !"".equals(random)) {
			randomArr = Util.HexStringToByteArray(random.trim());
			randomLen = randomArr.length;
		}
		int extraLen = 0;
		if (extra != null && !"".equals(extra)) {
			extraArr = extra.trim().getBytes();
			extraLen = extraArr.length;
		}
		int cuDispayLen = 0;
		String cds = customDisplayString;
		if(cds != null && !"".equals(cds)){
			cdsArr = Util.HexStringToByteArray(cds.trim());
			cuDispayLen = cdsArr.length;
		}
		int formatIDLen = 0;
		String formatIdStr = service.getFormatId();
		if (formatIdStr != null && !"".equals(formatIdStr)){
			formatArr = Util.HexStringToByteArray(formatIdStr.trim());
			formatIDLen= formatArr.length ;
		}

		int bachIdLen = 0;
		String batchId = service.getDeviceNameTag();
		Tip.d("dotrade batchId"+batchId);
		if(batchId != null && !"".equals(batchId)){
			batchIdArr = Util.HexStringToByteArray(batchId.trim());
			bachIdLen = batchIdArr.length;
		}
		
		int decPointLen = 0;
		String pointId = service.getAmountPoint();
		if(pointId != null && !"".equals(pointId)){
			decPointArr = Util.HexStringToByteArray(pointId.trim());
			decPointLen = decPointArr.length;
		}

		int isSaveLogLen = 0;
		// The save-log field is always one byte, 0x00, sent with length 1.
		String saveLogFlag = "00";
		if(saveLogFlag != null && !"".equals(saveLogFlag)){
			isSaveLog = Util.HexStringToByteArray(saveLogFlag.trim());
			isSaveLogLen = isSaveLog.length;
		}


		// The size covers every byte written below, so the MAC lands exactly at the end. Example:
		// with everything empty except the 7-byte sub time and the 1-byte save-log field, the
		// total is 18 fixed bytes + 7 + 1 + 8 MAC bytes = 34.
		int paraslen = 1 + amountLen
				+ 1
				+ 1 + amountIconLen + 1
				+ 1 + subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1
				+ 1 // the POS display-amount flag
				+ 1 + 2 + 1 + cuDispayLen
				+ 8 + 1 + formatIDLen + 1 + bachIdLen + 1 + decPointLen + 1 + isSaveLogLen;
		paras = new byte[paraslen];

		paras[index++] = (byte) amountLen;
		System.arraycopy(amountArr, 0, paras, index, amountLen);
		index += amountLen;

		Tip.d("jinru EMVPollCard 0 ----- "+cardTradeMode);

		// This list adds codes 0x05 to 0x07 for the extra modes; null or an unlisted mode sends
		// 0x03.
		if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
			paras[index++] = 0x01;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
			paras[index++] = 0x02;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
			paras[index++] = 0x03;
		} else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
			paras[index++] = 0x04;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
			paras[index++] = 0x05;
		} else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
			paras[index++] = 0x06;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD) {
			paras[index++] = 0x07;
		} else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF) {
			paras[index++] = 0xE;
		} else {
			paras[index++] = 0x03;
		}

		Tip.d("jinru EMVPollCard 1 --------S");
		paras[index++] = (byte) amountIconLen;
		System.arraycopy(amountIconArr, 0, paras, index, amountIconLen);
		index += amountIconLen;
		if (service.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
			paras[index++] = 0x01;
		} else if (service.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
			paras[index++] = 0x03;
		} else {
			paras[index++] = 0x00;
		}
		paras[index++] = (byte) subTimeLen;

		System.arraycopy(subTimeArr, 0, paras, index, subTimeLen);
		index += subTimeLen;

		paras[index++] = (byte) randomLen;
		System.arraycopy(randomArr, 0, paras, index, randomLen);
		index += randomLen;
		paras[index++] = (byte) extraLen;
		System.arraycopy(extraArr, 0, paras, index, extraLen);
		index += extraLen;
		paras[index++] = (byte) keyIndex;

		// amount confirm
		if (service.isPosInputAmountFlag()) {
			paras[index++] = 1;
		} else {
			paras[index++] = 0;
		}

		service.setPosInputAmountFlag(false);
		// POS DISPLAY AMOUNT CONTROL
		if (service.isPosDisplayAmountFlag()) {
			paras[index++] = 1;
		} else {
			paras[index++] = 0;
		}
        service.setPosDisplayAmountFlag(true);


		if(tradeType == null || "".equals(tradeType)){
			tradeType = "01";
		}
		paras[index++]= Util.HexStringToByteArray(tradeType)[0];

		// currencycode
		if(currencyCode == null || "".equals(currencyCode)){
			currencyCode = "0156";
		}
		if(currencyCode.length()==3){
			currencyCode= "0"+currencyCode;
		}
		
		paras[index++] =  Util.HexStringToByteArray(currencyCode)[0];
		paras[index++] =  Util.HexStringToByteArray(currencyCode)[1];

		// customDisplayString
		paras[index++] = (byte) cuDispayLen;
		System.arraycopy(cdsArr, 0, paras, index, cuDispayLen);
		index += cuDispayLen;




		// format id
		paras[index++] = (byte) formatIDLen;
		System.arraycopy(formatArr, 0, paras, index, formatArr.length);
		index += formatIDLen;
		
		
		//批次号 bachId
		paras[index++] = (byte) bachIdLen;
		System.arraycopy(batchIdArr, 0, paras, index, batchIdArr.length);
		index += bachIdLen;
		
		//小数点
		paras[index++] = (byte) decPointLen;
		System.arraycopy(decPointArr, 0, paras, index, decPointArr.length);
		index += decPointLen;

		// save log flag
		paras[index++] = (byte) isSaveLogLen;
		System.arraycopy(isSaveLog, 0, paras, index, isSaveLog.length);
		index += isSaveLogLen;


		// the last 8 bytes carry the MAC over the preceding data
		byte[] mac = Packet.generateMac(paras, paras.length - 8);

		System.arraycopy(mac, 0, paras, index, 8);
		index += 8;

		dc = new PosCommand(22, 32, timeout, paras);
		pos.sendCommand(dc);
		service.onRequestWaitingUser();
		uc = pos.receiveResponse(timeout);

		return uc;
	}



	/**
	 * Sends PIN transaction data and waits for the PIN result. While the response's command is 65,
	 * it polls status again. The first response with another command is read as one skipped byte,
	 * a length-prefixed PIN KSN and a length-prefixed PIN block, which go to notifyGetPinResult. A
	 * failed checkCmdId at any point ends the method with no callback.
	 */
	protected void sendTransactionData(Vpos pos,String pinTransactionData, String lengthByte) {
		PosResponse uc = buildPinCommand(pos, pinTransactionData, lengthByte);

		boolean f = service.checkCmdId(uc);

		if (!f) {
			return;

		}
		do {
			if (uc.command() != 65) {
				Hashtable<String, String> hashtable = new Hashtable<String, String>();
				int index = 0;
				// the leading byte is skipped
				uc.getByte(index++);
				int pinKsnLen = uc.getByte(index++);
				String pinKsn = Util.byteArray2Hex(uc.getBytes(index, pinKsnLen));
				index += pinKsnLen;

				int pinBlockLen = uc.getByte(index++);
				String pinBlock = Util.byteArray2Hex(uc.getBytes(index, pinBlockLen));
				index += pinBlockLen;

				hashtable.put("pinKsn", pinKsn);
				hashtable.put("pinBlock", pinBlock);

				service.notifyGetPinResult(hashtable);
				return;
			}

			uc = service.sendStatusCommand(pos);

			f = service.checkCmdId(uc);

			if (!f) {

				return;

			}

		} while (f);
	}


	/**
	 * DSP variant of buildEmvPollCommand: it writes the same fields up to the custom display
	 * string, then only the MAC. Its mode list stops at ONLY_TAP_CARD; null or any other mode
	 * sends 0x03.
	 */
	private PosResponse buildDspEmvPollCommand(Vpos pos,String tradeAmount,
											int timeout, String amountIcon, String subTime, String random, String extra, int keyIndex, DspFingerPrint.DspCardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {

		PosCommand dc = null;
		PosResponse uc = null;
		int index = 0;
		byte[] paras = new byte[0];
		byte[] amountIconArr = new byte[0];
		byte[] amountArr = new byte[0];
		byte[] subTimeArr = new byte[0];
		byte[] randomArr = new byte[0];
		byte[] extraArr = new byte[0];
		byte[] cdsArr = new byte[0];
		int amountIconLen = 0;
		if (amountIcon != null && !"".equals(amountIcon)) {
			amountIconArr = Util.HexStringToByteArray(amountIcon.trim());
			amountIconLen = amountIconArr.length;
		}

		int amountLen = 0;
		if (tradeAmount != null && !"".equals(tradeAmount)) {
			amountArr = tradeAmount.trim().getBytes();
			amountLen = amountArr.length;
		}

		if(subTime == null || "".equals(subTime)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			subTime = sdf.format(Calendar.getInstance().getTime());
		}

		int subTimeLen = 0;
		if (subTime != null && !"".equals(subTime)) {
			subTimeArr = Util.HexStringToByteArray(subTime.trim());
			subTimeLen = subTimeArr.length;
		}
		int randomLen = 0;
		if (random != null && !"".equals(random)) {
			randomArr = Util.HexStringToByteArray(random.trim());
			randomLen = randomArr.length;
		}
		int extraLen = 0;
		if (extra != null && !"".equals(extra)) {
			extraArr = extra.trim().getBytes();
			extraLen = extraArr.length;
		}
		int cuDispayLen = 0;
		String cds = customDisplayString;
		if(cds != null && !"".equals(cds)){
			cdsArr = Util.HexStringToByteArray(cds.trim());
			cuDispayLen = cdsArr.length;
		}


		// The size is 14 fixed bytes plus the variable fields plus 8 MAC bytes. For example, only
		// a 7-byte sub time gives 29 bytes.
		int paraslen = 1 + amountLen
				+ 1
				+ 1 + amountIconLen + 1
				+ 1 + subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1
				+ 1 // the POS display-amount flag
				+ 1 + 2 + 1 + cuDispayLen
				+ 8;
		paras = new byte[paraslen];

		paras[index++] = (byte) amountLen;
		System.arraycopy(amountArr, 0, paras, index, amountLen);
		index += amountLen;

		if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_INSERT_CARD) {
			paras[index++] = 0x01;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_SWIPE_CARD) {
			paras[index++] = 0x02;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD) {
			paras[index++] = 0x03;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.UNALLOWED_LOW_TRADE) {
			paras[index++] = 0x04;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_INSERT_CARD) {
			paras[index++] = 0x05;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
			paras[index++] = 0x06;
		} else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_TAP_CARD) {
			paras[index++] = 0x07;
		} else {
			paras[index++] = 0x03;
		}
		paras[index++] = (byte) amountIconLen;
		System.arraycopy(amountIconArr, 0, paras, index, amountIconLen);
		index += amountIconLen;
		if (service.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
			paras[index++] = 0x01;
		} else if (service.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
			paras[index++] = 0x03;
		} else {
			paras[index++] = 0x00;
		}
		paras[index++] = (byte) subTimeLen;
		System.arraycopy(subTimeArr, 0, paras, index, subTimeLen);
		index += subTimeLen;

		paras[index++] = (byte) randomLen;
		System.arraycopy(randomArr, 0, paras, index, randomLen);
		index += randomLen;
		paras[index++] = (byte) extraLen;
		System.arraycopy(extraArr, 0, paras, index, extraLen);
		index += extraLen;
		paras[index++] = (byte) keyIndex;

		// amount confirm
		if (service.isPosInputAmountFlag()) {
			paras[index++] = 1;
		} else {
			paras[index++] = 0;
		}

		service.setPosInputAmountFlag(false);
		// POS DISPLAY AMOUNT CONTROL
		if (service.isPosDisplayAmountFlag()) {
			paras[index++] = 1;
		} else {
			paras[index++] = 0;
		}
        service.setPosDisplayAmountFlag(true);


		if(tradeType == null || "".equals(tradeType)){
			tradeType = "01";
		}
		paras[index++]= Util.HexStringToByteArray(tradeType)[0];

		// currencycode
		if(currencyCode == null || "".equals(currencyCode)){
			currencyCode = "0156";
		}
		if(currencyCode.length()==3){
			currencyCode= "0"+currencyCode;
		}

		paras[index++] =  Util.HexStringToByteArray(currencyCode)[0];
		paras[index++] =  Util.HexStringToByteArray(currencyCode)[1];

		// customDisplayString
		paras[index++] = (byte) cuDispayLen;
		System.arraycopy(cdsArr, 0, paras, index, cuDispayLen);
		index += cuDispayLen;



		// the last 8 bytes carry the MAC over the preceding data
		byte[] mac = Packet.generateMac(paras, paras.length - 8);

		System.arraycopy(mac, 0, paras, index, 8);
		index += 8;

		dc = new PosCommand(22, 32, timeout, paras);
		pos.sendCommand(dc);
		service.onRequestWaitingUser();
		uc = pos.receiveResponse(timeout);

		return uc;
	}

	/**
	 * Builds PIN command 16, 112 from one hex string, sends it and reads the response with timeout
	 * 60. The string is the caller's lengthByte as given, the hex of Util.IntToHex of the data's
	 * byte count, the data's platform-charset bytes in hex, and a trailing 00. lengthByte must be
	 * hex text, since it is decoded along with the rest. Null or empty data sends a count of 0 and
	 * no data bytes.
	 */
	private PosResponse buildPinCommand(Vpos pos,String pinTransactionData, String lengthByte) {
		PosCommand dc = null;
		PosResponse uc = null;

		int pinTransactionDataLen = 0;
		String str = "";
		if (pinTransactionData != null && !"".equals(pinTransactionData)) {
			pinTransactionDataLen = pinTransactionData.getBytes().length;

			
			str = Util.byteArray2Hex(pinTransactionData.getBytes());
		}
		byte[] lens = Util.IntToHex(pinTransactionDataLen);
		
		// Example: lengthByte "01" and data "AB" give "01", then the hex of IntToHex(2), then
		// "4142", then "00".
		String string = lengthByte + Util.byteArray2Hex(lens) + str+"00";

		byte[] paras = Util.HexStringToByteArray(string);

		dc = new PosCommand(16, 112, 60,paras);


		pos.sendCommand(dc);

		uc = pos.receiveResponse(60);

		return uc;


	}

	/**
	 * Starts at WAITING for each new executor and changes only through setTradeState.
	 */
	private DoEmvApp.EmvTradeState tradeState = DoEmvApp.EmvTradeState.WAITING;

	/** Where the cardholder's PIN answer stands for the trade this executor runs. */
	protected void setTradeState(DoEmvApp.EmvTradeState state) {
		tradeState = state;
	}

	/** Hands the host's online answer (TLV) for a contactless trade to the reader and reads its result. */
	protected void sendOnlineResult(Vpos pos, String tlvData) {
		// 0x16 is 22, the same first code the poll commands use; the TLV text is hex-decoded and
		// sent as the payload.
		PosCommand dc = new PosCommand(0x16, 0x40, 30, Util.HexStringToByteArray(tlvData));
		pos.sendCommand(dc);
		PosResponse uc = pos.receiveResponse(30);
		// The response goes through handleTradeResult like a poll response, so chip, contactless,
		// error and data callbacks reach the service the same way; the returned boolean is
		// dropped.
		handleTradeResult(pos, uc);
	}
}
