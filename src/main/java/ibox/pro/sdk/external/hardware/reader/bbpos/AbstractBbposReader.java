/*
 * Connects an Android app to a card reader through the BBDeviceController library and turns the
 * library's callbacks into IReaderHandler behaviour and ReaderListener events. start() opens a
 * link over serial, USB, Bluetooth or the audio jack, chosen by isSerial(), usbMode and
 * isWireless(). Each connection callback marks the device present and asks for device info, whose
 * reply sets NFC support and battery level and ends init with onStopInit. requestInsertCard then
 * picks a checkCard or startEmv mode from the accept flags and device support, and the card,
 * amount, online-process and result callbacks carry the transaction to onEMVFinished. Volatile
 * flags (isStopped, isPaused, the waiting flags) are shared with short-lived helper threads, which
 * sleep and then check them again before touching the device.
 */
package ibox.pro.sdk.external.hardware.reader.bbpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply getLogTag and the capability checks used here (isWireless, isUSBSupported,
 * isMultiInputSupported, isEMVSupported, requestSignForEMV), and may override isSerial.
 */
public abstract class AbstractBbposReader implements IReaderHandler, BBDeviceController.BBDeviceControllerListener {
    /**
     * Gates every debug log call here and the library's own debug logging, which the constructor
     * switches on.
     */
    protected static final boolean DEBUG = PaymentController.DEBUG;
    /**
     * Used twice: as the pinEntryTimeout value in requestPin and, as a string, as checkCardTimeout
     * in each checkCard request.
     */
    private static final int PIN_ENTRY_TIMEOUT = 120;
    /**
     * Starts true so the first start() passes its guard. It is volatile because helper threads
     * read it after their sleeps.
     */
    protected volatile boolean isStopped = true;
    protected volatile boolean isPaused;
    /**
     * Set by requestPin. Cleared on a pin result, cancelRequestPin, pause on a wireless reader, or
     * when requestInsertCard cancels a pending entry.
     */
    protected volatile boolean isWaiting4Pin;
    /**
     * Set when the reader reports it is waiting for a card. While true, requestInsertCard does
     * nothing, so a second check-card command is not sent on top of a running one.
     */
    protected volatile boolean isWaiting4Card;
    /**
     * The only value behind isConnected(); it is written only by the connection callbacks and
     * onError, never by polling.
     */
    protected volatile boolean isDeviceHere;
    /**
     * Arms the card flow: when true, an inserted card starts EMV, and NOT_ICC and NO_CARD results
     * get their own handling. A transaction result and stop() clear it, and so does an armed
     * error, or an NFC-unsupported request.
     */
    protected boolean shouldStartTransaction;
    /**
     * Marks a card transaction as under way. While set, requestInsertCard refuses to start a new
     * check, pause() does not stop a wired reader, and onDeviceHere skips the device-info request.
     * finalizeTransaction and every disconnect callback clear it.
     */
    protected boolean emvTransactionStarted;
    /**
     * Filled from the isSupportedNfc entry of the device info, so it stays false until
     * onReturnDeviceInfo has run after each start().
     */
    protected boolean NFCSupported;
    protected boolean acceptSwipe = true;
    protected boolean acceptEMV = true;
    protected boolean acceptNFC;
    /**
     * Zero means no amount was set: onRequestSetAmount then cancels the amount step and reports
     * ZERO_TRAN_EMV.
     */
    protected double mAmount = 0;
    /**
     * Null unless setAmount mapped a SALE, CANCEL or RETURN type; it is passed unchanged to the
     * library's setAmount.
     */
    protected BBDeviceController.TransactionType transactionType;
    /**
     * Digits after the decimal point in the amount string sent to the reader; stop() resets it to
     * 2.
     */
    protected int decimalsCount = 2;
    /**
     * mCurrency is the currency argument of the library's setAmount, while mCurrencyName only
     * supplies the characters of the currency sign.
     */
    protected String mCurrency = null;
    protected String mCurrencyName = null;
    /**
     * TLV text stored by onReturnBatchData and passed with onEMVFinished. It is set to null at the
     * start of each chip transaction so a result never carries the previous card's data.
     */
    protected String mBatchData = null;
    /**
     * Audio auto-config string, applied whenever the audio link is opened or reopened; null skips
     * that step.
     */
    protected String config;
    /**
     * With a null or blank address, connect() sends no Bluetooth request at all.
     */
    protected String btAddress;
    /**
     * start() clears it. When true, an audio plug-in event counts as a connection at once;
     * otherwise the plug-in only triggers an isDeviceHere probe.
     */
    protected boolean simpleOnConnected;
    /**
     * True only when the caller asked for USB and isUSBSupported() agrees. Being final, the
     * transport cannot change after construction.
     */
    protected final boolean usbMode;

    protected BBDeviceController deviceController;
    protected Context context = null;
    protected ReaderListener readerListener;
    /**
     * Reset to the current time each time a chip transaction is started.
     */
    protected Date transactionStartDate = new Date();
    /**
     * Time of the last device-info report that was accepted, used by onReturnDeviceInfo to drop
     * repeats within 60 seconds.
     */
    protected Date deviceInfoDate;
    /**
     * Counts requestInsertCard calls since the reader last confirmed it was waiting, capped at 5.
     * The busy-retry delay in onError is 300 + 100 × this count ms, so one call gives 400 ms and
     * five or more give 800 ms.
     */
    protected int waitingForCheckCard = 0;
    /**
     * reconnectThread is shared by onError and onBTDisconnected; each interrupts the previous one
     * before starting its own. checkCardRetryThread holds the single pending busy-retry of a card
     * check.
     */
    protected Thread reconnectThread, checkCardRetryThread;
    /**
     * Stops connect() from sending a second open request. Each connection callback, disconnect
     * callback and onError clears it.
     */
    private boolean isConnectionInProgress;

    protected AbstractBbposReader(Context context, ReaderListener listener, String config, String btAddress) {
        this(context, listener, config, btAddress, false);
    }

    /**
     * getInstance registers this object as the library's listener, so every device event below
     * arrives here. usbMode is narrowed by isUSBSupported() before it is stored.
     */
    protected AbstractBbposReader(Context context, ReaderListener listener, String config, String btAddress, boolean usbMode) {
        setListener(listener);
        this.context = context;
        deviceController = BBDeviceController.getInstance(this.context, this);
        BBDeviceController.setDebugLogEnabled(DEBUG);
        this.config = config;
        this.btAddress = btAddress;
        this.usbMode = isUSBSupported() && usbMode;
    }

