/*
 * Connects a Bluetooth QPOS card reader, driven through QPOSService, to the app's ReaderListener.
 * The IReaderHandler methods send commands to the reader: connect, check for a card, start EMV,
 * pause and reset. The QPOSServiceListener callbacks turn the reader's replies into listener
 * events and transaction results. A session runs from start() to stop(), and pause()/resume()
 * suspend it in between; every callback that does any work first returns if the handler is stopped
 * or paused. A card passes through requestInsertCard, then onDoTradeResult (swipe, chip or tap),
 * then for a chip startEMVTransaction, after which the reader calls back for amount, application
 * choice, online authorisation and a final result. Shared flags carry state between commands and
 * callbacks, and blocking listener calls run on short-lived worker threads.
 */
package ru.valvovo.hardware.reader.qpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardazo.xpos.QPOSService;

import ibox.pro.sdk.external.PaymentController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

public class QPOSHandler implements IReaderHandler, QPOSService.QPOSServiceListener {

	private final static boolean DEBUG = PaymentController.DEBUG;
	protected Context mContext;
	/**
	 * May be null, and setListener can replace it at any time; it is volatile so the worker
	 * threads started below see a replacement.
	 */
	protected volatile ReaderListener readerListener = null;
	protected QPOSService pos;
	protected String btAddress;
	/**
	 * Starts true so the first start() goes through; start() clears it and stop() sets it, and
	 * nearly every callback returns early while it is set.
	 */
	private volatile boolean isStopped = true;
	/**
	 * Set by pause() and cleared by resume() or start(); callbacks ignore reader events while it
	 * is set, just as while stopped.
	 */
	private volatile boolean isPaused;
	/**
	 * Cleared when onReturnGetPinResult forwards a PIN block, when requestInsertCard cancels the
	 * PIN entry, and by stop().
	 */
	private volatile boolean isWaiting4Pin; // ожидается ввод пина, вызван метод requestPin()
	public final static String logTag = "QPOS";
	/**
	 * Incremented by each requestInsertCard and capped at 5; start(), stop() and resume() reset it
	 * to 0.
	 */
	private int waitingForCheckCard = 0;
	/**
	 * True while a card read or transaction is wanted: onDoTradeResult re-arms the card check on
	 * NONE only while it is set, and the generic onError branch reports one error and then clears
	 * it, so repeated errors are reported once.
	 */
	private boolean shouldStartTransaction;
	/**
	 * Marks that chip or contactless processing is under way; it changes how CANCEL results and
	 * CMD_TIMEOUT errors are handled and stops resume() from querying reader info. Only
	 * finalizeTransaction() and stop() clear it.
	 */
	private boolean emvTransactionStarted;
	/**
	 * Together with acceptEMV and acceptNFC this picks the card trade mode in requestInsertCard;
	 * with the defaults (swipe on, chip and tap off) the reader is set to ONLY_SWIPE_CARD.
	 */
	private boolean acceptSwipe = true;
	private boolean acceptEMV = false;
	private boolean acceptNFC = false;
	private  String mCurrency = null;
	private  String mCurrencyName = null;
	/**
	 * TLV batch data from onRequestBatchData, passed with the final result in
	 * onRequestTransactionResult; cleared at each EMV/NFC start and at stop().
	 */
	private  String mBatchData = null;
	private String mDisplayTextString="";
	
	
	
	/**
	 * Replaced with the current time on every startEMVTransaction and startNFCTransaction.
	 */
	private Date transactionStartDate = new Date(); //Временная метка начала транзакции

	/**
	 * Number of minor-unit digits used to turn mAmount into the integer amount string sent to the
	 * reader in onRequestSetAmount.
	 */
	private int decimalsCount = 2;

	/**
	 * Zero means no amount: onRequestSetAmount then cancels and reports ZERO_TRAN_EMV. start() and
	 * stop() both reset it to 0.
	 */
	private double mAmount = 0;

	/**
	 * Passed to pos.initListener in start() together with this object as the callback receiver.
	 */
	protected Handler handler;
	
	protected Context getContext() {
		return mContext;
	}

	@Override
	public void setListener(ReaderListener listener) {
		readerListener = listener;
	}

	/**
	 * Leaves pos, handler, context and address unset, so a subclass using it must fill them before
	 * start() or connect() is called.
	 */
	protected QPOSHandler() {}

