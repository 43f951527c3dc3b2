/*
 * Drives a QPOS card reader over audio or Bluetooth and turns its callbacks into SDK payment
 * steps, status messages and errors. The constructor fixes the link type, and initReader opens the
 * QPOSService with a private listener. Once the reader connects, its id and info are fetched and
 * stored as device data. makePayment starts a trade, and the listener then walks the swipe path
 * (band data and popups) or the chip path (amount, time, online process, batch data, result). The
 * listener and the outer methods share the current operation, amount and flags such as
 * cancelOperation, isReading, useCard and chipCard, so a trade result must arrive before the chip
 * callbacks that read the operation's card.
 */
package sr.pago.sdk.readers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.gardazo.xpos.QPOSService;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoActivity;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.api.parsers.PixzelleParserResponseFactory;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ServerTimeListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.object.PixzelleClass;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.QPOSUtil;

public class QPOSReader extends BaseWalker {

    /**
     * Null until open() gets an instance for the chosen mode; every reader command goes through
     * it.
     */
    private QPOSService qposService;
    /**
     * A new listener is made on each open() call and handed to the service together with the
     * handler that delivers its callbacks.
     */
    private MyPosControllerListener listener;
    /**
     * Set from handleChip in onRequestOnlineProcess and read later in onRequestBatchData to decide
     * whether the months popup is shown for a chip card.
     */
    public boolean useCard = false;
    public boolean configuringQPOS = false;
    /**
     * Bluetooth address read from stored preferences under ADDRESS by the Bluetooth constructor
     * and passed to connectBluetoothDevice.
     */
    private String address;
    /**
     * Preference key under which the Bluetooth reader address is stored and read by getAddress.
     */
    public static String ADDRESS = "addressForQPOS";
    private static Intent enabler;
    /**
     * Set only by configurePayment; while it is non-null, onReturnDeviceInfo skips the QPOS_CONFIG
     * status and battery report.
     */
    private PaymentListener paymentListenerTem;
    /**
     * Fixed by the constructor used, and checked by most methods to choose between audio and
     * Bluetooth behaviour.
     */
    private SrPagoDefinitions.Reader POS_TYPE;
    /**
     * Public so code outside this class can dismiss the device list dialog that deviceList shows.
     */
    public AlertDialog alertDialog;
    /**
     * Filled by onQposIdResult and written as "uid" into the stored device JSON; it stays null if
     * the id table comes back empty.
     */
    private String qposID;
    private AudioManager audioManager;
    /**
     * Chooses the system stream over the music stream when the audio volume is set. The audio
     * constructor loads it from the stored key, onQposInfoResult writes "true" back while it
     * holds, and onError clears it in memory.
     */
    private boolean isPatchConfig;

    @Override
    public PixzelleParserResponseFactory buildResponseFactory() {
        return null;
    }

    /**
     * Audio constructor. Boolean.valueOf gives true only for the text "true" in any case, so a
     * missing or other stored value leaves patch config off.
     */
    public QPOSReader(SrPagoActivity srPagoActivity) {
        super(srPagoActivity);
        baseWalker = this;
        popupIsOpen = false;
        POS_TYPE = SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
        isPatchConfig = Boolean.valueOf(Global.getStringKey(context, "sp_reader_is_patch_config"));
    }

    /**
     * Bluetooth constructor; isPatchConfig keeps its default false here unless setIsPatchConfig is
     * called later.
     */
    public QPOSReader(SrPagoActivity srPagoActivity, boolean customBluetooth) {
        super(srPagoActivity);
        baseWalker = this;
        popupIsOpen = false;
        address = getAddress(srPagoActivity);
        this.customBluetooth = customBluetooth;
        POS_TYPE = SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER;
    }

