/*
 * Relays events from the card reader controller's listener interface to one PaymentEventHandler.
 * Where an event carries a controller enum, EnumSwitchMaps translates it into the handler's own
 * type before the handler is called. Each forwarded callback becomes exactly one handler call.
 * Callbacks with empty bodies, such as audio, USB, serial, scan, CAPK, NFC, GPRS and WiFi events,
 * are silently dropped. The only decision made here is whether a newly connected Bluetooth device
 * gets a classic or a low-energy connection. The owner is given once to the constructor and shared
 * by every callback.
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
 * This is an internal class for handling BBPOS device callback to the actual event-handler object.
 */
final class DeviceCallbackAdapter implements
        BBDeviceController.BBDeviceControllerListener {
    /**
     * Assigned only in the constructor; every forwarding callback dereferences it, so a null owner
     * fails with a NullPointerException at the first forwarded event rather than at construction.
     */
    private PaymentEventHandler owner;

    /**
     * The adapter keeps the handler reference it is given, so events are delivered to that same
     * handler instance.
     */
    protected DeviceCallbackAdapter(PaymentEventHandler owner){
        this.owner = owner;
    }

    @Override
    public final void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        // The controller's check-card mode is converted before the handler sees it, so the handler
        // stores a card entry mode of its own type rather than the controller's enum.
        owner.setCardEntryMode(EnumSwitchMaps.toCardEntryMode(checkCardMode));
    }

    @Override
    public final void onWaitingReprintOrPrintNext() {
    }

    @Override
    public final void onBTReturnScanResults(List<BluetoothDevice> foundDevices) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onBTConnected(BluetoothDevice bluetoothDevice) {
        // BluetoothDevice.getType exists from API 18 (JELLY_BEAN_MR2) onward, and the device must
        // also report the Bluetooth LE system feature; if either check fails, the device is
        // connected as classic Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && owner.context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The numbers match Android's BluetoothDevice type constants: 1 is classic, 2 is LE
            // only, 3 is dual mode and 0 is unknown. Any other value matches no branch, and no
            // connection is attempted.
            if (bluetoothDevice.getType() == 1) {
                owner.connectBluetoothDevice(bluetoothDevice);
            } else if (bluetoothDevice.getType() == 2) {
                // Only an LE-only device takes the low-energy connection path. For example, a
                // reader reporting type 2 on API 21 with LE support reaches
                // connectBluetoothLeDevice.
                owner.connectBluetoothLeDevice(bluetoothDevice);
            } else if (bluetoothDevice.getType() == 3) {
                // Dual-mode devices support both transports, and the classic path is chosen for
                // them.
                owner.connectBluetoothDevice(bluetoothDevice);
            } else if (bluetoothDevice.getType() == 0) {
                // unknown device type, fall back to classic bluetooth
                owner.connectBluetoothDevice(bluetoothDevice);
            }
        } else {
            // On older platforms getType cannot be called, so every device connects through the
            // classic path.
            owner.connectBluetoothDevice(bluetoothDevice);
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onBTDisconnected() {
    }

    /**
     * Indicate BT scan stopped.
     */
    @Override
    public final void onBTScanStopped() {
    }

    /**
     * Scanning for bluetooth devices timeout.
     */
    @Override
    public final void onBTScanTimeout() {
    }

    @Override
    public final void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        // The result enum is mapped, but the decoded card data table is passed to the handler
        // unchanged.
        owner.handleCheckCardResult(EnumSwitchMaps.toCardCheckResult(checkCardResult),decodeData);
    }
    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        owner.handleCancelCheckCardResult(isSuccess);
    }
    @Override
    public final void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable) {
        owner.handleDeviceInfo(deviceInfoTable);
    }
    @Override
    public final void onReturnTransactionResult(BBDeviceController.TransactionResult transResult) {
        // The controller's transaction result is translated into the handler's outcome type before
        // delivery.
        owner.handleTransactionOutcome(EnumSwitchMaps.toTransactionOutcome(transResult));
    }
    @Override
    public final void onReturnBatchData(String tlv) {
        owner.handleBatchData(tlv);
    }
    @Override
    public final void onReturnReversalData(String tlv) {
        owner.handleReversalData(tlv);
    }
    @Override
    public final void onReturnAmountConfirmResult(boolean isSuccess) {
        owner.handleAmountConfirm(isSuccess);
    }
    @Override
    public final void onReturnPinEntryResult(
            BBDeviceController.PinEntryResult pinEntryResult,
            Hashtable<String, String> data) {
        // The PIN entry result is translated through toPinEntityResult, and the accompanying data
        // table is passed through untouched.
        owner.handlePinEntryResult(EnumSwitchMaps.toPinEntityResult(pinEntryResult), data);
    }
    @Override
    public final void onReturnPrintResult(BBDeviceController.PrintResult printerResult) {
        owner.handlePrintOutcome(EnumSwitchMaps.toPrintOutcome(printerResult));
    }
    @Override
    public final void onReturnAmount(Hashtable<String, String> data) {
        owner.handleAmount(data);
    }
    @Override
    public final void onReturnUpdateTerminalSettingResult(
            BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
        // Update and read results share the same toTerminalSettingResult mapping, so both report
        // status in one handler type.
        owner.handleTerminalSettingUpdate(EnumSwitchMaps.toTerminalSettingResult(terminalSettingStatus));
    }
    @Override
    public final void onReturnReadTerminalSettingResult(
            BBDeviceController.TerminalSettingStatus terminalSettingStatus, String value) {
        // Unlike the update callback, a read also forwards the setting's string value alongside
        // the translated status.
        owner.handleTerminalSettingRead(EnumSwitchMaps.toTerminalSettingResult(terminalSettingStatus), value);
    }
    @Override
    public final void onReturnEnableInputAmountResult(boolean isSuccess) {
        owner.handleEnableInputAmount(isSuccess);
    }
    @Override
    public final void onReturnDisableInputAmountResult(boolean isSuccess) {
        owner.handleDisableInputAmount(isSuccess);
    }
    @Override
    public final void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
        // The phone entry status is translated, and the entered number is passed through as
        // received.
        owner.handlePhoneNumber(EnumSwitchMaps.toPhoneEntryResult(phoneEntryResult),  phoneNumber);
    }
    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        owner.handleEmvCardData(isSuccess, cardData);
    }
    @Override
    public final void onReturnEmvCardNumber(boolean isSuccess, String cardLastFourDigits) {
        owner.handleEmvCardNumber(isSuccess, cardLastFourDigits);
    }
    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
        owner.handleEncryptData(isSuccess, encryptedData);
    }
    /**
     * ICC power-on and power-off results are ignored, so the handler is never told about them.
     */
    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, String arg1, String arg2, int arg3) {
    }
    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess) {
    }
    @Override
    public final void onRequestSelectApplication(ArrayList<String> appList) {
        // The second argument is always false when selection comes through this callback.
        owner.handleApplicationSelection(appList, false);
    }
    @Override
    public final void onRequestSetAmount() {
        owner.requestAmount();
    }
    @Override
    public final void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        // The controller's PIN entry source is translated before the handler is asked to handle
        // the PIN request.
        owner.handlePinRequest(EnumSwitchMaps.toPinSource(pinEntrySource));
    }
    @Override
    public final void onRequestOnlineProcess(String tlv) {
        owner.handleOnlineProcess(tlv);
    }
    @Override
    public final void onRequestTerminalTime() {
        owner.requestTerminalTime();
    }
    @Override
    public final void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        // The display request is converted into the handler's message type, so the handler never
        // sees the controller's DisplayText.
        owner.handleDisplayMessage(EnumSwitchMaps.toDisplayMessage(displayText));
    }

    @Override
    public final void onRequestClearDisplay() {
        owner.clearDisplay();
    }

    @Override
    public final void onRequestFinalConfirm() {
        owner.requestFinalConfirm();
    }

    @Override
    public final void onRequestPrintData(int orderNum, boolean isReprint) {
        owner.handlePrintData(orderNum, isReprint);
    }

    @Override
    public final void onPrintDataCancelled() {
        // Print cancellation and print end go to owner methods with the same names, with no
        // translation.
        owner.onPrintDataCancelled();
    }

    @Override
    public final void onPrintDataEnd() {
        owner.onPrintDataEnd();
    }

    @Override
    public final void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        // A low-battery event is reported to the handler as a translated battery level.
        owner.handleBatteryLevel(EnumSwitchMaps.toBatteryLevel(batteryStatus));
    }
    @Override
    public final void onAudioDevicePlugged() {
    }
    @Override
    public final void onAudioDeviceUnplugged() {
    }
    @Override
    public final void onError(BBDeviceController.Error errorState, String errorMessage) {
        // The error enum is mapped to the handler's error code, and the controller's message
        // string is passed through.
        owner.handleError(EnumSwitchMaps.toErrorCode(errorState), errorMessage);
    }
    @Override
    public final void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
        owner.handleEncryptPin(isSuccess, encryptedData);
    }
    /**
     * Session key injection results are dropped without reaching the handler.
     */
    @Override
    public final void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> sessionKeyData){
    }

    /**
     * Device presence and session lifecycle events are ignored by this adapter.
     */
    @Override
    public final void onDeviceHere(boolean isDeviceReady) {
    }
    @Override
    public final void onSessionInitialized() {
    }
    @Override
    public final void onSessionError(BBDeviceController.SessionError arg0,
                               String arg1) {
    }
    @Override
    public final void onNoAudioDeviceDetected() {
    }

    /**
     * APDU exchange results are not forwarded.
     */
    @Override
    public final void onReturnApduResult(boolean arg0, Hashtable<String, Object> arg1) {
    }

    /**
     * CAPK detail, list, location and update results all have empty bodies, so CAPK management
     * events stop here.
     */
    @Override
    public final void onReturnCAPKDetail(CAPK capk) {
    }
    @Override
    public final void onReturnCAPKList(List<CAPK> capkList) {
    }
    @Override
    public final void onReturnCAPKLocation(String capkLocation) {
    }

    /**
     * EMV report callbacks are left empty, so report strings and tables are discarded.
     */
    @Override
    public final void onReturnEmvReport(String emvReportString){
    }

    @Override
    public final void onReturnEmvReportList(Hashtable<String, String> emvReport){

    }

    @Override
    public final void onReturnUpdateCAPKResult(boolean isSuccess) {
    }

    /**
     * GPRS and WiFi read and update results are not passed to the handler.
     */
    @Override
    public final void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> ssGprsInfo) {
    }

    @Override
    public final void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> ssWiFiInfo) {
    }

    @Override
    public final void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> result) {
    }

    @Override
    public final void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> result) {
    }

    /**
     * Audio auto-configuration completion, errors and progress are all ignored.
     */
    @Override
    public final void onAudioAutoConfigCompleted(boolean autoConfigSuccess, String autoConfigSetting) {
    }

    @Override
    public final void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError autoConfigError) {
    }

    @Override
    public final void onAudioAutoConfigProgressUpdate(double progress) {
    }

    /**
     * USB connect and disconnect events are not forwarded, and the same holds for serial
     * connections.
     */
    @Override
    public final void onUsbConnected() {

    }
    @Override
    public final void onUsbDisconnected() {
    }
    /**
     * NFC data exchange and card detection results are dropped.
     */
    @Override
    public final void onReturnNfcDataExchangeResult(boolean isSuccess,Hashtable<String, String> returnData){
    }

    @Override
    public final void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult arg0,Hashtable<String, Object> returnData){
    }

    /**
     * The asterisk display request is not forwarded, so the handler gets no PIN digit count from
     * this path.
     */
    @Override
    public final void onRequestDisplayAsterisk(int arg0) {
    }
    @Override
    public final void onSerialConnected() {
    }
    @Override
    public final void onSerialDisconnected() {
    }
}
