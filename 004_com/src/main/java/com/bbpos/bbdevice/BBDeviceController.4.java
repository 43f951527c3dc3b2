package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * All controller state is held in static fields, so every instance shares one listener, one
 * connection state and one transaction state. Each notify method logs the event and posts the
 * matching listener call to the main looper. Callers on any thread return at once, and callbacks
 * reach the app on the UI thread in the order they were posted.
 */
public class BBDeviceController {
	public enum ContactlessStatus {
		NOT_READY, IDLE, READY_TO_READ, PROCESSING, CARD_READ_SUCCESS, PROCESSING_ERROR_OR_CARD_NOT_REMOVED
	};
	public enum ContactlessStatusTone {
		SUCCESS, ALERT
	};
	public enum CheckCardMode {
		SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY
	}
	public enum CheckCardResult {
		NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, MANUAL_PAN_ENTRY
	}
	public enum BatteryStatus {
		LOW, CRITICALLY_LOW
	}
	public enum PrintResult {
		SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR
	}
	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED,
		TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE
	}
	public enum PinEntrySource {
		PHONE, KEYPAD
	}
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED
	}
	public enum AccountSelectionResult {SUCCESS, CANCEL, TIMEOUT, INVALID_SELECTION};

	protected static byte currentByte;
	/**
	 * Bound to the main looper rather than the creating thread, so the handler can be built during
	 * class initialisation on any thread and still deliver on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * This must be set before any posted task runs. A null listener throws inside the task on the
	 * main thread, not in the notify call that queued it.
	 */
	protected static BBDeviceControllerListener listener;
	protected static com.bbpos.codec.EmvSwipeController2 emvSwipeController = null;

	private static ResponseHandler audioWorker;
	private static ResponseParser audioDriver;
	private static DataHandler bluetoothController;
	private static Context appContext;
	private static AudioSignalSender audioController;
	protected static TransportLayer channelHolder = null;
	protected static CommLink adapter = null;

	private static ConnectionModeInternal connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;

	private static int errorCount = 0;
	private static boolean detectingAudio = false;

	protected static boolean autoConfigRunning = false;
	/**
	 * Holds -1 until the device sends an application list, then the size of the last list
	 * received.
	 */
	private static int applicationCount = -1;
	private static boolean amountRequested = false;
	private static TransactionType transactionType = null;

	private static boolean maskedPanMode;
	protected static boolean secondaryFlag = false;
	protected static boolean otaEnabled = false;

	protected void notifyEmvCardDataResult(final boolean isSuccess, final String tlv) {
		Logger.debug("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess + ", tlv : " + tlv);
		// With masked-PAN mode off, the raw TLV string goes to onReturnEmvCardDataResult. With it
		// on, the app gets onReturnEmvCardNumber instead and never sees the TLV.
		if (maskedPanMode == false) {
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		} else {
			handler.post(new Runnable() {
				public void run() {
					if (isSuccess == false) {
						listener.onReturnEmvCardNumber(false, "");
					} else {
						// The TLV is decoded inside the posted task, on the main thread, not on
						// the thread that called this method.
						Hashtable<String, String> h = decodeTlv(tlv);
						String maskedPAN = h.get("maskedPAN");
						// A decoded TLV with no maskedPAN entry is reported the same way as a
						// failed read: false with an empty card number.
						if (maskedPAN == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// padding nibbles become X, trailing ones are trimmed
							maskedPAN = maskedPAN.replaceAll("f", "X").replaceAll("F", "X");
							// For example "476173ffffff0010ff" becomes "476173XXXXXX0010XX" and
							// then "476173XXXXXX0010". An X inside the number stays, and only the
							// run at the end is trimmed. A value made only of padding ends as an
							// empty string but is still reported as success.
							while (maskedPAN.endsWith("X")) {
								maskedPAN = maskedPAN.substring(0, maskedPAN.length()-1);
							}
							listener.onReturnEmvCardNumber(true, maskedPAN);
						}
					}
				}
			});
		}
	}

	protected void notifyEmvCardNumber(final boolean isSuccess, final String cardNumber) {
		Logger.debug("[BBDeviceController] [onReturnEmvCardNumber] cardNumber : " + cardNumber);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvCardNumber(isSuccess, cardNumber);
			}
		});
	}

	/**
	 * The list and tables passed to these notify methods are handed to the listener as the same
	 * objects, not copies. A change the caller makes after posting is visible in the callback.
	 */
	protected void notifyCapkList(final List<CAPK> capkList) {
		Logger.debug("[BBDeviceController] [onReturnCAPKList] capkList : " + capkList);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	protected void notifyCapkDetail(final CAPK capk) {
		Logger.debug("[BBDeviceController] [onReturnCAPKDetail] capk : " + capk);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	protected void notifyCapkLocation(final String location) {
		Logger.debug("[BBDeviceController] [onReturnCAPKLocation] location : " + location);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKLocation(location);
			}
		});
	}

	protected void notifyUpdateCapkResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateCAPKResult(isSuccess);
			}
		});
	}

	protected void notifyEmvReportList(final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnEmvReportList] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReportList(data);
			}
		});
	}

	protected void notifyEmvReport(final String tlv) {
		Logger.debug("[BBDeviceController] [onReturnEmvReport] tlv : " + tlv);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReport(tlv);
			}
		});
	}

	protected void notifyMagStripeCardNumber(final CheckCardResult checkCardResult, final String cardNumber) {
		Logger.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult + ", cardNumber : " + cardNumber);
	}

	public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnEncryptPinResult] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEncryptPinResult(isSuccess, data);
			}
		});
	}

	protected void notifyEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEncryptDataResult(isSuccess, data);
			}
		});
	}

	protected void notifyInjectSessionKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnInjectSessionKeyResult(isSuccess, data);
			}
		});
	}

	protected void notifyViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {
		Logger.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : " + data);
	}

	protected void notifyViposExchangeApduResult(final String apdu) {
		Logger.debug("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : " + apdu);
	}

	protected void notifyPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {
		Logger.debug("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
			}
		});
	}

	protected void notifyPowerOffIccResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	protected void notifyApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnApduResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnApduResult(isSuccess, data);
			}
		});
	}

	protected void notifyPrintResult(final PrintResult printResult) {
		Logger.debug("[BBDeviceController] [onReturnPrintResult] printResult : " + printResult);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});
	}

	protected void notifyAmount(final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnAmount] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnAmount(data);
			}
		});
	}

	protected void notifyUpdateAidResult(final Hashtable<String, TerminalSettingStatus> data) {
		Logger.debug("[BBDeviceController] [onReturnUpdateAIDResult] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateAIDResult(data);
			}
		});
	}

	protected void notifyUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {
		Logger.debug("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(isSuccess, data);
			}
		});
	}

	protected void notifyUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {
		Logger.debug("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
			}
		});
	}

	protected void notifyUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {
		Logger.debug("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(isSuccess, data);
			}
		});
	}

	protected void notifyReadAidResult(final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadAIDResult(data);
			}
		});
	}

	protected void notifyReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadGprsSettingsResult(isSuccess, data);
			}
		});
	}

	protected void notifyReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String value) {
		Logger.debug("[BBDeviceController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadTerminalSettingResult(terminalSettingStatus, value);
			}
		});
	}

	protected void notifyReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReadWiFiSettingsResult(isSuccess, data);
			}
		});
	}

	protected void notifyEnableAccountSelectionResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEnableAccountSelectionResult(isSuccess);
			}
		});
	}

	protected void notifyDisableAccountSelectionResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnDisableAccountSelectionResult(isSuccess);
			}
		});
	}

	protected void notifyAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
		Logger.debug("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
			}
		});
	}

	protected void notifyEnableInputAmountResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEnableInputAmountResult(isSuccess);
			}
		});
	}

	protected void notifyDisableInputAmountResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnDisableInputAmountResult(isSuccess);
			}
		});
	}

	protected void notifyPrintDataCancelled() {
		Logger.debug("[BBDeviceController] [onPrintDataCancelled]");
		handler.post(new Runnable() {
			public void run() {
				listener.onPrintDataCancelled();
			}
		});
	}

	protected void notifyPrintDataEnd() {
		Logger.debug("[BBDeviceController] [onPrintDataEnd]");
		handler.post(new Runnable() {
			public void run() {
				listener.onPrintDataEnd();
			}
		});
	}

	protected void notifyKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> errorMessage) {
		Logger.debug("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + errorMessage);
		handler.post(new Runnable() {
			public void run() {
				// Key exchange results reach only listeners that also implement
				// KeyExchange.KeyExchangeListener. For any other listener the result is dropped
				// without notice.
				if (listener instanceof KeyExchange.KeyExchangeListener) {
					((KeyExchange.KeyExchangeListener) listener).onReturnKeyExchangeResult(isSuccess, errorMessage);
				}
			}
		});
	}

	protected void notifyRequestPanConfirm() {
		Logger.debug("[BBDeviceController] [onRequestPanConfirm]");
	}

	protected void notifyPanConfirmResult(boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnPanConfirmResult]");
	}

	protected void notifyInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> errorMessage) {
		Logger.debug("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + errorMessage);
		handler.post(new Runnable() {
			public void run() {
				// Same rule as key exchange: only a KeyExchange.KeyExchangeListener receives the
				// master key result.
				if (listener instanceof KeyExchange.KeyExchangeListener) {
					((KeyExchange.KeyExchangeListener) listener).onReturnInjectMasterKeyResult(isSuccess, errorMessage);
				}
			}
		});
	}

	protected void notifyIntegrityCheckResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		handler.post(new Runnable()
		{
			public void run()
			{
				// The integrity check result is likewise delivered only to a
				// KeyExchange.KeyExchangeListener.
				if (listener instanceof KeyExchange.KeyExchangeListener)
					((KeyExchange.KeyExchangeListener)listener).onReturnIntegrityCheckResult(isSuccess);
			}
		});
	}

	protected void notifyDisableInjectMasterKey(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	protected void notifyRequestSetAmount() {
		Logger.debug("[BBDeviceController] [onRequestSetAmount]");
		// a transaction type set beforehand lets the transaction go on without asking the app
		if (transactionType != null) {
			// This runs on the caller's thread rather than through the handler, and it leaves
			// amountRequested unchanged.
			sendTransaction();
		} else {
			// Set before posting, so the flag is already true when onRequestSetAmount runs on the
			// main thread.
			amountRequested = true;
			handler.post(new Runnable() {
				public void run() {
					listener.onRequestSetAmount();
				}
			});
		}
	}

	protected void notifyRequestSelectApplication(final ArrayList<String> appList) {
		Logger.debug("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
		// Recorded on the calling thread before anything is posted. A null list throws here and no
		// callback is queued.
		applicationCount = appList.size();
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestSelectApplication(appList);
			}
		});
	}

	protected void notifyRequestPinEntry(final PinEntrySource pinEntrySource) {
		Logger.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestPinEntry(pinEntrySource);
			}
		});
	}

	protected void notifyRequestCheckServerConnectivity() {
		Logger.debug("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
		handler.post(new Runnable() {
			public void run() {
				// The connectivity request is answered with true straight away, and the listener
				// is never asked.
				BBDeviceController.this.sendServerConnectivity(true);
			}
		});
	}

	protected void notifyRequestOnlineProcess(final String tlv) {
		Logger.debug("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	protected void notifyRequestTerminalTime() {
		Logger.debug("[BBDeviceController] [onRequestTerminalTime]");
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
	}

	protected void notifyRequestDisplayText(final DisplayText displayText) {
		Logger.debug("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestDisplayText(displayText);
			}
		});
	}

	protected void notifyRequestDisplayAsterisk(final int numofAsterisk) {
		Logger.debug("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestDisplayAsterisk(numofAsterisk);
			}
		});
	}

	protected void notifyRequestDisplayLedIndicator(final ContactlessStatus status) {
		Logger.debug("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestDisplayLEDIndicator(status);
			}
		});
	}

	protected void notifyRequestProduceAudioTone(final ContactlessStatusTone tone) {
		Logger.debug("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestProduceAudioTone(tone);
			}
		});
	}

	protected void notifyRequestClearDisplay() {
		Logger.debug("[BBDeviceController] [onRequestClearDisplay]");
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestClearDisplay();
			}
		});
	}

	protected void notifyRequestReferProcess(final String pan) {
		Logger.debug("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
	}

	protected void notifyRequestAdviceProcess(final String resultTable) {
		Logger.debug("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + resultTable);
	}

	protected void notifyRequestFinalConfirm() {
		Logger.debug("[BBDeviceController] [onRequestFinalConfirm]");
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestFinalConfirm();
			}
		});
	}

	protected void notifyRequestVerifyId(final String tlv) {
		Logger.debug("[BBDeviceController] [onRequestVerifyID] tlv : " + tlv);
	}

	protected void notifyWaitingForCard(final CheckCardMode checkCardMode) {
		Logger.debug("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
		handler.post(new Runnable() {
			public void run() {
				listener.onWaitingForCard(checkCardMode);
			}
		});
	}

	protected void notifyRequestPrintData(final int index, final boolean isReprint) {
		Logger.debug("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestPrintData(index, isReprint);
			}
		});
	}

	protected void notifyBatteryLow(final BatteryStatus batteryStatus) {
		Logger.debug("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
		handler.post(new Runnable() {
			public void run() {
				listener.onBatteryLow(batteryStatus);
			}
		});
	}

	protected void notifyBtv2DeviceNotFound() {
		Logger.debug("[BBDeviceController] [onBTv2DeviceNotFound]");
	}

	protected void notifyNoAudioDeviceDetected() {
		Logger.debug("[BBDeviceController] [onNoAudioDeviceDetected]");
		handler.post(new Runnable() {
			public void run() {
				listener.onNoAudioDeviceDetected();
			}
		});
	}

	protected void notifyDeviceHere(final boolean isHere) {
		Logger.debug("[BBDeviceController] [onDeviceHere]");
		handler.post(new Runnable() {
			public void run() {
				listener.onDeviceHere(isHere);
			}
		});
	}

	protected void notifyAudioDevicePlugged() {
		Logger.debug("[BBDeviceController] [onAudioDevicePlugged]");
		handler.post(new Runnable() {
			public void run() {
				listener.onAudioDevicePlugged();
			}
		});
	}

	protected void notifyAudioDeviceUnplugged() {
		Logger.debug("[BBDeviceController] [onAudioDeviceUnplugged]");
		handler.post(new Runnable() {
			public void run() {
				listener.onAudioDeviceUnplugged();
			}
		});
	}

	protected void notifySessionInitialized() {
		Logger.debug("[BBDeviceController] [onSessionInitialized]");
		handler.post(new Runnable() {
			public void run() {
				listener.onSessionInitialized();
			}
		});
	}

	protected void notifySessionError(final SessionError sessionError, final String errorMessage) {
		Logger.debug("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
		// The OTA controller is told only when OTA is enabled and the error is one of the four
		// listed values. Each forward is queued before the listener call below, so on the main
		// thread it runs first.
		if(otaEnabled) {
			if(sessionError == SessionError.SESSION_NOT_INITIALIZED) {
				handler.post(new Runnable() {
					public void run() {
						try {
							// Any Throwable from getInstance or internalFunction1 is caught and
							// dropped, so a failure on the OTA side cannot stop the listener call
							// queued after it.
							BBDeviceOTAController bbDeviceOTAController = BBDeviceOTAController.getInstance(null, null);
							bbDeviceOTAController.internalFunction1(true, "Session not initialized");
						} catch (Throwable t) {
						}
					}
				});
			} else if(sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
				handler.post(new Runnable() {
					public void run() {
						try {
							BBDeviceOTAController bbDeviceOTAController = BBDeviceOTAController.getInstance(null, null);
							bbDeviceOTAController.internalFunction1(true, "Fimware not supported");
						} catch (Throwable t) {
						}
					}
				});
			} else if(sessionError == SessionError.INVALID_SESSION) {
				handler.post(new Runnable() {
					public void run() {
						try {
							BBDeviceOTAController bbDeviceOTAController = BBDeviceOTAController.getInstance(null, null);
							bbDeviceOTAController.internalFunction1(true, "Invalid session");
						} catch (Throwable t) {
						}
					}
				});
			} else if(sessionError == SessionError.INVALID_VENDOR_TOKEN) {
				handler.post(new Runnable() {
					public void run() {
						try {
							BBDeviceOTAController bbDeviceOTAController = BBDeviceOTAController.getInstance(null, null);
							bbDeviceOTAController.internalFunction1(true, "Invalid Vendor Token");
						} catch (Throwable t) {
						}
					}
				});
			}
		}
		// The listener is told of every session error, whether or not the OTA branch ran.
		handler.post(new Runnable() {
			public void run() {
				listener.onSessionError(sessionError, errorMessage);
			}
		});
	}
}
