package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.codec.EmvSwipeController2;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class is the controller for communicating with a BBDevice.
 */
public class BBDeviceController {

	/**
	 * Card entry modes the device waits for
	 */
	public enum CheckCardMode {
		/** swipe or insert */
		SWIPE_OR_INSERT,

		/** swipe */
		SWIPE,

		/** insert */
		INSERT,

		/** tap */
		TAP,

		/** swipe or tap */
		SWIPE_OR_TAP,

		/** insert or tap */
		INSERT_OR_TAP,

		/** swipe or insert or tap */
		SWIPE_OR_INSERT_OR_TAP,

		/** MANUAL_PAN_ENTRY */
		MANUAL_PAN_ENTRY,
	}

	public enum CheckCardResult {
		/** no card detected */
		NO_CARD,

		/** insert card */
		INSERTED_CARD,

		/** not EMV card */
		NOT_ICC,

		/** bad swipe */
		BAD_SWIPE,

		/** MSR card */
		MSR,

		/** mag head fail */
		MAG_HEAD_FAIL,

		/** use EMV card */
		USE_ICC_CARD,

		/** tap card detected */
		TAP_CARD_DETECTED,

		/** manual pan entry */
		MANUAL_PAN_ENTRY,
	}

	public enum TransactionResult {
		/** transaction approved */
		APPROVED,

		/** transaction terminated */
		TERMINATED,

		/** transaction declined */
		DECLINED,

		/** canceled or timeout */
		CANCELED_OR_TIMEOUT,

		/** CAPK failed */
		CAPK_FAIL,

		/** not ICC */
		NOT_ICC,

		/** unable to select application */
		SELECT_APP_FAIL,

		/** device error */
		DEVICE_ERROR,

		/** application blocked */
		APPLICATION_BLOCKED,

		/** inserted card removed */
		ICC_CARD_REMOVED,

		/** card blocked */
		CARD_BLOCKED,

		/** card no supported */
		CARD_NOT_SUPPORTED,

		/** condition not satisfied */
		CONDITION_NOT_SATISFIED,

		/** invalid ICC data*/
		INVALID_ICC_DATA,

		/** missing mandatory data */
		MISSING_MANDATORY_DATA,

		/** no EMV applications */
		NO_EMV_APPS,

		/** card scheme not matching */
		CARD_SCHEME_NOT_MATCHED,

		/** CANCELED */
		CANCELED,

		/** timeout */
		TIMEOUT,
	}

	public enum BatteryStatus {
		/** low battery */
		LOW,

		/** critically low battery */
		CRITICALLY_LOW,
	}

	public enum PinEntryResult {
		/** PIN entered */
		ENTERED,

		/** bypass */
		BYPASS,

		/** canceled */
		CANCEL,

		/** timeout */
		TIMEOUT,

		/** PIN entered; PIN length is below min length or above max length */
		WRONG_PIN_LENGTH,

		/** incorrect PIN */
		INCORRECT_PIN,
	}

	public enum PhoneEntryResult {
		/** phone number entered */
		ENTERED,

		/** timeout */
		TIMEOUT,

		/** canceled */
		CANCEL,

		/** wrong phone number length */
		WRONG_LENGTH,

		/** bypass */
		BYPASS
	}

	public enum PrintResult {
		/** success */
		SUCCESS,

		/** no paper or cover opened */
		NO_PAPER_OR_COVER_OPENED,

		/** wrong printer command */
		WRONG_PRINTER_COMMAND,

		/** printer is too hot */
		OVERHEAT,

		/** printer error */
		PRINTER_ERROR,
	}

	public enum TerminalSettingStatus {
		/** success */
		SUCCESS,

		/** tag not found */
		TAG_NOT_FOUND,

		/** length incorrect */
		LENGTH_INCORRECT,

		/** TLV incorrect */
		TLV_INCORRECT,

		/** device's bootloader doesn't support this funciton*/
		BOOTLOADER_NOT_SUPPORT,

