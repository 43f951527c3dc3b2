/*
 * Runs one card transaction on a remote SDK service and turns the kernel's callbacks into
 * notifications on SmartQPOSService. startTrade clears the per-transaction state and starts the
 * kernel with a listener. That listener records the reader type, asks for application choice and
 * PIN, and at online request and finish builds hex payloads from the returned Bundle with
 * buildTrackData, buildArpcData, encodeMaskedPan and buildPinData. PIN entry reports through the
 * shared pinListener, which stores pinBlock, newPinBlock and pinKsn before handing the PIN back
 * with importPin. The caller answers through sendOnlineResult and selectApp, and kernel error
 * codes become results in handleError. Two callbacks block, polling the service's EMV trade state
 * every 20 ms until another thread moves it off WAITING.
 */
package com.gardazo.xpos.gardazoSmartPOSServiceWrapper;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardazo.sdkdevservice.aidl.constant.SDKDevConstant;
import com.gardazo.sdkdevservice.aidl.emv.SDKCardLoadLog;
import com.gardazo.sdkdevservice.aidl.emv.SDKCardTransLog;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmv;
import com.gardazo.sdkdevservice.aidl.emv.SDKEmvTransListener;
import com.gardazo.sdkdevservice.aidl.ped.SDKEnterPinListener;
import com.gardazo.sdkdevservice.aidl.ped.SDKPed;
import com.gardazo.sdkdevservice.aidl.trans.SDKTrans;
import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TransactionHelper {
    /**
     * Replaced with a fresh table by each startTrade, then filled by buildMagData and
     * pinListener.onSuccess. It is the table passed to notifyDoTradeResult for contactless and
     * magnetic outcomes. Hashtable rejects null values, so every put here swaps a missing value
     * for "" or skips it.
     */
    private Hashtable<String, String> resultParams = new Hashtable<String, String>();

    private SDKTrans trans;
    public SDKPed ped;
    private SDKEmv emv;
    private SmartQPOSService service;
    /**
     * Set only by startOnlinePin and cleared by onSuccess once it has sent a PIN result, so
     * notifyPinResult fires once per startOnlinePin call and never for kernel-driven PIN entry.
     */
    private boolean pinRequested;
    /**
     * Saved in onRequestOnline so that onTransFinish can fall back to it when its own bundle
     * carries no maskedPAN.
     */
    private String maskedPan;
    /**
     * Overwritten on every onTransFinish and passed on by handleError only for error -13 when
     * readerType is 2.
     */
    protected String reversalData;
    /**
     * Built only by buildTrackData and returned by getTrackData.
     */
    private Hashtable<String, String> trackData;
    /**
     * pinBlock, newPinBlock and pinKsn are cleared by startTrade, filled by pinListener.onSuccess
     * and read when online or batch data is assembled.
     */
    private String pinBlock;
    private String newPinBlock;
    private String pinKsn;
    /**
     * Filled when an ICC transaction finishes with an error, so that handleError can report it for
     * codes -13 and -14.
     */
    private String pendingBatchData;
    /**
     * tryNum, cardNo and isOfflinePin come from the kernel's PIN request callbacks and are copied
     * into the PIN-entry bundle by startPinEntry.
     */
    private int tryNum;
    private String cardNo;
    private boolean isOfflinePin;
    /**
     * Taken from startTrade and reused by startPinEntry, whereas startOnlinePin receives its own
     * key index.
     */
    private int keyIndex;
    /**
     * Set by onStopCheckCard. The code handles 1 as the magnetic path (MCR result), 2 as chip
     * (ICC) and 4 as contactless (NFC results), and branches on it in onRequestOnline,
     * onTransFinish and handleError.
     */
    private int readerType;
    /**
     * Set by onRequestPinByType. Values 3 and 4 send the entered block to newPinBlock and start
     * entry without KSN auto-increment.
     */
    private int pinType;

    /**
     * The device handles are fetched only when the service already holds an SDK binding. Otherwise
     * emv, ped and trans stay null, which is why abortTrans, abortAndReset and selectApp check
     * trans first. A failing fetch is reported as REMOTE_SERVICE_EXCEPTION rather than thrown.
     */
    protected TransactionHelper(SmartQPOSService service) {
        this.service = service;
        try {
            if (service.sdkService != null) {
                this.emv = service.getEmv();
                this.ped = service.getPed();
                this.trans = service.getTrans();
            }
        } catch (Exception e) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        }
    }

    /**
     * Builds one hex record from the bundle: optional ICC data, the three tracks, an
     * encryption-mode field, then optional PAN, expiry, service code, cardholder, PIN block, track
     * KSN, PIN KSN and ICC expiry. Each field is preceded by a length equal to half its character
     * count, formatted by Util.intToHexStr2. As a side effect it replaces trackData with the same
     * values in readable form.
     */
    private String buildTrackData(Bundle backData) {
        // A new table on each call, so a field from an earlier card can't survive into this one.
        this.trackData = new Hashtable();
        StringBuilder builder = new StringBuilder();
        // ICC data and each later optional field get a length prefix only when present; absent
        // ones add nothing at all.
        String icc = backData.getString("arqcData");
        if (icc != null) {
            builder.append(Util.intToHexStr2(icc.length() / 2));
            builder.append(icc);
        }
        String encTrack1 = backData.getString("encTrack1");
        // Bundle.getInt returns 0 for a missing key, so all three track-length fields are always
        // written, even when the track itself is null.
        int track1Length = backData.getInt("track1Length");
        builder.append(Util.intToHexStr2(track1Length));
        if (encTrack1 != null) {
            builder.append(encTrack1);
        }
        String encTrack2 = backData.getString("encTrack2");
        int track2Length = backData.getInt("track2Length");
        builder.append(Util.intToHexStr2(track2Length));
        if (encTrack2 != null) {
            builder.append(encTrack2);
        }
        String encTrack3 = backData.getString("encTrack3");
        int track3Length = backData.getInt("track3Length");
        builder.append(Util.intToHexStr2(track3Length));
        if (encTrack3 != null) {
            builder.append(encTrack3);
        }

       // The mode field is "02" followed by the PED's encryption mode when one is set; otherwise
       // it is "020000" or "020002", depending on whether the key structure is 0. Any exception
       // while asking the PED writes "00" instead.
       try {
           if(this.ped.getEncryptionMode() != null) {
               builder.append("02" + this.ped.getEncryptionMode());
           }else {
               if(this.ped.getKeyStruct() == 0) {
                   builder.append("020000");
               } else {
                   builder.append("020002");
               }
           }
        } catch (Exception e) {
            builder.append("00");
        }

        String maskPan = backData.getString("maskedPAN");
        if (maskPan != null) {
            // Masked digits become 'F' so the PAN stays a hex string. The length is taken after
            // the replacement, and an odd-length PAN is padded with 'F' in the record so the
            // count covers every nibble.
            maskPan = maskPan.replace('*', 'F');
            String panField = maskPan.length() % 2 != 0 ? maskPan + "F" : maskPan;
            builder.append(Util.intToHexStr2(panField.length() / 2));
            builder.append(panField);
        }

        String exp = backData.getString("expiryDate");
        if (exp != null) {
            builder.append(Util.intToHexStr2(exp.length() / 2));
            builder.append(exp);
        }

        String serviceCode = backData.getString("serviceCode");
        if (serviceCode != null && !TextUtils.isEmpty(serviceCode)) {
            builder.append(Util.intToHexStr2(serviceCode.length() / 2));
            builder.append(serviceCode);
        }

        String cardholder = backData.getString("cardholderName");
        if (cardholder != null && !cardholder.isEmpty()) {
            builder.append(Util.intToHexStr2(cardholder.length() / 2));
            builder.append(cardholder);
        }

        // Present only after a PIN entry in this transaction has stored a block through
        // pinListener.onSuccess.
        if (this.pinBlock != null) {
            builder.append(Util.intToHexStr2(this.pinBlock.length() / 2));
            builder.append(this.pinBlock);
        }

        String trackksn = backData.getString("trackksn");
        if (trackksn != null && !TextUtils.isEmpty(trackksn)) {
            builder.append(Util.intToHexStr2(trackksn.length() / 2));
            builder.append(trackksn);
        }

        if (this.pinKsn != null) {
            builder.append(Util.intToHexStr2(this.pinKsn.length() / 2));
            builder.append(this.pinKsn);
        }

        // TextUtils.isEmpty treats null as empty, so this one check covers a missing key.
        String icExpityDate = backData.getString("iccCardAppexpiryDate");
        if (!TextUtils.isEmpty(icExpityDate)) {
            builder.append(Util.intToHexStr2(icExpityDate.length() / 2));
            builder.append(icExpityDate);
        }

        // The format ID is worked out independently by getFormatId. The PAN saved here has its '*'
        // replaced by 'F' but lacks the odd-length pad that the record got.
        this.trackData.put("formatID", this.getFormatId());
        this.trackData.put("maskedPAN", maskPan == null ? "" : maskPan);
        this.trackData.put("expiryDate", exp == null ? "" : exp);
        this.trackData.put("cardholderName", cardholder == null ? "" : cardholder);
        this.trackData.put("serviceCode", serviceCode == null ? "" : serviceCode);
        this.trackData.put("track1Length", String.valueOf(track1Length));
        this.trackData.put("track2Length", String.valueOf(track2Length));
        this.trackData.put("track3Length", String.valueOf(track3Length));
        // A null track adds nothing to encTracks.
        this.trackData.put("encTracks", (encTrack2 == null ? "" : encTrack2) + (encTrack3 == null ? "" : encTrack3));
        this.trackData.put("encTrack1", encTrack1 == null ? "" : encTrack1);
        this.trackData.put("encTrack2", encTrack2 == null ? "" : encTrack2);
        this.trackData.put("encTrack3", encTrack3 == null ? "" : encTrack3);
        this.trackData.put("pinBlock", this.pinBlock == null ? "" : this.pinBlock);
        // iccdata and the values from the maskedPAN and expiryDate keys may be null. A missing
        // field is stored as an empty string, since Hashtable.put rejects a null value.
        this.trackData.put("iccdata", icc == null ? "" : icc);
        this.trackData.put("iccCardAppexpiryDate", icExpityDate == null ? "" : icExpityDate);
        this.trackData.put("trackksn", trackksn == null ? "" : trackksn);
        this.trackData.put("pinKsn", this.pinKsn == null ? "" : this.pinKsn);
        return builder.toString();
    }

    /**
     * Returns tag C4, a length and the PAN with '*' turned into 'F'. The pad comes before the
     * length, so a 15-character PAN becomes 16 characters and is counted as 8. Null or empty input
     * gives "", which drops the field from the concatenations that use it.
     */
    private String encodeMaskedPan(String maskedPan) {
        if (!TextUtils.isEmpty(maskedPan)) {
            if (maskedPan.length() % 2 != 0) {
                maskedPan = maskedPan + "F";
            }

            return "C4" + Util.intToHexStr2(maskedPan.length() / 2) + maskedPan.replace('*', 'F');
        } else {
            return "";
        }
    }

    /**
     * The result is "30" unless the PED reports an encryption mode, in which case Util.getFormatId
     * maps that mode. Without a mode, a key structure other than 0 gives "32". If the PED call
     * throws, the exception is swallowed and the value assigned so far, "30" at the outset, is
     * returned.
     */
    private String getFormatId() {
        String formatId = "30";
        try {
            if (this.ped.getEncryptionMode() != null) {
                formatId = Util.getFormatId(this.ped.getEncryptionMode());
            } else  {
                if(this.ped.getKeyStruct() == 0) {
                    formatId = "30";
                } else {
                    formatId = "32";
                }
            }
        } catch (Exception e) {
        }
        return formatId;
    }

    /**
     * For format "30" or "50", wraps the encrypted ICC data as TLV: optional C1 PIN KSN, C7 PIN
     * block and C9 new PIN block, then C0 with the EMV KSN and C2 with the ICC data. For any other
     * format, or when icc or emvKsn is null, icc is returned untouched, which may be null. An
     * exception while building returns "".
     */
    private String buildPinData(String icc, String emvKsn, boolean isBuild) {
        if (icc != null && emvKsn != null) {
            try {
                // getFormatId queries the PED on each call, so one build can query it twice.
                if ("30".equals(this.getFormatId()) || "50".equals(this.getFormatId())) {
                    String newPinBlockTag = "";
                    String ksnTag = "C0" + Util.intToHexStr2(emvKsn.length() / 2).toUpperCase() + emvKsn;
                    // The C2 length takes a prefix: "81" when Util.intToHexStr2 gives two
                    // characters, "82" otherwise, so long ICC data still gets a correctly sized
                    // length.
                    String lenTag = Util.intToHexStr2(icc.length() / 2);
                    if (lenTag.length() == 2) {
                        lenTag = "81" + lenTag;
                    } else {
                        lenTag = "82" + lenTag;
                    }

                    String content_new = "C2" + lenTag + icc;
                    content_new = ksnTag + content_new;
                    // PIN fields are added only for online PIN, only when a block exists, and only
                    // when isBuild is true. onRequestOnline passes true; onTransFinish and its
                    // batch paths pass false and so never carry the PIN block.
                    if (!this.isOfflinePin && this.pinBlock != null && isBuild) {
                        String pinKsnStr = "";
                        if (this.pinKsn != null && this.pinKsn.length() > 0) {
                            pinKsnStr = "C1" + Util.intToHexStr2(this.pinKsn.length() / 2).toUpperCase() + this.pinKsn;
                        }

                        String pinBlockStr = "C7" + Util.intToHexStr2(this.pinBlock.length() / 2).toUpperCase() + this.pinBlock;
                        if (this.newPinBlock != null) {
                            newPinBlockTag = "C9" + Util.intToHexStr2(this.newPinBlock.length() / 2).toUpperCase() + this.newPinBlock;
                        }

                        // The PIN-related TLVs go in front of the C0/C2 pair, giving the order C1,
                        // C7, C9, C0, C2.
                        content_new = pinKsnStr + pinBlockStr + newPinBlockTag + content_new;
                    }

                    return content_new;
                }
            } catch (Exception e) {
                return "";
            }
        }

        return icc;
    }

    /**
     * Keeps from arpcData only the tags listed in emvTags, written as tag, upper-cased length and
     * value in emvTags order rather than input order. Tags that are absent are skipped, and null
     * or empty parse output yields "". The whole result is upper-cased at the end.
     */
    private String buildArpcData(String arpcData) {
        StringBuilder builder = new StringBuilder();
        List<TlvItem> tlvList = TlvParser.parse(arpcData);
        if (tlvList != null && !tlvList.isEmpty()) {
            for (int i = 0; i < this.emvTags.length; ++i) {
                TlvItem tlv = TlvParser.findByTag(tlvList, this.emvTags[i]);
                if (tlv != null) {
                    builder.append(this.emvTags[i]).append(tlv.length.toUpperCase()).append(tlv.value);
                }
            }
        }
        return builder.toString().toUpperCase();
    }

    /**
     * Fills resultParams with the card and track fields, leaving it usable for NFC_OFFLINE and the
     * magnetic result. The bundle is read under trackKsn with a capital K, but the value is stored
     * under trackksn.
     */
    private void buildMagData(Bundle backData) {
        Tip.i("this is build mag data");
        String encTrack1 = backData.getString("encTrack1");
        int track1Length = backData.getInt("track1Length");
        String encTrack2 = backData.getString("encTrack2");
        int track2Length = backData.getInt("track2Length");
        String encTrack3 = backData.getString("encTrack3");
        int track3Length = backData.getInt("track3Length");
        String maskPan = backData.getString("maskedPAN");
        String trackksn = backData.getString("trackKsn");
        String exp = backData.getString("expiryDate");
        String cardholder = backData.getString("cardholderName");
        String serviceCode = backData.getString("serviceCode");
        this.resultParams.put("formatID", this.getFormatId());
        this.resultParams.put("maskedPAN", maskPan == null ? "" : maskPan);
        this.resultParams.put("expiryDate", exp == null ? "" : exp);
        this.resultParams.put("cardholderName", cardholder == null ? "" : cardholder);
        this.resultParams.put("serviceCode", serviceCode == null ? "" : serviceCode);
        this.resultParams.put("track1Length", String.valueOf(track1Length));
        this.resultParams.put("track2Length", String.valueOf(track2Length));
        this.resultParams.put("track3Length", String.valueOf(track3Length));
        // A null track adds nothing to encTracks, as in buildTrackData.
        this.resultParams.put("encTracks", (encTrack2 == null ? "" : encTrack2) + (encTrack3 == null ? "" : encTrack3));
        this.resultParams.put("encTrack1", encTrack1 == null ? "" : encTrack1);
        this.resultParams.put("encTrack2", encTrack2 == null ? "" : encTrack2);
        this.resultParams.put("encTrack3", encTrack3 == null ? "" : encTrack3);
        this.resultParams.put("trackksn", trackksn == null ? "" : trackksn);
    }

    /**
     * Result codes 0 and 3 map to DECLINED. 1, 2, 4 and every other value, negatives included, map
     * to APPROVED.
     */
    private QPOSService.TransactionResult mapTransactionResult(int resultCode) {
        switch (resultCode) {
            case 0:
                return QPOSService.TransactionResult.DECLINED;
            case 1:
            case 2:
            case 4:
                return QPOSService.TransactionResult.APPROVED;
            case 3:
                return QPOSService.TransactionResult.DECLINED;
            default:
                return QPOSService.TransactionResult.APPROVED;
        }
    }

    /**
     * Turns a kernel error code into one service notification. -5, 0 and -20 produce nothing, and
     * any code not listed is reported as Error.UNKNOWN.
     */
    private void handleError(int errorCode) {
        switch (errorCode) {
            case -5:
            case 0:
                break;
            case -22:
                service.notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
                break;
            case -21:
                service.notifyDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, null);
                break;
            case -20:
                break;
            case -19:
                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            case -18:
                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            case -16:
                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            case -15:
                service.notifyTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                break;
            // For chip reads only, batch data saved by onTransFinish is sent before the TERMINATED
            // result.
            case -14:
                if (this.readerType == 2 && this.pendingBatchData != null) {
                    service.notifyBatchData(this.pendingBatchData);
                }

                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            // For chip reads, reversal data and batch data are sent first and DECLINED comes last.
            // For contactless, the result is NFC_DECLINED. For any other reader type, -13 produces
            // no notification.
            case -13:
                if (this.readerType == 2) {
                    if (this.reversalData != null) {
                        service.notifyReversalData(this.reversalData);
                    }

                    if (this.pendingBatchData != null) {
                        service.notifyBatchData(this.pendingBatchData);
                    }

                    service.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                } else if (this.readerType == 4) {
                    service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_DECLINED, null);
                }
                break;
            case -12:
                service.notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case -11:
                service.notifyTransactionResult(QPOSService.TransactionResult.INVALID_ICC_DATA);
                break;
            case -10:
                service.notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case -9:
                service.notifyTransactionResult(QPOSService.TransactionResult.APP_BLOCKED);
                break;
            case -8:
                service.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                break;
            case -7:
                service.notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED);
                break;
            case -6:
                service.onError(QPOSService.Error.COMM_ERROR);
                break;
            case -4:
                service.onError(QPOSService.Error.CMD_TIMEOUT);
                break;
            case -3:
                service.notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
                break;
            case -1:
                service.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            default:
                service.onError(QPOSService.Error.UNKNOWN);
        }
    }

    /**
     * Aborts quietly: with no trans handle nothing happens, a NullPointerException is swallowed,
     * and only a RemoteException is reported.
     */
    protected void abortTrans() {
        try {
            if (this.trans != null) {
                this.trans.abortTrans();
            }

        } catch (RemoteException remoteException) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        } catch (NullPointerException npe) {

        }
    }

    /**
     * Like abortTrans, but the service is also told the trade was aborted, including when a
     * NullPointerException is caught. When trans is null nothing is sent.
     */
    protected void abortAndReset() {
        try {
            if (this.trans != null) {
                this.trans.abortTrans();
                service.onTradeAborted();
            }

        } catch (RemoteException remoteException) {
            service.onError(QPOSService.Error.REMOTE_SERVICE_EXCEPTION);
        } catch (NullPointerException npe) {
            service.onTradeAborted();
        }

    }

    /**
     * Starts one kernel transaction. It normalises the currency code, clears the per-transaction
     * PIN, batch and reversal state, fills the start bundle from the arguments and service
     * settings, and registers the listener that drives the rest of the flow. ped and trans must be
     * non-null, or this throws.
     */
    protected void startTrade(final int keyIndex, final long amount, final String dateTime, final int transtype,String transCurrencyCode,final long cashbackAmount,int timeout) throws RemoteException {
        final Bundle bundle = new Bundle();
        // A null or empty code falls back to "0156", and a three-character code is zero-padded to
        // four, so "840" becomes "0840".
        if (transCurrencyCode == null || "".equals(transCurrencyCode)) {
            transCurrencyCode = "0156";
        }
        if (transCurrencyCode.length() == 3) {
            transCurrencyCode = "0" + transCurrencyCode;
        }
        // Clearing these here keeps a PIN block, KSN or batch data from the previous card out of
        // this transaction's payloads. trackData is not cleared here.
        resultParams = new Hashtable();
        this.pinBlock = null;
        this.pinKsn = null;
        this.newPinBlock = null;
        this.pendingBatchData = null;
        this.reversalData = null;
        this.keyIndex = keyIndex;
        bundle.putInt("readerType", service.getReaderType());
        bundle.putInt("magType", 0);
        bundle.putInt("iccType", 0);
        bundle.putInt("rfcType", 0);
        bundle.putInt("transType", transtype);
        // A transId is sent only for transaction type 0xff.
        if(transtype == 0xff){
            bundle.putInt("transId",service.getTransId());
        }

        bundle.putLong("authAmount", amount);
        bundle.putLong("otherAmount", cashbackAmount);
        bundle.putInt("traceNo", 0);
        bundle.putBoolean("isForceOnline", false);
        bundle.putBoolean("isSupportEC", true);
        bundle.putBoolean("isSupportSM",false);
        bundle.putString("dateTime",dateTime);
        bundle.putString("transCurrencyCode",transCurrencyCode);
        bundle.putInt("keyIndex",keyIndex);
        bundle.putInt("timeout",timeout);
        bundle.putInt("panFrontLen",service.getPanFrontLen());
        bundle.putInt("panBackLen",service.getPanBackLen());
        // encMode is 1 when the key structure is 0 and 0 otherwise.
        bundle.putInt("keyStruct",ped.getKeyStruct());
        if(ped.getKeyStruct()== 0){
            bundle.putInt("encMode",1);
        }else{
            bundle.putInt("encMode",0);
        }

        bundle.putBoolean("autoIncKsn",true);
        bundle.putInt("keyMode",service.getKeyMode());
        bundle.putBoolean("isNoPinForMag",service.isNoPinForMag());
        // The finished flag is lowered before the kernel starts, so it is already set when
        // callbacks from this transaction arrive.
        service.setTradeFinished(false);
        this.trans.startTrans(bundle, new SDKEmvTransListener.Stub() {
            // Maps kernel display messages onto service displays. CARD_READ_OK, Enter_PIN and
            // unknown types show nothing, MULTIPLE_CARD is reported as a transaction result, and
            // SEE_PHONE as a do-trade result with an empty table.
            @Override
            public void onDispMsg(int msgType, String msg) throws RemoteException {
                Tip.i("onDispMsg " + msgType + "  msg = " + msg);
                if (msgType == SDKDevConstant.EmvMessageType.TRY_ANOTHER_FACE.getCode()) {
                    service.notifyDisplay(QPOSService.Display.TRY_ANOTHER_INTERFACE);
                } else if (msgType == SDKDevConstant.EmvMessageType.REMOVE_CARD.getCode()) {
                    service.notifyDisplay(QPOSService.Display.REMOVE_CARD);
                } else if (msgType == SDKDevConstant.EmvMessageType.CARD_READ_OK.getCode()) {
                    // 什么都不做
                } else if (msgType == SDKDevConstant.EmvMessageType.PROCESSING.getCode()) {
                    service.notifyDisplay(QPOSService.Display.PROCESSING);
                } else if (msgType == SDKDevConstant.EmvMessageType.PIN_SUCCESS.getCode()) {
                    service.notifyDisplay(QPOSService.Display.PIN_OK);
                } else if (msgType == SDKDevConstant.EmvMessageType.TERMINATE.getCode()) {
                    service.notifyDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                } else if (msgType == SDKDevConstant.EmvMessageType.Enter_PIN.getCode()) {
                } else if (msgType == SDKDevConstant.EmvMessageType.CLEAR_DISPLAY.getCode()) {
                    service.notifyDisplay(QPOSService.Display.CLEAR_DISPLAY_MSG);
                } else if (msgType == SDKDevConstant.EmvMessageType.PRESENT_CARD_AGAIN.getCode()) {
                    service.notifyDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
                } else if (msgType == SDKDevConstant.EmvMessageType.MULTIPLE_CARD.getCode()) {
                    service.notifyTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                } else if (msgType == SDKDevConstant.EmvMessageType.SEE_PHONE.getCode()) {
                    service.notifyDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, new Hashtable<String, String>());
                } else if (msgType == SDKDevConstant.EmvMessageType.LAST_TRY_TO_ENTER_PIN.getCode()) {
                    service.notifyDisplay(QPOSService.Display.INPUT_LAST_OFFLINE_PIN);
                }
            }

            @Override
            public void onRequestAmount(int amountType) throws RemoteException {

            }

            @Override
            public void onConfirmCardNo(String cardNo) throws RemoteException {
                Tip.i("onConfirmCardNo");
                service.notifyConfirmCardNo(cardNo);
            }

            @Override
            public void onConfirmCertInfo(String certType, String certInfo) throws RemoteException {
                Tip.i("onConfirmCertInfo ==" + certType + "  " + certInfo);
            }

            // Publishes the application list, then holds the kernel's callback thread until
            // someone sets the EMV trade state off WAITING, normally after selectApp has imported
            // the choice. An interrupt during the wait becomes a RuntimeException.
            @Override
            public void onSelectApp(List<String> appNameList) throws RemoteException {
                service.setEmvTradeState(SmartQPOSService.EmvTradeState.WAITING);
                service.setAppList(appNameList);
                service.notifySelectApp(appNameList);
                while (service.getEmvTradeState() == SmartQPOSService.EmvTradeState.WAITING) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            // Stores the offline flag, card number and try count that startPinEntry then copies
            // into the PIN bundle. The host gets an optional callback, and entry always starts
            // with isBuild true, so the KSN auto-increments.
            @Override
            public void onRequestPin(boolean isOfflinePin, int tryNum, String sdkCardNo) throws RemoteException
            {
                // 获取卡号
                TransactionHelper.this.isOfflinePin = isOfflinePin;
                service.setOnlinePin(!isOfflinePin);
                cardNo = sdkCardNo;
                TransactionHelper.this.tryNum = tryNum;
                service.setPinTryNum(TransactionHelper.this.tryNum);
                if (service.needPinRequestCallback()) {
                    service.notifyRequestPin(isOfflinePin, tryNum);
                }
                startPinEntry("Pls input pin", true, true);
            }

            @Override
            public void onRequestOnline(Bundle backData) throws RemoteException {
                Tip.i("onRequestOnline ");
                // Only key names and value types are logged, never the values.
                if (backData != null) {
                    for (String key : backData.keySet()) {
                        Object value = backData.get(key);
                        Tip.i(key + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }

                String field55 = backData.getString("arqcData");
                String encField55 = backData.getString("encArqcData");
                String emvKsn = backData.getString("emvKsn");
                maskedPan = backData.getString("maskedPAN");
                // Chip reads build a payload for the host. Format "30" or "50" uses the filtered
                // tags, then the C4 PAN, then the TLV-wrapped encrypted ICC and PIN data; other
                // formats use the length-prefixed buildTrackData record.
                if (readerType != 4 && readerType != 1) {
                    String data;
                    if (!"30".equals(getFormatId()) && !"50".equals(getFormatId())) {
                        data = buildTrackData(backData);
                    } else {
                        data = buildArpcData(field55) + encodeMaskedPan(maskedPan) + buildPinData(encField55, emvKsn, true);
                    }
                    service.notifyRequestOnline(data);
                } else {
                    // Magnetic and contactless reads skip the host round trip: resultParams is
                    // filled and a fixed response goes straight back to the kernel with an empty
                    // field55.
                    buildMagData(backData);
                    sendOnlineResult("8A023030", "");
                }
            }

            @Override
            public void onReadCardTransLog(List<SDKCardTransLog> list) throws RemoteException {
                for (SDKCardTransLog log : list) {
                    Tip.i("onReadCardTransLog = " + log);
                }
            }

            @Override
            public void onReadCardLoadLog(List<SDKCardLoadLog> list) throws RemoteException {
                Tip.i("onReadCardLoadLog = ");
            }

            @Override
            public void onReadEcBalance(String balance, String holderName, String balanceCode, String currencyCode) throws RemoteException {

            }

            @Override
            public void onTransFallback() throws RemoteException {
                service.notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
            }

            @Override
            public void onTransFinish(Bundle backData) throws RemoteException {
                Tip.i("onTransFinish  ===");
                if (backData != null) {
                    for (String key : backData.keySet()) {
                        Object value = backData.get(key);
                        Tip.i(key + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }

                // A missing errorCode defaults to -1, which handleError reports as TERMINATED.
                int errorCode = backData.getInt("errorCode", -1);
                String errorMsg = backData.getString("errorMsg");
                int authRet = backData.getInt("authRet");
                String reversalData = backData.getString("reversalData");
                String field55 = backData.getString("tcData");
                String encField55 = backData.getString("encTcData");
                String encArqcData = backData.getString("encArqcData");
                String emvKsn = backData.getString("emvKsn");
                String maskedPAN = backData.getString("maskedPAN");
                // An empty or missing PAN here falls back to the one saved during onRequestOnline.
                if (maskedPAN == null || "".equals(maskedPAN)) {
                    maskedPAN = TransactionHelper.this.maskedPan;
                }
                // encryptedTradeData is built without PIN fields (isBuild false) and may be
                // overwritten below for contactless outcomes.
                if (encArqcData != null) {
                    service.encryptedTradeData = buildPinData(encArqcData, emvKsn, false);
                }
                TransactionHelper.this.reversalData = reversalData;
                String data;
                if (TransactionHelper.this.readerType == 4) {
                    if (errorCode != 0) {
                        TransactionHelper.this.handleError(errorCode);
                    } else {
                        // For contactless with no error, authRet 0 or 3 gives NFC_DECLINED, 4
                        // gives NFC_ONLINE, 1 gives NFC_OFFLINE after refreshing resultParams, and
                        // 2 gives REQUEST_ONLINE. Any other value sends nothing.
                        if (authRet != 0 && authRet != 3) {
                            if (authRet == 4) {
                                service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, TransactionHelper.this.resultParams);
                            } else if (authRet == 1) {
                                TransactionHelper.this.buildMagData(backData);
                                service.encryptedTradeData = TransactionHelper.this.buildPinData(encField55, emvKsn, false);
                                service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_OFFLINE, TransactionHelper.this.resultParams);
                            } else if (authRet == 2) {
                                service.notifyDoTradeResult(QPOSService.DoTradeResult.REQUEST_ONLINE, TransactionHelper.this.resultParams);
                            }
                        } else {
                            service.encryptedTradeData = TransactionHelper.this.buildPinData(encField55, emvKsn, false);
                            service.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_DECLINED, TransactionHelper.this.resultParams);
                        }
                    }
                } else if (readerType == 1) {
                    if (errorCode != 0) {
                        handleError(errorCode);
                    } else {
                        service.notifyDoTradeResult(QPOSService.DoTradeResult.MCR, resultParams);
                    }
                } else {
                    // For chip reads, success sends batch data and then APPROVED. With format "30"
                    // the batch also carries the C4 PAN and the wrapped TC data; every other
                    // format, "50" included, sends only the filtered tags.
                    if (errorCode == 0) {
                        if ("30".equals(getFormatId())) {
                            data = buildArpcData(field55) + encodeMaskedPan(maskedPAN) + buildPinData(encField55, emvKsn, false);
                            service.onRequestBatchData(data);
                        } else {
                            data = buildArpcData(field55);
                            service.onRequestBatchData(data);
                        }
                        service.notifyTransactionResult(QPOSService.TransactionResult.APPROVED);
                    } else {
                        // Stored before handleError runs, since the -13 and -14 branches send this
                        // field.
                        pendingBatchData = buildPinData(encField55, emvKsn, false);
                        handleError(errorCode);
                    }
                }
            }

            @Override
            public void onStartCheckCard(int readerType, int timeout) throws RemoteException {

            }

            // Records the reader type that later callbacks branch on. Only a chip read is
            // announced right away, as ICC followed by PLEASE_WAIT.
            @Override
            public void onStopCheckCard(int readerType) throws RemoteException {
                TransactionHelper.this.readerType = readerType;
                if (TransactionHelper.this.readerType == 2) {
                    service.notifyDoTradeResult(QPOSService.DoTradeResult.ICC, new Hashtable<String, String>());
                    service.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
                }
            }
            // pinType 1 is treated as offline PIN and every other type as online. Types 3 and 4
            // show INPUT_NEW_PIN when the host wants no PIN callback, and their entry starts with
            // isBuild false, so the KSN is not auto-incremented.
            @Override
            public void onRequestPinByType(int pinType, int tryNum, String sdkCardNo) throws RemoteException {
                TransactionHelper.this.pinType = pinType;
                Tip.i("onRequestPinByType = " + pinType);
                if (pinType == 1) {
                    TransactionHelper.this.isOfflinePin = true;
                } else {
                    TransactionHelper.this.isOfflinePin = false;
                }
                service.setOnlinePin(!isOfflinePin);
                cardNo = sdkCardNo;
                TransactionHelper.this.tryNum = tryNum;
                service.setPinTryNum(TransactionHelper.this.tryNum);
                if (service.needPinRequestCallback()) {
                    service.notifyRequestPin(isOfflinePin, tryNum);
                }else {
                    if (pinType == 3 || pinType == 4) {
                        service.notifyDisplay(QPOSService.Display.INPUT_NEW_PIN);
                    }
                }

                if(pinType == 3 || pinType == 4) {
                    startPinEntry("Pls input pin", true,false);
                }else {
                    startPinEntry("Pls input pin", true, true);
                }
            }
        });
    }

    /**
     * Returns the table from the most recent buildTrackData call, or a new empty table if none was
     * built. The argument is not read.
     */
    protected Hashtable<String, String> getTrackData(String trackCipherTlvData) {
        return this.trackData == null ? new Hashtable() : this.trackData;
    }

    /**
     * Hands the chosen application to the kernel. Does nothing when there is no trans handle.
     */
    protected void selectApp(String id) throws RemoteException {
        if (this.trans != null) {
            this.trans.importAppSelection(0, id);
        }

    }


    /**
     * Starts PED PIN entry for the kernel. The offline flag, try count, card number and key index
     * come from fields set earlier by startTrade and the PIN request callbacks. needCallBack
     * becomes the bypass flag and isBuild the KSN auto-increment flag. The outcome arrives through
     * pinListener.
     */
    protected void startPinEntry(String message, boolean needCallBack, boolean isBuild) throws RemoteException {
        Bundle bundle_keyPin = new Bundle();
        bundle_keyPin.putInt("minLen", 4);
        bundle_keyPin.putInt("maxLen", 12);
        bundle_keyPin.putBoolean("bypass", needCallBack);
        bundle_keyPin.putBoolean("isOffline", isOfflinePin);
        bundle_keyPin.putInt("tryNum", tryNum);
        bundle_keyPin.putInt("keyIndex", keyIndex);
        Tip.i("startPinEntry");
        bundle_keyPin.putString("cardNo", cardNo);
        bundle_keyPin.putString("title", message);
        bundle_keyPin.putInt("keyMode",service.getKeyMode());
        bundle_keyPin.putInt("keyType", 0);
        bundle_keyPin.putBoolean("autoIncKsn", isBuild);
        bundle_keyPin.putInt("timeout", 60);
        bundle_keyPin.putInt("format", 0);
        bundle_keyPin.putInt("enterType", 1);
        bundle_keyPin.putBoolean("randomKey", service.isRandomKeyboard());
        ped.startEnterPin(bundle_keyPin, this.pinListener);
    }

    /**
     * Starts host-requested PIN entry with the caller's key index, length and timeout.
     * pinRequested is raised so onSuccess also sends the PIN block and KSN to the host through
     * notifyPinResult.
     */
    protected void startOnlinePin(String message, int maxLen, int keyindex_pik, String cardNo, int timeout, boolean isBypass) throws RemoteException {
        this.pinRequested = true;
        Bundle bundle = new Bundle();
        bundle.putString("cardNo", cardNo);
        bundle.putInt("minLen", 4);
        bundle.putInt("maxLen", maxLen);
        bundle.putBoolean("bypass", isBypass);
        bundle.putBoolean("isOffline", this.isOfflinePin);
        bundle.putBoolean("autoIncKsn", true);
        bundle.putInt("keyType", 0);
        bundle.putInt("keyIndex", keyindex_pik);
        bundle.putString("message", message);
        bundle.putInt("keyMode",service.getKeyMode());
        bundle.putBoolean("autoIncKsn", true);
        bundle.putInt("format", 0);
        bundle.putInt("timeout", timeout);
        bundle.putInt("enterType", 1);
        ped.startEnterPin(bundle, this.pinListener);
    }

    /**
     * Passes the host's answer to the kernel. The first four characters of respCode are dropped
     * and the rest is converted from hex, so respCode must be at least four characters long or
     * substring throws.
     */
    protected void sendOnlineResult(String respCode, String field55) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("respCode", Util.convertHexToString(respCode.substring(4)));
        bundle.putString("respMsg", "");
        bundle.putString("authCode", "");
        bundle.putString("field55", field55);
        this.trans.importOnlineResult(bundle);
    }

    /**
     * Shared by startPinEntry and startOnlinePin. Cancel, timeout and error each import status -3
     * with no PIN so the kernel can move on; success imports 0 with the PIN.
     */
    private SDKEnterPinListener pinListener = new SDKEnterPinListener.Stub() {
        @Override
        public void onKeyDown(int len, int key) {
            Tip.i("onKeyDown == " + len);
            service.notifyPinInputLength(len);
        }

        @Override
        public void onCancel() throws RemoteException {
            // A length of -1 tells the host that entry has ended; onSuccess sends the same signal.
            trans.importPin(-3, null);
            service.notifyPinInputLength(-1);
        }

        @Override
        public void onTimeout() throws RemoteException {
            trans.importPin(-3, null);
            service.onError(QPOSService.Error.TIMEOUT);
        }

        @Override
        public void onSuccess(byte[] pin, byte[] ksn) throws RemoteException {
            // The entered block is hex-encoded and stored before the kernel is resumed, so later
            // payload building can see pinBlock and pinKsn.
            service.notifyPinInputLength(-1);
            service.notifyDisplay(QPOSService.Display.PROCESSING);
            if (pin != null) {
                Tip.i("inpout pin success");
                // Types 3 and 4 fill newPinBlock. Even then, the older pinBlock is what gets
                // stored in resultParams and the PIN result, and it may be null, in which case it
                // is left out.
                if (pinType != 4 && pinType != 3) {
                    pinBlock = Util.byteArray2Hex(pin);
                } else {
                    newPinBlock = Util.byteArray2Hex(pin);
                }

                if (pinBlock != null) resultParams.put("pinBlock", pinBlock);
            }

            // The PIN KSN is kept only when the key structure is 0 and the PED returned one.
            if (ped.getKeyStruct() == 0 && ksn != null) {
                pinKsn = Util.byteArray2Hex(ksn);
                resultParams.put("pinKsn", pinKsn);
            }

            // Sent only for entry started by startOnlinePin and only when a PIN was entered, and
            // the flag is then cleared. The table leaves out any value that is null.
            if (pinRequested && pin != null) {
                Hashtable<String, String> pinParams = new Hashtable();
                if (pinKsn != null) {
                    pinParams.put("pinKsn", pinKsn);
                }

                if (pinBlock != null) pinParams.put("pinBlock", pinBlock);
                service.notifyPinResult(pinParams);
                pinRequested = false;
            }

            trans.importPin(0, pin);
        }

        @Override
        public void onError(int errCode, String errorMessage) throws RemoteException {
            Tip.i("inpout pin onError" + errorMessage);
            trans.importPin(-3, null);
            service.onError(QPOSService.Error.COMM_ERROR);
        }
        // Blocks the PED callback thread until the trade state leaves WAITING, giving the host
        // time to supply a layout. The result is whatever getKeyboardLayout then returns, null
        // included.
        @Override
        public byte[] onInitKeyboardLayout() throws RemoteException {
            Tip.i("== onInitKeyboardLayout =");
            service.setEmvTradeState(SmartQPOSService.EmvTradeState.WAITING);
            while (service.getEmvTradeState() == SmartQPOSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            Tip.i("== onInitKeyboardLayout = 111");
            if(service.getKeyboardLayout() == null){
              return null;
            }
            return service.getKeyboardLayout();
        }

        @Override
        public void onUpdateKeyButton(byte[] sortKeyButton) throws RemoteException {
            Tip.i("== onUpdateKeyButton =");
            List<String> updateKeyButton = new ArrayList<>();
            // Each byte becomes its signed decimal text, so 0xFF is sent as "-1". The list goes to
            // the host together with the current try count.
            for (byte i : sortKeyButton) {
                updateKeyButton.add(String.valueOf(i));
                Tip.d("== onUpdateKeyButton i =" + i);
            }
            service.notifyKeyButtons(updateKeyButton, tryNum);
        }

        @Override
        public void onUpdateMessage(String title, String timeout, String strCount) throws RemoteException {
            Tip.i("title= " + title + " message= " + timeout + " information= " + strCount);
        }
    };
    
    /**
     * The tags buildArpcData keeps, in the order it writes them. Instance initialisers run before
     * the constructor body, so the array is ready despite being declared last.
     */
    private String[] emvTags = new String[]{"5F20", "9F16", "9F4E", "8E", "5F25", "4F", "9F07", "9F0D", "9F0E", "9F0F", "9F39", "9B", "5F28", "9F4C", "50", "9F06", "9F21", "9F12", "9F11", "5F24", "9A", "9F02", "9F03", "9F34", "5F30"};

}
