/*
 * Sits between the public facade and the command layer. The constructor builds the command layer
 * (BBDeviceServiceClass_BTv4) with itself as owner and registers both in AudioCalibrator's static
 * fields. The start methods open a serial, USB, audio or Bluetooth session and record
 * connectionMode, which canSendCommand, isDevicePlugged and release read; request methods pass
 * straight to the command layer. The protected on methods turn each report of the command layer or
 * an external reader into one Callback call, several reports sharing a callback, and static
 * helpers build and parse the TLV text involved.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * The core controller of the reader stack: it opens the connection, hands each request to the
 * command layer (BBDeviceServiceClass_BTv4) and passes what the command layer reports on to the
 * Callback that the facade registers. Written from its callers.
 */
public class CalibrationListener {

	/**
	 * Debug trace hook of the frame encoders; it records nothing.
	 */
	public static void trace() {
	}


	/**
	 * An external reader that takes the requests in place of the command layer. Nothing in this
	 * code sets one; while delegate is null every request goes to the command layer.
	 */
	protected interface ExternalDevice {
		void cancel8116Command();
		void cancel8206Command();
		void cancel8214Command();
		void cancelCalibration();
		void cancelCheckCard();
		void checkCard(Hashtable<String, Object> data);
		void getEmvCardData();
		void encryptData(String data);
		void forward(String raw);
		void setAutoConfig(String command);
		void readTag(String tag);
		void send8214Command();
		void sendAbort();
		void sendApdu(String apdu, int length);
		void sendCapkLocation(String location);
		void sendCheckedTags(String data);
		void isDeviceHere();
		void sendFinalConfirmResultWithTlv(boolean flag, String data);
		void powerOffIcc();
		void sendOnlineProcessResult(String data);
		void sendNumericValue(int value);
		void sendPinData(Hashtable<String, Object> data);
		void sendPinInput(String pin);
		void sendRidIndex(Hashtable<String, String> data);
		void sendStatusRequest();
		void getKsn();
		void sendTagDf3b(String data);
		void getDeviceInfo();
		void sendTerminalTime(String time);
		void getCapkList();
		void sendFinalConfirmResult(boolean flag);
		void getEmvCardNumber();
		void setTagList(Hashtable<Integer, String[]> data);
		void startAutoConfig();
		void startEmvTransaction(Hashtable<String, Object> data);
		void stopSession();
	}

	protected static ExternalDevice delegate;

	/**
	 * The codec controller of an audio-jack reader, whose events TerminalEventForwarder hands to
	 * this core, and the last auto-config progress it reported.
	 */
	protected static com.bbpos.codec.EmvDefinitions emvController;
	protected static double lastProgress;

	public enum AccountSelectionResult {
		SUCCESS, CANCEL, TIMEOUT, INVALID_SELECTION
	}

	public enum AudioMode {
		AUDIO, BLUETOOTH_2, BLUETOOTH_4, NONE, SERIAL, USB
	}

	public enum AudioStatus {
		
	}

	public enum BatteryStatus {
		CRITICALLY_LOW, LOW
	}

	public enum CardDetectResult {
		CARD_DETECTED, CARD_NOT_SUPPORTED, CARD_REMOVED, MULTIPLE_CARD_DETECTED, TIMEOUT, WAITING_CARD_REMOVAL, WAITING_FOR_CARD
	}

	public enum CheckCardMode {
		/**
		 * Each combined mode's code is the bitwise OR of the single modes it names, for example
		 * SWIPE_OR_INSERT 0x03 = SWIPE 0x01 | INSERT 0x02 and SWIPE_OR_INSERT_OR_TAP 0x07 = 0x01 |
		 * 0x02 | 0x04; MANUAL_PAN_ENTRY 0x09 stands apart.
		 */
		INSERT(0x02), INSERT_OR_TAP(0x06), MANUAL_PAN_ENTRY(0x09), SWIPE(0x01), SWIPE_OR_INSERT(0x03), SWIPE_OR_INSERT_OR_TAP(0x07), SWIPE_OR_TAP(0x05), TAP(0x04);

		/** The code the reader takes the mode by and reports it with (DF0E), as the command layer reads it. */
		final int code;

		CheckCardMode(int code) {
			this.code = code;
		}
	}

	public enum CheckCardResult {
		BAD_SWIPE, INSERTED_CARD, KEY_ERROR, MAG_HEAD_FAIL, MANUAL_PAN_ENTRY, MCR, NOT_ICC, NO_CARD, TAP_CARD_DETECTED, USE_ICC_CARD
	}

	public enum ConfigStatus {
		PHONE_NOT_SUPPORTED, INTERRUPTED
	}

	public enum ConfigStep {
		
	}

	public enum ConnectionType {
		AID, GPRS, WIFI
	}

	public enum CurrencyChar {
		/**
		 * BytesToText.convert sends each constant as its position in one byte (A 0x00, Z 0x19,
		 * RUPEE 0x1A), so changing the order of this list changes the bytes sent.
		 */
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	public enum DeviceType {
		WisePOS, WisePOS2
	}

	public enum DisplayState {
		
	}

	public enum DisplayText {
		AMOUNT, AMOUNT_OK_OR_NOT, APPLICATION_EXPIRED, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR, CARD_INSERTED, CARD_REMOVED, DECLINED, ENTER_PIN, FINAL_CONFIRM, INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD, INSERT_OR_TAP_CARD, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, NOT_ICC_CARD, NO_EMV_APPS, ONLINE_REQUIRED, PIN_OK, PIN_TRY_LIMIT_EXCEEDED, PLEASE_WAIT, PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, SHOW_THANK_YOU, TAP_CARD_AGAIN, TIMEOUT, TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_MAG_STRIPE, WELCOME, ENTER_AMOUNT, PRESENT_ONLY_ONE_CARD, USE_CHIP_READER
	}

	public enum EmvStartOption {
		START, START_WITH_FORCE_ONLINE
	}

	public enum EncryptionAlgorithm {
		/**
		 * Also sent by position when passed through convert, as are the key source and padding
		 * enums below, so their orders carry meaning as well.
		 */
		AES_CBC, AES_ECB, MAC_ANSI_X9_19, MAC_ANSI_X9_9, MAC_METHOD_1, MAC_METHOD_2, TDES_CBC, TDES_ECB
	}

	public enum Error {
		BLUETOOTH_PERMISSION_DENIED, CASHBACK_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, FAIL_TO_START_BTV2, FAIL_TO_START_SERIAL, HARDWARE_NOT_SUPPORTED, ILLEGAL_STATE, INPUT_INVALID, INVALID_FUNCTION_IN_CURRENT_MODE, PCI_ERROR, TAMPER, TIMEOUT, UNKNOWN, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, VOLUME_WARNING_NOT_ACCEPTED, WAITING_FOR_DEVICE, BTV4_NOT_SUPPORTED, FAIL_TO_START_AUDIO
	}

	public enum IndicatorResult {
		ALERT, SUCCESS
	}

	public enum KeySourceType {
		BOTH, BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY
	}

	public enum KeyType {
		TAK, TEK, TPK
	}

	public enum KeypadEvent {
		
	}

	public enum LedMode {
		DEFAULT, ON, OFF, FLASH
	}

	public enum PaddingScheme {
		PKCS7, ZERO_PADDING
	}

	public enum PhoneEntryResult {
		BYPASS, CANCEL, ENTERED, TIMEOUT, WRONG_LENGTH
	}

	public enum PinEntryResult {
		BYPASS, CANCEL, ENTERED, INCORRECT_PIN, KEY_ERROR, TIMEOUT, WRONG_PIN_LENGTH
	}

	public enum PinEntrySource {
		KEYPAD, PHONE
	}

	public enum PrintResult {
		NO_PAPER_OR_COVER_OPENED, OVERHEAT, PRINTER_ERROR, SUCCESS, WRONG_PRINTER_COMMAND
	}

	public enum PromptResult {
		
	}