		/** tag not allowed to access */
		TAG_NOT_ALLOWED_TO_ACCESS,

		/** user defined data not enabled */
		USER_DEFINED_DATA_NOT_ENALBLED,

		/** tag not written correctly */
		TAG_NOT_WRITTEN_CORRECTLY,

		/** invalid value */
		INVALID_VALUE,
	}

	/**
	 * NONE is the state restored after a disconnect.
	 */
	protected enum ConnectionModeInternal {
		/** no mode selected */
		NONE,

		/** audio */
		AUDIO,

		/** Bluetooth (V2) */
		BLUETOOTH_2,

		/** Bluetooth LE (V4) */
		BLUETOOTH_4,

		/** Serial Port */
		SERIAL,

		/** USB */
		USB,
	}

	public enum AudioAutoConfigError {
		/** phone not supported */
		PHONE_NOT_SUPPORTED,

		/** auto config interrupted */
		INTERRUPTED,
	}

	public enum PinEntrySource {
		/** PIN entered from phone's screen */
		PHONE,

		/** PIN entered from terminal's screen */
		KEYPAD,
	}

	public enum SessionError {
		/** firmware not support session feature */
		FIRMWARE_NOT_SUPPORTED,

		/** invalid session */
		INVALID_SESSION,

		/** invalid vendor token */
		INVALID_VENDOR_TOKEN,
		
		/** session not initialized */
		SESSION_NOT_INITIALIZED
	}

	public enum NfcDetectCardResult {
		/** To detect NFC card */
		WAITING_FOR_CARD,

		/** NFC card detected */
		CARD_DETECTED,

		/** The host waits for the card to be removed */
		WAITING_CARD_REMOVAL,

		/** NFC card removed */
		CARD_REMOVED,

		/** timeout */
		TIMEOUT,

		/** card not supported */
		CARD_NOT_SUPPORTED,

		/** multiple card detected */
		MULTIPLE_CARD_DETECTED,
	}

	public enum ContactlessStatus {
	    NOT_READY,
	    IDLE,
	    READY_TO_READ,
	    PROCESSING,
	    CARD_READ_SUCCESS,
	    PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
    }

    public enum ContactlessStatusTone {
        SUCCESS,
        ALERT,
    }

	public enum AccountSelectionResult {
		SUCCESS,

	    CANCEL,

		TIMEOUT,

		INVALID_SELECTION,
    }

	public enum VASResult {
		SUCCESS,

	    VAS_DATA_NOT_FOUND,

		VAS_DATA_NOT_ACTIVATED,

		USER_INTERVENTION_REQUIRED,

		INCORRECT_COMMAND_DATA,

		UNSUPPORTED_APP_VERSION,

		NON_VAS_CARD_DETECTED,
    }

	/**
	 * Static state shared by every controller object in the process.
	 */
	private static Context appContext = null;
	/**
	 * Bound to the main looper at class load, so posted work runs on the main thread whatever
	 * thread posts it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	protected static BBDeviceController instance = null;
	private static DataHandler bluetoothController = null;
	protected static CalibrationListener bleDriver = null;
	protected static EmvSwipeController2 audioChannel = null;
	protected static boolean bbdevice001Active = false;
	private static ConnectionModeInternal connectionMode;
	private static int errorCount = 0;
	private static boolean detectingAudio = false;

	private static final String TAG = BBDeviceController.class.getName();

	/**
	 * Callbacks through which the controller reports device events and results, and requests input
	 * such as amount, PIN or application selection. Every method must be implemented.
	 */
	public interface BBDeviceControllerListener {
		public void onWaitingForCard(CheckCardMode checkCardMode);

		public void onWaitingReprintOrPrintNext();

		public void onBTReturnScanResults(List<BluetoothDevice> deviceList);

		public void onBTScanTimeout();

		public void onBTScanStopped();

		public void onBTConnected(BluetoothDevice bluetoothDevice);

		public void onBTDisconnected();

		public void onUsbConnected();

