/*
 * Drives a card reader through a BBDeviceController over one of three links (USB when usbMode is
 * set, Bluetooth when isWireless() is true, otherwise the audio jack) and turns the controller's
 * callbacks into ReaderListener events. A caller runs start(), then startEMVTransaction and
 * requestInsertCard. The controller answers with check-card, set-amount, PIN, online-processing
 * and transaction-result callbacks, which read the amount, currency and batch data kept in fields
 * and report outcomes to the listener. The volatile flags isStopped, isPaused, isDeviceHere,
 * isWaiting4Card and isWaiting4Pin are shared by callers, controller callbacks and worker threads,
 * and most callbacks return early after stop() or pause(). Retries and reconnects run on
 * short-lived threads that sleep before calling the controller again.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import ibox.pro.sdk.external.PaymentController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

/**
 * Base class for BBPOS devices
 *
 */
public abstract class AbstractBbposReader implements IReaderHandler, BBDeviceController.BBDeviceControllerListener {

    /**
     * Mirrors PaymentController.DEBUG. It gates this class's debug logging and, through the
     * constructor, the controller's own debug log.
     */
    protected static final boolean DEBUG = PaymentController.DEBUG;
    /**
     * Sent as an int under "pinEntryTimeout" in requestPin and as the string "120" under
     * "checkCardTimeout" in requestInsertCard.
     */
    private static final int PIN_ENTRY_TIMEOUT = 120;
    /** Reader is stopped */
    protected volatile boolean isStopped = true;
    /**
     * Set by pause() and cleared by resume() and start(). While it is true, nearly every
     * controller callback returns without acting.
     */
    protected volatile boolean isPaused;
    /** PIN has been requested */
    protected volatile boolean isWaiting4Pin;
    /** Card reader is active  */
    protected volatile boolean isWaiting4Card;

    /** Device is connected */
    protected volatile boolean isDeviceHere;
    /** Should initiate EMV chip transaction after smart card was inserted */
    protected boolean shouldStartTransaction;
    /** Device is waiting for PIN / signature or chip transaction is in progress */
    protected boolean emvTransactionStarted;
    /** Is NFC supported */
    protected boolean NFCSupported;
    /**
     * Card entry methods the caller allows. requestInsertCard combines them with device support to
     * choose the check-card mode. Swipe and EMV start enabled; NFC starts disabled.
     */
    protected boolean acceptSwipe = true;
    protected boolean acceptEMV = true;
    protected boolean acceptNFC;
    /**
     * Zero means no amount. onRequestSetAmount then cancels the amount prompt and reports
     * ZERO_TRAN_EMV. finalizeTransaction and stop() reset it to 0.
     */
    protected double mAmount = 0;
    /**
     * Number of fraction digits used when onRequestSetAmount formats the amount and the cashback.
     * stop() restores 2.
     */
    protected int decimalsCount = 2;
    /**
     * Currency code passed straight to the controller's setAmount.
     */
    protected String mCurrency = null;
    /**
     * Text whose first three trimmed characters are shown as currency characters. When it is null,
     * the "currencyId" shared preference is used instead.
     */
    protected String mCurrencyName = null;
    /**
     * Last value from onReturnBatchData. It is sent with onEMVFinished and cleared when a
     * transaction starts or the reader stops.
     */
    protected String mBatchData = null;

    /**
     * Audio auto-config string applied with setAutoConfig before the audio link is queried; null
     * skips that step.
     */
    protected String config;
    /**
     * Bluetooth address of the reader. connect() tries Bluetooth only when it is non-blank.
     */
    protected String btAddress;
    /**
     * When true, onAudioDevicePlugged treats a plug-in as connected at once. start() resets it to
     * false and nothing else in this class sets it.
     */
    protected boolean simpleOnConnected;
    /**
     * True only when the caller asked for USB and isUSBSupported() agrees.
     */
    protected final boolean usbMode;

    /** Device controller object */
    protected BBDeviceController deviceController;
    protected Context context = null;
    protected ReaderListener readerListener;
    /**
     * Set by startEMVTransaction to the time the transaction was requested.
     */
    protected Date transactionStartDate = new Date();
    /**
     * Time of the last device-info reply that was processed. A value under 60 s old makes
     * onReturnDeviceInfo ignore the reply, so code that needs a fresh reply sets it to null first.
     */
    protected Date deviceInfoDate;

    /**
     * Counts requestInsertCard calls since the device last reported waiting for a card, capped at
     * 5. A non-zero value tells onError that a busy error belongs to a card request and sets the
     * retry delay.
     */
    protected int waitingForCheckCard = 0;
    /**
     * Reconnect worker. A new one interrupts the previous one, so at most one is tracked.
     */
    protected Thread reconnectThread;
    /**
     * Delayed card-request retry started by onError. It is interrupted when the device starts
     * waiting for a card, on pause() and on stop().
     */
    protected Thread checkCardRetryThread;
    /**
     * Keeps connect() from running twice. Connect, disconnect and no-device callbacks clear it,
     * and so does onError. Until one of these arrives, connect() returns without doing anything.
     */
    private boolean isConnectionInProgress;

    /**
     * Convenience form that never asks for USB.
     */
    protected AbstractBbposReader(Context context, ReaderListener listener, String config, String btAddress) {
        this(context, listener, config, btAddress, false);
    }
    protected AbstractBbposReader(Context context, ReaderListener listener, String config, String btAddress, boolean usbMode) {
        setListener(listener);
        this.context = context;
        // The controller is obtained with this object as its listener, so every device callback
        // below arrives here.
        this.deviceController = BBDeviceController.getInstance(this.context, this);
        BBDeviceController.setDebugLogEnabled(DEBUG);
        this.config = config;
        this.btAddress = btAddress;
        // USB mode needs both the request and device support. If either is false, the Bluetooth or
        // audio path is used.
        this.usbMode = isUSBSupported() && usbMode;
    }