	/**
	 * getService() runs first, before any other field is set, and it is an overridable method, so
	 * an override runs before a subclass's own field initialisers.
	 */
	public QPOSHandler(Context context, String address, ReaderListener listener) {
		pos = getService();
		pos.setContext(context);
		btAddress = address;
		mContext = context;
		// Looper.myLooper() is the looper of the thread that constructs the handler, or null if
		// that thread has none.
		handler = new Handler(Looper.myLooper());
		setListener(listener);
	}

	/**
	 * Subclasses can override this to supply a service in another communication mode; the rest of
	 * the class only uses the returned instance through pos.
	 */
	protected QPOSService getService() {
		return QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
	}

	protected void connect() {
		pos.connectBluetoothDevice(true, 25, btAddress);
	}

	protected void disconnect() {
		pos.disconnectBT();
	}

	/**
	 * Only stores the three values and sends nothing to the reader; they are read later when the
	 * reader calls onRequestSetAmount.
	 */
	public void setAmount(double amount, String currency, int dcmCount) {
		mAmount = amount;
		mCurrency = currency;
		decimalsCount = dcmCount;

	}

	@Override
	public void start() {
		// A second start() without stop() does nothing, so the listener is not registered twice.
		if (!isStopped)
			return;
		setAmount(0, null, 2);
		// Registers this object as the reader's listener before connecting, so the connection
		// callback has somewhere to arrive.
		pos.initListener(handler, this);
		connect();
		isPaused = false;
		acceptNFC = false;
		waitingForCheckCard = 0;
		shouldStartTransaction = true;
		isStopped = false;
		if (DEBUG) Log.d(logTag,"Started!");
	}

	@Override
	public void stop() {
		if (isStopped)
			return;
		// Set first so callbacks triggered by the reset and disconnect below are ignored by the
		// stopped-state guards.
		isStopped = true;
		waitingForCheckCard = 0;
		acceptNFC = false;
		shouldStartTransaction = false;
		emvTransactionStarted = false;
		isWaiting4Pin = false;
		mBatchData = null;
		setAmount(0, null, 2);
		// Resets the reader before dropping the Bluetooth link, so the reset command can still
		// reach the device.
		pos.resetQPOS();
		disconnect();
		if (DEBUG) Log.d(logTag,"Stopped!");
	}

	@Override
	public void pause() {
		// Pausing keeps the Bluetooth link; it only cancels pending PIN, amount and
		// application-selection prompts and resets the reader, and callbacks are ignored until
		// resume().
		if (isPaused)
			return;
		if (DEBUG) Log.d(logTag, "Pause");
		isPaused = true;

		pos.cancelPin();
		pos.cancelSetAmount();
		pos.cancelSelectEmvApp();
		pos.resetQPOS();
	}

	@Override
	public void resume() {
		// After a pause, resume either reconnects (which leads back to onRequestQposConnected and
		// a fresh info query) or, if still connected and no EMV transaction runs, asks for reader
		// info directly so onQposInfoResult can report init finished.
		if (!isPaused)
			return;
		if (DEBUG) Log.d(logTag, "Resume!");
		isPaused = false;
		waitingForCheckCard = 0;

		if (!isConnected()) {
			connect();
		} else if (!emvTransactionStarted)
			pos.getQposInfo();
	}

	@Override
	public boolean isConnected() {
		return pos.isQposPresent();
	}

	@Override
	public boolean isWireless() {
		return true;
	}

	@Override
	public boolean isUSBSupported() {
		return false;
	}

	@Override
	public boolean canDetectChip() {
		return true;
	}

	@Override
	public boolean isPinInputSupported() {
		return false;
	}

	@Override
	public void requestInsertCard() {
		// Ignored while stopped or paused; a card check issued then would produce callbacks that
		// the guards throw away.
		if (isStopped || isPaused)
			return;

		waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);
		shouldStartTransaction = true;

		if (pos != null && isConnected()) {

			// A pending PIN request is cancelled first, since the reader is about to be sent a new
			// card check.
			if (isWaiting4Pin) {
				pos.cancelPin();
				isWaiting4Pin = false;
			}

			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());