    /**
     * Opens the service for the constructor's link type. For audio it sets the volume and, if a
     * reader already answers, reports it as plugged; for Bluetooth it starts the connect sequence
     * through mHandler.
     */
    public void initReader(){
        Logger.logDebug("SrPagoReader", "Iniciando clase reader QPOS");
        if(srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.INIT_READER);
        if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER){
            open(QPOSService.CommunicationMode.AUDIO);
            // open() leaves qposService null when no instance is available and has already
            // reported it, so nothing more can be done.
            if (qposService == null) return;
            configAudioReader();
            if (qposService.isQposPresent() && srPagoListener != null) {
                srPagoListener.onDevicePlugged();
            }
        }else if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER){
            open(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
            if (qposService == null) return;
            // Starts the 1001 then 1002 chain in mHandler, so the Bluetooth connect runs from the
            // message loop instead of inside initReader.
            sendMsg(1001);
        }
    }

    /**
     * Receives every QPOSService callback, on the thread whose looper was current when open() ran.
     * Most methods only log; the ones that act forward into this reader's own methods or answer
     * the reader so its trade flow can go on.
     */
    private class MyPosControllerListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onBluetoothBonded() {
            Logger.logDebug("SrPagoQPOSReader", "onBluetoothBonded");
        }

        @Override
        public void onRequestWaitingUser() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestWaitingUser");
            if (baseWalker != null) baseWalker.onWaitingForCard(null);
        }

        /**
         * First step after a connect: keep the reported posId, then ask for the device info, which
         * arrives in onQposInfoResult.
         */
        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            if (!posIdTable.isEmpty()) {
                qposID = posIdTable.get("posId");
            }
            if(qposService != null) qposService.getQposInfo();
        }

        /**
         * Persists the patch config flag as "true" if it is still set, then hands the info to
         * onReturnDeviceInfo for storage and reporting.
         */
        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
            Logger.logDebug("SrPagoQPOSReader", "onQposInfoResult");
            if (baseWalker != null) {
                if (isPatchConfig) Global.setStringKey(context, "sp_reader_is_patch_config", "true");
                baseWalker.onReturnDeviceInfo(posInfoData);
            }
        }

        /**
         * Result of doTrade. Each failing case dismisses any progress dialog, clears isReading and
         * reports one error; MCR leads to the band checks and popups, and ICC starts the EMV flow.
         */
        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> tradeData) {
            Logger.logDebug("SrPagoQPOSReader", "onDoTradeResult");
            // A new operation replaces the previous one on each trade result, and the later chip
            // callbacks read this object's card.
            operation = new Operation(getSrPagoActivity());
            switch (result) {
                case NONE:
                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.NO_CARD_DETECTED);
                    isReading = false;
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    break;
                // Magnetic stripe read. It passes only if the service code is not refused, track 1
                // holds data, the amount is at least 1, band cards are allowed in the preferences,
                // the card number has at most 16 characters and the location is valid.
                case MCR:
                    chipCard = false;
                    // A service code equal to Definitions._221() or to "201" makes the swipe be
                    // refused with CARD_WITH_CHIP.
                    if(tradeData.get(Definitions.SERVICE_CODE()).equals(Definitions._221()) || tradeData.get(Definitions.SERVICE_CODE()).equals("201")){
                        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        isReading = false;
                        if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.CARD_WITH_CHIP);
                    }else {
                        // Encrypted track 1 must differ from Definitions.EMPTY() and must not
                        // start with Definitions._0000(); otherwise the read counts as
                        // READER_UNKNOWN.
                        if(!tradeData.get(Definitions.ENC_TRACK_1()).equals(Definitions.EMPTY()) && !tradeData.get(Definitions.ENC_TRACK_1()).substring(0,4).equals(Definitions._0000())){
                            // Minimum amount rule: an amount of 0.99 ends with
                            // AMOUNT_LESS_THAN_MINIMUM, while 1.00 goes on.
                            if(amount >= 1){
                                if(PaymentPreferences.getInstance(srPagoActivity).isBandCardPossible()){
                                    handleBand(tradeData);
                                    // Checked on the card number as it stands after handleBand has
                                    // processed tradeData; a 19-character number ends with
                                    // READER_UNKNOWN.
                                    if (operation.getCard().getCardNumber().length() > 16) {
                                        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                                        isReading = false;
                                        if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                                    }else {
                                        // On a location failure the message goes to
                                        // paymentListener, not srPagoListener, and no popup opens.
                                        if (validLocation()){
                                            if (operation.getCard().getType().equals(Definitions.AMEX())){
                                                setAmexPopUp();
                                            } else {
                                                if (srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_INIT_PERCENTAGE);
                                                setMonthsPopUp();
                                            }
                                        }else {
                                            paymentListener.onError("Tu cobro no fue procesado debido a un error en los datos de ubicaci\u00f3n.\nFavor de verificar que se encuentren activos los servicios de ubicaci\u00f3n.", SrPagoDefinitions.Error.UNKNOWN);
                                        }
                                    }
                                }else {
                                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                                    isReading = false;
                                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.MSR_NOT_ALLOWED);
                                }
                            }else {
                                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                                isReading = false;
                                if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.AMOUNT_LESS_THAN_MINIMUM);
                            }
                        }else {
                            if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                            isReading = false;
                            if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                        }
                    }
                    break;
                // Chip card: with a valid amount it marks the card as EMV and not MSR, optionally
                // shows a progress dialog, and asks the reader to start the EMV application. The
                // reader's later callbacks carry the flow from there.
                case ICC:
                    chipCard = true;
                    if(amount >= 1){
                        if (srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                        Logger.logMessage(Definitions.SR_PAGO(),srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_2));
                        if (!isCustomLoading()) progressDialog = ProgressDialog.show(srPagoActivity, Definitions.EMPTY(), Definitions.NO_CARD_QUIT(), true);
                        operation.getCard().setEmvFlag(Definitions.TRUE());
                        operation.getCard().setMsrFlag(Definitions.FALSE());
                        Logger.logMessage(Definitions.CARD(), Definitions.ICC());
                        // Makes the reader go on to the amount, time, online process and result
                        // callbacks below.
                        qposService.doEmvApp(QPOSService.EmvOption.START);
                    }else {
                        isReading = false;
                        if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.AMOUNT_LESS_THAN_MINIMUM);
                    }
                    break;
                // Reported as SOUND_INTERFERENCE_1.
                case NOT_ICC:
                    isReading = false;
                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.SOUND_INTERFERENCE_1);
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    break;
                case BAD_SWIPE:
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    isReading = false;
                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.CARD_READ);
                    break;
                case NO_RESPONSE:
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    isReading = false;
                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.READER_TIMEOUT);
                    break;
            }
        }

        @Override
        public void onRequestSetAmount() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestSetAmount");
            if (baseWalker != null) baseWalker.onRequestSetAmount();
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestSelectEmvApp");
        }

        /**
         * Answers true to the reader's connectivity question unless the operation was cancelled;
         * when it was cancelled, no answer is sent.
         */
        @Override
        public void onRequestIsServerConnected() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestIsServerConnected");
            if (!cancelOperation) {
                if (srPagoListener != null)
                    srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_CHECK_SERVER_CONNECTIVITY);
                if (qposService != null)  qposService.isServerConnected(true);
            }
        }

        /**
         * Confirms the transaction to the reader unless cancelOperation is set.
         */
        @Override
        public void onRequestFinalConfirm() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestFinalConfirm");
            if (!cancelOperation) {
                if (srPagoListener != null)
                    srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_FINAL_CONFIRM);
                if(qposService != null) qposService.finalConfirm(true);
            }
        }

        /**
         * Chip data is ready for online processing. handleChip sets useCard; AMEX cards go to the
         * AMEX popup, and the other cards answer the reader with the online process result at once
         * when tlv is not empty.
         */
        @Override
        public void onRequestOnlineProcess(String tlv) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestOnlineProcess");
            if (srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_ONLINE_PROCESS);
            // Stored for onRequestBatchData, which shows the months popup only when this is true.
            useCard = handleChip(tlv);
            if(operation.getCard().getType().equals(Definitions.AMEX())) {
                setAmexPopUp();
            } else {
                Logger.logMessage(Definitions.SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_5));
                // With an empty tlv no answer is sent to the reader.
                if(tlv.length() > 0) {
                    qposService.sendOnlineProcessResult(Definitions.ONLINE_PROCESS());
                    // The raw tlv is kept on the card only when the card's MSR flag is
                    // Definitions.TRUE().
                    if (operation.getCard().getMsrFlag().equals(Definitions.TRUE())) operation.getCard().setData(tlv);
                }
            }
        }

        /**
         * Answers the reader's time request. The local time is built as a fallback, then the
         * server time is fetched and whichever is available is sent; when the operation is
         * cancelled no time is sent at all.
         */
        @Override
        public void onRequestTime() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestTime");
            Calendar c = Calendar.getInstance();
            final String seconds = getFormattedNumber(c.get(Calendar.SECOND));
            String minutes = getFormattedNumber(c.get(Calendar.MINUTE));
            String hour = getFormattedNumber(c.get(Calendar.HOUR_OF_DAY));
            String year = getFormattedYear(c.get(Calendar.YEAR));
            // Calendar.MONTH counts from zero, so March gives 2 and the +1 turns it into 3 before
            // formatting.
            String month = getFormattedNumber(c.get(Calendar.MONTH) + 1);
            String day = getFormattedNumber(c.get(Calendar.DAY_OF_MONTH));
            // The six parts go in year, month, day, hour, minute, second order into the
            // Definitions._6s() pattern, and the result is sent only if the server call fails.
            final String finalTime = String.format(Definitions._6s(),year, month, day, hour, minutes, seconds);
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            Logger.logMessage("Terminaltime", terminalTime);
            Logger.logMessage(Definitions.FINAL_TIME(), finalTime);
            // The time is sent to the reader only after the server call returns, with either the
            // server time or the local fallback. When the operation is cancelled, no time is sent
            // at all.
            if (!cancelOperation) {
                if (srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_TERMINAL_TIME);
                new PaymentService();
                PaymentService.getServerTime(context, new ServerTimeListener() {
                    @Override
                    public void onSuccess(Object response) {
                        String time = ((PixzelleClass) response).getName();
                        qposService.sendTime(time);
                    }
                    @Override
                    public void onError(SrPagoDefinitions.Error error) {
                        qposService.sendTime(finalTime);
                    }
                    @Override
                    public void onError(String error, SrPagoDefinitions.Error errorType) {
                        qposService.sendTime(finalTime);
                    }
                });
            }
            Logger.logMessage(Definitions.SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_4));
        }

        /**
         * Final reader verdict. Apart from APPROVED, each case dismisses the progress dialog and
         * reports one error.
         */
        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestTransactionResult");
            if (srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_RETURN_TRANSACTION_RESULT);
            Logger.logMessage(Definitions.RESULT(), transactionResult + Definitions.EMPTY());
            switch (transactionResult) {
                case APPROVED:
                    Logger.logMessage(Definitions.TRANSACTION_RESULT(), Definitions.APPROVED());
                    if(operation.getCard().getType().equals(Definitions.AMEX())) {
                        // Only an approved AMEX card posts an empty message to the activity
                        // handler; other cards continue through onRequestBatchData.
                        srPagoActivity.handler.sendMessage(new Message());
                    }
                    break;
                case TERMINATED:
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.TERMINATED);
                    break;
                case DECLINED:
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.CARD_DECLINED);
                    break;
                case NOT_ICC:
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    srPagoListener.onError(SrPagoDefinitions.Error.CARD_REMOVED);
                    break;
                case CANCEL:
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    srPagoListener.onError(SrPagoDefinitions.Error.TRANSACTION_INTERRUPTED);
                    break;
                default:
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                    break;
            }
        }

        @Override
        public void onRequestTransactionLog(String tlv) {

        }

        /**
         * For non-AMEX EMV cards this opens the months popup when handleChip accepted the card;
         * otherwise it ends the read and closes the progress dialog. AMEX cards and non-EMV cards
         * get no action here.
         */
        @Override
        public void onRequestBatchData(String tlv) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestBatchData");
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_RETURN_BATCH_DATA);
            if (!operation.getCard().getType().equals(Definitions.AMEX())) {
                if (operation.getCard().getEmvFlag().equals(Definitions.TRUE())) {
                    if (useCard) {
                        setMonthsPopUp();
                    }else {
                        isReading = false;
                        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    }
                }
            }
        }

        /**
         * Audio readers go through onDevicePlugged, which also asks for the id; Bluetooth readers
         * report QPOS_CONNECTED and ask for the id directly. Both lead on to onQposIdResult.
         */
        @Override
        public void onRequestQposConnected() {
            if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER){
                onDevicePlugged();
            } else if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER){
                if(srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.QPOS_CONNECTED);
                if(qposService != null) qposService.getQposId();
            }
        }

        /**
         * Only the audio reader treats a disconnect as an unplug; Bluetooth disconnects are only
         * logged.
         */
        @Override
        public void onRequestQposDisconnected() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestQposDisconnected");
            if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER) onDeviceUnplugged();
        }

        /**
         * Reported only for Bluetooth, where it means the connect attempt found no reader.
         */
        @Override
        public void onRequestNoQposDetected() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestNoQposDetected");
            if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER) {
                if(srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.SQPOS_NO_DETECTED);
            }
        }

        /**
         * Maps reader errors to SDK errors. isReading is cleared before the listener check, so a
         * read ends even when nobody listens. CRC and COMM errors both become COMM_ERROR,
         * CMD_TIMEOUT becomes NO_CARD_DETECTED, and several input errors become READER_UNKNOWN.
         */
        @Override
        public void onError(QPOSService.Error errorState) {
            Logger.logDebug("SrPagoQPOSReader", "onError");
            isReading = false;
            Logger.logWarning(Definitions.READER_ERROR(), Definitions.EMPTY() + errorState);
            if (srPagoListener == null) return;
            // Any reader error turns the patch volume profile off for the rest of this object's
            // life, though the stored preference keeps its value.
            if (isPatchConfig) isPatchConfig = false;
            // A null state, or a value not listed below, gives no callback to the listener.
            if (errorState != null) {
                if(errorState == QPOSService.Error.CMD_NOT_AVAILABLE){
                    srPagoListener.onError(SrPagoDefinitions.Error.CMD_NOT_AVAILABLE);
                }else if(errorState == QPOSService.Error.TIMEOUT){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_TIMEOUT);
                }else if(errorState == QPOSService.Error.DEVICE_RESET){
                    srPagoListener.onError(SrPagoDefinitions.Error.DEVICE_RESET);
                }else if(errorState == QPOSService.Error.UNKNOWN){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }else if(errorState == QPOSService.Error.DEVICE_BUSY){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_BUSY);
                }else if(errorState == QPOSService.Error.INPUT_OUT_OF_RANGE){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }else if(errorState == QPOSService.Error.INPUT_INVALID_FORMAT){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }else if(errorState == QPOSService.Error.INPUT_ZERO_VALUES){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }else if(errorState == QPOSService.Error.INPUT_INVALID){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }else if(errorState == QPOSService.Error.CASHBACK_NOT_SUPPORTED){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }else if(errorState == QPOSService.Error.CRC_ERROR){
                    srPagoListener.onError(SrPagoDefinitions.Error.COMM_ERROR);
                }else if(errorState == QPOSService.Error.COMM_ERROR){
                    srPagoListener.onError(SrPagoDefinitions.Error.COMM_ERROR);
                }else if(errorState == QPOSService.Error.MAC_ERROR){
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }else if(errorState == QPOSService.Error.CMD_TIMEOUT){
                    srPagoListener.onError(SrPagoDefinitions.Error.NO_CARD_DETECTED);
                }
            }


        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestDisplay");
        }

        @Override
        public void onReturnReversalData(String tlv) {
            Logger.logDebug("SrPagoQPOSReader", "onReturnReversalData");
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
            Logger.logDebug("SrPagoQPOSReader", "onReturnGetPinResult");
        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
            Logger.logDebug("SrPagoQPOSReader", "onReturnPowerOnIccResult");
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
            Logger.logDebug("SrPagoQPOSReader", "onReturnPowerOffIccResult");
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apduResult, int apduResultLen) {
            Logger.logDebug("SrPagoQPOSReader", "onReturnApduResult");
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {
            Logger.logDebug("SrPagoQPOSReader", "onReturnSetSleepTimeResult");
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
            Logger.logDebug("SrPagoQPOSReader", "onGetCardNoResult");
        }

        @Override
        public void onRequestSignatureResult(byte[] signature) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestSignatureResult");
        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestCalculateMac");
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
            Logger.logDebug("SrPagoQPOSReader", "onRequestUpdateWorkKeyResult");
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
            Logger.logDebug("SrPagoQPOSReader", "onReturnCustomConfigResult");
        }

        /**
         * This reader has no PIN entry step, so a card that asks for a PIN ends as
         * CARD_REQUIRED_PIN.
         */
        @Override
        public void onRequestSetPin() {
            Logger.logDebug("SrPagoQPOSReader", "onRequestSetPin");
            if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.CARD_REQUIRED_PIN);
        }

        @Override
        public void onBluetoothBonding() {
            Logger.logDebug("SrPagoQPOSReader", "onBluetoothBonding");
        }

        @Override
        public void onBluetoothBondFailed() {
            Logger.logDebug("SrPagoQPOSReader", "onBluetoothBondFailed");
        }

        @Override
        public void onBluetoothBondTimeout() {
            Logger.logDebug("SrPagoQPOSReader", "onBluetoothBondTimeout");
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> result) {
            Logger.logDebug("SrPagoQPOSReader", "onReturniccCashBack");
        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override
        public void onGetPosComm(int amount, String orderID, String maxPINLength) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {

        }

        @Override
        public void onPinKey_TDES_Result(String pinKey) {

        }

        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onSetParamsResult(boolean success, Hashtable<String, Object> returnValue) {

        }

        @Override
        public void onGetInputAmountResult(boolean success, String amountValue) {

        }

        @Override
        public void onReturnNFCApduResult(boolean isSuccess, String apduResult, int apduResultLen) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean isSuccess) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onReadBusinessCardResult(boolean isSuccess, String tlv) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean isSuccess) {

        }

        @Override
        public void onConfirmAmountResult(boolean isSuccess) {

        }


    }

    /**
     * Callbacks from here through onPowerDown override the card reader interface. Only
     * onWaitingForCard, onReturnDeviceInfo, onRequestSelectApplication, onRequestSetAmount,
     * onDevicePlugged and onDeviceUnplugged have bodies; the rest are empty.
     */
    @Override
    public void onAutoConfigCompleted(boolean isDefaultAudioVolume, String firmwareVersion) {
    }

    /**
     * Reached from onRequestWaitingUser, so a new card wait clears any earlier cancel before the
     * trade goes on.
     */
    @Override
    public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
        cancelOperation = false;
        if (srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> encryptedPin) {

    }

    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {

    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {

    }

    @Override
    public void onReturnCAPKLocation(String s) {

    }

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {

    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReport) {

    }

    @Override
    public void onReturnEmvReport(String emvReport) {

    }

    @Override
    public void onReturnEmvCardBalance(boolean b, String balance) {

    }

    @Override
    public void onReturnEmvLoadLog(String[] loadLog) {

    }

    @Override
    public void onReturnEmvTransactionLog(String[] transactionLog) {

    }

    @Override
    public void onOnlineProcessDataDetected() {

    }

    @Override
    public void onBatchDataDetected() {

    }

    @Override
    public void onReversalDataDetected() {

    }

    @Override
    public void onReturnEncryptPinResult(String s, String s1) {

    }

    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult
                                                checkCardResult, Hashtable<String, String> decodeData) {

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {

    }

    @Override
    public void onReturnEncryptDataResult(String s, String s1) {

    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String s) {

    }

    /**
     * Builds the device JSON stored under "deviceInfo" and passes the table on. Every entry except
     * the battery one is copied, then type, brand and uid are added, and the battery is stored as
     * an integer.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        walkerConnected = true;
        JSONObject jsonDevice = new JSONObject();
        try {
            for (Map.Entry<String, String> entrySet : deviceInfoData.entrySet()) {
                if (!entrySet.getKey().equals(Definitions.BATTERY_PERCENTAGE())) {
                    jsonDevice.put(entrySet.getKey(), entrySet.getValue());
                }
            }
            if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER) jsonDevice.put("type", "audio");
            if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER) jsonDevice.put("type", "bluetooth");
            jsonDevice.put("brand", "QPOS");
            jsonDevice.put("uid", qposID);
            // The battery text loses its "%" sign before parsing, so "85%" is stored as 85 and the
            // table entry is put back as "85" for the listener. A missing or non-numeric value
            // throws and drops to the catch.
            jsonDevice.put(Definitions.BATTERY_PERCENTAGE(), Integer.parseInt(deviceInfoData.get(Definitions.BATTERY_PERCENTAGE()).replace("%", "")));
            deviceInfoData.remove(Definitions.BATTERY_PERCENTAGE());
            deviceInfoData.put(Definitions.BATTERY_PERCENTAGE(), String.valueOf(jsonDevice.getInt(Definitions.BATTERY_PERCENTAGE())));
        } catch (Exception ex) {
            Logger.logError(ex);
            try{
                jsonDevice.put(Definitions.BATTERY_PERCENTAGE(), 0);
            }catch (Exception e){
                Logger.logError(e);
            }
        }

        // Saved even when the battery parse failed, with any keys that were added before the
        // failure.
        Global.setStringKey(srPagoActivity, "deviceInfo", jsonDevice.toString());
        if (srPagoListener != null) srPagoListener.onReturnDeviceInfo(deviceInfoData);

        // A second parse of the already cleaned table entry feeds deviceBaterry; a failure here is
        // only logged.
        try {

            String batteryData = deviceInfoData.get(Definitions.BATTERY_PERCENTAGE());
            int battery = Integer.parseInt(batteryData.replace("%", ""));
            String firmware = deviceInfoData.get(Definitions.FIRMWARE_VERSION());
            Logger.logMessage(Definitions.FIRMWARE_VERSION(), firmware);

            // The config status and battery level are reported only while configurePayment has not
            // set a temporary payment listener.
            if (paymentListenerTem == null) {
                if (srPagoListener != null) {
                    srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.QPOS_CONFIG);
                    srPagoListener.deviceBaterry(battery);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transResult) {

    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transResult, Hashtable<String, String> decodeData) {

    }

    @Override
    public void onReturnBatchData(String tlv) {

    }

    @Override
    public void onReturnTransactionLog(String tlv) {

    }

    @Override
    public void onReturnReversalData(String tlv) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override
    public void onReturnApduResult(boolean b, String s, int i) {

    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean b, String s) {

    }

    @Override
    public void onReturnExchangeApduResult(String s) {

    }

    @Override
    public void onReturnBatchExchangeApduResult(Hashtable<Integer, String> apduResult) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {

    }

    @Override
    public void onReturnEmvCardNumber(String s) {

    }

    @Override
    public void onReturnPowerOnNfcResult(boolean b, String s, int i) {

    }

    @Override
    public void onReturnPowerOffNfcResult(boolean b) {

    }

    @Override
    public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String s, int i) {

    }

    @Override
    public void onReturnKsn(Hashtable<String, String> ksnTable) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String s) {

    }

    /**
     * Always picks the first application in the list, and does nothing once the operation is
     * cancelled.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        if (!cancelOperation) {
            if (srPagoListener != null)srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_SELECTED_APLICATION);
            if (qposService != null) qposService.selectEmvApp(0);
        }
    }

    /**
     * Reached from the listener's onRequestSetAmount. It sends getFinalAmount() to the reader as a
     * goods transaction unless the operation was cancelled.
     */
    @Override
    public void onRequestSetAmount() {
        double ammountReq = getFinalAmount();
        if (!cancelOperation) {
            if (srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_SET_AMOUNT);
            // Formatting uses Locale.US and then strips every "." and "," from the text, so the
            // reader gets only the digits of the amount.
            if(qposService != null) qposService.setAmount(String.format(Locale.US, Definitions._2f(), Double.valueOf(ammountReq)).replace(".", "").replace(",",""), Definitions.EMPTY(), Definitions._484(), QPOSService.TransactionType.GOODS);
            Logger.logMessage(Definitions.SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_3));
        }
    }

    @Override
    public void onRequestPinEntry() {

    }

    @Override
    public void onRequestVerifyID(String s) {

    }

    @Override
    public void onRequestCheckServerConnectivity() {

    }

    @Override
    public void onRequestOnlineProcess(String tlv) {

    }

    @Override
    public void onRequestTerminalTime() {

    }

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onRequestReferProcess(String pan) {

    }

    @Override
    public void onRequestAdviceProcess(String tlv) {

    }

    @Override
    public void onRequestFinalConfirm() {

    }

    @Override
    public void onAutoConfigProgressUpdate(double percentage) {

    }

    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {

    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {

    }

    @Override
    public void onNoDeviceDetected() {

    }

    /**
     * Asks for the reader id, which leads to onQposIdResult and the device info, and reports the
     * plug; nothing happens before open() has made a service.
     */
    @Override
    public void onDevicePlugged() {
        if (qposService != null) {
            qposService.getQposId();
            if (srPagoListener != null) srPagoListener.onDevicePlugged();
        }
    }

    /**
     * Resets the connection state and closes the progress and months dialogs; batteryLow is set to
     * true on every unplug. Only audio readers report the unplug to the listener.
     */
    @Override
    public void onDeviceUnplugged() {
        walkerConnected = false;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        batteryLow = true;
        if (alertMonths != null) alertMonths.dismiss();
        if (POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER) if (srPagoListener != null) srPagoListener.onDeviceUnplugged();
    }

    @Override
    public void onDeviceHere(boolean b) {

    }

    @Override
    public void onUsbConnected() {

    }

    @Override
    public void onUsbDisconnected() {

    }

    @Override
    public void onReturnViposExchangeApduResult(String s) {

    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apduResult) {

    }


    @Override
    public void onError(EmvSwipeController.Error error, String message) {

    }

    @Override
    public void onPowerDown() {

    }

    /**
     * Stores the payment data, which the trade callbacks read later, before the trade starts.
     */
    @Override
    public void makePayment(double amount, double tips, String reference, PaymentListener listener) {
        paymentListener = listener;
        this.amount = amount;
        this.tip = tips;
        this.reference = reference;
        readCard();
    }

    /**
     * Same as makePayment above, but also stores the affiliation.
     */
    @Override
    public void makePayment(double amount, double tips, String reference, String affiliation, PaymentListener listener) {
        paymentListener = listener;
        this.amount = amount;
        this.tip = tips;
        this.reference = reference;
        this.affiliation = affiliation;
        readCard();
    }

    /**
     * Sends the payment again using the chipCard value set by the last trade result and the
     * listener from makePayment.
     */
    @Override
    public void retryPayment() {
        sendPayment(chipCard, paymentListener);
    }

    @Override
    public void readOfflineEMV(){

    }

    @Override
    public void sendRawAPDU(String data) {
    }

    @Override
    public void sendEncryptedAPDU(String data) {

    }

    /**
     * The context argument is not used; the reader uses the activity passed to its constructor.
     */
    @Override
    public void setup(Context context) {
        initReader();
    }

    @Override
    public void stop() {
        stopReader();
    }

    /**
     * False before open() has made a service, otherwise whatever the reader reports as present.
     */
    @Override
    public boolean isConnected() {
        if (qposService != null) return qposService.isQposPresent();
        return false;
    }

    /**
     * Sets cancelOperation so the pending reader requests in the listener get no answer, then
     * resets the reader state for either link type. Without a service even the flag stays unset.
     */
    @Override
    public void cancelTransaction(SrPagoDefinitions.Status status) {
        if(qposService != null){
            cancelOperation = true;
            if(POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER){
                qposService.resetPosStatus();
            }else if(POS_TYPE == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER){
                qposService.resetPosStatus();
            }
        }
    }

    @Override
    public void devolutionWithId(String s) {
        sendDevolution(s);
    }

    /**
     * The answer arrives in onQposInfoResult and then onReturnDeviceInfo.
     */
    @Override
    public void getDeviceInfo() {
        if (qposService != null) qposService.getQposInfo();
    }

    @Override
    public void setSrPagoListener(SrPagoListener srPagoListener) {
        this.srPagoListener = srPagoListener;
    }

    /**
     * Gets the service for the given mode and binds the listener to it. When no instance is
     * available, it reports no device and leaves qposService null, which initReader checks.
     */
    private void open(QPOSService.CommunicationMode mode) {
        listener = new MyPosControllerListener();
        qposService = QPOSService.getInstance(mode);
        if (qposService == null) {
            if (baseWalker != null) baseWalker.onNoDeviceDetected();
            return;
        }
        qposService.setConext(srPagoActivity);
        // Callbacks are delivered through the looper of the thread calling open().
        Handler handler = new Handler(Looper.myLooper());
        qposService.initListener(handler, listener);
    }

    /**
     * Configuracion del lector bajo el perfil de audio.
     */
    public void configAudioReader(){
        // Requires open() to have set qposService, which initReader checks before calling this.
        // The volume is set to 70 percent of the chosen stream's maximum.
        qposService.setVolumeFlag(false);
        qposService.openAudio();
        audioManager = (AudioManager) srPagoActivity.getSystemService(Context.AUDIO_SERVICE);
        // Patch config sets the system stream; otherwise the music stream is used.
        if (isPatchConfig){
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // The cast truncates, so a maximum of 15 gives 10.5 and then 10.
            maxVolume = (int) (maxVolume * 0.7f);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, maxVolume, 0);
        }else {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            maxVolume = (int) (maxVolume * 0.7f);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,0);
        }
    }

    /**
     * Obtener la direccion del lector bluetooth
     */
    public String getAddress(Context context) {
        // Returns null when no address has been stored.
        return Global.getStringKey(context, ADDRESS);
    }

    /**
     * Changes which audio stream configAudioReader sets, so it only has effect before initReader
     * runs.
     */
    public void setIsPatchConfig(Boolean isPatchConfig) {
        this.isPatchConfig = isPatchConfig;
    }

    /**
     * Posts to mHandler, whose looper was bound when this reader was built.
     */
    private void sendMsg(int what){
        Message msg = new Message();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    /**
     * Built when this object is made, so its messages run on the constructing thread's looper.
     * 1001 only posts 1002, which connects to the stored Bluetooth address; 1003 starts a trade
     * and 8003 asks for NFC batch data.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1001:
                    sendMsg(1002);
                    break;
                case 1002:
                    qposService.connectBluetoothDevice(true, 25, address);
                    break;
                case 1003:
                    qposService.doTrade(30);//start do trade
                    break;
                case 8003:
                    qposService.getNFCBatchData();
                    break;
            }
        }
    };

    /**
     * Numbers below 10 go through the Definitions.FORMATTED_NUMBER() pattern; 10 and above are
     * written out as they are.
     */
    private String getFormattedNumber(int number) {
        if (number < 10) {
            return String.format(Definitions.FORMATTED_NUMBER(), number);
        } else {
            return String.valueOf(number);
        }
    }

    private String getFormattedYear(int year) {
        return String.valueOf(year);
    }

    /**
     * Clears the stored payment and any earlier cancel so the next reader requests get answers
     * again.
     */
    public void startTransaction() {
        Global.clearPayment(srPagoActivity);
        cancelOperation = false;
    }

    /**
     * Returns true while no service has been opened.
     */
    public boolean isInit() {
        return (qposService == null);
    }

    /**
     * Starts a trade on the reader, whose result arrives in onDoTradeResult. It needs qposService,
     * so initReader must have opened the reader.
     */
    public void readCard() {
        qposService.doTrade(30);
    }

    /**
     * Closes audio or drops the Bluetooth link and then destroys the service; it does nothing
     * before open() has made a service.
     */
    public void stopReader(){
        if (qposService != null && POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER){
            qposService.closeAudio();
            qposService.onDestroy();
        }else if (qposService != null && POS_TYPE == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER) {
            qposService.disconnectBT();
            qposService.onDestroy();
        }
    }

    /**
     * Loads the two EMV configuration files from the app assets, turns each into hex text, and
     * sends both to the reader in one call.
     */
    public void updateEmvConfig() {
        String emvAppCfg = QPOSUtil.byteArray2Hex(readLine("en_app_keyboard.bin"));
        String emvCapkCfg = QPOSUtil.byteArray2Hex(readLine("en_capk_keyboard.bin"));
        qposService.updateEmvConfig(emvAppCfg, emvCapkCfg);
    }

    /**
     * Reads the whole asset byte by byte into a growing buffer. On any failure it returns the
     * bytes read so far, which can be an empty array.
     */
    private byte[] readLine(String Filename) {
        String strLine = "";
        ByteArrayBuffer baf = new ByteArrayBuffer(0);
        try {
            ContextWrapper cw = new ContextWrapper(srPagoActivity);
            AssetManager am = cw.getAssets();
            InputStream fstream = am.open(Filename);
            int ch = fstream.read();
            while (ch != -1) {
                baf.append((byte) ch);
                ch = fstream.read();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bufdata = baf.toByteArray();
        return bufdata;
    }

    /**
     * Stores the amounts and a temporary listener without starting a read, and mutes the config
     * and battery report in onReturnDeviceInfo.
     */
    public void configurePayment(PaymentListener paymentListener, double amount, double tips, String reference) {
        paymentListenerTem = paymentListener;
        this.amount = amount;
        this.tip = tips;
        this.reference = reference;
    }

    /**
     * Abre una alerta con el layout de lista de dispositivos
     */
    public void deviceList() {
        // Only the inner layout from the inflated view becomes the dialog content.
        LayoutInflater li = LayoutInflater.from(srPagoActivity);
        View promptsView = li.inflate(R.layout.device_list3, null);
        final TextView lblTitle = (TextView) promptsView.findViewById(R.id.lbl_title);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(srPagoActivity);
        final LinearLayout layout1 = (LinearLayout) promptsView.findViewById(R.id.layout);
        alertDialogBuilder.setView(layout1);

        // Kept in the public field so the dialog can be closed from outside.
        alertDialog = alertDialogBuilder.create();
        android.view.Window window = alertDialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.radio_alert);
        alertDialog.show();
    }

    /**
     * Rebuilds the EMV response into the format the reader takes and sends it as the online
     * process result. Parsing faults such as bad hex or short input throw to the caller.
     */
    @Override
    protected void transformEMV(String emvRaw) throws Exception {
        // The first two hex characters give a byte count n; "0A" gives 10, so the first tag covers
        // the next 20 characters.
        String stringSizeToCrop = emvRaw.substring(0,2);
        int intSizeToCrop = Integer.parseInt(stringSizeToCrop, 16);
        String firstTag = emvRaw.substring(2, (intSizeToCrop * 2)+2);
        // The last four characters of the first tag go into the EMV_1 pattern along with its size
        // and full value.
        String finalFourFirstTag = firstTag.substring(firstTag.length() - 4, firstTag.length());
        String transformed = String.format(Definitions.EMV_1(),  Definitions.EMV_FIRST(), finalFourFirstTag,  Definitions.EMV_SECOND(), stringSizeToCrop, firstTag);
        // Only when text remains after the first tag is a second part added. It takes everything
        // from two characters past the second size byte to the end; with n = 10 the size byte sits
        // at 22 to 24 and the second tag starts at 26.
        if (emvRaw.length() > (intSizeToCrop * 2) + 2){
            String stringSizeSecondTag = emvRaw.substring(firstTag.length() + 2, firstTag.length() + 4);
            int intsizeSecondTag = Integer.parseInt(stringSizeSecondTag, 16);
            String secondTag = emvRaw.substring(firstTag.length() + 6, emvRaw.length());
            transformed = String.format(Definitions.EMV_2(),  transformed,  Definitions.EMV_THIRD(), secondTag);

        }
        Logger.logMessage(Definitions.KEY_EMV(), transformed);
        // The reader gets the rebuilt text in place of the fixed online process answer sent in the
        // listener.
        qposService.sendOnlineProcessResult(transformed);
    }

    /**
     * Audio readers are reset by closing and opening the audio link again; Bluetooth readers get a
     * status reset.
     */
    public void resetPos(){
        if(qposService != null) {
            if(POS_TYPE == SrPagoDefinitions.Reader.QPOS_AUDIO_READER){
                qposService.closeAudio();
                qposService.openAudio();
            } else {
                qposService.resetPosStatus();
            }
        }
    }

}
