/*
 * Implements the codec controller's SwipeListener by forwarding every event to the
 * BBDeviceController given at construction, one controller call per event and no other state kept.
 * Codec enums and CAPK records pass through EnumConverter into the controller's types, while
 * strings, tables and lists pass on as they arrive. Three events (KSN, start-EMV result,
 * transaction log) are dropped, and several arrive under a codec name that differs from the
 * controller method that reports them.
 */
package com.bbpos.bbdevice;

import com.bbpos.codec.Capk;
import com.bbpos.codec.EmvDefinitions;
import com.bbpos.codec.EmvSwipeController2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Relays the callbacks of the codec controller (an audio-jack reader) to BBDeviceController,
 * turning the codec's enums and CAPK records into the controller's own types with EnumConverter.
 */
class PacketProcessor implements EmvSwipeController2.SwipeListener {

	/**
	 * The only state; every callback dereferences it, so a null controller makes the first event
	 * throw.
	 */
	protected BBDeviceController controller;

	protected PacketProcessor(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
		controller.notifyAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
	}

	@Override
	public void onAutoConfigError(EmvDefinitions.AutoConfigError error) {
		controller.notifyAudioAutoConfigError(EnumConverter.toPublicAudioAutoConfigError(error));
	}

	@Override
	public void onAutoConfigProgressUpdate(double percentage) {
		controller.notifyAudioAutoConfigProgressUpdate(percentage);
	}

	@Override
	public void onBatchDataDetected() {
		controller.notifyBatchDataDetected();
	}

	@Override
	public void onBatteryLow(EmvDefinitions.BatteryLevel level) {
		controller.notifyBatteryLow(EnumConverter.toPublicBatteryStatus(level));
	}

	@Override
	public void onDeviceHere(boolean isHere) {
		controller.notifyDeviceHere(isHere);
	}

	@Override
	public void onDeviceUnplugged() {
		controller.notifyAudioDeviceUnplugged();
	}

	@Override
	public void onDevicePlugged() {
		controller.notifyAudioDevicePlugged();
	}

	@Override
	public void onError(EmvDefinitions.ErrorState error, String description) {
		controller.notifyError(EnumConverter.toPublicError(error), description);
	}

	@Override
	public void onNoDeviceDetected() {
		controller.notifyNoAudioDeviceDetected();
	}

	@Override
	public void onOnlineProcessDataDetected() {
		controller.notifyOnlineProcessDataDetected();
	}

	@Override
	public void onPowerDown() {
		controller.notifyPowerDown();
	}

	@Override
	public void onRequestAdviceProcess(String resultTable) {
		controller.notifyRequestAdviceProcess(resultTable);
	}

	@Override
	public void onRequestCheckServerConnectivity() {
		controller.notifyRequestCheckServerConnectivity();
	}

	@Override
	public void onRequestClearDisplay() {
		controller.notifyRequestClearDisplay();
	}

	@Override
	public void onRequestDisplayText(EmvDefinitions.DisplayMessage message) {
		controller.notifyRequestDisplayText(EnumConverter.toPublicDisplayText(message));
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.notifyRequestFinalConfirm();
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
		controller.notifyRequestOnlineProcess(tlv);
	}

	@Override
	public void onRequestPinEntry() {
		controller.notifyRequestPinEntry();
	}

	@Override
	public void onRequestReferProcess(String pan) {
		controller.notifyRequestReferProcess(pan);
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		controller.notifyRequestSelectApplication(appList);
	}

	@Override
	public void onRequestSetAmount() {
		controller.notifyRequestSetAmount();
	}

	@Override
	public void onRequestTerminalTime() {
		controller.notifyRequestTerminalTime();
	}

	@Override
	public void onRequestVerifyId(String tlv) {
		controller.notifyRequestVerifyId(tlv);
	}

