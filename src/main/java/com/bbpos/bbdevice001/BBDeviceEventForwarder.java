/*
 * Adapts BBDeviceController listener callbacks to a CalibrationListener given at construction.
 * Each event the owner has a counterpart for is passed straight on, and BBDeviceController enum
 * values are first converted through EnumMapper. Events with no counterpart have empty bodies, so
 * they stop here. The one routing decision is in onBTConnected, which sends BLE connections and
 * classic connections to different owner methods. The owner reference is the only state the class
 * holds.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Because the class implements the full listener interface, every callback must have a body. An
 * empty body means the event reaches nobody through this forwarder.
 */
class BBDeviceEventForwarder implements BBDeviceController.BBDeviceControllerListener {

	/**
	 * Receives all forwarded events and supplies the Context read in onBTConnected. It is never
	 * null-checked, so a null owner makes the first forwarded event throw NullPointerException.
	 */
	private CalibrationListener owner;
	
	/**
	 * Being protected, the constructor can only be called from this package or from subclasses.
	 */
	protected BBDeviceEventForwarder(CalibrationListener owner) {
		this.owner = owner;
	}

	/**
	 * The audio-jack callbacks from here through onAudioDeviceUnplugged have no owner counterpart
	 * and are ignored.
	 */
	@Override
	public void onAudioAutoConfigCompleted(boolean isSuccess, String paramString) {
	}

