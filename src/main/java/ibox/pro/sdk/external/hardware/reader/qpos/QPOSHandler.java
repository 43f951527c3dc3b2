/*
 * Adapts a Bluetooth card reader driven through QPOSService to the SDK's IReaderHandler contract,
 * passing the service's callbacks on to a ReaderListener. start() registers this object as the
 * service listener and connects; the connect callback then queries reader info, whose result
 * reports the battery level and ends initialization. requestInsertCard picks a card trade mode and
 * starts card checking, and onDoTradeResult routes swiped, inserted and tapped cards to the
 * listener. The EMV callbacks (amount, app selection, online processing, final result) drive a
 * chip transaction begun by startEMVTransaction. Shared flags for stopped, paused, PIN waiting,
 * shouldStartTransaction and emvTransactionStarted decide which callbacks act, and most callbacks
 * return at once while stopped or paused.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.QPOSService.CardTradeMode;
import com.gardazo.xpos.QPOSService.CommunicationMode;
import com.gardazo.xpos.QPOSService.Display;
import com.gardazo.xpos.QPOSService.DoTradeResult;
import com.gardazo.xpos.QPOSService.EmvOption;
import com.gardazo.xpos.QPOSService.Error;
import com.gardazo.xpos.QPOSService.QPOSServiceListener;
import com.gardazo.xpos.QPOSService.TransactionType;
import com.gardazo.xpos.QPOSService.UpdateInformationResult;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler.ChipTransactionType;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.ReaderListener.ReaderEvent;
import ibox.pro.sdk.external.hardware.reader.ReaderListener.TransactionResult;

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

public class QPOSHandler implements IReaderHandler, QPOSServiceListener {
	private static final boolean DEBUG = PaymentController.DEBUG;
	protected Context mContext;
	protected QPOSService pos;
	protected Handler handler;
	/**
	 * Volatile because it is read from the worker threads started in the NFC, online-processing
	 * and app-selection paths; it may be null, and most call sites check it before use.
	 */
	protected volatile ReaderListener readerListener = null;
	@Override
	public void setListener(ReaderListener listener){
		readerListener = listener;
	}
	protected String btAddress;
	/**
	 * Starts true, so every guarded callback is ignored until start() runs; start and stop each
	 * return early when already in the state they set.
	 */
	private volatile boolean isStopped = true;
	private volatile boolean isPaused;
	/**
	 * Set by requestPin and consumed by onReturnGetPinResult; requestInsertCard cancels a pending
	 * PIN entry on the reader and clears it.
	 */
	private volatile boolean isWaiting4Pin;
	protected Context getContext(){
		return mContext;
	}
	/**
	 * Leaves pos, handler, context and btAddress unset, so anything built this way needs them
	 * assigned before start() calls initListener and connect on pos.
	 */
	protected QPOSHandler(){
		
	}
	public QPOSHandler(Context context, String btDeviceName, ReaderListener listener){
		pos = getService();
		pos.setContext(context);
		btAddress = btDeviceName;
		mContext = context;
		// Service callbacks are delivered through a Handler bound to the looper of the thread that
		// constructs this object.
		handler = new Handler(Looper.myLooper());
		setListener(listener);
	}
	protected QPOSService getService(){
		return QPOSService.getInstance(CommunicationMode.BLUETOOTH);
	}
	protected void connect(){
		// Reconnects to the stored address; it is called again after TIMEOUT errors, after
		// no-reader callbacks and on resume when disconnected.
		pos.connectBluetoothDevice(true,25,btAddress);
	}
	protected void disconnect(){
		pos.disconnectBT();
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
	/**
	 * Counts card-check requests, capped at 5 by Math.min; start, stop and resume reset it to 0.
	 */
	private int waitingForCheckCard = 0;
	@Override
	public void requestInsertCard() {		
		// Requests made while stopped or paused are dropped, not queued, so the caller must
		// request again after resume.
		if (isStopped || isPaused)
			return;
		waitingForCheckCard = Math.min(5,waitingForCheckCard + 1);
		// Marks that a card check is wanted; onDoTradeResult(NONE) and the generic error path in
		// onError read this flag to decide whether to restart or report.
		shouldStartTransaction = true;
		if( pos != null && isConnected()){
			// Any pending PIN entry is cancelled first, so a new card check always discards the
			// previous PIN request.
			if (isWaiting4Pin){
				pos.cancelPin();
				isWaiting4Pin = false;
			}
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			Hashtable<String, Object> obj = new Hashtable<String, Object>();
			obj.put("timeout", 30);
			obj.put("transactionType",TransactionType.GOODS);
			obj.put("TransactionTime",terminalTime);
			obj.put("keyIndex", 0);
			// Mode trace: with NFC, swipe or EMV gives all three inputs, otherwise tap only;
			// without NFC, no EMV gives swipe only (even if swipe is off), EMV without swipe gives
			// insert only, both give swipe plus insert. With the field defaults (swipe on, EMV and
			// NFC off) the result is ONLY_SWIPE_CARD.
			CardTradeMode mode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
			//TODO: Check type of connected reader, not just accept NFC or not
			if (acceptNFC)
				if ( acceptSwipe || acceptEMV){
					mode = CardTradeMode.SWIPE_TAP_INSERT_CARD; //Тут все что угодно
				}
				else
					mode = CardTradeMode.ONLY_TAP_CARD; //Тут только бесконтакт
			else
				if (!acceptEMV)
					mode = CardTradeMode.ONLY_SWIPE_CARD; //Тут только магнитка
				else
					if(!acceptSwipe)
						mode = CardTradeMode.ONLY_INSERT_CARD; //Тут только чип
					else
						mode = CardTradeMode.SWIPE_INSERT_CARD; //Тут магнитка и чип
			
			// The trade mode is set before doCheckCard so the check runs with the mode chosen
			// above.
			pos.setCardTradeMode(mode);
			pos.doCheckCard();
		}
	}

	@Override
	public void requestPin() {
		if (isStopped || isPaused)
			return;
		// Sends nothing to the reader; it only lets the next PIN result from onReturnGetPinResult
		// reach the listener.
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
		// Contactless cards follow the EMV rule, so no signature is requested for them either.
		return requestSignForEMV();
	}

	/**
	 * Defaults allow magnetic stripe only; start and stop reset acceptNFC to false, so
	 * setAcceptNFC must be called after start() to take effect.
	 */
	private boolean acceptSwipe = true;
	private boolean acceptEMV = false;
	private boolean acceptNFC = false;
	
	@Override
	public void setAcceptSwipe(boolean doSwipe) {
		acceptSwipe = doSwipe;
	}

	@Override
	public void setAcceptEMV(boolean doEMV) {
		acceptEMV = doEMV;		
	}

	private String mCurrency = null;
	
	/**
	 * Stores the values used by onRequestSetAmount; decimalsCount sets how many minor-unit digits
	 * the amount is scaled by.
	 */
	public void setAmount(double amount, String currency, int decimalsCount) {
		mAmount = amount;
		mCurrency = currency;
		this.decimalsCount = decimalsCount;
	}
	private String mCurrencyName = null;
	
	@Override
	public void setCurrencyName(String currencyName) {
		mCurrencyName = currencyName;
	}

	private TransactionType transactionType;
	private String mBatchData = null;
	private String mDisplayTextString = "";
	private Date transactionStartDate = new Date();
	private int decimalsCount = 2;
	private double mAmount = 0.0;
	/**
	 * SALE maps to GOODS, CANCEL and RETURN to REFUND, any other type to null; the mapped type is
	 * later passed to pos.setAmount. The batch data from an earlier transaction is cleared so
	 * results never carry stale data.
	 */
	private void initChipTransaction(ChipTransactionType transactionType, double amount, String currency, int decimalsCount ){
		switch(transactionType){
		case SALE:
			this.transactionType = TransactionType.GOODS;
			break;
		case CANCEL:
		case RETURN:
			this.transactionType = TransactionType.REFUND;
			break;
		default:
			this.transactionType = null;
		}
		
		mAmount = amount;
		mCurrency = currency;
		this.decimalsCount = decimalsCount;
		mBatchData = null;
		transactionStartDate = new Date();		
		shouldStartTransaction = true;
		// From here on, CANCEL results are reported as EMV cancellations and CMD_TIMEOUT errors no
		// longer restart card checking, until finalizeTransaction or stop clears the flag.
		emvTransactionStarted = true;
	}
	
	@Override
	public void startEMVTransaction(ChipTransactionType transactionType, double amount, String currency, int decimalsCount ) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"StartEMVTransaction " + transactionType);
		initChipTransaction(transactionType,amount,currency,decimalsCount);
		// Starts the reader's EMV flow, which then calls back for the amount, app selection,
		// online processing and the final result.
		pos.doEmvApp(EmvOption.START);		
	}
	
	@Override
	public void startNFCTransaction(ChipTransactionType transactionType, double amount, String currency, int decimalsCount ) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"StartNFCTransaction " + transactionType);
		// Only records the transaction state; no command is sent, so the contactless result
		// arrives through onDoTradeResult.
		initChipTransaction(transactionType,amount,currency,decimalsCount);
		//TODO: Maybe there's something needed to set before?		
	}	

	@Override
	public void finalizeTransaction() {
		// Clears the chip-transaction state so later CANCEL results and CMD_TIMEOUT errors are
		// handled as card-waiting events again.
		emvTransactionStarted = false;		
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
		// isNFCSupported always returns true here, so the value is always stored.
		if (isNFCSupported())
			this.acceptNFC = acceptNFC;
	}

	@Override
	public void startAutoConfig() {
		if( readerListener != null ){
			// No configuration is done; the listener is told at once that it finished, with a null
			// result and true.
			readerListener.onAutoConfigFinished(null, true);
		}
	}

	@Override
	public void start() {
		if (!isStopped)
			return;
		setAmount(0.0, null, 2);
		// The listener is registered before connecting so the connection callbacks reach this
		// object.
		pos.initListener(handler, this);
		connect();
		isPaused = false;
		acceptNFC = false;
		waitingForCheckCard = 0;
		shouldStartTransaction = true;
		// isStopped is cleared last, after every field has been reset.
		isStopped = false;
		if (DEBUG)
			Log.d(logTag,"Started!");
	}

	@Override
	public void stop() {
		if (isStopped)
			return;
		isStopped = true;
		waitingForCheckCard = 0;
		acceptNFC = false;
		shouldStartTransaction = false;
		emvTransactionStarted = false;
		isWaiting4Pin = false;
		mBatchData = null;
		setAmount(0.0, null, 2);
		// The reader is reset before the Bluetooth link is dropped.
		pos.resetQPOS();
		disconnect();
		if (DEBUG)
			Log.d(logTag,"Stopped!");
	}

	@Override
	public void pause() {
		if (isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"Pause");
		// Set first, so callbacks arriving while the cancels below run are ignored.
		isPaused = true;
		pos.cancelPin();
		pos.cancelSetAmount();
		pos.cancelSelectEmvApp();
		// Pending PIN entry, amount entry and app selection are cancelled and the reader reset,
		// but the Bluetooth link stays up.
		pos.resetQPOS();
	}

	@Override
	public void resume() {
		if (!isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"Resume!");
		isPaused = false;		
		waitingForCheckCard = 0;
		// When disconnected it reconnects; when connected and no chip transaction is running it
		// queries reader info again, which repeats the battery report and onStopInit.
		if (!isConnected())
			connect();
		else if(!emvTransactionStarted)
			pos.getQposInfo();
	}

	public static final String logTag = "QPOS";

	@Override
	public void onRequestSetAmount() {		
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestSetAmount");
		if ( mAmount != 0){
			// The amount is converted to minor units: 12.5 with decimalsCount 2 becomes 12.50,
			// unscaled 1250, sent as "1250". The currency code gets one leading zero, so "840" is
			// sent as "0840"; cashback is always "0".
			String amount = String.format(Locale.ENGLISH, "%d", new BigDecimal( mAmount ).setScale( decimalsCount, RoundingMode.HALF_UP ).unscaledValue().longValue());
			String cashBackAmount = "0";
			pos.setAmount(amount, cashBackAmount, "0" + mCurrency, transactionType);
	 	}else{
	 		// A zero amount cancels amount entry and ends the transaction as ZERO_TRAN_EMV without
	 		// contacting the reader further.
	 		pos.cancelSetAmount();	
	 		if( readerListener != null ){
	 			readerListener.onEMVFinished(TransactionResult.ZERO_TRAN_EMV, null);
	 		}
	 	}	
	}
	@Override
	public void onRequestQposConnected() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestQposConnected");
		if( readerListener != null ){
			readerListener.onConnectionChanged(true);
		}		
		if( readerListener != null ){
			readerListener.onStartInit();
		}
		if( pos != null ){
			// After a 500 ms pause on a separate thread the state is checked again, so a stop or
			// pause during the wait skips the info query; onQposInfoResult then completes
			// initialization.
			new Thread(new Runnable() {
				public void run() {
					try{
						Thread.sleep(500);
						if (isStopped || isPaused)
							return;
						pos.getQposInfo();	
					}
					catch(Exception ex){
						Log.e(logTag,ex.toString());			
					}			
				}
			}).start();
		}
	}

	@Override
	public void onRequestQposDisconnected() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestQposDisconnected");
		if( readerListener != null ){
			readerListener.onConnectionChanged(false);
		}		
	}

	@Override
	public void onQposInfoResult(Hashtable<String, String> posInfoData) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onQposInfoResult");
		try{
			// A missing value becomes "" and "85%" becomes 85; anything that fails to parse is
			// swallowed and the battery report is skipped, but onStopInit still runs.
			String batteryPercentage = posInfoData.get("batteryPercentage") == null? "" : posInfoData.get("batteryPercentage");
			batteryPercentage = batteryPercentage.replace("%", "");
			int battery = Integer.parseInt(batteryPercentage);
			if( readerListener != null ){
				readerListener.onBatteryStatus(battery);	
				// Strictly below 10: 9 raises LOW_BATTERY, 10 does not.
				if( battery < 10 )
					readerListener.onEvent(ReaderEvent.LOW_BATTERY);
			}
		}
		catch(NumberFormatException ex){}
		// onStopInit(true) is sent only while the reader is present, after the battery report.
		if( isConnected() )
			if( readerListener != null ){
				readerListener.onStopInit(true);
			}
	}

	@Override
	public void onRequestWaitingUser() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestWaitingUser");
		if( readerListener != null ){
			readerListener.onWaitingForCard();
		}
	}

	@Override
	public void onQposIdResult(Hashtable<String, String> posIdData) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onQposIdResult");		
	}

	@Override
	public void onQposKsnResult(Hashtable<String, String> arg0) {
	}

	/**
	 * Set by start, requestInsertCard and initChipTransaction; cleared by stop, by a non-cancel
	 * transaction result and by the generic error path, so an error is reported at most once per
	 * request.
	 */
	private boolean shouldStartTransaction;
	/**
	 * True while a chip transaction is running; set by initChipTransaction and by the
	 * online-processing, app-selection and final-confirm callbacks.
	 */
	private boolean emvTransactionStarted;
	@Override	
	public void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onDoTradeResult: " + result.toString() );
 	   	
 	   	// NONE means no card was read; checking restarts only while a check is still wanted.
 	   	if (result == DoTradeResult.NONE) {
 	   		if (shouldStartTransaction){
 	   			requestInsertCard();	 	   			
 	   		}
 	   	} else if (result == DoTradeResult.ICC) {
 	   		// Inserted chip cards end as EMV_NOT_ALLOWED when EMV is disabled; otherwise
 	   		// onEMVInserted is sent only while a check is still wanted.
 	   		if (!acceptEMV){
 	   			if( readerListener != null ){
 	   				readerListener.onEMVFinished(TransactionResult.EMV_NOT_ALLOWED,null);
 	   			}
 	   			return;
 	   		}
 	   		if (shouldStartTransaction)
 	   			if( readerListener != null ){
 	   				readerListener.onEMVInserted();	
 	   			}
 	   	} else if (result == DoTradeResult.NOT_ICC) {
 	   		// With EMV enabled, a card that is not a chip card is reported as NOT_ICC; with EMV
 	   		// disabled it is reported as EMV_NOT_ALLOWED, as for chip cards.
 	   		if (!acceptEMV){
 	   			if( readerListener != null ){
 	   				readerListener.onEMVFinished(TransactionResult.EMV_NOT_ALLOWED,null);
 	   			}
 	   			return;
 	   		}
			if( readerListener != null ){
				readerListener.onEMVFinished(TransactionResult.NOT_ICC,null);
			}
 	   	} else if (result == DoTradeResult.BAD_SWIPE) {
			if( readerListener != null ){
				readerListener.onEvent(ReaderEvent.BAD_SWIPE);
			}
 	   		// After reporting a bad swipe, card checking restarts at once.
 	   		requestInsertCard();
 	   	} else if (result == DoTradeResult.MCR) {
 		   	/*TODO: Что делать с другими форматами карт? Нужно ли? Мб ввести прочие типы  
 		   	 formatID:31 -Triple Track Data Output Format
				byte[0]:PIN Block KSN length
				byte[1]-byte[20]:PIN KSN
				byte[21]:Track 1 Length
				byte[22]:Track 2 Length
				byte[23]:Track 3 Length
				byte[24]-byte[n_1]:Track 1+Track2+Track3 cipher data
				byte[n]-byte[n+7]:PIN block
				point to:n
				format: Full encryption method)
				
				formatID:37 - TlvEncryption
				<DFDF25><LL><Track data>
				
				formatID:10   //触点的注刷卡
				不加密  {ic swiped card}
				{IC卡Track1、Track2数据长度}{IC卡Track1、Track2数据}{mag PAN}
				formatID:11   //触点的注刷卡
				加密{Track 1 length}{Track 1 data}{Track 2 length}{Track 2 data}{Track 3 长度一个字节}{Track 3 密文}{加密后的 mag PAN}
				
				formatID:17  //触点的注刷卡
				不加密 
				{Track 1 length}{Track 1 data}{Track 2 length}{Track 2 data}{Track 3 length}{Track 3 data}{服务码}{IC卡Track1、Track2数据长度}{IC卡Track1、Track2数据}{mag PAN}{卡片序列号 2 个字节}
				
				formatID:40  //触点的注刷卡
				加密
				{Track 1 length}{Track 1 data}{Track 2 length}{Track 2 data}{Track 3 长度一个字节}{Track 3 密文}{加密后的 mag PAN}密文 }
				
				formatID:FF    Sent track info by cmd66
        		formatID:46  Sent track info by cmd66
		   	*/ 	   
 		   	String maskedPAN;
 	   		String expiryDate;
 	   		String cardHolderName;
 	   		String serviceCode;
 	   		String trackblock;
 	   		String psamId;
 	   		String posId;
 	   		String pinblock;
 	   		String macblock;
 	   		String activateCode;
 	   		String encTrack1 = null;
 	   		String encTrack2 = null;
 	   		String trackksn = null;
 	   		String encTrack3;
 	   		String type;
 	   		// Which keys are read below depends on this format ID; only trackksn, encTrack2 and
 	   		// encTrack1 reach the listener.
 	   		String formatID = decodeData.get("formatID");
 	   		
 	   	    String partialTrack;
 	   	    String pinKsn;
 	   	    String pinBlock;
 	   	    String encPAN;
 	   		String trackRandomNumber;
 	   		String pinRandomNumber;
 	   		
 	   	    
 	   		// Formats 31, 40, 37, 17, 11 and 10 carry the tracks encrypted together in the track
 	   		// block, with the track random number (none in the MAC layouts) in place of a KSN.
 	   		if(formatID.equals("31") || formatID.equals("40") || formatID.equals("37") || formatID.equals("17") || formatID.equals("11") || formatID.equals("10")){
 	   				   			
 	   			maskedPAN = decodeData.get("maskedPAN");
 	   			expiryDate = decodeData.get("expiryDate");
 	   			cardHolderName = decodeData.get("cardholderName");
 	   			serviceCode = decodeData .get("serviceCode");
 	   			trackblock = decodeData.get("trackblock");
 	   			psamId = decodeData.get("psamId");
 	   			posId = decodeData.get("posId");
 	   			pinblock = decodeData.get("pinblock");
 	   			macblock = decodeData.get("macblock");
 	   			activateCode = decodeData.get("activateCode");
 	   			String trackRandomNumber1 = decodeData.get("trackRandomNumber");
 	   			// A missing track random number becomes "", so it adds nothing to the swiped
 	   			// string.
 	   			trackksn = trackRandomNumber1 == null ? "" : trackRandomNumber1;
 	   			encTrack2 = trackblock;
 	   			encTrack1 = "";
 	   		} else if(formatID.equals("FF")){
 	   			
 	   			 type = decodeData.get("type");
 	   			 // read here and passed on with the swiped data below
 	   			 encTrack1 = decodeData.get("encTrack1");
 	   			 encTrack2 = decodeData.get("encTrack2");
 	   			 encTrack3 = decodeData.get("encTrack3");
 	   		} else{
 	   			
 	   			 maskedPAN = decodeData.get("maskedPAN");
 	   			 expiryDate = decodeData.get("expiryDate");
 	   			 cardHolderName = decodeData.get("cardholderName");
 	   			 serviceCode = decodeData.get("serviceCode");
 	   			 String track1Length = decodeData.get("track1Length");
 	   			 String track2Length = decodeData .get("track2Length");
 	   			 String track3Length = decodeData.get("track3Length");
 	   			 String encTracks = decodeData.get("encTracks");
 	   			 encTrack1 = decodeData.get("encTrack1");
 	   			 encTrack2 = decodeData.get("encTrack2");
 	   			 trackksn = decodeData.get("trackksn");
 	   			 encTrack3 = decodeData.get("encTrack3");
 	   			 partialTrack = decodeData.get("partialTrack");
 	   			 pinKsn = decodeData.get("pinKsn");
 	   			 trackksn = decodeData.get("trackksn");
 	   			 pinBlock = decodeData.get("pinBlock");
 	   			 encPAN = decodeData.get("encPAN");
 	   			 trackRandomNumber = decodeData.get("trackRandomNumber");
 	   			 pinRandomNumber = decodeData.get("pinRandomNumber");
 	   		}
		   // Swiped data is sent as trackksn + encTrack2 + ";" + encTrack1; in the first format
		   // group with random number "R" and track block "T" this is "RT;".
		   if(	readerListener != null )
			    readerListener.onCardSwiped(trackksn + encTrack2 + ";" + encTrack1);
 	   	} else if(result == DoTradeResult.NFC_ONLINE ) {
 			if( readerListener != null )
 				readerListener.onNFCDetected();
 		   	// Batch data is fetched straight after the tap is reported; if it is null, nothing
 		   	// more is sent for this card.
 		   	Hashtable<String, String> datas = pos.getNFCBatchData();
 		   	if(datas != null) {
 		   		
 		   		for ( String key: datas.keySet() ){
 		   			 Log.i("QPOS",key);
 		   		}
 		   		//"8A023030"-APPROVED;"8A023035"-PIN_NEEDED;"Y3"-Процесс еще не завершен;
 		   		
 		   		final String tlv = datas.get("tlv");
 		   		// The listener's online call runs on its own thread, so it may block without
 		   		// holding up the service callback thread.
 		   		Thread newThread = new Thread(new Runnable() { // вынести в процедуру
 		   			public void run() {
 		   				try{
 		   					String result = null;
 		   					if( readerListener != null )
 		   						result = readerListener.onProcessOnline(tlv);
                            // A result starting with this prefix (compared in upper case) gives
                            // APPROVED with the tap data; any other result, including null, gives
                            // DECLINED.
                            if(result != null && result.toUpperCase().startsWith("8A023030")) { //TODO: Проверить работу после отправки обратно разобранного TLV
                            	readerListener.onEMVFinished(TransactionResult.APPROVED, tlv);
                            } else
                            	readerListener.onEMVFinished(TransactionResult.DECLINED, tlv);
 		   				}
 		   				catch(Exception ex){
 		   		           // An exception from the online call ends the transaction as ERROR,
 		   		           // still passing the tap data.
 		   		           ex.printStackTrace();							
 		   		           if( readerListener != null )
 		   		        	   readerListener.onEMVFinished(TransactionResult.ERROR, tlv);
 		   				}
 		   			}
 		   		});
 		   		newThread.start();
 		   	}
 	   	} else if(result == DoTradeResult.NFC_OFFLINE ) {
 			// Offline and declined contactless results both end as DECLINED with no data; any
 			// DoTradeResult not handled above is ignored.
 			if( readerListener != null )
 				readerListener.onEMVFinished(TransactionResult.DECLINED, null); //TODO: Может быть не DECLINED?
 	   	} else if(result == DoTradeResult.NFC_DECLINED ) {
 			if( readerListener != null ){
 				readerListener.onEMVFinished(TransactionResult.DECLINED, null);
 			}
 	   	} 

	}

	@Override
	public void onRequestBatchData(String tlv) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestBatchData");
		// Kept until the next chip transaction or stop, and passed with every final result in
		// onRequestTransactionResult.
		mBatchData = tlv;

		//TODO: здесь будут сохранены данные транзакции, которые нужно обработать и отправить на сервер

	}

	@Override
	public void onRequestTransactionResult(QPOSService.TransactionResult result) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestTransactionResult : " + result );
		// A cancel before any chip transaction only reports that card waiting was cancelled and
		// leaves shouldStartTransaction set.
		if(!emvTransactionStarted && result == QPOSService.TransactionResult.CANCEL){
			if( readerListener != null )
				readerListener.onWaitingForCardCanceled();
			return;
		}
		// Any other result ends the card check, so later NONE trade results and errors no longer
		// restart or report.
		shouldStartTransaction = false;
		if( readerListener != null ){
		   	// Each reader result maps to one listener result carrying the stored batch data;
		   	// results not listed below send nothing.
		   	if (result == QPOSService.TransactionResult.CANCEL ) {
		   		if (emvTransactionStarted)
		   			readerListener.onEMVFinished(TransactionResult.CANCEL,mBatchData);
		   		else
		   			readerListener.onWaitingForCardCanceled();
		   		//todo: что делать если транзакция приостановлена
		   	} else if (result == QPOSService.TransactionResult.APPROVED) {
		 		readerListener.onEMVFinished(TransactionResult.APPROVED,mBatchData);		 		
		   	} else if (result == QPOSService.TransactionResult.CAPK_FAIL) {
		 		readerListener.onEMVFinished(TransactionResult.CAPK_FAIL,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS) {
		   		readerListener.onEMVFinished(TransactionResult.CARD_BLOCKED, mBatchData);
		 		
		   	} else if (result == QPOSService.TransactionResult.CARD_NOT_SUPPORTED) {
		 		readerListener.onEMVFinished(TransactionResult.CARD_NOT_SUPPORTED,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.DECLINED) {
		 		readerListener.onEMVFinished(TransactionResult.DECLINED,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.DEVICE_ERROR) {
		 		readerListener.onEMVFinished(TransactionResult.DEVICE_ERROR,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.FALLBACK) {
		 		// FALLBACK and NFC_TERMINATED are both reported as TERMINATED.
		 		readerListener.onEMVFinished(TransactionResult.TERMINATED,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.INVALID_ICC_DATA) {
		 		readerListener.onEMVFinished(TransactionResult.INVALID_ICC_DATA,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.MISSING_MANDATORY_DATA) {
		 		readerListener.onEMVFinished(TransactionResult.MISSING_MANDATORY_DATA,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.NFC_TERMINATED) {
		 		readerListener.onEMVFinished(TransactionResult.TERMINATED,mBatchData);
		   	} else if(result == QPOSService.TransactionResult.NOT_ICC) {
				readerListener.onEMVFinished(TransactionResult.NOT_ICC,mBatchData);		    		
		   	} else if(result == QPOSService.TransactionResult.SELECT_APP_FAIL){
		 		readerListener.onEMVFinished(TransactionResult.SELECT_APP_FAIL,mBatchData);
		   	} else if (result == QPOSService.TransactionResult.TERMINATED) {
		 				 		
		 		readerListener.onEMVFinished(TransactionResult.TERMINATED,mBatchData);
		   	}
		   	
		}
		return;

	}

	@Override	
	public void onError(Error errorState) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onError: " + errorState.toString() );
		// A command timeout while connected and outside a chip transaction waits 500 ms on the
		// callback thread, then restarts card checking without reporting an error.
		if( errorState == Error.CMD_TIMEOUT && isConnected() && !emvTransactionStarted ){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			requestInsertCard();
			return;	
		}
		else if( errorState == Error.TIMEOUT ){
			// A general timeout drops the link, waits 500 ms and reconnects, reporting nothing to
			// the listener.
			if (!isStopped && !isPaused){
				disconnect();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connect();
				return;				
			}
		}
		else if( errorState == Error.INPUT_INVALID ){
			// Invalid input ends the transaction as ZERO_TRAN_EMV, as a zero amount does in
			// onRequestSetAmount.
			if( readerListener != null ){
				readerListener.onEMVFinished(TransactionResult.ZERO_TRAN_EMV, null);
			}
			return;
		}
		// Other errors are reported only while a check is wanted, and the flag is cleared so a
		// second error sends nothing; during a chip transaction the transaction also ends as
		// ERROR.
		if (shouldStartTransaction){
			shouldStartTransaction = false;
				if( readerListener != null ){
					readerListener.onError();
					if (emvTransactionStarted)
						readerListener.onEMVFinished(TransactionResult.ERROR, null);
				}
		}
	}

	@Override	
	public void onRequestDisplay(Display displayMsg) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestDisplay : " + displayMsg );
	}

	@Override
	public void onRequestOnlineProcess(final String requestData) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestOnlineProcess");
		// Marked before the worker starts, so errors and cancels that arrive meanwhile are handled
		// as chip-transaction events.
		emvTransactionStarted = true;
		Thread newThread = new Thread(new Runnable() {
			public void run() {
				String result = null;
				try{
					if( readerListener != null )						
						result = readerListener.onProcessOnline(requestData);
				}
				catch(Exception ex){
		           ex.printStackTrace();							
				}
				// The reader always gets an answer: null when the listener is missing or throws,
				// otherwise the listener's string as returned.
				pos.sendOnlineProcessResult( result );
			}
		});
		newThread.start();
	}

	@Override
	public void onRequestTime() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestTime");
		// Sends the device's local time as a 14-digit string in the same format used for card
		// checking.
		String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		pos.sendTime(terminalTime);
	}

	@Override
	public void onReturnGetPinResult(Hashtable<String, String> data) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnGetPinResult");
		// A PIN result is forwarded only once per requestPin, joined as pinKsn followed by
		// pinBlock with no separator.
		if (readerListener != null)
			if (isWaiting4Pin ){
				isWaiting4Pin = false;
				String pinKsn = data.get("pinKsn");

				String pinBlock = data.get("pinBlock");
				
				readerListener.onPinEntered(pinKsn + pinBlock);
			}
	}

	@Override
	public void onRequestSelectEmvApp(final ArrayList<String> appList) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestSelectEmvApp");
		// Marked before the worker thread runs the listener's choice, so the transaction counts as
		// started even while waiting for it.
		emvTransactionStarted = true;
		Thread newThread = new Thread(new Runnable() {
			public void run() {
				if( readerListener != null ){
					int index = readerListener.onSelectApplication(appList); 
					if( DEBUG )
						Log.d(logTag,"onRequestSelectEmvApp result = " + index);
					// The index 9999 from the listener cancels selection on the reader; any other
					// value is passed to selectEmvApp unchanged.
					if( index == 9999 ){
						pos.cancelSelectEmvApp();
						if( DEBUG )
							Log.d(logTag,"onRequestSelectEmvApp canceled!");
					}
					else{
						pos.selectEmvApp( index );
						if( DEBUG )
							Log.d(logTag,"onRequestSelectEmvApp selected!");
					}
				}
				else{
					if( DEBUG )
						Log.d(logTag,"onRequestSelectApplication readerListener = null!");
				}
			}
		});
		newThread.start();
		
	}

	@Override
	public void onRequestIsServerConnected() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestIsServerConnected");
		// Always answers that the server is connected.
		pos.isServerConnected(true);
	}

	@Override
	public void onRequestFinalConfirm() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestFinalConfirm");
		emvTransactionStarted = true;
		// Always confirms, and marks the chip transaction as running.
		pos.finalConfirm(true);
	}

	@Override
	public void onRequestNoQposDetected() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestNoQposDetected");
		// Reports the loss, then retries the connection after 500 ms unless stopped or paused;
		// each further no-reader callback schedules another retry.
		if( readerListener != null )
			readerListener.onConnectionChanged(false);
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!isStopped && !isPaused)
					connect();
			}
		}).start();
	}
	@Override
	public void onGetCardNoResult(String cardNo) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onGetCardNoResult");
	}

	@Override
	public void onRequestCalculateMac(String calMac) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestCalculateMac");
	}


	@Override
	public void onRequestSetPin() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestSetPin");
		// The reader's PIN request is passed to the listener; the PIN result is forwarded only if
		// requestPin set isWaiting4Pin.
		if( readerListener != null )
			readerListener.onPinRequest();
	}


	@Override
	public void onRequestSignatureResult(byte[] arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestSignatureResult");
	}

	@Override
	public void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestUpdateWorkKeyResult");
		
	}


	@Override
	public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnCustomConfigResult");
	}



	@Override
	public void onReturnReversalData(String arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnReversalData");
	}

	@Override
	public void onRequestTransactionLog(String arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onRequestTransactionLog");
	}

	@Override
	public void onReturnPowerOffIccResult(boolean arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnPowerOffIccResult");
	}

	@Override
	public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnPowerOnIccResult");
	}

	@Override
	public void onReturnSetSleepTimeResult(boolean arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnSetSleepTimeResult");
	}

	@Override
	public void onReturnSetMasterKeyResult(boolean arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnSetMasterKeyResult");
	}

	/**
	 * This handler and the other empty ones below run no stopped or paused check, since they do
	 * nothing.
	 */
	@Override
	public void onRequestUpdateKey(String arg0) {
	}

	@Override
	public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnApduResult");
	}

	@Override
	public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnBatchSendAPDUResult");
	}

	@Override
	public void onBluetoothBonding() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onBluetoothBonding");
	}

	@Override
	public void onBluetoothBonded() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onBluetoothBonded");
	}

	@Override
	public void onWaitingforData(String c) {
	}

	@Override
	public void onBluetoothBondFailed() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onBluetoothBondFailed");
	}

	@Override
	public void onBluetoothBondTimeout() {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onBluetoothBondTimeout");
	}

	@Override
	public void onReturniccCashBack(Hashtable<String, String> result) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturniccCashBack");
	}

	@Override
	public void onLcdShowCustomDisplay(boolean arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onLcdShowCustomDisplay");
	}

	@Override
	public void onUpdatePosFirmwareResult(UpdateInformationResult result) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onUpdatePosFirmwareResult");
	}

	@Override
	public void onReturnDownloadRsaPublicKey(HashMap<String, String> randomKey) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnDownloadRsaPublicKey");
	}

	@Override
	public void onGetPosComm(int mod, String amount, String posId) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onGetPosComm");
	}

	@Override
	public void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> resultData) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onUpdateMasterKeyResult");
	}

	@Override
	public void onPinKey_TDES_Result(String arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onPinKey_TDES_Result");

	}

	@Override
	public void onEmvICCExceptionData(String arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onEmvICCExceptionData");
	}

	@Override
	public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onSetParamsResult");
	}

	@Override
	public void onGetInputAmountResult(boolean arg0, String arg1) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onGetInputAmountResult");
	}

	@Override
	public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnNFCApduResult");
	}

	@Override
	public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnPowerOnNFCResult");
	}

	@Override
	public void onReturnPowerOffNFCResult(boolean b) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReturnPowerOffNFCResult");
	}

	@Override
	public void onCbcMacResult(String result) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onCbcMacResult");
	}

	@Override
	public void onReadBusinessCardResult(boolean canAdvFeature, String value) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onReadBusinessCardResult");
	}

	@Override
	public void onWriteBusinessCardResult(boolean bool) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onWriteBusinessCardResult");
	}

	@Override
	public void onConfirmAmountResult(boolean arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onConfirmAmountResult");
	}

	@Override
	public void onQposIsCardExist(boolean arg0) {
		if (isStopped || isPaused)
			return;
		if (DEBUG)
			Log.d(logTag,"onQposIsCardExists");
	}

	@Override
	public void onRequestDeviceScanFinished() {		
	}

	@Override
	public void onSetBuzzerResult(boolean isSuccess) {
		if (isStopped || isPaused)
			return;
		// Unlike the earlier handlers, this and the following handlers log at info level whether
		// or not DEBUG is set.
		Log.i(logTag,"onSetBuzzerResult");
	}

	@Override
	public void onQposDoTradeLog(boolean isSuccess) {		
	}

	@Override
	public void onQposDoGetTradeLogNum(String arg0) {		
	}

	@Override
	public void onQposDoGetTradeLog(String arg0) {		
	}

	@Override
	public void onDeviceFound(BluetoothDevice arg0) {		
	}

	@Override
	public void onSetManagementKey(boolean arg0) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag,"onSetManagementKey");
	}

	@Override
	public void onReturnUpdateIPEKResult(boolean isSuccess) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag,"onReturnUpdateIPEKResult");
	}

	@Override
	public void onSearchMifareCardResult(Hashtable<String, String> arg0) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag,"onSearchMifareCardResult");
	}

	@Override
	public void onReturnUpdateEMVRIDResult(boolean arg0) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag,"onReturnUpdateEMVRIDResult");
	}

	@Override
	public void onReturnUpdateEMVResult(boolean arg0) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag,"onReturnUpdateEMVResult");
	}

	@Override
	public void onReturnGetQuickEmvResult(boolean arg0) {		
	}

	@Override
	public void onReturnGetEMVListResult(String arg0) {		
	}

	@Override
	public void onBluetoothBoardStateResult(boolean arg0) {		
	}

	@Override
	public void onSetSleepModeTime(boolean arg0) {
		if (isStopped || isPaused)
			return;
		Log.i(logTag,"onSetSleepModeTime");
	}

	@Override
	public void onEncryptData(String arg0) {		
	}

	@Override
	public void onAddKey(boolean arg0) {		
	}

}
