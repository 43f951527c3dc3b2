/*
 * Exposes the swiper to apps as a controller that owns one CSwiperCore and forwards every public
 * call to it. A few calls add a fixed true or false flag. Calls that return void leave any result
 * to the listener given to the constructor or to the callback interfaces declared here. Some enums
 * carry an explicit code, while others are sent by ordinal, so reordering those constants changes
 * the bytes the reader receives.
 */
package com.bbpos.cswiper;

import android.content.Context;

import java.util.HashMap;

/**
 * Public API of the audio-jack swiper: the types its callbacks carry and the calls an app makes.
 * Each call hands on to CSwiperCore, which runs the command over the audio link.
 */
public class CSwiperController {

	public enum CSwiperControllerState {
		STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_AUTO_CONFIGURING
	}

	public enum DecodeResult {
		DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
	}

	public enum PINKey {
		KEY_UNKNOWN, KEY_PIN, KEY_BACK, KEY_CANCEL, KEY_ENTER, KEY_CLEAR, KEY_ENTER_WITHOUT_PIN, KEY_ENTER_INVALID_PIN_LENGTH
	}

	/** Sent as its ordinal in the PIN entry command. */
	public enum PINMode {
		/**
		 * ONLINE_PIN is ordinal 0, which CommandBuilder also sends when no mode is given.
		 */
		ONLINE_PIN, OFFLINE_PIN
	}

	/** Position of the key pressed on the phone's PIN pad, sent as its ordinal. */
	public enum PINKeyLocation {
		/**
		 * The ordinals run 0..12: each digit maps to itself, then LOCATION_ENTER is 10,
		 * LOCATION_CANCEL 11 and LOCATION_CLEAR 12.
		 */
		LOCATION_0, LOCATION_1, LOCATION_2, LOCATION_3, LOCATION_4, LOCATION_5, LOCATION_6, LOCATION_7, LOCATION_8, LOCATION_9,
		LOCATION_ENTER, LOCATION_CANCEL, LOCATION_CLEAR
	}