    /**
     * @return device name for log
     */
    protected abstract String getLogTag();

    @Override
    public void setListener(ReaderListener listener) {
        readerListener = listener;
    }

    /**
     * Takes effect at the next requestInsertCard; a card wait that is already running keeps its
     * mode.
     */
    @Override
    public void setAcceptSwipe(boolean acceptSwipe) {
        this.acceptSwipe = acceptSwipe;

    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        acceptEMV = doEMV;
    }

    @Override
    public void setAcceptNFC(boolean acceptNFC) {
        this.acceptNFC = acceptNFC;
    }

    /**
     * Sends nothing to the device. It records the amount, clears stale batch data and sets
     * shouldStartTransaction so that the next chip-card result starts EMV. The device then asks
     * for the amount through onRequestSetAmount.
     */
    @Override
    public void startEMVTransaction(double amount, String currency, int decimalsCount) {
        if (DEBUG) Log.d(getLogTag(), "startEMVTransaction");

        setAmount(amount, currency, decimalsCount);

        mBatchData = null;

        transactionStartDate = new Date();
        shouldStartTransaction = true;
    }

    /**
     * Shares the EMV path. A tap is chosen later in requestInsertCard when acceptNFC is set.
     */
    @Override
    public void startNFCTransaction(double amount, String currency, int decimalsCount) {
        if (DEBUG) Log.d(getLogTag(), "startNFCTransaction");
        startEMVTransaction(amount, currency, decimalsCount);
    }

    /**
     * Clearing emvTransactionStarted lets requestInsertCard run again. Zeroing the amount makes a
     * later amount request end with ZERO_TRAN_EMV.
     */
    @Override
    public void finalizeTransaction() {
        emvTransactionStarted = false;
        mAmount = 0;
    }

    @Override
    public void stop() {
        if (isStopped) {
            return;
        }

        // Zeroing the counter and interrupting the retry thread keeps a scheduled onError retry
        // from calling requestInsertCard.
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
        decimalsCount = 2;
        mCurrency = null;
        mBatchData = null;

        // The listener is dropped and start() does not restore it, so setListener must be called
        // again before the next start() for events to be delivered.
        readerListener = null;
        deviceInfoDate = null;
        // isStopped is set before the link is shut down, so callbacks fired by the shutdown return
        // early.
        isStopped = true;
        // Closes the link in the same priority as connect(): USB, then Bluetooth, then audio. An
        // IllegalStateException from the controller is swallowed so stop() always finishes.
        try {
            if (usbMode) {
                deviceController.stopUsb();
            } else if (isWireless()) {
                deviceController.disconnectBT();
            } else {
                deviceController.stopAudio();
            }
        } catch (IllegalStateException e) {
            //ignore
        }

        if(DEBUG) Log.d(getLogTag(), "Stopped!");
    }

    @Override
    public void start() {
        if (!isStopped) {
            return;
        }

        isPaused = false;
        simpleOnConnected = false;
        // A chip card inserted after start() starts EMV even if startEMVTransaction was never
        // called.
        shouldStartTransaction = true;
        waitingForCheckCard = 0;
        isWaiting4Card = false;
        NFCSupported = false;

        // connect() runs while isStopped is still true, which is what makes its audio branch call
        // startAudio. isStopped is cleared only afterwards.
        connect();

        isStopped = false;

        if(DEBUG) Log.d(getLogTag(), "Started!");
    }

    private void connect() {
        if (isConnectionInProgress) {
            return;
        }

        isConnectionInProgress = true;

        // On USB, an existing connection only re-reads device info, whose reply ends
        // initialization. Otherwise startUsb is called and onUsbConnected continues the sequence.
        if (usbMode) {
            if (isConnected()) {
                    deviceController.getDeviceInfo();

            } else {
                deviceController.startUsb();
            }
        } else if (isWireless()) {
            if (isConnected()) {
                deviceController.getDeviceInfo();
            } else if (btAddress != null &&  btAddress.trim().length() > 0) {
                BluetoothDevice wisepad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
                deviceController.connectBT(wisepad);
            }
        } else {
            // Audio starts only when called from start(), while isStopped is still true. From
            // resume() or a reconnect the audio link is assumed to be running, and only detection,
            // config and the presence query are repeated.
            if (isStopped) {
                deviceController.startAudio();
            }
            deviceController.setDetectAudioDevicePlugged(true);
            if (config != null) {
                deviceController.setAutoConfig(config);
            }
            deviceController.isDeviceHere();
        }
    }

