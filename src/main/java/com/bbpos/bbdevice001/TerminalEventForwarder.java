/*
 * Translates EmvCallback events from the codec layer into CalibrationListener calls, converting
 * codec enums through TypeConverter and reshaping some results into Hashtables or DeviceRecord
 * lists. A few requests are answered directly on the static CalibrationListener.emvController
 * instead of reaching the controller. Auto-config progress is smoothed using the shared static
 * CalibrationListener.lastProgress. The closed flag records an unplug event for other code in the
 * package to read.
 */
package com.bbpos.bbdevice001;

import com.bbpos.codec.Capk;
import com.bbpos.codec.EmvDefinitions;
import com.bbpos.codec.EmvDefinitions.AutoConfigError;
import com.bbpos.codec.EmvDefinitions.BatteryLevel;
import com.bbpos.codec.EmvDefinitions.CardStatus;
import com.bbpos.codec.EmvDefinitions.CheckCardMode;
import com.bbpos.codec.EmvDefinitions.DisplayMessage;
import com.bbpos.codec.EmvDefinitions.EmvCallback;
import com.bbpos.codec.EmvDefinitions.EmvResult;
import com.bbpos.codec.EmvDefinitions.ErrorState;
import com.bbpos.codec.EmvDefinitions.NfcDetectResult;
import com.bbpos.codec.EmvDefinitions.SessionError;
import com.bbpos.codec.EmvDefinitions.TerminalSettingStatus;
import com.bbpos.codec.EmvDefinitions.TransactionResult;
import com.bbpos.codec.EmvDefinitions.TransactionStatus;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Every EmvCallback method has a body here, and an empty one drops that event.
 */
class TerminalEventForwarder implements EmvCallback {

	/**
	 * Target of every forwarded event. It is never null-checked, so a null controller makes the
	 * first forwarded event throw NullPointerException.
	 */
	private CalibrationListener controller;
	/**
	 * Set to true only by onDeviceUnplugged. Nothing in this class sets it back to false, not even
	 * onDevicePlugged.
	 */
	protected boolean closed = false;

	protected TerminalEventForwarder(CalibrationListener controller) {
		this.controller = controller;
	}

	@Override
	public void onAutoConfigCompleted(boolean isOnline, String tlv) {
		controller.onAudioAutoConfigCompleted(isOnline, tlv);
	}

	@Override
	public void onAutoConfigError(AutoConfigError error) {
		// The codec AutoConfigError is mapped by TypeConverter.convertInterruptReason before
		// delivery.
		controller.onAudioAutoConfigError(TypeConverter.convertInterruptReason(error));
	}

	@Override
	public void onAutoConfigProgressUpdate(double percentage) {
		// a lower value than the last one only nudges the reported progress forward, staying below 100
		if (percentage < CalibrationListener.lastProgress) {
			// For example, with lastProgress at 40 and an incoming 30, lastProgress becomes 41 and
			// 41 is reported.
			CalibrationListener.lastProgress += 1;
			// Keeps the value below 100: with lastProgress at 99 and a lower input, it goes to 100
			// and is put back to 99.
			if (CalibrationListener.lastProgress >= 100)
				CalibrationListener.lastProgress -= 1;
			controller.onAudioAutoConfigProgressUpdate(CalibrationListener.lastProgress);
		} else {
			// Values at or above lastProgress are forwarded as received, and lastProgress is not
			// changed in this branch.
			controller.onAudioAutoConfigProgressUpdate(percentage);
		}

	}

	@Override
	public void onBatchDataDetected() {
	}

	@Override
	public void onBatteryLow(BatteryLevel level) {
		controller.onBatteryLow(TypeConverter.convertBatteryLevel(level));
	}

	@Override
	public void onDeviceHere(boolean plugged) {
		// The codec's device-presence flag is reported to the controller as a plugged state.
		controller.onDevicePlugged(plugged);
	}

