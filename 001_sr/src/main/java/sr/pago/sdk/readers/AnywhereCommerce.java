/*
 * Runs an audio-jack EMV card reader through the EmvSwipeController library and turns its events
 * into SDK status messages, errors and payment steps. initReader builds and configures the
 * controller, and setup and stop wrap init and teardown. makePayment stores the amount, tip and
 * reference in inherited fields and calls checkCard. onReturnCheckCardResult then picks one of two
 * paths. A chip card goes through startEmv and the onRequest* callbacks, ending in
 * onReturnBatchData. A swipe goes through handleBand and the months or Amex popup. The callbacks
 * share inherited state such as operation, isReading, progressDialog and cancelOperation.
 * onWaitingForCard clears cancelOperation and cancelTransaction sets it, and while it is set the
 * replies to the reader are skipped.
 */
package sr.pago.sdk.readers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Message;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoActivity;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.api.ServiceCore;
import sr.pago.sdk.api.parsers.PixzelleParserResponseFactory;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ServerTimeListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.object.PixzelleClass;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.PixzelleUtilities;

import static sr.pago.sdk.definitions.Definitions.*;

public class AnywhereCommerce extends BaseWalker {

    /**
     * Last command handed to the reader by sendRawAPDU or sendEncryptedAPDU. It is passed with the
     * reader's reply to onReturnAPDU so the listener can match the response to the command.
     */
    String oldAPDU;
    /**
     * Flag returned by handleChip in onRequestOnlineProcess. onReturnBatchData reads it to choose
     * between the months popup and ending the read.
     */
    boolean useCard;

    @Override
    public PixzelleParserResponseFactory buildResponseFactory() {
        return null;
    }

    /**
     * The superclass receives the activity, and the inherited baseWalker field is pointed at this
     * instance.
     */
    public AnywhereCommerce(SrPagoActivity srPago){
        super(srPago);
        baseWalker=this;
    }

