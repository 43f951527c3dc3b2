/*
 * Adapts an audio-jack EMV and magnetic-stripe card reader, driven through the EmvSwipeController
 * library, to the SDK's listener and payment flow inherited from BaseWalkerV2. setup builds the
 * controller and starts audio, and a plugged reader then triggers getDeviceInfo, whose callback
 * stores the device details and may load an extra CAPK. makePayment stores the amount, tip,
 * reference and listener in inherited fields and calls checkCard; onReturnCheckCardResult sends
 * chip cards into the EMV request callbacks and swiped cards into band handling and the months or
 * Amex popups. The shared flags are cancelOperation, which gates the EMV request callbacks, plus
 * isReading, progressDialog and oldAPDU, which pairs each APDU response with its request.
 */
package sr.pago.sdk.readers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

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
import java.util.Set;

import org.json.JSONObject;

import sr.pago.sdk.R;
import sr.pago.sdk.SignatureActivity;
import sr.pago.sdk.SrPagoActivity;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.api.ServiceCore;
import sr.pago.sdk.api.parsers.PixzelleParserResponseFactory;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.OnSignatureCompleteListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.ServerTimeListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentPreferences;
import sr.pago.sdk.object.PixzelleClass;
import sr.pago.sdk.object.response.TicketsResponse;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.PixzelleUtilities;

/**
 * Most EmvSwipeController callbacks are overridden here; the ones left empty make the reader's
 * event for that step a no-op.
 */
public class AnywhereCommerceV2 extends BaseWalkerV2 {
    /**
     * Holds the most recent APDU given to sendRawAPDU or sendEncryptedAPDU, so the response
     * callbacks can hand the listener the request together with its reply; a second send before a
     * reply overwrites it.
     */
    String oldAPDU;
    /**
     * Set from handleChip in onRequestOnlineProcess and read later in onReturnBatchData to decide
     * between the months popup and ending the read.
     */
    boolean useCard;

    /**
     * Both constructors point the inherited baseWalker field at this instance once the base class
     * is built.
     */
    @Deprecated
    public AnywhereCommerceV2(SrPagoActivity activity) {
        super(activity);
        baseWalker = this;
    }

    public AnywhereCommerceV2(Context context) {
        super(context);
        baseWalker = this;
    }

    /**
     * This reader builds no parser factory, so callers of this method get null.
     */
    @Override
    public PixzelleParserResponseFactory buildResponseFactory() {
        return null;
    }

    /**
     * The controller is created only while emvSwipeController is null, so repeated setup calls
     * reuse it until stopReader clears it; stopAudio followed by startAudio restarts the audio
     * channel of a fresh controller.
     */
    public void initReader(Context context) {
        Logger.logDebug("SrPagoReader", "Iniciando clase reader Anywhere");

        if (srPagoListener != null) {
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.INIT_READER);
        }