	/**
	 * The length travels as an Integer next to the apdu, as the core's results do.
	 */
	@Override
	public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// Hashtable.put throws on a null value, so a null apdu is stored as "" and the listener
		// sees an empty apdu rather than a missing key.
		data.put("apdu", apdu == null ? "" : apdu);
		data.put("apduLength", apduLength);
		controller.notifyApduResult(isSuccess, data);
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
		// Same controller call as the plain APDU result but with no "apduLength" key, so the
		// listener cannot count on that key being present.
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("apdu", apdu == null ? "" : apdu);
		controller.notifyApduResult(isSuccess, data);
	}

	@Override
	public void onReturnBatchData(String tlv) {
		// Batch data, the cancel-check-card result, device info, reversal data, the transaction
		// result and USB connect and disconnect go to the controller's separate entry points
		// ending in 2 or named on..., not to its notify methods; payloads are unchanged apart from
		// the enum mapping.
		controller.onReturnBatchData2(tlv);
	}

	@Override
	public void onReturnCapkDetail(Capk capk) {
		// A single CAPK takes the same EnumConverter.toCapk path as each entry of the list below.
		controller.notifyCapkDetail(EnumConverter.toCapk(capk));
	}

	@Override
	public void onReturnCapkList(List<Capk> capks) {
		// Builds a new list in the codec's order, converting each record; a null list from the
		// codec would make the for-each throw.
		List<CAPK> capkList = new ArrayList<CAPK>();
		for (Capk capk : capks) {
			capkList.add(EnumConverter.toCapk(capk));
		}
		controller.notifyCapkList(capkList);
	}

	@Override
	public void onReturnCapkLocation(String location) {
		controller.notifyCapkLocation(location);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		controller.onReturnCancelCheckCardResult2(isSuccess);
	}

	@Override
	public void onReturnCheckCardResult(EmvDefinitions.CardStatus status, Hashtable<String, String> decodeData) {
		// Only the status is mapped; the decoded card fields go on in the codec's own table.
		controller.onReturnCheckCardResultData(EnumConverter.toPublicCheckCardResult(status), decodeData);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
		controller.onReturnDeviceInfo2(deviceInfo);
	}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
		// Balance, card data and card number are relayed as a success flag plus the codec's text,
		// with nothing parsed here.
		controller.onReturnEmvCardBalance(isSuccess, tlv);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		controller.notifyEmvCardDataResult(isSuccess, tlv);
	}

	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
		controller.notifyEmvCardNumber(isSuccess, cardNumber);
	}

	@Override
	public void onReturnEmvLoadLog(String[] loadLogs) {
		controller.onReturnEmvLoadLog(loadLogs);
	}

	@Override
	public void onReturnEmvReport(String tlv) {
		controller.notifyEmvReport(tlv);
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> data) {
		controller.notifyEmvReportList(data);
	}

	@Override
	public void onReturnEmvTransactionLog(String[] transactionLogs) {
		controller.onReturnEmvTransactionLog(transactionLogs);
	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
		controller.notifyEncryptDataResult(isSuccess, data);
	}

	@Override
	public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
		controller.onReturnEncryptPinResult(isSuccess, data);
	}

	@Override
	public void onReturnKsn(Hashtable<String, String> ksn) {
		// relayed nowhere: the public listener has no KSN callback
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		controller.notifyPowerOffIccResult(isSuccess);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		controller.notifyPowerOnIccResult(isSuccess, ksn, atr, atrLength);
	}

	@Override
	public void onReturnReadTerminalSettingResult(EmvDefinitions.TerminalSettingStatus status, String value) {
		controller.notifyReadTerminalSettingResult(EnumConverter.toPublicTerminalSettingStatus(status), value);
	}

	@Override
	public void onReturnReversalData(String tlv) {
		controller.onReturnReversalData2(tlv);
	}

	@Override
	public void onReturnStartEmvResultWithKsn(EmvDefinitions.EmvResult result, String ksn) {
		// relayed nowhere: the public listener has no start-EMV result
	}

	@Override
	public void onReturnTransactionLog(String tlv) {
		// relayed nowhere: the public listener has no transaction-log callback
	}

	@Override
	public void onReturnTransactionResult(EmvDefinitions.TransactionResult result, Hashtable<String, String> data) {
		controller.onReturnTransactionResult2(EnumConverter.toPublicTransactionResult(result), data);
	}

	@Override
	public void onReturnUpdateCapkResult(boolean isSuccess) {
		controller.notifyUpdateCapkResult(isSuccess);
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(EmvDefinitions.TerminalSettingStatus status) {
		controller.notifyUpdateTerminalSettingResult(EnumConverter.toPublicTerminalSettingStatus(status));
	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
		controller.notifyViposBatchExchangeApduResult(data);
	}

	@Override
	public void onReturnViposExchangeApduResult(String apdu) {
		controller.notifyViposExchangeApduResult(apdu);
	}

	@Override
	public void onUsbConnected() {
		controller.onUsbConnected2();
	}

	@Override
	public void onWaitingForCard(EmvDefinitions.CheckCardMode checkCardMode) {
		controller.notifyWaitingForCard(EnumConverter.toPublicCheckCardMode(checkCardMode));
	}

	@Override
	public void onUsbDisconnected() {
		controller.onUsbDisconnected2();
	}

	@Override
	public void onReversalDataDetected() {
		controller.notifyReversalDataDetected();
	}

	@Override
	public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		// NFC data exchange passes its string table unchanged; the detect result below maps only
		// its status enum.
		controller.notifyReturnNfcDataExchangeResult(isSuccess, data);
	}

	@Override
	public void onReturnNfcDetectCardResult(EmvDefinitions.NfcDetectResult result, Hashtable<String, Object> data) {
		controller.notifyReturnNfcDetectCardResult(EnumConverter.toPublicNfcDetectCardResult(result), data);
	}

	@Override
	public void onSessionError(EmvDefinitions.SessionError error, String message) {
		controller.notifySessionError(EnumConverter.toPublicSessionError(error), message);
	}

	@Override
	public void onReturnVasResult(EmvDefinitions.VasResult result, Hashtable<String, Object> data) {
		controller.onReturnVasResult(EnumConverter.toPublicVasResult(result), data);
	}

	@Override
	public void onSessionInitialized() {
		controller.notifySessionInitialized();
	}

	@Override
	public void onReturnReadAidResult(Hashtable<String, Object> data) {
		controller.notifyReadAidResult(data);
	}

	@Override
	public void onReturnUpdateAidResult(Hashtable<String, EmvDefinitions.TerminalSettingStatus> data) {
		controller.notifyUpdateAidResult(EnumConverter.toPublicTerminalSettingStatusTable(data));
	}

	@Override
	public void onPowerButtonPressed() {
		controller.notifyPowerButtonPressed();
	}

	@Override
	public void onDeviceReset() {
		controller.notifyDeviceReset();
	}

	@Override
	public void onEnterStandbyMode() {
		controller.notifyEnterStandbyMode();
	}

	@Override
	public void onRequestStartEmv() {
		controller.notifyRequestStartEmv();
	}

	@Override
	public void onEmvDataReceived(boolean isSuccess, Hashtable<String, String> data) {
		// From here the codec's EMV-named events carry key results: data received is reported as
		// the master-key injection result, the transaction result as the key-exchange result and
		// the status as the integrity-check result, each payload unchanged.
		controller.notifyInjectMasterKeyResult(isSuccess, data);
	}

	@Override
	public void onEmvTransactionResult(boolean isSuccess, Hashtable<String, String> data) {
		controller.notifyKeyExchangeResult(isSuccess, data);
	}

	@Override
	public void onEmvStatus(boolean isSuccess) {
		controller.notifyIntegrityCheckResult(isSuccess);
	}
}
