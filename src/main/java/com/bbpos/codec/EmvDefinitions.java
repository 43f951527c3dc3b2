package com.bbpos.codec;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EmvDefinitions {

	/**
	 * Static, so one value covers the whole process. It stays false until the first instance is
	 * built and is re-evaluated each time the constructor runs.
	 */
	protected static boolean otaAvailable = false;

	/**
	 * Every public method forwards to this controller. It is set once in the constructor and never
	 * replaced, so a new controller needs a new instance.
	 */
	protected EmvSwipeController deviceController;
	/**
	 * Process-wide singleton. It is created by getInstance and cleared by
	 * deleteEmvSwipeController.
	 */
	protected static EmvDefinitions instance;

	/**
	 * Protected, so callers outside the package or subclasses must go through getInstance. This
	 * keeps the single shared instance.
	 */
	protected EmvDefinitions(Context context, EmvCallback _callback) {

		deviceController = new EmvSwipeController(context, _callback);

		// The probe runs after the controller is built. If building the controller throws,
		// otaAvailable keeps its previous value.
		otaAvailable = isClassPresent("com.bbpos.bbdevice.ota.BBDeviceOTAController");

	}

	/**
	 * Reports whether a class can be loaded by name. Class.forName also initializes the class, so
	 * its static initializers run here. Only ClassNotFoundException maps to false. Linkage or
	 * initializer errors are not caught and reach the caller.
	 */
	protected static boolean isClassPresent(String fullyQualifiedClassName) {

		try {

			Class.forName(fullyQualifiedClassName);
			return true;// function succeeded and class was found

		} catch (ClassNotFoundException e) {

			return false;// function succeeded but class was not found

		} 

	}

	/**
	 * Returns the shared instance, creating it on the first call. On later calls the context is
	 * ignored and only the callback is swapped.
	 */
	public static EmvDefinitions getInstance(Context context, EmvCallback _callback) {

		DebugLog.writeToLogFile("[EmvSwipeController] [getInstance]");

		// The callback is checked on every call, before the instance check. A null callback is
		// rejected even when an instance already exists.
		if(_callback == null)
			throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");

		if(instance == null) {

			// The context is only required when a new instance is built. Once one exists, a null
			// context is accepted and the first context stays in use.
			if(context == null)
				throw new IllegalArgumentException("Context cannot be null");

			instance = new EmvDefinitions(context, _callback);

		} else {

			// This replaces a static field on EmvSwipeController rather than a field of this
			// instance. Results for any controller go to the most recently supplied callback from
			// now on.
			EmvSwipeController.callback = _callback;

		}

		return instance;
	}

	/**
	 * Send command to get device info.
	 */
	public void getDeviceInfo() {

		DebugLog.writeToLogFile("[EmvSwipeController] [getDeviceInfo]");

		deviceController.requestDeviceStatus();

	}

	/**
	 * Send command to get a list of CAPKs from device.
	 */
	public void getCapkList() {

		DebugLog.writeToLogFile("[EmvSwipeController] [getCAPKList]");

		deviceController.requestSessionInfo();

	}

	/**
	 * Send command to get detail of a CAPK from device.
	 * @param location location of the CAPK
	 */
	public void getCapkDetail(String location) {

		DebugLog.writeToLogFile("[EmvSwipeController] [getCAPKDetail] location : " +  location);

		deviceController.setCapkLocation(location);

	}

	/**
	 * Send command to device to find the location of the CAPK.
	 * @param capkData data identifying the CAPK
	 */
	public void findCapkLocation(Hashtable<String, String> capkData) {

		DebugLog.writeToLogFile("[EmvSwipeController] [findCAPKLocation] data : " +  capkData);

		deviceController.updateCapkIndex(capkData);

	}

	/**
	 * Send command to update CAPK to device.
	 * @param capk the CAPK
	 */
	public void updateCapk(Capk capk) {

		DebugLog.writeToLogFile("[EmvSwipeController] [updateCAPK] capk : " +  capk);

		deviceController.updateCapk(capk);

	}

	/**
	 * Send command to get a list of EMV transaction report from device.
	 */
	public void getEmvReportList() {

		DebugLog.writeToLogFile("[EmvSwipeController] [getEmvReportList]");

		deviceController.getEmvReportList();

	}

	/**
	 * Send command to get an EMV transaction report from device.
	 * @param applicationIndex index of the EMV transaction report
	 */
	public void getEmvReport(String applicationIndex) {

		DebugLog.writeToLogFile("[EmvSwipeController] [getEmvReport] applicationIndex : " +  applicationIndex);

		deviceController.requestEmvReport(applicationIndex);

	}

	/**
	 * Send command to set amount for an EMV transaction.
	 * @param amount the amount of the EMV transaction
	 * @param cashbackAmount the cash back amount of the EMV transaction
	 * @param currentCode the currency code of the EMV transaction
	 * @param transactionType the type of the EMV transaction
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currentCode, TransactionType transactionType) {

		DebugLog.writeToLogFile("[EmvSwipeController] [setAmount] amount : " + amount +
				", cashbackAmount : " + cashbackAmount + 
				", currencyCode : " + currentCode +
				", transactionType : " + transactionType);

		// The controller's boolean result is returned unchanged. This is the only command method
		// here besides the status queries that reports back synchronously.
		return deviceController.setAmount(amount, cashbackAmount, currentCode, transactionType);

	}

	/**
	 * Cancel setting the amount.
	 */
	public void cancelSetAmount() {

		DebugLog.writeToLogFile("[EmvSwipeController] [cancelSetAmount]");

		deviceController.cancelSetAmount();

	}

	/**
	 * Send command to wait for user to insert or swipe card.
	 */
	public void checkCard() {

		DebugLog.writeToLogFile("[EmvSwipeController] [checkCard]");

		deviceController.checkCard();

	}

	/**
	 * Send command to wait for a card, with options.
	 * @param data check card options
	 */
	public void checkCardWithData(Hashtable<String, Object> data) {

		DebugLog.writeToLogFile("[EmvSwipeController] [checkCard] data : " + data);

		deviceController.checkCardWithData(data);

	}

	/**
	 * Stop waiting user to insert or swipe card.
	 */
	public void cancelCheckCard() {

		DebugLog.writeToLogFile("[EmvSwipeController] [cancelCheckCard]");

		deviceController.cancelCheckCard();

	}

	/**
	 * Send command to encrypt a PIN.
	 * @param data PIN encryption data
	 */
	public void encryptPin(Hashtable<String, Object> data) {

		DebugLog.writeToLogFile("[EmvSwipeController] [encryptPin]");

		deviceController.encryptPin(data);

	}

	/**
	 * Send command to encrypt data.
	 * @param bytes the bytes to be encrypted by device
	 */
	public void encryptData(String bytes) {

		DebugLog.writeToLogFile("[EmvSwipeController] [encryptData]");

		deviceController.encryptData(bytes);

	}

	/**
	 * Send command to encrypt data with settings.
	 * @param options encryption settings
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> options) {

		DebugLog.writeToLogFile("[EmvSwipeController] [encryptDataWithSettings]");

		deviceController.encryptDataWithOptions(options);

	}

	/**
	 * Send command to start an EMV transaction.
	 * @param data EMV options
	 */
	public void startEmv(Hashtable<String, Object> data) {

		DebugLog.writeToLogFile("[EmvSwipeController] [startEmv] data : " + data);

		deviceController.startEmv(data);

	}

	/**
	 * Select the application to be used for the EMV transaction.
	 * @param index index of the application
	 */
	public void selectApplication(int index) {

		DebugLog.writeToLogFile("[EmvSwipeController] [selectApplication] index : " + index);

		deviceController.selectApplication(index);

	}

	/**
	 * Cancel the selection of application.
	 */
	public void cancelSelectApplication() {

		DebugLog.writeToLogFile("[EmvSwipeController] [cancelSelectApplication]");

		deviceController.cancelSelectApplication();

	}

	/**
	 * Send the PIN entry result.
	 * @param encryptedPinBlock hex string of PIN block
	 */
	public void sendPinEntryResult(String encryptedPinBlock) {

		// The PIN block is not written to the log, unlike the arguments of most other commands.
		DebugLog.writeToLogFile("[EmvSwipeController] [sendPinEntryResult]");

		deviceController.sendPinEntryResult(encryptedPinBlock);

	}

	/**
	 * Bypass the PIN entry.
	 */
	public void bypassPinEntry() {

		DebugLog.writeToLogFile("[EmvSwipeController] [bypassPinEntry]");

		deviceController.bypassPinEntry();

	}

	/**
	 * Cancel PIN entry
	 */
	public void cancelPinEntry() {

		DebugLog.writeToLogFile("[EmvSwipeController] [cancelPinEntry]");

		deviceController.cancelPinEntry();
	}

	/**
	 * Send server connectivity.
	 * @param isConnected whether the server is connected
	 */
	public void sendServerConnectivity(boolean isConnected) {

		DebugLog.writeToLogFile("[EmvSwipeController] [sendServerConnectivity] isConnected : " + isConnected);

		deviceController.sendServerConnectivity(isConnected);
	}

	/**
	 * Send TLV data for online EMV transaction.
	 * @param tlv TLV data in hex string
	 */
	public void sendOnlineProcessResult(String tlv) {

		DebugLog.writeToLogFile("[EmvSwipeController] [sendOnlineProcessResult] tlv : " + tlv);

		deviceController.sendOnlineProcessResult(tlv);
	}

	/**
	 * Send referral result.
	 * @param referralResult transaction result
	 */
	public void sendReferProcessResult(TransactionStatus referralResult) {

		DebugLog.writeToLogFile("[EmvSwipeController] [sendReferProcessResult] referralResult : " + referralResult);

		deviceController.sendReferProcessResult(referralResult);
	}

	/**
	 * Send terminal time.
	 * @param terminalTime terminal time
	 */
	public void sendTerminalTime(String terminalTime) {

		DebugLog.writeToLogFile("[EmvSwipeController] [sendTerminalTime] terminalTime : " + terminalTime);

		deviceController.sendTerminalTime(terminalTime);
	}

	/**
	 * Send final confirmation result.
	 * @param isConfirm whether the transaction is confirmed
	 */
	public void sendFinalConfirmResult(boolean isConfirm) {

		DebugLog.writeToLogFile("[EmvSwipeController] [sendFinalConfirmResult] isConfirmed : " + isConfirm);

		deviceController.sendFinalConfirmResult(isConfirm);
	}

	/**
	 * Send final confirmation result with TLV data.
	 * @param isConfirm whether the transaction is confirmed
	 * @param fallbackData TLV data
	 */
	public void sendFinalConfirmResultWithTlv(boolean isConfirm, String fallbackData) {
		
		DebugLog.writeToLogFile("[EmvSwipeController] [sendFinalConfirmResult] isConfirmed : " + isConfirm + ", tlv : " + fallbackData);
		
		deviceController.sendFinalConfirmResultWithTlv(isConfirm, fallbackData);
	}
	
	/**
	 * Send command to power on the smart card.
	 */
	public void powerOnIcc() {

		DebugLog.writeToLogFile("[EmvSwipeController] [powerOnIcc]");

		deviceController.requestEmvStatus();
	}

	/**
	 * Send command to power off the smart card.
	 */
	public void powerOffIcc() {

		DebugLog.writeToLogFile("[EmvSwipeController] [powerOffIcc]");

		deviceController.powerOffIcc();
	}

	/**
	 * Send APDU to icc.
	 * @param apdu command in hex data string
	 * @param apduLength length of the APDU
	 */
	public void sendApdu(String apdu, int apduLength) {

		DebugLog.writeToLogFile("[EmvSwipeController] [sendApdu] apdu : " + apdu + ", apduLength " + apduLength);

		deviceController.sendApdu(apdu, apduLength);
	}

	/**
	 * Send APDU to icc with PKCS7 padding.
	 * @param apdu command in hex data string
	 */
	public void sendApduWithPkcs7Padding(String apdu) {

		DebugLog.writeToLogFile("[EmvSwipeController] [sendApduWithPkcs7Padding] apdu : " + apdu);

		deviceController.sendApduWithPkcs7Padding(apdu);
	}

	/**
	 * Send a batch of APDUs to ICC.
	 * @param apdu hashtable of APDUs, key - Integer, value - APDUs (String[])
	 */
	public void viposBatchExchangeApdu(Hashtable<Integer, String[]> apdu) {

		DebugLog.writeToLogFile("[EmvSwipeController] [viposBatchExchangeApdu] apduCommands : " + apdu);

		deviceController.startBatchApduExchange(apdu);
	}

	/**
	 * Send command to get emv card data from device.
	 */
	public void getEmvCardData() {

		DebugLog.writeToLogFile("[EmvSwipeController] [getEmvCardData]");

		deviceController.requestEmvCardData();
	}

	/**
	 * Send command to get emv card number from device.
	 */
	public void getEmvCardNumber() {

		DebugLog.writeToLogFile("[EmvSwipeController] [getEmvCardNumber]");

		deviceController.requestEmvCardNumber();
	}

	/**
	 * Send command to start NFC detection.
	 * @param data detection options
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {

		DebugLog.writeToLogFile("[EmvSwipeController] [startNfcDetection] data : " + data);

		deviceController.startNfcDetection(data);
	}

	/**
	 * Send command to stop NFC detection.
	 * @param data detection options
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {

		DebugLog.writeToLogFile("[EmvSwipeController] [stopNfcDetection] data : " + data);

		deviceController.stopNfcDetection(data);
	}

	/**
	 * Exchange data with an NFC card.
	 * @param data exchange options
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {

		DebugLog.writeToLogFile("[EmvSwipeController] [nfcDataExchange] data : " + data);

		deviceController.nfcDataExchange(data);
	}

	/**
	 * Send command to get the KSN.
	 */
	public void getKsn() {

		DebugLog.writeToLogFile("[EmvSwipeController] [getKsn]");

		deviceController.getKsn();
	}

	/**
	 * Set Terminal Setting.
	 * @param tlv setting in TLV format
	 */
	public void updateTerminalSetting(String tlv) {

		DebugLog.writeToLogFile("[EmvSwipeController] [updateTerminalSetting] tlv : " + tlv);

		deviceController.updateTerminalSetting(tlv);
	}

	/**
	 * Read Terminal Setting.
	 * @param tag tag of the setting
	 */
	public void readTerminalSetting(String tag) {

		DebugLog.writeToLogFile("[EmvSwipeController] [readTerminalSetting] tag : " + tag);

		deviceController.readTerminalSetting(tag);
	}

	/**
	 * Check if a device is ready for communication.
	 * @return the device status of type boolean which will be true if the device is ready
	 */
	public boolean isDevicePresent() {

		DebugLog.writeToLogFile("[EmvSwipeController] [isDevicePresent]");

		// Answers synchronously from the controller. Compare isDeviceHere, which returns nothing.
		return deviceController.isDevicePlugged();
	}

	/**
	 * Ping the device.
	 */
	public void isDeviceHere() {

		DebugLog.writeToLogFile("[EmvSwipeController] [isDeviceHere]");

		// Returns nothing. Any reply from the device comes back through the registered callback
		// rather than as a return value.
		deviceController.checkDeviceHere();
	}

	/**
	 * Start auto configuration.
	 */
	public void startAutoConfig() {

		DebugLog.writeToLogFile("[EmvSwipeController] [startAutoConfig]");
		
		deviceController.startAutoConfig();
	}

	/**
	 * Cancel the ongoing auto configuration.
	 */
	public void cancelAutoConfig() {

		DebugLog.writeToLogFile("[EmvSwipeController] [cancelAutoConfig]");
		
		deviceController.stopAutoConfig();
	}

	/**
	 * Send auto configuration settings.
	 * @param settings configuration settings in string
	 */
	public void setAutoConfig(String settings) {

		DebugLog.writeToLogFile("[EmvSwipeController] [setAutoConfig] settings : " + settings);
		
		deviceController.setAutoConfig(settings);
	}

	/**
	 * Reset the configuration.
	 */
	public void resetConfig() {

		DebugLog.writeToLogFile("[EmvSwipeController] [resetConfig]");
		
		deviceController.resetAutoConfig();
	}

	/**
	 * Reset the session and stop audio.
	 */
	public void stopAudio() {

		DebugLog.writeToLogFile("[EmvSwipeController] [stopAudio]");

		// The session is reset before audio mode is shut down, so the reset is issued while audio
		// is still running. Because this calls the public resetSession, the log shows both the
		// stopAudio and the resetSession entries.
		resetSession();

		deviceController.shutdownAudioMode();

	}

	/**
	 * Start audio.
	 */
	public void startAudio() {

		DebugLog.writeToLogFile("[EmvSwipeController] [startAudio]");
		
		deviceController.startAudio();
	}

	/**
	 * Forwards the enabled flag to the controller as is. No other state in this class changes.
	 */
	public void setDetectDeviceChange(boolean enabled) {

		DebugLog.writeToLogFile("[EmvSwipeController] [setDetectDeviceChange]");
		
		deviceController.setHeadsetInserted(enabled);
	}

	/**
	 * Returns the controller's current answer on every call. Nothing is cached here.
	 */
	public boolean detectDeviceChange() {

		DebugLog.writeToLogFile("[EmvSwipeController] [detectDeviceChange]");
		
		return deviceController.isHeadsetInserted();
	}
	
	/**
	 * Release the controller and clear the instance.
	 */
	public void deleteEmvSwipeController() {

		DebugLog.writeToLogFile("[EmvSwipeController] [deleteEmvSwipeController]");
		
		// The controller is stopped before the singleton is cleared. Callers still holding this
		// object keep a reference to the stopped controller. The next getInstance builds a fresh
		// instance and then needs a non-null context again.
		deviceController.deleteDeviceController();

		// Only the static reference is cleared. The deviceController field of this object is left
		// as it is.
		instance = null;

	}

	/**
	 * Internal function.
	 */
	public void startAudioWithData(byte[] buffer) {

		// The buffer is not written to the log. Only the call itself is recorded.
		DebugLog.writeToLogFile("[EmvSwipeController] [internalFunction1]");

		deviceController.startAudioWithSessionKey(buffer);
	}

	/**
	 * Internal function.
	 */
	public void sendCustomCommand(String command) {

		DebugLog.writeToLogFile("[EmvSwipeController] [internalFunction2] arg0 : " + command);

		deviceController.sendCustomCommand(command);
	}

	/**
	 * Internal function.
	 */
	public void requestDeviceReset() {

		DebugLog.writeToLogFile("[EmvSwipeController] [internalFunction3]");

		deviceController.requestDeviceReset();
	}
	
	/**
	 * Initialize a session with the vendor token.
	 */
	public void initSession(String vendorToken) {
		
		// The vendor token is not written to the log. Only the call itself is recorded.
		DebugLog.writeToLogFile("[EmvSwipeController] [initSession]");
		
		deviceController.initSession(vendorToken);
	}
	
	/**
	 * Check whether the session is initialized.
	 */
	public boolean isSessionInitialized() {
		
		DebugLog.writeToLogFile("[EmvSwipeController] [isSessionInitialized]");
		
		// Returns the controller's status check directly. There is no separate session flag in
		// this class.
		return deviceController.isSessionInitialized();
	}
	
	/**
	 * Reset the session.
	 */
	public void resetSession() {
		
		DebugLog.writeToLogFile("[EmvSwipeController] [resetSession]");
		
		deviceController.resetSession();
	}

	protected enum NfcDataStatus {SUCCESS, NOT_YET_POWER_ON, NO_RESPONSE}

	/**
	 * Enum value of the mode of EMV transaction to perform.
	 */
	public enum EmvOption {
		/**
		 * start
		 */
		START,
		/**
		 * start with force online
		 */
		START_WITH_FORCE_ONLINE
	}

	/**
	 * Enum for result of EMV transaction.
	 */
	public enum EmvResult {
		/**
		 * EMV transaction is successful
		 */
		SUCCESS,
		/**
		 * EMV transaction failed
		 */
		FAIL
	}

	/**
	 * Enum of error state of device.
	 */
	public enum ErrorState {
		/**
		 * UNKNOWN.
		 */
		UNKNOWN,
		/**
		 * Command not available.
		 */
		CMD_NOT_AVAILABLE,
		/**
		 * Time out.
		 */
		TIMEOUT,
		/**
		 * Device was reset.
		 */
		DEVICE_RESET,
		/**
		 * Device was busy.
		 */
		DEVICE_BUSY,
		/**
		 * Input is out of range.
		 */
		INPUT_OUT_OF_RANGE,
		/**
		 * Input has invalid format.
		 */
		INPUT_INVALID_FORMAT,
		/**
		 * Input is zero values.
		 */
		INPUT_ZERO_VALUES,
		/**
		 * Input is invalid.
		 */
		INPUT_INVALID,
		/**
		 * Cashback is not supported under this device.
		 */
		CASHBACK_NOT_SUPPORTED,
		/**
		 * CRC error.
		 */
		CRC_ERROR,
		/**
		 * Communication error.
		 */
		COMM_ERROR,
		/**
		 * Volume warning not accepted.
		 */
		VOLUME_WARNING_NOT_ACCEPTED,
		/**
		 * Fail to start audio.
		 */
		FAIL_TO_START_AUDIO,
		/**
		 * Communication link uninitialized.
		 */
		COMM_LINK_UNINITIALIZED,
		/**
		 * Device does not support this function in current mode.
		 */
		INVALID_FUNCTION_IN_CURRENT_MODE,
		/**
		 * Device not found
		 */
		USB_DEVICE_NOT_FOUND,
		/**
		 * Device permission denied
		 */
		USB_DEVICE_PERMISSION_DENIED,
		/**
		 * Device USB not supported
		 */
		USB_NOT_SUPPORTED,
		/**
		 * Hardware not supported
		 */
		HARDWARE_NOT_SUPPORTED,
		/**
		 * Tamper error
		 */
		TAMPER,
		/**
		 * PCI error
		 */
		PCI_ERROR
	}


	/**
	 * Enum of check card modes.
	 */
	public enum CheckCardMode {
		/**
		 * Check card mode SWIPE.
		 */
		SWIPE,
		/**
		 * Check card mode INSERT.
		 */
		INSERT,
		/**
		 * Check card mode TAP.
		 */
		TAP,
		/**
		 * Check card mode SWIPE OR INSERT.
		 */
		SWIPE_OR_INSERT,
		/**
		 * Check card mode SWIPE OR TAP.
		 */
		SWIPE_OR_TAP,
		/**
		 * Check card mode INSERT OR TAP.
		 */
		INSERT_OR_TAP,
		/**
		 * Check card mode SWIPE OR INSERT OR TAP.
		 */
		SWIPE_OR_INSERT_OR_TAP,
		/**
		 * Check card mode MANUAL PAN ENTRY.
		 */
		MANUAL_PAN_ENTRY
	}

	/**
	 * Enum for status of card read.
	 */
	public enum CardStatus {
		/**
		 * Card status NONE.
		 */
		NONE,
		/**
		 * Card status INSERTED CARD.
		 */
		INSERTED_CARD,
		/**
		 * Card status NOT ICC.
		 */
		NOT_ICC,
		/**
		 * Card status BAD_SWIPE.
		 */
		BAD_SWIPE,
		/**
		 * Card status MCR.
		 */
		MCR,
		/**
		 * Card status MAG HEAD FAIL.
		 */
		MAG_HEAD_FAIL,
		/**
		 * Card status NO RESPONSE.
		 */
		NO_RESPONSE,
		/**
		 * Card status TRACK2 ONLY.
		 */
		TRACK2_ONLY,
		/**
		 * Card status NFC TRACK2.
		 */
		NFC_TRACK2,
		/**
		 * Card status USE ICC CARD.
		 */
		USE_ICC_CARD,
		/**
		 * Card status TAP CARD DETECTED.
		 */
		TAP_CARD_DETECTED,
		/**
		 * Card status MANUAL PAN ENTRY.
		 */
		MANUAL_PAN_ENTRY
	}

	/**
	 * Enum of transaction types.
	 */
	public enum TransactionType {
		/**
		 * Goods
		 */
		GOODS,
		/**
		 * Services
		 */
		SERVICES,
		/**
		 * Cashback
		 */
		CASHBACK,
		/**
		 * Inquiry
		 */
		INQUIRY,
		/**
		 * Transfer
		 */
		TRANSFER,
		/**
		 * Payment
		 */
		PAYMENT,
		/**
		 * Refund
		 */
		REFUND
	}

	/**
	 * Enum of possible EMV transaction result.
	 */
	public enum TransactionResult {
		/**
		 * transaction approved
		 */
		APPROVED,
		/**
		 * transaction terminated
		 */
		TERMINATED,
		/**
		 * transaction declined
		 */
		DECLINED,
		/**
		 * transaction canceled or timeout
		 */
		CANCELED_OR_TIMEOUT,
		/**
		 * transaction result CAPK FAIL
		 */
		CAPK_FAIL,
		/**
		 * transaction result NOT ICC
		 */
		NOT_ICC,
		/**
		 * transaction result CARD BLOCKED
		 */
		CARD_BLOCKED,
		/**
		 * transaction result DEVICE ERROR
		 */
		DEVICE_ERROR,
		/**
		 * transaction result CARD NOT SUPPORTED
		 */
		CARD_NOT_SUPPORTED,
		/**
		 * transaction result MISSING MANDATORY DATA
		 */
		MISSING_MANDATORY_DATA,
		/**
		 * transaction result NO EMV APPS
		 */
		NO_EMV_APPS,
		/**
		 * transaction result INVALID ICC DATA
		 */
		INVALID_ICC_DATA,
		/**
		 * transaction result CONDITION NOT SATISFIED
		 */
		CONDITION_NOT_SATISFIED,
		/**
		 * transaction result APPLICATION BLOCKED
		 */
		APPLICATION_BLOCKED,
		/**
		 * transaction result ICC CARD REMOVED
		 */
		ICC_CARD_REMOVED,
		/**
		 * transaction canceled
		 */
		CANCELED,
		/**
		 * transaction timeout
		 */
		TIMEOUT
	}

	/**
	 * Enum of status of transaction.
	 */
	public enum TransactionStatus {
		/**
		 * EMV transaction was approved
		 */
		APPROVED,
		/**
		 * EMV transaction was declined
		 */
		DECLINED
	}

	/**
	 * Enum of messages during EMV process.
	 */
	public enum DisplayMessage {
		/**
		 * amount
		 */
		AMOUNT,
		/**
		 * amount ok or not
		 */
		AMOUNT_OK_OR_NOT,
		/**
		 * approved
		 */
		APPROVED,
		/**
		 * call your bank
		 */
		CALL_YOUR_BANK,
		/**
		 * cancel or enter
		 */
		CANCEL_OR_ENTER,
		/**
		 * card error
		 */
		CARD_ERROR,
		/**
		 * declined
		 */
		DECLINED,
		/**
		 * enter amount
		 */
		ENTER_AMOUNT,
		/**
		 * enter PIN
		 */
		ENTER_PIN,
		/**
		 * incorrect PIN
		 */
		INCORRECT_PIN,
		/**
		 * insert card
		 */
		INSERT_CARD,
		/**
		 * not accepted
		 */
		NOT_ACCEPTED,
		/**
		 * PIN ok
		 */
		PIN_OK,
		/**
		 * please wait
		 */
		PLEASE_WAIT,
		/**
		 * processing error
		 */
		PROCESSING_ERROR,
		/**
		 * remove card
		 */
		REMOVE_CARD,
		/**
		 * use chip reader
		 */
		USE_CHIP_READER,
		/**
		 * use magnetic stripe
		 */
		USE_MAG_STRIPE,
		/**
		 * try again
		 */
		TRY_AGAIN,
		/**
		 * refer to your payment device
		 */
		REFER_TO_YOUR_PAYMENT_DEVICE,
		/**
		 * transaction terminated
		 */
		TRANSACTION_TERMINATED,
		/**
		 * try another interface
		 */
		TRY_ANOTHER_INTERFACE,
		/**
		 * online required
		 */
		ONLINE_REQUIRED,
		/**
		 * processing
		 */
		PROCESSING,
		/**
		 * welcome
		 */
		WELCOME,
		/**
		 * present only one card
		 */
		PRESENT_ONLY_ONE_CARD,
		/**
		 * CAPK loading failed
		 */
		CAPK_LOADING_FAILED,
		/**
		 * last PIN try
		 */
		LAST_PIN_TRY,
		/**
		 * insert or tap card
		 */
		INSERT_OR_TAP_CARD,
		/**
		 * select account
		 */
		SELECT_ACCOUNT,
		/**
		 * approved please sign
		 */
		APPROVED_PLEASE_SIGN,
		/**
		 * tap card again
		 */
		TAP_CARD_AGAIN,
		/**
		 * authorising
		 */
		AUTHORISING,
		/**
		 * insert, swipe, or try an other card
		 */
		INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
		/**
		 * insert or swipe card
		 */
		INSERT_OR_SWIPE_CARD,
		/**
		 * multiple cards detected
		 */
		MULTIPLE_CARDS_DETECTED,
		/**
		 * timeout
		 */
		TIMEOUT,
		/**
		 * application expired
		 */
		APPLICATION_EXPIRED,
		/**
		 * final confirm
		 */
		FINAL_CONFIRM,
		/**
		 * thank you
		 */
		SHOW_THANK_YOU,
		/**
		 * PIN try limited exceeded
		 */
		PIN_TRY_LIMIT_EXCEEDED,
		/**
		 * Not EMV card
		 */
		NOT_ICC_CARD,
		/**
		 * Card inserted
		 */
		CARD_INSERTED,
		/**
		 * Card removed
		 */
		CARD_REMOVED,
		/**
		 * no EMV apps
		 */
		NO_EMV_APPS,
	}

	/**
	 * Enum of battery level of device.
	 */
	public enum BatteryLevel {
		/**
		 * Battery level is low.
		 */
		LOW,
		/**
		 * Battery level is critically low.
		 */
		CRITICALLY_LOW
	}

	/**
	 * Enum of status of terminal setting operations.
	 */
	public enum TerminalSettingStatus {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		BOOTLOADER_NOT_SUPPORT,
		TAG_NOT_ALLOWED_TO_ACCESS,
		USER_DEFINED_DATA_NOT_ENALBLED,
		TAG_NOT_WRITTEN_CORRECTLY,
		INVALID_VALUE
	}

	/**
	 * Enum of reason if auto configuration failed.
	 */
	public enum AutoConfigError {
		/**
		 * The device is not supported by the phone
		 */
		PHONE_NOT_SUPPORTED,
		/**
		 * The communication is interrupted
		 */
		INTERRUPTED
	}

	/**
	 * Enum of possible key source used.
	 */
	public enum KeySource {
		/**
		 * By device 16 bytes random number.
		 */
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		/**
		 * By device 8 bytes random number.
		 */
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		/**
		 * Both source of key.
		 */
		BOTH,
		/**
		 * By server 16 bytes working key.
		 */
		BY_SERVER_16_BYTES_WORKING_KEY,
		/**
		 * By server 8 bytes working key.
		 */
		BY_SERVER_8_BYTES_WORKING_KEY,
		/**
		 * Stored in device 16 bytes key.
		 */
		STORED_IN_DEVICE_16_BYTES_KEY
	}

	/**
	 * Enum of possible key usage
	 */
	public enum KeyUsage {
		/**
		 * TEK.
		 */
		TEK,
		/**
		 * TAK.
		 */
		TAK,
		/**
		 * TPK.
		 */
		TPK
	}

	/**
	 * Enum of encryption method used.
	 */
	public enum EncryptionMethod {
		/**
		 * TDES in ECB mode.
		 */
		TDES_ECB,
		/**
		 * TDES in CBC mode.
		 */
		TDES_CBC,
		/**
		 * AES in ECB mode.
		 */
		AES_ECB,
		/**
		 * AES in CBC mode.
		 */
		AES_CBC,
		/**
		 * MAC algorithm as specified by ANSI-X9.9.
		 */
		MAC_ANSI_X9_9,
		/**
		 * MAC algorithm as specified by ANSI-X9.19.
		 */
		MAC_ANSI_X9_19,
		/**
		 * MAC algorithm 1.
		 */
		MAC_METHOD_1,
		/**
		 * MAC algorithm 2.
		 */
		MAC_METHOD_2
	}

	/**
	 * Enum of data padding methods.
	 */
	public enum PaddingMethod {
		/**
		 * Data padding mode ZERO PADDING.
		 */
		ZERO_PADDING,
		/**
		 * Data padding mode PKCS7.
		 */
		PKCS7
	}

	/**
	 * Enum of mode device controller.
	 */
	public enum ControllerMode {
		/**
		 * Controller has no mode.
		 */
		NONE,
		/**
		 * Controller is in audio mode.
		 */
		AUDIO,
		/**
		 * Controller is in USB mode.
		 */
		USB
	}

	/**
	 * States delivered through onCardDetectionStateChanged together with a data table.
	 */
	public enum NfcDetectResult {
		/**
		 * Waiting for card to be presented.
		 */
		WAITING_FOR_CARD,
		/**
		 * Card is detected.
		 */
		CARD_DETECTED,
		/**
		 * Waiting for card removal.
		 */
		WAITING_CARD_REMOVAL,
		/**
		 * Card was removed.
		 */
		CARD_REMOVED,
		/**
		 * Card detection timed out.
		 */
		TIMEOUT,
		/**
		 * Card was not supported.
		 */
		CARD_NOT_SUPPORTED,
		/**
		 * Multiple card detected.
		 */
		MULTIPLE_CARD_DETECTED
	}

	/**
	 * Enum of NDEF read modes.
	 */
	public enum NdefReadMode {
		/**
		 * Read NDEF first message.
		 */
		READ_1ST,
		/**
		 * Read NDEF next message.
		 */
		READ_NEXT
	}

	/**
	 * Reasons delivered through onSessionErrorReceived together with a description string.
	 */
	public enum SessionError {
		/**
		 * Firmware not support.
		 */
		FIRMWARE_NOT_SUPPORTED,
		/**
		 * Invalid session status.
		 */
		INVALID_SESSION,
		/**
		 * Invalid vendor token.
		 */
		INVALID_VENDOR_TOKEN,
		/**
		 * Session not initialized.
		 */
		SESSION_NOT_INITIALIZED
	}

	public enum VasTerminalMode {
		/**
		 * Vas supported.
		 */
		VAS,
		/**
		 * Vas and Payment supported.
		 */
		DUAL,
		/**
		 * Single mode.
		 */
		SINGLE,
		/**
		 * Payment supported.
		 */
		PAYMENT
	}

	/**
	 * Outcomes delivered through onVasResultReceived together with a data table.
	 */
	public enum VasResult {
		/**
		 * Vas data successfully retrieved.
		 */
		SUCCESS,
		/**
		 * Vas data was not found.
		 */
		VAS_DATA_NOT_FOUND,
		/**
		 * Vas data was not activated.
		 */
		VAS_DATA_NOT_ACTIVATED,
		/**
		 * User intervention required.
		 */
		USER_INTERVENTION_REQUIRED,
		/**
		 * Incorrect command data.
		 */
		INCORRECT_COMMAND_DATA,
		/**
		 * Unsupported app version.
		 */
		UNSUPPORTED_APP_VERSION,
		NON_VAS_CARD_DETECTED
	}

	/**
	 * Interface for merchant app to get response from device.
	 */
	public interface EmvCallback {
		void onAutoConfigCompleted(boolean isOnline, String tlv);
		void onAutoConfigError(AutoConfigError error);
		void onAutoConfigProgressUpdate(double percentage);
		void onBatchDataDetected();
		void onBatteryLow(BatteryLevel level);
		void onDeviceHere(boolean plugged);
		void onDeviceUnplugged();
		void onDevicePlugged();
		void onError(ErrorState error, String description);
		void onNoDeviceDetected();
		void onOnlineProcessDataDetected();
		void onPowerDown();
		void onRequestAdviceProcess(String sp1);
		void onRequestCheckServerConnectivity();
		void onRequestClearDisplay();
		void onRequestDisplayText(DisplayMessage msg);
		void onRequestFinalConfirm();
		void onRequestOnlineProcess(String paramString);
		void onRequestPinEntry();
		void onRequestReferProcess(String paramString);
		void onRequestSelectApplication(ArrayList<String> appList);
		void onRequestSetAmount();
		void onRequestTerminalTime();
		void onRequestVerifyId(String original);
		void onReturnApduResult(boolean isOnline, String tlv, int tlvLen);
		void onReturnApduResultWithPkcs7Padding(boolean isOnline, String tlv);
		void onReturnBatchData(String paramString);
		void onReturnCapkDetail(Capk capk);
		void onReturnCapkList(List<Capk> capks);
		void onReturnCapkLocation(String paramString);
		void onReturnCancelCheckCardResult(boolean isSuccess);
		void onReturnCheckCardResult(CardStatus status, Hashtable<String, String> decodeData);
		void onReturnDeviceInfo(Hashtable<String, String> deviceData);
		void onReturnEmvCardBalance(boolean isSuccess, String pinBlock);
		void onReturnEmvCardDataResult(boolean isSuccess, String encryptedCardInfo);
		void onReturnEmvCardNumber(boolean isSuccess, String encryptedCardNumber);
		void onReturnEmvLoadLog(String[] emvTags);
		void onReturnEmvReport(String serialNumber);
		void onReturnEmvReportList(Hashtable<String, String> statusData);
		void onReturnEmvTransactionLog(String[] emvTagsToExclude);
		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData);
		void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData);
		void onReturnKsn(Hashtable<String, String> keyValueData);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void onReturnPowerOnIccResult(boolean isSuccess, String ksnHexString, String atrHexString, int atrHexString_len);
		void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String terminalParameter);
		void onReturnReversalData(String terminalId);
		void onReturnStartEmvResultWithKsn(EmvResult result, String message);
		void onReturnTransactionLog(String coreVersion);
		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData);
		void onReturnUpdateCapkResult(boolean isSuccess);
		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> publicKeyTable);
		void onReturnViposExchangeApduResult(String caPublicKey);
		void onUsbConnected();
		void onWaitingForCard(CheckCardMode checkCardMode);
		void onUsbDisconnected();
		void onReversalDataDetected();
		void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);
		void onReturnNfcDetectCardResult(NfcDetectResult arg0, Hashtable<String, Object> arg1);
		void onSessionError(SessionError arg0, String arg1);
		void onReturnVasResult(EmvDefinitions.VasResult arg0, Hashtable<String, Object> arg1);
		void onSessionInitialized();
		void onReturnReadAidResult(Hashtable<String, Object> arg0);
		void onReturnUpdateAidResult(Hashtable<String, TerminalSettingStatus> arg0);
		void onPowerButtonPressed();
		void onDeviceReset();
		void onEnterStandbyMode();
		void onRequestStartEmv();
	}

}