	public enum ReadMode {
		READ_1ST, READ_NEXT
	}

	public enum ReaderStatus {
		CARD_READ_SUCCESS, IDLE, NOT_READY, PROCESSING, PROCESSING_ERROR_OR_CARD_NOT_REMOVED, READY_TO_READ
	}

	public enum SessionErrorCode {
		SessionError_FirmwareNotSupported, SessionError_InvalidSession, SessionError_InvalidVendorToken, SessionError_SessionNotInitialized
	}

	public enum SettingStatus {
		BOOTLOADER_NOT_SUPPORTED, INVALID_LENGTH, INVALID_TLV_FORMAT, INVALID_VALUE, SUCCESS, TAG_NOT_ALLOWED_TO_ACCESS, TAG_NOT_FOUND, TAG_NOT_WRITTEN_CORRECTLY, USER_DEFINED_DATA_NOT_ENALBLED
	}

	public enum TestItem {
		TEST_BLUETOOTH, TEST_BUZZER, TEST_EXTFLASH, TEST_GPIO, TEST_ICC, TEST_KEYPAD, TEST_LCD, TEST_LED, TEST_MAGHEAD, TEST_NFC, TEST_NFC_CARRIER, TEST_SAMCARD, TEST_TAMPER, TEST_UID
	}

	public enum TestResult {
		CANCEL, FAIL, INVESTIGATE, NOT_DEFINE, SUCCESS, TIMEOUT
	}

	public enum TransactionKind {
		/**
		 * transactionTypeCode gives each kind its 9C code; GOODS and SERVICES both fall to "00".
		 */
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	public enum TransactionResult {
		APPLICATION_BLOCKED, APPROVED, CANCELED, CANCELED_OR_TIMEOUT, CAPK_FAIL, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, DECLINED, DEVICE_ERROR, ICC_CARD_REMOVED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NOT_ACCEPTED, NOT_ICC, NO_EMV_APPS, TERMINATED, TIMEOUT, SELECT_APP_FAIL
	}

	public enum VasResult {
		INCORRECT_COMMAND_DATA, NON_VAS_CARD_DETECTED, SUCCESS, UNSUPPORTED_APP_VERSION, USER_INTERVENTION_REQUIRED, VAS_DATA_NOT_ACTIVATED, VAS_DATA_NOT_FOUND
	}

	public enum VasTerminalMode {
		VAS, DUAL, SINGLE, PAYMENT
	}