	public enum EncryptionMethod {
		/**
		 * getValue returns the code given here. That code equals the ordinal for every constant
		 * shown but, unlike the ordinal, it does not move if constants are reordered.
		 */
		TDES_ECB(0), TDES_CBC(1), AES_ECB(2), AES_CBC(3), MAC_ANSI_X9_9(4), MAC_ANSI_X9_19(5);
		private final int value;
		EncryptionMethod(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum EncryptionKeySource {
		BY_DEVICE_FIXED_KEY(0), BY_SERVER_WORKING_KEY(1), BY_DEVICE_DUKPT(2);
		private final int value;
		EncryptionKeySource(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum EncryptionPaddingMethod {
		ZERO_PADDING(0), PKCS7(1), ISO9797_1_METHOD_2(2);
		private final int value;
		EncryptionPaddingMethod(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/** Sent as its ordinal. */
	public enum EncryptionKeyUsage {
		TEK, MAK
	}

	/**
	 * The listener is handed to the core at construction, and this class has no setter to replace
	 * it.
	 */
	public interface CSwiperStateChangedListener {
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onNoDeviceDetected();
		void onWaitingForDevice();
		void onWaitingForCardSwipe();
		void onWaitingForPinEntry();
		void onCardSwipeDetected();
		void onEPBDetected();
		void onDecodeCompleted(HashMap<String, String> decodeData);
		void onDecodeError(DecodeResult decodeResult);
		void onPinEntryDetected(PINKey pinKey);
		void onGetKsnCompleted(String ksn);
		void onExchangeDataReceived(byte[] data);
		void onReturnPinPadMappingFromViPOS(String pinpadMapping);
		void onReturnEPBFromViPOS(String epb);
		void onApduResponseReceived(String response);
		void onBatchApduResponseReceived(HashMap<Integer, String> responses);
		void onTimeout();
		void onInterrupted();
		void onError(int errorCode, String errorMessage);
	}

	public interface EncryptDataCallback {
		void onEncryptDataCompleted(HashMap<String, String> data);
	}

	public interface SetMasterKeyCallback {
		void onSetMasterKeyCompleted(boolean isSuccess);
	}

	public interface CSwiperAutoConfigCallback {
		/** isDefaultSettings is true when the default settings work; else settings holds the hex to pass to setAudioLinkSettings. */
		void onAutoConfigCompleted(boolean isDefaultSettings, String settings);
		void onAutoConfigError(int errorCode);
	}

	/**
	 * Created once and final, so every call on one controller reaches the same core and shares its
	 * state.
	 */
	private final CSwiperCore core;

	public CSwiperController(Context context, CSwiperStateChangedListener listener) {
		this.core = new CSwiperCore(context, listener);
	}

	public void startCSwiper() { core.enableSwipe(); }
	/**
	 * stopCSwiper and stopAutoConfig both call the same core method, stopAll, so they behave
	 * identically here.
	 */
	public void stopCSwiper() { core.stopAll(); }
	/**
	 * Nothing in this class recreates the core after release.
	 */
	public void deleteCSwiper() { core.release(); }
	public void setDetectDeviceChange(boolean enable) { core.setEnabled(enable); }
	public boolean getDetectDeviceChange() { return core.getEnabled(); }
	public boolean isDevicePresent() { return core.isHeadsetConnected(); }
	public CSwiperControllerState getCSwiperState() { return core.getState(); }
	/**
	 * getCSwiperKsn passes false and returns nothing, while getCSwiperKsnNow passes true and
	 * returns the core's string. The listener's onGetKsnCompleted is the callback that carries a
	 * KSN.
	 */
	public void getCSwiperKsn() { core.getKsn(false); }
	public String getCSwiperKsnNow() { return core.getKsn(true); }
	public HashMap<String, String> getDeviceInfo() { return core.getDeviceInfo(true); }
	public String getFirmwareInfo() { return core.getFirmwareInfo(); }
	public String getBatteryVoltage() { return core.getBatteryVoltage(); }
	public boolean checkProductId() { return core.checkProductId(); }
	public void startCSwiperWithWorkingKeys(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys) { core.enableSwipeWithWorkingKeys(numOfKeys, encWorkingKeys, kcvOfWorkingKeys); }
	public void startCSwiperWithRandomNumber(String randomNumber) { core.enableSwipeWithRandomNumber(randomNumber); }
	public void startCSwiperWithAmount(String amount, int numOfKeys, int keyLength, String[] encryptedKeys, String[] kcvs) { core.enableSwipeWithAmount(amount, numOfKeys, keyLength, encryptedKeys, kcvs); }
	public void startPinEntry(PINMode mode) { core.enablePinEntryByCommand(mode); }
	public void sendPinKeyLocation(PINKeyLocation location) { core.sendPinKeyLocation(location); }
	public void setKey(int keyValue) { core.setKey(keyValue); }
	public void setMasterKey(String data, SetMasterKeyCallback callback) { core.setMasterKey(data, callback); }
	/**
	 * This overload, which takes the key parts separately, maps to setMasterKeyFromKeys. The
	 * single-string form above maps to setMasterKey.
	 */
	public void setMasterKey(int numKeys, int lengthPerKey, String[] encryptedKeys, String[] kcvs, SetMasterKeyCallback callback) { core.setMasterKeyFromKeys(numKeys, lengthPerKey, encryptedKeys, kcvs, callback); }
	/**
	 * The three encryptData overloads reach three different core methods. They take a parameter
	 * map, one string for encryptExternalData, or two strings for encryptConcatenatedData.
	 */
	public void encryptData(HashMap<String, Object> dataParams, EncryptDataCallback callback) { core.encryptData(dataParams, callback); }
	public void encryptData(String data, EncryptDataCallback callback) { core.encryptExternalData(data, callback); }
	public void encryptData(String data0, String data1, EncryptDataCallback callback) { core.encryptConcatenatedData(data0, data1, callback); }
	public void sendApdu(String apdu) { core.sendApdu(apdu); }
	public void sendBatchApdu(HashMap<Integer, String[]> batchApduData) { core.sendBatchApdu(batchApduData); }
	/**
	 * The byte form and the hex form go to separate core methods.
	 */
	public void sendExchangeData(byte[] data) { core.sendExchangeBytes(data); }
	public void sendExchangeData(String hexString) { core.sendExchangeHex(hexString); }
	public void startAutoConfig(CSwiperAutoConfigCallback callback) { core.startAutoConfig(callback); }
	public void stopAutoConfig() { core.stopAll(); }
	public void setAudioLinkSettings(String settingsHex) { core.setAudioLinkSettingsHex(settingsHex); }
	public void resetAudioLinkSettings() { core.resetAudioLinkSettings(); }
}