    /**
     * Tag used for every log line written by this class.
     */
    protected abstract String getLogTag();

    /**
     * Resets all transaction state and closes whichever link is open; it does nothing if already
     * stopped.
     */
    @Override
    public void stop() {
        if (isStopped) return;
        waitingForCheckCard = 0;
        isWaiting4Card = false;
        if (checkCardRetryThread != null) {
            checkCardRetryThread.interrupt();
            checkCardRetryThread = null;
        }
        NFCSupported = false;
        shouldStartTransaction = false;
        emvTransactionStarted = false;
        mAmount = 0;
        transactionType = null;
        decimalsCount = 2;
        mCurrency = null;
        mBatchData = null;
        // The listener is dropped here and start() does not restore it, so a caller restarting
        // after stop() must call setListener again to get events.
        readerListener = null;
        deviceInfoDate = null;
        // Set before the link is closed, so disconnect callbacks caused by the close see the
        // stopped state and skip their listener calls.
        isStopped = true;
        // Uses the same transport order as connect(): serial, then USB, then Bluetooth, then
        // audio. An IllegalStateException from the library is swallowed so stop() always finishes.
        try {
            if (isSerial()) {
                deviceController.stopSerial();
            } else if (usbMode) {
                deviceController.stopUsb();
            } else if (isWireless()) {
                deviceController.disconnectBT();
            } else {
                deviceController.stopAudio();
            }
        } catch (IllegalStateException ignored) {
        }
        if (DEBUG) Log.d(getLogTag(), "Stopped!");
    }

    /**
     * Only works from the stopped state. It arms a new transaction and opens the link, and the
     * reply arrives later through a connection callback.
     */
    @Override
    public void start() {
        if (!isStopped) return;
        isPaused = false;
        simpleOnConnected = false;
        shouldStartTransaction = true;
        waitingForCheckCard = 0;
        isWaiting4Card = false;
        NFCSupported = false;

        // connect() runs while isStopped is still true. The audio branch relies on this: it opens
        // audio only in that state, so a later resume() only probes and does not reopen audio.
        connect();

        isStopped = false;
        if (DEBUG) Log.d(getLogTag(), "Started!");
    }