	@Override
	public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError error) {
	}

	@Override
	public void onAudioAutoConfigProgressUpdate(double progress) {
	}

	@Override
	public void onAudioDevicePlugged() {
	}

	@Override
	public void onAudioDeviceUnplugged() {
	}

	@Override
	public void onBTConnected(BluetoothDevice device) {
		// BluetoothDevice.getType and the BLE feature flag appeared in API 18, so the version
		// check has to come first to guard those calls. The feature check keeps hardware without
		// BLE on the plain classic path below.
		if(Build.VERSION.SDK_INT >= 18 && owner.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			if(device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC){
				owner.onBTConnected(device);
			}
			else if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE){
				// Only DEVICE_TYPE_LE is routed to onBleConnected, while DUAL and UNKNOWN are
				// treated like classic devices. A type value outside the four checked would reach
				// neither owner method.
				owner.onBleConnected(device);
			}
			else if(device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL){
				owner.onBTConnected(device);
			}
			else if(device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN){
				owner.onBTConnected(device);
			}
		}
		else{
			// Below API 18, or on a device without BLE, every connection is reported as classic,
			// whatever its real type.
			owner.onBTConnected(device);
		}
	}

	/**
	 * Disconnect and scan-state events are not passed to the owner.
	 */
	@Override
	public void onBTDisconnected() {
	}

	@Override
	public void onBTScanStopped() {
	}

	@Override
	public void onBTScanTimeout() {
	}

	@Override
	public void onDeviceHere(boolean paramBoolean) {
	}

	@Override
	public void onError(BBDeviceController.Error error, String message) {
		// EnumMapper translates the controller's Error into the owner's error code, and the
		// message text passes through unchanged.
		owner.onError(EnumMapper.toLegacyErrorCode(error),message);
	}

	@Override
	public void onNoAudioDeviceDetected() {
	}

	@Override
	public void onPowerDown() {
		owner.onPowerDown();
	}

	@Override
	public void onPowerButtonPressed() {
		owner.onPowerButtonPressed();
	}

	@Override
	public void onDeviceReset() {
		owner.onDeviceReset();
	}

	@Override
	public void onReturnAmountConfirmResult(boolean paramBoolean) {
		owner.onReturnAmountConfirmResult(paramBoolean);
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> paramHashtable) {
		owner.onReturnAmount(paramHashtable);
	}

	/**
	 * APDU and CAPK results are not forwarded, so the owner gets nothing back for these controller
	 * requests via this class.
	 */
	@Override
	public void onReturnApduResult(boolean paramBoolean, Hashtable<String, Object> paramHashtable) {
	}

	@Override
	public void onReturnBatchData(String paramString) {
		owner.onReturnBatchData(paramString);
	}

	@Override
	public void onReturnCAPKDetail(CAPK paramCAPK) {
	}

	@Override
	public void onReturnCAPKList(List<CAPK> paramList) {
	}

	@Override
	public void onReturnCAPKLocation(String paramString) {
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean paramBoolean) {
		owner.onReturnCancelCheckCardResult(paramBoolean);
	}

	@Override
	public void onReturnCheckCardResult(BBDeviceController.CheckCardResult paramCheckCardResult, Hashtable<String, String> paramHashtable) {
		// The result enum is converted, but the same Hashtable object is handed on without
		// copying, so changes the owner makes to it are visible to anything else holding it.
		owner.onReturnCheckCardResult(EnumMapper.toLegacyCheckCardResult(paramCheckCardResult), paramHashtable);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> paramHashtable) {
		owner.onReturnDeviceInfo(paramHashtable);
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean paramBoolean) {
		owner.onReturnDisableInputAmountResult(paramBoolean);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean paramBoolean, String paramString) {
		owner.onReturnEmvCardDataResult(paramBoolean, paramString);
	}

	@Override
	public void onReturnEmvCardNumber(boolean paramBoolean, String paramString) {
		owner.onReturnEmvCardNumber(paramBoolean, paramString);
	}

	@Override
	public void onReturnEmvReport(String paramString) {
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> paramHashtable) {
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean paramBoolean) {
		owner.onReturnEnableInputAmountResult(paramBoolean);
	}

	@Override
	public void onReturnEncryptDataResult(boolean paramBoolean, Hashtable<String, String> paramHashtable) {
		owner.onReturnEncryptDataResult(paramBoolean, paramHashtable);
	}

	@Override
	public void onReturnEncryptPinResult(boolean paramBoolean, Hashtable<String, String> paramHashtable) {
		owner.onReturnEncryptPinResult(paramBoolean, paramHashtable);
	}

	@Override
	public void onReturnInjectSessionKeyResult(boolean paramBoolean, Hashtable<String, String> paramHashtable) {
	}

	@Override
	public void onReturnNfcDataExchangeResult(boolean paramBoolean, Hashtable<String, String> paramHashtable) {
	}

	@Override
	public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult paramNfcDetectCardResult, Hashtable<String, Object> paramHashtable) {
	}

	@Override
	public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult paramPhoneEntryResult, String paramString) {
		// PhoneEntryResult, PinEntryResult, PrintResult and TransactionResult each go through
		// their own EnumMapper conversion before reaching the owner.
		owner.onReturnPhoneNumber(EnumMapper.toLegacyPhoneEntryResult(paramPhoneEntryResult), paramString);
	}

	@Override
	public void onReturnPinEntryResult(BBDeviceController.PinEntryResult paramPinEntryResult, Hashtable<String, String> paramHashtable) {
		owner.onReturnPinEntryResult(EnumMapper.toLegacyPinEntryResult(paramPinEntryResult), paramHashtable);
	}

	@Override
	public void onReturnPowerOffIccResult(boolean paramBoolean) {
	}

	@Override
	public void onReturnPowerOnIccResult(boolean paramBoolean, String paramString1, String paramString2, int paramInt) {
	}

	@Override
	public void onReturnPrintResult(BBDeviceController.PrintResult paramPrintResult) {
		owner.onReturnPrintResult(EnumMapper.toLegacyPrintResult(paramPrintResult));
	}

	@Override
	public void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus paramTerminalSettingStatus, String paramString) {
		// The read and update terminal-setting callbacks convert their status with the same
		// EnumMapper method, so both report through one set of values on the owner side.
		owner.onReturnReadTerminalSettingResult(EnumMapper.toLegacyTerminalSettingStatus(paramTerminalSettingStatus), paramString);
	}

	@Override
	public void onReturnReversalData(String tlvString) {
		owner.onReturnReversalData(tlvString);
	}

	@Override
	public void onReturnTransactionResult(BBDeviceController.TransactionResult paramTransactionResult) {
		owner.onReturnTransactionResult(EnumMapper.toLegacyTransactionResult(paramTransactionResult));
	}

	@Override
	public void onReturnUpdateCAPKResult(boolean paramBoolean) {
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus paramTerminalSettingStatus) {
		owner.onReturnUpdateTerminalSettingResult(EnumMapper.toLegacyTerminalSettingStatus(paramTerminalSettingStatus));
	}

	/**
	 * Serial, session and USB lifecycle events are dropped.
	 */
	@Override
	public void onSerialConnected() {
	}

	@Override
	public void onSerialDisconnected() {
	}

	@Override
	public void onSessionError(BBDeviceController.SessionError arg0, String arg1) {
	}

	@Override
	public void onSessionInitialized() {
	}

	@Override
	public void onUsbConnected() {
	}

	@Override
	public void onUsbDisconnected() {
	}

	@Override
	public void onWaitingForCard(BBDeviceController.CheckCardMode paramCheckCardMode) {
		owner.onWaitingForCard(EnumMapper.toLegacyCheckCardMode(paramCheckCardMode));
	}

	@Override
	public void onWaitingReprintOrPrintNext() {
	}

	@Override
	public void onBatteryLow(BBDeviceController.BatteryStatus arg0) {
		// BatteryStatus is converted into the owner's battery-level type.
		owner.onBatteryLow(EnumMapper.toLegacyBatteryLevel(arg0));
	}

	/**
	 * Bluetooth scan results and barcode-reader events are ignored.
	 */
	@Override
	public void onBTReturnScanResults(List<BluetoothDevice> paramList) {
	}

	@Override
	public void onReturnBarcode(String arg0) {
	}

	@Override
	public void onBarcodeReaderConnected() {
		
	}

	@Override
	public void onBarcodeReaderDisconnected() {
		
	}

	/**
	 * AID read and update results are not forwarded.
	 */
	@Override
	public void onReturnReadAIDResult(Hashtable<String, Object> arg0) {
		
	}

	@Override
	public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> arg0) {
		
	}
	
	
	@Override
	public void onRequestSetAmount() {
		owner.onRequestSetAmount();
	}
	
	@Override
	public void onRequestPrintData(int arg0, boolean arg1) {
		// The integer and flag are passed on exactly as the controller supplied them.
		owner.onRequestPrintData(arg0, arg1);
	}
	
	@Override
	public void onRequestPinEntry(BBDeviceController.PinEntrySource arg0) {
		// The PIN entry source is converted so the owner can tell where entry is expected.
		owner.onRequestPinEntry(EnumMapper.toLegacyPinEntrySource(arg0));
	}
	
	@Override
	public void onRequestOnlineProcess(String arg0) {
		owner.onRequestOnlineProcess(arg0);
	}
	
	@Override
	public void onRequestFinalConfirm() {
		owner.onRequestFinalConfirm();
	}
	
	@Override
	public void onRequestDisplayText(BBDeviceController.DisplayText arg0) {
		// DisplayText is translated into the owner's display message type.
		owner.onRequestDisplayText(EnumMapper.toLegacyDisplayMessage(arg0));
	}
	
	@Override
	public void onRequestClearDisplay() {
		owner.onRequestClearDisplay();
	}
	
	@Override
	public void onRequestSelectApplication(ArrayList<String> arg0) {
		// The second argument is always false from this path, and the application list object is
		// passed on as received.
		owner.onRequestSelectApplication(arg0, false);
	}
	
	@Override
	public void onRequestTerminalTime() {
		owner.onRequestTerminalTime();
	}
	
	@Override
	public void onPrintDataEnd() {
		owner.onPrintDataEnd();
	}
	
	@Override
	public void onPrintDataCancelled() {
		owner.onPrintDataCancelled();
	}
	
	/**
	 * Contactless display, tone and LED requests and account-selection results are ignored.
	 */
	@Override
	public void onRequestDisplayAsterisk(int paramInt) {
	}

	@Override
	public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone paramContactlessStatusTone) {
	}

	@Override
	public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus paramContactlessStatus) {
	}

	@Override
	public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult paramAccountSelectionResult, int paramInt) {
	}

	@Override
	public void onReturnDisableAccountSelectionResult(boolean paramBoolean) {
	}

	@Override
	public void onReturnEnableAccountSelectionResult(boolean paramBoolean) {
	}

	@Override
	public void onEnterStandbyMode() {
		owner.onEnterStandbyMode();
	}

	/**
	 * LED control, VAS, GPRS and Wi-Fi settings results are dropped.
	 */
	@Override
	public void onReturnControlLEDResult(boolean paramBoolean, String paramString) {

	}

	@Override
	public void onReturnVasResult(BBDeviceController.VASResult paramVASResult, Hashtable<String, Object> paramHashtable) {

	}

	@Override
	public void onReturnReadGprsSettingsResult(boolean arg0, Hashtable<String, Object> arg1) {
		
	}

	@Override
	public void onReturnReadWiFiSettingsResult(boolean arg0, Hashtable<String, Object> arg1) {
		
	}

	@Override
	public void onReturnUpdateGprsSettingsResult(boolean arg0, Hashtable<String, BBDeviceController.TerminalSettingStatus> arg1) {
		
	}

	@Override
	public void onReturnUpdateWiFiSettingsResult(boolean arg0, Hashtable<String, BBDeviceController.TerminalSettingStatus> arg1) {
		
	}
	
	/**
	 * The start-EMV request gets no response from this forwarder.
	 */
	@Override
	public void onRequestStartEmv() {
		
	}
}