        if (emvSwipeController == null) {
            EmvSwipeController.setDebugLogEnabled(false);
            emvSwipeController = EmvSwipeController.getInstance(context, new MyEmvSwipeControllerListener());
            emvSwipeController.stopAudio();
            emvSwipeController.startAudio();
            emvSwipeController.setDetectDeviceChange(true);
        }
        // The auto-config profile depends on the device name: any name that contains "sony" in any
        // case gets the first string, and every other device gets the second. Lowercasing with
        // Locale.US keeps the match independent of the phone's language.
        if (PixzelleUtilities.getDevice().toLowerCase(Locale.US).contains("sony")) {
            emvSwipeController.setAutoConfig("2b0dce5c3b3c4f7854a21073b3a46410bdda2359a4eb95b617603790872946a30f7457c883146aaf05a75b768aae9b025742700f4609e443d4fb39eec2103be9e82ae047c585feaec4ccf72063a75278230e60fe356874a581120982e2ec78a3");
        } else {
            emvSwipeController.setAutoConfig("640b5c7dea87fb4c6c6233f7dd2cf8443fcb3511f41be1ed31923519a6e5b9805d351673bfe172cc53959b890753470b3f3de416bff1703f73f99a62bdca3a27c407abffe472113fb2e1ee649d6f96a160bbf699dbdfe01a22a32f59d89c8d48");
        }
        // When the reader is already inserted, onDevicePlugged is called directly so device info
        // is requested right away instead of waiting for a plug event.
        if (emvSwipeController.isDevicePresent()) {
            onDevicePlugged();
        }
    }

    /**
     * Clearing the field makes the next initReader build a new controller. Methods that call
     * emvSwipeController without a null check, such as makePayment and sendRawAPDU, need setup to
     * have run again first.
     */
    public void stopReader() {
        if (emvSwipeController != null) {
            Logger.logDebug("SrPagoReader", "Deteniendo reader Anywhere");
            emvSwipeController.stopAudio();
            emvSwipeController = null;
        }
    }

    /**
     * Restarts audio on the existing controller without rebuilding it, and does nothing once the
     * reader has been stopped.
     */
    @Override
    public void resetPos() {
        if (emvSwipeController != null) {
            emvSwipeController.stopAudio();
            emvSwipeController.startAudio();
        }
    }

    @Override
    public void setup(Context context) {
        initReader(context);
    }

    @Override
    public void stop() {
        stopReader();
    }

    /**
     * Powering the card triggers onReturnPowerOnIccResult, which asks for the KSN; onReturnKsn
     * then hands the UID and KSN to the listener.
     */
    @Override
    public void readOfflineEMV() {
        emvSwipeController.powerOnIcc();
    }

    @Override
    public void sendRawAPDU(String apdu) {
        // Stored before sending so onReturnApduResult can report this request with its response.
        // The length argument is the character count of the hex string.
        oldAPDU = apdu;
        emvSwipeController.sendApdu(apdu,
                apdu.length());
    }

    @Override
    public void sendEncryptedAPDU(String apdu) {

        // A key is fetched from the server, the APDU is encrypted with it and sent with PKCS7
        // padding. The reply arrives in onReturnApduResultWithPkcs7Padding, which powers the card
        // off.
        ServiceCore coreService = new ServiceCore(context);
        oldAPDU = apdu;
        coreService.executeService(69, new WebServiceListener() {
            @Override
            public void onSuccess(int webservice, SPResponse response, int sourceWS) {
                // The key is taken from the name of the first item in the service response.
                String key = ((PixzelleClass) response.getItems().get(0)).getName();
                String encryptedData = encryptAPDU(apdu, key);
                emvSwipeController.sendApduWithPkcs7Padding(encryptedData);
            }

            @Override
            public void onError(int webservice, SPResponse response, int sourceWS) {
                // On a service failure the exchange is abandoned: the listener gets
                // APDU_INTERRUPTED and the card is powered off, the same way the padded-APDU reply
                // path ends.
                if (srPagoListener != null) {
                    srPagoListener.onError(SrPagoDefinitions.Error.APDU_INTERRUPTED);
                }
                emvSwipeController.powerOffIcc();
            }
        }, null, null);
    }

    @Override
    public void makePayment(double amount, double tip, String token, PaymentListener listener) {
        // These inherited fields are read later: amount by the minimum-amount checks in
        // onReturnCheckCardResult and, through getFinalAmount, in onRequestSetAmount. This
        // overload leaves affiliation at whatever value it already had.
        this.paymentListener = listener;
        this.amount = amount;
        this.tip = tip;
        this.reference = token;
        // checkCard starts waiting for a card; onWaitingForCard fires first, then
        // onReturnCheckCardResult with the chip or swipe result.
        emvSwipeController.checkCard();

    }

    @Override
    public void makePayment(double amount, double tip, String token, String paymentAffiliation, PaymentListener listener) {
        this.paymentListener = listener;
        this.amount = amount;
        this.tip = tip;
        // Only this overload sets the affiliation used for the payment.
        this.affiliation = paymentAffiliation;
        this.reference = token;
        emvSwipeController.checkCard();
    }

    @Override
    public void retryPayment() {
        // Sends the payment again without reading the card, using the chipCard flag from the last
        // check-card result and the current paymentListener.
        sendPayment(chipCard, paymentListener);
    }

    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {

        // Every check-card result starts a new Operation, so card data from an earlier attempt is
        // not carried over.
        operation = new Operation(getContext());

        if (checkCardResult == EmvSwipeController.CheckCardResult.NONE) {
            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.NO_CARD_DETECTED);
            }

            isReading = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
            // A chip card needs an amount of at least 1 before EMV starts: 0.50 fails with
            // AMOUNT_LESS_THAN_MINIMUM, while 1.00 proceeds. cancelOperation is cleared so the EMV
            // request callbacks answer the reader.
            chipCard = true;
            if (amount >= 1) {
                cancelOperation = false;

                if (srPagoListener != null) {
                    srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED);
                }
                Logger.logMessage(Definitions.SR_PAGO(), context.getResources().getString(R.string.sr_pago_payment_step_2));
                // The EMV flag set here is what onReturnBatchData checks before it shows the
                // months popup.
                operation.getCard().setEmvFlag(Definitions.TRUE());
                operation.getCard().setMsrFlag(Definitions.FALSE());
                Logger.logMessage(Definitions.CARD(), Definitions.ICC());
                // The following steps arrive as the onRequest callbacks below (application
                // selection, amount, terminal time, connectivity, online process), and each one
                // answers only while cancelOperation is false.
                emvSwipeController.startEmv(EmvSwipeController.EmvOption.START);
            } else {
                isReading = false;
                if (srPagoListener != null) {
                    srPagoListener.onError(SrPagoDefinitions.Error.AMOUNT_LESS_THAN_MINIMUM);
                }
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
            // A non-chip result from the chip check is reported to the listener as
            // SOUND_INTERFERENCE_1.
            isReading = false;
            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.SOUND_INTERFERENCE_1);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            isReading = false;
            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.CARD_READ);
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.MCR) {
            // For a swipe the decoded service code is checked first. A code equal to
            // Definitions._221() or to "201" is refused with CARD_WITH_CHIP, because the
            // magnetic-stripe service-code convention marks such a card as chip-capable, so it has
            // to be inserted.
            chipCard = false;

            if (decodeData.get(Definitions.SERVICE_CODE()).equals(Definitions._221()) || decodeData.get(Definitions.SERVICE_CODE()).equals("201")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                isReading = false;
                if (srPagoListener != null) {
                    srPagoListener.onError(SrPagoDefinitions.Error.CARD_WITH_CHIP);
                }
            } else if (decodeData.get(Definitions.ENC_TRACK_1()).equals(Definitions.EMPTY()) || decodeData.get(Definitions.ENC_TRACK_1()).substring(0, 4).equals(Definitions._0000())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                isReading = false;
                if (srPagoListener != null) {
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                }
            } else {
                if (amount >= 1) {
                    // Swiped payments go ahead only when the stored payment preferences allow band
                    // cards; otherwise the listener gets MSR_NOT_ALLOWED.
                    if (PaymentPreferences.getInstance(getContext()).isBandCardPossible()) {
                        handleBand(decodeData);
                        // After handleBand runs, the card number in operation is length-checked: a
                        // 19-character number is refused as READER_UNKNOWN, while 16 or fewer
                        // characters continue.
                        if (operation.getCard().getCardNumber().length() > 16) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            isReading = false;
                            if (srPagoListener != null) {
                                srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
                            }
                        } else {
                            // Location has to be valid before any popup appears; otherwise
                            // paymentListener receives the location message with Error.UNKNOWN.
                            if (validLocation()) {
                                // Amex cards go to the Amex popup, and every other card type gets
                                // SP_INIT_PERCENTAGE followed by the months popup.
                                if (operation.getCard().getType().equals(Definitions.AMEX())) {
                                    setAmexPopUp();
                                } else {
                                    if (srPagoListener != null) {
                                        srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_INIT_PERCENTAGE);
                                    }

                                    setMonthsPopUp();
                                }
                            } else {

                                paymentListener.onError("Tu cobro no fue procesado debido a un error en los datos de ubicaci\u00f3n.\nFavor de verificar que se encuentren activos los servicios de ubicaci\u00f3n.", SrPagoDefinitions.Error.UNKNOWN);
                            }
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        isReading = false;
                        if (srPagoListener != null) {
                            srPagoListener.onError(SrPagoDefinitions.Error.MSR_NOT_ALLOWED);
                        }
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    isReading = false;
                    if (srPagoListener != null) {
                        srPagoListener.onError(SrPagoDefinitions.Error.AMOUNT_LESS_THAN_MINIMUM);
                    }
                }

            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
            // When the reader gives no response, the read ends and the listener gets
            // READER_TIMEOUT.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isReading = false;
            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.READER_TIMEOUT);
            }
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {
            // The track-2-only, NFC and use-chip results are only logged; they leave isReading and
            // the dialog as they are.
            Logger.logMessage(Definitions.CARD(), Definitions.TRACK_2_ONLY());
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.NFC_TRACK2) {
            Logger.logMessage(Definitions.CARD(), Definitions.NFC());
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {
            Logger.logMessage(Definitions.CARD(), Definitions.USE_ICC_CARD());
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {

    }

    @Override
    public void onReturnEncryptDataResult(String s, String s1) {

    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult requestStatus, String s) {
        // Only logs the step; the start status and the string argument are not inspected.
        Logger.logMessage(Definitions.SR_PAGO(), getContext().getResources().getString(R.string.sr_pago_payment_step_3));
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {

        // Marks the reader connected as soon as any device info arrives.
        walkerConnected = true;
        try {
            // Every entry plus the "type" and "brand" values is written into a JSON string and
            // saved under "deviceInfo". If the JSON fails, paymentListener gets READER_TIMEOUT and
            // the method returns before the CAPK load and the listener notification.
            JSONObject device = new JSONObject();

            Set<Map.Entry<String, String>> entries = deviceInfoData.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                device.put(entry.getKey(), entry.getValue());
            }

            device.put("type", "audio");
            device.put("brand", "Anywhere Commerce");

            Logger.logDebug("device", device.toString());
            Global.setStringKey(getContext(), "deviceInfo", device.toString());

        } catch (Exception e) {
            paymentListener.onError(SrPagoDefinitions.Error.READER_TIMEOUT);
            Logger.logError(e);
            return;
        }

        // Only the first character of the firmware version is parsed: "8.1" gives 8 and loads the
        // extra CAPK, while "7.4" gives 7 and skips it.
        if (Integer.parseInt(String.valueOf(deviceInfoData.get(Definitions.FIRMWARE_VERSION()).charAt(0))) >= 8) {
            loadAmexCAPKS();
        }

        // The same type and brand keys go into the hashtable itself, so the listener sees the same
        // fields that were stored as JSON.
        deviceInfoData.put("type", "audio");
        deviceInfoData.put("brand", "Anywhere Commerce");
        if (srPagoListener != null) {
            srPagoListener.onReturnDeviceInfo(deviceInfoData);
        }

        // The battery and firmware reads sit in their own try block, so a missing or non-numeric
        // battery value is only logged and does not undo the steps above.
        try {
            int bat = Integer.parseInt(deviceInfoData.get(Definitions.BATTERY_PERCENTAGE()));
            String firmware = deviceInfoData.get(Definitions.FIRMWARE_VERSION());
            Logger.logMessage(Definitions.FIRMWARE_VERSION(), firmware);

            if (srPagoListener != null) {
                srPagoListener.deviceBaterry(bat);
            }
        } catch (Exception error) {
            Logger.logError(error);
        }
    }

    /**
     * Builds one CAPK entirely from Definitions constants and hands it to updateCAPK. The result
     * comes back in onReturnUpdateCAPKResult, which ignores it. Does nothing while the controller
     * is stopped.
     */
    public void loadAmexCAPKS() {
        if (emvSwipeController != null) {
            Logger.logDebug("SrPago", "loadAmexCAPKS");
            CAPK capk = new CAPK();
            capk.location = Definitions.CAPK_LOCATION();
            capk.rid = Definitions.CAPK_RID();
            capk.exponent = Definitions.CAPK_EXPONENT();
            capk.modulus = Definitions.CAPK_MODULUS();
            capk.checksum = Definitions.CAPK_CHECKSUM();
            capk.size = Definitions.CAPK_SIZE();
            capk.index = Definitions.CAPK_INDEX();

            emvSwipeController.updateCAPK(capk);
        }
    }

    /**
     * This one-argument form does nothing; transaction outcomes are handled by the overload that
     * also takes the hashtable.
     */
    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {

    }

    /**
     * The stored receipt is passed to SignatureActivity and then replaced in Global by the
     * "pxlNull" marker, so a later call does not read the same receipt. When the signature
     * completes, the returned receipt is parsed; if parsing fails, success is still reported, with
     * a null ticket.
     */
    private void openSignature() {
        Intent signature = new Intent(context, SignatureActivity.class);
        signature.putExtra(Definitions.KEY_SIGNATURE(), 1);
        signature.putExtra("receipt", Global.getStringKey(context, "receipt"));
        Global.setStringKey(context, "receipt", "pxlNull");
        signature.putExtra("cardHolder", Global.getInstance().holder);
        signature.putExtra("amount", Global.getInstance().amount);

        OnSignatureCompleteListener listener = new OnSignatureCompleteListener() {
            @Override
            public void onSignatureComplete(Intent data) {
                try {
                    TicketsResponse responseObject = TicketsResponse.parseTransaction(data.getStringExtra("receipt"));
                    paymentListener.onPaymentSuccess(responseObject, null);
                } catch (Exception e) {
                    paymentListener.onPaymentSuccess(null, null);
                }

            }
        };

        signature.putExtra("listener", listener);
        context.startActivity(signature);
    }

    /**
     * Only an approved Amex card opens the signature screen; an approved card of any other type
     * triggers no further action here. Each other outcome dismisses the dialog and maps to a
     * listener error: NOT_ICC and CANCEL both become TRANSACTION_INTERRUPTED, and any outcome not
     * listed becomes READER_UNKNOWN.
     */
    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> hashtable) {
        if (srPagoListener != null) {
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_RETURN_TRANSACTION_RESULT);
        }
        Logger.logMessage(Definitions.RESULT(), transactionResult + Definitions.EMPTY());
        if (transactionResult == EmvSwipeController.TransactionResult.APPROVED) {
            Logger.logMessage(Definitions.TRANSACTION_RESULT(), Definitions.APPROVED());
            if (operation.getCard().getType().equals(Definitions.AMEX())) {
                openSignature();
            }
        } else if (transactionResult == EmvSwipeController.TransactionResult.DECLINED) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.CARD_DECLINED);
            }
        } else if (transactionResult == EmvSwipeController.TransactionResult.TERMINATED) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.TERMINATED);
            }
        } else if (transactionResult == EmvSwipeController.TransactionResult.ICC_CARD_REMOVED) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.CARD_REMOVED);
            }
        } else if (transactionResult == EmvSwipeController.TransactionResult.NOT_ICC || transactionResult == EmvSwipeController.TransactionResult.CANCEL) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.TRANSACTION_INTERRUPTED);
            }
        } else {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
            }
        }
    }

    @Override
    public void onReturnTransactionLog(String s) {

    }

    @Override
    public void onReturnReversalData(String s) {

    }

    /**
     * The KSN is requested whether or not power-on succeeded; the success flag, KSN and ATR are
     * only logged here.
     */
    @Override
    public void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength) {
        Logger.logMessage(Definitions.SUCCESS_POWER_ON(), Definitions.EMPTY() + success);
        Logger.logMessage(Definitions.KSN(), ksn);
        Logger.logMessage(Definitions.ATR(), atr);
        emvSwipeController.getKsn();
    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    /**
     * The listener gets the stored request and the reply even when success is false, since the
     * flag is only logged. Unlike the padded variant, the card stays powered.
     */
    @Override
    public void onReturnApduResult(boolean success, String apdu, int apduLength) {
        Logger.logMessage(Definitions.SUCCESS(), Definitions.EMPTY() + success);

        if (srPagoListener != null) {
            srPagoListener.onReturnAPDU(oldAPDU, apdu);
        }

    }

    /**
     * A successful padded exchange reports the request and reply, and a failed one reports
     * BAD_APDU. Either way the card is powered off afterwards, so each padded APDU ends the card
     * session.
     */
    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean success, String APDUResponse) {
        Logger.logMessage(Definitions.SUCCESS(), Definitions.EMPTY() + success);
        if (success) {
            if (srPagoListener != null) {
                srPagoListener.onReturnAPDU(oldAPDU, APDUResponse);
            }
        } else {
            if (srPagoListener != null) {
                srPagoListener.onError(SrPagoDefinitions.Error.BAD_APDU);
            }
        }
        emvSwipeController.powerOffIcc();
    }

    @Override
    public void onReturnViposExchangeApduResult(String s) {

    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> hashtable) {

    }

    @Override
    public void onReturnExchangeApduResult(String s) {

    }

    @Override
    public void onReturnBatchExchangeApduResult(Hashtable<Integer, String> hashtable) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String tlv) {
        // The EMV card data TLV is only logged at debug level; the success flag is ignored.
        Logger.logDebug(Definitions.TLV(), tlv);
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

    /**
     * Forwards the UID and EMV KSN fields from the reader's data to the listener, looked up under
     * the Definitions.UDI() and Definitions.EMV_KSN() keys.
     */
    @Override
    public void onReturnKsn(Hashtable<String, String> data) {
        if (srPagoListener != null) {
            srPagoListener.onReturnUIDAndKSN(data.get(Definitions.UDI()), data.get(Definitions.EMV_KSN()));
        }
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String s) {

    }

    /**
     * The first application in the list is always chosen, whatever the list holds. After a cancel
     * the reader receives no selection.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> applicationList) {
        if (!cancelOperation) {
            if (srPagoListener != null) {
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_SELECTED_APLICATION);
            }

            emvSwipeController.selectApplication(0);
        }
    }

    /**
     * The amount comes from the inherited getFinalAmount and is computed even after a cancel, but
     * it is sent only while no cancel is pending.
     */
    @Override
    public void onRequestSetAmount() {

        double finalAmount;
        finalAmount = getFinalAmount();

        if (!cancelOperation) {
            if (srPagoListener != null) {
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_SET_AMOUNT);
            }

            // Formatting uses Definitions._2f() with Locale.US, so any decimal separator is a
            // point whatever the phone's locale. The currency is Definitions._484() and the
            // transaction type is GOODS.
            boolean setAmount = emvSwipeController.setAmount(String.format(Locale.US, Definitions._2f(), finalAmount), Definitions.EMPTY(), Definitions._484(), EmvSwipeController.TransactionType.GOODS);
            Logger.logMessage(Definitions.SR_PAGO(), context.getResources().getString(R.string.sr_pago_payment_step_3));
            Logger.logMessage(Definitions.VALIDATION(), Definitions.EMPTY() + setAmount);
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

        // Connectivity is reported as available without any check of the network.
        if (!cancelOperation) {
            if (srPagoListener != null) {
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_CHECK_SERVER_CONNECTIVITY);
            }

            emvSwipeController.sendServerConnectivity(true);
            Logger.logMessage(Definitions.SR_PAGO(), context.getResources().getString(R.string.sr_pago_payment_step_5));
        }
    }

    /**
     * The timestamp is built from the local calendar: a two-digit year, the month plus one
     * (Calendar.MONTH counts from zero), then the day, the 24-hour hour, the minute and the
     * second, joined with Definitions._6s().
     */
    @Override
    public void onRequestTerminalTime() {
        String year;
        String month;
        String day;
        String hour;
        String minute;
        String seconds;
        final String finalTime;

        Calendar c = Calendar.getInstance();
        seconds = getFormattedNumber(c.get(Calendar.SECOND));
        minute = getFormattedNumber(c.get(Calendar.MINUTE));
        hour = getFormattedNumber(c.get(Calendar.HOUR_OF_DAY));
        year = getFormattedYear(c.get(Calendar.YEAR));
        month = getFormattedNumber(c.get(Calendar.MONTH) + 1);
        day = getFormattedNumber(c.get(Calendar.DAY_OF_MONTH));

        finalTime = String.format(Definitions._6s(), year, month, day, hour, minute, seconds);

        Logger.logMessage(Definitions.FINAL_TIME(), finalTime);
        Logger.logMessage("Cancel Operation", cancelOperation + "");

        // No time is sent when the operation is cancelled.
        if (!cancelOperation) {
            if (srPagoListener != null) {
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_TERMINAL_TIME);
            }
            PaymentService paymentService = new PaymentService();
            // Each of the three outcomes sends the locally built finalTime, so the reader receives
            // a time whether or not the server call succeeds.
            paymentService.getServerTime(context, new ServerTimeListener() {
                @Override
                public void onSuccess(Object answer) {
                    String time = ((PixzelleClass) answer).getName();
                    emvSwipeController.sendTerminalTime(finalTime);
                }

                @Override
                public void onError(SrPagoDefinitions.Error error) {
                    emvSwipeController.sendTerminalTime(finalTime);
                }

                @Override
                public void onError(String message, SrPagoDefinitions.Error error) {
                    emvSwipeController.sendTerminalTime(finalTime);
                }
            });
        }
    }

    /**
     * Values below 10 are formatted with Definitions.FORMATTED_NUMBER(), and values of 10 or more
     * are written as plain decimal, so 7 takes the format path while 12 becomes "12".
     */
    private String getFormattedNumber(int number) {
        String newNumber;

        if (number < 10) {
            newNumber = String.format(Definitions.FORMATTED_NUMBER(), number);
        } else {
            newNumber = String.valueOf(number);
        }
        return newNumber;
    }

    /**
     * Keeps the last two characters of the year, so any year ending in 07 yields "07"; the input
     * needs at least two digits.
     */
    private String getFormattedYear(int number) {
        String year = String.valueOf(number);
        return year.substring(year.length() - 2, year.length());
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        if (srPagoListener != null) {
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_ONLINE_PROCESS);
        }
        // The handleChip result is kept in useCard for onReturnBatchData. Amex cards then go to
        // the Amex popup and receive no online result from this method.
        useCard = handleChip(tlv);
        if (operation.getCard().getType().equals(Definitions.AMEX())) {
            setAmexPopUp();
        } else {
            Logger.logMessage(Definitions.SR_PAGO(), context.getResources().getString(R.string.sr_pago_payment_step_5));
            // An empty TLV sends nothing to the reader. For a non-empty TLV the fixed online
            // result is sent, and the TLV is stored as card data only when the card's MSR flag is
            // true.
            if (tlv.length() > 0) {
                emvSwipeController.sendOnlineProcessResult(Definitions.ONLINE_PROCESS());
                if (operation.getCard().getMsrFlag().equals(Definitions.TRUE())) {
                    operation.getCard().setData(tlv);
                }
            }
        }
    }

    @Override
    public boolean isConnected() {
        // Reports false while the controller is stopped; otherwise it asks the controller whether
        // a device is present.
        boolean connected = false;
        if (emvSwipeController != null) {
            connected = emvSwipeController.isDevicePresent();
        }
        return connected;
    }

    @Override
    public void onReturnBatchData(String tlv) {
        if (srPagoListener != null) {
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_RETURN_BATCH_DATA);
        }

        // The null checks cover batch data that arrives before any card result. Amex and non-EMV
        // cards pass through with no action here.
        if (operation != null && operation.getCard() != null && !operation.getCard().getType().equals(Definitions.AMEX()) && operation.getCard().getEmvFlag().equals(Definitions.TRUE())) {
            // When handleChip accepted the card the months popup opens; otherwise the read ends
            // and the dialog closes.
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

    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onRequestReferProcess(String s) {

    }

    @Override
    public void onRequestAdviceProcess(String s) {

    }

    @Override
    public void onRequestFinalConfirm() {
        // Final confirmation is always answered with true unless the operation was cancelled.
        if (!cancelOperation) {
            if (srPagoListener != null) {
                srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.SP_FINAL_CONFIRM);
            }

            emvSwipeController.sendFinalConfirmResult(true);
        }
    }

    @Override
    public void onAutoConfigProgressUpdate(double autoConfigPercentage) {
        // The progress percentage is only logged.
        Logger.logDebug(Definitions.SR_PAGO(), Definitions.EMPTY() + autoConfigPercentage);
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        Logger.logMessage(Definitions.CONFIG_COMPLETED(), Definitions.COMPLETED());
        // The settings file path is the external storage directory, followed by
        // Definitions.CONFIG_LOCATION(), followed by Definitions.CONFIG_FILE().
        String location = Environment.getExternalStorageDirectory().getAbsolutePath() + Definitions.CONFIG_LOCATION();
        String filename = Definitions.CONFIG_FILE();
        // When the reader falls back to its default settings, the saved file is deleted; any
        // custom profile instead overwrites the file (append is false), creating the folder first
        // if it is missing. Write failures are only logged.
        if (isDefaultSettings) {
            File f = new File(location + filename);
            f.delete();
        } else {
            try {
                File dir = new File(location);
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }

                FileOutputStream fos = new FileOutputStream(location + filename, false);
                fos.write(autoConfigSettings.getBytes());
                fos.flush();
                fos.close();

            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
        // Only these two auto-config errors are logged; other errors pass silently, and none of
        // them reach the listener.
        if (autoConfigError == EmvSwipeController.AutoConfigError.PHONE_NOT_SUPPORTED) {
            Logger.logWarning(Definitions.EMV_ERROR(), Definitions.PHONE_NOT_SUPPORTED());
        } else if (autoConfigError == EmvSwipeController.AutoConfigError.INTERRUPTED) {
            Logger.logWarning(Definitions.EMV_ERROR(), Definitions.INTERRUPTED());
        }
    }

    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {

    }

    @Override
    public void onNoDeviceDetected() {
        // Passes the no-device event straight to the listener when one is set.
        if (srPagoListener != null) {
            srPagoListener.onNoDeviceDetected();
        }
    }

    @Override
    public void onDevicePlugged() {
        Logger.logMessage(Definitions.CARD(), Definitions.DEVICE_PLUGGED());
        // Clears batteryLow, then requests device info, which arrives in onReturnDeviceInfo. The
        // listener hears about the plug only while a controller exists.
        batteryLow = false;
        if (emvSwipeController != null) {
            emvSwipeController.getDeviceInfo();
            if (srPagoListener != null) {
                srPagoListener.onDevicePlugged();
            }
        }
    }

    @Override
    public void onDeviceUnplugged() {
        // Unplugging marks the reader disconnected, sets batteryLow, notifies the listener and
        // closes both the progress dialog and the months alert if they are showing.
        walkerConnected = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        batteryLow = true;
        if (srPagoListener != null) {
            srPagoListener.onDeviceUnplugged();
        }

        if (alertMonths != null) {
            alertMonths.dismiss();
        }
    }

    @Override
    public void onDeviceHere(boolean b) {

    }

    @Override
    public void onError(EmvSwipeController.Error errorState, String suggestion) {
        // The read always ends and the error is logged, even when no listener is set.
        isReading = false;
        Logger.logWarning(Definitions.READER_ERROR(), Definitions.EMPTY() + errorState + "\n" + suggestion);

        if (srPagoListener == null) {
            return;
        }

        // A null error, CMD_NOT_AVAILABLE, INVALID_FUNCTION_IN_CURRENT_MODE and any error not
        // listed produce no listener error. CRC_ERROR and COMM_ERROR both map to COMM_ERROR, and
        // the input, reset, cashback and audio-start errors map to READER_UNKNOWN.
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
        } else if (errorState == EmvSwipeController.Error.VOLUME_WARNING_NOT_ACCEPTED) {
            srPagoListener.onError(SrPagoDefinitions.Error.WARNING_NOT_ACCEPTED);
        } else if (errorState == EmvSwipeController.Error.FAIL_TO_START_AUDIO) {
            srPagoListener.onError(SrPagoDefinitions.Error.READER_UNKNOWN);
        } else if (errorState == EmvSwipeController.Error.INVALID_FUNCTION_IN_CURRENT_MODE) {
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

    @Override
    public void transformEMV(String emvEncode) throws Exception {
        // The first two hex characters give a byte count n, and the next 2n characters form the
        // first block. For "03AABBCC" n is 3, the block is "AABBCC" and its last four characters
        // are "BBCC". For a longer input such as "03AABBCC1234EEFF", the remainder starts at block
        // length plus 6, here 12, which skips "1234" and leaves "EEFF". Bad hex or a string that
        // is too short throws, and the exception is passed to the caller.
        String first5 = emvEncode.substring(0, 2);

        int number = Integer.parseInt(first5, 16);
        String first = emvEncode.substring(2, number * 2 + 2);
        String cutFirstC = first.substring(first.length() - 4, first.length());
        String key = String.format(Definitions.EMV_1(), Definitions.EMV_FIRST(), cutFirstC, Definitions.EMV_SECOND(), first5, first);
        if (emvEncode.length() > number * 2 + 2) {
            String second = emvEncode.substring(first.length() + 6, emvEncode.length());
            key = String.format(Definitions.EMV_2(), key, Definitions.EMV_THIRD(), second);
        }
        Logger.logMessage(Definitions.KEY_EMV(), key);
        emvSwipeController.sendOnlineProcessResult(key);

    }

    @Override
    public void cancelTransaction(SrPagoDefinitions.Status status) {
        // Setting cancelOperation makes the later EMV request callbacks stop answering, and
        // restarting audio interrupts the current exchange. The flag is cleared again by
        // onWaitingForCard or by a chip result. The status argument is not used.
        cancelOperation = true;
        emvSwipeController.stopAudio();
        emvSwipeController.startAudio();
    }

    @Override
    public void devolutionWithId(String id) {
        // Passes the id to the inherited sendDevolution.
        sendDevolution(id);
    }

    public void startTransaction() {
        // Clears the payment data saved in Global before a new payment starts.
        Global.clearPayment(context);
    }

    @Override
    public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
        // Waiting for a new card clears any earlier cancel, so a fresh read after
        // cancelTransaction goes through.
        cancelOperation = false;
        if (srPagoListener != null) {
            srPagoListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING);
        }
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> hashtable) {

    }

    /**
     * CAPK list, detail and location replies are ignored; loadAmexCAPKS does not wait for any of
     * them.
     */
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
    public void onReturnEmvCardBalance(boolean success, String balance) {

    }

    @Override
    public void onReturnEmvLoadLog(String[] emvLoadLog) {

    }

    @Override
    public void onReturnEmvTransactionLog(String[] emvTransactionLog) {

    }

    /**
     * These detection notices for online, batch and reversal data are ignored; the data itself is
     * handled in onRequestOnlineProcess and onReturnBatchData.
     */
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

    // Encryption is not implemented; always yields null.
    private String encryptAPDU(String data, String key) {
        String result = null;
        return result;
    }
}
