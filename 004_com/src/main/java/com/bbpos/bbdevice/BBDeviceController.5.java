package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.codec.EmvDefinitions;
import com.bbpos.codec.EmvSwipeController2;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.CalibrationListener;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Entry point for one card reader, held as a static singleton. Each request goes down one of three
 * paths, checked in this order: the audio channel when the connection mode is AUDIO, the
 * bbdevice001 driver when that flag is set, or a command sent through sendCommand. Listener
 * callbacks are always posted to the main looper.
 */
public class BBDeviceController {
    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY
    }

    public enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND,
        VOID,
        REVERSAL
    }

    /**
     * setAmount accepts between one and three of these per call, or null for none.
     */
    public enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
    }

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    protected enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
    }

    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

    public enum PinEntrySource {
        PHONE,
        KEYPAD
    }

    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

    public enum VASResult {
        SUCCESS,
        VAS_DATA_NOT_FOUND,
        VAS_DATA_NOT_ACTIVATED,
        USER_INTERVENTION_REQUIRED,
        INCORRECT_COMMAND_DATA,
        UNSUPPORTED_APP_VERSION,
        NON_VAS_CARD_DETECTED
    }

    /**
     * Keys are four-character, zero-padded currency codes, because setAmount pads the code before
     * the lookup. An amount whose code is missing here is rejected with INPUT_INVALID.
     */
    protected static final Hashtable<String, Integer> currencyDecimalPlaces = new Hashtable<>();

    /**
     * Leading byte of the payload for most commands built in this class.
     */
    protected static byte commandPrefix;


    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    protected static BBDeviceController instance;

    private static ResponseHandler audioWorker;
    private static ResponseParser audioDriver;

    protected static BBDeviceControllerListener listener;

    protected static CalibrationListener bleDriver = null;

    protected static EmvSwipeController2 audioChannel = null;

    protected static PacketProcessor adapter = null;

    protected static TransportLayer channelHolder = null;

    /**
     * Static state is shared by every caller of getInstance, since only one controller exists.
     */
    protected static byte[] pendingData = null;

    protected static boolean bbdevice001Active = false;

    private static ConnectionModeInternal connectionMode;
    private static ConnectionState connectionState = ConnectionState.IDLE;
    private static boolean amountRequested = false;
    private static String amount = "0";
    private static String cashbackText = "0";
    private static String currencyCodeValue = "";
    private static TransactionType transactionType = null;
    private static CurrencyCharacter[] currencyCharacters = null;
    protected CheckCardMode checkCardMode = null;
    private static byte[] encryptedData;
    private static int chunkIndex = 0;
    private static boolean busy;
    private static boolean cardDataReady = false;
    private String deviceAddress = "";
    private String sessionToken = "";
    private static byte[] cachedData;
    private boolean sessionActive = false;

    protected static boolean otaEnabled = false;

    /**
     * The listener's onError is always posted to the main thread, even when the error is also
     * forwarded to the OTA controller.
     */
    protected void notifyError(Error error, String errorMessage) {
        Logger.log("[BBDeviceController] [onError] errorState : " + error + ", errorMessage : " + errorMessage);

        // Only the seven errors below are forwarded to OTA, each with its own message. Any
        // Throwable from the OTA side is swallowed, so it cannot stop the listener from being
        // told.
        if (otaEnabled == true) {
            if (error == Error.COMM_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.CRC_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.DEVICE_BUSY) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.INPUT_INVALID) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.UNKNOWN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.CMD_NOT_AVAILABLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable e) {}
                    }
                });
            }
            if (error == Error.TIMEOUT) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable e) {}
                    }
                });
            }
        }

        // These errors come from failing to start or reach a transport. The state returns to IDLE
        // before the listener is notified, so a new connection can be attempted.
        if (error == Error.USB_DEVICE_NOT_FOUND
                || error == Error.USB_DEVICE_PERMISSION_DENIED
                || error == Error.USB_NOT_SUPPORTED
                || error == Error.BLUETOOTH_PERMISSION_DENIED
                || error == Error.BTV4_NOT_SUPPORTED
                || error == Error.FAIL_TO_START_AUDIO
                || error == Error.FAIL_TO_START_BT
                || error == Error.FAIL_TO_START_SERIAL) {
            setConnectionState(ConnectionState.IDLE);
        }

        final Error finalError = error;
        final String finalErrorMessage = errorMessage;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(finalError, finalErrorMessage);
            }
        });
    }

    protected void notifyAudioAutoConfigProgressUpdate(double percentage) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);

        final double finalPercentage = percentage;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(finalPercentage);
            }
        });
    }

    protected void notifyAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);

        final boolean finalIsDefaultSettings = isDefaultSettings;
        final String finalAutoConfigSettings = autoConfigSettings;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(finalIsDefaultSettings, finalAutoConfigSettings);
            }
        });
    }

    protected void notifyAudioAutoConfigError(AudioAutoConfigError autoConfigError) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);

        final AudioAutoConfigError finalAutoConfigError = autoConfigError;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(finalAutoConfigError);
            }
        });
    }

    /**
     * This one only logs and never reaches the listener. The same holds for the online-process and
     * reversal notifications.
     */
    protected void notifyBatchDataDetected() {
        Logger.log("[BBDeviceController] [onBatchDataDetected]");
    }

    protected void notifyOnlineProcessDataDetected() {
        Logger.log("[BBDeviceController] [onOnlineProcessDataDetected]");
    }

    protected void notifyPowerDown() {
        Logger.log("[BBDeviceController] [onPowerDown]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    protected void notifyPowerButtonPressed() {
        Logger.log("[BBDeviceController] [onPowerButtonPressed]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void notifyDeviceReset() {
        Logger.log("[BBDeviceController] [onDeviceReset]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void notifyEnterStandbyMode() {
        Logger.log("[BBDeviceController] [onEnterStandbyMode]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    /**
     * Teardown runs on the main thread and matches the current mode. Both Bluetooth modes share
     * disconnectBT, and NONE does nothing.
     */
    protected void notifyRequestDisconnect() {
        Logger.log("[BBDeviceController] [onRequestDisconnect]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

    protected void notifyReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        Logger.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + decodeData);

        final boolean finalIsSuccess = isSuccess;
        final Hashtable<String, String> finalData = decodeData;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(finalIsSuccess, finalData);
            }
        });
    }

    protected void notifyReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);

        final NfcDetectCardResult finalNfcDetectCardResult = nfcDetectCardResult;
        final Hashtable<String, Object> finalData = data;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(finalNfcDetectCardResult, finalData);
            }
        });
    }

    protected void notifyReturnControlLedResult(boolean isSuccess, String message) {
        Logger.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + message);

        final boolean finalIsSuccess = isSuccess;
        final String finalMessage = message;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(finalIsSuccess, finalMessage);
            }
        });
    }

    public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnVasResult] result : " + vasResult + ", data : " + data);

        final VASResult finalVasResult = vasResult;
        final Hashtable<String, Object> finalData = data;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(finalVasResult, finalData);
            }
        });
    }

    protected void notifyRequestStartEmv() {
        Logger.log("[BBDeviceController] [onRequestStartEmv]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    protected void notifyReversalDataDetected() {
        Logger.log("[BBDeviceController] [onReversalDataDetected]");
    }

    /**
     * The source is always reported as PHONE.
     */
    protected void notifyRequestPinEntry() {
        Logger.log("[BBDeviceController] [onRequestPinEntry]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    protected void notifyBarcodeReaderConnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderConnected]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    protected void notifyBarcodeReaderDisconnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderDisconnected]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }

    protected void notifyReturnBarcode(String result) {
        Logger.log("[BBDeviceController] [onReturnBarcode] barcode : " + result);

        final String finalResult = result;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBarcode(finalResult);
            }
        });
    }

    protected void notifyNoOp(String hexData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * A listener is required on every call, but a context only when the instance is first created.
     * Later calls keep the existing instance and replace the shared listener.
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener ctrlListener) {
        Logger.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + ctrlListener);
        if (ctrlListener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new BBDeviceController(context, ctrlListener);
        } else {
            BBDeviceController.listener = ctrlListener;
        }
        // These are rebuilt here only if releaseBBDeviceController cleared them, so after a
        // release the next getInstance creates them again.
        if (adapter == null) {
            adapter = new PacketProcessor(instance);
        }
        if (audioChannel == null) {
            audioChannel = EmvSwipeController2.getInstance(context, adapter);
        }

        return instance;
    }

    /**
     * The instance itself is kept. Only the channel and adapter are dropped, and the connection
     * mode is reset to NONE.
     */
    public void releaseBBDeviceController() {
        Logger.log("[BBDeviceController] [releaseBBDeviceController]");
        if (bleDriver != null) {
            stopConnection();
        }

        if (audioChannel != null) {
            if (audioChannel instanceof EmvSwipeController2) {
                audioChannel.releaseController();
            } else {
                audioChannel.release();
            }
            audioChannel = null;
        }

        adapter = null;

        setConnectionMode(ConnectionModeInternal.NONE);
    }

    public void getDeviceInfo() {
        Logger.log("[BBDeviceController] [getDeviceInfo]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.getDeviceInfo();
            return;
        } else if (bbdevice001Active) {
            bleDriver.getDeviceInfo();
            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        // The worker is reset before each command sent through sendCommand, so a reply to an
        // earlier command is not mixed into this one.
        audioWorker.reset();

        cardDataReady = false;

        sendCommand(new CommandResponse((byte) 0x08, new byte[]{commandPrefix}));
    }

    /**
     * Only the audio and bbdevice001 paths support this. Any other connection reports
     * CMD_NOT_AVAILABLE.
     */
    protected void getKsn() {
        Logger.log("[BBDeviceController] [getKsn]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.getKsn();
            return;
        } else if (bbdevice001Active) {
            bleDriver.getKsn();
            return;
        }
        notifyError(Error.CMD_NOT_AVAILABLE, "");
    }

    /**
     * On the command path, the values are validated and stored before anything is sent. It returns
     * false when the input is rejected.
     */
    public boolean setAmount(String amountText, String cashbackAmountText, String currencyCodeText, TransactionType type, CurrencyCharacter[] characters) {
        Logger.log("[BBDeviceController] [setAmount] amount : " + amountText + ", cashbackAmount : " + cashbackAmountText + ", currencyCode : " + currencyCodeText + ", transactionType : " + type + ", currencyCharacters : " + characters);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            return audioChannel.setAmount(amountText, cashbackAmountText, currencyCodeText, ApiTypeConverter.toInternalTransactionType(type));
        } else if (bbdevice001Active) {
            Hashtable<String, Object> params = new Hashtable<>();
            params.put("amount", amountText);
            params.put("cashbackAmount", cashbackAmountText);
            params.put("currencyCode", currencyCodeText);
            CalibrationListener.TransactionKind kind = HexUtil.toTransactionKind(type);
            if (kind == null) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
            params.put("transactionType", kind);
            if (characters != null) {
                params.put("currencyCharacters", HexUtil.toCurrencyCharacters(characters));
            }
            return bleDriver.setAmount(params);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return true;
        }
        // Null or empty amounts count as zero, so the checks below still see a number.
        if (amountText == null || amountText.equals("")) {
            amountText = "0";
        }
        if (cashbackAmountText == null || cashbackAmountText.equals("")) {
            cashbackAmountText = "0";
        }
        // A comma decimal separator is accepted, so "12,50" becomes "12.50".
        amountText = amountText.replaceAll(",", ".");
        cashbackAmountText = cashbackAmountText.replaceAll(",", ".");
        // The currency code is left-padded to four characters and must then decode to exactly two
        // bytes. For example, "840" becomes "0840", which gives 2 bytes. Longer codes, or codes
        // that fail to parse, are rejected.
        while (currencyCodeText.length() < 4) {
            currencyCodeText = "0" + currencyCodeText;
        }
        try {
            if (HexUtil2.hexStringToBytes(currencyCodeText).length != 2) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
        } catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return false;
        }
        if (type == null) {
            notifyError(Error.INPUT_INVALID, "");
            return false;
        }

        // The lookup needs the padded code, so "840" is looked up as "0840".
        if (currencyDecimalPlaces.containsKey(currencyCodeText)) {
            int decimalPlaced = currencyDecimalPlaces.get(currencyCodeText);
            // Characters are only checked when a currency match is found. Null skips the check.
            if (characters != null && (characters.length < 1 || characters.length > 3)) {
                notifyError(Error.INPUT_INVALID, "");
                return false;
            }
            // At most 12 digits in total, with up to the currency's number of decimal places
            String exp;
            if (decimalPlaced > 0) {
                // With 2 decimal places this gives \d{1,10}(\.\d{1,2})?. So "1234.56" and "5"
                // pass, but "1.234" and ".5" fail.
                exp = "\\d{1," + (12 - decimalPlaced) + "}(\\.\\d{1," + decimalPlaced + "})?";
            } else {
                exp = "\\d{1,12}";
            }

            if (!Pattern.matches(exp, amountText)) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }
            // The regex runs before parseDouble, so parseDouble only ever sees plain digits with
            // an optional dot.
            double amountFloat = Double.parseDouble(amountText);
            if (!Pattern.matches(exp, cashbackAmountText)) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }
            double cashbackAmountFloat = Double.parseDouble(cashbackAmountText);

            // These types need a positive amount and no cashback. CASHBACK needs a positive
            // cashback, and its amount may be zero. INQUIRY, VOID and REVERSAL have neither check.
            if (type == TransactionType.GOODS
                    || type == TransactionType.SERVICES
                    || type == TransactionType.TRANSFER
                    || type == TransactionType.PAYMENT
                    || type == TransactionType.REFUND) {
                if (amountFloat <= 0) {
                    notifyError(Error.INPUT_INVALID, "");
                    return false;
                }

                if (cashbackAmountFloat > 0) {
                    notifyError(Error.CASHBACK_NOT_SUPPORTED, "");
                    return false;
                }
            } else if (type == TransactionType.CASHBACK) {
                if (cashbackAmountFloat <= 0) {
                    notifyError(Error.INPUT_INVALID, "");
                    return false;
                }
            }

            // Any zero value, such as "0.00", is stored as "0".
            amountText = amountFloat == 0 ? "0" : amountText;
            cashbackAmountText = cashbackAmountFloat == 0 ? "0" : cashbackAmountText;
            amount = amountText;
            cashbackText = cashbackAmountText;
            currencyCodeValue = currencyCodeText;
            transactionType = type;
            currencyCharacters = characters;
            // If the device has already asked for the amount, the transaction is sent now.
            // Otherwise command 0x7C is sent, and the stored values are used later.
            if (amountRequested) {
                sendTransaction();
            } else {
                audioWorker.reset();
                // sendCommand returning false is reported as DEVICE_BUSY, but setAmount still
                // returns true because the values were stored.
                if (!sendCommand(new CommandResponse((byte) 0x7C, new byte[]{commandPrefix}))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
            return true;
        }
        notifyError(Error.INPUT_INVALID, "");
        return false;
    }

    public void cancelSetAmount() {
        Logger.log("[BBDeviceController] [cancelSetAmount]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.cancelSetAmount();
            return;
        } else if (bbdevice001Active) {
            bleDriver.cancelSetAmount();
            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        // The stored amount state is cleared before the cancel command, so a later amount request
        // cannot reuse the old values.
        amountRequested = false;
        amount = "0";
        cashbackText = "0";
        currencyCodeValue = "";
        transactionType = null;
        if (!sendCommand(new CommandResponse((byte) 0x04, new byte[]{(byte) 0xF4}))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

    public void checkCard(Hashtable<String, Object> params) {
        Logger.log("[BBDeviceController] [checkCard] data : " + params);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // A null table is replaced by an empty one, and the mode then defaults to
            // SWIPE_OR_INSERT.
            if (params == null) {
                params = new Hashtable<>();
            }
            if (params.containsKey("checkCardMode")) {
                CheckCardMode mode;
                // A value of the wrong type fails the cast and is reported as INPUT_INVALID.
                try {
                    mode = (CheckCardMode) params.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                EmvDefinitions.CheckCardMode internalMode = ApiTypeConverter.toInternalCheckCardMode(mode);
                if (internalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                // The converted mode is written back into the caller's own table.
                params.put("checkCardMode", internalMode);
            } else {
                params.put("checkCardMode", EmvDefinitions.CheckCardMode.SWIPE_OR_INSERT);
            }
            audioChannel.checkCard(params);

            return;
        } else if (bbdevice001Active) {
            // A fresh table is built, and only the keys listed below are copied over. Any other
            // key in params is dropped.
            Hashtable<String, Object> hashtable = new Hashtable<>();
            if (params.containsKey("checkCardMode")) {
                CheckCardMode mode;
                try {
                    mode = (CheckCardMode) params.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                CalibrationListener.CardCheckMode internalMode = HexUtil.toCardCheckMode(mode);
                if (internalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("checkCardMode", internalMode);
            } else {
                hashtable.put("checkCardMode", CalibrationListener.CardCheckMode.SWIPE_OR_INSERT);
            }

            if (params.containsKey("checkCardTimeout")) {
                hashtable.put("checkCardTimeout", params.get("checkCardTimeout"));
            }
            if (params.containsKey("orderID")) {
                hashtable.put("orderID", params.get("orderID"));
            }
            if (params.containsKey("randomNumber")) {
                hashtable.put("randomNumber", params.get("randomNumber"));
            }
            if (params.containsKey("encPinKey")) {
                hashtable.put("encPinKey", params.get("encPinKey"));
            }
            if (params.containsKey("encDataKey")) {
                hashtable.put("encDataKey", params.get("encDataKey"));
            }
            if (params.containsKey("encMacKey")) {
                hashtable.put("encMacKey", params.get("encMacKey"));
            }
            if (params.containsKey("amount")) {
                hashtable.put("amount", params.get("amount"));
            }
            if (params.containsKey("data")) {
                hashtable.put("data", params.get("data"));
            }
            bleDriver.checkCard(hashtable);

            return;
        }
        CheckCardMode mode;
        try {
            mode = (CheckCardMode) params.get("checkCardMode");
        } catch (Exception e) {
            notifyError(Error.INPUT_INVALID, "");
            return;
        }
        if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        // The payload is commandPrefix, plus 0x02 for SWIPE or 0x01 for INSERT. SWIPE_OR_INSERT
        // and the other modes send commandPrefix alone. For those other modes, checkCardMode stays
        // null.
        checkCardMode = null;
        byte[] data;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(commandPrefix);
        data = bos.toByteArray();
        switch (mode) {
            case SWIPE_OR_INSERT:
                checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE:
                checkCardMode = CheckCardMode.SWIPE;
                bos.write(0x02);
                data = bos.toByteArray();
                break;
            case INSERT:
                checkCardMode = CheckCardMode.INSERT;
                bos.write(0x01);
                data = bos.toByteArray();
                break;
            default:
                break;
        }
        audioWorker.reset();
        if (!sendCommand(new CommandResponse((byte) 0x7A, data))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

    public void startSwipe() {
        Logger.log("[BBDeviceController] [startSwipe]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioChannel.startSwipe();
            return;
        } else if (bbdevice001Active) {
            // On bbdevice001, a swipe is requested as checkCard with the SWIPE mode.
            Hashtable<String, Object> params = new Hashtable<>();
            params.put("checkCardMode", CalibrationListener.CardCheckMode.SWIPE);
            bleDriver.checkCard(params);

            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioDriver.isDeviceConnected()) {
            notifyNoAudioDeviceDetected();
            return;
        }
        audioWorker.reset();
        if (!sendCommand(new CommandResponse((byte) 0xFA, new byte[]{commandPrefix}))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }
}
