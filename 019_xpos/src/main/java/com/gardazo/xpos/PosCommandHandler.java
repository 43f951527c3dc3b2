/*
 * Turns requests from QPOSService into DownlinkCommand frames on a PosConnection, blocks on
 * receiveResponse with a timeout, and reports parsed results back through QPOSService callbacks.
 * Nearly every public operation pairs a private send helper, which builds the hex payload, with a
 * handler that calls checkResponse and then walks the payload as length-prefixed fields using a
 * running index. Session key generation DES-decrypts key material from the device and re-encrypts
 * it under an RSA public key taken from the same response, keeping the results in instance fields
 * across calls. The trade-log commands share state: sendTransaction records the log count, log
 * flag and requested index, and doTransaction reads them right after, so the two must run in that
 * order on one instance.
 */
package com.gardazo.xpos;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PosCommandHandler {
	/**
	 * Receives every result callback and decides through checkResponse whether a response is
	 * usable; all parsing stops early when it returns false.
	 */
	private QPOSService qposService;
	/**
	 * Set by sendTransaction for GetOne and ClearOne. doTransaction compares it with the count
	 * from the last GetAll.
	 */
	private int tradeLogIndex = 0;
	// DES key used to unwrap the session key data returned by the device
	byte[] defaultDesKey = { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };

	/**
	 * The four enPin/enDataCard fields keep the latest RSA-wrapped session keys and their check
	 * values. loadRsaKeys fills the PIN pair on one pass and the data-card pair on another, then
	 * reports all four together, so these values must survive between calls.
	 */
	private String enPinKey = "";
	private String enDataCardKey = "";
	private String enPinKcvKey = "";
	private String enKcvDataCardKey = "";
	/**
	 * Region text decoded by the latest successful loadRsaKeys.
	 */
	private String rsaRegionString = "";
	private String lastStatusString = "";
	/**
	 * Two hex characters cut from the GetAll response frame; parsed as a hex count in
	 * doTransaction.
	 */
	private String tradeLogNumber = "";
	/**
	 * Two hex characters taken from the GetOne response frame. They choose magnetic, EMV or NFC
	 * handling in doTransaction.
	 */
	private String tradeLogFlag = "";
	/**
	 * Hex form of the last encryptData payload, stored even when the device reports a non-zero
	 * result code.
	 */
	private String encryptedData = "";
	protected PosCommandHandler(QPOSService qposService) {
		this.qposService = qposService;
	}



	protected void setSleepTime(PosConnection pos,int timeout) {

		// The checkResponse result is passed straight to the callback, so the caller is told about
		// failures as well as successes.
		UplinkResponse response = sendSleepTime(pos,timeout);
		boolean success = qposService.checkResponse(response);
		qposService.onReturnSetSleepTimeResult(success);
	}

	protected boolean isCardExist(PosConnection pos,int timeout){
		UplinkResponse response = sendCardExistCheck(pos,timeout);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return false;
		} else {
			// Only an exact one-byte "00" or "01" produces a callback. Any other payload,
			// including an empty or longer one, returns false silently.
			String isCardExist  = ByteUtil.byteArrayToHexString(response.getBytes(0,response.length()));
			boolean cardIsExist= false;
			if (isCardExist.equals("00")) {
				cardIsExist = false;
				qposService.onQposIsCardExist(cardIsExist);
				return false;
			} else if (isCardExist.equals("01")) {
				cardIsExist = true;
				qposService.onQposIsCardExist(cardIsExist);
				return true;
			}else{
				return false;
			}
		}
	}


	protected void setManagementKey(PosConnection pos, String pinData) {

		UplinkResponse response = sendManagementKeyCommand(pos, pinData);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		} else {
			boolean Mangementflag = false;
			// Success here depends on the device result code, not only on checkResponse accepting
			// the frame.
			if(response.getResultCode()==0x00){
				Mangementflag = true;
			}else{
				Mangementflag = false;
			}
			qposService.onSetManagementKey(Mangementflag);
		}

	}

	protected void getQposId(PosConnection pos,int timeout) {

		UplinkResponse response = sendQposIdRequest(pos, timeout);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}
		// Layout: one length byte before each field. psamId and posId are kept as hex, merchantId
		// and vendorCode as text in the default charset. For example, a payload starting 02 AA BB
		// 01 CC gives psamId "AABB", posId "CC" and index 5.
		LogUtil.debug("pos id : " + ByteUtil.byteArrayToHexString(response.getBytes(0, response.length())));
		int countLen = response.length();
		int index = 0;
		int psamIdLen = response.getByte(index++);
		String psamId = ByteUtil.byteArrayToHexString(response.getBytes(index, psamIdLen));
		index += psamIdLen;
		int posIdLen = response.getByte(index++);
		String posId = ByteUtil.byteArrayToHexString(response.getBytes(index, posIdLen));
		index += posIdLen;

		String merchantId = "";
		String vendorCode = "";
		String deviceNumber = "";
		String psamNo = "";
		int merchantIdLen = response.getByte(index++);
		merchantId = new String(response.getBytes(index, merchantIdLen));
		index += merchantIdLen;
		int vendorCodeLen = response.getByte(index++);
		vendorCode = new String(response.getBytes(index, vendorCodeLen));
		index += vendorCodeLen;
		// Each optional group is read only while bytes remain. A shorter response therefore leaves
		// the later table entries as empty strings. Once a group starts, all of its fields are
		// read with no further bounds check.
		if (index < countLen) {
			int deviceNumberLen = response.getByte(index++);
			deviceNumber = new String(response.getBytes(index, deviceNumberLen));
			index += deviceNumberLen;
			int psamNoLen = response.getByte(index++);
			psamNo = new String(response.getBytes(index, psamNoLen));
			index += psamNoLen;
		}
		String csn = "";
		if (index < countLen) {
			int csnLen = response.getByte(index++);
			csn = ByteUtil.byteArrayToHexString(response.getBytes(index, csnLen));
			index += csnLen;
		}

		String tmk0Status = "";
		String tmk1Status = "";
		String tmk2Status = "";
		String tmk3Status = "";
		String tmk4Status = "";
		// The five TMK status fields form one group. They are either all present or all absent.
		if (index < countLen) {
			int tmk0Len = response.getByte(index++);
			tmk0Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk0Len));
			index += tmk0Len;
			int tmk1Len = response.getByte(index++);
			tmk1Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk1Len));
			index += tmk1Len;
			int tmk2Len = response.getByte(index++);
			tmk2Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk2Len));
			index += tmk2Len;
			int tmk3Len = response.getByte(index++);
			tmk3Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk3Len));
			index += tmk3Len;
			int tmk4Len = response.getByte(index++);
			tmk4Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk4Len));
			index += tmk4Len;
		}
		String keyboardflag = "";
		if (index < countLen) {
			int keyboardflaglen = response.getByte(index++);
			keyboardflag = ByteUtil.byteArrayToHexString(response.getBytes(index, keyboardflaglen));
			// Only an exact "00" maps to "false". Every other value maps to "true", including a
			// zero-length field, whose hex form is empty.
			if ("00".equals(keyboardflag)) {
				keyboardflag = "false";
			} else {
				keyboardflag = "true";
			}
			index += keyboardflaglen;
		}
		String mac = "";
		try {
			if(index < countLen){
				int maclen = response.getByte(index++);
				mac = ByteUtil.byteArrayToHexString(response.getBytes(index,maclen));
				index += maclen;
				if (mac.length()!= 0) {
					// Reformats the MAC hex text into colon-separated pairs in reverse byte order.
					// For example, "AABBCCDDEEFF" (12 characters) becomes "FF:EE:DD:CC:BB:AA". The
					// 12 characters plus 5 colons fill the 17-byte buffer exactly.
					byte[] macarr = mac.getBytes();
					int macarrlen = macarr.length;
					byte[] macsrc = new byte[macarrlen +5];
					int j1 = 0;
					// Each pass copies two characters, moving i down by two in total (one
					// decrement in the body, one in the loop header). The pair is written
					// low-index-first so the hex digits stay in order. A colon is added unless the
					// pair just copied began at index 0.
					for (int i = macarrlen -1;i >= 0;i--){
						macsrc[j1 + 1] = macarr[i--];
						macsrc[j1] = macarr[i];
						j1 +=2;
						if(i != 0){
							macsrc[j1++] = ':';
						}
					}
					mac = new String(macsrc);
				}
			}
		}catch (Exception e){

		}
		Hashtable<String, String> ksnDict = new Hashtable<String, String>();
		ksnDict.put("posId", posId);
		ksnDict.put("psamId", psamId);
		ksnDict.put("merchantId", merchantId);
		ksnDict.put("vendorCode", vendorCode);
		ksnDict.put("deviceNumber", deviceNumber);
		ksnDict.put("psamNo", psamNo);
		ksnDict.put("csn", csn);
		ksnDict.put("tmk0Status", tmk0Status);
		ksnDict.put("tmk1Status", tmk1Status);
		ksnDict.put("tmk2Status", tmk2Status);
		ksnDict.put("tmk3Status", tmk3Status);
		ksnDict.put("tmk4Status", tmk4Status);
		ksnDict.put("isKeyboard", keyboardflag);
		ksnDict.put("macAddress",mac);
		qposService.onQposIdResult(ksnDict);

	}

	/**
	 * Parses the same layout as getQposId but returns the table to the caller instead of using a
	 * callback, and never reads the MAC field. When checkResponse fails it returns an empty table.
	 */
	protected Hashtable<String , String> getQposIdMap (PosConnection pos,int timeout){
		Hashtable<String, String> ksnDict = new Hashtable<String, String>();
		UplinkResponse response = sendQposIdRequest(pos, timeout);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return ksnDict;
		}
		LogUtil.debug("pos id : " + ByteUtil.byteArrayToHexString(response.getBytes(0, response.length())));
		int countLen = response.length();
		int index = 0;
		int psamIdLen = response.getByte(index++);
		String psamId = ByteUtil.byteArrayToHexString(response.getBytes(index, psamIdLen));
		index += psamIdLen;
		int posIdLen = response.getByte(index++);
		String posId = ByteUtil.byteArrayToHexString(response.getBytes(index, posIdLen));
		index += posIdLen;

		String merchantId = "";
		String vendorCode = "";
		String deviceNumber = "";
		String psamNo = "";
		int merchantIdLen = response.getByte(index++);
		merchantId = new String(response.getBytes(index, merchantIdLen));
		index += merchantIdLen;
		int vendorCodeLen = response.getByte(index++);
		vendorCode = new String(response.getBytes(index, vendorCodeLen));
		index += vendorCodeLen;
		if (index < countLen) {
			int deviceNumberLen = response.getByte(index++);
			deviceNumber = new String(response.getBytes(index, deviceNumberLen));
			index += deviceNumberLen;
			int psamNoLen = response.getByte(index++);
			psamNo = new String(response.getBytes(index, psamNoLen));
			index += psamNoLen;
		}
		String csn = "";
		if (index < countLen) {
			int csnLen = response.getByte(index++);
			csn = ByteUtil.byteArrayToHexString(response.getBytes(index, csnLen));
			index += csnLen;
		}

		String tmk0Status = "";
		String tmk1Status = "";
		String tmk2Status = "";
		String tmk3Status = "";
		String tmk4Status = "";
		if (index < countLen) {
			int tmk0Len = response.getByte(index++);
			tmk0Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk0Len));
			index += tmk0Len;
			int tmk1Len = response.getByte(index++);
			tmk1Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk1Len));
			index += tmk1Len;
			int tmk2Len = response.getByte(index++);
			tmk2Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk2Len));
			index += tmk2Len;
			int tmk3Len = response.getByte(index++);
			tmk3Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk3Len));
			index += tmk3Len;
			int tmk4Len = response.getByte(index++);
			tmk4Status = ByteUtil.byteArrayToHexString(response.getBytes(index, tmk4Len));
			index += tmk4Len;
		}
		String keyboardflag = "";
		if (index < countLen) {
			int keyboardflaglen = response.getByte(index++);
			keyboardflag = ByteUtil.byteArrayToHexString(response.getBytes(index, keyboardflaglen));
			if ("00".equals(keyboardflag)) {
				keyboardflag = "false";
			} else {
				keyboardflag = "true";
			}
			index += keyboardflaglen;
		}
		ksnDict.put("posId", posId);
		ksnDict.put("psamId", psamId);
		ksnDict.put("merchantId", merchantId);
		ksnDict.put("vendorCode", vendorCode);
		ksnDict.put("deviceNumber", deviceNumber);
		ksnDict.put("psamNo", psamNo);
		ksnDict.put("csn", csn);
		ksnDict.put("tmk0Status", tmk0Status);
		ksnDict.put("tmk1Status", tmk1Status);
		ksnDict.put("tmk2Status", tmk2Status);
		ksnDict.put("tmk3Status", tmk3Status);
		ksnDict.put("tmk4Status", tmk4Status);
		ksnDict.put("isKeyboard", keyboardflag);
		return ksnDict;
	}


	protected void getKsn(PosConnection pos) {

		UplinkResponse response = sendKsnRequest(pos);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}

		LogUtil.debug("ksn : " + ByteUtil.byteArrayToHexString(response.getBytes(0, response.length())));
		// Four length-prefixed hex fields in a fixed order (uid, trackKsn, emvKsn, pinKsn). None
		// is optional, and there is no bounds check against the response length.
		int index = 0;
		int uidLen = response.getByte(index++);
		String uid = ByteUtil.byteArrayToHexString(response.getBytes(index, uidLen));
		index += uidLen;
		int trackKsnLen = response.getByte(index++);
		String trackKsn = ByteUtil.byteArrayToHexString(response.getBytes(index, trackKsnLen));
		index += trackKsnLen;
		int emvKsnLen = response.getByte(index++);
		String emvKsn = ByteUtil.byteArrayToHexString(response.getBytes(index, emvKsnLen));
		index += emvKsnLen;
		int pinKsnLen = response.getByte(index++);
		String pinKsn = ByteUtil.byteArrayToHexString(response.getBytes(index, pinKsnLen));
		index += pinKsnLen;
		Hashtable<String, String> ksnDict = new Hashtable<String, String>();
		ksnDict.put("pinKsn", pinKsn);
		ksnDict.put("trackKsn", trackKsn);
		ksnDict.put("emvKsn", emvKsn);
		ksnDict.put("uid", uid);
		qposService.onQposKsnResult(ksnDict);

	}

	protected UplinkResponse buildRsaCommand(PosConnection pos, String keyType,String grounp, String rsaRegin, String rsaN,
			String rsaE) {
		// Payload order: "00", keyType, "0A", "18", a one-byte region length, the region, a
		// two-byte N length, N, a two-byte E length, E. All lengths count bytes, so hex lengths
		// are halved.
		String order = "00";
		// Left-padded to an even digit count so it converts to whole bytes. For example, a
		// 6-character region is 3 bytes, which becomes "3" and then "03".
		String rsaReginLen = Integer.toHexString(rsaRegin.length() / 2);
		if (rsaReginLen.length() % 2 != 0) {
			rsaReginLen = "0" + rsaReginLen;
		}
		// Padded to four hex digits (two bytes). For example, a 512-character modulus is 256
		// bytes, which becomes "100" and then "0100".
		String rsaNLen = Integer.toHexString(rsaN.length() / 2);
		if (rsaNLen.length() == 1) {
			rsaNLen = "000" + rsaNLen;
		} else if (rsaNLen.length() == 2) {
			rsaNLen = "00" + rsaNLen;
		} else if (rsaNLen.length() == 3) {
			rsaNLen = "0" + rsaNLen;
		}
		String rsaELen = Integer.toHexString(rsaE.length() / 2);
		if (rsaELen.length() == 1) {
			rsaELen = "000" + rsaELen;
		} else if (rsaNLen.length() == 2) {
			rsaELen = "00" + rsaELen;
		} else if (rsaNLen.length() == 3) {
			rsaELen = "0" + rsaELen;
		}
		String keyLen = "";
		if (grounp.equals("0A")) {
			keyLen = "18";
		}
		String paras = "";
		// With no region, modulus or exponent, the payload carries zero lengths and no key data.
		if (rsaRegin.equals("") && rsaN.equals("") && rsaE.equals("")) {
			paras = order + keyType + "0A" + "18" + "00" + "0000" + "0000";
		} else {
			paras = order + keyType + "0A" + "18" + rsaReginLen + rsaRegin + rsaNLen + rsaN + rsaELen + rsaE;
		}

		byte[] parasArr = ByteUtil.hexStringToByteArray(paras);

		DownlinkCommand command = null;
		UplinkResponse response = null;
		// Sends the frame and waits up to 5 seconds for the answer. Both loadRsaKeys and
		// checkRsaKey send this same frame.
		command = new DownlinkCommand(0x10, 0xf3, 10, parasArr);
		pos.sendCommand(command);
		response = pos.receiveResponse(5);
		return response;
	}

	protected void loadRsaKeys(PosConnection pos, String keyType,String grounp, String rsaRegin, String rsaN, String rsaE) throws Exception {

		UplinkResponse response = buildRsaCommand(pos, keyType, grounp, rsaRegin, rsaN, rsaE);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}
		// The response mirrors the request: region, N and E, followed by the wrapped key data and
		// its check value.
		LogUtil.info("rsa:" + ByteUtil.byteArrayToHexString(response.getBytes(0, response.length())));
		ByteUtil.byteArrayToHexString(response.getBytes(0, response.length()));
		int index = 0;
		if (response.getResultCode() == 0x00) {
			int rsaReginLen = response.getByte(index++);
			String rsaReginString = ByteUtil.byteArrayToHexString(response.getBytes(index, rsaReginLen));
			// The region bytes are hex-encoded and then turned back into text by
			// ByteUtil.hexToString before they are stored and reported.
			rsaReginString = ByteUtil.hexToString(rsaReginString);
			LogUtil.info("rsaReginString:" + rsaReginString);
			rsaRegionString = rsaReginString;
			index += rsaReginLen;
			// Reads a two-byte big-endian length. The post-increment here and the increment on the
			// next line step over both bytes. For example, 01 00 gives "0100", which is 256.
			String keyNLen = ByteUtil.byteArrayToHexString(response.getBytes(index++, 2));
			int nLen = Integer.parseInt(keyNLen, 16);
			index++;
			String nData = ByteUtil.byteArrayToHexString(response.getBytes(index, nLen));
			index += nLen;
			String keyELen = ByteUtil.byteArrayToHexString(response.getBytes(index++, 2));
			int eLen = Integer.parseInt(keyELen, 16);
			index++;
			String eData = ByteUtil.byteArrayToHexString(response.getBytes(index, eLen));
			index += eLen;
			// The modulus and exponent come from this response, so the key used for wrapping is
			// the one the device returns.
			RSAPublicKey pubKey = buildRsaPublicKey(nData, eData);
			int pDataLen = response.getByte(index++);
			String pData = ByteUtil.byteArrayToHexString(response.getBytes(index, pDataLen));
			// The key data is first DES-decrypted with defaultDesKey, then RSA-OAEP encrypted
			// under the public key just built. The hex ciphertext replaces pData.
			byte[] dp = desDecrypt(defaultDesKey, ByteUtil.hexStringToByteArray(pData));
			pData = ByteUtil.byteArrayToHexString(dp);
			pData = rsaEncrypt(pubKey, pData);
			LogUtil.debug("enpda:==========" + pData);
			index += pDataLen;
			int pKcvLen = response.getByte(index++);
			String pKcvData = ByteUtil.byteArrayToHexString(response.getBytes(index, pKcvLen));
			LogUtil.info("kcv===" + pKcvData);

			// Two-pass flow: while QPOSService reports it is generating the PIN key, this pass
			// only stores the PIN pair. It registers the pending callback name and calls
			// generateSessionKeys after a short pause, without reporting anything. A pass where
			// that flag is false stores the data-card pair and reports all four values.
			if (qposService.isGeneratingPinKey()) {
				enPinKey = pData;
				enPinKcvKey = pKcvData;
				qposService.setPendingCallback("onQposGenerateSessionKeysResult");
				try {
					Thread.sleep(100);
					qposService.generateSessionKeys();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;

			} else {
				enDataCardKey = pData;
				enKcvDataCardKey = pKcvData;
			}
			Hashtable<String, String> table = new Hashtable<String, String>();
			// The region length is reported as a decimal byte count, not hex.
			table.put("rsaReginLen", rsaReginLen + "");
			table.put("rsaReginString", rsaReginString);
			table.put("enPinKey", enPinKey);
			table.put("enPinKcvKey", enPinKcvKey);
			table.put("enDataCardKey", enDataCardKey);
			table.put("enKcvDataCardKey", enKcvDataCardKey);
			qposService.onQposGenerateSessionKeysResult(table);
		}else {
			// A non-zero device result code is reported as a null table, so callers must handle
			// null.
			qposService.onQposGenerateSessionKeysResult(null);
		}
	}
	public static  byte[] desDecrypt(byte[] keyBytes,byte[] input) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// Single-DES ECB with no padding through the BouncyCastle provider. The input must be a
		// multiple of 8 bytes, or doFinal throws IllegalBlockSizeException. With no padding the
		// output has the same length as the input.
		SecretKeySpec key=new SecretKeySpec(keyBytes, "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", new BouncyCastleProvider());
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] plainText = new byte[cipher.getOutputSize(input.length)];
		int ptLength = cipher.update(input, 0, input.length, plainText, 0);
		ptLength += cipher.doFinal(plainText, ptLength);
		return plainText;
	}
	protected String rsaEncrypt(RSAPublicKey key, String data) throws Exception {
		// Security.addProvider returns -1 without adding a second copy when the provider is
		// already installed, so calling it on every encryption does not pile up providers.
		Security.addProvider(new BouncyCastleProvider());
		byte[] input = ByteUtil.hexStringToByteArray(data);
		Cipher cipher;
		// With OAEP and SHA-1, the plaintext can be at most the modulus size minus 42 bytes. A
		// 2048-bit key therefore accepts up to 256 - 42 = 214 bytes.
		cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		RSAPublicKey pubKey = key;
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		byte[] cipherText = cipher.doFinal(input);
		return ByteUtil.byteArrayToHexString(cipherText);
	}

	/**
	 * 公钥对应的RSAPublicKey
	 */
	private RSAPublicKey buildRsaPublicKey(String modulus, String publicExponent) {
		// The hex strings are parsed without a sign, so both the modulus and the exponent are
		// non-negative. If key generation fails, the exception is printed and null is returned.
		BigInteger m = new BigInteger(modulus, 16);
		BigInteger e = new BigInteger(publicExponent, 16);
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
		RSAPublicKey publicKey = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return publicKey;
	}

	protected void checkRsaKey(PosConnection pos, String keyType, String grounp, String rsaRegin, String rsaN, String rsaE) {
		// Sends the same frame as loadRsaKeys but reports only whether the device result code is
		// 0x00. The key material in the response is not parsed.
		UplinkResponse response = buildRsaCommand(pos, keyType, grounp, rsaRegin, rsaN, rsaE);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}
		LogUtil.info("rsa:" + ByteUtil.byteArrayToHexString(response.getBytes(0, response.length())));
		ByteUtil.byteArrayToHexString(response.getBytes(0, response.length()));

		int index = 0;
		if (response.getResultCode() == 0x00) {
			qposService.setRsaKeyResult(true);
		} else {
			qposService.setRsaKeyResult(false);
		}
	}
	protected void getDeviceInfo(PosConnection pos) {
		UplinkResponse response = sendDeviceInfoRequest(pos);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}
		LogUtil.debug("device info : " + ByteUtil.byteArrayToHexString(response.getBytes(0, response.length())));
		int countLen = response.length();

		// Required fields, in order: three text versions, battery voltage, charging, USB and three
		// track-support flags. Optional trailing fields, each read only while bytes remain: data
		// encryption mode, work-key update flag, keyboard flag and battery percentage.
		int index = 0;
		int bootloaderVersionLen = response.getByte(index++);
		String bootloaderVersion = new String(response.getBytes(index, bootloaderVersionLen));
		index += bootloaderVersionLen;
		int firmwareVersionLen = response.getByte(index++);
		String firmwareVersion = new String(response.getBytes(index, firmwareVersionLen));
		index += firmwareVersionLen;
		int hardwareVersionLen = response.getByte(index++);
		String hardwareVersion = new String(response.getBytes(index, hardwareVersionLen));
		String SUB = "";
		index += hardwareVersionLen;
		int batteryLevelLen = response.getByte(index++);
		LogUtil.debug("batteryLevelLen:" + batteryLevelLen);
		// The voltage bytes are converted to an integer by ByteUtil.byteArrayToInt and labelled in
		// millivolts.
		String batteryLevel = ByteUtil.byteArrayToInt(response.getBytes(index, batteryLevelLen)) + " mV";
		index += batteryLevelLen;
		int isChargingLen = response.getByte(index++);
		String isCharging = ByteUtil.byteArrayToHexString(response.getBytes(index, isChargingLen));
		if ("00".equals(isCharging)) {
			isCharging = "false";
		} else {
			isCharging = "true";
		}
		index += isChargingLen;
		int isUsbConnectedLen = response.getByte(index++);
		String isUsbConnected = ByteUtil.byteArrayToHexString(response.getBytes(index, isUsbConnectedLen));
		if ("00".equals(isUsbConnected)) {
			isUsbConnected = "false";
		} else {
			isUsbConnected = "true";
		}

		index += isUsbConnectedLen;
		int isSupportedTrack1Len = response.getByte(index++);
		String isSupportedTrack1 = ByteUtil.byteArrayToHexString(response.getBytes(index, isSupportedTrack1Len));
		if ("00".equals(isSupportedTrack1)) {
			isSupportedTrack1 = "false";
		} else {
			isSupportedTrack1 = "true";
		}
		index += isSupportedTrack1Len;
		int isSupportedTrack2Len = response.getByte(index++);
		String isSupportedTrack2 = ByteUtil.byteArrayToHexString(response.getBytes(index, isSupportedTrack2Len));
		if ("00".equals(isSupportedTrack2)) {
			isSupportedTrack2 = "false";
		} else {
			isSupportedTrack2 = "true";
		}
		index += isSupportedTrack2Len;
		int isSupportedTrack3Len = response.getByte(index++);
		String isSupportedTrack3 = ByteUtil.byteArrayToHexString(response.getBytes(index, isSupportedTrack3Len));
		if ("00".equals(isSupportedTrack3)) {
			isSupportedTrack3 = "false";
		} else {
			isSupportedTrack3 = "true";
		}
		index += isSupportedTrack3Len;
		String dataEncryptionMode = "";
		if (index < countLen) {
			int dataEncryptionModeLen = response.getByte(index++);
			dataEncryptionMode = ByteUtil.byteArrayToHexString(response.getBytes(index, dataEncryptionModeLen));
			index += dataEncryptionModeLen;
		}
		LogUtil.error("dataEncryptionMode: " + dataEncryptionMode);
		String updateWorkKeyFlag = "";
		if (index < countLen) {
			int updateWorkKeyFlagLen = response.getByte(index++);
			updateWorkKeyFlag = ByteUtil.byteArrayToHexString(response.getBytes(index, updateWorkKeyFlagLen));
			if ("00".equals(updateWorkKeyFlag)) {
				updateWorkKeyFlag = "false";
			} else {
				updateWorkKeyFlag = "true";
			}
			index += updateWorkKeyFlagLen;
		}
		String keyboardflag = "";
		if (index < countLen) {
			int keyboardflaglen = response.getByte(index++);
			keyboardflag = ByteUtil.byteArrayToHexString(response.getBytes(index, keyboardflaglen));
			if ("00".equals(keyboardflag)) {
				keyboardflag = "false";
			} else {
				keyboardflag = "true";
			}
			index += keyboardflaglen;
		}
		String batteryPercentage = "";
		if (index < countLen) {
			int batteryPercentagelen = response.getByte(index++);
			// Only the first byte is used. Java bytes are signed, so raw values 0x80 to 0xFF come
			// out negative and are clamped to 0, while 0x65 to 0x7F are clamped to 100. For
			// example, 0x64 gives "100%" and 0x32 gives "50%".
			int batteryPercent = response.getBytes(index, batteryPercentagelen)[0];
			if(batteryPercent >100){
				batteryPercent = 100;
			}else if (batteryPercent < 0){
				batteryPercent = 0;
			}
			batteryPercentage = String.valueOf(batteryPercent);
			batteryPercentage = batteryPercentage + "%";
			index += batteryPercentagelen;
		}
		Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
		deviceInfoData.put("isSupportedTrack1", isSupportedTrack1);
		deviceInfoData.put("isSupportedTrack2", isSupportedTrack2);
		deviceInfoData.put("isSupportedTrack3", isSupportedTrack3);
		deviceInfoData.put("bootloaderVersion", bootloaderVersion);
		deviceInfoData.put("firmwareVersion", firmwareVersion);
		deviceInfoData.put("isUsbConnected", isUsbConnected);
		deviceInfoData.put("isCharging", isCharging);
		deviceInfoData.put("batteryLevel", batteryLevel);
		deviceInfoData.put("hardwareVersion", hardwareVersion);
		// SUB is always reported as an empty string.
		deviceInfoData.put("SUB", SUB);
		deviceInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
		deviceInfoData.put("isKeyboard", keyboardflag);
		deviceInfoData.put("batteryPercentage",batteryPercentage);
		qposService.onQposInfoResult(deviceInfoData);
	}

	protected void setBuzzer(PosConnection pos, int paras) {
		UplinkResponse response = sendBuzzer(pos, paras);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}
		byte id = response.getCommandId();
		LogUtil.debug("-->uc.length" + response.length());
		boolean flag = false;
		// Success is judged by the command id echoed in the response (0x24), not by the result
		// code.
		if (id == 0x24) {
			flag = true;
		} else {
			flag = false;
		}

		qposService.onSetBuzzerResult(flag);

	}

	private UplinkResponse sendKsnRequest(PosConnection pos) {
		DownlinkCommand command = null;
		UplinkResponse response = null;

		command = new DownlinkCommand(0x11, 0x40, 5);
		pos.sendCommand(command);
		response = pos.receiveResponse(5);
		return response;
	}

	private UplinkResponse sendBuzzer(PosConnection pos, int paras) {

		DownlinkCommand command = null;
		UplinkResponse response = null;
		String p = "";
		// The payload is "00C8" followed by the buzzer parameter as one hex byte. Values below
		// 0x10 get a leading zero so the hex string has an even length. For example, 5 becomes
		// "00C805".
		if (paras >= 0x00 && paras < 0x10) {
			p = "00C80" + Integer.toHexString(paras);
		} else {
			p = "00C8" + Integer.toHexString(paras);
		}
		command = new DownlinkCommand(0x17, 0x90, 10, ByteUtil.hexStringToByteArray(p));
		pos.sendCommand(command);
		response = pos.receiveResponse(10);
		return response;

	}

	private UplinkResponse sendCardExistCheck(PosConnection pos,int timeout) {
		DownlinkCommand command = null;
		UplinkResponse response = null;


		// The same timeout is used as the device-side value and as the local wait.
		command = new DownlinkCommand(0x17, 0x70, timeout);
		pos.sendCommand(command);
		response = pos.receiveResponse(timeout);
		return response;
	}

	private UplinkResponse sendQposIdRequest(PosConnection pos,int timeout) {
		DownlinkCommand command = null;
		UplinkResponse response = null;


		command = new DownlinkCommand(0x10, 0x00, timeout);
		pos.sendCommand(command);
		response = pos.receiveResponse(timeout);
		return response;
	}

	protected void doTransaction(PosConnection pos, QPOSService.DoTransactionType type, int paras) {
		UplinkResponse response = sendTransaction(pos, type, paras);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}
		// Any non-zero result code, whatever the transaction type, is reported as a failed
		// trade-log operation.
		if (response.getResultCode() == 0x00) {
			// GetAll reports the count captured by sendTransaction. If that count came out empty,
			// control falls through to the generic success callback instead.
			if (tradeLogNumber != null && tradeLogNumber.length() > 0
					&& type == QPOSService.DoTransactionType.GetAll) {
				qposService.onQposDoGetTradeLogNum(tradeLogNumber);
			} else if (tradeLogFlag != null && tradeLogFlag.length() > 0
					&& type == QPOSService.DoTransactionType.GetOne) {
				if(tradeLogNumber!=null && !"".equals(tradeLogNumber)){
					// The count is hex. When the requested index from sendTransaction is above it,
					// a null log is reported.
					int logCount = Integer.parseInt(tradeLogNumber,16);
					if(tradeLogIndex >logCount){
						qposService.onQposDoGetTradeLog(null,null);
					}
				}

				LogUtil.info("---------------dataOne go0");
				// "00" is a magnetic-stripe log, "99" an EMV log, and any other flag an NFC
				// offline record. The first and last are passed to DoTradeHandler with the full
				// response.
				if (tradeLogFlag.equals("00")) {
					// 磁条卡
					QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.MCR;
					DoTradeHandler doTrade = new DoTradeHandler(qposService);
					doTrade.handleTradeResult(doTra, response);
				} else if (tradeLogFlag.equals("99")) {
					LogUtil.info("---------------dataOne 99");
					EmvAppHandler doEmvApp = new EmvAppHandler(qposService);
					// The EMV handler is given the payload without its first byte.
					doEmvApp.processEmvData(response.getBytes(1, response.length() - 1));
					Hashtable<String, String> hashtable = doEmvApp
							.getEmvDataTable(response.getBytes(1, response.length() - 1));
					String iccData = hashtable.get("iccData");

					// iccData starts with a two-byte byte count. It is doubled to count hex
					// characters, then followed by a one-byte batch-id length and the order id.
					// For example, "0002ABCD03112233" gives len 4, a batch length of "03" and
					// orderId "112233".
					String dataLen = iccData.substring(0, 4);
					int len = Integer.parseInt(dataLen, 16)*2;
					String bachIdLen = iccData.substring(4+len,6+len);
					LogUtil.debug("icc+++"+dataLen+"  :"+bachIdLen);
					String orderId = iccData.substring(6+len,6+len+Integer.parseInt(bachIdLen)*2);
					 qposService.onQposDoGetTradeLog(iccData , orderId);
				} else {
					String ucStr = ByteUtil.byteArrayToHexString(response.getBytes(0, response.length()));
					LogUtil.debug("usstr++++" + ucStr);
					// NFC提前下电信息
					QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
					DoTradeHandler doTrade = new DoTradeHandler(qposService);
					doTrade.handleTradeResult(doTra, response);
				}

				return;
			} else if (type == QPOSService.DoTransactionType.ClearOne) {
				qposService.onQposDoTradeLog(true);
			} else if (type == QPOSService.DoTransactionType.ClearLast) {
				qposService.onQposDoTradeLog(true);
			} else {
				qposService.onQposDoTradeLog(true);
			}
		} else {
			qposService.onQposDoTradeLog(false);
			return;
		}
	}

	private UplinkResponse sendTransaction(PosConnection pos, QPOSService.DoTransactionType type, int data) {
		DownlinkCommand command = null;
		UplinkResponse response = null;
		String p = "";

		// Sub-command codes: Clear 00, GetAll 01, GetOne 02, ClearOne 03, ClearLast 04. GetOne and
		// ClearOne append the index as a four-byte field.
		switch (type) {

		case Clear:
			p = "00";
			break;

		case GetAll:
			p = "01";
			break;

		case GetOne:
			// The index is zero-padded to eight hex digits for values up to 0xFF. For example, 5
			// becomes "0200000005" and 0x1A becomes "020000001A".
			if (data >= 0x00 && data < 0x10) {
				p = "020000000" + Integer.toHexString(data);
			} else if (data >= 0x10) {
				p = "02000000" + Integer.toHexString(data);
			}
			tradeLogIndex = data;
			type = QPOSService.DoTransactionType.GetOne;
			LogUtil.debug("p: " + p);
			break;

		case ClearOne:
			if (data >= 0x00 && data < 0x10) {
				p = "030000000" + Integer.toHexString(data);
			} else if (data >= 0x10) {
				p = "03000000" + Integer.toHexString(data);
			}
			tradeLogIndex = data;
			type = QPOSService.DoTransactionType.ClearOne;
			break;

		case ClearLast:
			p = "04";
			type = QPOSService.DoTransactionType.ClearLast;
			break;

		default:
			break;
		}
		command = new DownlinkCommand(0x17, 0xB0, 10, ByteUtil.hexStringToByteArray(p));
		pos.sendCommand(command);
		// The trade-log reply is given up to 30 seconds.
		response = pos.receiveResponse(30);
		int index = 0;
		LogUtil.error("DoTransactionType end");
		// The log count is the byte just before the last byte of the raw frame. For example, a
		// frame ending "...0A5C" gives "0A". A frame shorter than two bytes gives an empty string.
		if (type == QPOSService.DoTransactionType.GetAll && response != null) {
			tradeLogNumber = ByteUtil.byteArrayToHexString(response.getRawData());
			index = tradeLogNumber.length();
			tradeLogNumber = index >= 4 ? tradeLogNumber.substring(index - 4, index - 2) : "";
		}
		// The log type flag is raw byte 10 (hex characters 20 to 21). A shorter frame gives an
		// empty flag, which doTransaction treats as "no log".
		if (type == QPOSService.DoTransactionType.GetOne && response != null) {
			tradeLogFlag = ByteUtil.byteArrayToHexString(response.getRawData());
			tradeLogFlag = tradeLogFlag.length() >= 22 ? tradeLogFlag.substring(20, 22) : "";
			LogUtil.debug("dataOne: " + tradeLogFlag);
		}
		return response;
	}

	private UplinkResponse sendDataEncrypt(PosConnection pos, String data, String keyType, String keyIndex,
			int delay) {

		DownlinkCommand command = null;
		UplinkResponse response = null;
		// The data length in bytes is written as four hex digits (two bytes). For example, 20 hex
		// characters is 10 bytes, which becomes "000a".
		int len = data.length() / 2;
		String dataLen = "";
		if (len >= 0 && len < 16) {
			dataLen = "000" + Integer.toHexString(len);
		} else if (len >= 16 && len < 256) {
			dataLen = "00" + Integer.toHexString(len);
		} else if (len >= 256 && len < 4096) {
			dataLen = "0" + Integer.toHexString(len);
		} else {
			dataLen = Integer.toHexString(len);
		}

		// Payload order: "0000", keyType, keyIndex, length, data. keyType and keyIndex are
		// inserted as given, so they must already be hex of the width the device expects.
		data = "0000" + keyType + keyIndex + dataLen + data;
		LogUtil.info("++++++++=dataLen:"+dataLen);
		command = new DownlinkCommand(0x11, 0x21, delay, ByteUtil.hexStringToByteArray(data));
		pos.sendCommand(command);
		response = pos.receiveResponse(delay);
		return response;

	}

	protected void encryptData(PosConnection pos, String data, String keyType, String keyIndex,
			int delay) {

		UplinkResponse response = sendDataEncrypt(pos, data, keyType, keyIndex, delay);
		boolean success = qposService.checkResponse(response);
		if(!success){
			return;
		}
		// The result is stored before the code is checked, so encryptedData also holds the payload
		// of a rejected request.
		encryptedData = ByteUtil.byteArrayToHexString(response.getBytes(0, response.length()));
		if(response.getResultCode()==0x00) {
			qposService.onEncryptData(encryptedData);
		}else{
			qposService.onEncryptData(null);
		}

	}

	private UplinkResponse sendAddKey(PosConnection pos, String data) {
		DownlinkCommand command = null;
		UplinkResponse response = null;
		// The key data is sent as given, already hex-encoded, and the reply is awaited for 30
		// seconds.
		command = new DownlinkCommand(0x11, 0x41, 30, ByteUtil.hexStringToByteArray(data));
		pos.sendCommand(command);
		response = pos.receiveResponse(30);
		return response;
	}

	protected void addKey(PosConnection pos, String data) {
		UplinkResponse response = sendAddKey(pos, data);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		}
		// The result code alone decides the reported outcome; the payload is not read.
		if(response.getResultCode() == 0x00){
			qposService.onAddKey(true);

		}else {
			qposService.onAddKey(false);
		}
	}

	private UplinkResponse sendDeviceInfoRequest(PosConnection pos) {
		DownlinkCommand command = null;
		UplinkResponse response = null;

		command = new DownlinkCommand(0x11, 0x30, 5);
		pos.sendCommand(command);
		response = pos.receiveResponse(5);
		return response;
	}

	private UplinkResponse sendPinData(PosConnection pos, String pinTransactionData) {
		DownlinkCommand command = null;
		UplinkResponse response = null;
		int pinTransactionDataLen = 0;
		String str = "";
		if (pinTransactionData != null && !"".equals(pinTransactionData)) {
			pinTransactionDataLen = pinTransactionData.length();
			str = ByteUtil.byteArrayToHexString(pinTransactionData.getBytes());
		}
		// The hex string is sent unchanged as the command body. The reply is awaited for up to 60
		// seconds.
		byte[] paras = ByteUtil.hexStringToByteArray(pinTransactionData);

		command = new DownlinkCommand(0x30, 0x60, 60, paras);
		pos.sendCommand(command);
		response = pos.receiveResponse(60);
		return response;
	}
	private UplinkResponse sendManagementKeyCommand(PosConnection pos,String paras){
		DownlinkCommand command = null;
		UplinkResponse response = null;
		// Uses the same command ids as sendPinData but waits only 30 seconds.
		command = new DownlinkCommand(0x30,0x60,30,ByteUtil.hexStringToByteArray(paras));
		pos.sendCommand(command);
		response = pos.receiveResponse(30);
		return response ;
	}

	protected void setSleepMode(PosConnection pos, int time){
		UplinkResponse response = sendSleepMode(pos,time);
		boolean success = qposService.checkResponse(response);
		if (!success) {
			return;
		} else {
			boolean flag = false;
			// As elsewhere, a frame accepted by checkResponse can still carry a non-zero result
			// code, which is reported as false.
			if(response.getResultCode()==0x00){
				flag = true;
			}else{
				flag = false;
			}
			qposService.onSetSleepModeTime(flag);
		}
	}

	protected void getSleepModeTime(PosConnection pos){
		DownlinkCommand command = new DownlinkCommand(0x22, 0x80, 10);
		UplinkResponse response = null;
		pos.sendCommand(command);
		response = pos.receiveResponse(5);
		boolean success = qposService.checkResponse(response);
		if (!success){
			return;
		}else{
			String  time = "";
			int index = 0;
			if(response.getResultCode()==0x00){
				// Only the first four payload bytes are returned, as hex. A non-zero result code
				// gives null.
				time = ByteUtil.byteArrayToHexString(response.getBytes(index, 4));
			}else{
				time = null;
			}
			qposService.onGetSleepModeTime(time);
		}
	}


	protected void getShutDownTime(PosConnection pos){
		DownlinkCommand command = new DownlinkCommand(0x20, 0xE0, 10);
		UplinkResponse response = null;
		pos.sendCommand(command);
		response = pos.receiveResponse(10);
		boolean success = qposService.checkResponse(response);
		if (!success){
			return;
		}else{
			String  time = "";
			int index = 0;
			if(response.getResultCode()==0x00){
				LogUtil.debug("timer:++++" + ByteUtil.byteArrayToHexString(response.getRawData()));
				// The whole payload is returned as hex, with no fixed width.
				time = ByteUtil.byteArrayToHexString(response.getBytes(index, response.length()));
			}else{
				time = null;
			}
			qposService.onGetShutDownTime(time);

		}
	}

	private UplinkResponse sendSleepMode(PosConnection pos, int time){
		String timestampStr = Integer.toHexString(time);
		byte[] paras = new byte[4];
		// Right-aligns the bytes from ByteUtil.intToByteArray in a four-byte field, zero-filling
		// the front. For example, {0x01, 0x2C} becomes 00 00 01 2C. A four-byte array is used as
		// it is, and a longer one keeps only its first four bytes.
		byte[] arrs = ByteUtil.intToByteArray(time);

		if (arrs.length <= 4) {
			switch (arrs.length){
				case 4:{
					paras = arrs;
				}
				break;
				case 3:{
					paras[0] = 0x00;
					paras[1] = arrs[0];
					paras[2] = arrs[1];
					paras[3] = arrs[2];
				}
				break;
				case 2:{
					paras[0] = 0x00;
					paras[1] = 0x00;
					paras[2] = arrs[0];
					paras[3] = arrs[1];
				}
				break;
				case 1:{
					paras[0] = 0x00;
					paras[1] = 0x00;
					paras[2] = 0x00;
					paras[3] = arrs[0];
				}
				break;
			}

		}else{
			paras[0] = arrs[0];
			paras[1] = arrs[1];
			paras[2] = arrs[2];
			paras[3] = arrs[3];
		}

		DownlinkCommand command = new DownlinkCommand(0x22, 0x70, 5,paras);
		UplinkResponse response = null;
		pos.sendCommand(command);
		response = pos.receiveResponse(5);
		return response;
	}

	private UplinkResponse sendShutDownTime(PosConnection pos,int time){
		String timestampStr = Integer.toHexString(time);
		byte[] paras = new byte[4];
		// Packs the time into four bytes exactly as sendSleepMode does, but sends it with the
		// 0x22/0x90 command ids.
		byte[] arrs = ByteUtil.intToByteArray(time);

		if (arrs.length <= 4) {
			switch (arrs.length){
				case 4:{
					paras = arrs;
				}
				break;
				case 3:{
					paras[0] = 0x00;
					paras[1] = arrs[0];
					paras[2] = arrs[1];
					paras[3] = arrs[2];
				}
				break;
				case 2:{
					paras[0] = 0x00;
					paras[1] = 0x00;
					paras[2] = arrs[0];
					paras[3] = arrs[1];
				}
				break;
				case 1:{
					paras[0] = 0x00;
					paras[1] = 0x00;
					paras[2] = 0x00;
					paras[3] = arrs[0];
				}
				break;
			}

		}else{
			paras[0] = arrs[0];
			paras[1] = arrs[1];
			paras[2] = arrs[2];
			paras[3] = arrs[3];
		}

		DownlinkCommand command = new DownlinkCommand(0x22, 0x90, 10,paras);
		UplinkResponse response = null;
		pos.sendCommand(command);
		response = pos.receiveResponse(5);
		return response;
	}

	private UplinkResponse sendSleepTime(PosConnection pos, int timeout) {
		byte[] paras = new byte[2];
		byte[] arrs = ByteUtil.intToByteArray(timeout);

		// Fits the value into a two-byte field. With two or more bytes, the first two are kept. A
		// single byte such as {0x3C} becomes 00 3C.
		if(arrs.length>1){
			paras[0] = arrs[0];
			paras[1] = arrs[1];
		}else{
			paras[0] = 0x00;
			paras[1] = arrs[0];
		}
		DownlinkCommand command = new DownlinkCommand(0x20, 0xD0, 5, paras);
		UplinkResponse response = null;
		pos.sendCommand(command);
		response = pos.receiveResponse(5);
		return response;
	}

	protected void setManagementRsaKey(PosConnection pos, String pinTransactionData){

		// Sends the data through the same command as sendPinData. The response is only logged and
		// no callback is made.
		UplinkResponse response = sendPinData(pos, pinTransactionData);
		boolean success = qposService.checkResponse(response);
		if (!success){
			return;
		}else {
			int len = response.length();
			String ucString = ByteUtil.byteArrayToHexString(response.getBytes(0,len));
			LogUtil.debug("doSetManagementRsaPublicKey: "+ucString+len);
		}
	}

}