    @Override
    public void pause() {
        // Pausing is skipped when already paused or stopped, so pause() can be called more than
        // once.
        if (isPaused || isStopped) {
            return;
        }
        if(DEBUG) Log.d(getLogTag(), "Pause");
        isPaused = true;

        deviceInfoDate = null;

        // Bluetooth keeps the link open and only cancels the pending PIN entry and card wait.
        // Other links are stopped completely unless an EMV transaction is in progress.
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

                // While an EMV transaction runs, the card wait is cancelled only on multi-input
                // readers. On those, cancelSetAmount also withdraws the amount prompt.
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

            // Cleared even when no cancel was sent. Since the reader is paused,
            // onReturnCancelCheckCardResult will not notify the listener either way.
            isWaiting4Card = false;
        } else {
            if (!emvTransactionStarted) {
                stop();
            }
        }
    }

    @Override
    public void resume() {
        // If pause() stopped a wired reader, isStopped is now true and this returns at once, so
        // start() is needed to bring the reader back.
        if (isStopped || !isPaused) {
            return;
        }
        if(DEBUG) Log.d(getLogTag(), "Resume");

        isPaused = false;

        // Bluetooth reconnects when the link dropped, or else re-checks presence. Wired links
        // reconnect only when no EMV transaction is running.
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

    /**
     * Returns the flag kept by the connect and disconnect callbacks; the device is not queried.
     */
    @Override
    public boolean isConnected() {
        return isDeviceHere;
    }

    @Override
    public boolean isNFCSupported() {
        return NFCSupported;
    }

    /**
     * Contactless transactions follow the same signature rule as chip transactions.
     */
    @Override
    public boolean requestSignForNFC() {
        return requestSignForEMV();
    }

    @Override
    public void setCurrencyName(String currencyName) {
        mCurrencyName = currencyName;
    }

    public void setAmount(double amount, String currency, int decimalsCount) {
        // Logged even when DEBUG is off.
        Log.d(getLogTag(), "setAmount " + amount + ", " + currency + ", " + decimalsCount);
        mAmount = amount;
        mCurrency = currency;
        this.decimalsCount = decimalsCount;
    }

    @Override
    public void startAutoConfig() {
        // Runs only when started, not paused and connected. Progress and results come back through
        // the three audio auto-config callbacks.
        if (isStopped || isPaused || !isConnected()) {
            return;
        }
        if(DEBUG) Log.d(getLogTag(), "startAutoConfig");
        deviceController.startAutoConfig();
    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double percentage)
    {
        if(isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onAutoConfigProgressUpdate " + percentage);
        if(readerListener != null) readerListener.onAutoConfigProgress(percentage);
    }

    /**
     * When the default config is reported, a presence check is scheduled on a new thread 500 ms
     * later, so detection runs again after configuration.
     */
    @Override
    public void onAudioAutoConfigCompleted(boolean isDefault, String config)
    {
        if(isStopped || isPaused) return;
        if (DEBUG) Log.d(getLogTag(), "onAutoConfigCompleted " + isDefault + ", " + config);
        if(readerListener != null) readerListener.onAutoConfigFinished(config, isDefault);
        if (isDefault) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {Thread.sleep(500);} catch(Exception ex) {}
                    deviceController.isDeviceHere();
                }
            });
            t.start();
        }
    }

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError)
    {
        if(isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onAutoConfigError " + audioAutoConfigError);
        if(readerListener != null) readerListener.onAutoConfigError();
    }

    /**
     * The status argument is not read. The listener gets level 0 plus a LOW_BATTERY event.
     */
    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        if(isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onBatteryLow");
        if(readerListener != null) {
            readerListener.onBatteryStatus(0);
            readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
        }
    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        // Link state is updated even while stopped or paused, so isConnected() stays accurate.
        // Only listener calls and the device-info request are skipped.
        if (!isWireless()) return;

        isDeviceHere = true;
        // Clearing the throttle time makes the next device-info reply get processed and end
        // initialization with onStopInit.
        deviceInfoDate = null;
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onConnected");
        if(readerListener != null) readerListener.onConnectionChanged(true);
        if (readerListener != null) readerListener.onStartInit();
        if(deviceController != null) {
            // Device info is requested 500 ms after the connect on a worker thread. The stop and
            // pause check runs before the sleep, not after it.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (isStopped || isPaused) return;
                        Thread.sleep(500);
                        deviceController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e(getLogTag(), ex.toString());
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onBTDisconnected() {
        if (!isWireless()) return;

        isDeviceHere = false;
        isConnectionInProgress = false;
        // A dropped link also ends any EMV transaction flag, so requestInsertCard is not blocked
        // after reconnecting.
        emvTransactionStarted = false;
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onBTDisconnected");

        if (readerListener != null) readerListener.onConnectionChanged(false);

        // Replaces any pending reconnect. After 500 ms it calls connect() again only if the reader
        // is still running, still disconnected and still on Bluetooth.
        if (reconnectThread != null) {
            reconnectThread.interrupt();
        }
        reconnectThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                    if (isStopped || isPaused) return;
                    if (!isConnected() && isWireless()) {
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
                        if (!isStopped) {
                            connect();
                        }
                    }
                } catch (InterruptedException ex) {} // ignore
            }
        });
        reconnectThread.start();
    }

    @Override
    public void onUsbConnected() {
        // Same sequence as the Bluetooth connect callback, used only in USB mode.
        if (!usbMode) return;

        isDeviceHere = true;
        deviceInfoDate = null;
        isConnectionInProgress = false;
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onConnected");
        if(readerListener != null) readerListener.onConnectionChanged(true);
        if (readerListener != null) readerListener.onStartInit();
        if(deviceController != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (isStopped || isPaused) return;
                        Thread.sleep(500);
                        deviceController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e(getLogTag(), ex.toString());
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public void onUsbDisconnected() {
        // Unlike the Bluetooth disconnect, no reconnect is scheduled. The listener only hears that
        // the connection changed.
        if (!usbMode) return;

        isDeviceHere = false;
        isConnectionInProgress = false;
        emvTransactionStarted = false;
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onUsbDisconnected");
        if(readerListener != null) readerListener.onConnectionChanged(false);

    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        // A card wait that arrives while stopped or paused is cancelled on Bluetooth readers. On
        // other links it is left running.
        if (isStopped || isPaused) {
            if (isWireless()) {
                deviceController.cancelCheckCard();
            }
            return;
        }
        if(DEBUG) Log.d(getLogTag(), "onWaitingForCard " + checkCardMode);
        isWaiting4Card = true;

        // The device accepted a card request, so any pending onError retry is dropped and the
        // attempt counter restarts.
        if (checkCardRetryThread != null) {
            checkCardRetryThread.interrupt();
            checkCardRetryThread = null;
        }

        waitingForCheckCard = 0;

        if(readerListener != null) readerListener.onWaitingForCard();
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        // The flag is captured before it is cleared. The listener hears of the cancel only when it
        // succeeded and a wait was actually active.
        boolean wasWaiting = isWaiting4Card;
        if (isSuccess && wasWaiting) {
            isWaiting4Card = false;
        }
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnCancelCheckCardResult");
        if (readerListener != null && isSuccess && wasWaiting) {
            readerListener.onWaitingForCardCanceled();
        }
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnCheckCardResult : " + checkCardResult);

        isWaiting4Card = false;

        // A swipe counts as a started transaction. The listener gets ksn, encTrack2, ";" and
        // encTrack1 joined, for example "K" + "T2" + ";" + "T1" gives "KT2;T1". A missing key is
        // joined as the text "null".
        if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
            emvTransactionStarted = true;

            String ksn = decodeData.get("ksn");
            String track2 = decodeData.get("encTrack2");
            String track1 = decodeData.get("encTrack1");

            if (readerListener != null) readerListener.onCardSwiped(ksn + track2 + ";" + track1);
        } else if (checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
            if (acceptNFC && isNFCSupported() && readerListener != null) {
                readerListener.onNFCDetected();
            }
        } else if (checkCardResult == BBDeviceController.CheckCardResult.ICC) {
            // With EMV refused, the callback thread sleeps 500 ms and a new card request is
            // issued. requestInsertCard skips this if a transaction or card wait is already
            // active.
            if (!acceptEMV) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
                return;
            }

            // EMV starts only when a transaction is pending. The terminal time is twelve digits:
            // two-digit year, month, day, 24-hour hour, minute and second.
            if(shouldStartTransaction) {
                Hashtable<String, Object> optionsHashtable = new Hashtable<String, Object>();
                optionsHashtable.put("emvOption", BBDeviceController.EmvOption.START);
                optionsHashtable.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);

                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                String s = sdf.format(Calendar.getInstance().getTime());
                optionsHashtable.put("terminalTime", s);

                deviceController.startEmv(optionsHashtable);
                if (readerListener != null) readerListener.onEMVInserted();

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
            // A card that is not a chip card ends the transaction as NOT_ICC with no batch data,
            // after the same EMV-refused check as above.
            emvTransactionStarted = true;
            if (readerListener != null) readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
        } else {
            // With no card and a transaction pending, the card request is repeated without telling
            // the listener.
            if (checkCardResult == BBDeviceController.CheckCardResult.NO_CARD && shouldStartTransaction) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInsertCard();
                return;
            }
            if (DEBUG) Log.d(getLogTag(), "onReturnCheckCardResult error: " + checkCardResult);
            // A bad swipe raises an event. The card request is repeated after 500 ms only while
            // connected.
            if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE && readerListener != null) {
                readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
            }
            if (deviceController != null && isConnected()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {}
                requestInsertCard();
            }
        }
    }

    @Override
    public void onAudioDevicePlugged() {

        // Audio-only callback: ignored on Bluetooth and while stopped or paused. USB mode is not
        // excluded here.
        if (isStopped || isPaused || isWireless()) return;

        if(DEBUG) Log.d(getLogTag(), "onDevicePlugged");

        // In simple mode a plug-in counts as connected and device info is read at once. Otherwise
        // a presence check runs 500 ms later and its answer decides the state.
        if (simpleOnConnected) {
            isConnectionInProgress = false;
            isDeviceHere = true;

            if (readerListener != null) readerListener.onConnectionChanged(true);
            if (readerListener != null) readerListener.onStartInit();

            deviceController.getDeviceInfo();
        } else {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {Thread.sleep(500);} catch(Exception ex) {}
                    deviceController.isDeviceHere();
                }
            });
            t.start();
        }
    }

    @Override
    public void onAudioDeviceUnplugged() {
        // Ignored on Bluetooth and USB. State is cleared even while stopped or paused; the
        // listener is told only while running.
        if (isWireless() || usbMode) return;

        isDeviceHere = false;
        isConnectionInProgress = false;
        emvTransactionStarted = false;
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onDeviceUnplugged");
        if(readerListener != null) readerListener.onConnectionChanged(false);
    }

    @Override
    public void onNoAudioDeviceDetected() {
        if (isStopped || isPaused) return;

        if(DEBUG) Log.d(getLogTag(), "onNoAudioDeviceDetected");

        // Only an audio-link reader is marked absent. On Bluetooth or USB this callback only logs.
        if (!isWireless() && !usbMode) {
            isConnectionInProgress = false;
            emvTransactionStarted = false;
            isDeviceHere = false;
            if (readerListener != null) readerListener.onConnectionChanged(false);
        }
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnTransactionResult: " + transactionResult);

        isWaiting4Card = false;
        // Clearing shouldStartTransaction keeps a later chip-card result from starting EMV until
        // requestInsertCard or startEMVTransaction sets it again. emvTransactionStarted stays set
        // until finalizeTransaction.
        shouldStartTransaction = false;

        // Each controller result is mapped to the listener result of the same name. A value not
        // listed stays ERROR.
        ReaderListener.TransactionResult res = ReaderListener.TransactionResult.ERROR;

        if (transactionResult == BBDeviceController.TransactionResult.APPLICATION_BLOCKED)
            res = ReaderListener.TransactionResult.APPLICATION_BLOCKED;
        else if (transactionResult == BBDeviceController.TransactionResult.APPROVED)
            res = ReaderListener.TransactionResult.APPROVED;
        else if (transactionResult == BBDeviceController.TransactionResult.CANCEL_OR_TIMEOUT)
            res = ReaderListener.TransactionResult.CANCEL;
        else if (transactionResult == BBDeviceController.TransactionResult.CAPK_FAIL)
            res = ReaderListener.TransactionResult.CAPK_FAIL;
        else if (transactionResult == BBDeviceController.TransactionResult.CARD_BLOCKED)
            res = ReaderListener.TransactionResult.CARD_BLOCKED;
        else if (transactionResult == BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED)
            res = ReaderListener.TransactionResult.CARD_NOT_SUPPORTED;
        else if (transactionResult == BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED)
            res = ReaderListener.TransactionResult.CONDITION_NOT_SATISFIED;
        else if (transactionResult == BBDeviceController.TransactionResult.DECLINED)
            res = ReaderListener.TransactionResult.DECLINED;
        else if (transactionResult == BBDeviceController.TransactionResult.DEVICE_ERROR)
            res = ReaderListener.TransactionResult.DEVICE_ERROR;
        else if (transactionResult == BBDeviceController.TransactionResult.APPROVED)
            res = ReaderListener.TransactionResult.APPROVED;
        else if (transactionResult == BBDeviceController.TransactionResult.INVALID_ICC_DATA)
            res = ReaderListener.TransactionResult.INVALID_ICC_DATA;
        else if (transactionResult == BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA)
            res = ReaderListener.TransactionResult.MISSING_MANDATORY_DATA;
        else if (transactionResult == BBDeviceController.TransactionResult.NO_EMV_APPS)
            res = ReaderListener.TransactionResult.NO_EMV_APPS;
        else if (transactionResult == BBDeviceController.TransactionResult.NOT_ICC)
            res = ReaderListener.TransactionResult.NOT_ICC;
        else if (transactionResult == BBDeviceController.TransactionResult.TERMINATED)
            res = ReaderListener.TransactionResult.TERMINATED;
        else if (transactionResult == BBDeviceController.TransactionResult.ICC_CARD_REMOVED)
            res = ReaderListener.TransactionResult.ICC_CARD_REMOVED;
        else if (transactionResult == BBDeviceController.TransactionResult.SELECT_APP_FAIL)
            res = ReaderListener.TransactionResult.SELECT_APP_FAIL;
        else if (transactionResult == BBDeviceController.TransactionResult.CARD_SCHEME_NOT_MATCHED)
            res = ReaderListener.TransactionResult.CARD_SCHEME_NOT_MATCHED;

        // Batch data is whatever onReturnBatchData stored during this transaction, or null if none
        // came.
        if (readerListener != null) readerListener.onEMVFinished(res, mBatchData);

    }

    @Override
    public void requestInsertCard() {
        // Nothing happens while stopped, paused, inside an EMV transaction or already waiting for
        // a card, so repeated calls from retries are harmless.
        if (isStopped || isPaused || emvTransactionStarted || isWaiting4Card) return;

        if(DEBUG) Log.d(getLogTag(), "requestInsertCard");

        shouldStartTransaction = true;

        // Capped count, so the onError retry delay 300 + 100 × count ms grows from 400 ms on the
        // first attempt to at most 800 ms.
        waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);

        if (deviceController != null) {
            // Bluetooth goes ahead even when marked disconnected and leaves any failure to the
            // controller. A wired reader that is not connected goes to the audio restart branch
            // below.
            if (isWireless() || isConnected()) {
                // Any pending PIN entry is cancelled before a new card request is sent.
                if (isWaiting4Pin) {
                    deviceController.cancelPinEntry();
                    isWaiting4Pin = false;
                }

                // Each input is used only when the device supports it and the caller accepts it.
                boolean allowEMV = isEMVSupported() && acceptEMV;
                boolean allowNFC = isNFCSupported() && acceptNFC;
                // Single-input path, used when the reader cannot combine inputs or neither chip
                // nor tap is usable. Here acceptNFC takes priority over swipe and chip.
                if (!isMultiInputSupported() || (!allowEMV && !allowNFC)) {
                    if (acceptNFC) {
                        if (isNFCSupported()) {
                            Hashtable<String, Object> map = new Hashtable<String, Object>();
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.TAP);
                            map.put("emvOption", BBDeviceController.EmvOption.START);
                            deviceController.startEmv(map);
                        } else {
                            // NFC was requested but the device lacks it, so the pending
                            // transaction and the counter are cleared and NFC_NOT_SUPPORTED is
                            // reported.
                            shouldStartTransaction = false;
                            waitingForCheckCard = 0;
                            if (readerListener != null) readerListener.onEMVFinished(ReaderListener.TransactionResult.NFC_NOT_SUPPORTED, null);
                        }
                    }  else {
                        // This path checks acceptEMV without device support. It picks
                        // SWIPE_OR_INSERT, INSERT or SWIPE, and sends nothing when neither chip
                        // nor swipe is accepted.
                        Hashtable<String, Object> map = new Hashtable<String, Object>();
                        if (acceptEMV) {
                            map.put("checkCardMode", acceptSwipe ?
                                    BBDeviceController.CheckCardMode.SWIPE_OR_INSERT
                                    :
                                    BBDeviceController.CheckCardMode.INSERT);
                        } else if (acceptSwipe) {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
                        } else return;

                        map.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                        deviceController.checkCard(map);
                    }
                } else {
                    // Multi-input path. Modes that include a tap go through startEmv. Modes
                    // without a tap go through checkCard with the timeout and return early.
                    Hashtable<String, Object> map = new Hashtable<String, Object>();

                    if (acceptSwipe) {
                        if (allowEMV && allowNFC) {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                        } else if (allowNFC) {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_TAP);
                        } else if (allowEMV) {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                            map.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                            deviceController.checkCard(map);
                            return;
                        } else {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
                            map.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                            deviceController.checkCard(map);
                            return;
                        }
                    } else {
                        if (allowEMV && allowNFC) {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT_OR_TAP);
                        } else if (allowNFC) {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.TAP);
                        } else if (allowEMV) {
                            map.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
                            map.put("checkCardTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
                            deviceController.checkCard(map);
                            return;
                        } else {
                            // never been
                            return;
                        }
                    }

                    // Reached only for the modes that include a tap.
                    map.put("emvOption", BBDeviceController.EmvOption.START);
                    deviceController.startEmv(map);
                }
            } else {
                // Restarts the audio link: stop, wait 300 ms, re-enable plug detection, reapply
                // config, start again and query presence. The card request itself is not resent;
                // the presence callbacks lead to it.
                deviceController.stopAudio();
                try {
                    Thread.sleep(300);
                    deviceController.setDetectAudioDevicePlugged(true);
                    if (config != null) {
                        deviceController.setAutoConfig(config);
                    }
                    deviceController.startAudio();
                    deviceController.isDeviceHere();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * From here through onBarcodeReaderDisconnected, every callback except the PIN-entry ones has
     * an empty body, so those controller events are ignored.
     */
    @Override
    public void onReturnCAPKLocation(String capkLocation) {
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
    }

    @Override
    public void onReturnEmvReport(String emvReport) {
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus result) {
    }

    @Override
    public void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus result, String tlv) {
    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult result, Hashtable<String, Object> data) {
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> foundDevices) {
    }

    @Override
    public void onBTScanTimeout() {
    }

    @Override
    public void onBTScanStopped() {
    }

    @Override
    public void onSerialConnected() {
    }

    @Override
    public void onSerialDisconnected() {
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isSuccess) {
    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult result, Hashtable<String, String> data) {
        // A result is forwarded only while this class requested the PIN. isWaiting4Pin is left
        // set; cancelRequestPin, pause and requestInsertCard clear it.
        if (isStopped ||isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnPinEntryResult(" + String.valueOf(result) + ")");
        if (readerListener != null && isWaiting4Pin) {
            if (result == BBDeviceController.PinEntryResult.ENTERED) {
                // PIN entered:
                readerListener.onPinEntered(data.get("ksn") + data.get("epb"));
            } else {
                // PIN entry canceled
                readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
            }
        }
    }

    /**
     * Not guarded by isStopped or isPaused. The flag is set before the request so the result
     * callback accepts it.
     */
    @Override
    public void requestPin() {
        if(DEBUG) Log.d(getLogTag(), "requestPin");
        isWaiting4Pin = true;
        Hashtable<String, Object> params = new Hashtable<>(2);
        params.put("pinEntryTimeout", PIN_ENTRY_TIMEOUT);

        deviceController.startPinEntry(params);
    }

    /**
     * After cancelling, initialization runs again: the throttle time is cleared and device info is
     * requested, so onStopInit follows the onStartInit sent here.
     */
    @Override
    public void cancelRequestPin() {
        if(DEBUG) Log.d(getLogTag(), "cancelRequestPin");
        if (isWaiting4Pin) {
            deviceController.cancelPinEntry();
            isWaiting4Pin = false;
        }
        deviceInfoDate = null;
        if (readerListener != null) readerListener.onStartInit();

        deviceController.getDeviceInfo();
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult result) {
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> data) {
    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnCAPKList(List<CAPK> list) {
    }

    @Override
    public void onReturnCAPKDetail(CAPK keyDetail) {
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult result, String phone) {
    }

    @Override
    public void onReturnBarcode(String barCode) {
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
    }

    @Override
    public void onRequestDisplayAsterisk(int numOfAsterisk) {
    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {
    }

    @Override
    public void onPrintDataCancelled() {
    }

    @Override
    public void onPrintDataEnd() {
    }

    @Override
    public void onSessionInitialized() {
    }

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String errorMessage) {
    }

    @Override
    public void onBarcodeReaderConnected() {
    }

    @Override
    public void onBarcodeReaderDisconnected() {
    }

    @Override
    public void onError(BBDeviceController.Error error, String message) {
        // Cleared before the stop and pause check, so an error during connecting never blocks a
        // later connect().
        isConnectionInProgress = false;
        if (isStopped ||isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onError: " + error.toString() + " | " + message);

        // The earlier state is kept because the busy branch below chooses its delay from it after
        // the flag is cleared.
        final boolean wasWaiting4Card = isWaiting4Card;
        isWaiting4Card = false;
        // Busy or command not available. If a card request was in flight, it is retried after 300
        // + 100 × count ms on a worker; otherwise device info is read again.
        if (error == BBDeviceController.Error.DEVICE_BUSY
                || error == BBDeviceController.Error.CMD_NOT_AVAILABLE
        ) {
            if (waitingForCheckCard > 0) {
                checkCardRetryThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                try {
                                    Thread.sleep(300 + waitingForCheckCard * 100);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                // The counter is checked again after the sleep, so
                                // onWaitingForCard, pause() or stop() zeroing it in the meantime
                                // cancels the retry.
                                if (waitingForCheckCard > 0)
                                    requestInsertCard();
                            } finally {
                                checkCardRetryThread = null;
                            }
                        }
                });
                checkCardRetryThread.start();
            } else {
                // The 500 ms pause before re-reading device info applies only when connected with
                // no card wait active. An interrupt skips the request.
                if (isConnected() && !wasWaiting4Card) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                deviceController.getDeviceInfo();
            }
        } else if (error == BBDeviceController.Error.TIMEOUT || error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {

            // An uninitialized link marks the reader absent. A timeout leaves the connection flag
            // unchanged.
            if (error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {
                isDeviceHere = false;
                if (readerListener != null) readerListener.onConnectionChanged(false);
            }

            if (reconnectThread != null) {
                reconnectThread.interrupt();
            }
            // Only Bluetooth reconnects, after 3 s, and only if still running and still
            // disconnected. Any earlier reconnect thread is interrupted first.
            reconnectThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000); // wait before reconnecting
                        if (isStopped || isPaused) return;
                        if (!isConnected() && isWireless()) {
                            connect();
                        }
                    } catch (InterruptedException ex) {} // ignore
                }
            });
            reconnectThread.start();

        } else if (error == BBDeviceController.Error.FAIL_TO_START_BT
                || error == BBDeviceController.Error.USB_DEVICE_NOT_FOUND
                || error == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
            // The link failed to start. Recovery runs on a new thread so the callback returns
            // before the controller is torn down and reconnected.
            new Thread(new Runnable() {
                public void run()  {
                    try {
                        if (!isStopped) {
                            if (error == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
                                // A message with one of these prefixes means the link is already
                                // up, so the reader is marked present, initialization restarts and
                                // no reconnect happens.
                                if (message.startsWith("Cannot connect bluetooth again")
                                        || message.startsWith("Cannot start audio again")
                                        || message.startsWith("Cannot start USB again")) {
                                    isDeviceHere = true;
                                    if (readerListener != null) readerListener.onStartInit();
                                    deviceController.getDeviceInfo();
                                    return;
                                }
                                // Any other wrong-mode error tears down the current link type
                                // before reconnecting.
                                if (isWireless() && !usbMode) {
                                    deviceController.disconnectBT();
                                } else if (isUSBSupported() && usbMode) {
                                    if (usbMode) {
                                        deviceController.stopUsb();
                                    }
                                } else {
                                    deviceController.stopAudio();
                                }
                            } else if (isConnected()) {
                                if (error == BBDeviceController.Error.FAIL_TO_START_BT) {
                                    deviceController.disconnectBT();
                                } else {
                                    deviceController.stopUsb();
                                }
                            }
                        }

                        // After 500 ms the reader reconnects unless it was stopped or paused in
                        // the meantime.
                        Thread.sleep(500);
                        if (isStopped || isPaused) return;
                        connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // For any other error during a pending transaction, the listener hears onError once,
            // because the flag is cleared first. If EMV had already started, a worker then maps
            // the error to a transaction result.
            if (shouldStartTransaction) {
                shouldStartTransaction = false;
                if (readerListener != null) readerListener.onError();
                if (emvTransactionStarted) {
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            if (isStopped || isPaused) return;
                            // Errors not in this list finish as ERROR. The list shares names with
                            // the controller's errors.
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

            // Wired links only: the EMV flag is cleared and, after 500 ms, a new card request is
            // made. INPUT_INVALID and errors that happened inside an EMV transaction are not
            // retried.
            if (!isWireless()) {
                boolean wasEmvStarted = emvTransactionStarted;
                emvTransactionStarted = false;
                // retry
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (error != BBDeviceController.Error.INPUT_INVALID && !wasEmvStarted) {
                    requestInsertCard();
                }
            }
        }

    }

    @Override
    public void onReturnBatchData(String batchData) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnBatchData: " + batchData);
        // Stored for the next onEMVFinished, sent from onReturnTransactionResult or from onError.
        mBatchData = batchData;

    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestSelectApplication");
        // Application selection counts as a started transaction, so requestInsertCard stays
        // blocked.
        emvTransactionStarted = true;

        // The listener's choice is taken on a worker so it may block. Its returned index is sent
        // back to the device. With no listener the device gets no reply.
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (readerListener != null) {
                    int result = readerListener.onSelectApplication(appList);
                    if(DEBUG) Log.d(getLogTag(), "onRequestSelectApplication result = " + result);
                    // 9999 means the selection was cancelled
                    if (result == 9999) {
                        deviceController.cancelSelectApplication();
                        if(DEBUG) Log.d(getLogTag(), "onRequestSelectApplication canceled!");
                    } else {
                        deviceController.selectApplication(result);
                        if(DEBUG) Log.d(getLogTag(), "onRequestSelectApplication selected!");
                    }
                } else if(DEBUG) Log.d(getLogTag(), "onRequestSelectApplication readerListener = null!");
            }
        });
        t.start();

    }

    @Override
    public void onRequestSetAmount() {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestSetAmount");
        // Any non-zero amount, negative included, is sent. With NFC accepted,
        // emvTransactionStarted is left as it was.
        if (mAmount != 0) {
            if(!acceptNFC) {
                emvTransactionStarted = true;
            }
            // The currency name is trimmed and cut to at most three characters, so " EURO "
            // becomes "EUR". The preference fallback is used as stored, without trimming or
            // cutting.
            String currSymbol = mCurrencyName;
            if (currSymbol == null) {
                SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                currSymbol = pref.getString("currencyId", "");
            } else {
                currSymbol = currSymbol.trim();
                currSymbol = currSymbol.substring(0, Math.min(currSymbol.length(), 3));
            }
            // Stays null when the text is empty or any character has no matching constant. The
            // device then gets no currency characters.
            BBDeviceController.CurrencyCharacter[] curr = null;
            if (!currSymbol.equals("")) {
                curr = new BBDeviceController.CurrencyCharacter[currSymbol.length()];
                for (int i = 0; i < currSymbol.length(); i++) {
                    String s = String.valueOf(currSymbol.charAt(i)).toUpperCase();
                    // Each character, upper-cased, must match a CurrencyCharacter constant;
                    // otherwise no currency characters are sent.
                    try {
                        curr[i] = BBDeviceController.CurrencyCharacter.valueOf(s);
                    } catch (IllegalArgumentException e) {
                        curr = null;
                        break;
                    }
                }
            }

            // With decimalsCount 2 and amount 12.5 the device gets "12.50" and cashback "0.00".
            // With 0 it gets "12" and "0". The decimal amount is formatted with a dot separator.
            String amount = String.format("%d", (long) mAmount);
            // Cashback is always zero, written with decimalsCount zeros after "0.", for example
            // "0.000" for 3.
            String change = "0";
            if (decimalsCount > 0) {
                change = "0.";
                for (int i = 0; i <decimalsCount; i++) {
                    change += "0";
                }
                // Locale.US keeps the separator a dot whatever the phone's locale is.
                amount = String.format(Locale.US, "%." + decimalsCount + "f", mAmount);
            }

            // Every amount is sent as a GOODS transaction.
            deviceController.setAmount(amount, change, mCurrency, BBDeviceController.TransactionType.GOODS, curr);
        }
        else {
            // A zero amount cancels the device prompt and ends the transaction as ZERO_TRAN_EMV
            // with no batch data.
            deviceController.cancelSetAmount();
            if (readerListener != null) readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
        }
    }




    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestPinEntry");
        // Only the listener is told. The PIN pad is started when requestPin is called.
        if (readerListener != null) readerListener.onPinRequest();
    }

    @Override
    public void onRequestOnlineProcess(final String onlineData) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestOnlineProcess : " + onlineData );
        isWaiting4Card = false;
        // Online processing marks the card as read and the transaction as started. For tap cards
        // this is where NFC detection reaches the listener.
        emvTransactionStarted = true;
        if (acceptNFC && isNFCSupported() && readerListener != null) {
            readerListener.onNFCDetected();
        }
        // get response from Server

        Thread t = new Thread(new Runnable() {
            public void run() {
                String res = null;
                try {
                    res = readerListener == null ? null : readerListener.onProcessOnline(onlineData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (isStopped || isPaused) return;

                if (deviceController != null) deviceController.sendOnlineProcessResult(res);
            }
        });
        t.start();

    }

    @Override
    public void onRequestTerminalTime() {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestTerminalTime");
        // Same twelve-digit time format as the EMV start options. With NFC accepted, the
        // transaction flag is left as it was.
        if(!acceptNFC) {
            emvTransactionStarted = true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String s = sdf.format(Calendar.getInstance().getTime());
        deviceController.sendTerminalTime(s);
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        // Device text requests are only logged; nothing is shown or answered here.
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestDisplayText: " + displayText);
    }

    @Override
    public void onRequestClearDisplay() {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestClearDisplay");
    }

    @Override
    public void onRequestFinalConfirm() {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onRequestFinalConfirm");
        emvTransactionStarted = true;
        // Final confirmation is always accepted and marks the EMV transaction as started.
        deviceController.sendFinalConfirmResult(true);
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> data) {
        if (isStopped || isPaused) return;

        // Replies are throttled to one per 60 s. For example, a reply 30 s after the last
        // processed one is dropped, including its onStopInit.
        if (deviceInfoDate != null && (new Date()).getTime() - deviceInfoDate.getTime() < 60 * 1000) return;

        if(DEBUG) Log.d(getLogTag(), "onReturnDeviceInfo " + data);

        deviceInfoDate = new Date();

        try {

            // Boolean.valueOf counts only "true" (any case) as support. A missing key gives false.
            NFCSupported = data.containsKey("isSupportedNfc") && Boolean.valueOf(data.get("isSupportedNfc"));
        } catch (Exception ex) {
            ex.printStackTrace();
            NFCSupported = false;
        }

        try {
            // "85%" gives level 85. A missing or non-numeric value throws, is caught and skips the
            // battery report. A level under 10 also raises LOW_BATTERY.
            String levelStr = data.get("batteryPercentage");
            if (levelStr == null) levelStr = "";
            levelStr = levelStr.replace("%", "");
            int val = Integer.parseInt(levelStr);

            if (readerListener != null) {
                readerListener.onBatteryStatus(val);
                if (val < 10) {
                    readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Ends the initialization started by onStartInit, but only while the reader is marked
        // connected.
        if (isConnected() && readerListener != null) readerListener.onStopInit(true);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String data) {
        // This and the remaining callbacks only log, and only while running.
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnEmvCardDataResult");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnApduResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnReversalData(String tlv) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnReversalData");
    }



    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnEncryptDataResult");
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
        if (isStopped || isPaused) return;
        if(DEBUG) Log.d(getLogTag(), "onReturnEncryptPinResult");
    }


}
