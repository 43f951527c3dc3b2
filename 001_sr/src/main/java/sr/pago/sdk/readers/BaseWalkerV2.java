/*
 * Defines an abstract base for card-reader walkers built on BaseReaderV2 that get their events
 * from an EmvSwipeController. A nested static listener class implements the controller's listener
 * interface and relays its callbacks to the walker held in the static baseWalker field. Callbacks
 * therefore land on whichever walker is stored there at the moment they fire, and are dropped
 * while the field is null. Subclasses supply the abstract handlers at the bottom and must assign
 * emvSwipeController before calling getDeviceInfo or startConfig, which only delegate to it.
 */
package sr.pago.sdk.readers;

import android.content.Context;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.gardazo.xpos.QPOSService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import sr.pago.sdk.SrPagoActivity;

public abstract class BaseWalkerV2 extends BaseReaderV2 {

	/**
	 * Typed as the QPOS listener interface rather than a service object; this class never assigns
	 * or reads it, nor the two QPOSReader fields below, so their lifetime is set by subclasses and
	 * callers.
	 */
	public QPOSService.QPOSServiceListener qposController;
	/**
	 * Must be non-null before getDeviceInfo or startConfig run, since both dereference it with no
	 * check; nothing in this class creates it.
	 */
	public EmvSwipeController emvSwipeController;
	public QPOSReader qposReader;
	public QPOSReader qposAudioReader;
	/**
	 * Single shared relay target for the nested listener: because it is static, storing a second
	 * walker here replaces the first, and the first stops receiving callbacks even though it still
	 * exists.
	 */
	public static BaseWalkerV2 baseWalker;

	@Deprecated
	public BaseWalkerV2(SrPagoActivity srPagoActivity) {
		// Passes the same activity for both arguments of the two-argument superclass constructor.
		super(srPagoActivity, srPagoActivity);
	}

	/**
	 * Passes only the context upward, so no activity reference reaches the superclass from this
	 * path.
	 */
	public BaseWalkerV2(Context ctx) {
		super(ctx);
	}

	// Forwards every reader callback to the currently registered walker, if any.
	static class MyEmvSwipeControllerListener implements EmvSwipeController.EmvSwipeControllerListener {

		/**
		 * The forwarding methods read baseWalker at call time instead of keeping a walker
		 * reference, so one listener instance can serve successive walkers; a callback arriving
		 * before any walker is stored is simply discarded.
		 */
		public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
			if (baseWalker != null) {
				baseWalker.onWaitingForCard(checkCardMode);
			}
		}

		public void onUsbConnected() {
			if (baseWalker != null) {
				baseWalker.onUsbConnected();
			}
		}

		public void onUsbDisconnected() {
			if (baseWalker != null) {
				baseWalker.onUsbDisconnected();
			}
		}

		public void onReturnEncryptPinResult(Hashtable<String, String> pinData) {
			if (baseWalker != null) {
				baseWalker.onReturnEncryptPinResult(pinData);
			}
		}

		public void onReturnCAPKList(List<CAPK> capkList) {
			if (baseWalker != null) {
				baseWalker.onReturnCAPKList(capkList);
			}
		}

		public void onReturnCAPKDetail(CAPK capk) {
			if (baseWalker != null) {
				baseWalker.onReturnCAPKDetail(capk);
			}
		}

		public void onReturnCAPKLocation(String s) {
			if (baseWalker != null) {
				baseWalker.onReturnCAPKLocation(s);
			}
		}

		public void onReturnUpdateCAPKResult(boolean isSuccess) {
			if (baseWalker != null) {
				baseWalker.onReturnUpdateCAPKResult(isSuccess);
			}
		}