	@Override
	public void onDeviceUnplugged() {
		closed = true;
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onError(ErrorState error, String description) {
		controller.onError(TypeConverter.convertError(error), description);
	}

	@Override
	public void onNoDeviceDetected() {
		controller.onNoDeviceDetected();
	}

	@Override
	public void onOnlineProcessDataDetected() {
	}

	@Override
	public void onPowerDown() {
		controller.onPowerDown();
	}

	@Override
	public void onRequestAdviceProcess(String sp1) {
	}

	@Override
	public void onRequestCheckServerConnectivity() {
		// Replies true at once through the static emvController without any check here. If that
		// field is null, this throws NullPointerException.
		CalibrationListener.emvController.sendServerConnectivity(true);
	}

	@Override
	public void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	@Override
	public void onRequestDisplayText(DisplayMessage msg) {
		controller.onRequestDisplayText(TypeConverter.convertDisplayMessage(msg));
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	@Override
	public void onRequestOnlineProcess(String paramString) {
		controller.onRequestOnlineProcess(paramString);
	}

	@Override
	public void onRequestPinEntry() {
		// The codec callback carries no source, so PHONE is always reported.
		controller.onRequestPinEntry(CalibrationListener.PinEntrySource.PHONE);
	}

	@Override
	public void onRequestReferProcess(String paramString) {
		// Every referral is answered APPROVED, and the passed string is not used.
		CalibrationListener.emvController.sendReferProcessResult(TransactionStatus.APPROVED);
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		controller.onRequestSelectApplication(appList, false);
	}

	@Override
	public void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	@Override
	public void onRequestTerminalTime() {
		controller.onRequestTerminalTime();
	}

	@Override
	public void onRequestVerifyId(String original) {
		controller.onRequestVerifyId(original);
	}

	@Override
	public void onReturnApduResult(boolean isOnline, String tlv, int tlvLen) {
		Hashtable<String, String> decodedData = new Hashtable<String, String>();
		// The tlv is stored under the key "" because Hashtable rejects null values, so a null tlv
		// throws NullPointerException here.
		decodedData.put("", tlv);
		// The length is stored as decimal text, so 12 becomes "12".
		decodedData.put("apduLength", tlvLen + "");
		controller.onReturnApduResult(isOnline, decodedData);
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isOnline, String tlv) {
		Hashtable<String, String> decodedData = new Hashtable<String, String>();
		// Unlike onReturnApduResult, no length entry is added here.
		decodedData.put("", tlv);
		controller.onReturnApduResult(isOnline, decodedData);
	}

	@Override
	public void onReturnBatchData(String paramString) {
		controller.onReturnBatchData(paramString);
	}

	@Override
	public void onReturnCapkDetail(Capk capk) {
		// A single Capk is converted to a DeviceRecord and delivered as the current application.
		controller.onCurrentApplication(TypeConverter.toDeviceRecord(capk));
	}

	@Override
	public void onReturnCapkList(List<Capk> capks) {
		// Converts each Capk in list order. An empty input forwards an empty list, and a null
		// input throws NullPointerException at size().
		List<DeviceRecord> capkList = new ArrayList<DeviceRecord>();
		for (int i = 0; i < capks.size(); i++) {
			capkList.add(TypeConverter.toDeviceRecord(capks.get(i)));
		}
		controller.onApplicationList(capkList);
	}

	@Override
	public void onReturnCapkLocation(String paramString) {
		controller.onReturnCAPKLocation(paramString);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		controller.onReturnCancelCheckCardResult(isSuccess);
	}

	@Override
	public void onReturnCheckCardResult(CardStatus status, Hashtable<String, String> decodeData) {
		controller.onReturnCheckCardResult(TypeConverter.convertCardDetection(status), decodeData);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceData) {
		controller.onReturnDeviceInfo(deviceData);
	}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String pinBlock) {
		controller.onReturnEmvCardBalance(isSuccess, pinBlock);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String encryptedCardInfo) {
		controller.onReturnEmvCardDataResult(isSuccess, encryptedCardInfo);
	}

	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String encryptedCardNumber) {
		controller.onReturnEmvCardNumber(isSuccess, encryptedCardNumber);
	}

