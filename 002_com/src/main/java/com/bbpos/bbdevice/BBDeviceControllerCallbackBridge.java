/*
 * Relays DeviceCore.Listener events to BBDeviceController handlers. Enum arguments from
 * CapkCallback are first mapped through TypeConverter into controller types, and CAPK records are
 * converted one by one. APDU results are packed into Hashtables, and other arguments pass through
 * unchanged. Most events go to the controller instance supplied at construction, which is the only
 * state the bridge holds, while several go to static BBDeviceController methods that do not use
 * that instance. The bridge adds no ordering, buffering or threading: each handler runs
 * synchronously on whatever thread delivers the event, before the callback returns.
 */
package com.bbpos.bbdevice;

import com.bbpos.audio.CapkCallback;
import com.bbpos.audio.CapkRecord;
import com.bbpos.audio.DeviceCore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class BBDeviceControllerCallbackBridge implements DeviceCore.Listener {
    /**
     * Target for instance-level dispatch, assigned only in the constructor. If it is null, every
     * callback that forwards through it throws NullPointerException, while the static dispatches
     * still work.
     */
    private BBDeviceController controller;

    protected BBDeviceControllerCallbackBridge(BBDeviceController deviceController) {
        this.controller = deviceController;
    }

    @Override
    public void notifyStatus(boolean notifyStatus, String message) {
        this.controller.handleStatus(notifyStatus, message);
    }

    @Override
    public void onAudioAutoConfigError(CapkCallback.InterruptionType interruptionType) {
        // Interruption types are translated into the controller's auto-config error type before
        // forwarding, so the controller never receives the raw CapkCallback value.
        this.controller.handleAudioAutoConfigError(TypeConverter.toAudioAutoConfigError(interruptionType));
    }

    @Override
    public void onBatteryLevel(double level) {
        this.controller.handleBatteryLevel(level);
    }

    @Override
    public void onConnected() {
        // Dispatched statically, so the stored controller is not consulted; the same holds for the
        // stop, device-name, encrypted-data, status-list, array, EMV, printer, error-message and
        // device-ready events.
        BBDeviceController.handleConnected();
    }

    @Override
    public void onBatteryStatus(CapkCallback.BatteryLevel batteryLevel) {
        this.controller.handleBatteryStatus(TypeConverter.toBatteryStatus(batteryLevel));
    }

    @Override
    public void onStateChanged(boolean state) {
        this.controller.handleStateChanged(state);
    }

    @Override
    public void onPowerOff() {
        this.controller.handlePowerOff();
    }

    @Override
    public void onReady() {
        this.controller.handleReady();
    }

    @Override
    public void onError(CapkCallback.DeviceError deviceError, String reason) {
        this.controller.handleError(TypeConverter.toError(deviceError), reason);
    }

    @Override
    public void onStart() {
        this.controller.handleStart();
    }

    @Override
    public void onStop() {
        BBDeviceController.handleStop();
    }

    @Override
    public void onFinish() {
        this.controller.handleFinish();
    }

    /**
     * Empty body: this deprecated event satisfies the interface and is dropped, unlike
     * onLegacyDisplay below, which still forwards.
     */
    @Override
    @Deprecated
    public void onLegacyEvent() {
    }

    @Override
    public void onWait() {
        this.controller.handleWait();
    }

    @Override
    public void onDisplayText(CapkCallback.DisplayMessage message) {
        this.controller.handleDisplayText(TypeConverter.toDisplayText(message));
    }

    @Override
    public void onReset() {
        this.controller.handleReset();
    }

    @Override
    public void onText(String text) {
        this.controller.handleText(text);
    }

    @Override
    @Deprecated
    public void onLegacyDisplay() {
        this.controller.handleLegacyDisplay();
    }

    /**
     * Also empty, so this deprecated event has no effect on the controller.
     */
    @Override
    @Deprecated
    public void onLegacyNoOp() {
    }

    @Override
    public void onDeviceList(ArrayList<String> devices) {
        this.controller.handleDeviceList(devices);
    }

    @Override
    public void onConnectionLost() {
        this.controller.handleConnectionLost();
    }

    @Override
    public void onConnectionRestored() {
        this.controller.handleConnectionRestored();
    }

    @Override
    public void onDeviceName(String deviceName) {
        BBDeviceController.handleDeviceName(deviceName);
    }

    @Override
    public void onApduReceived(boolean isSuccess, String apdu, int apduLength) {

        // A raw Hashtable lets the String APDU and the int length share one table. Hashtable
        // rejects null values, so a null apdu throws NullPointerException here before the
        // controller sees anything.
        Hashtable apduResult = new Hashtable<>();
        apduResult.put("apdu", apdu);
        // The length is autoboxed, so a call with apduLength 5 stores an Integer holding 5, and
        // readers of the table must cast it back.
        apduResult.put("apduLength", apduLength);
        this.controller.handleApduResult(isSuccess, apduResult);
    }

    @Override
    public void onApduResult(boolean er, String response) {
        // Goes to the same handler as onApduReceived, but this table carries only the apdu key, so
        // the two sources differ only in whether apduLength is present; a null response also
        // throws here.
        Hashtable apduResponse = new Hashtable<>();
        apduResponse.put("apdu", response);
        controller.handleApduResult(er, apduResponse);
    }

    @Override
    public void onInfo(String info) {
        this.controller.handleInfo(info);
    }

    @Override
    public void onCapkRecord(CapkRecord capkRecord) {
        this.controller.handleCapkRecord(TypeConverter.convertCapkRecord(capkRecord));
    }

    @Override
    public void onKeyInfoList(List<CapkRecord> list) {
        // Builds a new list in the input order rather than converting in place; an empty input
        // yields an empty list and a null input throws on size().
        List infoList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            infoList.add(TypeConverter.convertCapkRecord(list.get(i)));
        }
        this.controller.handleKeyInfoList(infoList);
    }

    @Override
    public void onReadData(String data) {
        this.controller.handleReadData(data);
    }

    @Override
    public void onSoundEnabled(boolean enabled) {
        this.controller.handleSoundEnabled(enabled);
    }

    @Override
    public void onCheckCardResult(CapkCallback.CardEvent cardEvent, Hashtable<String, String> cardInfo) {
        this.controller.handleCheckCardResult(TypeConverter.toCheckCardResult(cardEvent), cardInfo);
    }

    @Override
    public void onDeviceInfo(Hashtable<String, String> deviceInfo) {
        this.controller.handleDeviceInfo(deviceInfo);
    }

    @Override
    public void onEncryptedData(boolean success, String data) {
        BBDeviceController.handleEncryptedData(success, data);
    }

    @Override
    public void onPinResult(boolean success, String data) {
        this.controller.handlePinResult(success, data);
    }

    @Override
    public void onLogData(boolean success, String data) {
        this.controller.handleLogData(success, data);
    }

    @Override
    public void onDeviceStatusList(String[] statusList) {
        BBDeviceController.handleDeviceStatusList(statusList);
    }

    @Override
    public void onResponse(String response) {
        this.controller.handleResponse(response);
    }

    @Override
    public void onDeviceParameters(Hashtable<String, String> deviceParams) {
        this.controller.handleDeviceParameters(deviceParams);
    }

    @Override
    public void onArrayResult(String[] response) {
        // The array reference is passed on without copying, so the handler sees the same array
        // object the device core supplied.
        BBDeviceController.handleArrayResult(response);
    }

    @Override
    public void onBatchResult(boolean success, Hashtable<String, String> result) {
        this.controller.handleBatchResult(success, result);
    }

    @Override
    public void onEncryptPinResult(boolean success, Hashtable<String, String> result) {
        // Routed to onReturnEncryptPinResult rather than a handle-prefixed method; the flag and
        // table pass through unchanged.
        this.controller.onReturnEncryptPinResult(success, result);
    }

    @Override
    public void onEmvData(Hashtable<String, String> emvData) {
        BBDeviceController.handleEmvData(emvData);
    }

    @Override
    public void onTlvData(boolean extractSuccess, Hashtable<String, String> tlvData) {
        this.controller.handleTlvData(extractSuccess, tlvData);
    }

    @Override
    public void onNfcDetectCardResult(CapkCallback.NfcDetectState nfcDetectState, Hashtable<String, Object> cardInfo) {
        this.controller.handleNfcDetectCardResult(TypeConverter.toNfcDetectCardResult(nfcDetectState), cardInfo);
    }

    @Override
    public void onPowerState(boolean powerOn) {
        this.controller.handlePowerState(powerOn);
    }

    @Override
    public void onTransactionData(boolean success, String data, String extraData, int status) {
        this.controller.handleTransactionData(success, data, extraData, status);
    }

    @Override
    public void onTransactionRequest(CapkCallback.TransactionRequestType requestType, String transactionData) {
        // Overload carrying transaction data. Both overloads convert the request type the same way
        // but reach different handlers: handleTransactionRequestData here and
        // handleTransactionRequest for the data-less form.
        this.controller.handleTransactionRequestData(TypeConverter.convertTransactionRequest(requestType), transactionData);
    }

    @Override
    public void onLog(String log) {
        this.controller.handleLog(log);
    }

    @Override
    public void onTransactionResult(CapkCallback.TransactionResult result, Hashtable<String, String> resultData) {
        this.controller.handleTransactionResult(TypeConverter.toTransactionResult(result), resultData);
    }

    @Override
    public void onSleep(boolean sleeping) {
        this.controller.handleSleep(sleeping);
    }

    @Override
    public void onTransactionRequest(CapkCallback.TransactionRequestType requestType) {
        this.controller.handleTransactionRequest(TypeConverter.convertTransactionRequest(requestType));
    }

    @Override
    public void onPrinterStatus(Hashtable<Integer, String> printerStatus) {
        // Printer status is keyed by Integer, unlike the String-keyed tables elsewhere, and is
        // forwarded statically without conversion.
        BBDeviceController.handlePrinterStatus(printerStatus);
    }

    @Override
    public void onErrorMessage(String errorMessage) {
        BBDeviceController.handleErrorMessage(errorMessage);
    }

    @Override
    public void onDeviceReady() {
        BBDeviceController.handleDeviceReady();
    }

    @Override
    public void onSync() {
        this.controller.handleSync();
    }

    @Override
    public void onLoad() {
        this.controller.handleLoad();
    }

    @Override
    public void onCheckCardMode(CapkCallback.CardMode cardMode) {
        this.controller.handleCheckCardMode(TypeConverter.toCheckCardMode(cardMode));
    }

    @Override
    public void onDisplayData(boolean resultOK, Hashtable<String, String> tlvData) {
        this.controller.handleDisplayData(resultOK, tlvData);
    }

    @Override
    public void onEnable(boolean enabled) {
        this.controller.handleEnable(enabled);
    }

    @Override
    public void onEmvFlow(boolean success, Hashtable<String, String> result) {
        this.controller.handleEmvFlow(success, result);
    }

    @Override
    public void onSessionError(CapkCallback.SessionErrorType errorType, String errorMessage) {
        this.controller.handleSessionError(TypeConverter.toSessionError(errorType), errorMessage);
    }

    @Override
    public void onDisconnect() {
        this.controller.handleDisconnect();
    }

    @Override
    public void onSendData(Hashtable<String, Object> data) {
        // The Object-valued table is converted by TypeConverter before forwarding, unlike the
        // String-valued tables that pass through as they are.
        this.controller.handleSendData(TypeConverter.convertSendData(data));
    }

    @Override
    public void onSetTransactionData(
            Hashtable<String, CapkCallback.TransactionRequestType> transactionDataMap) {
        // The map's TransactionRequestType values are converted by TypeConverter before
        // forwarding, in line with the single-value conversion in onTransactionRequest.
        this.controller.handleSetTransactionData(TypeConverter.convertTransactionRequestMap(transactionDataMap));
    }

    @Override
    public void onStartCheck() {
        this.controller.handleStartCheck();
    }

    /**
     * Start-check and stop-check events carry no data and forward directly; the bridge does not
     * track whether a check is in progress.
     */
    @Override
    public void onStopCheck() {
        this.controller.handleStopCheck();
    }
}