			Hashtable<String, Object> hashtable = new Hashtable<>();
			hashtable.put("timeout", 30);
			hashtable.put("transactionType", QPOSService.TransactionType.GOODS);
			hashtable.put("TransactionTime", terminalTime);
			hashtable.put("keyIndex", 0);
			QPOSService.CardTradeMode cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
			// Trace: NFC on with swipe and chip off gives ONLY_TAP_CARD; NFC on otherwise gives
			// SWIPE_TAP_INSERT_CARD; NFC off and chip off gives ONLY_SWIPE_CARD even if swipe is
			// off; NFC off, chip on, swipe off gives ONLY_INSERT_CARD; all three of swipe and chip
			// on with NFC off gives SWIPE_INSERT_CARD.
			if (acceptNFC)
				if (!acceptSwipe && !acceptEMV)
					cardTradeMode = QPOSService.CardTradeMode.ONLY_TAP_CARD;
				else
					cardTradeMode = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
			else if (!acceptEMV)
				cardTradeMode = QPOSService.CardTradeMode.ONLY_SWIPE_CARD;
			else if (!acceptSwipe)
				cardTradeMode = QPOSService.CardTradeMode.ONLY_INSERT_CARD;
			else
				cardTradeMode = QPOSService.CardTradeMode.SWIPE_INSERT_CARD;
			// The mode is set before doCheckCard so the check uses it; the reader answers through
			// onDoTradeResult or onError.
			pos.setCardTradeMode(cardTradeMode);
			pos.doCheckCard();
		}
	}

	@Override
	public void onRequestSetAmount() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestSetAmount");

		// The amount goes to the reader as a whole number of minor units: 12.5 with decimalsCount
		// 2 becomes 12.50, unscaled 1250, sent as "1250". The currency code is sent with a leading
		// "0" and change is always "0".
		if (mAmount != 0) {
			String amount = String.format(Locale.ENGLISH,"%d",
					new BigDecimal(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().longValue());
			String change = "0";
			pos.setAmount(amount, change, "0"+ mCurrency, QPOSService.TransactionType.GOODS);
		} else {
        	// A zero amount cancels the reader's amount prompt and ends the transaction with
        	// ZERO_TRAN_EMV instead of starting a zero-value payment.
        	pos.cancelSetAmount();
        	if (readerListener != null)
				readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
		}
	}

	@Override
	public void requestPin() {
		if (isStopped || isPaused)
			return;
		// Only records the wish; the PIN block is forwarded in onReturnGetPinResult when the
		// reader returns it while this flag is still set.
		isWaiting4Pin = true;
	}

	@Override
	public void cancelRequestPin() {
	}

	@Override
	public boolean requestSignForSwipe() {
		return true;
	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public boolean requestSignForNFC() {
		// Contactless follows the EMV setting, so it also returns false here.
		return requestSignForEMV();
	}

	@Override
	public void setAcceptSwipe(boolean acceptSwipe) {
		this.acceptSwipe = acceptSwipe;
	}

	@Override
	public void setAcceptEMV(boolean doEMV) {
		acceptEMV = doEMV;
	}

	@Override
	public void setCurrencyName(String currencyName) {
		mCurrencyName = currencyName;
	}

	@Override
	public void startEMVTransaction(double amount, String currency, int decimalsCount) {
		if (isStopped || isPaused)
			return;
		if (DEBUG) Log.d(logTag,"StartEMVTransaction called!");
		mAmount = amount;
		mCurrency = currency;
		this.decimalsCount = decimalsCount;
		mBatchData = null;

		transactionStartDate = new Date();
		shouldStartTransaction = true;
		emvTransactionStarted = true;
		pos.doEmvApp(QPOSService.EmvOption.START);
	}

	@Override
	public void startNFCTransaction(double amount, String currency, int decimalsCount) {
		if (isStopped || isPaused)
			return;
		if (DEBUG) Log.d(logTag,"StartNFCTransaction called!");
		mAmount = amount;
		mCurrency = currency;
		this.decimalsCount = decimalsCount;
		mBatchData = null;

		transactionStartDate = new Date();
		shouldStartTransaction = true;
		emvTransactionStarted = true;
	}

	@Override
	public boolean isEMVSupported() {
		return true;
	}

	@Override
	public boolean isNFCSupported() {
		return true;
	}
	
	@Override
	public boolean isMultiInputSupported() {
		return true;
	}

	@Override
	public void setAcceptNFC(boolean acceptNFC) {
		// isNFCSupported() returns true here, but a subclass overriding it to false makes this
		// setter a no-op.
		if (isNFCSupported())
			this.acceptNFC = acceptNFC;
	}

	@Override
	public void finalizeTransaction() {
		// Ends the EMV phase so later CANCEL results and CMD_TIMEOUT errors are again treated as
		// card-wait events.
		emvTransactionStarted = false;
	}

	@Override
	public void startAutoConfig() {
		// No reader command is sent; the listener is told at once that auto-configuration
		// finished, with null data and a success flag.
		if (readerListener != null) {
			readerListener.onAutoConfigFinished(null, true);
		}
	}

    //****************************************          QPOSService.Listener interface methods

    @Override
	public void onRequestQposConnected() {
		if (isStopped || isPaused) return;
		if (DEBUG)
			Log.d(logTag,"onRequestQposConnected");
		if (readerListener != null)
			readerListener.onConnectionChanged(true);
		// onStartInit here pairs with onStopInit(true), sent from onQposInfoResult once the info
		// query returns while connected.
		if (readerListener != null)
		    readerListener.onStartInit();
		if(pos != null) {
			// Небольшая пауза перед запросом информации о QPos
			new Thread(new Runnable() {
				public void run() {
					try {
						// The 500 ms wait runs on a new thread so the callback returns at once;
						// the stop/pause check is repeated after the sleep because either may have
						// happened meanwhile.
						Thread.sleep(500);
						if (isStopped || isPaused)
							return;
						pos.getQposInfo();
					} catch (Exception e) {
						Log.e(logTag, e.toString());
					}
				}
			}).start();

		}
	}

	@Override
	public void onRequestQposDisconnected() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestQposDisconnected");
		if (readerListener != null)
			readerListener.onConnectionChanged(false);
	}

	@Override
	public void onQposInfoResult(Hashtable<String, String> posInfoData) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onQposInfoResult");
		try {
			// A missing value becomes an empty string, and parsing "" throws
			// NumberFormatException, which is caught below so no battery event is sent. A value
			// such as "85%" becomes 85; anything under 10, e.g. 9, also raises LOW_BATTERY.
			String battery = posInfoData.get("batteryPercentage") == null ? "" : posInfoData.get("batteryPercentage");
			battery = battery.replace("%","");
			int level = Integer.parseInt(battery);
			if (readerListener != null) {
				readerListener.onBatteryStatus(level);
				if (level < 10)
					readerListener.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
			}
		} catch (NumberFormatException ignored) {
			// Нет данных о уровне батареи...
		}
		// Runs whether or not the battery level parsed, so init finishes even without battery
		// data.
		if (isConnected()) 
			if (readerListener != null)
		        readerListener.onStopInit(true);
	}

	@Override
	public void onRequestWaitingUser() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestWaitingUser");
		if (readerListener != null)
			readerListener.onWaitingForCard();
	}

	@Override
	public void onQposIdResult(Hashtable<String, String> posIdData) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onQposIdResult");
	}

	@Override
	public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onDoTradeResult: "+ result.toString());

		// No card seen: the card check is re-armed while a transaction is wanted, forming a
		// polling loop with requestInsertCard until a result clears shouldStartTransaction or the
		// handler stops or pauses.
		if(result == QPOSService.DoTradeResult.NONE){
			// Карта не обнаружена
			if (shouldStartTransaction)
				requestInsertCard();
		} else if(result == QPOSService.DoTradeResult.ICC) {
			// Нам нужен EMV
			if(!acceptEMV) {
				if (readerListener != null)
					readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
				return;
			} else if (shouldStartTransaction && readerListener != null)
				readerListener.onEMVInserted();
		}  else if(result == QPOSService.DoTradeResult.NOT_ICC){
			// Чип не обнаружен
			if(!acceptEMV) {
				if (readerListener != null)
					readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
				return;
			}
			if (readerListener != null)
				readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
		}else if(result == QPOSService.DoTradeResult.BAD_SWIPE){
			// плохой свайп ...
			if (readerListener != null)
				readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
			// After a bad swipe the card check is re-armed right away, so the customer can swipe
			// again without another call from the listener.
			requestInsertCard();
		} else if(result == QPOSService.DoTradeResult.MCR) {
			// Only the final else branch fills track1Data, track2Data and ksn; for the format IDs
			// listed before it they stay null.
			String FORMAT_ID = decodeData.get("formatID");

			String track1Data = null;
			String track2Data = null;
			String ksn = null;
			String maskedPAN = decodeData.get("maskedPAN");
			String expiryDate = decodeData.get("expiryDate");
			String cardHolderName = decodeData.get("cardholderName");
			if(FORMAT_ID.equals("31")) {
				String serviceCode = decodeData.get("serviceCode");
				String trackblock = decodeData.get("trackblock");
				String psamId = decodeData.get("psamId");
				String posId = decodeData.get("posId");
				String pinblock = decodeData.get("pinblock");
				String macblock = decodeData.get("macblock");
				String activateCode = decodeData.get("activateCode");
				String trackRandomNumber = decodeData.get("trackRandomNumber");
			} else if(FORMAT_ID.equals("40")) {
				String serviceCode = decodeData.get("serviceCode");
				String trackblock = decodeData.get("trackblock");
				String psamId = decodeData.get("psamId");
				String posId = decodeData.get("posId");
				String pinblock = decodeData.get("pinblock");
				String macblock = decodeData.get("macblock");
				String activateCode = decodeData.get("activateCode");
				String trackRandomNumber = decodeData.get("trackRandomNumber");
			} else if(FORMAT_ID.equals("37")) {
				String serviceCode = decodeData.get("serviceCode");
				String trackblock = decodeData.get("trackblock");
				String psamId = decodeData.get("psamId");
				String posId = decodeData.get("posId");
				String pinblock = decodeData.get("pinblock");
				String macblock = decodeData.get("macblock");
				String activateCode = decodeData.get("activateCode");
				String trackRandomNumber = decodeData.get("trackRandomNumber");
			} else if(FORMAT_ID.equals("17")) {
				String serviceCode = decodeData.get("serviceCode");
				String trackblock = decodeData.get("trackblock");
				String psamId = decodeData.get("psamId");
				String posId = decodeData.get("posId");
				String pinblock = decodeData.get("pinblock");
				String macblock = decodeData.get("macblock");
				String activateCode = decodeData.get("activateCode");
				String trackRandomNumber = decodeData.get("trackRandomNumber");
			} else if(FORMAT_ID.equals("11")) {
				String serviceCode = decodeData.get("serviceCode");
				String trackblock = decodeData.get("trackblock");
				String psamId = decodeData.get("psamId");
				String posId = decodeData.get("posId");
				String pinblock = decodeData.get("pinblock");
				String macblock = decodeData.get("macblock");
				String activateCode = decodeData.get("activateCode");
				String trackRandomNumber = decodeData.get("trackRandomNumber");
			} else if(FORMAT_ID.equals("10")) {
				String serviceCode = decodeData.get("serviceCode");
				String trackblock = decodeData.get("trackblock");
				String psamId = decodeData.get("psamId");
				String posId = decodeData.get("posId");
				String pinblock = decodeData.get("pinblock");
				String macblock = decodeData.get("macblock");
				String activateCode = decodeData.get("activateCode");
				String trackRandomNumber = decodeData.get("trackRandomNumber");
			} else if(FORMAT_ID.equals("FF")) {
				String type = decodeData.get("type");
				String encTrack1 = decodeData.get("encTrack1");
				String encTrack2 = decodeData.get("encTrack2");
				String encTrack3 = decodeData.get("encTrack3");
			} else {
				String serviceCode = decodeData.get("serviceCode");
				String track1Length = decodeData.get("track1Length");
				String track2Length = decodeData.get("track2Length");
				String track3Length = decodeData.get("track3Length");
				String encTracks = decodeData.get("encTracks");
				track1Data = decodeData.get("encTrack1");
				track2Data = decodeData.get("encTrack2");
				ksn = decodeData.get("trackksn");
				String encTrack3 = decodeData.get("encTrack3");
				String partialTrack = decodeData.get("partialTrack");
				String pinKsn = decodeData.get("pinKsn");
				String trackksn = decodeData.get("trackksn");
				String pinBlock = decodeData.get("pinBlock");
				String encPAN = decodeData.get("encPAN");
				String trackRandomNumber = decodeData.get("trackRandomNumber");
				String pinRandomNumber = decodeData.get("pinRandomNumber");
			}
			
			// The listener gets one string: KSN, then encrypted track 2, then ";" and encrypted
			// track 1. A null part appears as the text "null" through string concatenation.
			if (readerListener != null)
				readerListener.onCardSwiped(ksn+track2Data+";"+track1Data);
		} else if(result == QPOSService.DoTradeResult.NFC_ONLINE){
			// Успешное прохождение PayPass'а
			// Можно отсюда вытащить tlv данные

			if (readerListener != null)
				readerListener.onNFCDetected();

			// The contactless TLV is fetched from the reader here; if it is null, onNFCDetected
			// has been sent but no final result follows from this branch.
			Hashtable<String, String> nfcData = pos.getNFCBatchData();
			if(nfcData != null){
				if (DEBUG) Log.d(logTag, "NFC batch data keys: " + nfcData.keySet());
				final String tlv = nfcData.get("tlv");
				// Online processing runs on its own thread because onProcessOnline may block.
				// Exceptions are printed and reported as ERROR.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						String response = null;
						try {
							response = readerListener == null ? null : readerListener.onProcessOnline(tlv);
							// The online response counts as approved only if, ignoring case, it
							// starts with this prefix; any other response, including null, gives
							// DECLINED with the same TLV.
							if (response != null && response.toUpperCase().startsWith("8A023030")) {
								readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, tlv);
							} else {
								readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, tlv);
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (readerListener != null)
								readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, tlv);
						}
					}
				});
				t.start();
			}
		} else if (result == QPOSService.DoTradeResult.NFC_OFFLINE) {
			if (readerListener != null)
				readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, null);
		} else if (result == QPOSService.DoTradeResult.NFC_DECLINED) {
			if (readerListener != null)
				readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, null);
		}
	}

	@Override
	public void onRequestSelectEmvApp(final ArrayList<String> appList) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestSelectEmvApp");

		// Choosing an application means chip processing has begun, even if startEMVTransaction was
		// not called.
		emvTransactionStarted = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (readerListener != null) {
					// onSelectApplication may block, so it runs on its own thread and the chosen
					// index or the cancel answer is sent back to the reader from there.
					final int result = readerListener.onSelectApplication(appList);
					if (DEBUG) Log.d(logTag,"onRequestSelectEmvApp result = " + result);

					// 9999 - выбор приложения отменен
					if (result == 9999) {
						pos.cancelSelectEmvApp();
						if (DEBUG) Log.d(logTag,"onRequestSelectEmvApp canceled!");
					} else {
						pos.selectEmvApp(result);
						if (DEBUG) Log.d(logTag,"onRequestSelectEmvApp selected!");
					}
				} else {
					if (DEBUG) Log.d(logTag,"onRequestSelectApplication readerListener = null!");
				}
			}
		});
		t.start();
	}

	@Override
	public void onRequestIsServerConnected() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestIsServerConnected");
		// The reader is always told that the server is reachable; no connectivity check is made.
		pos.isServerConnected(true);
	}

	@Override
	public void onRequestFinalConfirm() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestFinalConfirm");
		emvTransactionStarted = true;
		// The final confirmation is always accepted without asking the listener.
		pos.finalConfirm(true);
	}

	@Override
	public void onRequestOnlineProcess(final String data) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestOnlineProcess");

		emvTransactionStarted = true;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				try {
					// An exception from the listener is printed and swallowed, leaving response
					// null, and that null is still passed to the reader so its EMV flow gets an
					// answer.
					response = readerListener == null ? null : readerListener.onProcessOnline(data);
				} catch (Exception e) {
					e.printStackTrace();
				}

				pos.sendOnlineProcessResult(response);
			}
		});
		t.start();
	}

	@Override
	public void onRequestTime() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestTime");

		// Local time in the default locale as 14 digits, year to seconds, the format the card
		// check also uses.
		String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		pos.sendTime(terminalTime);
	}

	@Override
	public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestTransactionResult : " + transactionResult);

		// A CANCEL before any EMV step is treated as the card wait being cancelled;
		// shouldStartTransaction stays set in this case.
		if (!emvTransactionStarted && transactionResult == QPOSService.TransactionResult.CANCEL) {
			if (readerListener != null)
				readerListener.onWaitingForCardCanceled();
			return;
		}

		// Any other result ends the wanted transaction, so later NONE trade results no longer
		// re-arm the card check.
		shouldStartTransaction = false;

		if (readerListener != null)
			switch (transactionResult) {
				case CANCEL:
					if (emvTransactionStarted)
						readerListener.onEMVFinished(ReaderListener.TransactionResult.CANCEL, mBatchData);
					else
						readerListener.onWaitingForCardCanceled();
					break;
				case APPROVED:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, mBatchData);
					break;
				case CAPK_FAIL:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.CAPK_FAIL, mBatchData);
					break;
				case CARD_BLOCKED_OR_NO_EMV_APPS:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_BLOCKED, mBatchData);
					break;
				case CARD_NOT_SUPPORTED:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.CARD_NOT_SUPPORTED, mBatchData);
					break;
				case DECLINED:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, mBatchData);
					break;
				case DEVICE_ERROR:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.DEVICE_ERROR, mBatchData);
					break;
				// FALLBACK and NFC_TERMINATED are both reported as TERMINATED, the same result as
				// TERMINATED itself.
				case FALLBACK:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
					break;
				case INVALID_ICC_DATA:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.INVALID_ICC_DATA, mBatchData);
					break;
				case MISSING_MANDATORY_DATA:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.MISSING_MANDATORY_DATA, mBatchData);
					break;
				case NFC_TERMINATED:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
					break;
				case NOT_ICC:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, mBatchData);
					break;
				case SELECT_APP_FAIL:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.SELECT_APP_FAIL, mBatchData);
					break;
				case TERMINATED:
					readerListener.onEMVFinished(ReaderListener.TransactionResult.TERMINATED, mBatchData);
					break;
				// Results not listed send nothing to the listener.
				default:

					break;
			}
	}

	@Override
	public void onRequestTransactionLog(final String tlv) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestTransactionLog");
	}

	@Override
	public void onRequestBatchData(String tlv) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestBatchData");
		// Kept until the final result in onRequestTransactionResult passes it on; a newer batch
		// replaces an older one.
		mBatchData = tlv;
	}

	@Override
	public void onRequestNoQposDetected() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestNoQposDetected");
		// The loss is reported first, then a reconnect is tried after 500 ms on a separate thread,
		// skipped if the handler stopped or paused during the wait.
		if (readerListener != null)
			readerListener.onConnectionChanged(false);
		// Небольшая пауза перед повторным подключением
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isStopped || isPaused)
					return;
				connect();
			}
		}).start();
	}

	@Override
	public void onError(QPOSService.Error errorState) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onError: "+errorState.toString());

		// A command timeout while waiting for a card (connected, no EMV yet) re-arms the card
		// check after 500 ms; this sleep blocks the thread delivering the callback.
		if (errorState == QPOSService.Error.CMD_TIMEOUT && isConnected() && !emvTransactionStarted) {
			// Повторный запрос карты
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			requestInsertCard();
		} else if (errorState == QPOSService.Error.TIMEOUT && !isStopped && !isPaused) {
			// Переподключение к QPOS
			disconnect();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connect();
		} else if (errorState == QPOSService.Error.INPUT_INVALID) {
			if (readerListener != null) {
				readerListener.onEMVFinished(ReaderListener.TransactionResult.ZERO_TRAN_EMV, null);
			}
		} else if (shouldStartTransaction) {
			shouldStartTransaction = false;

			if (readerListener != null) { 
				readerListener.onError();
				if (emvTransactionStarted) {
					readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
				}
			}
		}
	}

	@Override
	public void onRequestDisplay(QPOSService.Display displayMsg) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestDisplay : " + displayMsg);
	}

	@Override
	public void onReturnReversalData(String tlv) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnReversalData");
	}

	@Override
	public void onReturnGetPinResult(Hashtable<String, String> result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnGetPinResult");
        // The PIN is forwarded only when requestPin asked for it; the listener receives the PIN
        // KSN and PIN block concatenated into one string.
        if(readerListener != null && isWaiting4Pin) {
            isWaiting4Pin = false;
            readerListener.onPinEntered(result.get("pinKsn")+ result.get("pinBlock"));
        }
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnPowerOnIccResult");
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnPowerOffIccResult");
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnApduResult");
	}

	@Override
	public void onReturnSetSleepTimeResult(boolean isSuccess) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnSetSleepTimeResult");
	}

	@Override
	public void onGetCardNoResult(String cardNo) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onGetCardNoResult");
	}

	@Override
	public void onRequestSignatureResult(byte[] signature) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestSignatureResult");
	}

	@Override
	public void onRequestCalculateMac(String calMac) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestCalculateMac");
	}

	@Override
	public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestUpdateWorkKeyResult");
	}

	@Override
	public void onReturnCustomConfigResult(boolean isSuccess, String result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnCustomConfigResult");
	}

	@Override
	public void onRequestSetPin() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onRequestSetPin");
		
		// The reader asks for a PIN to be set; the listener is only told a PIN is requested, and
		// nothing is sent back to the reader here.
		if (readerListener != null)
            readerListener.onPinRequest();
        
	}

	@Override
	public void onReturnSetMasterKeyResult(boolean isSuccess) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnSetMasterKeyResult");
	}

	@Override
	public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnBatchSendAPDUResult");
	}

	@Override
	public void onBluetoothBonding() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onBluetoothBonding");
	}

	@Override
	public void onBluetoothBonded() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onBluetoothBonded");
	}

	@Override
	public void onBluetoothBondFailed() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onBluetoothBondFailed");
	}

	@Override
	public void onBluetoothBondTimeout() {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onBluetoothBondTimeout");
	}

	@Override
	public void onReturniccCashBack(Hashtable<String, String> result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturniccCashBack");
	}

	@Override
	public void onLcdShowCustomDisplay(boolean isSuccess) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onLcdShowCustomDisplay");
	}

	@Override
	public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onUpdatePosFirmwareResult");
	}

	@Override
	public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnDownloadRsaPublicKey");
	}

	@Override
	public void onGetPosComm(int mod, String amount, String posType) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onGetPosComm");
	}

	@Override
	public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onUpdateMasterKeyResult");
	}

	@Override
	public void onPinKey_TDES_Result(String result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onPinKey_TDES_Result");
	}

	@Override
	public void onEmvICCExceptionData(String tlv) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onEmvICCExceptionData");
	}

	@Override
	public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onSetParamsResult");
	}

	@Override
	public void onGetInputAmountResult(boolean isSuccess, String result){
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onGetInputAmountResult");
	}

	@Override
	public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnNFCApduResult");
	}

	@Override
	public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnPowerOnNFCResult");
	}

	@Override
	public void onReturnPowerOffNFCResult(boolean isSuccess) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReturnPowerOffNFCResult");
	}

	@Override
	public void onCbcMacResult(String result) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onCbcMacResult");
	}
	@Override
	public void onReadBusinessCardResult(boolean isSuccess, String tlv) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onReadBusinessCardResult");
	}

	@Override
	public void onWriteBusinessCardResult(boolean isSuccess) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onWriteBusinessCardResult");
	}

	@Override
	public void onConfirmAmountResult(boolean isSure) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onConfirmAmountResult");
		
	}

	@Override
	public void onQposIsCardExist(boolean isExist) {
		if (isStopped || isPaused) return;
		if (DEBUG) Log.d(logTag,"onQposIsCardExists");
		
	}

	/**
	 * Unlike the other callbacks, this one and onDeviceFound have no stopped/paused guard because
	 * they do nothing.
	 */
	@Override
	public void onBluetoothBoardStateResult(boolean isBoardState){
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
	}

	@Override
	public void onSetBuzzerResult(boolean isSuccess){
		if (isStopped || isPaused) return;
		// These last callbacks log at info level whatever the DEBUG setting, while still skipping
		// the log when stopped or paused.
		Log.i(logTag,"onSetBuzzerResult");
	}

	@Override
	public void onSetManagementKey(boolean isSuccess){
		if (isStopped || isPaused) return;
		Log.i(logTag,"onSetManagementKey");
	}

	@Override
	public void onReturnUpdateIPEKResult(boolean isSuccess){
		if (isStopped || isPaused) return;
		Log.i(logTag,"onReturnUpdateIPEKResult");
	}
	
	@Override
	public void onSearchMifareCardResult(Hashtable<String, String> result){
		if (isStopped || isPaused) return;
		Log.i(logTag,"onSearchMifareCardResult");
	}

	@Override
	public void onReturnUpdateEMVRIDResult(boolean isSuccess){
		if (isStopped || isPaused) return;
		Log.i(logTag,"onReturnUpdateEMVRIDResult");
	}

	@Override
	public void onReturnUpdateEMVResult(boolean isSuccess){
		if (isStopped || isPaused) return;
		Log.i(logTag,"onReturnUpdateEMVResult");
	}

	@Override
	public void onSetSleepModeTime(boolean isSuccess){
		if (isStopped || isPaused) return;
		Log.i(logTag,"onSetSleepModeTime");
	}
	
}
