/*
 * Runs one card transaction on the terminal's EMV kernel and PIN hardware and reports each step to
 * D70POSService. startTransaction builds a configuration Bundle and hands it, with
 * EmvCoreListener, to POIEmvCoreManager; the kernel then calls back for card type, application
 * choice, PIN, online authorisation and the final result. PIN entry runs on a worker thread
 * through POIHsmManage, whose events reach HsmEventListener and end in onPinBlockResult or
 * onPinError, both answering the kernel through onSetPinResponse. Several callbacks block their
 * thread, polling every 20 ms, until the service changes its trade state or setOnlineResult
 * replaces WAITING. Per-transaction state (tradeType, resultFields, encrypted tracks, pinBlock,
 * pinKsn) is shared by these callbacks and read by the TLV builders.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.TradeUiHelper;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.utils.LogDumper;
import com.gardazo.xpos.utils.TagEntry;
import com.gardazo.xpos.utils.TlvUtil;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.bean.EmvCard;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvParser;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTree;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvValue;
import com.pos.sdk.emvcore.IPosEmvCoreListener;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedRsaPinKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class EMVCoreManager {

    /**
     * Receives every UI and result notification; it is also polled for trade state and read for
     * the format id that picks between the "0000" and other output layouts.
     */
    private D70POSService service;

    private POIEmvCoreManager emvCoreManager;
    private EmvCoreListener emvCoreListener;

    private POIHsmManage hsmManage;
    private HsmEventListener hsmListener;
    /**
     * Algorithm number handed to PedGetPinBlock; requestPinBlock overwrites it on every call, 2
     * for format "0000" and 1 otherwise, so the initial value is never used for a request.
     */
    private int pinAlgorithm = 2;
    private int keyIndex;
    /**
     * pinCard, pinEncrypt, pinBypass and pinCounter are filled from the kernel's PIN request
     * Bundle only when the matching key is present, so a key missing from one request keeps the
     * value from an earlier one.
     */
    private String pinCard;
    private boolean pinEncrypt;
    private int pinCounter;
    private boolean pinBypass;
    /**
     * Passed unchanged as the allowed-length list to every HSM PIN call (plain verify, cipher
     * verify and pin block).
     */
    private String pinTypes = "0,4,5,6,7,8,9,10,11,12";
    /**
     * PIN entry timeout in milliseconds (30 000), passed to all three HSM PIN calls.
     */
    private int pinTimeout = 30 * 1000;
    /**
     * Maximum PIN length for offline verification; onEmvProcess sets it to 10 for trade types 4
     * and 2 and to 0 for type 1, and a value of 0 makes a bypass error in HsmEventListener.onError
     * report result 1 rather than an empty PIN block.
     */
    private int pinLength = 10;
    /**
     * True for the two offline-verify PIN types and false for the online pin block; it is
     * forwarded to the service with notifySetPin.
     */
    private boolean pinRequested;

    /**
     * RSA key material and card random for offline cipher PIN verification, copied into a
     * PedRsaPinKey by verifyCipherPin.
     */
    private byte[] pinCardRandom;
    private byte[] pinModule;
    private byte[] pinExponent;

    /**
     * Authorisation outcome of the online step; type is the number sent back to the kernel as
     * outAuthRespCode.
     */
    protected enum OnlineResult {
        APPROVE(0, "Approve"),

        FAIL(1, "Fail"),

        DENIAL(2, "Denial"),

        REFER_TO_CARD_ISSUER(3, "Refer To Card Issuer"),

        WAITING(0, "WAITING");

        private final int type;
        private final String name;

        OnlineResult(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * Written by setOnlineResult from the service's thread while onRequestOnlineProcess polls it;
     * that loop runs only while the value is WAITING.
     */
    protected OnlineResult onlineResult = OnlineResult.APPROVE;

    /**
     * Card interface number from the latest onEmvProcess; 2 and 4 take the NFC_ONLINE and MCR
     * result paths, and 1 is reported as ICC at card detection.
     */
    private int tradeType;
    /**
     * Hex pin block and KSN from the last onPinBlockResult; reset to null in startTransaction so a
     * transaction without online PIN adds no PIN data to buildIccData or buildEncryptedTrackData.
     */
    private String pinBlock;
    private String pinKsn;

	public Context context;
	private TradeUiHelper cardUiHelper;
	/**
	 * Fields gathered for the service during one transaction; a new table is created in every
	 * onEmvProcess, so each callback that writes to it needs onEmvProcess to have run first.
	 */
	Hashtable<String, String> resultFields;
	/**
	 * One shared table that buildIccData fills for non-"0000" formats and buildTlvFields returns
	 * as is; values not rewritten stay from the previous transaction.
	 */
	private Hashtable<String, String> fallbackFields = new Hashtable<>();

	/**
	 * Tags copied from the kernel data by buildTagData, in this order; a tag the card did not
	 * supply is skipped.
	 */
	private String[] tagList = new String[]{"5F20","9F16","9F4E","8E","5F25","4F","9F07","9F0D","9F0E","9F0F","9F39","9B",
			"5F28","9F4C","50","9F06","9F21","9F12","9F11","5F24","9A","9F02","9F03","9F34","5F30"};

    private String[] formatTagList = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "00", "0D", "0E", "0F"};

	/**
	 * Hex-character lengths of the track data, written by readTrackLengths and copied into
	 * fallbackFields; startTransaction resets them to empty strings.
	 */
	String track1Length = "";
	String track2Length = "";
	String track3Length = "";

    /**
     * Hex strings of the encrypted tracks from the online Bundle's encryptData; buildIccData and
     * fallbackFields read them, so they must be set before the online TLV is built.
     */
    String encTrack1 = "";
    String encTrack2 = "";
    String encTrack3 = "";

    /**
     * A null service leaves the field unset; the UI helper is initialised before the kernel is
     * obtained so it is ready when the first callback arrives.
     */
    protected EMVCoreManager(D70POSService service, Context mContext) {
        if (service != null) {
            this.service = service;
        }
		this.context = mContext;
		cardUiHelper = TradeUiHelper.getInstance(mContext);
		cardUiHelper.init();

        emvCoreManager = POIEmvCoreManager.getDefault();
        emvCoreListener = new EmvCoreListener();
	}

	/**
	 * Asks the kernel for the listed tags and returns its raw TLV bytes.
	 */
	protected byte[] getKernel(String[] tag) {
	    return emvCoreManager.getKernel(tag);
	}

    protected OnlineResult getOnlineResult() {
	    return onlineResult;
	}

	protected void setOnlineResult(OnlineResult onlineResult) {
	    this.onlineResult = onlineResult;
	}

    /**
     * keyIndex is stored first because the three encryption Bundles built below read it for their
     * key indexes; the track and PIN fields are cleared so no data from the last card leaks into
     * this one.
     */
    protected void startTransaction(int keyIndex, long transAmount, long transAmountOther, int tradeType, String checkCardMode, int checkCardTimeout) {
	    this.keyIndex = keyIndex;
        track1Length = "";
        track2Length = "";
        track3Length = "";
        encTrack1 = "";
        encTrack2 = "";
        encTrack3 = "";
        this.pinBlock = null;
        this.pinKsn = null;
        Bundle config = new Bundle();
        config.putInt("transType", tradeType);
        config.putLong("transAmount", transAmount);
        config.putLong("transAmountOther", transAmountOther);
        config.putInt("transTimeout", checkCardTimeout);
        config.putBoolean("useUSAVisa", false);
        config.putBoolean("log", true);
        config.putBoolean("useSelectAfterFilter", false);
        config.putBoolean("useSpecialAIDSelection", false);
        config.putBoolean("useCardReadSuccess", true);
        config.putBoolean("useSelectKernel", true);
        config.putBoolean("useDelayPIN", false);
        config.putBoolean("transFallback", true);
        config.putBoolean("useEncryptMagstripeConfigure", true);
        config.putBoolean("useGardazoEncryptMagstripeConfigure", true);
        // A positive delayCheckingCardTime turns on the kernel's special contact and magstripe
        // handling with that time; otherwise both flags are false and no time is sent.
        if (service.delayCheckingCardTime > 0) {
            config.putBoolean("specialContact", true);
            config.putBoolean("specialMagstripe", true);
            config.putInt("specialContactTime", service.delayCheckingCardTime);
            config.putInt("specialMagstripeTime", service.delayCheckingCardTime);
        } else {
            config.putBoolean("specialContact", false);
            config.putBoolean("specialMagstripe", false);
        }
        // The same card trade mode code is sent as both transMode and openEncrypt.
        int openEncrypt = service.getCardTradeModeCode();
        config.putBundle("encryptContact", buildContactEncryptBundle());
        config.putBundle("encryptContactless", buildContactlessEncryptBundle());
        config.putBundle("encryptMagstripe", buildMagstripeEncryptBundle());
        config.putInt("transMode", openEncrypt);
        config.putInt("openEncrypt", openEncrypt);
		config.putBoolean("useFilter", true);
		config.putBoolean("pinBypass", true);
        // From here on the kernel drives the flow through emvCoreListener; the UI helper is then
        // put into waiting and the service told that the user is expected to present a card.
        emvCoreManager.startTransaction(config, emvCoreListener);
		cardUiHelper.setWaiting(true);
		Tip.i("start waiting");
		service.onRequestWaitingUser();
	}

    /**
     * For format "0000" returns a fresh table holding only the given TLV; for every other format
     * it ignores the argument and returns the shared fallbackFields filled by the last
     * buildIccData.
     */
    protected Hashtable<String, String> buildTlvFields(String tlv) {
		if ("0000".equals(service.getFormatId())) {
			Hashtable<String, String> fields = new Hashtable<>();
			fields.put("tlv", tlv);
			return fields;
		}
		return fallbackFields;
	}

    /**
     * Receives PIN pad events from POIHsmManage; every final outcome unregisters this listener and
     * answers the kernel through onPinBlockResult or onPinError.
     */
    private class HsmEventListener implements POIHsmManage.EventListener {

        @Override
        public void onInfo(POIHsmManage poiHsmManage, int i, int i1) {
            Tip.i("pin event info = " + i + i1);
        }

        /**
         * Each listed error code ends PIN entry with a kernel response; any other code reports
         * result 1, so the kernel always gets an answer to its PIN request.
         */
        @Override
        public void onError(POIHsmManage poiHsmManage, int i, int i1) {
            Tip.i("pin onerror = "+i1);
            switch (i1) {
                case 65235:
                    Tip.i("The terminal did not write the PIN key. Please check.");
                    onPinError(4, 0);
                    hsmManage.unregisterListener(hsmListener);
                    break;
                case 65532:
                    Tip.i("The terminal triggers a security check.");
                    onPinError(4, 0);
                    hsmManage.unregisterListener(hsmListener);
                    break;
                case 65533:
                case 65535:
                    Tip.i("pin onerror here= ");
                    onPinError(4, 0);
                    hsmManage.unregisterListener(hsmListener);
                    break;
                // When the kernel allowed bypass, a nonzero pinLength turns this code into a
                // successful PIN response with an empty block, while pinLength 0 reports result 1;
                // without bypass it reports result 3 with zero retries.
                case 65231:
                    if (pinBypass) {
                        if (pinLength == 0) {
                            onPinError(1, 0);
                        } else {
                            onPinBlockResult(Util.parseHex(""), null);
                        }
                    } else {
                        onPinError(3, 0);
                    }

                    hsmManage.unregisterListener(hsmListener);
                    break;
                default:
                    onPinError(1, 0);
                    hsmManage.unregisterListener(hsmListener);
            }
        }

        /**
         * Builds the key codes of the shown PIN pad, blocks until the service leaves WAITING, then
         * applies the service's key layout if it returned one.
         */
        @Override
        public void onKeyboardShow(POIHsmManage poiHsmManage, byte[] bytes, int i) {
            List<String> pinPadIndices = new ArrayList<>();
            String intKey;
            if (bytes.length > 0) {
                Tip.i("show keys = " + Util.byteArray2Hex(bytes));
                // Each byte is taken relative to '0': bytes at or above it become "0" plus the
                // offset, so '7' gives "07"; three fixed negative offsets map to "0D", "0F" and
                // "0E"; any other byte is dropped.
                for (byte aByte : bytes) {
                    intKey = String.valueOf(aByte - '0');
                    if (Integer.valueOf(intKey) >= 0) {
                        pinPadIndices.add("0" + intKey);
                    } else if ("-21".equals(intKey)) {
                        pinPadIndices.add("0D");
                    } else if ("-35".equals(intKey)) {
                        pinPadIndices.add("0F");
                    } else if ("-40".equals(intKey)) {
                        pinPadIndices.add("0E");
                    }
                }
            }
			// WAITING must be set before notifyPinResult so a fast service reply is not lost; this
			// callback thread sleeps in 20 ms steps until the service changes the state.
			service.setTradeState(D70POSService.EmvTradeState.WAITING);
			service.notifyPinResult(pinPadIndices,pinCounter);
			while (service.getTradeState()==D70POSService.EmvTradeState.WAITING)
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			byte[] pinLayout;
			// A null layout leaves the pad as the HSM placed it.
			if ((pinLayout = service.getPinMapData()) != null) {
                hsmManage.PedSetKeyLayout(pinLayout, 0);
            }
        }

        @Override
        public void onKeyboardInput(POIHsmManage poiHsmManage, int i) {
            Tip.i("onKeyboardInput ==" + i);
            if (i<0x0D) {
				service.notifyPinInputResult(i);
            }
        }

        /**
         * bytes[0] is the pin block length, followed by that many block bytes, then a KSN length
         * byte and the KSN. For bytes = [8, b1..b8, 10, k1..k10], the block is b1..b8 and the KSN
         * length is read at index 9, with the KSN from index 10. A leading 0 does nothing and
         * leaves the listener registered.
         */
        @Override
        public void onPedPinBlockRet(POIHsmManage poiHsmManage, int i, byte[] bytes) {
            Tip.i("onPedPinBlockRet ==");
            int pinBlockLen;
            if ((pinBlockLen = bytes[0]) != 0) {
                byte[] pinBlock = new byte[pinBlockLen];
                System.arraycopy(bytes, 1, pinBlock, 0, pinBlockLen);
                byte[] ksn;
                // The KSN part is present only when the array is longer than the length byte plus
                // the block; otherwise the block is reported with no KSN.
                if (bytes.length > bytes[0] + 1) {
                    ksn = new byte[bytes[bytes[0] + 1]];
                    System.arraycopy(bytes, bytes[0] + 2, ksn, 0, bytes[bytes[0] + 1]);
                    onPinBlockResult(pinBlock, ksn);
                } else {
                    onPinBlockResult(pinBlock, null);
                }
                hsmManage.unregisterListener(hsmListener);
            }
        }

        /**
         * Only status 134 or 135 carries the card's response; its bytes 1 and 2 hold the two-byte
         * status word that decides the outcome, and every other status reports result 1.
         */
        @Override
        public void onPedVerifyPin(POIHsmManage poiHsmManage, int i, byte[] bytes) {
            Tip.i("onPedVerifyPin ==");
            if (i == 134 || i == 135) {
                // Java bytes are signed, so values above 0x7F come back negative and are lifted by
                // 256 to compare with hex constants such as 0x90.
                int sw1 = bytes[1];
                if (sw1 < 0) {
                    sw1 = sw1 + 256;
                }
                int sw2 = bytes[2];
                if (sw2 < 0) {
                    sw2 = sw2 + 256;
                }
                // 90 00 is the ISO 7816 success status and is reported as a verified PIN with no
                // block or KSN.
                if (sw1 == 0x90 && sw2 == 0x00) {
                    onPinBlockResult(null, null);
                } else if (sw1 == 0x63 && (sw2 & 0xc0) == 0xc0) {
                    int retries;
                    if ((retries = (sw2 & 0x0f)) == 0) {
                        onPinError(2, 0);
                    } else {
                        onPinError(3, retries);
                    }
                } else if (sw1 == 0x69 && (sw2 == 0x83 || sw2 == 0x84)) {
                    onPinError(2, 0);
                } else {
                    onPinError(1, 0);
                }
            } else {
                onPinError(1, 0);
            }
			// Unlike the pin block path, offline verification also sets the service state to SET
			// before unregistering.
			service.setTradeState(D70POSService.EmvTradeState.SET);
            hsmManage.unregisterListener(hsmListener);
        }

        @Override
        public void onHwSelfCheckRet(POIHsmManage poiHsmManage, int i, int i1) {

        }

        @Override
        public void onHwSensorTriggered(POIHsmManage poiHsmManage, int i, byte[] bytes, byte[] bytes1) {

        }

        @Override
        public void onPedKeyManageRet(POIHsmManage poiHsmManage, int i) {

        }

    }

	/**
	 * Kernel callback binder; its methods run on the kernel's calling thread unless they hand work
	 * off, so the blocking loops below hold that kernel call open until the service replies.
	 */
	private class EmvCoreListener extends IPosEmvCoreListener.Stub {

        @Override
        public void onEmvProcess(int i, Bundle bundle) throws RemoteException {
			service.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
            Tip.i("trade type = " + i);
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Tip.i(key + " : " + bundle.get(key) + " (" + (bundle.get(key) != null ? bundle.get(key).getClass().getName() : "null") + ")");
                }
            }
            tradeType = i;
            resultFields = new Hashtable<>();
            switch (i) {
				// The "formatID" field is "30" for format "0000" and "32" otherwise; track lengths
				// are character counts of the plain track bytes, and a missing track leaves its
				// field unset.
				case 4:
					pinLength = 10;
					if ("0000".equals(service.getFormatId())) {
						resultFields.put("formatID", "30");
					} else {
						resultFields.put("formatID", "32");
					}
					byte[] track1, track2, track3;
					if ((track1 = bundle.getByteArray("track1")) != null) {
						Tip.d("encTrack plain1 length " + new String(track1).length());
						resultFields.put("track1Length",String.valueOf(new String(track1).length()));
					}
					if ((track2 = bundle.getByteArray("track2")) != null) {
						Tip.d("encTrack plain2 length " + new String(track2).length());
						resultFields.put("track2Length",String.valueOf(new String(track2).length()));
					}
					if ((track3 = bundle.getByteArray("track3")) != null) {
						Tip.d("encTrack plain3 length " + new String(track3).length());
						resultFields.put("track3Length",String.valueOf(new String(track3).length()));
					}
					break;
                // Contact cards set pinLength 0, which changes the bypass handling in
                // HsmEventListener.onError, and report ICC with an empty field table.
                case 1:
                    pinLength = 0;
					service.notifyDoTradeResult(QPOSService.DoTradeResult.ICC,new Hashtable<>());
                    break;
                case 2:
                    pinLength = 10;
					Tip.i("trade type nfc= " + i);
					cardUiHelper.setContactless(true);
                    if ("0000".equals(service.getFormatId())) {
                        resultFields.put("formatID", "30");
                    } else {
                        resultFields.put("formatID", "32");
                    }
                    break;
            }
        }

        @Override
        public void onSelectApplication(List<String> appList, boolean isFirstSelect) throws RemoteException {

			service.setTradeState(D70POSService.EmvTradeState.WAITING);
            service.notifySelectEmvApp(appList);
            while (service.getTradeState()== D70POSService.EmvTradeState.WAITING)
            {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            int result = service.getSelectedEmvAppIndex();
            emvCoreManager.onSetSelectResponse(result);
        }

        @Override
        public void onConfirmCardInfo(int i, Bundle bundle) throws RemoteException {
            Tip.i(" onConfirmCardInfo = " + i);
			int tradeType = EMVCoreManager.this.tradeType;
            Bundle respData = new Bundle();
            // Command 1 receives the fixed amount strings "11" and "22"; commands 0 and 2 receive
            // a plain confirmation.
            if (i == 1) {
                respData.putString("amount", "11");
                respData.putString("amountOther", "22");
            } else if (i == 0) {
                respData.putBoolean("confirm", true);
            } else if (i == 2) {
                respData.putBoolean("confirm", true);
            } else if (i == 17) {
                // The kernel tags are read here only to be logged; the response still carries an
                // empty "tlv" array.
                byte[] recData = bundle.getByteArray("data");
                Tip.i("read recore = " + Util.byteArray2Hex(recData));
                String[] tags = new String[]{"4F","50", "87", "9F12", "9F08", "5F20", "5F25", "5F28", "9F45"};
	            byte[] tlv = emvCoreManager.getKernel(tags);
                if (tlv != null) {
                    Tip.d("GetKernel1:" + Util.byteArray2Hex(tlv));
                }
                respData.putByteArray("tlv", new byte[0]);
            } else if (i == 64) {
                // Marks the read as done on the UI and sleeps half a second before turning the
                // helper inactive; no response is sent to the kernel for this command.
                Tip.i("CMD_CARD_READ_SUCCESS");
				cardUiHelper.setReadSuccess(true);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				cardUiHelper.setActive(false);
				return;
            } else if (i == 49) {
                respData.putByteArray("tlv", new byte[0]);
                emvCoreManager.onSetCardInfoResponse(respData);
                return;
            } else if (i == 48) {
                Tip.i("CMD_SELECT_AFTER");
                return;
            } else if (i == 18) {
                respData.putByteArray("tlv", new byte[0]);
            } else if (i == 19) {
                respData.putByteArray("tlv", new byte[0]);
            } else if (i == 32) {
                // Record data is handed to LogDumper and the command gets no kernel response.
                byte[] data = bundle.getByteArray("data");
                LogDumper.dump(data);
                return;
            } else {
                respData.putByteArray("tlv", new byte[0]);
            }
            emvCoreManager.onSetCardInfoResponse(respData);
        }

        @Override
        public void onKernelType(int i) throws RemoteException {
			Tip.i("onKernelType = "+i);
        }

        @Override
        public void onSecondTapCard() throws RemoteException {
			service.notifyDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
        }

        /**
         * The PIN work is moved to TaskExecutor so this binder call returns; HSM callbacks then
         * arrive on HsmEventListener.
         */
        @Override
        public void onRequestInputPin(final Bundle bundle) throws RemoteException {
            Tip.i("onRequestInputPin -- ");
			TaskExecutor.getInstance().getExecutor().execute(() -> {
				Tip.i("onRequestInputPin thread " +
						" = " + Thread.currentThread().getName());

				 // A new listener is created for every request, and the HSM handle is fetched
				 // again.
				 hsmManage = POIHsmManage.getDefault();
                hsmListener = new HsmEventListener();
                int pinType = -1;
                if (bundle.containsKey("pinEncrypt")) {
                    pinEncrypt = bundle.getBoolean("pinEncrypt");
                }
                if (bundle.containsKey("pinCard")) {
                    pinCard = bundle.getString("pinCard");
                }
                if (bundle.containsKey("pinBypass")) {
                    pinBypass = bundle.getBoolean("pinBypass");
                }
                if (bundle.containsKey("pinCounter")) {
                    pinCounter = bundle.getInt("pinCounter");
                }
                if (bundle.containsKey("pinCardRandom")) {
                    pinCardRandom = bundle.getByteArray("pinCardRandom");
                }
                if (bundle.containsKey("pinModule")) {
                    pinModule = bundle.getByteArray("pinModule");
                }
                if (bundle.containsKey("pinExponent")) {
                    pinExponent = bundle.getByteArray("pinExponent");
                }
                // pinType 0 starts offline plain verification and 2 offline cipher verification,
                // both marking pinRequested; 1 requests an online pin block. Any other value,
                // including the -1 default when the key is absent, starts nothing and leaves
                // pinRequested unchanged.
                if ((pinType = bundle.getInt("pinType", -1)) == 0) {
                    pinRequested = true;
                    verifyPlainPin();
                } else if (pinType == 2) {
                    pinRequested = true;
                    verifyCipherPin();
                } else if (pinType == 1) {
                    pinRequested = false;
                    requestPinBlock();
                }

                // On a device whose Build.MODEL is "P10" the service is not told about the PIN
                // request.
                if (!"P10".equals(Build.MODEL)) {
                    service.notifySetPin(pinRequested, pinCounter);
                }
            });
        }

		@Override
		public void onRequestOnlineProcess(Bundle bundle) throws RemoteException {
			Tip.i("onRequestOnlineProcess ==");
			try {
				if (bundle != null) {
					for (String key : bundle.keySet()) {
						Tip.i(key + " : " + bundle.get(key) + " (" + (bundle.get(key) != null ? bundle.get(key).getClass().getName() : "null") + ")");
					}
				}


				int encryptResult;
				// -31 is only the default for a missing key; the value is just logged and does not
				// change the flow.
				if ((encryptResult = bundle.getInt("encryptResult", -31)) != -1) {
					Tip.d("OnlineProcess Encrypt Result : " + encryptResult);
				}

				byte[] transData;
				if ((transData = bundle.getByteArray("emvData")) != null) {
					Tip.d("OnlineProcess Trans Data : " + Util.byteArray2Hex(transData));
				}
				String onlineTlv;
				byte[] encryptData;
				// In encryptData, DF30, DF31 and DF36 hold the encrypted tracks and DF47 their
				// KSN; each found track is also stored in the encTrack fields that buildIccData
				// reads.
				if ((encryptData = bundle.getByteArray("encryptData")) != null) {
					Tip.d("Encrypt Data : " + Util.byteArray2Hex(encryptData));
					TlvParser tlvParser = new TlvParser();
					TlvTree tlvTree = tlvParser.parse(encryptData);
					TlvValue encTrack1Tlt = tlvTree.find(new TlvTag("DF30"));
					TlvValue encTrack2Tlt = tlvTree.find(new TlvTag("DF31"));
					TlvValue encTrack3Tlt = tlvTree.find(new TlvTag("DF36"));
					TlvValue trackKsnTlt = tlvTree.find(new TlvTag("DF47"));
					resultFields.put("trackksn", trackKsnTlt==null?"":trackKsnTlt.getStringValue());
					if (encTrack1Tlt != null) {

						encTrack1 = encTrack1Tlt.getHexValue();
						Tip.d("encrypt result = " + encTrack1);
						resultFields.put("encTrack1", encTrack1);
					}else {
						resultFields.put("track1Length","");
						resultFields.put("encTrack1","");
					}
					if (encTrack2Tlt != null) {
						encTrack2 = encTrack2Tlt.getHexValue();
						Tip.d("encrypt result = " + encTrack2);
						resultFields.put("encTrack2", encTrack2);
					}else {
						resultFields.put("track2Length","");
						resultFields.put("encTrack2","");
					}
					if (encTrack3Tlt != null) {
						encTrack3 = encTrack3Tlt.getHexValue();
						Tip.d("encrypt result = " + encTrack3);
						resultFields.put("encTrack3", encTrack3);
					}else {
						resultFields.put("track3Length","");
						resultFields.put("encTrack3","");
					}
					// encTracks joins tracks 2 and 3; with track 3 absent the second part is
					// whatever encTrack3 holds, empty after startTransaction.
					resultFields.put("encTracks", encTrack2 + encTrack3);
				}
				// Track lengths are read back from the kernel for every interface except 4, but
				// for format "0000" only for contactless (type 2).
				if (tradeType != 4 && (!"0000".equals(service.getFormatId()) || tradeType == 2)) {
					readTrackLengths();
					resultFields.put("track1Length", track1Length);
					resultFields.put("track2Length", track2Length);
					if (encTrack2 == null)
						encTrack2 = "";
				}

				Bundle retData = new Bundle();
				int outAuthResult = OnlineResult.APPROVE.type;
				// Contactless and magstripe are approved here without a host round trip; their
				// encrypted track TLV, without PAN or pin block, is stored on the service as
				// nfcBatchData, or an empty string when there is no encryptData.
				if (tradeType==2||tradeType == 4){
					if (encryptData != null) {
						service.nfcBatchData = buildEncryptedTrackData(encryptData, false, false);
					} else {
						service.nfcBatchData = "";
					}
				} else {
					// Contact with kernel data builds the online TLV (buildTagData plus C-tag
					// track data for "0000", buildIccData otherwise), sets WAITING, notifies the
					// service and blocks in 20 ms steps until setOnlineResult stores another
					// value.
					if (transData != null) {
						if ("0000".equals(service.getFormatId())) {
							onlineTlv = buildTagData(transData) + buildEncryptedTrackData(encryptData, true, true);
						} else {
							onlineTlv = buildIccData(transData, encryptData);
						}
						onlineResult = OnlineResult.WAITING;
						service.notifyOnlineProcess(onlineTlv);
						while (onlineResult == OnlineResult.WAITING) {
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
						}
						outAuthResult = onlineResult.type;
					} else {
						outAuthResult = OnlineResult.FAIL.type;
					}
				}
				retData.putInt("outAuthRespCode", outAuthResult);
				emvCoreManager.onSetOnlineResponse(retData);
			} catch (Exception e) {
				Tip.i("transaction online error = " + e);
				Bundle failRsp = new Bundle();
				failRsp.putInt("outAuthRespCode", OnlineResult.FAIL.type);
				emvCoreManager.onSetOnlineResponse(failRsp);
			}
		}

        @Override
        public void onTransactionResult(int result, Bundle bundle) throws RemoteException {
            Tip.i("transaction result = " + result);
			cardUiHelper.setActive(false);
            try {
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        Tip.i(key + " : " + bundle.get(key) + " (" + (bundle.get(key) != null ? bundle.get(key).getClass().getName() : "null") + ")");
                    }
                }

                int encryptResult;
                if ((encryptResult = bundle.getInt("encryptResult", -31)) != -1) {
                    Tip.d("Encrypt Result : " + encryptResult);
                }

				// These two encryptResult values end the flow with a service error and skip the
				// result switch.
				if (encryptResult == 65235) {
                    service.onError(QPOSService.Error.COMM_ERROR);
                    return;
                }
                if (encryptResult == -9) {
                    service.onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                    return;
				}
				byte[] transData;
                byte[] encryptData;
                String tlv;
                if ((encryptData = bundle.getByteArray("encryptData")) != null) {
                    Tip.i("Encrypt Data : " + Util.byteArray2Hex(encryptData));
                }
                // Expiry (5F24) and name (5F20) come from the kernel data first; with encryptData
                // present, the EmvCard values below overwrite them.
                if ((transData = bundle.getByteArray("emvData")) != null) {
                    Tip.d("Trans Data : " + Util.byteArray2Hex(transData));
                    List<TagEntry> entries = TlvUtil.parseEntries(Util.byteArray2Hex(transData));
					if (entries != null) {
						String expiryDate, cardholderName;
						if (TlvUtil.findEntry(entries, "5F24") != null) {
							expiryDate = TlvUtil.findEntry(entries, "5F24").value;
							resultFields.put("expiryDate", expiryDate);
						} else {
							resultFields.put("expiryDate", "");
						}
						if (TlvUtil.findEntry(entries, "5F20") != null) {
							cardholderName = TlvUtil.findEntry(entries, "5F20").value;
							resultFields.put("cardholderName", Util.convertHexToString(cardholderName));
						} else {
							resultFields.put("cardholderName", "");
						}
						if (encryptData != null) {
							EmvCard card = new EmvCard(encryptData);
							if (card.getCardNumber() != null) {
								// The masked PAN is decoded from hex, upper-cased and its '*' mask
								// characters replaced with 'X'.
								resultFields.put("maskedPAN", Util.convertHexToString(card.getCardNumber()).toUpperCase().replace('*', 'X'));
							}
							if (card.getCardHolderName() != null) {
								Tip.i("name = " + card.getCardHolderName());
								resultFields.put("cardholderName", card.getCardHolderName());
							}
							if (card.getCardExpireDate() != null) {
								Tip.i("getCardExpireDate = " + card.getCardExpireDate() + " year = " + card.getCardExpireDate().getYear() + " month = " + card.getCardExpireDate().getMonth());
								// Expiry becomes YYMM: the last two digits of the four-digit year
								// plus the month padded to two digits; Calendar.MONTH is
								// zero-based, so a value of 2 gives "03".
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(card.getCardExpireDate());
								String year = String.valueOf(calendar.get(Calendar.YEAR)).substring(2);
								int intMonth = calendar.get(Calendar.MONTH) + 1;
								String month = "";
								if (intMonth < 10) {
									month = "0" + intMonth;
								} else {
									month = intMonth + "";
								}
								resultFields.put("expiryDate", year + month);

							}
							if (card.getServiceCode() != null) {
								Tip.i("getServiceCode = " + card.getServiceCode());
								resultFields.put("serviceCode", card.getServiceCode());
							}
						}
					}
                }
                byte[] scriptResult;
                if ((scriptResult = bundle.getByteArray("scriptResult")) != null) {
                    Tip.d("Script Result : " + Util.byteArray2Hex(scriptResult));
                }
                // Results 1, 2, 4 and 5 are the success codes; the interface from onEmvProcess
                // picks the NFC_ONLINE, MCR or contact batch-data path.
                switch (result) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        if (EMVCoreManager.this.tradeType == 2) {
							service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, resultFields);
                        } else if (EMVCoreManager.this.tradeType == 4)
                        {
							service.notifyDoTradeResult(QPOSService.DoTradeResult.MCR, resultFields);
                        } else {
                            // Contact approval first sends batch data to the service: for "0000"
                            // with encryptData it adds C-tag track data with the PAN but no pin
                            // block, otherwise only the tag list.
                            if (encryptData != null) {
                                if ("0000".equals(service.getFormatId())) {
                                    tlv = buildTagData(transData) + buildEncryptedTrackData(encryptData, true, false);
									service.onRequestBatchData(tlv);
                                } else {
									service.onRequestBatchData(buildTagData(transData));
                                }
                            } else {
                                tlv = buildTagData(transData);
								service.onRequestBatchData(tlv);
                            }

							service.notifyTransactionResult(QPOSService.TransactionResult.APPROVED);
                        }
                        break;
                    // A declined contact card also passes its raw kernel data to
                    // notifyEmvIccException before DECLINED is reported.
                    case 3:
                        if (transData != null && EMVCoreManager.this.tradeType == 1) {
                            String iccdataStr = Util.byteArray2Hex(transData);
							service.notifyEmvIccException(iccdataStr);
                        }
						service.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                        break;
                    case -3:
						service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                        break;
                    // This reads the outer tradeType field: contactless gets NFC_TERMINATED and
                    // every other interface FALLBACK.
                    case -4:
						if (tradeType == 2) {
							service.notifyTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                        } else {
							service.notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
                        }
                        break;
                    case -2:
						service.onError(QPOSService.Error.CMD_TIMEOUT);
                        break;
                    case -9:
						service.onError(QPOSService.Error.AID_NOT_FOUND);
                        break;
                    case -5:
						service.notifyTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                        break;
                    case -13:
						service.notifyDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE,new Hashtable<>());
                        break;
                    case -6:
						service.notifyDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE,new Hashtable<>());
                        break;
                    case -1:
						service.notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
                        break;
                    default:
						service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                        break;
                }
            } catch (Exception e) {
                Tip.i("transaction result error = " + e);
                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
            }
        }
    }

    /**
     * Helpers that build the PAN field of a PIN block as 16 characters.
     */
    static class PanFormatter {
        /**
         * Takes the 12 PAN digits before the last one and prefixes four zeros: "1234567890123456"
         * gives last 13 "4567890123456", first 12 "456789012345", result "0000456789012345".
         */
        static String buildPanBlock(String cardNumber) {
            return "0000" + formatPanTail(cardNumber);
        }
        static String firstChars(String input, int length) {
            if (input.length() > length) {
                return input.substring(0, length);
            } else if (input.length() < length) {
                return padLeft(input, length);
            }
            return input;
        }

        /**
         * Pads on the left with NUL characters ('\0'), not '0', after trimming; a string of n or
         * more characters is returned trimmed with nothing added.
         */
        static String padLeft(String str, int n) {
            str = str.trim();
            StringBuilder sb = new StringBuilder(n);
            for (int i = n - str.length(); i-- > 0;) {
                sb.append('\0');
            }
            sb.append(str);
            return sb.toString();
        }

        /**
         * Shorter PANs are NUL-padded to 13 before the first 12 are kept, so the result is always
         * 12 characters.
         */
        static String formatPanTail(String cardNumber){
            return firstChars(lastChars(cardNumber, 13), 12);
        }
        static String lastChars(String input, int length) {
            if (input.length() > length) {
                return input.substring(input.length() - length);
            } else if (input.length() < length) {
                return padLeft(input, length);
            }
            return input;
        }
    }

    /**
     * Contact encryption uses key keyIndex + 2 with 00 padding; format "0000" selects type 3 and
     * mode 2, every other format type 7 and mode 1.
     */
    private Bundle buildContactEncryptBundle() {

        byte[] padding = Util.parseHex("00");
        Bundle bundle = new Bundle();
        if ("0000".equals(service.getFormatId())) {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", 1);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    /**
     * Magstripe differs from the other two Bundles only in using keyIndex itself and FF padding.
     */
    private Bundle buildMagstripeEncryptBundle() {
        byte[] padding = Util.parseHex("FF");
        Bundle bundle = new Bundle();
        bundle.putInt("encryptKeyIndex", keyIndex);
        if ("0000".equals(service.getFormatId())) {
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", 1);
            bundle.putByte("encryptPadding", padding[0]);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    /**
     * Same settings as the contact Bundle.
     */
    private Bundle buildContactlessEncryptBundle() {
        byte[] padding = Util.parseHex("00");
        Bundle bundle = new Bundle();
        if ("0000".equals(service.getFormatId())) {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", 1);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }
	/**
	 * Reads tags 56 and 57 from the kernel and stores their value lengths in hex characters, twice
	 * the byte count: a 19-byte tag 57 gives "38". A tag the kernel lacks leaves the earlier
	 * value.
	 */
	private void readTrackLengths() {
		byte[] track1,track2;
		TlvParser tlvParser = new TlvParser();

			String[] tag1 = {"56"};
			if ((track1 = emvCoreManager.getKernel(tag1)) != null) {
				Tip.i("GetKernel track1 length:" + track1.length);
				TlvTree track1Tree = tlvParser.parse(track1);
				TlvValue encTrack1Tlv = track1Tree.find(new TlvTag("56"));
				if (encTrack1Tlv != null) {
					String encTrack = encTrack1Tlv.getHexValue();
					track1Length = encTrack.length() + "";
				}
			}

				String[] tag2 = {"57"};
				if ((track2 = emvCoreManager.getKernel(tag2)) != null) {
					Tip.i("GetKernel track2 length:" + track2.length);
					TlvTree track2Tree = tlvParser.parse(track2);
					TlvValue encTrack2Tlv = track2Tree.find(new TlvTag("57"));
					if (encTrack2Tlv != null) {
						String encTrack = encTrack2Tlv.getHexValue();
						track2Length = encTrack.length() + "";
					}
				}
	}

    /**
     * Builds the non-"0000" online message as a chain of length-prefixed hex fields and, as a side
     * effect, refills fallbackFields for buildTlvFields. Both parse calls need non-null data; the
     * online path only calls this when emvData is present.
     */
    private String buildIccData(byte[] transData, byte[] encryptData) {
        StringBuffer sb = new StringBuffer();// buffer
        TlvParser tlvParser = new TlvParser();// tlv parser
        TlvTree tree = tlvParser.parse(transData);// tlv tree
        TlvTree tree1 = tlvParser.parse(encryptData);// tlv tree
        TlvValue tlvValue2 = tree.find(new TlvTag("5F24"));//expireTime
        String expireTime = tlvValue2==null?"":tlvValue2.getHexValue();
        // Each optional value becomes an empty string when its tag is missing, and empty values
        // are left out of the message below.
        TlvValue tlvValue7 = tree.find(new TlvTag("5F30"));
        String serviceCode = tlvValue7==null?"":tree.find(new TlvTag("5F30")).getHexValue();
        TlvValue tlvValue3 = tree.find(new TlvTag("5F20"));
        String cardholderName = tlvValue3==null?"":tree.find(new TlvTag("5F20")).getHexValue();
        TlvValue tlvValue4 = tree.find(new TlvTag("5F34"));
        if (tlvValue4 != null) {
            tree.find(new TlvTag("5F34")).getHexValue();
        }
        // expiryDate and expireTime both come from tag 5F24, so a found expiry is appended twice.
        TlvValue tlvValue6 = tree.find(new TlvTag("5F24"));
        String expiryDate = tlvValue6==null?"":tree.find(new TlvTag("5F24")).getHexValue();

        // Each field is its byte count, half the hex length, via Util.intToHexStr2, then the hex;
        // 40 bytes of kernel data give an 80-character string prefixed with intToHexStr2(40).
        if (transData != null) {
            String str = Util.byteArray2Hex(transData);
            sb.append(Util.intToHexStr2(str.length() / 2)).append(str);
        }

        // Missing tracks still take their slot as a zero length so later fields keep their
        // positions; the third slot is always written as a zero length.
        if (encTrack1 != null && !"".equals(encTrack1)) {
            sb.append(Util.intToHexStr2(encTrack1.length() / 2)).append(encTrack1);
        } else {
            sb.append("00");
        }
        if (encTrack2 != null && !"".equals(encTrack2)) {
            sb.append(Util.intToHexStr2(encTrack2.length() / 2)).append(encTrack2);
        } else {
            sb.append("00");
        }
        sb.append("00");
        sb.append("02").append("3332");
        String pan = "";
        // The masked PAN comes from tag DF33 in encryptData and is kept in pan for fallbackFields.
        if (tree1.find(new TlvTag("DF33")) != null) {
            sb.append(Util.intToHexStr2((pan = tree1.find(new TlvTag("DF33")).getHexValue()).length() / 2)).append(pan);
            Tip.i("pan = " + pan);
        }
        if (expiryDate.length() > 0) {
            sb.append(Util.intToHexStr2(expiryDate.length() / 2)).append(expiryDate);
        }
        if (!TextUtils.isEmpty(serviceCode)) {
            sb.append(Util.intToHexStr2(serviceCode.length() / 2)).append(serviceCode);
        }
        if (!cardholderName.isEmpty()) {
            sb.append(Util.intToHexStr2(cardholderName.length() / 2)).append(cardholderName);
        }
        if (this.pinBlock != null) {
            sb.append(Util.intToHexStr2(this.pinBlock.length() / 2)).append(this.pinBlock);
        }
        if (pinKsn != null) {
            sb.append(Util.intToHexStr2(pinKsn.length() / 2)).append(pinKsn);
        }
        if (!TextUtils.isEmpty(expireTime)) {
            sb.append(Util.intToHexStr2(expireTime.length() / 2)).append(expireTime);
        }
        // fallbackFields is rebuilt from this transaction's values; the PAN mask characters become
        // '0' and trackksn is always empty here.
        fallbackFields.put("formatID", "32");

        fallbackFields.put("maskedPAN", pan=="" ? "" : Util.convertHexToString(pan).replace("*", "0"));
        fallbackFields.put("expiryDate", expiryDate);
        fallbackFields.put("cardholderName", Util.convertHexToString(cardholderName));
        fallbackFields.put("serviceCode", serviceCode);
        fallbackFields.put("track1Length", String.valueOf(track1Length));
        fallbackFields.put("track2Length", String.valueOf(track2Length));
        fallbackFields.put("track3Length", String.valueOf(track3Length));
        fallbackFields.put("encTracks", encTrack2 + encTrack3);
        fallbackFields.put("encTrack1", encTrack1 == null ? "" : encTrack1);
        fallbackFields.put("encTrack2", encTrack2 == null ? "" : encTrack2);
        fallbackFields.put("encTrack3", encTrack3 == null ? "" : encTrack3);
        fallbackFields.put("pinBlock", pinBlock == null ? "" : pinBlock);
        fallbackFields.put("iccdata", Util.byteArray2Hex(transData));
        fallbackFields.put("iccCardAppexpiryDate", expireTime);
        fallbackFields.put("trackksn", "");
        fallbackFields.put("pinKsn", pinKsn == null ? "" : pinKsn);
        return sb.toString();
    }

    /**
     * Builds tag, byte count and value for each tag in tagList that the kernel data holds; for a
     * six-byte 9F02 value "000000001000" it appends "9F02", intToHexStr2(6) and the value.
     */
    private String buildTagData(byte[] transData){
        StringBuffer sb = new StringBuffer();
        TlvParser tlvParser = new TlvParser();
        TlvTree tree = tlvParser.parse(transData);
        for(int i = 0;i< tagList.length;i++){
            TlvValue tlvValue = tree.find(new TlvTag(tagList[i]));
            if(tlvValue != null){
                String value = tlvValue.getHexValue();
                int size = value.length() / 2;
                sb.append(tagList[i]).append(Util.intToHexStr2(size)).append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Builds C-tag TLV for format "0000" and also stores the masked PAN in resultFields; for other
     * formats it returns only the DF37 value, or "" when absent. Unparsable data returns "".
     */
    private String buildEncryptedTrackData(byte[] encryptData, boolean isAddPan,boolean isAddPinblock) {
        String result = "";
        List<TagEntry> entries = TlvUtil.parseEntries(Util.byteArray2Hex(encryptData));
        if (entries == null)
            return result;
        TagEntry expiryDate = TlvUtil.findEntry(entries, "DF37");
        TagEntry serviceCode = TlvUtil.findEntry(entries, "DF34");
        TagEntry pan = TlvUtil.findEntry(entries, "DF33");

        String serviceCodeStr = "";
        String encPan = "";
        String ksnStr = "";
        String pinBlockStr = "";
        int length;
        // Service code and PAN are added only when DF37 is present, since they are built inside
        // that branch.
        if ("0000".equals(service.getFormatId())) {
            if (expiryDate != null && expiryDate.value != null) {
                String expiryDateStr = expiryDate.value.toUpperCase();
                length = expiryDateStr.length();
                String lengthStr;
                String temp = Util.intToHexStr2(length / 2);
                // When the length text is two characters the length gets an 81 prefix, otherwise
                // 82, as in BER-TLV long-form lengths.
                if (temp.length() == 2) {
                    lengthStr = "81" + temp;
                } else {
                    lengthStr = "82" + temp;
                }
                result = "C2" + lengthStr + expiryDateStr;
                if (serviceCode != null && serviceCode.value != null) {
                    String serviceStr = Util.convertHexToString(serviceCode.value).toUpperCase();
                    serviceCodeStr = "C0" + Util.intToHexStr2(serviceStr.length() / 2).toUpperCase() + serviceStr;
                }
                // '*' mask characters become 'F', and an odd length gets a trailing 'F' so it
                // fills whole bytes: "12*34" becomes "12F34F", giving intToHexStr2(3).
                if (pan != null && pan.value != null) {
                    String maskedPan = Util.convertHexToString(pan.value).toUpperCase().replace('*', 'F');
                    resultFields.put("maskedPAN", maskedPan);
                    if (isAddPan) {
                        if (maskedPan.length() % 2 != 0)
                            maskedPan = maskedPan + "F";
                        encPan = "C4" + Util.intToHexStr2(maskedPan.length() / 2).toUpperCase() + maskedPan;
                    }
                }
            }
            // KSN and pin block are added only when both exist and the caller asked for them;
            // onRequestOnlineProcess does so for contact, onTransactionResult does not.
            if (pinKsn != null && pinBlock != null && isAddPinblock) {
                ksnStr = "C1" + Util.intToHexStr2(pinKsn.length() / 2) + pinKsn;
                pinBlockStr = "C7" + Util.intToHexStr2(pinBlock.length() / 2) + pinBlock;
            }
        } else {
            if (expiryDate != null && expiryDate.value != null)
                return expiryDate.value.toUpperCase();

        }
        // Fields are always joined in this order: PAN, KSN, pin block, service code, expiry.
        return encPan + ksnStr + pinBlockStr + serviceCodeStr + result;
    }

    /**
     * Registers the listener, then asks the HSM for an online pin block; the result arrives later
     * through onPedPinBlockRet or onError, and the returned code is not read by the caller.
     */
    private int requestPinBlock() {
        hsmManage.registerListener(hsmListener);
        byte[] decPin = new byte[24];
        // The first 16 bytes are the PAN block built here, or pinCard itself when pinEncrypt is
        // set, in which case pinCard must hold at least 16 characters or arraycopy throws; the
        // last 8 stay zero.
        if (!pinEncrypt) {
            String pan = PanFormatter.buildPanBlock(pinCard);
            System.arraycopy((pan).getBytes(), 0, decPin, 0, 16);
        } else {
            System.arraycopy(pinCard.getBytes(), 0, decPin, 0, 16);
        }
        System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, decPin, 16, 8);
        if ("0000".equals(service.getFormatId())) {
            pinAlgorithm = 2;
        } else {
            pinAlgorithm = 1;
        }
        // The HSM is asked with key index keyIndex + 1 and the shared timeout and length list.
        int pinBlockRet = hsmManage.PedGetPinBlock(pinAlgorithm, keyIndex + 1, 0, pinTimeout, decPin, pinTypes);
        return pinBlockRet;
    }

    /**
     * Starts offline plaintext PIN verification with pinLength as the limit; the outcome comes
     * back through onPedVerifyPin.
     */
    private int verifyPlainPin() {
        hsmManage.registerListener(hsmListener);
        int verifyPinvRet = hsmManage.PedVerifyPlainPin(pinLength, 0, pinTimeout, pinTypes);
        return verifyPinvRet;
    }

    /**
     * Starts offline enciphered PIN verification with the card's RSA key; returns -1 without
     * calling the HSM when no modulus was received, though the listener is already registered.
     */
    private int verifyCipherPin() {
        hsmManage.registerListener(hsmListener);
        if (pinModule == null) {
            return -1;
        }
        // The key material is copied into new arrays before building the PedRsaPinKey.
        byte[] pinModuleTemp = new byte[pinModule.length];
        byte[] pinExponentTemp = new byte[pinExponent.length];
        byte[] pinCardRandomTemp = new byte[pinCardRandom.length];
        System.arraycopy(pinModule, 0, pinModuleTemp, 0, pinModule.length);
        System.arraycopy(pinExponent, 0, pinExponentTemp, 0, pinExponent.length);
        System.arraycopy(pinCardRandom, 0, pinCardRandomTemp, 0, pinCardRandom.length);

        PedRsaPinKey pedRsaPinKey = new PedRsaPinKey(pinModuleTemp, pinExponentTemp, pinCardRandomTemp);
        int verifyPinvRet = hsmManage.PedVerifyCipherPin(pinLength, 0, pinTimeout, pinTypes, pedRsaPinKey);
        return verifyPinvRet;
    }

    /**
     * Always tells the kernel the PIN passed with zero tries; a non-null block is kept in hex for
     * the TLV builders and sent to the kernel, but stored in resultFields only for contactless and
     * magstripe.
     */
    private void onPinBlockResult(byte[] pinBlock, byte[] ksn) {
        Bundle respData = new Bundle();
        respData.putInt("outPinVerifyResult", 0);
        respData.putInt("outPinTryCounter", 0);
        if (pinBlock != null) {
            this.pinBlock = Util.byteArray2Hex(pinBlock);
            respData.putByteArray("outPinBlock", pinBlock);
            if (tradeType == 2) {
                resultFields.put("pinBlock", Util.byteArray2Hex(pinBlock));
            }else if (tradeType == 4) {
                resultFields.put("pinBlock", Util.byteArray2Hex(pinBlock));
            }

        } else {
            resultFields.put("pinBlock", "");
        }
		// -1 tells the service that PIN entry has ended; onPinError sends the same signal.
		service.notifyPinInputResult(-1);
        // A KSN is kept in pinKsn only when one came back; a previous pinKsn stays set when this
        // one is null.
        if (ksn != null) {
            pinKsn = Util.byteArray2Hex(ksn);
            Tip.e("KSN " + Util.byteArray2Hex(ksn));
            resultFields.put("pinKsn", Util.byteArray2Hex(ksn));

        } else {
            resultFields.put("pinKsn", "");
        }
        POIEmvCoreManager.getDefault().onSetPinResponse(respData);
    }

    /**
     * Ends PIN entry with a failure: the result code and remaining tries go to the kernel, and no
     * pin block or KSN is stored.
     */
    private void onPinError(int pinVerifyResult, int outPinTryCount) {
		service.notifyPinInputResult(-1);
        Bundle respData = new Bundle();
        respData.putInt("outPinVerifyResult", pinVerifyResult);
        respData.putInt("outPinTryCounter", outPinTryCount);
        POIEmvCoreManager.getDefault().onSetPinResponse(respData);
    }


}