		public void onUsbDisconnected();

		public void onSerialConnected();

		public void onSerialDisconnected();

		public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		public void onReturnCancelCheckCardResult(boolean isSuccess);

		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		public void onReturnTransactionResult(TransactionResult transactionResult);

		public void onReturnBatchData(String tlv);

		public void onReturnReversalData(String tlvReversalDataFromVPOS);

		public void onReturnAmountConfirmResult(boolean isSuccess);

		public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> ksnAndEncryptedPIN);

		public void onReturnPrintResult(PrintResult printResult);

		public void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int ksnAndEncryptedPIN);

		public void onReturnAmount(Hashtable<String, String> result);

		public void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> resultHashtable);

		public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> resultHashtable);

		public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus resultHashtable);

		public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> resultHashtable);

		public void onReturnReadAIDResult(Hashtable<String, Object> resultHashtable);

		public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> resultHashtable);

		public void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String result);

		public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> resultHashtable);

		public void onReturnEnableAccountSelectionResult(boolean isSuccess);

		public void onReturnEnableInputAmountResult(boolean isSuccess);

		public void onReturnCAPKList(List<CAPK> capkList);

		public void onReturnCAPKDetail(CAPK certificationAuthorityPublicKey);

		public void onReturnCAPKLocation(String tlv);

		public void onReturnUpdateCAPKResult(boolean isSuccess);

		public void onReturnEmvReportList(Hashtable<String, String> reportList);

		public void onReturnEmvReport(String tlvReport);

		public void onReturnDisableAccountSelectionResult(boolean isSuccess);

		public void onReturnDisableInputAmountResult(boolean isSuccess);

		public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phone);

		public void onReturnEmvCardDataResult(boolean isSuccess, String result);

		public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

		public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result);

		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result);

		public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> result);

		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		public void onReturnPowerOffIccResult(boolean isSuccess);

		public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult);

		public void onRequestSelectApplication(ArrayList<String> applicationList);

		public void onRequestSetAmount();

		public void onRequestPinEntry(PinEntrySource pinEntrySource);

		public void onRequestOnlineProcess(String tlvOnlineRequest);

		public void onRequestTerminalTime();

		public void onRequestDisplayText(DisplayText displayText);

		public void onRequestDisplayAsterisk(int asterisk);

		public void onRequestDisplayLEDIndicator(ContactlessStatus status);

        public void onRequestProduceAudioTone(ContactlessStatusTone statusTone);

		public void onRequestClearDisplay();

		public void onRequestFinalConfirm();

		public void onRequestPrintData(int index, boolean isUserInterfaceRequired);

		public void onPrintDataCancelled();

		public void onPrintDataEnd();

		public void onBatteryLow(BatteryStatus batteryStatus);

		public void onAudioDevicePlugged();

		public void onAudioDeviceUnplugged();

		public void onError(Error errorState, String errorMessage);

		public void onSessionInitialized();

		public void onSessionError(SessionError sessionError, String errorMessage);

		public void onAudioAutoConfigProgressUpdate(double percentage);

		public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String mode);

		public void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError);

		public void onNoAudioDeviceDetected();

		public void onDeviceHere(boolean isDeviceHere);

		public void onPowerDown();

		public void onPowerButtonPressed();

		public void onDeviceReset();

		public void onEnterStandbyMode();
		
		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> dataExchangeResult);

		public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> nfcDetectCardInfo);
		
		public void onReturnControlLEDResult(boolean isSuccess, String str);
		
		public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> vasFlags);

		public void onRequestStartEmv();

		/**
		 * Barcode reader is connected
		 */
		public void onBarcodeReaderConnected();

		/**
		 * Barcode reader is disconnected
		 */
		public void onBarcodeReaderDisconnected();

		/**
		 * Barcode is returned by barcode reader.
		 */
		public void onReturnBarcode(String result);
	}

	private class HeadsetPlugReceiver extends BroadcastReceiver {

		private boolean micConnected;
		BBDeviceController loggingController;
		private BBDeviceController controller;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only headset plug broadcasts are handled; any other action is ignored.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				// A plug counts only when both "state" and "microphone" are nonzero. A missing
				// extra reads as 0, so a headset without a microphone is treated as unplugged and
				// the music stream is muted.
				micConnected = (state!=0 && microphone!=0);

				final int deviceVolumeOffset;
				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (micConnected) {
					controller.notifyAudioDevicePlugged();
					// Per-model amount subtracted from the maximum music volume
					int volumeOffset = 0;
					// The first matching branch wins, and model names match exactly apart from
					// case. "HTC One_M8" therefore skips the "HTC One" branch and gets 1. A
					// motorola-made "milestone" gets 2, because the model list is checked before
					// the manufacturer.
					if (Build.MODEL.equalsIgnoreCase("HTC One")) {
						volumeOffset = 4;
					} else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
						volumeOffset = 3;
					} else if (Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("mb860")
							|| Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2")
							|| Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110")
							|| Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-I8250")
							|| Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("ME525+")) {
						volumeOffset = 2;
					} else if (Build.MANUFACTURER.equalsIgnoreCase("motorola")
							|| Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
							|| Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("U9500")
							|| Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("MT870")
							|| Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500")
							|| Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-S7568")
							|| Build.MODEL.equalsIgnoreCase("ZTE N881E") || Build.MODEL.equalsIgnoreCase("XT1058")
							|| Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
						volumeOffset = 1;
					}
					// Copied into a final local so the anonymous Runnables below can capture it.
					deviceVolumeOffset = volumeOffset;
					// GT-I8250 also appears in the offset-2 list above, so its target is the
					// maximum minus 2.
					if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
						// Posted to the main looper, so this runs after onReceive returns, and its
						// 50 ms sleep then holds the main thread.
						mainHandler.post(new Runnable() {
							public void run() {
								try {
									// An interrupted sleep only prints the stack trace; the volume
									// is still set.
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Example: a maximum of 15 with offset 2 sets 13; offset 0 sets
								// the full maximum.
								int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset;
								// Flags 0 means no volume panel and no feedback sound.
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + " (2)");
							}
						});
					} else if (Build.MODEL.equalsIgnoreCase("SPH-D600")
							|| Build.MODEL.equalsIgnoreCase("SPH-M830")
							|| Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						// These models wait 300 ms on a separate thread, so onReceive returns at
						// once and the volume is set later off the main thread.
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(2)");
							}
						}).start();
					} else {
						// All other models wait 50 ms inline, holding the receiving thread before
						// the volume is set.
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
						loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)");
					}
				} else {
					controller.notifyAudioDeviceUnplugged();
					// Unplugging on these models uses the same 300 ms delayed background change.
					if (Build.MODEL.equalsIgnoreCase("SPH-D600")
							|| Build.MODEL.equalsIgnoreCase("SPH-M830")
							|| Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
								loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
							}
						}).start();
					} else {
						// For other models, unplugging mutes the music stream at once.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						loggingController.ignoreMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
					}
				}
			}
		}

		private boolean isMicConnected() {
			return micConnected;
		}

	}

	@Deprecated
	private void disconnectBluetoothLe() {
		// Only BLUETOOTH_4 mode is disconnected here. Every other mode reports an error and leaves
		// connectionMode unchanged.
		if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			// Bluetooth LE needs API 18 and the hardware feature. Without either,
			// BTV4_NOT_SUPPORTED is reported and the mode stays BLUETOOTH_4.
			if (Build.VERSION.SDK_INT>=18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// bleDriver is used only while bbdevice001Active is set; its scan is stopped
				// before it disconnects.
				if (bbdevice001Active) {
					bleDriver.stopScanInternal();
					bleDriver.disconnect();
				}
				bluetoothController.disconnect();
				// The mode returns to NONE only after both disconnect calls.
				setConnectionMode(ConnectionModeInternal.NONE);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode==ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode==ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
		} else if (connectionMode==ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
		} else {
			// Reached for NONE and for the initial null connectionMode, since the static field has
			// no initializer.
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
		}
	}

	/**
	 * Set the audio-device plugged detecting function to be enabled or
	 * disabled.
	 *
	 * @param detectDeviceChange
	 *            if
	 *            <ul>
	 *            <li>true - the audio-device plugged detecting function will be enabled.</li>
	 *            <li>false - the audio-device plugged detecting function will be disabled.</li>
	 *            </ul>
	 */
	public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
		Logger.log("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
		// audioChannel is static, so this setting applies to every controller object.
		audioChannel.setDetectDeviceChange(detectDeviceChange);
	}

	/**
	 * Get the audio-device plugged detecting function is enabled or disabled or
	 * not.
	 *
	 * @return
	 *         <ul>
	 *         <li>true - the audio-device plugged detecting function is
	 *         enabled.</li>
	 *         <li>false - the audio-device plugged detecting function is
	 *         disabled.</li>
	 *         </ul>
	 */
	public boolean getDetectAudioDevicePlugged() {
		// Reads the same static audioChannel that setDetectAudioDevicePlugged writes.
		boolean result = audioChannel.isDetectDeviceChange();
		Logger.log("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
		return result;
	}

	/**
	 * Helper function for decoding the hexadecimal TLV string into a hashtable
	 * for viewing its content.
	 *
	 * @param tlv
	 *            the hexadecimal TLV string (without spaces and new lines)
	 * @return a hashtable representing the content of the TLV string: (T,
	 *         [L][V])
	 */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		Logger.log("[BBDeviceController] [decodeTlv] tlv : " + tlv);
		return TlvParser.decode(tlv);
	}

	/**
	 * Helper function for encoding hashtable entries to hexadecimal TLV string.
	 *
	 * @param data
	 *            hashtable data for TLV encoding: (T, [L][V])
	 * @return a hexadecimal TLV string (without spaces and new lines)
	 */
	public static String encodeTlv(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [encodeTlv] data : " + data);
		return CalibrationListener.encodeTlv(data);
	}

	/**
	 * Enable or disable debug log output
	 *
	 * @param isEnabled
	 *            disable or enable the debug log output
	 */
	public static void setDebugLogEnabled(boolean isEnabled) {
		Logger.log("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
		// Passes the static instance, which is null until it is assigned.
		Logger.setEnabled(isEnabled, instance);
	}

	/**
	 * Get the flag indicating whether debug log output is enabled or not
	 *
	 * @return
	 *         <ul>
	 *         <li>true - the debug log output is enabled</li>
	 *         <li>false - the debug log output is disabled</li>
	 *         </ul>
	 */
	public static boolean isDebugLogEnabled() {
		boolean result = Logger.isEnabled();
		Logger.log("[BBDeviceController] [isDebugLogEnabled] result : " + result);
		return result;
	}


	protected boolean hasLocationPermission() {
		// Below API 23 no runtime check is made and this returns true.
		if (Build.VERSION.SDK_INT >= 23) {
			// Returns false only when both are denied; either coarse or fine location is enough. 0
			// is PackageManager.PERMISSION_GRANTED.
			if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0 && ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
				return false;
			}
		}
		return true;
	}

    /**
     * Whether both the Bluetooth and Bluetooth admin permissions are granted.
	 */
    protected boolean hasBluetoothPermission() {
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; either one alone returns false.
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.BLUETOOTH) == 0 && ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.BLUETOOTH_ADMIN) == 0) {
           return true;
        }
        return false;
    }

    /**
     * Whether the record audio permission is granted.
     */
    protected boolean hasRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Whether the BBPOS permission is granted; always true before API 21.
     */
    protected boolean hasBbposPermission() {
        // Below Lollipop (API 21) the custom permission is not checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        // The custom permission is checked by its literal name.
        if (ContextCompat.checkSelfPermission(appContext,
                "android.permission.BBPOS") == 0) {
            return true;
        }
        return false;
    }
}