		public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
			if (baseWalker != null) {
				baseWalker.onReturnEmvReportList(emvReportList);
			}
		}

		public void onReturnEmvReport(String s) {
			if (baseWalker != null) {
				baseWalker.onReturnEmvReport(s);
			}
		}

		public void onReturnEmvCardBalance(boolean isSuccess, String balance) {
			if (baseWalker != null) {
				baseWalker.onReturnEmvCardBalance(isSuccess, balance);
			}
		}

		public void onReturnEmvLoadLog(String[] emvReportList) {
			if (baseWalker != null) {
				baseWalker.onReturnEmvLoadLog(emvReportList);
			}
		}

		public void onReturnEmvTransactionLog(String[] emvReportList) {
			if (baseWalker != null) {
				baseWalker.onReturnEmvTransactionLog(emvReportList);
			}
		}

		/**
		 * The decodeData table handed in by the controller is the same object the walker receives;
		 * no copy or filtering happens here.
		 */
		public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
			if (baseWalker != null) {
				baseWalker.onReturnCheckCardResult(checkCardResult, decodeData);
			}
		}

		public void onReturnCancelCheckCardResult(boolean isSuccess) {
			if (baseWalker != null) {
				baseWalker.onReturnCancelCheckCardResult(isSuccess);
			}
		}

		public void onOnlineProcessDataDetected() {
			if (baseWalker != null) {
				baseWalker.onOnlineProcessDataDetected();
			}
		}

		public void onBatchDataDetected() {
			if (baseWalker != null) {
				baseWalker.onBatchDataDetected();
			}
		}

		public void onReversalDataDetected() {
			if (baseWalker != null) {
				baseWalker.onReversalDataDetected();
			}
		}

		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {

		}

		/**
		 * The ksn string goes along with the start result exactly as given; an empty or null value
		 * reaches the walker unchanged.
		 */
		public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String ksn) {
			if (baseWalker != null) {
				baseWalker.onReturnStartEmvResult(startEmvResult, ksn);
			}
		}

		public void onReturnDeviceInfo(Hashtable<String, String> infoData) {
			if (baseWalker != null) {
				baseWalker.onReturnDeviceInfo(infoData);
			}
		}

		/**
		 * The deprecated one-argument form still forwards, to the matching deprecated abstract
		 * handler, so a subclass must implement both transaction-result variants and may see
		 * either, depending on which one the controller invokes.
		 */
		@Deprecated
		public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
			if (baseWalker != null) {
				baseWalker.onReturnTransactionResult(transactionResult);
			}
		}

		public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
			if (baseWalker != null) {
				baseWalker.onReturnTransactionResult(transactionResult, decodeData);
			}
		}

		public void onReturnBatchData(String s) {
			if (baseWalker != null) {
				baseWalker.onReturnBatchData(s);
			}
		}

		public void onReturnTransactionLog(String emvData) {
			if (baseWalker != null) {
				baseWalker.onReturnTransactionLog(emvData);
			}
		}

		public void onReturnReversalData(String emvData) {
			if (baseWalker != null) {
				baseWalker.onReturnReversalData(emvData);
			}
		}

		/**
		 * Forwards all four power-on values in their original order; atrLength travels apart from
		 * the atr string, so the walker gets the count as reported rather than one derived from
		 * the string.
		 */
		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
			if (baseWalker != null) {
				baseWalker.onReturnPowerOnIccResult(isSuccess,ksn,atr,atrLength);
			}
		}

		public void onReturnPowerOffIccResult(boolean isSuccess) {
			if (baseWalker != null) {
				baseWalker.onReturnPowerOffIccResult(isSuccess);
			}
		}

		public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
			if (baseWalker != null) {
				baseWalker.onReturnApduResult(isSuccess,apdu,apduLength);
			}
		}

		public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
			if (baseWalker != null) {
				baseWalker.onReturnApduResultWithPkcs7Padding(isSuccess,apdu);
			}
		}

		public void onReturnViposExchangeApduResult(String encryptedData) {
			if (baseWalker != null) {
				baseWalker.onReturnViposExchangeApduResult(encryptedData);
			}
		}

		/**
		 * The Integer-keyed batch table goes to onReturnViposBatchExchangeApduResult, not to
		 * onReturnBatchExchangeApduResult, although both take the same parameter type.
		 */
		public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> apduResult) {
			if (baseWalker != null) {
				baseWalker.onReturnViposBatchExchangeApduResult(apduResult);
			}
		}

		public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
			if (baseWalker != null) {
				baseWalker.onReturnEmvCardDataResult(isSuccess,tlv);
			}
		}

		public void onReturnEmvCardNumber(String cardNumber) {
			if (baseWalker != null) {
				baseWalker.onReturnEmvCardNumber(cardNumber);
			}
		}

		public void onReturnPowerOnNfcResult(boolean isSuccess, String response, int responseLength) {
			if (baseWalker != null) {
				baseWalker.onReturnPowerOnNfcResult(isSuccess,response,responseLength);
			}
		}

		public void onReturnPowerOffNfcResult(boolean isSuccess) {
			if (baseWalker != null) {
				baseWalker.onReturnPowerOffNfcResult(isSuccess);
			}
		}

		public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String data, int dataLength) {
			if (baseWalker != null) {
				baseWalker.onReturnNfcDataResult(nfcDataExchangeStatus,data,dataLength);
			}
		}

		public void onReturnKsn(Hashtable<String, String> ksnTable) {
			if (baseWalker != null) {
				baseWalker.onReturnKsn(ksnTable);
			}
		}

		public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
			if (baseWalker != null) {
				baseWalker.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
			}
		}

		public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String value) {
			if (baseWalker != null) {
				baseWalker.onReturnReadTerminalSettingResult(terminalSettingStatus,value);
			}
		}

		/**
		 * The walker gets the very ArrayList the controller built, so any application choice is
		 * made from that list inside onRequestSelectApplication.
		 */
		public void onRequestSelectApplication(ArrayList<String> appList) {
			if (baseWalker != null) {
				baseWalker.onRequestSelectApplication(appList);
			}
		}

		public void onRequestSetAmount() {
			if (baseWalker != null) {
				baseWalker.onRequestSetAmount();
			}
		}

		public void onRequestPinEntry() {
			if (baseWalker != null) {
				baseWalker.onRequestPinEntry();
			}
		}

		public void onRequestVerifyID(String tlv) {
			if (baseWalker != null) {
				baseWalker.onRequestVerifyID(tlv);
			}
		}

		public void onRequestCheckServerConnectivity() {
			if (baseWalker != null) {
				baseWalker.onRequestCheckServerConnectivity();
			}
		}

		/**
		 * The tlv string is relayed untouched; any parsing of it happens in the walker's
		 * onRequestOnlineProcess.
		 */
		public void onRequestOnlineProcess(String tlv) {
			if (baseWalker != null) {
				baseWalker.onRequestOnlineProcess(tlv);
			}
		}

		public void onRequestTerminalTime() {
			if (baseWalker != null) {
				baseWalker.onRequestTerminalTime();
			}
		}

		public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
			if (baseWalker != null) {
				baseWalker.onRequestDisplayText(displayText);
			}
		}

		public void onRequestClearDisplay() {
			if (baseWalker != null) {
				baseWalker.onRequestClearDisplay();
			}
		}

		public void onRequestReferProcess(String pan) {
			if (baseWalker != null) {
				baseWalker.onRequestReferProcess(pan);
			}
		}

		public void onRequestAdviceProcess(String tlv) {
			if (baseWalker != null) {
				baseWalker.onRequestAdviceProcess(tlv);
			}
		}

		public void onRequestFinalConfirm() {
			if (baseWalker != null) {
				baseWalker.onRequestFinalConfirm();
			}
		}

		/**
		 * The percentage is relayed as given with no scaling or range check, so a walker sees
		 * whatever range the controller reports.
		 */
		public void onAutoConfigProgressUpdate(double percentage) {
			if (baseWalker != null) {
				baseWalker.onAutoConfigProgressUpdate(percentage);
			}
		}

		public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
			if (baseWalker != null) {
				baseWalker.onAutoConfigCompleted(isDefaultSettings,autoConfigSettings);
			}
		}

		public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
			if (baseWalker != null) {
				baseWalker.onAutoConfigError(autoConfigError);
			}
		}

		public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
			if (baseWalker != null) {
				baseWalker.onBatteryLow(batteryStatus);
			}
		}

		public void onNoDeviceDetected() {
			if (baseWalker != null) {
				baseWalker.onNoDeviceDetected();
			}
		}

		public void onDevicePlugged() {
			if (baseWalker != null) {
				baseWalker.onDevicePlugged();
			}
		}

		public void onDeviceUnplugged() {
			if (baseWalker != null) {
				baseWalker.onDeviceUnplugged();
			}
		}

		public void onDeviceHere(boolean isHere) {
			if (baseWalker != null) {
				baseWalker.onDeviceHere(isHere);
			}
		}

		/**
		 * Carries both the error value and its message; with no walker stored, the error is
		 * dropped without any logging, like the other relayed callbacks here.
		 */
		public void onError(EmvSwipeController.Error error, String message) {
			if (baseWalker != null) {
				baseWalker.onError(error,message);
			}
		}

		/**
		 * Relaying power-down does not clear baseWalker, so the same walker keeps receiving later
		 * callbacks until the field is reassigned.
		 */
		public void onPowerDown() {
			if (baseWalker != null) {
				baseWalker.onPowerDown();
			}
		}
	}

	@Override
	public void getDeviceInfo() {
		emvSwipeController.getDeviceInfo();
	}

	/**
	 * Returns as soon as the controller call does; progress, completion and errors, when reported
	 * through the nested listener, reach onAutoConfigProgressUpdate, onAutoConfigCompleted and
	 * onAutoConfigError.
	 */
	public void startConfig() {
		emvSwipeController.startAutoConfig();
	}

	/**
	 * Empty in this class: it neither releases emvSwipeController nor resets baseWalker, so a
	 * subclass that needs teardown must override it.
	 */
	public void destroy() {

	}

	/**
	 * The abstract handlers from here down are the contract the nested listener relays into; a
	 * concrete subclass must implement each one, including overloads it does not expect to
	 * receive, or the language keeps it abstract.
	 */
	public abstract void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode);

	public abstract void onReturnEncryptPinResult(Hashtable<String, String> pinData);

	public abstract void onReturnCAPKList(List<CAPK> capkList);

	public abstract void onReturnCAPKDetail(CAPK capk);

	public abstract void onReturnCAPKLocation(String location);

	public abstract void onReturnUpdateCAPKResult(boolean isSuccess);

	public abstract void onReturnEmvReportList(Hashtable<String, String> emvReportList);

	public abstract void onReturnEmvReport(String report);

	public abstract void onReturnEmvCardBalance(boolean isSuccess, String balance);

	public abstract void onReturnEmvLoadLog(String[] log);

	public abstract void onReturnEmvTransactionLog(String[] log);

	public abstract void onOnlineProcessDataDetected();

	public abstract void onBatchDataDetected();

	public abstract void onReversalDataDetected();

	/**
	 * Overloads the Hashtable-based onReturnEncryptPinResult above; this form takes the encrypted
	 * block and ksn as two separate strings, so an override picks its variant by parameter list.
	 */
	public abstract void onReturnEncryptPinResult(String epb, String ksn);

	public abstract void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

	public abstract void onReturnCancelCheckCardResult(boolean isSuccess);

	/**
	 * Differs from the listener's onReturnEncryptDataResult signature, which takes a boolean and a
	 * Hashtable, so implementing this method does not make a walker receive that listener
	 * callback.
	 */
	public abstract void onReturnEncryptDataResult(String encryptedData, String ksn);

	public abstract void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String ksn);

	public abstract void onReturnDeviceInfo(Hashtable<String, String> infoData);

	@Deprecated
	public abstract void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult);

	/**
	 * Receives the decodeData table the listener passes with the result; an override must match
	 * this parameter list exactly, or it becomes a new overload and leaves this method
	 * unimplemented.
	 */
	public abstract void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> data);

	public abstract void onReturnBatchData(String tlv);

	public abstract void onReturnTransactionLog(String tlv);

	public abstract void onReturnReversalData(String tlv);

	/**
	 * atrLength is given as a separate int, so an implementation should not assume it equals the
	 * length of the atr string.
	 */
	public abstract void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

	public abstract void onReturnPowerOffIccResult(boolean isSuccess);

	public abstract void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

	public abstract void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);

	public abstract void onReturnExchangeApduResult(String apdu);

	public abstract void onReturnBatchExchangeApduResult(Hashtable<Integer, String> data);

	public abstract void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

	public abstract void onReturnEmvCardNumber(String cardNumber);

	public abstract void onReturnPowerOnNfcResult(boolean isSuccess, String response, int responseLength);

	public abstract void onReturnPowerOffNfcResult(boolean isSuccess);

	public abstract void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String data, int dataLength);

	public abstract void onReturnKsn(Hashtable<String, String> ksnTable);

	public abstract void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus);

	public abstract void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String value);

	public abstract void onRequestSelectApplication(ArrayList<String> appList);

	public abstract void onRequestSetAmount();

	public abstract void onRequestPinEntry();

	public abstract void onRequestVerifyID(String tlv);

	public abstract void onRequestCheckServerConnectivity();

	public abstract void onRequestOnlineProcess(String tlv);

	public abstract void onRequestTerminalTime();

	public abstract void onRequestDisplayText(EmvSwipeController.DisplayText displayText);

	public abstract void onRequestClearDisplay();

	public abstract void onRequestReferProcess(String pan);

	public abstract void onRequestAdviceProcess(String tlv);

	public abstract void onRequestFinalConfirm();

	public abstract void onAutoConfigProgressUpdate(double percentage);

	public abstract void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);

	public abstract void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError);

	public abstract void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus);

	public abstract void onNoDeviceDetected();

	public abstract void onDevicePlugged();

	public abstract void onDeviceUnplugged();

	/**
	 * A plain boolean, so both presence and absence arrive through this one handler, unlike the
	 * separate plugged and unplugged handlers above.
	 */
	public abstract void onDeviceHere(boolean isHere);

	public abstract void onUsbConnected();

	public abstract void onUsbDisconnected();

	/**
	 * Named differently from onReturnExchangeApduResult with the same String parameter; the
	 * listener's Vipos callback arrives only here.
	 */
	public abstract void onReturnViposExchangeApduResult(String apdu);

	public abstract void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);

	/**
	 * Implementations receive the message string exactly as the controller produced it; it may be
	 * empty or null, since the listener checks neither argument.
	 */
	public abstract void onError(EmvSwipeController.Error error, String message);

	/**
	 * Called through the listener only while a walker is stored in baseWalker, so an
	 * implementation cannot rely on seeing a power-down that happened before registration.
	 */
	public abstract void onPowerDown();

}