    /**
     * Opens or re-checks the link for the current transport. Replies come back through callbacks,
     * which clear isConnectionInProgress.
     */
    private void connect() {
        if (isConnectionInProgress) return;
        isConnectionInProgress = true;

        if (isSerial()) {
            deviceController.startSerial();
        } else if (usbMode) {
            // If the USB device is already present, device info is fetched again instead of
            // opening a second connection.
            if (isConnected()) {
                deviceController.getDeviceInfo();
            } else {
                deviceController.startUsb();
            }
        } else if (isWireless()) {
            if (isConnected()) {
                deviceController.getDeviceInfo();
            } else if (btAddress != null && btAddress.trim().length() > 0) {
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    BluetoothDevice wisepad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
                    deviceController.connectBT(wisepad);
                } else {
                    // Without a Bluetooth adapter this acts as a disconnect. From resume or a
                    // reconnect thread that schedules another try 500 ms later; from start() it
                    // only clears flags, because isStopped is still true then.
                    onBTDisconnected();
                }
            }
        } else {
            if (isStopped) {
                deviceController.startAudio();
            }
            // Plug detection and auto-config are set up again on every audio connect; isDeviceHere
            // is then answered in onDeviceHere.
            deviceController.setDetectAudioDevicePlugged(true);
            if (config != null) {
                deviceController.setAudioAutoConfig(config);
            }
            deviceController.isDeviceHere();
        }
    }

    /**
     * A wireless reader keeps its link and only cancels pending PIN, card and amount requests. Any
     * other reader is fully stopped unless a card transaction is running.
     */
    @Override
    public void pause() {
        if (isPaused || isStopped) return;
        if (DEBUG) Log.d(getLogTag(), "Pause");
        isPaused = true;
        // Clearing the throttle time lets the device info sent after resume be processed at once.
        deviceInfoDate = null;

        if (isWireless()) {
            if (checkCardRetryThread != null) {
                checkCardRetryThread.interrupt();
                checkCardRetryThread = null;
            }
            waitingForCheckCard = 0;

            if (isConnected()) {
                if (DEBUG) Log.d(getLogTag(), "Cancelling checkpin");
                if (isWaiting4Pin) {
                    deviceController.cancelPinEntry();
                    isWaiting4Pin = false;
                }
                // A running EMV transaction keeps its card check unless the reader supports
                // multi-input, in which case the card check and the amount step are both
                // cancelled.
                if (!emvTransactionStarted || isMultiInputSupported()) {
                    if (isWaiting4Card) {
                        if (DEBUG) Log.d(getLogTag(), "Cancelling checkcard");
                        deviceController.cancelCheckCard();
                    }
                    if (isMultiInputSupported()) {
                        deviceController.cancelSetAmount();
                    }
                }
            }
            // Cleared regardless of the cancel result, so requestInsertCard can issue a fresh
            // check after resume.
            isWaiting4Card = false;
        } else if (!emvTransactionStarted) {
            // stop() sets isStopped, so a later resume() returns at its first line; the caller has
            // to call start() again for such a reader.
            stop();
        }
    }

    /**
     * Works only after pause() on a reader that was not stopped. A wireless reader reconnects or
     * is probed; a wired one reconnects unless a card transaction is running.
     */
    @Override
    public void resume() {
        if (isStopped || !isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "Resume");
        isPaused = false;

        if (isWireless()) {
            waitingForCheckCard = 0;
            if (!isConnected()) {
                connect();
            } else {
                deviceController.isDeviceHere();
            }
        } else if (!emvTransactionStarted) {
            connect();
        }
    }

    @Override
    public boolean isConnected() {
        return isDeviceHere;
    }

    @Override
    public void setAcceptSwipe(boolean flag) {
        acceptSwipe = flag;
    }

    @Override
    public void setAcceptEMV(boolean flag) {
        acceptEMV = flag;
    }

    @Override
    public void setAcceptNFC(boolean flag) {
        acceptNFC = flag;
    }

    @Override
    public void setCurrencyName(String currency) {
        mCurrencyName = currency;
    }

    @Override
    public void setListener(ReaderListener listener) {
        readerListener = listener;
    }

    /**
     * Stores the amount and arms the transaction but sends nothing to the device; the amount
     * reaches the reader only when it asks for it through onRequestSetAmount.
     */
    private void startChipTransaction(ChipTransactionType transactionType, double amount, String currency, int decCount) {
        setAmount(transactionType, amount, currency, decCount);
        mBatchData = null;
        transactionStartDate = new Date();
        shouldStartTransaction = true;
    }

    /**
     * The EMV and NFC entry points take the same path and differ only in their log line.
     */
    @Override
    public void startEMVTransaction(ChipTransactionType transactionType, double amount, String currency, int decCount) {
        if (DEBUG) Log.d(getLogTag(), "startEMVTransaction " + transactionType);
        startChipTransaction(transactionType, amount, currency, decCount);
    }

    @Override
    public void startNFCTransaction(ChipTransactionType transactionType, double amount, String currency, int decCount) {
        if (DEBUG) Log.d(getLogTag(), "startNFCTransaction");
        startChipTransaction(transactionType, amount, currency, decCount);
    }

    /**
     * Clears the transaction marker so requestInsertCard can run again; mBatchData is kept until
     * the next chip transaction starts.
     */
    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
        mAmount = 0;
        transactionType = null;
    }

    /**
     * Sends the auto-config request only while running, not paused and with the device present;
     * progress comes back through the onAudioAutoConfig callbacks.
     */
    @Override
    public void startAutoConfig() {
        if (isStopped || isPaused || !isConnected()) return;
        if (DEBUG) Log.d(getLogTag(), "startAutoConfig");
        deviceController.startAudioAutoConfig();
    }

    @Override
    public boolean isNFCSupported() {
        return NFCSupported;
    }

    /**
     * NFC transactions use the same signature decision as EMV ones.
     */
    @Override
    public boolean requestSignForNFC() {
        return requestSignForEMV();
    }

    /**
     * Maps the chip type to the library's type: SALE to GOODS, CANCEL to VOID, RETURN to REFUND,
     * and anything else to null. A null transactionType throws NullPointerException from the
     * switch.
     */
    public void setAmount(ChipTransactionType transactionType, double amount, String currency, int decCount) {
        if (DEBUG) Log.d(getLogTag(), "setAmount " + transactionType + " " + amount + ", " + currency + ", " + decCount);
        switch (transactionType) {
            case SALE:
                this.transactionType = BBDeviceController.TransactionType.GOODS;
                break;
            case CANCEL:
                this.transactionType = BBDeviceController.TransactionType.VOID;
                break;
            case RETURN:
                this.transactionType = BBDeviceController.TransactionType.REFUND;
                break;
            default:
                this.transactionType = null;
                break;
        }
        mAmount = amount;
        mCurrency = currency;
        decimalsCount = decCount;
    }

    /**
     * Defaults to false. Serial is checked first in connect() and stop(), so a subclass returning
     * true bypasses the USB and Bluetooth paths.
     */
    protected boolean isSerial() {
        return false;
    }

    // region BBDeviceControllerListener
    // region AudioDeviceListener
    @Override
    public void onAudioAutoConfigProgressUpdate(double percentage) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onAutoConfigProgressUpdate " + percentage);
        if (readerListener != null) {
            readerListener.onAutoConfigProgress(percentage);
        }
    }

    /**
     * Passes the result to the listener; a default configuration leads to a new presence probe 500
     * ms later on a helper thread.
     */
    @Override
    public void onAudioAutoConfigCompleted(boolean isDefault, String mode) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onAutoConfigCompleted " + isDefault + ", " + mode);
        if (readerListener != null) {
            readerListener.onAutoConfigFinished(mode, isDefault);
        }
        if (isDefault) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {}

                    deviceController.isDeviceHere();
                }
            }).start();
        }
    }

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError errorState) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onAutoConfigError " + errorState);
        if (readerListener != null) {
            readerListener.onAutoConfigError();
        }
    }

    /**
     * If the reader starts waiting while this object is stopped or paused, a wireless reader is
     * told to cancel. Otherwise the pending busy-retry is dropped and the retry counter is reset,
     * because the check-card command has been accepted.
     */
    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        if (isStopped || isPaused) {
            if (isWireless()) deviceController.cancelCheckCard();
            return;
        }
        if (DEBUG) Log.d(getLogTag(), "onWaitingForCard " + checkCardMode);
        isWaiting4Card = true;
        if (checkCardRetryThread != null) {
            checkCardRetryThread.interrupt();
            checkCardRetryThread = null;
        }
        waitingForCheckCard = 0;
        if (readerListener != null) {
            readerListener.onWaitingForCard();
        }
    }

    /**
     * Routes the card the reader found. A swipe or NOT_ICC marks the transaction started, an
     * inserted card starts EMV, and the other results wait 500 ms on this callback thread and
     * issue a fresh card check.
     */
    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> cardData) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnCheckCardResult : " + checkCardResult);
        isWaiting4Card = false;
        if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
            emvTransactionStarted = true;

            // The payload is ksn + encTrack2 + ";" + encTrack1; for example "K", "T2" and "T1"
            // give "KT2;T1". A missing key is concatenated as the text "null".
            String ksn = cardData.get("ksn");
            String track2Data = cardData.get("encTrack2");
            String track1Data = cardData.get("encTrack1");

            if (readerListener != null) {
                readerListener.onCardSwiped(ksn + track2Data + ";" + track1Data);
            }
        } else if (checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
            if (acceptNFC && isNFCSupported() && readerListener != null) {
                readerListener.onNFCDetected();
            }
        } else if (checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD) {
            // With chip reading turned off, the inserted card is ignored and a new check is
            // requested; isWaiting4Card was just cleared, so requestInsertCard is not blocked.
            if (!acceptEMV) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
                return;
            }
            if (shouldStartTransaction) {
                Hashtable<String, Object> data = new Hashtable<>();
                data.put("emvOption", BBDeviceController.EmvOption.START);
                data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                // Terminal time is twelve digits: two each for year, month, day, hour, minute and
                // second, taken from the device's clock.
                data.put("terminalTime", new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime()));
                deviceController.startEmv(data);
                if (readerListener != null) {
                    readerListener.onEMVInserted();
                }
            }
        } else if (checkCardResult == BBDeviceController.CheckCardResult.NOT_ICC && shouldStartTransaction) {
            if (!acceptEMV) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
                return;
            }

            emvTransactionStarted = true;

            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
            }
        } else if (checkCardResult == BBDeviceController.CheckCardResult.NO_CARD && shouldStartTransaction) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            requestInsertCard();
        } else {
            if (DEBUG) Log.d(getLogTag(), "onReturnCheckCardResult error: " + checkCardResult);

            if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE && readerListener != null) {
                readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            }
            // A retry is requested only when the device is still present; without it a bad read
            // would leave no card check running.
            if (deviceController != null && isConnected()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                requestInsertCard();
            }
        }
    }

    /**
     * Used only for the audio transport. Depending on simpleOnConnected it either reports the
     * connection and fetches info right away, or probes presence 500 ms later and lets
     * onDeviceHere report it.
     */
    @Override
    public void onAudioDevicePlugged() {
        if (isStopped || isPaused) return;
        if (isWireless() || isSerial()) return;
        if (DEBUG) Log.d(getLogTag(), "onDevicePlugged");
        if (simpleOnConnected) {
            isConnectionInProgress = false;
            isDeviceHere = true;
            if (readerListener != null) {
                readerListener.onConnectionChanged(true);
            }
            if (readerListener != null) {
                readerListener.onStartInit();
            }
            deviceController.getDeviceInfo();
        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignore) {
                    }
                    deviceController.isDeviceHere();
                }
            });
            t.start();
        }
    }

    /**
     * Presence and transaction flags are cleared before the stop check, so they are correct even
     * when the unplug happens while paused.
     */
    @Override
    public void onAudioDeviceUnplugged() {
        if (isWireless() || usbMode || isSerial()) return;
        isDeviceHere = false;
        isConnectionInProgress = false;
        emvTransactionStarted = false;
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onDeviceUnplugged");
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }
    }

    /**
     * The waiting flag is cleared, and the listener told, only when the cancel succeeded while a
     * card was actually awaited; a failed cancel leaves isWaiting4Card set.
     */
    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        boolean wasWaiting = isWaiting4Card;
        if (isSuccess && wasWaiting) {
            isWaiting4Card = false;
        }
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnCancelCheckCardResult");
        if (readerListener != null) {
            if (isSuccess && wasWaiting) {
                readerListener.onWaitingForCardCanceled();
            }
        }
    }

    /**
     * Logs only; no listener event follows an encrypted PIN or data result.
     */
    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnEncryptPinResult");
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnEncryptDataResult");
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        if (isStopped || isPaused) return;
        // Device info arriving again within 60 seconds of the last accepted report is dropped, so
        // repeated getDeviceInfo calls do not re-fire battery and init callbacks; pause and stop
        // clear deviceInfoDate to allow the next report at once, and so do a Bluetooth or USB
        // disconnect and cancelRequestPin, which ask for the info again.
        if (deviceInfoDate != null && new Date().getTime() - deviceInfoDate.getTime() < 60 * 1000) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnDeviceInfo " + deviceInfoData);
        deviceInfoDate = new Date();

        try {
            // Boolean.valueOf ignores case, so "TRUE" or "true" enables NFC, and a missing key or
            // any other text leaves it false.
            NFCSupported = deviceInfoData.containsKey("isSupportedNfc") && Boolean.valueOf(deviceInfoData.get("isSupportedNfc"));
        } catch (Exception e) {
            e.printStackTrace();
            NFCSupported = false;
        }
        try {
            // For example "85%" becomes 85 and is reported, and below 10 a LOW_BATTERY event
            // follows. A missing value becomes "", whose parse failure is caught, so no battery
            // event is sent.
            String batteryPercentage = (deviceInfoData.get("batteryPercentage") == null) ? "" : deviceInfoData.get("batteryPercentage");
            batteryPercentage = batteryPercentage.replace("%", "");
            int value = Integer.parseInt(batteryPercentage);
            if (readerListener != null) {
                readerListener.onBatteryStatus(value);
                if (value < 10) {
                    readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Init ends only here, so a report dropped by the 60-second check sends no onStopInit.
        if (isConnected()) {
            if (readerListener != null) {
                readerListener.onStopInit(true);
            }
        }
    }

    /**
     * Turns the library's result into the listener's result, with ERROR for any value not listed,
     * and disarms the transaction. emvTransactionStarted stays set until finalizeTransaction.
     */
    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnTransactionResult: " + transactionResult);
        isWaiting4Card = false;
        shouldStartTransaction = false;

        ReaderListener.TransactionResult res = ReaderListener.TransactionResult.ERROR;
        if (transactionResult == BBDeviceController.TransactionResult.APPLICATION_BLOCKED) {
            res = ReaderListener.TransactionResult.APPLICATION_BLOCKED;
        } else if (transactionResult == BBDeviceController.TransactionResult.APPROVED) {
            res = ReaderListener.TransactionResult.APPROVED;
        } else if (transactionResult == BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT) {
            res = ReaderListener.TransactionResult.CANCEL;
        } else if (transactionResult == BBDeviceController.TransactionResult.CAPK_FAIL) {
            res = ReaderListener.TransactionResult.CAPK_FAIL;
        } else if (transactionResult == BBDeviceController.TransactionResult.CARD_BLOCKED) {
            res = ReaderListener.TransactionResult.CARD_BLOCKED;
        } else if (transactionResult == BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED) {
            res = ReaderListener.TransactionResult.CARD_NOT_SUPPORTED;
        } else if (transactionResult == BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED) {
            res = ReaderListener.TransactionResult.CONDITION_NOT_SATISFIED;
        } else if (transactionResult == BBDeviceController.TransactionResult.DECLINED) {
            res = ReaderListener.TransactionResult.DECLINED;
        } else if (transactionResult == BBDeviceController.TransactionResult.DEVICE_ERROR) {
            res = ReaderListener.TransactionResult.DEVICE_ERROR;
        } else if (transactionResult == BBDeviceController.TransactionResult.APPROVED) {
            res = ReaderListener.TransactionResult.APPROVED;
        } else if (transactionResult == BBDeviceController.TransactionResult.INVALID_ICC_DATA) {
            res = ReaderListener.TransactionResult.INVALID_ICC_DATA;
        } else if (transactionResult == BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA) {
            res = ReaderListener.TransactionResult.MISSING_MANDATORY_DATA;
        } else if (transactionResult == BBDeviceController.TransactionResult.NO_EMV_APPS) {
            res = ReaderListener.TransactionResult.NO_EMV_APPS;
        } else if (transactionResult == BBDeviceController.TransactionResult.NOT_ICC) {
            res = ReaderListener.TransactionResult.NOT_ICC;
        } else if (transactionResult == BBDeviceController.TransactionResult.TERMINATED) {
            res = ReaderListener.TransactionResult.TERMINATED;
        } else if (transactionResult == BBDeviceController.TransactionResult.ICC_CARD_REMOVED) {
            res = ReaderListener.TransactionResult.ICC_CARD_REMOVED;
        } else if (transactionResult == BBDeviceController.TransactionResult.SELECT_APP_FAIL) {
            res = ReaderListener.TransactionResult.SELECT_APP_FAIL;
        } else if (transactionResult == BBDeviceController.TransactionResult.CARD_SCHEME_NOT_MATCHED) {
            res = ReaderListener.TransactionResult.CARD_SCHEME_NOT_MATCHED;
        }
        // The batch data sent is whatever onReturnBatchData stored since the transaction started,
        // or null if none came.
        if (readerListener != null) {
            readerListener.onEMVFinished(res, mBatchData);
        }
    }

    /**
     * Stores the TLV for the next onEMVFinished call; nothing is sent to the listener here.
     */
    @Override
    public void onReturnBatchData(String tlv) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnBatchData: " + tlv);
        mBatchData = tlv;
    }

    @Override
    public void onReturnReversalData(String tlv) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnReversalData");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String atrData, int atrDataLength) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnApduResult");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnEmvCardDataResult");
    }

    /**
     * onSelectApplication returns the chosen index directly, so it runs on a new thread and the
     * device callback thread is not blocked while the user picks.
     */
    @Override
    public void onRequestSelectApplication(final ArrayList<String> applicationList) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestSelectApplication");
        emvTransactionStarted = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (readerListener != null) {
                    int result = readerListener.onSelectApplication(applicationList);
                    if (DEBUG) Log.d(getLogTag(), "onRequestSelectApplication result = " + result);
                    // 9999 means the selection was cancelled
                    if (result == 9999) {
                        deviceController.cancelSelectApplication();
                        if (DEBUG) Log.d(getLogTag(), "onRequestSelectApplication canceled!");
                    } else {
                        // Any other value is passed to the library as the index into
                        // applicationList.
                        deviceController.selectApplication(result);
                        if (DEBUG) Log.d(getLogTag(), "onRequestSelectApplication selected!");
                    }
                } else {
                    if (DEBUG) Log.d(getLogTag(), "onRequestSelectApplication readerListener = null!");
                }
            }
        });
        t.start();
    }

    /**
     * Answers the reader's request for the amount using the values stored by startEMVTransaction
     * or startNFCTransaction.
     */
    @Override
    public void onRequestSetAmount() {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestSetAmount");
        if (mAmount != 0) {
            // With NFC accepted, the transaction is not marked started here;
            // onRequestOnlineProcess uses that to tell a first tap apart.
            if (!acceptNFC) {
                emvTransactionStarted = true;
            }
            String currency;
            // The sign text comes from mCurrencyName trimmed and cut to three characters, or from
            // the app's preference "currencyId". For example "abcd " becomes "abc", sent as the
            // values named "A", "B" and "C".
            if (mCurrencyName == null) {
                SharedPreferences p = context.getSharedPreferences(context.getPackageName(), 0);
                currency = p.getString("currencyId", "");
            } else {
                currency = mCurrencyName.trim();
                currency = currency.substring(0, Math.min(currency.length(), 3));
            }

            BBDeviceController.CurrencyCharacter[] currSign = null;
            if (!currency.equals("")) {
                currSign = new BBDeviceController.CurrencyCharacter[currency.length()];
                try {
                    for (int i = 0; i < currency.length(); i++)
                        currSign[i] = BBDeviceController.CurrencyCharacter.valueOf(String.valueOf(currency.charAt(i)).toUpperCase());
                } catch (IllegalArgumentException e) {
                    // a character with no CurrencyCharacter: no currency sign is sent
                    currSign = null;
                }
            }

            // With decimalsCount 0 the amount is truncated: 12.9 is sent as "12" with change "0".
            String amount = String.format(Locale.US, "%d", (long) mAmount);
            String change = "0";
            if (decimalsCount > 0) {
                StringBuilder changeBuilder = new StringBuilder(2 + decimalsCount);
                changeBuilder.append("0.");
                for (int i = 0; i < decimalsCount; i++)
                    changeBuilder.append("0");
                // Example: mAmount 12.5 and decimalsCount 2 give amount "12.50" and change "0.00";
                // formatting uses a fixed locale, so the decimal separator matches "." in change.
                amount = String.format(Locale.US, "%." + decimalsCount + "f", mAmount);
                change = changeBuilder.toString();
            }
            deviceController.setAmount(amount, change, mCurrency, transactionType, currSign);
        } else {
            deviceController.cancelSetAmount();
            if (readerListener != null) {
                readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    /**
     * Only forwards the request; the PIN entry itself starts when the caller calls requestPin.
     */
    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestPinEntry");
        if (readerListener != null) {
            readerListener.onPinRequest();
        }
    }

    /**
     * Hands the card TLV to the listener for online authorisation and sends back the server
     * response it returns.
     */
    @Override
    public void onRequestOnlineProcess(final String tlv) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestOnlineProcess : " + tlv);
        isWaiting4Card = false;
        boolean emvStarted = emvTransactionStarted;
        emvTransactionStarted = true;
        // When no transaction was marked yet and NFC is accepted, the online request is the first
        // sign of a tap, so onNFCDetected is sent first.
        if (!emvStarted && acceptNFC && isNFCSupported() && readerListener != null) {
            readerListener.onNFCDetected();
        }

        // onProcessOnline blocks until it has a response, so it runs on its own thread. An
        // exception leaves the response null, and null is sent to the reader as is.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String serverResponse = null;
                try {
                    if (readerListener != null) {
                        serverResponse = readerListener.onProcessOnline(tlv);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Checked again after the blocking call, so a response is not sent to a reader
                // that was stopped or paused while waiting.
                if (isStopped || isPaused) return;
                if (deviceController != null) {
                    deviceController.sendOnlineProcessResult(serverResponse);
                }
            }
        });
        t.start();
    }

    /**
     * Replies with the device clock in the same twelve-digit form used for startEmv.
     */
    @Override
    public void onRequestTerminalTime() {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestTerminalTime");
        if (!acceptNFC) {
            emvTransactionStarted = true;
        }
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
        deviceController.sendTerminalTime(terminalTime);
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestDisplayText: " + displayText);
    }

    @Override
    public void onRequestClearDisplay() {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestClearDisplay");
    }

    /**
     * The final confirmation is always answered with true; no listener is asked.
     */
    @Override
    public void onRequestFinalConfirm() {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onRequestFinalConfirm");
        emvTransactionStarted = true;
        deviceController.sendFinalConfirmResult(true);
    }

    /**
     * The library gives no percentage here, so 0 is reported along with the LOW_BATTERY event.
     */
    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onBatteryLow");
        if (readerListener != null) {
            readerListener.onBatteryStatus(0);
            readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
        }
    }

    /**
     * Unlike onAudioDeviceUnplugged, the flags are left unchanged while stopped or paused, and USB
     * and wireless readers ignore this event.
     */
    @Override
    public void onNoAudioDeviceDetected() {
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onNoAudioDeviceDetected");
        if (isWireless() || usbMode) return;
        isConnectionInProgress = false;
        emvTransactionStarted = false;
        isDeviceHere = false;
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }
    }
    // endregion

    // region DeviceListener
    @Override
    public void onDeviceHere(boolean isHere) {
        isDeviceHere = isHere;
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onDeviceHere " + isHere);
        if (readerListener != null) {
            readerListener.onConnectionChanged(isHere);
        }
        // Device info is requested only outside a card transaction; the 500 ms delay is followed
        // by a second stop check so a stop during the wait sends nothing.
        if (!emvTransactionStarted && deviceController != null && isHere) {
            if (readerListener != null) {
                readerListener.onStartInit();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        if (isStopped || isPaused) return;
                        deviceController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e(getLogTag(), ex.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Sorts errors into four groups: busy, which retries the card check or refetches info; link
     * loss, which reconnects after 3 s; transport start failures, which close and reopen the link;
     * and all other errors, which end an armed transaction.
     */
    @Override
    public void onError(final BBDeviceController.Error error, final String message) {
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onError: " + error.toString() + " | " + message);
        // Taken before the flag is cleared, because the busy branch uses it to decide whether to
        // wait before asking for device info.
        final boolean wasWaiting4Card = isWaiting4Card;
        isWaiting4Card = false;
        if (error == BBDeviceController.Error.DEVICE_BUSY || error == BBDeviceController.Error.CMD_NOT_AVAILABLE) {
            // A positive counter means requestInsertCard ran and the reader has not confirmed
            // waiting, so the card check is retried after 300 + 100 × counter ms. For example a
            // counter of 2 gives 500 ms.
            if (waitingForCheckCard > 0) {
                checkCardRetryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                Thread.sleep(300 + waitingForCheckCard * 100);
                            } catch (InterruptedException ignored) {
                                // An interrupt comes from onWaitingForCard, pause or stop, all of
                                // which make the retry pointless, so the thread ends without
                                // retrying.
                                return;
                            }
                            if (waitingForCheckCard > 0) {
                                requestInsertCard();
                            }
                        } finally {
                            // The thread clears its own reference when it ends, so stop and pause
                            // do not later interrupt a finished thread.
                            checkCardRetryThread = null;
                        }
                    }
                });
                checkCardRetryThread.start();
            } else {
                // When connected with no card check pending, the thread waits 500 ms before
                // refetching info. A refetch within 60 s of the last report is still dropped by
                // onReturnDeviceInfo.
                if (isConnected() && !wasWaiting4Card) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
                deviceController.getDeviceInfo();
            }
        } else if (error == BBDeviceController.Error.TIMEOUT || error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED || (error == BBDeviceController.Error.FAIL_TO_START_SERIAL && isSerial())) {
            if (error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {
                isDeviceHere = false;
                if (readerListener != null) {
                    readerListener.onConnectionChanged(false);
                }
            }
            if (reconnectThread != null) {
                reconnectThread.interrupt();
            }
            // The reconnect runs only for wireless or serial readers and only if, after 3 s, the
            // object is still running and not connected.
            reconnectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        if (!isStopped && !isPaused && !isConnected() && (isWireless() || isSerial())) {
                            connect();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            });
            reconnectThread.start();
        } else if (error == BBDeviceController.Error.FAIL_TO_START_BT || error == BBDeviceController.Error.USB_DEVICE_NOT_FOUND ||
                error == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped) {
                        } else if (error == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
                            // These message prefixes mean the link is already open, so the reader
                            // is treated as present and init restarts without reconnecting.
                            if (message.startsWith("Cannot connect bluetooth again") ||
                                    message.startsWith("Cannot start audio again") ||
                                    message.startsWith("Cannot start USB again")) {
                                isDeviceHere = true;
                                if (readerListener != null) {
                                    readerListener.onStartInit();
                                }
                                deviceController.getDeviceInfo();
                                return;
                            } else {
                                // Other connection-mode errors close whatever transport is active
                                // before the reconnect below.
                                if (isWireless() && !usbMode) {
                                    deviceController.disconnectBT();
                                } else if (isUSBSupported() && usbMode) {
                                    if (usbMode) {
                                        deviceController.stopUsb();
                                    }
                                } else {
                                    deviceController.stopAudio();
                                }
                            }
                        } else {
                            if (isConnected()) {
                                if (error == BBDeviceController.Error.FAIL_TO_START_BT) {
                                    deviceController.disconnectBT();
                                } else {
                                    deviceController.stopUsb();
                                }
                            }
                        }

                        // Every path here except the already-open one waits 500 ms and then calls
                        // connect() again if still running.
                        Thread.sleep(500);
                        if (isStopped || isPaused) return;
                        connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Any remaining error aborts an armed transaction: the listener gets onError, and if a
            // card transaction was running, onEMVFinished with the mapped result on a separate
            // thread.
            if (shouldStartTransaction) {
                shouldStartTransaction = false;

                if (readerListener != null) {
                    readerListener.onError();
                }
                if (emvTransactionStarted) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (isStopped || isPaused) return;
                            ReaderListener.TransactionResult result = ReaderListener.TransactionResult.ERROR;
                            if (error == BBDeviceController.Error.CMD_NOT_AVAILABLE) {
                                result = ReaderListener.TransactionResult.CMD_NOT_AVAILABLE;
                            } else if (error == BBDeviceController.Error.TIMEOUT) {
                                result = ReaderListener.TransactionResult.TIMEOUT;
                            } else if (error == BBDeviceController.Error.DEVICE_BUSY) {
                                result = ReaderListener.TransactionResult.DEVICE_BUSY;
                            } else if (error == BBDeviceController.Error.INPUT_OUT_OF_RANGE) {
                                result = ReaderListener.TransactionResult.INPUT_OUT_OF_RANGE;
                            } else if (error == BBDeviceController.Error.INPUT_INVALID_FORMAT) {
                                result = ReaderListener.TransactionResult.INPUT_INVALID_FORMAT;
                            } else if (error == BBDeviceController.Error.INPUT_INVALID) {
                                result = ReaderListener.TransactionResult.INPUT_INVALID;
                            } else if (error == BBDeviceController.Error.CASHBACK_NOT_SUPPORTED) {
                                result = ReaderListener.TransactionResult.CASHBACK_NOT_SUPPORTED;
                            } else if (error == BBDeviceController.Error.CRC_ERROR) {
                                result = ReaderListener.TransactionResult.CRC_ERROR;
                            } else if (error == BBDeviceController.Error.COMM_ERROR) {
                                result = ReaderListener.TransactionResult.COMM_ERROR;
                            }
                            if (readerListener != null) {
                                readerListener.onEMVFinished(result, mBatchData);
                            }
                        }
                    });
                    t.start();
                }
            }

            // Wired readers also drop the transaction marker and, after 500 ms, ask for a card
            // again, unless the error was INPUT_INVALID or a card transaction had been running.
            if (!isWireless()) {
                boolean emvStarted = emvTransactionStarted;
                emvTransactionStarted = false;

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (error != BBDeviceController.Error.INPUT_INVALID && !emvStarted) {
                    requestInsertCard();
                }
            }
        }
    }

    /**
     * Starts waiting for a card, or reopens the audio link when the device is absent. It does
     * nothing while stopped, paused, in a card transaction, or while a card is already awaited.
     */
    @Override
    public void requestInsertCard() {
        if (isStopped || isPaused || emvTransactionStarted || isWaiting4Card) return;
        if (DEBUG) Log.d(getLogTag(), "requestInsertCard");
        shouldStartTransaction = true;
        // Counts attempts until onWaitingForCard resets the counter; the cap of 5 limits the
        // onError retry delay to 800 ms.
        waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);
        if (deviceController != null) {
            // A reader that is neither wireless nor serial and not present gets its audio link
            // restarted, with a 300 ms gap; the card check waits until presence is confirmed.
            if (!isWireless() && !isSerial() && !isConnected()) {
                deviceController.stopAudio();
                try {
                    Thread.sleep(300);
                    deviceController.setDetectAudioDevicePlugged(true);
                    if (config != null) {
                        deviceController.setAudioAutoConfig(config);
                    }
                    deviceController.startAudio();
                    deviceController.isDeviceHere();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (isWaiting4Pin) {
                    deviceController.cancelPinEntry();
                    isWaiting4Pin = false;
                }
                // allowEMV and allowNFC need both device support and the caller's accept flag, and
                // NFC support is known only after device info has arrived.
                boolean allowEMV = isEMVSupported() && acceptEMV;
                boolean allowNFC = isNFCSupported() && acceptNFC;

                // Modes that include tap are started with startEmv, while insert-only and swipe
                // modes use checkCard with a timeout; an inserted card then reaches startEmv
                // through onReturnCheckCardResult.
                if (isMultiInputSupported() && (allowEMV || allowNFC)) {
                    Hashtable<String, Object> data = new Hashtable<>();
                    if (acceptSwipe) {
                        if (allowEMV && allowNFC) {
                            data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                        } else if (allowNFC) {
                            data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
                        } else if (allowEMV) {
                            data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                            data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                            deviceController.checkCard(data);
                            return;
                        } else {
                            data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
                            data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                            deviceController.checkCard(data);
                            return;
                        }
                    } else if (allowEMV && allowNFC) {
                        data.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT_OR_TAP);
                    } else if (allowNFC) {
                        data.put("checkCardMode", BBDeviceController.CheckCardMode.TAP);
                    } else if (allowEMV) {
                        data.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
                        data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                        deviceController.checkCard(data);
                        return;
                    } else {
                        return;
                    }
                    data.put("emvOption", BBDeviceController.EmvOption.START);
                    deviceController.startEmv(data);
                } else if (acceptNFC && !allowEMV) {
                    if (isNFCSupported()) {
                        Hashtable<String, Object> data = new Hashtable<>();
                        data.put("checkCardMode", BBDeviceController.CheckCardMode.TAP);
                        data.put("emvOption", BBDeviceController.EmvOption.START);
                        deviceController.startEmv(data);
                    } else {
                        shouldStartTransaction = false;
                        waitingForCheckCard = 0;
                        if (readerListener != null) {
                            readerListener.onEMVFinished(ReaderListener.TransactionResult.NFC_NOT_SUPPORTED, null);
                        }
                    }
                } else {
                    Hashtable<String, Object> data = new Hashtable<>();
                    // This fallback chooses from acceptEMV alone, not allowEMV. When nothing is
                    // accepted it returns without a command, with the transaction armed and the
                    // counter already raised.
                    if (acceptEMV) {
                        data.put("checkCardMode", acceptSwipe ? BBDeviceController.CheckCardMode.SWIPE_OR_INSERT : BBDeviceController.CheckCardMode.INSERT);
                    } else if (acceptSwipe) {
                        data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
                    } else {
                        return;
                    }
                    data.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                    deviceController.checkCard(data);
                }
            }
        }
    }

    /**
     * Starts PIN entry on the device without checking the lifecycle flags; the outcome arrives in
     * onReturnPinEntryResult.
     */
    @Override
    public void requestPin() {
        if (DEBUG) Log.d(getLogTag(), "requestPin");
        isWaiting4Pin = true;
        Hashtable<String, Object> params = new Hashtable<>(2);
        params.put("pinEntryTimeout", PIN_ENTRY_TIMEOUT);
        deviceController.startPinEntry(params);
    }

    /**
     * Besides cancelling a pending entry, this restarts init: with the throttle cleared, the
     * device info requested here is processed at once and ends with onStopInit.
     */
    @Override
    public void cancelRequestPin() {
        if (DEBUG) Log.d(getLogTag(), "cancelRequestPin");
        if (isWaiting4Pin) {
            deviceController.cancelPinEntry();
            isWaiting4Pin = false;
        }
        deviceInfoDate = null;
        if (readerListener != null) {
            readerListener.onStartInit();
        }
        deviceController.getDeviceInfo();
    }
    // endregion
    // region not processing methods
    @Override
    public void onReturnCAPKLocation(String response) {
    }

    /**
     * This callback and the others in this region have empty bodies, so these library events are
     * received and ignored unless a subclass overrides them.
     */
    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> logListData) {
    }

    @Override
    public void onReturnEmvReport(String emvReportData) {
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus result) {
    }

    @Override
    public void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus result, String tagValue) {
    }
    // endregion

    // region UsbListener

    @Override
    public void onUsbConnected() {
        if (!usbMode) return;
        isDeviceHere = true;
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onConnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(true);
        }
        if (readerListener != null) {
            readerListener.onStartInit();
        }
        if (deviceController != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || isPaused) return;
                        Thread.sleep(500);
                        deviceController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e(getLogTag(), ex.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Clears presence, the info throttle and the transaction marker. Unlike the Bluetooth path, no
     * reconnect is scheduled.
     */
    @Override
    public void onUsbDisconnected() {
        if (!usbMode) return;
        isDeviceHere = false;
        deviceInfoDate = null;
        isConnectionInProgress = false;
        emvTransactionStarted = false;
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onUsbDisconnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }
    }

    // endregion

    // region not processing methods
    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> dataExchangeResult) {
    }

    /**
     * NFC detect and data-exchange results are ignored; contactless cards are handled through
     * startEmv and the EMV callbacks instead.
     */
    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> dataExchangeResult) {
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
    }

    /**
     * Bluetooth scanning is not used here; connect() goes straight to the stored btAddress.
     */
    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> devices) {
    }

    @Override
    public void onBTScanTimeout() {
    }

    @Override
    public void onBTScanStopped() {
    }

    // endregion

    // region BluetoothListener
    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        if (!isWireless()) return;
        isDeviceHere = true;
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onConnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(true);
        }
        if (readerListener != null) {
            readerListener.onStartInit();
        }
        if (deviceController != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || isPaused) return;
                        Thread.sleep(500);
                        deviceController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e(getLogTag(), ex.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Apart from clearing state, a running reader schedules a reconnect after 500 ms; each failed
     * attempt ends here again, so attempts repeat until connected, paused or stopped.
     */
    @Override
    public void onBTDisconnected() {
        if (!isWireless()) return;
        isDeviceHere = false;
        deviceInfoDate = null;
        isConnectionInProgress = false;
        emvTransactionStarted = false;
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onBTDisconnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }
        if (reconnectThread != null) {
            reconnectThread.interrupt();
        }
        reconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if (!isStopped && !isPaused && !isConnected() && isWireless() && !isStopped) {
                        connect();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
        reconnectThread.start();
    }
    // endregion

    // region Serial Listener
    @Override
    public void onSerialConnected() {
        if (!isSerial()) return;
        isDeviceHere = true;
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        Log.i(getLogTag(), "onConnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(true);
        }
        if (deviceController != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || isPaused) return;
                        Thread.sleep(500);
                        deviceController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e(getLogTag(), ex.toString());
                    }
                }
            }).start();
        }
    }

    @Override
    public void onSerialDisconnected() {
        if (!isSerial()) return;
        isDeviceHere = false;
        emvTransactionStarted = false;
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        Log.i(getLogTag(), "onUsbDisconnected");
        if (readerListener != null) {
            readerListener.onConnectionChanged(false);
        }
    }
    // endregion

    // region not processing methods
    @Override
    public void onReturnAmountConfirmResult(boolean isSuccess) {
    }
    // endregion

    // region Pin Listener
    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
        // Results are forwarded only when a PIN was requested through requestPin. ENTERED sends
        // ksn + epb joined into one string; any other result is reported as a cancel key press.
        if (isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onReturnPinEntryResult(" + pinEntryResult + ")");
        boolean wasWaiting4Pin = isWaiting4Pin;
        isWaiting4Pin = false;
        if (readerListener != null) {
            if (wasWaiting4Pin) {
                if (pinEntryResult == BBDeviceController.PinEntryResult.ENTERED) {
                    readerListener.onPinEntered(decodeData.get("ksn") + decodeData.get("epb"));
                } else {
                    readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
                }
            }
        }
    }
    // endregion

    // region not processing methods
    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
    }

    /**
     * Amount, printing, settings and CAPK results are not handled; the amount this class needs is
     * supplied through onRequestSetAmount.
     */
    @Override
    public void onReturnAmount(Hashtable<String, String> result) {
    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> settingResults) {
    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> settingResults) {
    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> gprsSettingData) {
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> wifiSettingData) {
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnCAPKList(List<CAPK> arg0) {
    }

    @Override
    public void onReturnCAPKDetail(CAPK arg0) {
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult arg0, String arg1) {
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardData) {
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> sessionData) {
    }

    // endregion

    // region Display Listener
    @Override
    public void onRequestDisplayAsterisk(int numOfAsterisk) {
    }
    // endregion

    // region Printing Listener
    @Override
    public void onRequestPrintData(int index, boolean isPrinterReady) {
    }

    @Override
    public void onPrintDataCancelled() {
    }
    // endregion

    // region Base listener
    @Override
    public void onPrintDataEnd() {
    }

    /**
     * Session, barcode, power and LED events have empty bodies and change no state here.
     */
    @Override
    public void onSessionInitialized() {
    }

    @Override
    public void onSessionError(BBDeviceController.SessionError arg0, String arg1) {
    }
    // endregion

    // region Barcode Listener
    @Override
    public void onBarcodeReaderConnected() {
    }

    @Override
    public void onBarcodeReaderDisconnected() {
    }

    @Override
    public void onReturnBarcode(String arg0) {
    }

    // endregion

    // region Device Listener
    @Override
    public void onDeviceReset() {
    }
    // endregion

    // region Device Power Listener
    @Override
    public void onPowerButtonPressed() {
    }

    @Override
    public void onPowerDown() {
    }
    // endregion

    // region Contactless Listener
    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone arg0) {
    }


    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> arg0) {
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> statusResult) {
    }
    // endregion

    // region not processing methods
    @Override
    public void onRequestStartEmv() {
    }

    /**
     * Standby, account selection, LED control and VAS results are ignored as well and send no
     * listener events.
     */
    @Override
    public void onEnterStandbyMode() {
    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int ksnAndEncryptedPIN) {
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
    }

    @Override
    public void onReturnControlLEDResult(boolean isSuccess, String str) {
    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> vasFlags) {
    }
    // endregion
}