	/**
	 * Every method has an empty default body, so an implementation overrides only the events it
	 * wants and the rest are dropped without notice.
	 */
	public interface Callback {
		default void onBTv2DeviceListRefresh(List<BluetoothDevice> arg0) {}
		default void onBTv2Connected(BluetoothDevice arg0) {}
		default void onDevicePlugged() {}
		default void onBluetoothDisconnected(BluetoothDevice arg0) {}
		default void onDeviceUnplugged() {}
		default void onSerialConnected() {}
		default void onSerialDisconnected() {}
		default void onUsbConnected() {}
		default void onUsbDisconnected() {}
		default void onWaitingForCard(CheckCardMode arg0) {}
		default void onDeviceResetFailed() {}
		default void onDeviceResetNack() {}
		default void onDeviceResetTimeout() {}
		default void onDeviceReset() {}
		default void onRequestDisplayAsterix(int arg0) {}
		default void onRequestDisplayText(DisplayText arg0) {}
		default void onRequestFinalConfirm() {}
		default void onRequestOnlineProcess(String arg0) {}
		default void onRequestPinEntry(PinEntrySource arg0) {}
		default void onRequestPrintData(int arg0, boolean arg1) {}
		default void onRequestSelectApplication(List<String> arg0, boolean arg1) {}
		default void onRequestClearDisplay() {}
		default void onRequestSetAmount() {}
		default void onReturnBatchData(String arg0) {}
		default void onReturnCardData(Hashtable<String, String> arg0) {}
		default void onReturnAmountConfirmResult(boolean arg0) {}
		default void onReturnApduResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onReturnKsnResult(String arg0) {}
		default void onReturnCancelCheckCardResult(boolean arg0) {}
		default void onReturnCAPKDetail(DeviceRecord arg0) {}
		default void onReturnCAPKList(List<DeviceRecord> arg0) {}
		default void onReturnEmvReport(String arg0) {}
		default void onReturnCheckCardResult(CheckCardResult code, Hashtable<String, String> arg1) {}
		default void onReturnEmvReportList(Hashtable<String, String> arg0) {}
		default void onReturnSetAmountResult(boolean arg0) {}
		default void onReturnSessionKeyResult(boolean arg0, String arg1) {}
		default void onReturnKeyValueResult(boolean arg0, String arg1) {}
		default void onReturnKeyCheckResult(boolean arg0, String arg1) {}
		default void onReturnApplicationList(String[] keys) {}
		default void onReturnBarcode(String arg0) {}
		default void onReturnTlvData(Hashtable<String, String> arg0) {}
		default void onReturnKeyList(String[] keys) {}
		default void onReturnSetDefaultDataResult(boolean isSuccess) {}
		default void onReturnWritePublicKeyResult(boolean isSuccess) {}
		default void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onReturnEncryptPinResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onReturnControlResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onReturnKernelData(Hashtable<String, String> arg0) {}
		default void onReturnMagStripeCardNumber(CheckCardResult arg0, String maskedPAN) {}
		default void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber) {}
		default void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> arg1) {}
		default void onReturnCancelTransactionResult(boolean isSuccess) {}
		default void onReturnPowerOnIccResult(boolean arg0, Hashtable<String, String> tlv) {}
		default void onReturnPrintResult(PrintResult arg0) {}
		default void onReturnReadTerminalSettingResult(SettingStatus arg0, String arg1) {}
		default void onReturnTerminalInfo(String maskedPAN) {}
		default void onReturnTransactionResult(TransactionResult arg0) {}
		default void onReturnEnableResult(boolean isSuccess) {}
		default void onReturnUpdateTerminalSettingResult(SettingStatus arg0) {}
		default void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {}
		default void onReturnVersion(String arg0) {}
		default void onReturnDebugResult(boolean arg0, String arg1) {}
		default void onAudioStatusChanged(AudioStatus arg0) {}
		default void onReturnAmount(double arg0) {}
		default void onBarcodeReaderConnected() {}
		default void onBarcodeReaderDisconnected() {}
		default void onBatteryLow(BatteryStatus arg0) {}
		default void onCalibrationRequired() {}
		default void onReturnLedResult(boolean arg0) {}
		default void onPrintDataCancelled() {}
		default void onPrintDataEnd() {}
		default void onError(Error arg0, String arg1) {}
		default void onRequestUpdateScreen(String message) {}
		default void onConfigStatus(ConfigStatus arg0, String message) {}
		default void onConfigProgress(ConfigStatus arg0, ConfigStep arg1, String arg2) {}
		default void onConfigResult(ConfigStatus arg0, boolean arg1) {}
		default void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onReturnBuzzerResult(boolean arg0) {}
		default void onReturnDeviceInfoResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onNoDeviceDetected() {}
		default void onReturnDisplayResult(boolean arg0) {}
		default void onReturnSetPinPadResult(boolean arg0) {}
		default void onReturnBeepResult(boolean arg0) {}
		default void onReturnDebugLog(Hashtable<String, String> arg0) {}
		default void onDebugMessage(String arg0) {}
		default void onReturnReadSettingsResult(boolean arg0, Hashtable<String, Object> arg1) {}
		default void onReturnReadAidResult(boolean arg0, Hashtable<String, Object> arg1) {}
		default void onReturnUpdateSettingsResult(boolean arg0, Hashtable<String, SettingStatus> arg1) {}
		default void onReturnUpdateAidResult(boolean arg0, Hashtable<String, SettingStatus> arg1) {}
		default void onReturnNfcDetectCardResult(CardDetectResult arg0, Hashtable<String, Object> arg1) {}
		default void onReturnRemoteKeyResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onReturnPromptResult(PromptResult arg0, String arg1) {}
		default void onPrintDataStart() {}
		default void onReturnPowerResult(boolean arg0) {}
		default void onReturnProgress(int arg0) {}
		default void onDisplayStateChanged(ReaderStatus arg0) {}
		default void onKeypadEvent(IndicatorResult arg0) {}
		default void onReturnReadConfigResult(Hashtable<String, Object> arg0) {}
		default void onReturnUpdateConfigResult(Hashtable<String, SettingStatus> arg0) {}
		default void onSessionInitialized() {}
		default void onDeviceSleep() {}
		default void onReaderReady() {}
		default void onReaderIdle() {}
		default void onReturnAccountSelectionResult(AccountSelectionResult arg0, int arg1) {}
		default void onReturnEnableInputAmountResult(boolean arg0) {}
		default void onReturnDisableInputAmountResult(boolean arg0) {}
		default void onReturnDisableAccountSelectionResult(boolean arg0) {}
		default void onRequestKeypadInput() {}
		default void onReturnDeviceCommandResult(boolean arg0, String arg1) {}
		default void onReturnVasResult(VasResult arg0, Hashtable<String, Object> arg1) {}
		default void onSessionCleared() {}
		default void onBTv2Disconnected() {}
		default void onBTv4Connected(BluetoothDevice bluetoothDevice) {}
		default void onBTv4Disconnected() {}
		default void onBatchDataDetected() {}
		default void onOnlineProcessDataDetected() {}
		default void onReversalDataDetected() {}
		default void onRequestTerminalTime() {}
		default void onRequestVerifyID(String arg) {}
		default void onReturnAmount(Hashtable<String, String> arg1) {}
		default void onReturnCAPKLocation(String arg) {}
		default void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {}
		default void onReturnEmvCardBalance(boolean isSuccess, String tlv) {}
		default void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {}
		default void onReturnEmvCardNumber(boolean isSuccess, String tlv) {}
		default void onReturnEmvLoadLog(String[] values) {}
		default void onReturnEmvTransactionLog(String[] logs) {}
		default void onReturnEnableBluetoothResult(boolean arg) {}
		default void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData) {}
		default void onReturnKsn(Hashtable<String, String> decodeData) {}
		default void onReturnPowerOffIccResult(boolean isSuccess) {}
		default void onReturnReversalData(String arg) {}
		default void onReturnUpdateCAPKResult(boolean isSuccess) {}
		default void onReturnViposExchangeApduResult(String hexResponse) {}
		default void onAutoConfigCompleted(boolean isDefaultSettings, String deviceName) {}
		default void onAutoConfigError(ConfigStatus autoConfigError) {}
		default void onAutoConfigProgressUpdate(double progress) {}
		default void onDeviceHere(boolean bol) {}
		default void onPowerDown() {}
		default void onProductionTest(TestItem productionTestType, String hexResponse) {}
		default void onProductionTestResult(TestItem productionTestType, TestResult productionTestOutcome, String hexResponse) {}
		default void onProductionTestCancel(TestItem productionTestType, boolean isSuccess) {}
		default void onReturnDisableInjectMasterKey(boolean arg0) {}
		default void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1) {}
		default void onRequestPanConfirm() {}
		default void onReturnPanConfirmResult(boolean isSuccess) {}
		default void onReturnIntegrityCheckResult(boolean bol) {}
		default void onSessionError(SessionErrorCode sessionError, String message) {}
		default void onPowerButtonPressed() {}
		default void onRequestStartEmv() {}

	}

	protected final Context context;
	private final Callback callback;
	private final BBDeviceServiceClass_BTv4 service;
	private HexEncoder serialLink;
	private UsbLink usbLink;
	/**
	 * NONE until a start method opens a session; canSendCommand, isDevicePlugged and release all
	 * test it against NONE.
	 */
	private AudioMode connectionMode = AudioMode.NONE;
	/**
	 * Set true by onSessionStarted or setSessionActive(true); cleared by resetSession,
	 * onSessionError and setSessionActive(false).
	 */
	private boolean sessionInitialized = false;
	/**
	 * Stored by initSession so the command layer can read it back through getVendorToken.
	 */
	private String vendorToken;
	/**
	 * Set by the command layer through setSessionKey and cleared by resetSession.
	 */
	private String sessionKey;
	/**
	 * Which settings the last settings request was for; a terminal-setting request sets it to
	 * null.
	 */
	protected ConnectionType connectionType;

	/**
	 * Private and assigned only here, so getDeviceType returns WisePOS.
	 */
	private static DeviceType deviceType = DeviceType.WisePOS;

	/**
	 * The terminal this stack runs on; its serial reader sits on another port for WisePOS2.
	 */
	protected static DeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * Top-level tags of a TLV run with their values, or null for no data.
	 */
	protected static Hashtable<String, String> parseTags(String hex) {
		// A null run gives null rather than an empty table, unlike BytesToText.toHashtable on a
		// null list.
		if (hex == null) {
			return null;
		}
		return BytesToText.toHashtable(TlvParser.parse(hex));
	}

	/**
	 * The error the device names in its hex text, or UNKNOWN when the text names none.
	 */
	protected static Error toErrorCode(String hex) {
		String name = BytesToText.hexToAscii(hex);
		if (name != null) {
			// Example: hex spelling "device busy" decodes to that text, which becomes
			// "DEVICE_BUSY" and matches Error.DEVICE_BUSY; each run of spaces, hyphens or other
			// non-alphanumerics becomes one underscore. A non-hex pair in the input makes
			// hexToBytes throw.
			name = name.trim().toUpperCase().replaceAll("[^A-Z0-9]+", "_");
			for (Error error : Error.values()) {
				if (error.name().equals(name)) {
					return error;
				}
			}
		}
		return Error.UNKNOWN;
	}

	/**
	 * Amount (9F02), cashback (9F03), currency code (5F2A) and transaction type (9C) for the
	 * device. Amounts are decimal text such as "12.34" and go out as 12 BCD digits in minor units;
	 * the currency code is the three-digit ISO number. A cashback amount with a transaction type
	 * that carries none sets flag[0] = 1 and gives null; any value that does not convert gives null.
	 */
	protected static String buildAmountTags(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType, int[] flag) {
		// Tags are appended in the order 9F02, 9F03, 5F2A, 9C, and an all-null call gives ""
		// rather than null.
		String tags = "";
		if (amount != null) {
			// Example: "12.34" becomes 1234 minor units, "000000001234", and so
			// "9F0206000000001234".
			String bcd = toBcdAmount(amount);
			if (bcd == null) {
				return null;
			}
			tags += "9F02" + BytesToText.encodeLength(6) + bcd;
		}
		if (cashbackAmount != null) {
			// This check runs before the cashback amount is converted, and any type other than
			// CASHBACK, GOODS or SERVICES fails it, a value that is no TransactionKind included;
			// flag must then have room for index 0.
			if (transactionType != null && transactionType != TransactionKind.CASHBACK
					&& transactionType != TransactionKind.GOODS
					&& transactionType != TransactionKind.SERVICES) {
				flag[0] = 1;
				return null;
			}
			String bcd = toBcdAmount(cashbackAmount);
			if (bcd == null) {
				return null;
			}
			tags += "9F03" + BytesToText.encodeLength(6) + bcd;
		}
		if (currencyCode != null) {
			String code = currencyCode.toString();
			// One to four digits, left-padded to four: 840 gives "0840" and so "5F2A020840"; a
			// fifth digit or a sign gives null.
			if (!code.matches("\\d{1,4}")) {
				return null;
			}
			while (code.length() < 4) {
				code = "0" + code;
			}
			tags += "5F2A" + BytesToText.encodeLength(2) + code;
		}
		if (transactionType != null) {
			if (!(transactionType instanceof TransactionKind)) {
				return null;
			}
			// Example: REFUND gives "9C0120".
			tags += "9C" + BytesToText.encodeLength(1) + transactionTypeCode((TransactionKind) transactionType);
		}
		return tags;
	}

	private static String toBcdAmount(Object amount) {
		try {
			// Moving the point two places gives minor units: "12.34" gives 1234, while "1.234"
			// gives 123.4, whose scale stays 1 after stripping zeros and so is rejected, as is any
			// negative amount; "12.340" passes because its trailing zero strips away.
			java.math.BigDecimal value = new java.math.BigDecimal(amount.toString()).movePointRight(2);
			if (value.signum() < 0 || value.stripTrailingZeros().scale() > 0) {
				return null;
			}
			String digits = value.toBigInteger().toString();
			// Twelve digits at most, so 9999999999.99 is the largest amount that converts.
			if (digits.length() > 12) {
				return null;
			}
			while (digits.length() < 12) {
				digits = "0" + digits;
			}
			return digits;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The EMV transaction type (tag 9C) of each kind.
	 */
	private static String transactionTypeCode(TransactionKind kind) {
		// GOODS, SERVICES and any kind not listed take the default "00".
		switch (kind) {
		case CASHBACK:
			return "09";
		case INQUIRY:
			return "31";
		case TRANSFER:
			return "40";
		case PAYMENT:
			return "50";
		case REFUND:
			return "20";
		case VOID:
			return "02";
		case REVERSAL:
			return "03";
		default:
			return "00";
		}
	}

	public CalibrationListener(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
		// The command layer gets this instance as its owner, and the two static assignments
		// overwrite AudioCalibrator's, so only the most recently built instance is registered
		// there.
		this.service = new BBDeviceServiceClass_BTv4(this);
		AudioCalibrator.listener = this;
		AudioCalibrator.service = service;
	}

	/**
	 * The version this stack reports to the device in its calibration record.
	 */
	public static String getVersion() {
		return "3.2.4";
	}

	/**
	 * Returns the same field as getConnectionType.
	 */
	protected AudioMode getAudioMode() {
		return connectionMode;
	}

	// audio calibration
	protected void onProgress(double percentage) {
		// Status and step are null and the percentage goes as text, so 42.5 arrives as "42.5".
		callback.onConfigProgress(null, null, String.valueOf(percentage));
	}

	protected void onResult(boolean success, String settings) {
		// The settings text is not passed on; only the success flag reaches the callback.
		callback.onConfigResult(null, success);
	}

	protected void onConfigStatus(ConfigStatus status) {
		// The status goes on with an empty message.
		callback.onConfigStatus(status, "");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Connections
	//

	public AudioMode getConnectionType() {
		return connectionMode;
	}

	/**
	 * Opens the terminal's serial port; the reader answers once the streams are attached.
	 */
	public void startSerial() {
		// An existing link is reused, so a second call reconnects the same HexEncoder.
		if (serialLink == null) {
			serialLink = new HexEncoder(context, this);
		}
		serialLink.connect();
		// connectionMode becomes SERIAL only in attachStreams, so FAIL_TO_START_SERIAL is reported
		// unless connect led to attachStreams before returning or a serial session was already
		// open.
		if (connectionMode != AudioMode.SERIAL) {
			callback.onError(Error.FAIL_TO_START_SERIAL, "");
		}
	}

	public void stopSerial() {
		if (serialLink != null) {
			// Only the link is closed here; the session and connectionMode are ended by
			// onSerialDisconnected or release.
			serialLink.disconnect();
			serialLink = null;
		}
	}

	/**
	 * Called by the serial link once its port is open.
	 */
	protected void attachStreams(InputStream inputStream, OutputStream outputStream) {
		// The session starts before the mode is recorded and the callback runs, so a listener that
		// sends a command from onSerialConnected finds canSendCommand true.
		service.startSession(AudioMode.SERIAL, null, null, null, null, false, null, null, inputStream, outputStream, null, null);
		connectionMode = AudioMode.SERIAL;
		callback.onSerialConnected();
	}

	protected void onSerialDisconnected() {
		// The session is ended before the mode is cleared and the listener is told.
		service.exitMode(AudioMode.SERIAL);
		connectionMode = AudioMode.NONE;
		callback.onSerialDisconnected();
	}

	/**
	 * Opens the attached USB reader and runs a session over its bulk endpoints.
	 */
	public void startUsb() {
		usbLink = UsbLink.open(context, this);
		// When no reader can be opened nothing is reported and connectionMode stays as it was.
		if (usbLink != null) {
			service.startSession(AudioMode.USB, null, null, null, null, false, null, null, usbLink.inputStream, usbLink.outputStream, null, null);
			connectionMode = AudioMode.USB;
			callback.onUsbConnected();
		}
	}

	public void stopUsb() {
		if (usbLink != null) {
			// The command layer leaves USB mode while its streams are still open; only then is the
			// link closed.
			service.exitMode(AudioMode.USB);
			usbLink.close();
			usbLink = null;
			connectionMode = AudioMode.NONE;
			callback.onUsbDisconnected();
		}
	}

	/**
	 * Runs a session over the audio jack; the link plays frames as tones and records the replies.
	 */
	public void startAudio() {
		// No streams are passed and no connect callback follows, unlike the serial and USB starts.
		service.startSession(AudioMode.AUDIO, null, null, null, null, false, null, null, null, null, null, null);
		connectionMode = AudioMode.AUDIO;
	}

	public void stopAudio() {
		// Runs even when no audio session was open.
		service.exitMode(AudioMode.AUDIO);
		connectionMode = AudioMode.NONE;
	}

	// audio auto-configuration
	public void startAutoConfig() {
		service.startAutoConfig();
	}

	public void stopAutoConfig() {
		// Stopping cancels the calibration in the command layer; resetAutoConfig does the same.
		service.cancelCalibration();
	}

	public void setAutoConfig(String settings) {
		// The settings text goes to the command layer unchanged.
		service.setAutoConfig(settings);
	}

	/**
	 * Runs a session over a connected Bluetooth socket (classic or BLE through its streams).
	 */
	public void startBluetooth(AudioMode mode, BluetoothDevice device, BluetoothSocket socket) {
		// Only the socket is passed; the callback reports a Bluetooth 2 connection whatever mode
		// is given.
		service.startSession(mode, socket, null, null, null, false, null, null, null, null, null, null);
		connectionMode = mode;
		callback.onBTv2Connected(device);
	}

	/**
	 * Ends the session; the controller, which closes the link, reports the disconnect.
	 */
	public void stopBluetooth(BluetoothDevice device) {
		// The device argument is ignored; whatever session is current is ended and connectionMode
		// goes back to NONE.
		service.exitMode(connectionMode);
		connectionMode = AudioMode.NONE;
	}

	/**
	 * The hex TLV run of the table's tags and hex values.
	 */
	public static String encodeTlv(Hashtable<String, String> data) {
		StringBuilder tlv = new StringBuilder();
		// Tags come out in the Hashtable's iteration order, not insertion order; each length is
		// the value's hex length halved, so {"9F02": "000000001234"} gives "9F0206000000001234". A
		// null table or value throws.
		for (String tag : data.keySet()) {
			String value = data.get(tag);
			tlv.append(tag).append(BytesToText.encodeLength(value.length() / 2)).append(value);
		}
		return tlv.toString();
	}

	/**
	 * Bluetooth 2 through a connected socket.
	 */
	public void startBluetooth2(BluetoothDevice device, BluetoothSocket socket) {
		startBluetooth(AudioMode.BLUETOOTH_2, device, socket);
	}

	/**
	 * Bluetooth 4 (BLE): frames go out on the characteristic, replies come in through the pipe.
	 * Each write waits on the lock until the GATT callback reports it written.
	 */
	public void startBluetooth4(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream in, boolean secure, Object lock) {
		service.startSession(AudioMode.BLUETOOTH_4, null, gatt, characteristic, in, secure, lock, null, null, null, null, null);
		connectionMode = AudioMode.BLUETOOTH_4;
		// A null gatt still opens the session and reports a connection with a null device.
		callback.onBTv4Connected(gatt == null ? null : gatt.getDevice());
	}

	/**
	 * A Bluetooth scan runs in the controller's Bluetooth manager, not here.
	 */
	public void stopScanInternal() {
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Requests of the older API with no command in this command layer: each reports the
	// command layer's "not supported" error through the callback
	//

	private void reportNotSupported() {
		callback.onError(Error.CMD_NOT_SUPPORT, "");
	}

	/** Device detection is a USB-link setting; UsbLink watches for no attach or detach, so there is nothing to set. */
	public void setDetectionEnabled(boolean enabled) {
	}

	public void startConnection(Hashtable<String, String> settings) {
		// The settings are ignored; this opens the USB reader, silent as startUsb is when none can
		// be opened.
		startUsb();
	}

	public boolean isDevicePlugged() {
		// True for any open session, whatever the transport.
		return connectionMode != AudioMode.NONE;
	}

	public boolean isDeviceFeatureEnabled() {
		// Always false, in line with invokeDeviceFeature's not-supported error.
		return false;
	}

	public void invokeDeviceFeature() {
		reportNotSupported();
	}

	public void resetAutoConfig() {
		// The same as stopAutoConfig: the calibration is cancelled.
		stopAutoConfig();
	}

	public void updateCapk(DeviceRecord capk) {
		reportNotSupported();
	}

	public void batchExchangeApdu(Hashtable<Integer, String[]> apdus) {
		reportNotSupported();
	}

	public void requestEmvStatus() {
		reportNotSupported();
	}

	public void requestEmvReport(String applicationIndex) {
		reportNotSupported();
	}

	public void getEmvReport(String applicationIndex) {
		reportNotSupported();
	}

	public void getEmvReportList() {
		reportNotSupported();
	}

	public void sendServerConnectivity(boolean connected) {
		reportNotSupported();
	}

	public void sendServerConnectivityWithMessage(boolean connected, String message) {
		reportNotSupported();
	}

	public void requestBatchData() {
		reportNotSupported();
	}

	public void requestReversalData() {
		reportNotSupported();
	}

	public void requestEmvCardData() {
		reportNotSupported();
	}

	public void requestEmvCardNumber() {
		reportNotSupported();
	}

	public void requestCardBalance() {
		reportNotSupported();
	}

	public void startVasTransaction(Hashtable<String, Object> data) {
		reportNotSupported();
	}

	public void forwardRequest(Hashtable<String, Object> data) {
		reportNotSupported();
	}

	public void nfcDataExchange(Hashtable<String, Object> data) {
		// Unlike the requests around it, NFC data exchange does reach the command layer.
		service.sendNfcCardCommand(data);
	}

	public void enterStandbyMode() {
		reportNotSupported();
	}

	public void passThroughCommand(String command) {
		reportNotSupported();
	}

	public void passThroughAction() {
		reportNotSupported();
	}

	public void passThroughRequest(String request) {
		reportNotSupported();
	}

	public void setSessionActive(boolean active) {
		// Sets the flag alone, with neither a device command nor a callback.
		sessionInitialized = active;
	}

	public void disconnect() {
		release();
	}

	/**
	 * Sends a frame the caller has built, as hex.
	 */
	public void sendRawCommand(String hex) {
		// A null hex string gives a null array to the command layer.
		service.sendRawBytes(BytesToText.hexToBytes(hex));
	}

	public void release() {
		// The session is ended while the links are still open, then the serial and USB links are
		// closed; unlike stopUsb and onSerialDisconnected, no disconnect callback is made.
		if (connectionMode != AudioMode.NONE) {
			service.exitMode(connectionMode);
			connectionMode = AudioMode.NONE;
		}
		stopSerial();
		if (usbLink != null) {
			usbLink.close();
			usbLink = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Requests: each goes to the command-layer sender of its command code
	//

	public void getDeviceInfo() {
		// Each request below goes to the one command-layer method that sends it, with no check
		// here; replies come back later through the protected report methods.
		service.getDeviceInfo();
	}

	public void isDeviceHere() {
		service.isDeviceHere();
	}

	public void powerDown() {
		service.powerDown();
	}

	public void checkCard(Hashtable<String, Object> data) {
		service.checkCard(data);
	}

	public void cancelCheckCard() {
		service.cancelCheckCard();
	}

	public boolean setAmount(Hashtable<String, Object> data) {
		// The command layer's boolean result is returned as is.
		return service.setAmount(data);
	}

	public void cancelSetAmount() {
		// Cancelling amount entry, application selection and PIN entry use the cancel methods of
		// the 8206, 8116 and 8214 commands respectively.
		service.cancel8206Command();
	}

	public void enableInputAmount(Hashtable<String, Object> data) {
		service.enableInputAmount(data);
	}

	public void disableInputAmount() {
		service.disableInputAmount();
	}

	public void enableAccountSelection(Hashtable<String, Object> data) {
		service.startAccountSelection(data);
	}

	public void disableAccountSelection() {
		service.cancelAccountSelection();
	}

	public void startEmv(Hashtable<String, Object> data) {
		service.startEmvTransaction(data);
	}

	public void selectApplication(int index) {
		// The chosen application index is sent as a plain numeric value.
		service.sendNumericValue(index);
	}

	public void cancelSelectApplication() {
		service.cancel8116Command();
	}

	public void sendTerminalTime(String terminalTime) {
		service.sendTerminalTime(terminalTime);
	}

	public void sendOnlineProcessResult(String tlv) {
		service.sendOnlineProcessResult(tlv);
	}

	public void sendFinalConfirmResult(boolean isConfirmed) {
		service.sendFinalConfirmResult(isConfirmed);
	}

	public void sendFinalConfirmResultWithTlv(boolean isConfirmed, String tlv) {
		service.sendFinalConfirmResultWithTlv(isConfirmed, tlv);
	}

	// PIN and phone number
	public void startPinEntry(Hashtable<String, Object> data) {
		service.startPinEntry(data);
	}

	public void sendPinEntryResult(String pin) {
		service.sendPinInput(pin);
	}

	public void bypassPinEntry() {
		// Bypassing sends the 8214 command itself, where cancelPinEntry cancels it.
		service.send8214Command();
	}

	public void cancelPinEntry() {
		service.cancel8214Command();
	}

	public void encryptPin(Hashtable<String, Object> data) {
		service.sendPinData(data);
	}

	public void startGetPhoneNumber() {
		service.startGetPhoneNumber();
	}

	public void cancelGetPhoneNumber() {
		service.cancel823ACommand();
	}

	// EMV card data (822E): the whole TLV, or with the card-number flag set only the card number
	public void getEmvCardData() {
		service.getEmvCardData();
	}

	public void getEmvCardNumber() {
		service.getEmvCardNumber();
	}

	// encryption and session keys
	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		service.encryptData(data);
	}

	public void initSession(String vendorToken) {
		// Stored first so the command layer can read it through getVendorToken once initSession
		// runs.
		this.vendorToken = vendorToken;
		service.initSession();
	}

	public void resetSession() {
		// Local only, the device is not told; flag and key are cleared before the callback, so
		// isSessionInitialized already reads false inside it.
		sessionInitialized = false;
		sessionKey = null;
		callback.onSessionCleared();
	}

	public boolean isSessionInitialized() {
		return sessionInitialized;
	}

	public void injectSessionKey(Hashtable<String, String> data) {
		// The key table goes to the command layer's encrypted-key sender as given.
		service.sendEncryptedKeys(data);
	}

	public void getKsn() {
		service.getKsn();
	}

	// ICC and APDU
	public void powerOnIcc(Hashtable<String, Object> data) {
		service.powerOnIcc(data);
	}

	public void powerOffIcc() {
		service.powerOffIcc();
	}

	public void sendApdu(Hashtable<String, Object> data) {
		service.sendApdu(data);
	}

	// NFC and LED
	public void startNfcDetection(Hashtable<String, Object> data) {
		// Starting NFC detection sends the VAS configuration and stopping it the removal timeout,
		// each with the caller's table.
		service.setNfcVasConfig(data);
	}

	public void stopNfcDetection(Hashtable<String, Object> data) {
		service.setNfcRemovalTimeout(data);
	}

	public void controlLED(Hashtable<String, Object> data) {
		service.setLedFlash(data);
	}

	// printing
	public void startPrint(Hashtable<String, Object> data) {
		service.startPrint(data);
	}

	public void sendPrintData(byte[] data) {
		// Print data goes out as raw bytes with no framing added here.
		service.sendRawBytes(data);
	}

	// EMV configuration
	public void getCAPKList() {
		service.getCapkList();
	}

	public void getCAPKDetail(String location) {
		service.sendCapkLocation(location);
	}

	public void findCAPKLocation(Hashtable<String, String> data) {
		service.sendRidIndex(data);
	}

	public void updateCAPK(CommandRequest capk) {
		// This overload sends the CAPK; updateCapk(DeviceRecord) above only reports not supported.
		service.setCapkData(capk);
	}

	public void readAID(String appIndex) {
		// Recorded before the request so the shared result can be told apart through
		// getSettingsType; a second settings request before the first result replaces it.
		connectionType = ConnectionType.AID;
		service.readAid(appIndex);
	}

	public void updateAID(Hashtable<String, String> data) {
		connectionType = ConnectionType.AID;
		service.setAidConfig(data);
	}

	public void readTerminalSetting(String tag) {
		// Terminal settings leave the type null.
		connectionType = null;
		service.readTag(tag);
	}

	public void updateTerminalSetting(String tlv) {
		connectionType = null;
		service.sendCheckedTags(tlv);
	}

	/**
	 * Which settings (AID, GPRS, WiFi) the last settings request was for; their results share
	 * one report.
	 */
	public ConnectionType getSettingsType() {
		return connectionType;
	}

	public void readGprsSettings() {
		connectionType = ConnectionType.GPRS;
		service.readGprsSettings();
	}

	public void updateGprsSettings(Hashtable<String, String> data) {
		connectionType = ConnectionType.GPRS;
		service.setApnConfig(data);
	}

	public void readWiFiSettings() {
		connectionType = ConnectionType.WIFI;
		service.readWiFiSettings();
	}

	public void updateWiFiSettings(Hashtable<String, String> data) {
		connectionType = ConnectionType.WIFI;
		service.setServerConfig(data);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// What the command layer reports
	//

	protected boolean canSendCommand() {
		// Any open session counts; NONE means no transport.
		return connectionMode != AudioMode.NONE;
	}

	protected void reportNotReady() {
		callback.onError(Error.ILLEGAL_STATE, "");
	}

	protected void onError(Error error, String message) {
		callback.onError(error, message);
	}

	protected void onBatteryLow(BatteryStatus status) {
		callback.onBatteryLow(status);
	}

	protected void onCommandTimeout() {
		// A command timeout reaches the listener as Error.TIMEOUT with an empty message.
		callback.onError(Error.TIMEOUT, "");
	}

	protected String getVendorToken() {
		return vendorToken;
	}

	protected void setSessionKey(String key) {
		// Kept until resetSession clears it.
		sessionKey = key;
	}

	protected void onSessionStarted() {
		// The flag is set before the callback, so isSessionInitialized is already true inside it.
		sessionInitialized = true;
		callback.onSessionInitialized();
	}

	protected void onSessionError(SessionErrorCode code, String message) {
		sessionInitialized = false;
		// Cleared before the callback, so isSessionInitialized reads false inside it.
		callback.onSessionError(code, message);
	}

	protected void onSessionReady() {
		// A session-ready report and a READY_TO_READ status both end in onReaderReady.
		callback.onReaderReady();
	}

	protected void onReaderStatus(ReaderStatus status) {
		// Every status goes to onDisplayStateChanged first; READY_TO_READ and IDLE each add one
		// more call, the others none.
		callback.onDisplayStateChanged(status);
		if (status == ReaderStatus.READY_TO_READ) {
			callback.onReaderReady();
		} else if (status == ReaderStatus.IDLE) {
			callback.onReaderIdle();
		}
	}

	protected void onIndicatorResult(IndicatorResult result) {
		// Indicator results reach the listener as keypad events.
		callback.onKeypadEvent(result);
	}

	protected void onReturnDeviceInfo(Hashtable<String, String> info) {
		// Always reported as a success.
		callback.onReturnDeviceInfoResult(true, info);
	}

	protected void onDeviceCheck(boolean here) {
		callback.onDeviceHere(here);
	}

	// card check, amount, EMV flow
	protected void onRequestAmount() {
		callback.onRequestSetAmount();
	}

	protected void onCheckCardMode(CheckCardMode mode) {
		callback.onWaitingForCard(mode);
	}

	protected void onCancelResult(boolean success) {
		callback.onReturnCancelCheckCardResult(success);
	}

	protected void onCardCheckResult(CheckCardResult result, Hashtable<String, String> data) {
		callback.onReturnCheckCardResult(result, data);
	}

	protected void onCardReadForPan(CheckCardResult result, String maskedPan) {
		callback.onReturnMagStripeCardNumber(result, maskedPan);
	}

	protected void onPanResult(boolean success, String pan) {
		callback.onReturnEmvCardNumber(success, pan);
	}

	protected void onEmvDataResult(boolean success, String data) {
		callback.onReturnEmvCardDataResult(success, data);
	}

	protected void onStringData(String data) {
		// A plain string report is delivered as a CAPK location.
		callback.onReturnCAPKLocation(data);
	}

	protected void onMultipleInputs(List<String> applications, boolean flag) {
		callback.onRequestSelectApplication(applications, flag);
	}

	protected void onInputMethod(PinEntrySource source) {
		callback.onRequestPinEntry(source);
	}

	protected void onPinEntry(PinEntryResult result, Hashtable<String, String> data) {
		callback.onReturnPinEntryResult(result, data);
	}

	protected void onPhoneEntry(PhoneEntryResult result, String phoneNumber) {
		callback.onReturnPhoneNumber(result, phoneNumber);
	}

	protected void onRequestFinalConfirm() {
		callback.onRequestFinalConfirm();
	}

	protected void onTransactionResult(TransactionResult result) {
		callback.onReturnTransactionResult(result);
	}

	protected void onAmountEntered(Hashtable<String, String> amount) {
		callback.onReturnAmount(amount);
	}

	protected void onAmountCancelled(boolean success) {
		// Cancelling and disabling amount input both land on onReturnDisableInputAmountResult, so
		// the listener cannot tell them apart; enabling arrives through onReaderResult.
		callback.onReturnDisableInputAmountResult(success);
	}

	protected void onDisableResult(boolean success) {
		callback.onReturnDisableInputAmountResult(success);
	}

	protected void onReaderResult(boolean success) {
		callback.onReturnEnableInputAmountResult(success);
	}

	protected void onChannelResult(boolean success) {
		// The channel result is what the listener receives as the set-amount result.
		callback.onReturnSetAmountResult(success);
	}

	protected void onSelectionResult(AccountSelectionResult result, int index) {
		callback.onReturnAccountSelectionResult(result, index);
	}

	protected void onSelectionCancelled(boolean success) {
		callback.onReturnDisableAccountSelectionResult(success);
	}

	// display requests
	protected void onDisplayMessage(DisplayText text) {
		callback.onRequestDisplayText(text);
	}

	protected void onMessageCode(int index) {
		callback.onRequestDisplayAsterix(index);
	}

	protected void onRequestDisplayText() {
		// The no-argument form asks for a screen update with an empty message; the overload below
		// passes a DisplayText.
		callback.onRequestUpdateScreen("");
	}

	protected void onRequestDisplayText(DisplayText text) {
		callback.onRequestDisplayText(text);
	}

	protected void onRequestClearDisplay() {
		callback.onRequestClearDisplay();
	}

	protected void onRequestSignature() {
		// Signature, tip and VAS selection requests all become onRequestKeypadInput, with nothing
		// to tell them apart.
		callback.onRequestKeypadInput();
	}

	protected void onRequestTip() {
		callback.onRequestKeypadInput();
	}

	protected void onRequestVasSelect() {
		callback.onRequestKeypadInput();
	}

	protected void onRequestReceipt() {
		// A receipt request reaches the listener as a print-data request with 0 and false.
		callback.onRequestPrintData(0, false);
	}

	protected void onPrintResult(PrintResult result) {
		callback.onReturnPrintResult(result);
	}

	// keys, encryption, PIN block
	protected void onEncryptedData(boolean success, Hashtable<String, String> data) {
		callback.onReturnEncryptDataResult(success, data);
	}

	protected void onPinBlockResult(boolean success, Hashtable<String, String> data) {
		callback.onReturnEncryptPinResult(success, data);
	}

	protected void onKeyResult(boolean success, Hashtable<String, String> data) {
		// Key and crypto results share onReturnRemoteKeyResult.
		callback.onReturnRemoteKeyResult(success, data);
	}

	protected void onCryptoResult(boolean success, Hashtable<String, String> data) {
		callback.onReturnRemoteKeyResult(success, data);
	}

	protected void onEnableResult(boolean success, Hashtable<String, String> data) {
		// The data table is not passed on, only the flag.
		callback.onReturnEnableResult(success);
	}

	protected void onKsnData(Hashtable<String, String> data) {
		// KSN and random-number tables share onReturnTlvData.
		callback.onReturnTlvData(data);
	}

	protected void onRandomNumber(Hashtable<String, String> data) {
		callback.onReturnTlvData(data);
	}

	protected void onFirmwareKvc(String kvc) {
		// Always reported as a success, with the check value as the text.
		callback.onReturnKeyCheckResult(true, kvc);
	}

	protected void onTr31VerificationData(String data) {
		callback.onReturnKeyValueResult(true, data);
	}

	protected void onSerialNumber(String serialNumber) {
		// The serial number is delivered through onReturnVersion.
		callback.onReturnVersion(serialNumber);
	}

	protected void onFirmwareProgress(int percentage, boolean complete) {
		// The complete flag is dropped; only the percentage goes on.
		callback.onReturnProgress(percentage);
	}

	// ICC, APDU, NFC
	protected void onAtrResult(boolean success, Hashtable<String, String> data) {
		callback.onReturnPowerOnIccResult(success, data);
	}

	protected void onSamResult(boolean success) {
		// The SAM result is delivered as the power-off-ICC result.
		callback.onReturnPowerOffIccResult(success);
	}

	protected void onApduResult(boolean success, Hashtable<String, String> data) {
		callback.onReturnApduResult(success, data);
	}

	protected void onApduResponse(String response) {
		// APDU responses, raw data and TLV strings all reach the listener as batch data.
		callback.onReturnBatchData(response);
	}

	protected void onApduBatchResult(Hashtable<Integer, String> results) {
		callback.onReturnViposBatchExchangeApduResult(results);
	}

	protected void onQueuedCommandsResult(Hashtable<Integer, String> results) {
		// Queued-command results share the batch-APDU callback with onApduBatchResult.
		callback.onReturnViposBatchExchangeApduResult(results);
	}

	protected void onRawData(String data) {
		callback.onReturnBatchData(data);
	}

	protected void onTlvString(String data) {
		callback.onReturnBatchData(data);
	}

	protected void onNfcResult(CardDetectResult result, Hashtable<String, Object> info) {
		callback.onReturnNfcDetectCardResult(result, info);
	}

	protected void onNdefResult(boolean success, Hashtable<String, String> data) {
		callback.onReturnNfcDataExchangeResult(success, data);
	}

	protected void onVasData(VasResult result, Hashtable<String, Object> data) {
		callback.onReturnVasResult(result, data);
	}

	// EMV configuration and settings
	protected void onApplicationList(List<DeviceRecord> records) {
		// Application and CAPK records travel as DeviceRecord through the CAPK list and detail
		// callbacks.
		callback.onReturnCAPKList(records);
	}

	protected void onCurrentApplication(DeviceRecord record) {
		callback.onReturnCAPKDetail(record);
	}

	protected void onVerifyResult(boolean success) {
		// Verification and configuration results both reach onReturnWritePublicKeyResult.
		callback.onReturnWritePublicKeyResult(success);
	}

	protected void onAidData(Hashtable<String, Object> data) {
		// Always reported as a success, as is onSetAidResult below.
		callback.onReturnReadAidResult(true, data);
	}

	protected void onSetAidResult(Hashtable<String, SettingStatus> data) {
		callback.onReturnUpdateAidResult(true, data);
	}

	protected void onDataResult(SettingStatus status, String value) {
		callback.onReturnReadTerminalSettingResult(status, value);
	}

	protected void onSetDataResult(SettingStatus status) {
		callback.onReturnUpdateTerminalSettingResult(status);
	}

	protected void onDataObjects(boolean success, Hashtable<String, Object> data) {
		// Data-object, GPRS and WiFi reads share onReturnReadSettingsResult and their updates
		// share onReturnUpdateSettingsResult; getSettingsType tells the listener which request a
		// result answers.
		callback.onReturnReadSettingsResult(success, data);
	}

	protected void onSetDataObjectsResult(boolean success, Hashtable<String, SettingStatus> data) {
		callback.onReturnUpdateSettingsResult(success, data);
	}

	protected void onGprsSettings(boolean success, Hashtable<String, Object> data) {
		callback.onReturnReadSettingsResult(success, data);
	}

	protected void onWifiSettings(boolean success, Hashtable<String, Object> data) {
		callback.onReturnReadSettingsResult(success, data);
	}

	protected void onSetGprsResult(boolean success, Hashtable<String, SettingStatus> data) {
		callback.onReturnUpdateSettingsResult(success, data);
	}

	protected void onSetWifiResult(boolean success, Hashtable<String, SettingStatus> data) {
		callback.onReturnUpdateSettingsResult(success, data);
	}

	protected void reportSettingError(SettingStatus status, String message) {
		// The message goes where a read's value would, under the given status.
		callback.onReturnReadTerminalSettingResult(status, message);
	}

	protected void reportTerminalSettingResult(SettingStatus status) {
		callback.onReturnUpdateTerminalSettingResult(status);
	}

	protected void reportTlvError(SettingStatus status) {
		// TLV errors use the same callback as a terminal-setting update result.
		callback.onReturnUpdateTerminalSettingResult(status);
	}

	protected void onConfigData(Hashtable<String, String> data) {
		callback.onReturnKernelData(data);
	}

	protected void onConfigResult(boolean success) {
		callback.onReturnWritePublicKeyResult(success);
	}

	// device housekeeping
	protected void onControlResult(boolean on) {
		callback.onReturnLedResult(on);
	}

	protected void onDeviceSettingResult(boolean success) {
		callback.onReturnSetPinPadResult(success);
	}

	protected void onSwitchResult(boolean success) {
		callback.onReturnDisplayResult(success);
	}

	protected void onModeResult(boolean success, String data) {
		callback.onReturnDeviceCommandResult(success, data);
	}

	protected void onOperationSuccess() {
		// Success and failure carry no data, only an empty string.
		callback.onReturnDeviceCommandResult(true, "");
	}

	protected void onOperationFailure() {
		callback.onReturnDeviceCommandResult(false, "");
	}

	protected void onRemoveResult(boolean success, String message) {
		callback.onReturnDebugResult(success, message);
	}

	protected void onResetResult(boolean success) {
		if (success) {
			callback.onDeviceReset();
		} else {
			callback.onDeviceResetFailed();
		}
	}

	protected void onShutdownResult(boolean success) {
		// A failed shutdown reports nothing.
		if (success) {
			callback.onPowerDown();
		}
	}

	protected void onModeChanged(int mode) {
		// Example: mode 3 gives the debug text "mode 3".
		callback.onDebugMessage("mode " + mode);
	}

	protected void onStatusString(String status) {
		callback.onDebugMessage(status);
	}

	protected void onKeyList(String[] keys) {
		callback.onReturnKeyList(keys);
	}

	protected void onTagList(String[] tags) {
		callback.onReturnApplicationList(tags);
	}

	// production test
	protected void onTestItemData(TestItem item, String data) {
		// Test reports become debug text: TEST_BUZZER with data "01" gives "TEST_BUZZER 01", and a
		// cancel gives "TEST_BUZZER cancelled true".
		callback.onDebugMessage(item + " " + data);
	}

	protected void onTestCancelled(TestItem item, boolean success) {
		callback.onDebugMessage(item + " cancelled " + success);
	}

	protected void onTestResult(TestItem item, TestResult result, String data) {
		// Item, result and data are joined by single spaces, for example "TEST_LED SUCCESS "
		// followed by the data.
		callback.onDebugMessage(item + " " + result + " " + data);
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	// What an external reader reports (BBDeviceEventForwarder, TerminalEventForwarder)
	//

	protected void onAudioAutoConfigCompleted(boolean a0, String a1) {
		// Only the flag reaches the listener; the settings text is dropped and the status is null.
		callback.onConfigResult(null, a0);
	}

	protected void onAudioAutoConfigError(ConfigStatus a0) {
		callback.onConfigStatus(a0, "");
	}

	protected void onAudioAutoConfigProgressUpdate(double a0) {
		// Progress takes the same path as the calibration's own, arriving as text.
		onProgress(a0);
	}

	protected void onBTConnected(BluetoothDevice a0) {
		callback.onBTv2Connected(a0);
	}

	protected void onBleConnected(BluetoothDevice a0) {
		// A BLE connection is reported through the Bluetooth 2 callback too.
		callback.onBTv2Connected(a0);
	}

	protected void onDevicePlugged(boolean a0) {
		// true maps to plugged, false to unplugged.
		if (a0) {
			callback.onDevicePlugged();
		} else {
			callback.onDeviceUnplugged();
		}
	}

	protected void onDeviceReset() {
		callback.onDeviceReset();
	}

	protected void onEnterStandbyMode() {
		// Standby and power-down both reach the listener as onDeviceSleep.
		callback.onDeviceSleep();
	}

	protected void onNoDeviceDetected() {
		callback.onNoDeviceDetected();
	}

	protected void onPowerButtonPressed() {
		// The power button is reported as a successful power result.
		callback.onReturnPowerResult(true);
	}

	protected void onPowerDown() {
		callback.onDeviceSleep();
	}

	protected void onPrintDataCancelled() {
		callback.onPrintDataCancelled();
	}

	protected void onPrintDataEnd() {
		callback.onPrintDataEnd();
	}

	protected void onRequestOnlineProcess(String a0) {
		callback.onRequestOnlineProcess(a0);
	}

	protected void onRequestPinEntry(PinEntrySource a0) {
		callback.onRequestPinEntry(a0);
	}

	protected void onRequestPrintData(int a0, boolean a1) {
		callback.onRequestPrintData(a0, a1);
	}

	protected void onRequestSelectApplication(List<String> a0, boolean a1) {
		callback.onRequestSelectApplication(a0, a1);
	}

	protected void onRequestSetAmount() {
		callback.onRequestSetAmount();
	}

	protected void onRequestTerminalTime() {
		// The terminal-time request becomes a screen-update request with the text "terminalTime",
		// and a verify-ID request passes its text the same way.
		callback.onRequestUpdateScreen("terminalTime");
	}

	protected void onRequestVerifyId(String a0) {
		callback.onRequestUpdateScreen(a0);
	}

	protected void onReturnAmount(Hashtable<String,String> a0) {
		// Amount and KSN tables both arrive through onReturnTlvData.
		callback.onReturnTlvData(a0);
	}

	protected void onReturnAmountConfirmResult(boolean a0) {
		callback.onReturnAmountConfirmResult(a0);
	}

	protected void onReturnApduResult(boolean a0, Hashtable<String,String> a1) {
		callback.onReturnApduResult(a0, a1);
	}

	protected void onReturnBatchData(String a0) {
		callback.onReturnBatchData(a0);
	}

	protected void onReturnCAPKLocation(String a0) {
		callback.onReturnCAPKLocation(a0);
	}

	protected void onReturnCaPublicKey(String a0) {
		// The CA public key text is delivered as an EMV report.
		callback.onReturnEmvReport(a0);
	}

	protected void onReturnCancelCheckCardResult(boolean a0) {
		callback.onReturnCancelCheckCardResult(a0);
	}

	protected void onReturnCheckCardResult(CheckCardResult a0, Hashtable<String,String> a1) {
		callback.onReturnCheckCardResult(a0, a1);
	}

	protected void onReturnDisableInputAmountResult(boolean a0) {
		callback.onReturnDisableInputAmountResult(a0);
	}

	protected void onReturnEmvCardBalance(boolean a0, String a1) {
		// Balance and card-data results both arrive through onReturnKeyValueResult.
		callback.onReturnKeyValueResult(a0, a1);
	}

	protected void onReturnEmvCardDataResult(boolean a0, String a1) {
		callback.onReturnKeyValueResult(a0, a1);
	}

	protected void onReturnEmvCardNumber(boolean a0, String a1) {
		// Only the card number text goes on; the success flag is dropped.
		callback.onReturnTerminalInfo(a1);
	}

	protected void onReturnEmvReport(String a0) {
		callback.onReturnEmvReport(a0);
	}

	protected void onReturnEmvReportList(Hashtable<String,String> a0) {
		callback.onReturnEmvReportList(a0);
	}

	protected void onReturnEnableInputAmountResult(boolean a0) {
		callback.onReturnEnableInputAmountResult(a0);
	}

	protected void onReturnEncryptDataResult(boolean a0, Hashtable<String,String> a1) {
		callback.onReturnEncryptDataResult(a0, a1);
	}

	protected void onReturnEncryptPinResult(boolean a0, Hashtable<String,String> a1) {
		callback.onReturnEncryptPinResult(a0, a1);
	}

	protected void onReturnKsn(Hashtable<String,String> a0) {
		callback.onReturnTlvData(a0);
	}

	protected void onReturnPhoneNumber(PhoneEntryResult a0, String a1) {
		callback.onReturnPhoneNumber(a0, a1);
	}

	protected void onReturnPinEntryResult(PinEntryResult a0, Hashtable<String,String> a1) {
		callback.onReturnPinEntryResult(a0, a1);
	}

	protected void onReturnPowerOffIccResult(boolean a0) {
		callback.onReturnPowerOffIccResult(a0);
	}

	protected void onReturnPowerOnIccResult(boolean a0, Hashtable<String,String> a1) {
		callback.onReturnPowerOnIccResult(a0, a1);
	}

	protected void onReturnPrintResult(PrintResult a0) {
		callback.onReturnPrintResult(a0);
	}

	protected void onReturnPublicKeyTable(Hashtable<Integer,String> a0) {
		// The public-key table travels through the batch-APDU callback.
		callback.onReturnViposBatchExchangeApduResult(a0);
	}

	protected void onReturnReadTerminalSettingResult(SettingStatus a0, String a1) {
		callback.onReturnReadTerminalSettingResult(a0, a1);
	}

	protected void onReturnReversalData(String a0) {
		callback.onReturnReversalData(a0);
	}

	protected void onReturnTransactionResult(TransactionResult a0) {
		callback.onReturnTransactionResult(a0);
	}

	protected void onReturnUpdateCAPKResult(boolean a0) {
		// A CAPK update result is delivered as a write-public-key result.
		callback.onReturnWritePublicKeyResult(a0);
	}

	protected void onReturnUpdateTerminalSettingResult(SettingStatus a0) {
		callback.onReturnUpdateTerminalSettingResult(a0);
	}

	protected void onWaitingForCard(CheckCardMode a0) {
		callback.onWaitingForCard(a0);
	}
}