    /**
     * Reports INIT_READER first, then builds the controller only when none exists, so a repeated
     * setup reuses the existing instance and its listener. The auto-config string is applied on
     * every call, even when the controller is reused.
     */
    public void initReader(Context context) {
        Logger.logDebug("SrPagoReader", "Iniciando clase reader Anywhere");
        if (srPagoListener != null)
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.INIT_READER);
        if (emvSwipeController == null) {
            EmvSwipeController.setDebugLogEnabled(false);
            emvSwipeController = EmvSwipeController.getInstance(context, new MyEmvSwipeControllerListener());
            // Audio is stopped before it is started, so the audio channel always begins from a
            // fresh start. Device-change detection is turned on so plug and unplug events reach
            // onDevicePlugged and onDeviceUnplugged.
            emvSwipeController.stopAudio();
            emvSwipeController.startAudio();
            emvSwipeController.setDetectDeviceChange(true);
        }
        // The device name is lowercased with Locale.US so the match does not depend on the phone's
        // language setting. Each branch passes a fixed settings string to setAutoConfig.
        if (PixzelleUtilities.getDevice().toLowerCase(Locale.US).contains("sony")) {
            emvSwipeController.setAutoConfig("2b0dce5c3b3c4f7854a21073b3a46410bdda2359a4eb95b617603790872946a30f7457c883146aaf05a75b768aae9b025742700f4609e443d4fb39eec2103be9e82ae047c585feaec4ccf72063a75278230e60fe356874a581120982e2ec78a3");
        } else {
            emvSwipeController.setAutoConfig("640b5c7dea87fb4c6c6233f7dd2cf8443fcb3511f41be1ed31923519a6e5b9805d351673bfe172cc53959b890753470b3f3de416bff1703f73f99a62bdca3a27c407abffe472113fb2e1ee649d6f96a160bbf699dbdfe01a22a32f59d89c8d48");
        }
        // When the reader is already plugged in, onDevicePlugged runs at once so device info is
        // requested without waiting for a plug event.
        if (emvSwipeController.isDevicePresent())
            onDevicePlugged();
    }

    /**
     * Stops audio and drops the controller, so the next initReader builds a new one. Methods that
     * use emvSwipeController without a null check need setup to have run again before they are
     * called; these include readOfflineEMV, sendRawAPDU, makePayment and cancelTransaction.
     */
    public void stopReader() {
        if (this.emvSwipeController != null) {
            Logger.logDebug("SrPagoReader", "Deteniendo reader Anywhere");
            this.emvSwipeController.stopAudio();
            this.emvSwipeController = null;
        }
    }

    @Override
    public void setup(Context context) {
        this.initReader(context);
    }

    @Override
    public void stop() {
        this.stopReader();
    }

    @Override
    public void readOfflineEMV() {
        // Powers on the chip. The reply arrives in onReturnPowerOnIccResult, which logs it and
        // asks for the KSN, and onReturnKsn forwards the UID and KSN to the listener.
        emvSwipeController.powerOnIcc();
    }

    @Override
    public void sendRawAPDU(String apdu) {
        oldAPDU = apdu;
        // The length argument is the character count of the hex string, so "00A40400" is sent with
        // length 8. The reply comes back through onReturnApduResult.
        emvSwipeController.sendApdu(apdu, apdu.length());
    }

    /**
     * Calls service 69 and uses the name of the first returned item as the key for encryptAPDU.
     * The result is sent with PKCS7 padding, and the reply lands in
     * onReturnApduResultWithPkcs7Padding. If the service fails, the listener gets APDU_INTERRUPTED
     * and the chip is powered off.
     */
    @Override
    public void sendEncryptedAPDU(String apdu) {
        oldAPDU = apdu;

        ServiceCore serviceCore = new ServiceCore(srPagoActivity);
        serviceCore.executeService(69, new WebServiceListener() {
            @Override
            public void onSuccess(int code, SPResponse response, int wsNumber) {
                String xkey = ((PixzelleClass) response.getItems().get(0)).getName();
                emvSwipeController.sendApduWithPkcs7Padding(encryptAPDU(apdu, xkey));
            }

            @Override
            public void onError(int code, SPResponse response, int wsNumber) {
                if (srPagoListener != null)
                    srPagoListener.onError(SrPagoDefinitions.Error.APDU_INTERRUPTED);
                emvSwipeController.powerOffIcc();
            }
        }, null, null);
    }

    /**
     * Stores the payment values, then asks the reader to detect a card; the outcome arrives in
     * onReturnCheckCardResult. This overload does not touch affiliation, so a value left by an
     * earlier call with affiliation stays in place.
     */
    @Override
    public void makePayment(double amount, double tip, String reference, PaymentListener paymentListener) {
        this.paymentListener = paymentListener;
        this.amount = amount;
        this.tip = tip;
        this.reference = reference;
        emvSwipeController.checkCard();
    }

    @Override
    public void makePayment(double amount, double tip, String reference, String affiliation, PaymentListener paymentListener) {
        this.paymentListener = paymentListener;
        this.amount = amount;
        this.tip = tip;
        this.affiliation = affiliation;
        this.reference = reference;
        emvSwipeController.checkCard();
    }

    /**
     * Resends with the chipCard flag and listener from the last checkCard result, so it needs a
     * card to have been read before.
     */
    @Override
    public void retryPayment(){
        sendPayment(this.chipCard, this.paymentListener);
    }

    /**
     * Each call replaces operation with a fresh Operation, so any card data from an earlier read
     * is discarded. Every failing branch clears isReading so a new read can start. Most failing
     * branches also close the progress dialog.
     */
    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        operation = new Operation(getSrPagoActivity());
        if (checkCardResult == EmvSwipeController.CheckCardResult.NONE) {
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.NO_CARD_DETECTED);
            isReading = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
            chipCard = true;
            // The minimum is checked on amount alone, without the tip. An amount of 0.50 is
            // rejected with AMOUNT_LESS_THAN_MINIMUM, while 1.00 continues.
            if (this.amount >= 1) {
                if (srPagoListener != null)
                    srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                Logger.logMessage(SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_2));
                // The SDK's own progress dialog is shown only when the host has not asked for
                // custom loading.
                if (!isCustomLoading())
                    progressDialog = ProgressDialog.show(srPagoActivity, EMPTY(),
                            NO_CARD_QUIT(), true);
                // Marks the card as chip rather than swipe. onReturnBatchData needs the EMV flag
                // to be TRUE before it shows the months popup.
                operation.getCard().setEmvFlag(TRUE());
                operation.getCard().setMsrFlag(FALSE());
                Logger.logMessage(CARD(), ICC());
                // Starts the chip transaction. The reader's later requests for an application, an
                // amount, the time, a server check, online processing and final confirmation are
                // answered by the onRequest* methods below.
                emvSwipeController.startEmv(EmvSwipeController.EmvOption.START);
            } else {
                isReading = false;
                if (srPagoListener != null)
                    srPagoListener.onError(SrPagoDefinitions.Error.AMOUNT_LESS_THAN_MINIMUM);
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
            isReading = false;
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.SOUND_INTERFERENCE_1);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isReading = false;
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.CARD_READ);
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
            chipCard = false;
            // A swipe whose service code is _221() or "201" is refused with CARD_WITH_CHIP, so the
            // customer has to insert the chip instead. The SERVICE_CODE entry has to be present in
            // decodeData for this check to run.
            if (decodeData.get(SERVICE_CODE()).equals(_221()) || decodeData.get(SERVICE_CODE()).equals("201")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                isReading = false;
                if (srPagoListener != null)
                    srPagoListener.onError(SrPagoDefinitions.Error.CARD_WITH_CHIP);
            } else if (!decodeData.get(ENC_TRACK_1()).equals(EMPTY()) && !decodeData.get(ENC_TRACK_1()).substring(0, 4).equals(_0000())) {
                if (this.amount >= 1) {
                    // Payment preferences decide whether swiped cards may be charged at all; when
                    // they may not, the listener gets MSR_NOT_ALLOWED.
                    if (PaymentPreferences.getInstance(srPagoActivity).isBandCardPossible()) {
                        handleBand(decodeData);
                        // handleBand fills the card from the track data. A card number longer than
                        // 16 characters is rejected before any popup opens.
                        if (operation.getCard().getCardNumber().length() > 16) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            isReading = false;
                            if (srPagoListener != null)
                                srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                        } else if (validLocation()) {
                            // Amex cards go straight to the Amex popup. Other cards first report
                            // SP_INIT_PERCENTAGE and then get the months popup.
                            if (operation.getCard().getType().equals(AMEX())) {
                                setAmexPopUp();
                            } else {
                                if(srPagoListener != null) srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_INIT_PERCENTAGE);
                                setMonthsPopUp();
                            }
                        } else
                            paymentListener.onError("Tu cobro no fue procesado debido a un error en los datos de ubicación.\nFavor de verificar que se encuentren activos los servicios de ubicación.", SrPagoDefinitions.Error.UNKNOWN);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        isReading = false;
                        if (srPagoListener != null)
                            srPagoListener.onError(SrPagoDefinitions.Error.MSR_NOT_ALLOWED);
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    isReading = false;
                    if (srPagoListener != null)
                        srPagoListener.onError(SrPagoDefinitions.Error.AMOUNT_LESS_THAN_MINIMUM);
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                isReading = false;
                if (srPagoListener != null)
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isReading = false;
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.READER_TIMEOUT);
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {
            // These three results are only logged. No error is sent, isReading is left unchanged
            // and the dialog stays open.
            Logger.logMessage(CARD(), TRACK_2_ONLY());
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.NFC_TRACK2) {
            Logger.logMessage(CARD(), NFC());
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {
            Logger.logMessage(CARD(), USE_ICC_CARD());
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
    }

    @Override
    public void onReturnEncryptDataResult(String encryptedData, String ksn) {
    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String ksn) {
        Logger.logMessage(SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_3));
    }

    /**
     * Sets walkerConnected, then writes every info entry plus type and brand into a JSON string
     * stored under "deviceInfo". If building the JSON fails, paymentListener gets READER_TIMEOUT
     * and nothing after that point runs.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        walkerConnected = true;
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : deviceInfoData.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            json.put("type", "audio");
            json.put("brand", "Anywhere Commerce");
            Logger.logDebug("device", json.toString());
            Global.setStringKey(srPagoActivity, "deviceInfo", json.toString());
        } catch (Exception ex) {
            paymentListener.onError(SrPagoDefinitions.Error.READER_TIMEOUT);
            Logger.logError(ex);
            return;
        }
        // Only the first character of the firmware version counts. "8.1" gives 8 and loads the
        // Amex key, while "7.4" gives 7 and skips it.
        if (Integer.parseInt(String.valueOf(deviceInfoData.get(FIRMWARE_VERSION()).charAt(0))) >= 8) {
            loadAmexCAPKS();
        }
        // Type and brand are also added to the map itself, so the listener sees the same extra
        // fields that went into the stored JSON.
        deviceInfoData.put("type", "audio");
        deviceInfoData.put("brand", "Anywhere Commerce");
        if (srPagoListener != null)
            srPagoListener.onReturnDeviceInfo(deviceInfoData);
        // The battery and firmware step has its own try block, so a missing or non-numeric battery
        // value is only logged. The device-info callback has already been sent by then.
        try {
            int batteryPercentage = Integer.parseInt(deviceInfoData.get(BATTERY_PERCENTAGE()));
            String firmwareVersion = deviceInfoData.get(FIRMWARE_VERSION());
            Logger.logMessage(FIRMWARE_VERSION(), firmwareVersion);
            if (srPagoListener != null) srPagoListener.deviceBaterry(batteryPercentage);
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Builds one CAPK from the fixed CAPK_* values and pushes it to the reader. The update result
     * goes to onReturnUpdateCAPKResult, which does nothing with it. Nothing happens while the
     * controller is null.
     */
    public void loadAmexCAPKS() {
        if (emvSwipeController != null) {
            Logger.logDebug("SrPago", "loadAmexCAPKS");
            CAPK capk = new CAPK();
            capk.location = CAPK_LOCATION();
            capk.rid = CAPK_RID();
            capk.exponent = CAPK_EXPONENT();
            capk.modulus = CAPK_MODULUS();
            capk.checksum = CAPK_CHECKSUM();
            capk.size = CAPK_SIZE();
            capk.index = CAPK_INDEX();
            emvSwipeController.updateCAPK(capk);
        }
    }

    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {

    }

    /**
     * Only an approved Amex transaction sends an empty Message to the activity handler. An
     * approved non-Amex transaction is only logged, and onReturnBatchData continues that flow.
     * Every other result closes the dialog and maps to an error. Any result not listed explicitly
     * becomes READER_UNKNOWN.
     */
    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
        if (srPagoListener != null)
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_RETURN_TRANSACTION_RESULT);
        Logger.logMessage(RESULT(), transactionResult + EMPTY());
        if (transactionResult == EmvSwipeController.TransactionResult.APPROVED) {
            Logger.logMessage(TRANSACTION_RESULT(), APPROVED());
            if (operation.getCard().getType().equals(AMEX())) {
                Message msg = new Message();
                srPagoActivity.handler.sendMessage(msg);
            }
        } else if (transactionResult == EmvSwipeController.TransactionResult.DECLINED) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.CARD_DECLINED);
        } else if (transactionResult == EmvSwipeController.TransactionResult.TERMINATED) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.TERMINATED);
        } else if (transactionResult == EmvSwipeController.TransactionResult.ICC_CARD_REMOVED) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (srPagoListener != null) srPagoListener.onError(SrPagoDefinitions.Error.CARD_REMOVED);
        } else if (transactionResult == EmvSwipeController.TransactionResult.NOT_ICC || transactionResult == EmvSwipeController.TransactionResult.CANCEL) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.TRANSACTION_INTERRUPTED);
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        }
    }

    @Override
    public void onReturnTransactionLog(String tlv) {
    }

    @Override
    public void onReturnReversalData(String tlv) {
    }

    /**
     * The power-on outcome, KSN and ATR are only logged. The KSN request that follows is sent
     * whether or not power-on succeeded.
     */
    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        Logger.logMessage(SUCCESS_POWER_ON(), EMPTY() + isSuccess);
        Logger.logMessage(KSN(), ksn);
        Logger.logMessage(ATR(), atr);
        // The KSN data arrives in onReturnKsn.
        emvSwipeController.getKsn();
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
    }

    /**
     * The reply is forwarded even when isSuccess is false, and unlike the padded variant it leaves
     * the chip powered.
     */
    @Override
    public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
        Logger.logMessage(SUCCESS(), EMPTY() + isSuccess);
        if (srPagoListener != null)
            srPagoListener.onReturnAPDU(oldAPDU, apdu);
    }

    /**
     * A failed exchange is reported as BAD_APDU instead of being forwarded.
     */
    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
        Logger.logMessage(SUCCESS(), EMPTY() + isSuccess);
        if (isSuccess) {
            if (srPagoListener != null)
                srPagoListener.onReturnAPDU(oldAPDU, apdu);
        } else {
            if (srPagoListener != null)
                srPagoListener.onError(SrPagoDefinitions.Error.BAD_APDU);
        }
        // Powers off the chip in both cases, which ends the session started by readOfflineEMV.
        emvSwipeController.powerOffIcc();
    }

    @Override
    public void onReturnViposExchangeApduResult(String apdu) {
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
    }

    @Override
    public void onReturnExchangeApduResult(String apdu) {
    }

    @Override
    public void onReturnBatchExchangeApduResult(Hashtable<Integer, String> data) {
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        Logger.logDebug(TLV(), tlv);
    }

    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean isSuccess, String response, int responseLength) {
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean isSuccess) {
    }

    @Override
    public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String data, int dataLength) {
    }

    /**
     * Forwards the UDI() and EMV_KSN() entries of the map as the UID and KSN.
     */
    @Override
    public void onReturnKsn(Hashtable<String, String> ksnData) {
        if (srPagoListener != null)
            srPagoListener.onReturnUIDAndKSN(ksnData.get(UDI()), ksnData.get(EMV_KSN()));
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String value) {
    }

    /**
     * Always picks the first application in the list, without asking the user. When the operation
     * is cancelled, nothing is sent.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        if (!cancelOperation) {
            if (srPagoListener != null)
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_SELECTED_APLICATION);
            int indexToSelect = 0;
            emvSwipeController.selectApplication(indexToSelect);
        }
    }

    @Override
    public void onRequestSetAmount() {
        // getFinalAmount is called even when the operation is cancelled, but the amount is only
        // sent when it is not.
        double chosenAmount = getFinalAmount();
        if (!cancelOperation) {
            if (srPagoListener != null)
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_SET_AMOUNT);
            // The amount is formatted with Locale.US so the decimal separator is always a dot,
            // whatever the phone's language. The transaction is marked as goods, and the returned
            // validation is only logged.
            boolean validation = emvSwipeController.setAmount(
                    String.format(Locale.US, _2f(), chosenAmount), EMPTY(), _484(), EmvSwipeController.TransactionType.GOODS);
            Logger.logMessage(SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_3));
            Logger.logMessage(VALIDATION(), EMPTY() + validation);
        }
    }

    @Override
    public void onRequestPinEntry() {
    }

    @Override
    public void onRequestVerifyID(String tlv) {
    }

    /**
     * Answers that the server is reachable without testing the network. The online step itself
     * happens later in onRequestOnlineProcess.
     */
    @Override
    public void onRequestCheckServerConnectivity() {
        if (!cancelOperation) {
            if (srPagoListener != null)
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_CHECK_SERVER_CONNECTIVITY);
            emvSwipeController.sendServerConnectivity(true);
            Logger.logMessage(SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_5));
        }
    }

    /**
     * Builds a local timestamp from two-digit fields in the order given to _6s(): year, month,
     * day, hour, minute, second. This local time is only the fallback; the server time is
     * preferred.
     */
    @Override
    public void onRequestTerminalTime() {

        Calendar cal = Calendar.getInstance();
        String sec = getFormattedNumber(cal.get(Calendar.SECOND));
        String min = getFormattedNumber(cal.get(Calendar.MINUTE));
        String hour = getFormattedNumber(cal.get(Calendar.HOUR_OF_DAY));
        String year = getFormattedYear(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, so one is added; the first month becomes "01".
        String month = getFormattedNumber(cal.get(Calendar.MONTH) + 1);
        String day = getFormattedNumber(cal.get(Calendar.DAY_OF_MONTH));

        final String finalTime = String.format(_6s(), year, month, day, hour, min, sec);
        Logger.logMessage(FINAL_TIME(), finalTime);

        // If the operation was cancelled, no terminal time is sent to the reader at all.
        if (!cancelOperation) {
            if (srPagoListener != null) {
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_TERMINAL_TIME);
            }

            new PaymentService();
            // Prefer the server time; fall back to the local time on error
            PaymentService.getServerTime(context, new ServerTimeListener() {
                @Override
                public void onSuccess(Object result) {
                    // The server time string is sent to the reader unchanged, without the local
                    // formatting.
                    String time = ((PixzelleClass) result).getName();
                    emvSwipeController.sendTerminalTime(time);
                }

                @Override
                public void onError(SrPagoDefinitions.Error error) {
                    emvSwipeController.sendTerminalTime(finalTime);
                }

                @Override
                public void onError(String error, SrPagoDefinitions.Error errorCode) {
                    emvSwipeController.sendTerminalTime(finalTime);
                }
            });
        }
    }

    /**
     * Values below 10 go through the FORMATTED_NUMBER() pattern and larger ones are plain digits,
     * so 7 and 42 are handled by different branches.
     */
    private String getFormattedNumber(int time) {
        if (time < 10) {
            return String.format(FORMATTED_NUMBER(), time);
        }
        return String.valueOf(time);
    }

    /**
     * Keeps the last two characters of the year, so any four-digit year is reduced to its final
     * two digits.
     */
    private String getFormattedYear(int time) {
        return String.valueOf(time).substring(String.valueOf(time).length() - 2, String.valueOf(time).length());
    }

    /**
     * handleChip reads the TLV into the operation, and its result is kept in useCard for
     * onReturnBatchData. Amex cards jump to the Amex popup without sending an online result here.
     * Other cards send ONLINE_PROCESS() only when the TLV is non-empty, and store the TLV as card
     * data only when the swipe flag is TRUE.
     */
    @Override
    public void onRequestOnlineProcess(String tlv) {
        if (srPagoListener != null)
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_ONLINE_PROCESS);
        useCard = handleChip(tlv);
        if (operation.getCard().getType().equals(AMEX())) {
            setAmexPopUp();
        } else {
            Logger.logMessage(SR_PAGO(), srPagoActivity.getResources().getString(R.string.sr_pago_payment_step_5));
            if (tlv.length() > 0) {
                emvSwipeController.sendOnlineProcessResult(ONLINE_PROCESS());
                if (operation.getCard().getMsrFlag().equals(TRUE()))
                    operation.getCard().setData(tlv);
            }
        }
    }

    /**
     * Asks the controller whether the reader is present; reports false after stopReader has
     * cleared it.
     */
    @Override
    public boolean isConnected() {
        if (emvSwipeController != null) {
            return emvSwipeController.isDevicePresent();
        }
        return false;
    }

    /**
     * Continues only for a non-Amex card marked as chip in onReturnCheckCardResult. When useCard
     * is set, the months popup opens. Otherwise reading ends and the dialog closes.
     */
    @Override
    public void onReturnBatchData(String tlv) {
        if (srPagoListener != null)
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_RETURN_BATCH_DATA);
        if (operation != null) {
            if (operation.getCard() != null) {
                if (!operation.getCard().getType().equals(AMEX())) {
                    if (operation.getCard().getEmvFlag().equals(TRUE())) {
                        if (useCard) {
                            setMonthsPopUp();
                        } else {
                            isReading = false;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }
            }
        }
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

    /**
     * Confirms automatically unless the operation was cancelled.
     */
    @Override
    public void onRequestFinalConfirm() {
        if (!cancelOperation) {
            if (srPagoListener != null)
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_FINAL_CONFIRM);
            emvSwipeController.sendFinalConfirmResult(true);
        }
    }

    @Override
    public void onAutoConfigProgressUpdate(double progress) {
        Logger.logDebug(SR_PAGO(), EMPTY() + progress);
    }

    /**
     * Default settings delete the saved configuration file. Other settings overwrite it, because
     * append is false. The directory is created first when missing. Write errors are only logged,
     * so a failed save does not stop the reader.
     */
    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        Logger.logMessage(CONFIG_COMPLETED(), COMPLETED());
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + CONFIG_LOCATION();
        String fileName = CONFIG_FILE();
        if (isDefaultSettings) {
            new File(filePath + fileName).delete();
        } else {
            try {
                File dir = new File(filePath);
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(filePath + fileName, false);
                fos.write(autoConfigSettings.getBytes());
                fos.flush();
                fos.close();
            } catch (Exception ex) {
                Logger.logError(ex);
            }
        }
    }

    /**
     * Only these two errors are logged. Any other auto-config error is ignored.
     */
    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
        if (autoConfigError == EmvSwipeController.AutoConfigError.PHONE_NOT_SUPPORTED) {
            Logger.logWarning(EMV_ERROR(), PHONE_NOT_SUPPORTED());
        } else if (autoConfigError == EmvSwipeController.AutoConfigError.INTERRUPTED) {
            Logger.logWarning(EMV_ERROR(), INTERRUPTED());
        }
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
    }

    @Override
    public void onNoDeviceDetected() {
        if (srPagoListener != null)
            srPagoListener.onNoDeviceDetected();
    }

    /**
     * Clears batteryLow and requests device info, which arrives in onReturnDeviceInfo where
     * walkerConnected is set. The listener is told only when a controller exists.
     */
    @Override
    public void onDevicePlugged() {
        Logger.logMessage(CARD(), DEVICE_PLUGGED());
        this.batteryLow = false;
        if (this.emvSwipeController != null) {
            this.emvSwipeController.getDeviceInfo();
            if (this.srPagoListener != null) {
                this.srPagoListener.onDevicePlugged();
            }
        }
    }

    /**
     * Reverses the plug state: marks the reader disconnected, sets batteryLow, closes the progress
     * dialog and the months popup, and informs the listener.
     */
    @Override
    public void onDeviceUnplugged() {
        walkerConnected = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        batteryLow = true;
        if (this.srPagoListener != null)
            this.srPagoListener.onDeviceUnplugged();
        if (alertMonths != null) {
            alertMonths.dismiss();
        }
    }

    @Override
    public void onDeviceHere(boolean isHere) {
    }

    /**
     * isReading is cleared before the listener check, so even without a listener the reader can
     * start a new read. A null state, CMD_NOT_AVAILABLE, INVALID_FUNCTION_IN_CURRENT_MODE and any
     * unlisted state send no error. CRC and communication failures both map to COMM_ERROR.
     */
    @Override
    public void onError(EmvSwipeController.Error errorState, String errorMessage) {
        isReading = false;
        Logger.logWarning(READER_ERROR(), EMPTY() + errorState + "\n" + errorMessage);
        if (srPagoListener == null) return;
        if (errorState == null || errorState == EmvSwipeController.Error.CMD_NOT_AVAILABLE) {
        } else if (errorState == EmvSwipeController.Error.TIMEOUT) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_TIMEOUT);
        } else if (errorState == EmvSwipeController.Error.DEVICE_RESET) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.UNKNOWN) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.DEVICE_BUSY) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_BUSY);
        } else if (errorState == EmvSwipeController.Error.INPUT_OUT_OF_RANGE) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.INPUT_INVALID_FORMAT) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.INPUT_ZERO_VALUES) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.INPUT_INVALID) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.CASHBACK_NOT_SUPPORTED) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.CRC_ERROR) {
            srPagoListener.onError(SrPagoDefinitions.Error.COMM_ERROR);
        } else if (errorState == EmvSwipeController.Error.COMM_ERROR) {
            srPagoListener.onError(SrPagoDefinitions.Error.COMM_ERROR);
        } else if (errorState == EmvSwipeController.Error.INVALID_FUNCTION_IN_CURRENT_MODE) {
        } else if (errorState == EmvSwipeController.Error.VOLUME_WARNING_NOT_ACCEPTED) {
            srPagoListener.onError(SrPagoDefinitions.Error.WARNING_NOT_ACCEPTED);
        } else if (errorState == EmvSwipeController.Error.FAIL_TO_START_AUDIO) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        }
    }

    @Override
    public void onPowerDown() {
    }

    @Override
    public void onUsbConnected() {
    }

    @Override
    public void onUsbDisconnected() {
    }

    /**
     * The first two hex characters give the byte count of the first section. With "0A", 10 bytes
     * means the 20 characters at indexes 2 to 21. The last four characters of that section become
     * tagLength, and the pieces are combined through the EMV_1() pattern. When data remains, the
     * rest after the section's length plus 6 characters is appended through EMV_2(). Input that is
     * too short or not hex throws, and the throws clause passes that to the caller.
     */
    @Override
    public void transformEMV(String emvData) throws Exception{
        String sizeToCrop = emvData.substring(0, 2);
        int sizeInt = Integer.parseInt(sizeToCrop, 16);
        String tagFirstSection = emvData.substring(2, (sizeInt * 2) + 2);
        String tagLength = tagFirstSection.substring(tagFirstSection.length() - 4, tagFirstSection.length());
        String finalEmvData = String.format(EMV_1(), EMV_FIRST(), tagLength, EMV_SECOND(), sizeToCrop, tagFirstSection);
        if(emvData.length() > (sizeInt*2)+2){
            String tagSecondSection = emvData.substring(tagFirstSection.length() + 6, emvData.length());
            finalEmvData = String.format(EMV_2(), finalEmvData, EMV_THIRD(), tagSecondSection);
        }
        Logger.logMessage(KEY_EMV(), finalEmvData);
        emvSwipeController.sendOnlineProcessResult(finalEmvData);
    }

    /**
     * Sets the flag that makes the onRequest* handlers stop replying, then restarts audio on the
     * controller.
     */
    @Override
    public void cancelTransaction(SrPagoDefinitions.Status status) {
        cancelOperation = true;
        emvSwipeController.stopAudio();
        emvSwipeController.startAudio();
    }

    @Override
    public void devolutionWithId(String referenceId) {
        // Passes the reference straight to the inherited sendDevolution.
        sendDevolution(referenceId);
    }

    /**
     * Clears the stored payment data for the activity before a new transaction.
     */
    public void startTransaction() {
        Global.clearPayment(srPagoActivity);
    }

    /**
     * Clears cancelOperation, so a transaction cancelled earlier does not block the replies for
     * the card now awaited.
     */
    @Override
    public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
        cancelOperation = false;
        if (srPagoListener != null)
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> hashtable) {
    }

    @Override
    public void onReturnCAPKList(List<CAPK> list) {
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
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {
    }

    @Override
    public void onReturnEmvReport(String s) {
    }

    @Override
    public void onReturnEmvCardBalance(boolean b, String s) {
    }

    @Override
    public void onReturnEmvLoadLog(String[] strings) {
    }

    @Override
    public void onReturnEmvTransactionLog(String[] strings) {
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
    public void onReturnEncryptPinResult(String pin, String ksn){

    }

    // Encryption is not implemented; always returns null
    private String encryptAPDU(String apdu, String key) {

        String encodedB64 = null;
        return encodedB64;
    }

    /**
     * Restarts the audio channel of a live controller the same way cancelTransaction does, but
     * leaves cancelOperation unchanged. Does nothing after stopReader.
     */
    public void resetPos() {
        if (this.emvSwipeController != null) {
            this.emvSwipeController.stopAudio();
            this.emvSwipeController.startAudio();
        }
    }

}