	@Override
	public void onReturnEmvLoadLog(String[] emvTags) {

	}

	@Override
	public void onReturnEmvReport(String serialNumber) {
		controller.onReturnEmvReport(serialNumber);
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> statusData) {
		controller.onReturnEmvReportList(statusData);
	}

	@Override
	public void onReturnEmvTransactionLog(String[] emvTagsToExclude) {

	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
		controller.onReturnEncryptDataResult(isSuccess, encryptedData);
	}

	@Override
	public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData) {
		controller.onReturnEncryptPinResult(isSuccess, decodeData);
	}

	@Override
	public void onReturnKsn(Hashtable<String, String> keyValueData) {
		controller.onReturnKsn(keyValueData);
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		controller.onReturnPowerOffIccResult(isSuccess);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksnHexString, String atrHexString, int atrHexString_len) {
		Hashtable<String, String> decodeData = new Hashtable<String, String>();
		decodeData.put("", ksnHexString);
		decodeData.put("", atrHexString);
		// The ATR length is stored as decimal text under "atrLength".
		decodeData.put("atrLength", atrHexString_len + "");
		controller.onReturnPowerOnIccResult(isSuccess, decodeData);
	}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String terminalParameter) {
		// The read and update terminal-setting results share convertTagResult, so both report
		// through the same status values.
		controller.onReturnReadTerminalSettingResult(TypeConverter.convertTagResult(status), terminalParameter);
	}

	@Override
	public void onReturnReversalData(String terminalId) {
		controller.onReturnReversalData(terminalId);
	}

	@Override
	public void onReturnStartEmvResultWithKsn(EmvResult result, String message) {
	}

	@Override
	public void onReturnTransactionLog(String coreVersion) {

	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData) {
		// Only the converted result is forwarded. The decodeData table is not passed on.
		controller.onReturnTransactionResult(TypeConverter.convertTransactionResult(transactionResult));
	}

	@Override
	public void onReturnUpdateCapkResult(boolean isSuccess) {
		controller.onReturnUpdateCAPKResult(isSuccess);
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
		controller.onReturnUpdateTerminalSettingResult(TypeConverter.convertTagResult(status));
	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> publicKeyTable) {
		// The Integer-keyed table is handed on unchanged as the public key table.
		controller.onReturnPublicKeyTable(publicKeyTable);
	}

	@Override
	public void onReturnViposExchangeApduResult(String caPublicKey) {
		controller.onReturnCaPublicKey(caPublicKey);
	}

	@Override
	public void onUsbConnected() {
		
	}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
		// The codec CheckCardMode is converted by convertInputMode before delivery.
		controller.onWaitingForCard(TypeConverter.convertInputMode(checkCardMode));
	}

	@Override
	public void onUsbDisconnected() {

	}

	@Override
	public void onReversalDataDetected() {

	}

	/**
	 * NFC, session, VAS and AID events and the start-EMV request are ignored.
	 */
	@Override
	public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		
	}
	
	@Override
	public void onReturnNfcDetectCardResult(NfcDetectResult arg0, Hashtable<String, Object> arg1) {
		
	}
	
	@Override
	public void onSessionError(SessionError arg0, String arg1) {
		
	}
	
	@Override
	public void onReturnVasResult(EmvDefinitions.VasResult arg0, Hashtable<String, Object> arg1) {
		
	}
	
	@Override
	public void onSessionInitialized() {
		
	}
	
	@Override
	public void onReturnReadAidResult(Hashtable<String, Object> arg0) {
		
	}
	
	@Override
	public void onReturnUpdateAidResult(Hashtable<String, TerminalSettingStatus> arg0) {
		
	}
	
	@Override
	public void onPowerButtonPressed() {
		// Power button, reset and standby events pass through with no arguments.
		controller.onPowerButtonPressed();
	}
	
	@Override
	public void onDeviceReset() {
		controller.onDeviceReset();
	}
	
	@Override
	public void onEnterStandbyMode() {
		controller.onEnterStandbyMode();
	}
	
	@Override
	public void onRequestStartEmv() {
		
	}

}
