/*
 * Runs one card payment through the platform EMV kernel and the terminal's PIN security module,
 * and turns the kernel's callbacks into calls on D70POSService. startTransaction clears the
 * per-transaction PIN and track state and starts the kernel with a TransactionListener. The kernel
 * then calls back in turn for trade type, application choice, card info, PIN entry, online
 * authorisation and the final result. PIN entry runs on a pool thread through POIHsmManage with a
 * PinEventListener; its outcome returns to the kernel through onSetPinResponse, and the PIN block
 * and KSN are kept for the online payload. Several callbacks block by polling shared state (the
 * trade state on posService, or lastOnlineResult) every 20 ms until the host side answers. Card
 * fields collect in tradeResultFields, which onEmvProcess recreates, so every later callback
 * depends on onEmvProcess having run first.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.UiController;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.utils.CertificateUtil;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvUtil;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.bean.EmvCard;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvElement;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvList;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvParser;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;
import com.pos.sdk.emvcore.IPosEmvCoreListener;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Fields below carry state from one callback to the next. startTransaction resets only the PIN
 * block, KSN and track fields, so the PIN inputs, pinRetryLimit and tradeType keep their last
 * values until a callback overwrites them.
 */
public class EMVCoreManager {

    /**
     * Assigned only when the constructor receives a non-null service. If it stays null, the first
     * encrypt-params build or callback fails with a NullPointerException.
     */
    private D70POSService posService;

    public Context context;
    private UiController uiController;

    private POIEmvCoreManager emvCoreManager;
    private TransactionListener transactionListener;

    private POIHsmManage hsmManage;
    private PinEventListener pinListener;

    /**
     * A new table is created in onEmvProcess for each transaction. PIN, track and card fields are
     * written here and handed to sendDoTradeResult. buildEncryptedEmvData also writes maskedPAN
     * into it, so that method must not run before onEmvProcess.
     */
    Hashtable<String, String> tradeResultFields;
    /**
     * Filled only by buildOnlinePayload and returned as-is by getTradeFields. It therefore
     * reflects the last contact payload built with a non-"0000" key type.
     */
    private Hashtable<String, String> emvFields = new Hashtable();
    /**
     * Set by onPinBlockReady and cleared by startTransaction. A null value means no PIN block
     * exists for this transaction, and the payload builders then leave out the PIN records.
     */
    private String pinBlockHex;
    private String pinKsnHex;
    /**
     * Only a starting value: requestPinBlock always overwrites it, with 2 for the "0000" key type
     * and 1 otherwise.
     */
    private int pinBlockFormat = 2;

    /**
     * Indices 0 to 9 hold the digit codes. onKeyboardShow uses only indices 10, 11 and 12, for the
     * three non-digit key bytes it recognises.
     */
    private String[] keyboardCodes = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "00", "0D", "0E", "0F"};

    /**
     * Each PIN input below is overwritten in onRequestInputPin only when its key is present in the
     * kernel's extras. An absent key keeps whatever the previous PIN request left.
     */
    private boolean pinBypass;
    private boolean pinEncrypt;
    private String pinCard;
    private int keyIndex;
    private int pinCounter;
    private boolean pinPlainMode;
    /**
     * Passed unchanged as the allowed-length list to every PED entry call: PIN block, plain verify
     * and cipher verify.
     */
    private String allowedPinLengths = "0,4,5,6,7,8,9,10,11,12";
    private int pinTimeout = PinEntryTimeOut;
    /**
     * Passed to the plain and cipher verify calls. onEmvProcess sets it to 0 for trade type 1, and
     * nothing shown sets it back to 10, so it stays 0 for the rest of this object's life.
     */
    private int pinRetryLimit = 10;

    /**
     * Copied by verifyCipherPin into a PedRsaPinKey. All three must be non-null together whenever
     * pinModule is set.
     */
    private byte[] pinCardRandom;
    private byte[] pinModule;
    private byte[] pinExponent;

    /**
     * type is the value sent to the kernel as outAuthRespCode. WAITING shares 0 with APPROVE, so
     * it is only a sentinel compared by identity in the online polling loop and is never sent.
     */
    protected enum OnlineResult {
        APPROVE(0, "Approve"),
        FAIL(1, "Fail"),
        DENIAL(2, "Denial"),
        REFER_TO_CARD_ISSUER(3, "Refer To Card Issuer"),
        WAITING(0, "WAITING");
        private final int type;
        private final String name;

        private OnlineResult(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * Written from the host side through setOnlineResult. onRequestOnlineProcess sets it to
     * WAITING and polls until it changes.
     */
    protected OnlineResult lastOnlineResult = OnlineResult.APPROVE;

    /**
     * Trade type from the last onEmvProcess. 1 is reported at once as ICC, 2 is logged as nfc and
     * finishes as NFC_ONLINE, and 4 carries track1 to track3 extras and finishes as MCR.
     */
    private int tradeType;
    /**
     * buildTagData emits these tags in exactly this order and skips any tag the card data lacks.
     */
    private String[] tlvTagsToSend = new String[]{"5F20", "9F16", "9F4E", "8E", "5F25", "4F", "9F07", "9F0D", "9F0E", "9F0F", "9F39", "9B", "5F28", "9F4C", "50", "9F06", "9F21", "9F12", "9F11", "5F24", "9A", "9F02", "9F03", "9F34", "5F30"};

    /**
     * The UI controller is initialised here, and a single TransactionListener is created and
     * reused by every later startTransaction.
     */
    protected EMVCoreManager(D70POSService posSerivce, Context context) {
        if (posSerivce != null) {
            this.posService = posSerivce;
        }
        this.context = context;
        uiController = UiController.getInstance(context);
        uiController.init();
        this.emvCoreManager = POIEmvCoreManager.getDefault();
        this.transactionListener = new TransactionListener();
    }

    /**
     * For the "0000" key type this selects key slot keyIndex + 2, type 3, padding byte '0' and
     * mode 2. Otherwise it selects keyIndex, type 7 and mode 1. For example, keyIndex 1 gives slot
     * 3 or slot 1. Both branches share an all-zero vector, EMV data encryption and raw output with
     * no Base64.
     */
    private Bundle buildContactEncryptParams() {
        // "0".getBytes() yields the single character byte for '0' (0x30), not a zero byte, and
        // only element 0 is used.
        byte[] padding = "0".getBytes();
        Bundle bundle = new Bundle();
        if ("0000".equals(posService.getEncryptKeyType())) {
            bundle.putInt("encryptKeyIndex", this.keyIndex + 2);
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptKeyIndex", this.keyIndex);
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", 1);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    /**
     * Same as the contact bundle except that the key slot is keyIndex in both key-type branches.
     * With keyIndex 1 the magstripe bundle uses slot 1 while contact and contactless use slot 3.
     */
    private Bundle buildMagstripeEncryptParams() {
        byte[] padding = "0".getBytes();
        Bundle bundle = new Bundle();
        bundle.putInt("encryptKeyIndex", this.keyIndex);
        if ("0000".equals(posService.getEncryptKeyType())) {
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", 1);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    /**
     * Identical to buildContactEncryptParams; both are built on every startTransaction.
     */
    private Bundle buildContactlessEncryptParams() {
        byte[] padding = "0".getBytes();
        Bundle bundle = new Bundle();
        if ("0000".equals(posService.getEncryptKeyType())) {
            bundle.putInt("encryptKeyIndex", this.keyIndex + 2);
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptKeyIndex", this.keyIndex);
            bundle.putInt("encryptType", 7);
            bundle.putInt("encryptMode", 1);
        }
        bundle.putByteArray("encryptVector", Util.HexStringToByteArray("0000000000000000"));
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    /**
     * Shared between encryptTracks, buildOnlinePayload and onRequestOnlineProcess, and reset to
     * empty in startTransaction. Lengths hold the clear track's hex character count as text.
     * encTrack3 and track3Length are only ever reset here, so they always stay empty.
     */
    String track1Length = "";
    String track2Length = "";
    String track3Length = "";

    String encTrack1 = "";
    String encTrack2 = "";
    String encTrack3 = "";

    //try to use HSM manager to encrypt
    private void encryptTracks() {
        // Reads tags 56 and 57 separately from the kernel. Each track is encrypted only when the
        // kernel returns data and the parsed list contains that tag; otherwise the field keeps its
        // reset value.
        TlvParser tlvParser = new TlvParser();

        {
            // getKernel returns TLV-encoded bytes, so the tag is found by parsing rather than by
            // taking the raw array as the value.
            byte[] tags56Data = this.emvCoreManager.getKernel(new String[]{"56"});
            if (tags56Data != null) {
                Tip.i("GetKernel track1 length:" + tags56Data.length);
                TlvList tlv = tlvParser.parse(tags56Data);
                TlvElement selectedTlv = tlv.find(new TlvTag("56"));
                if (selectedTlv != null) {
                    String hexTrackData = selectedTlv.getHexValue();
                    // Recorded before padding. A 38-character hex value stores "38", which
                    // buildOnlinePayload later uses as this track's length prefix.
                    track1Length = hexTrackData.length() + "";
                    if ((hexTrackData.length()) / 16 != 0) {
                        // For 38 characters this appends 16 - 38 % 16 = 10 '0' characters, giving
                        // 48, a whole number of 16-character blocks.
                        hexTrackData = Util.padStringWithEnd(hexTrackData, 16 - hexTrackData.length() % 16, '0');
                    }

                    PosByteArray out = new PosByteArray();
                    // The PED receives the character bytes of the hex text, not the decoded bytes,
                    // with the literal 1 as its second argument. The ciphertext is kept as hex.
                    POIHsmManage.getDefault().PedCalDesPan(this.keyIndex, 1, hexTrackData.getBytes(), out);
                    Tip.i("Get en track1:" + Util.byteArray2Hex(out.buffer));
                    encTrack1 = Util.byteArray2Hex(out.buffer);
                }
            }
        }
        {
            // Same steps as track 1, for tag 57, filling track2Length and encTrack2.
            byte[] tags57Data = this.emvCoreManager.getKernel(new String[]{"57"});
            if (tags57Data != null) {
                Tip.i("GetKernel track2 length:" + tags57Data.length);
                TlvList tlv = tlvParser.parse(tags57Data);
                TlvElement selectedTlv = tlv.find(new TlvTag("57"));
                if (selectedTlv != null) {
                    String hexTrackData = selectedTlv.getHexValue();
                    track2Length = hexTrackData.length() + "";
                    if ((hexTrackData.length()) / 16 != 0) {
                        hexTrackData = Util.padStringWithEnd(hexTrackData, 16 - hexTrackData.length() % 16, '0');
                    }

                    PosByteArray out = new PosByteArray();
                    POIHsmManage.getDefault().PedCalDesPan(keyIndex, 1, hexTrackData.getBytes(), out);
                    Tip.i("Get en track2:" + Util.byteArray2Hex(out.buffer));
                    encTrack2 = Util.byteArray2Hex(out.buffer);
                }
            }
        }
    }

    /**
     * Builds the contact online payload used when the key type is not "0000". It appends the plain
     * TLV, then encrypted tracks, the fixed format id, masked PAN, expiry, service code, name, PIN
     * block and KSN, and expiry again. Each record carries a one-byte hex length prefix taken from
     * intToHexStr2 of half its hex length. The same values are also copied into emvFields.
     */
    private String buildOnlinePayload(byte[] tagData, byte[] encData) {
        StringBuffer sb = new StringBuffer();
        TlvParser tlvParser = new TlvParser();
        TlvList tlv = tlvParser.parse(tagData);
        TlvList encTlv = tlvParser.parse(encData);

        String pan = "";
        String CardExpirationDate = "";
        String ServiceCode = "";
        String CardholderName = "";

        //CardExpirationDate
        CardExpirationDate = tlv.find(new TlvTag("5F24")) != null ? tlv.find(new TlvTag("5F24")).getHexValue() : "";

        if (tlv.find(new TlvTag("5F30")) == null) {
            ServiceCode = "";
        } else {
            ServiceCode = tlv.find(new TlvTag("5F30")).getHexValue();
        }
        if (tlv.find(new TlvTag("5F20")) == null) {
            CardholderName = "";
        } else {
            CardholderName = tlv.find(new TlvTag("5F20")).getHexValue();
        }
        if (tlv.find(new TlvTag("5F34")) != null) {
            tlv.find(new TlvTag("5F34")).getHexValue();
        }

        if (tlv.find(new TlvTag("5F24")) == null) {
            CardExpirationDate = "";

        } else {
            CardExpirationDate = tlv.find(new TlvTag("5F24")).getHexValue();

        }

        if (tagData != null) {
            String tagDataHex = Util.byteArray2Hex(tagData);
            sb.append(Util.intToHexStr2(tagDataHex.length() / 2));
            sb.append(tagDataHex);
        }
        //track1
        if (encTrack1 != null && !"".equals(encTrack1)) {
            // The prefix is the clear track's hex character count from encryptTracks, not the
            // ciphertext length. Integer.valueOf fails if track1Length is ever non-numeric while
            // encTrack1 is set.
            sb.append(Util.intToHexStr2(Integer.valueOf(track1Length)));
            sb.append(encTrack1);
        }
        //track2
        if (encTrack2 != null && !"".equals(encTrack2)) {
            sb.append(Util.intToHexStr2(Integer.valueOf(track2Length)));
            sb.append(encTrack2);
        }

        // Format ID = 32
        String formatId = "0132";
        // Always written, between the track records and the card records, whether or not the card
        // records that follow exist.
        sb.append(formatId);

        //maskedPAN
        if (encTlv.find(new TlvTag("DF33")) != null) {
            // DF33 holds the masked PAN as hex of text. It is decoded, each '*' becomes '0', and
            // the prefix is half the text length, so a 16-character PAN gets a prefix for 8.
            String panHex = encTlv.find(new TlvTag("DF33")).getHexValue();
            String pan1 = Util.convertHexToString(panHex);
            pan = pan1.replace("*", "0");
            sb.append(Util.intToHexStr2(pan.length() / 2));
            sb.append(pan);
        }
        if (CardExpirationDate.length() > 0) {
            sb.append(Util.intToHexStr2(CardExpirationDate.length() / 2));
            sb.append(CardExpirationDate);
        }
        //ServiceCode
        if (!TextUtils.isEmpty(ServiceCode)) {
            sb.append(Util.intToHexStr2(ServiceCode.length() / 2));
            sb.append(ServiceCode);
        }
        //CardholderName
        if (!CardholderName.isEmpty()) {
            sb.append(Util.intToHexStr2(CardholderName.length() / 2));
            sb.append(CardholderName);
        }
        // pin block and pin ksn
        if (this.pinBlockHex != null) {
            sb.append(Util.intToHexStr2(this.pinBlockHex.length() / 2));
            sb.append(this.pinBlockHex);
        }
        if (this.pinKsnHex != null) {
            sb.append(Util.intToHexStr2(this.pinKsnHex.length() / 2));
            sb.append(this.pinKsnHex);
        }
        //cardExpiryDate
        if (!TextUtils.isEmpty(CardExpirationDate)) {
            sb.append(Util.intToHexStr2(CardExpirationDate.length() / 2));
            sb.append(CardExpirationDate);
        }
        // cardholderName is stored decoded from hex, while the payload carries it as hex.
        // encTracks joins encTrack2 with encTrack3, which is always empty here.
        emvFields.put("formatID", "32");
        emvFields.put("maskedPAN", pan);
        emvFields.put("expiryDate", CardExpirationDate);
        emvFields.put("cardholderName", Util.convertHexToString(CardholderName));
        emvFields.put("serviceCode", ServiceCode);
        emvFields.put("track1Length", String.valueOf(track1Length));
        emvFields.put("track2Length", String.valueOf(track2Length));
        emvFields.put("track3Length", String.valueOf(track3Length));
        emvFields.put("encTracks", encTrack2+encTrack3);
        emvFields.put("encTrack1", encTrack1 != null ? encTrack1 : "");
        emvFields.put("encTrack2", encTrack2 != null ? encTrack2 : "");
        emvFields.put("encTrack3", encTrack3 != null ? encTrack3 : "");
        emvFields.put("pinBlock", this.pinBlockHex != null ? this.pinBlockHex : "");
        emvFields.put("iccdata", Util.byteArray2Hex(tagData));
        emvFields.put("iccCardAppexpiryDate", CardExpirationDate);
        emvFields.put("trackksn", "");
        emvFields.put("pinKsn", this.pinKsnHex != null ? this.pinKsnHex : "");
        return sb.toString();
    }

    /**
     * Emits plain tag, length and value triples in tlvTagsToSend order. For example, 9F02 with
     * value "000000001000" becomes "9F0206000000001000". Tags the card lacks are skipped, so the
     * result can be empty.
     */
    private String buildTagData(byte[] tagData) {
        StringBuffer sb = new StringBuffer();
        TlvParser tlvParser = new TlvParser();
        TlvList tlv = tlvParser.parse(tagData);
        // not encryption tlv
        for (int pos = 0; pos < tlvTagsToSend.length; pos++) {
            String tagValue = tlv.find(new TlvTag(tlvTagsToSend[pos])) != null ? tlv.find(new TlvTag(tlvTagsToSend[pos])).getHexValue() : null;
            if (tagValue != null) {
                sb.append(tlvTagsToSend[pos])
                        .append(Util.intToHexStr2(tagValue.length() / 2))
                        .append(tagValue);
            }
        }
        return sb.toString();
    }

    /**
     * For the "0000" key type, re-wraps kernel records under new tags: DF37 as C2, DF34 as C0,
     * DF33 as C4, and the PIN KSN and PIN block as C1 and C7. They are output in the order C4, C1,
     * C7, C0, C2. For any other key type only the DF37 value, uppercased, is returned. An
     * unparsable input gives "".
     */
    private String buildEncryptedEmvData(byte[] clearTextData, boolean maskedPan, boolean pinblock) {
        List<TlvItem> decryptedDataList = TlvUtil.parseList(Util.byteArray2Hex(clearTextData));
        if (decryptedDataList == null) {
            return "";
        }
        TlvItem df37Tlv = TlvUtil.findItem(decryptedDataList, "DF37");
        TlvItem df34Tlv = TlvUtil.findItem(decryptedDataList, "DF34");
        TlvItem df33Tlv = TlvUtil.findItem(decryptedDataList, "DF33");
        String df37StringHex = "";
        String df34StringHex = "";
        String df33StringHex = "";
        String pinKsnHex = "";
        String pinBlockHex = "";
        if ("0000".equals(posService.getEncryptKeyType())) {
            // The DF34 and DF33 records are built only inside this branch, so without DF37 the
            // result can hold at most the PIN records.
            if (df37Tlv != null && df37Tlv.value != null) {
                String p1 = df37Tlv.value.toUpperCase();
                // Chooses the extended length form. For 100 bytes intToHexStr2 gives "64", two
                // characters, so the length becomes "8164". A longer hex form is prefixed with
                // "82" instead.
                if (Util.intToHexStr2((p1.length() / 2)).length() == 2) {
                    p1 = "81" + Util.intToHexStr2((p1.length() / 2));
                } else {
                    p1 = "82" + Util.intToHexStr2((p1.length() / 2));
                }
                df37StringHex = "C2" + p1 + df37Tlv.value.toUpperCase();
                if (df34Tlv != null && df34Tlv.value != null) {
                    // The DF34 value is text that itself spells hex. It is decoded from hex first,
                    // and its prefix is half the decoded length.
                    String p2 = Util.convertHexToString(df34Tlv.value);
                    df34StringHex = "C0" + Util.intToHexStr2(p2.length() / 2).toUpperCase() + p2.toUpperCase();
                }
                if (df33Tlv != null && df33Tlv.value != null) {
                    String p3 = Util.convertHexToString(df33Tlv.value);
                    p3 = p3.toUpperCase();
                    // Masked digits become 'F', and maskedPAN is written to tradeResultFields even
                    // when maskedPan is false. An odd length is padded with 'F' to whole bytes, so
                    // 15 characters become 16 with prefix 08.
                    p3 = p3.replace('*', 'F');
                    tradeResultFields.put("maskedPAN", p3);
                    if (maskedPan) {
                        if (p3.length() % 2 != 0) {
                            p3 = p3 + "F";
                        }
                        df33StringHex = "C4" + Util.intToHexStr2(p3.length() / 2).toUpperCase() + p3.toUpperCase();
                    }
                }
            }
            // Both the block and the KSN must be present. Callers passing pinblock false, such as
            // onTransactionResult, get no PIN records.
            if (this.pinBlockHex != null && this.pinKsnHex != null) {
                if (pinblock) {
                    pinKsnHex = "C1" + Util.intToHexStr2(this.pinKsnHex.length() / 2) + this.pinKsnHex;
                    pinBlockHex = "C7" + Util.intToHexStr2(this.pinBlockHex.length() / 2) + this.pinBlockHex;
                }
            }
            return df33StringHex + pinKsnHex + pinBlockHex + df34StringHex + df37StringHex;
        } else {
            if (df37Tlv != null && df37Tlv.value != null) {
                return df37Tlv.value.toUpperCase();
            }
        }
        return "";

    }

    protected byte[] getKernelData(String[] tags) {
        return emvCoreManager.getKernel(tags);
    }

    protected OnlineResult getOnlineResult() {
        return lastOnlineResult;
    }

    protected void setOnlineResult(OnlineResult result) {
        lastOnlineResult = result;
    }

    /**
     * Every final outcome reports to the kernel through sendPinResult or onPinBlockReady, then
     * unregisters this listener from the shared hsmManage so later PED events do not reach a
     * finished entry.
     */
    private class PinEventListener implements POIHsmManage.EventListener {
        public void onInfo(POIHsmManage hsmManage, int msgType, int msgCode) {
            Tip.i("pin event info = " + msgType + msgCode);
        }

        public void onHwSensorTriggered(POIHsmManage hsmManage, int source, byte[] oldBuf, byte[] newBuf) {
        }

        public void onError(POIHsmManage poiHsmManage, int opType, int errCode) {
            Tip.i("pin onerror = " + errCode);
            // Every branch reports a try counter of 0. 65231 reports 1 when bypass was allowed and
            // 3 otherwise. 65235, 65532, 65533 and 65535 report 4, and any other code reports 1.
            switch (errCode) {
                case 65231:
                    if (pinBypass) {
                        sendPinResult(1, 0);
                    } else {
                        sendPinResult(3, 0);
                    }
                    hsmManage.unregisterListener(pinListener);
                    break;
                case 65235:
                    Tip.i("The terminal did not write the PIN key. Please check.");
                    sendPinResult(4, 0);
                    hsmManage.unregisterListener(pinListener);
                    break;
                case 65532:
                    Tip.i("The terminal triggers a security check.");
                    sendPinResult(4, 0);
                    hsmManage.unregisterListener(pinListener);
                    break;
                case 65533:
                case 65535:
                    Tip.i("pin onerror here= ");
                    sendPinResult(4, 0);
                    hsmManage.unregisterListener(pinListener);
                    break;

                default:
                    sendPinResult(1, 0);
                    hsmManage.unregisterListener(pinListener);
                    break;
            }
        }

        /**
         * Converts each key byte by subtracting '0'. A digit byte such as '7' gives 7 and then
         * "07". Three specific negative differences (-21, -35, -40) map to keyboardCodes 10, 12
         * and 11, and any other negative byte is dropped. The PED callback thread then blocks
         * until the UI has drawn the keypad.
         */
        public void onKeyboardShow(POIHsmManage poiHsmManage, byte[] bytes, int length) {
            List keyCodeList = new ArrayList();
            if (bytes.length > 0) {
                Tip.i("show keys = " + Util.byteArray2Hex(bytes));
                for (int i = 0; i < bytes.length; i++) {
                    int pinCode = bytes[i] - 48;
                    String str = String.valueOf(pinCode);
                    if (Integer.valueOf(str) >= 0) {
                        keyCodeList.add("0" + str);
                    } else if ("-21".equals(str)) {
                        keyCodeList.add(keyboardCodes[10]);
                    } else if ("-35".equals(str)) {
                        keyCodeList.add(keyboardCodes[12]);
                    } else if ("-40".equals(str)) {
                        keyCodeList.add(keyboardCodes[11]);
                    }
                }
            }

            posService.setEmvTradeState(D70POSService.EmvTradeState.WAITING);
            posService.showPinKeyboard(keyCodeList, pinCounter);
            // Polls every 20 ms with no timeout, so progress depends entirely on posService moving
            // the state off WAITING. An interrupt is rethrown as a RuntimeException.
            while (posService.getEmvTradeState() == D70POSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The layout is applied only after the UI has answered, because the layout is read
            // from posService and may be unset until then.
            if (posService.getPinKeyLayout() != null) {
                hsmManage.PedSetKeyLayout(posService.getPinKeyLayout(), 0);
            }
        }

        public void onKeyboardInput(POIHsmManage hsmManage, int keyCode) {
            Tip.i("onKeyboardInput ==" + keyCode);
            // Codes above 0x0c are logged but not forwarded to the UI.
            if (keyCode <= 0x0c) {
                posService.notifyPinKeyInput(keyCode);
            }
        }

        /**
         * The buffer layout is [blockLen][block][ksnLen][ksn]. For example, with buffer[0] = 8,
         * bytes 1 to 8 are the block, buffer[9] is the KSN length and the KSN starts at byte 10. A
         * zero blockLen reports nothing and leaves the listener registered.
         */
        public void onPedPinBlockRet(POIHsmManage poiHsmManage, int opDevType, byte[] buffer) {
            Tip.i("onPedPinBlockRet ==");
            byte[] pinBlock = null;
            byte[] pinKsn = null;

            byte len = buffer[0];
            if (len != 0) {
                pinBlock = new byte[len];
                System.arraycopy(buffer, 1, pinBlock, 0, len);

                // A KSN exists only when the buffer runs past the block, meaning it is longer than
                // blockLen + 1 bytes.
                if (buffer.length > buffer[0] + 1) {
                    pinKsn = new byte[buffer[buffer[0] + 1]];
                    System.arraycopy(buffer, buffer[0] + 2, pinKsn, 0, buffer[buffer[0] + 1]);
                    onPinBlockReady(pinBlock, pinKsn);
                } else {
                    onPinBlockReady(pinBlock, null);
                }
                hsmManage.unregisterListener(pinListener);
            }
        }

        public void onPedKeyManageRet(POIHsmManage hsmManage, int src) {
        }

        public void onPedVerifyPin(POIHsmManage poiHsmManage, int pinCipher, byte[] rspBuf) {
            Tip.i("onPedVerifyPin ==");

            // Only these two cipher values carry card status bytes in rspBuf[1] and rspBuf[2]. Any
            // other value reports result 1.
            if (pinCipher == 0x86 || pinCipher == 0x87) {
                // Bytes are signed in Java, so 0x90 reads as -112 and adding 256 gives 144 before
                // the comparisons.
                int sw1 = rspBuf[1];
                if (sw1 < 0) {
                    sw1 = sw1 + 256;
                }

                int sw2 = rspBuf[2];
                if (sw2 < 0) {
                    sw2 = sw2 + 256;
                }

                if (sw1 == 0x90 && sw2 == 0x00) {
                    onPinBlockReady(null, null);
                } else if (sw1 == 0x63 && ((sw2 & 0xc0) == 0xc0)) {
                    int pinTryCntOut = sw2 & 0x0f;
                    if (pinTryCntOut == 0) {
                        sendPinResult(2, 0);
                    } else {
                        sendPinResult(3, pinTryCntOut);
                    }
                } else if (sw1 == 0x69 && (sw2 == 0x83 || sw2 == 0x84)) {
                    sendPinResult(2, 0);
                } else {
                    sendPinResult(1, 0);
                }
            } else {
                sendPinResult(1, 0);
            }

            // Runs after every verify outcome, including success, to release any UI wait on the
            // trade state.
            posService.setEmvTradeState(D70POSService.EmvTradeState.SET);
            hsmManage.unregisterListener(pinListener);
        }

        public void onHwSelfCheckRet(POIHsmManage hsmManage, int type, int result) {

        }
    }

    /**
     * Builds a 24-byte PAN buffer: 16 bytes of PAN field followed by 8 zero bytes. pinCard must be
     * non-null, and in the pinEncrypt case at least 16 characters long, or arraycopy throws. The
     * key slot is keyIndex + 1. onRequestInputPin ignores the return value; the result arrives
     * through pinListener.
     */
    private int requestPinBlock() {
        hsmManage.registerListener(pinListener);
        byte[] pan = new byte[24];
        if (!pinEncrypt) {
            byte[] panBcd_0000 = PanFormatter.buildPanField(pinCard).getBytes();
            System.arraycopy(panBcd_0000, 0, pan, 0, 16);
        } else {
            System.arraycopy(pinCard.getBytes(), 0, pan, 0, 16);
        }
        System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, pan, 16, 8);

        if ("0000".equals(posService.getEncryptKeyType())) {
            pinBlockFormat = 2;
        } else {
            pinBlockFormat = 1;
        }
        return hsmManage.PedGetPinBlock(pinBlockFormat, keyIndex + 1, 0, pinTimeout, pan, allowedPinLengths);
    }

    /**
     * The listener is registered before the call because the outcome arrives asynchronously in
     * onPedVerifyPin.
     */
    private int verifyPlainPin() {
        hsmManage.registerListener(pinListener);
        return hsmManage.PedVerifyPlainPin(pinRetryLimit, 0, pinTimeout, allowedPinLengths);
    }

    private int verifyCipherPin() {
        hsmManage.registerListener(pinListener);

        // Returns -1 without any PED call when no modulus was supplied.
        if (this.pinModule == null) {
            return -1;
        }

        // The PED key is built from copies of the three arrays, so later changes to the fields do
        // not affect this entry.
        byte[] module = new byte[pinModule.length];
        byte[] exponent = new byte[pinExponent.length];
        byte[] cardRandom = new byte[pinCardRandom.length];
        System.arraycopy(pinModule, 0, module, 0, pinModule.length);
        System.arraycopy(pinExponent, 0, exponent, 0, pinExponent.length);
        System.arraycopy(pinCardRandom, 0, cardRandom, 0, pinCardRandom.length);
        PedRsaPinKey publicKey = new PedRsaPinKey(module, exponent, cardRandom);

        return hsmManage.PedVerifyCipherPin(pinRetryLimit, 0, pinTimeout, allowedPinLengths, publicKey);
    }

    /**
     * Always reports success code 0 with try counter 0. verify success calls it with two nulls, so
     * it then sends only that result. The block goes into tradeResultFields only for trade types 2
     * and 4; contact transactions carry it through the payload builders instead.
     */
    private void onPinBlockReady(byte[] pinBlock, byte[] pinKsn) {

        Bundle bundle = new Bundle();
        bundle.putInt("outPinVerifyResult", PinResultOfflineSuccess);
        bundle.putInt("outPinTryCounter", 0);
        if (pinBlock != null) {
            this.pinBlockHex = Util.byteArray2Hex(pinBlock);
            bundle.putByteArray("outPinBlock", pinBlock);
            if (this.tradeType == 2) {
                tradeResultFields.put("pinBlock", Util.byteArray2Hex(pinBlock));
            } else if (this.tradeType == 4) {
                tradeResultFields.put("pinBlock", Util.byteArray2Hex(pinBlock));
            }
        }
        // Also called from sendPinResult; -1 tells the UI that PIN entry is over, whatever the
        // outcome.
        posService.notifyPinKeyInput(-1);
        if (pinKsn != null) {
            this.pinKsnHex = Util.byteArray2Hex(pinKsn);
            Tip.e("KSN " + Util.byteArray2Hex(pinKsn));
            tradeResultFields.put("pinKsn", Util.byteArray2Hex(pinKsn));
        }
        POIEmvCoreManager.getDefault().onSetPinResponse(bundle);
    }

    private static final int PinResultOfflineSuccess = 0;
    private static final int PinEntryTimeOut = 30000;

    /**
     * result and pinTryCntOut reach the kernel unchanged as outPinVerifyResult and
     * outPinTryCounter.
     */
    private void sendPinResult(int result, int pinTryCntOut) {
        posService.notifyPinKeyInput(-1);
        Bundle bundle = new Bundle();
        bundle.putInt("outPinVerifyResult", result);
        bundle.putInt("outPinTryCounter", pinTryCntOut);
        POIEmvCoreManager.getDefault().onSetPinResponse(bundle);
    }

    /**
     * Builds the 16-character PAN field for PIN block entry. "1234567890123456" keeps its last 13
     * characters, "4567890123456", then the first 12, "456789012345", and is prefixed with "0000"
     * to give "0000456789012345".
     */
    static class PanFormatter {
        static String buildPanField(String pan) {
            return "0000" + padPan(pan);
        }

        static String padPan(String pan) {
            pan = takeLastChars(pan, 13);
            pan = takeFirstChars(pan, 12);

            return pan;
        }

        static String takeLastChars(String str, int count) {
            if (str.length() > count) {
                return str.substring(str.length() - count);
            } else if (str.length() < count) {
                return padLeftWithZeros(str, count);
            } else {
                return str;
            }
        }

        static String takeFirstChars(String str, int count) {
            if (str.length() > count) {
                return str.substring(0, count);
            } else if (str.length() < count) {
                return padLeftWithZeros(str, count);
            } else {
                return str;
            }
        }

        /**
         * Trims the input, then left-pads it with '\0' characters, not '0', up to the requested
         * length. An input already at or above the length is returned trimmed only.
         */
        static String padLeftWithZeros(String inputString, int length) {
            inputString = inputString.trim();
            StringBuilder sb = new StringBuilder(length);
            for (int i = length - inputString.length(); i > 0; i--) {
                sb.append('\0');
            }
            sb.append(inputString);
            return sb.toString();
        }
    }

    /**
     * Clears the PIN and track state left by the previous transaction so it cannot enter the next
     * payload. It then starts the kernel with this bundle and the shared listener, marks the UI as
     * waiting for a card and notifies posService. The three encrypt bundles capture the key type
     * and keyIndex as they are at this call.
     */
    protected void startTransaction(int keyIndex, long amount, long amountOther, int transactionType, String
            subTime, int timeout) {

        this.keyIndex = keyIndex;
        this.pinBlockHex = null;
        this.pinKsnHex = null;
        track1Length = "";
        track2Length = "";
        track3Length = "";
        encTrack1 = "";
        encTrack2 = "";
        encTrack3 = "";
        Bundle bundle = new Bundle();
        bundle.putInt("transType", transactionType);
        bundle.putLong("transAmount", amount);
        bundle.putLong("transAmountOther", amountOther);
        bundle.putInt("transTimeout", timeout);
        bundle.putBoolean("useUSAVisa", false);
        bundle.putBoolean("log", true);
        bundle.putBoolean("useSelectAfterFilter", false);
        bundle.putBoolean("useSpecialAIDSelection", false);
        bundle.putBoolean("useCardReadSuccess", true);
        bundle.putBoolean("useSelectKernel", true);
        bundle.putBoolean("useDelayPIN", false);
        bundle.putBoolean("transFallback", true);
        // A positive specialTime turns on both special contact and special magstripe handling with
        // the same time value for each.
        if (posService.specialTime > 0) {
            bundle.putBoolean("specialContact", true);
            bundle.putBoolean("specialMagstripe", true);
            bundle.putInt("specialContactTime", posService.specialTime);
            bundle.putInt("specialMagstripeTime", posService.specialTime);
        } else {
            bundle.putBoolean("specialContact", false);
            bundle.putBoolean("specialMagstripe", false);
        }
        // The same encrypt mode is sent both as transMode and as openEncrypt.
        int encryptMode = this.posService.getEncryptMode();
        bundle.putBundle("encryptContact", buildContactEncryptParams());
        bundle.putBundle("encryptContactless", buildContactlessEncryptParams());
        bundle.putBundle("encryptMagstripe", buildMagstripeEncryptParams());
        bundle.putInt("transMode", encryptMode);
        bundle.putInt("openEncrypt", encryptMode);
        bundle.putBoolean("useFilter", true);
        // The kernel is always started with bypass enabled. The per-request pinBypass field comes
        // separately from the PIN request extras.
        bundle.putBoolean("pinBypass", true);
        emvCoreManager.startTransaction(bundle, transactionListener);
        uiController.setWaitingCard(true);
        Tip.i("start waiting");
        posService.onRequestWaitingUser();
    }

    /**
     * The tlv argument is ignored; this returns emvFields as last filled by buildOnlinePayload.
     */
    protected Hashtable<String, String> getTradeFields(String tlv) {
        return emvFields;
    }

    private class TransactionListener extends IPosEmvCoreListener.Stub {
        /**
         * Records the trade type and starts a fresh tradeResultFields, which every later callback
         * in this transaction writes into.
         */
        public void onEmvProcess(int tradeType, Bundle extraInfo) throws RemoteException {
            posService.sendDisplay(QPOSService.Display.PLEASE_WAIT);

            Tip.i("trade type = " + tradeType);
            if (extraInfo != null) {
                Set<String> keySet = extraInfo.keySet();
                for (String key : keySet) {
                    Object value = extraInfo.get(key);
                    Tip.i(key + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                }
            }
            EMVCoreManager.this.tradeType = tradeType;
            tradeResultFields = new Hashtable<>();
            switch (tradeType) {
                // Type 1 is reported to the host at once with an empty table, and PIN verify
                // retries drop to 0.
                case 1:
                    pinRetryLimit = 0;
                    posService.sendDoTradeResult(QPOSService.DoTradeResult.ICC, new Hashtable<String, String>());
                    break;
                case 2:
                    Tip.i("trade type nfc= " + tradeType);
                    uiController.setContactless(true);
                    // formatID depends only on the key type: "30" for "0000", otherwise "32". Case
                    // 4 repeats the same rule.
                    if ("0000".equals(posService.getEncryptKeyType())) {
                        tradeResultFields.put("formatID", "30");
                    } else {
                        tradeResultFields.put("formatID", "32");
                    }
                    break;
                case 4:
                    if ("0000".equals(posService.getEncryptKeyType())) {
                        tradeResultFields.put("formatID", "30");
                    } else {
                        tradeResultFields.put("formatID", "32");
                    }
                    // extraInfo must be non-null here. Each length is the character count of the
                    // track bytes decoded with the default charset, so a 37-byte track2 stores
                    // "37".
                    byte[] btTrack1 = extraInfo.getByteArray("track1");
                    if (btTrack1 != null) {
                        Tip.d("encTrack plain1 length " + new String(btTrack1).length());
                        tradeResultFields.put("track1Length", String.valueOf(new String(btTrack1).length()));
                    }
                    byte[] btTrack2 = extraInfo.getByteArray("track2");
                    if (btTrack2 != null) {
                        Tip.d("encTrack plain2 length " + new String(btTrack2).length());
                        tradeResultFields.put("track2Length", String.valueOf(new String(btTrack2).length()));
                    }
                    byte[] btTrack3 = extraInfo.getByteArray("track3");
                    if (btTrack3 != null) {
                        Tip.d("encTrack plain3 length " + new String(btTrack3).length());
                        tradeResultFields.put("track3Length", String.valueOf(new String(btTrack3).length()));
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Blocks the kernel's callback until the host picks an application, then returns the
         * chosen index. An interrupt is rethrown as a RuntimeException.
         */
        public void onSelectApplication(List<String> apps, boolean reselectIfPossible) throws RemoteException {
            posService.setEmvTradeState(D70POSService.EmvTradeState.WAITING);
            posService.requestSelectApplication(apps);
            while (posService.getEmvTradeState() == D70POSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            emvCoreManager.onSetSelectResponse(posService.getSelectedAppIndex());
        }

        public void onConfirmCardInfo(int step, Bundle extraInfo) throws RemoteException {
            Tip.i(" onConfirmCardInfo = " + step);
            int transactionType = EMVCoreManager.this.tradeType;

            Bundle bundle = new Bundle();
            // Every step except 64, 48 and 32 ends with onSetCardInfoResponse; those three return
            // without answering the kernel.
            switch (step) {
                case 1:
                    // Step 1 is always answered with the fixed strings "11" and "22".
                    bundle.putString("amount", "11");
                    bundle.putString("amountOther", "22");
                    break;
                case 0:
                    bundle.putBoolean("confirm", true);
                    break;
                case 2:
                    bundle.putBoolean("confirm", true);
                    break;
                case 17:
                    byte[] data = extraInfo.getByteArray("data");
                    Tip.i("read recore = " + Util.byteArray2Hex(data));
                    // The record data and these kernel tags are only logged; the reply is an empty
                    // tlv.
                    byte[] KernelData = emvCoreManager.getKernel(new String[]{"4F", "50", "87", "9F12", "9F08", "5F20", "5F25", "5F28", "9F45"});
                    if (KernelData != null) {
                        Tip.d("GetKernel1:" + Util.byteArray2Hex(KernelData));
                    }
                    bundle.putByteArray("tlv", new byte[0]);
                    break;
                case 64:
                    Tip.i("CMD_CARD_READ_SUCCESS");
                    uiController.setReadSuccess(true);
                    // Waits 500 ms on the kernel's callback thread after a successful read before
                    // deactivating the UI.
                    try {
                        Thread.sleep(500);
                        uiController.setActive(false);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return;
                case 49:
                    bundle.putByteArray("tlv", new byte[0]);
                    emvCoreManager.onSetCardInfoResponse(bundle);
                    return;
                case 48:
                    Tip.i("CMD_SELECT_AFTER");
                    return;
                case 18:
                    bundle.putByteArray("tlv", new byte[0]);
                    break;

                case 19:
                    bundle.putByteArray("tlv", new byte[0]);
                    break;
                case 32:
                    byte[] pTlvData = extraInfo.getByteArray("data");
                    CertificateUtil.handleCertSerial(pTlvData);
                    return;
                default:
                    bundle.putByteArray("tlv", new byte[0]);
                    break;
            }
            emvCoreManager.onSetCardInfoResponse(bundle);
        }

        public void onKernelType(int kernelType) throws RemoteException {
            Tip.i("onKernelType = " + kernelType);
        }

        public void onSecondTapCard() throws RemoteException {
            posService.sendDisplay(QPOSService.Display.PLEASE_SECOND_TAP);
        }

        public void onRequestInputPin(Bundle extraInfo) throws RemoteException {
            Tip.i("onRequestInputPin -- ");
            // The work runs on a pool thread so this binder callback returns at once. The kernel
            // waits for onSetPinResponse, which sendPinResult or onPinBlockReady sends later.
            ThreadPoolManager.getInstance().getExecutor().execute(() -> {
                Tip.i("onRequestInputPin thread  = " + Thread.currentThread().getName());
                // verify pin
                hsmManage = POIHsmManage.getDefault();
                pinListener = new PinEventListener();
                if (extraInfo.containsKey("pinEncrypt")) {
                    pinEncrypt = extraInfo.getBoolean("pinEncrypt");
                }
                if (extraInfo.containsKey("pinCard")) {
                    pinCard = extraInfo.getString("pinCard");
                }

                if (extraInfo.containsKey("pinBypass")) {
                    pinBypass = extraInfo.getBoolean("pinBypass");
                }

                if (extraInfo.containsKey("pinCounter")) {
                    pinCounter = extraInfo.getInt("pinCounter");
                }

                if (extraInfo.containsKey("pinCardRandom")) {
                    pinCardRandom = extraInfo.getByteArray("pinCardRandom");
                }

                if (extraInfo.containsKey("pinModule")) {
                    pinModule = extraInfo.getByteArray("pinModule");
                }

                if (extraInfo.containsKey("pinExponent")) {
                    pinExponent = extraInfo.getByteArray("pinExponent");
                }

                // 0 selects plain offline verify and 2 selects cipher verify; both mark plain
                // mode. 1 requests an online PIN block. Any other value makes no PED call, but
                // still reaches requestPinEntry.
                int pinType = extraInfo.getInt("pinType", -1);
                if (pinType == 0) {
                    pinPlainMode = true;
                    verifyPlainPin();
                } else if (pinType == 2) {
                    pinPlainMode = true;
                    verifyCipherPin();
                } else if (pinType == 1) {
                    pinPlainMode = false;
                    requestPinBlock();
                }
                // The UI entry request is skipped when Build.MODEL is exactly "P10".
                if (!"P10".equals(Build.MODEL)) {
                    posService.requestPinEntry(pinPlainMode, pinCounter);
                }

            });

        }

        public void onRequestOnlineProcess(Bundle bundle) throws RemoteException {
            Tip.i("onRequestOnlineProcess ==");
            try {
                if (bundle != null) {
                    Set<String> keySet = bundle.keySet();
                    for (String key : keySet) {
                        Object value = bundle.get(key);
                        Tip.i(key + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }

                // A missing key reads as -31. The value is only logged here.
                int p1 = bundle.getInt("encryptResult", -31);
                if (p1 != -1) {
                    Tip.d("OnlineProcess Encrypt Result : " + p1);
                }
                byte[] p2 = bundle.getByteArray("emvData");
                if (p2 != null) {
                    Tip.d("OnlineProcess Trans Data : " + Util.byteArray2Hex(p2));
                }
                // Maps DF30 to encTrack1, DF31 to encTrack2, DF36 to encTrack3 and the text of
                // DF34 to trackksn. A missing tag clears both the ciphertext and its length.
                // encTracks joins encTrack2 and encTrack3, so "AB" plus "" gives "AB".
                byte[] p3 = bundle.getByteArray("encryptData");
                if (p3 != null) {
                    Tip.d("Encrypt Data : " + Util.byteArray2Hex(p3));
                    TlvParser tlvParser = new TlvParser();
                    TlvList tlv = tlvParser.parse(p3);
                    TlvElement encData = tlv.find(new TlvTag("DF30"));
                    TlvElement encTracks = tlv.find(new TlvTag("DF31"));
                    TlvElement hashTracks = tlv.find(new TlvTag("DF36"));
                    TlvElement ksn = tlv.find(new TlvTag("DF34"));
                    //for ksn
                    tradeResultFields.put("trackksn", ksn != null ? ksn.getTextValue() : "");
                    // encryption data
                    // track 1
                    if (encData != null) {
                        String encrypt = encData.getHexValue();
                        Tip.d("encrypt result = " + encrypt);
                        tradeResultFields.put("encTrack1", encrypt);
                    } else {
                        tradeResultFields.put("track1Length", "");
                        tradeResultFields.put("encTrack1", "");
                    }
                    //track 2
                    if (encTracks != null) {
                        String encrypt = encTracks.getHexValue();
                        Tip.d("encrypt result = " + encrypt);
                        tradeResultFields.put("encTrack2", encrypt);
                    } else {
                        tradeResultFields.put("track2Length", "");
                        tradeResultFields.put("encTrack2", "");
                    }
                    //track 3
                    if (hashTracks != null) {
                        String encrypt = hashTracks.getHexValue();
                        Tip.d("encrypt result = " + encrypt);
                        tradeResultFields.put("encTrack3", encrypt);
                    } else {
                        tradeResultFields.put("track3Length", "");
                        tradeResultFields.put("encTrack3", "");
                    }
                    //for encTrack2+encTrack3
                    tradeResultFields.put("encTracks", tradeResultFields.get("encTrack2") + tradeResultFields.get("encTrack3"));
                }
                // For every type except 4, HSM track encryption overwrites the DF30 and DF31
                // values when the key type is not "0000" or the trade is type 2. encTracks then
                // uses the field encTrack3, which is always empty, so it equals encTrack2.
                if (tradeType != 4) {
                    if (!"0000".equals(posService.getEncryptKeyType()) || EMVCoreManager.this.tradeType == 2) {
                        encryptTracks();

                        tradeResultFields.put("track1Length", track1Length);
                        tradeResultFields.put("encTrack1", encTrack1);
                        tradeResultFields.put("track2Length", track2Length);
                        tradeResultFields.put("encTrack2", encTrack2 != null ? encTrack2 : "");
                        if (encTrack2 == null) {
                            encTrack2 = "";
                        }
                        tradeResultFields.put("encTracks", encTrack2 + encTrack3);
                    }
                }
                Bundle rsp = new Bundle();
                //nfc and msr trade type
                if (tradeType == 2 || tradeType == 4) {
                    rsp.putInt("outAuthRespCode", OnlineResult.APPROVE.type);
                    emvCoreManager.onSetOnlineResponse(rsp);
                    return;
                }

                // The contact payload depends on the key type. "0000" uses plain tags plus
                // re-wrapped encrypted records with masked PAN and PIN; any other type uses
                // buildOnlinePayload. Without emvData the kernel receives FAIL's code 1.
                if (p2 != null) {
                    String tlvData;
                    if ("0000".equals(posService.getEncryptKeyType())) {
                        tlvData = buildTagData(p2) + buildEncryptedEmvData(p3, true, true);
                    } else {
                        tlvData = buildOnlinePayload(p2, p3);
                    }
                    // Set before the request so an answer written through setOnlineResult during
                    // requestOnlineProcess is not overwritten. The loop compares by identity,
                    // because WAITING and APPROVE share code 0.
                    lastOnlineResult = OnlineResult.WAITING;
                    posService.requestOnlineProcess(tlvData);
                    while (lastOnlineResult == OnlineResult.WAITING) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    rsp.putInt("outAuthRespCode", lastOnlineResult.type);
                } else {
                    rsp.putInt("outAuthRespCode", OnlineResult.FAIL.type);
                }

                emvCoreManager.onSetOnlineResponse(rsp);
            } catch (Exception e) {
                Tip.i("transaction online error = " + e);
                Bundle failRsp = new Bundle();
                failRsp.putInt("outAuthRespCode", OnlineResult.FAIL.type);
                emvCoreManager.onSetOnlineResponse(failRsp);
            }

        }

        public void onTransactionResult(int result, Bundle bundle) throws
                RemoteException {
            Tip.i("transaction result = " + result);

            // The UI is deactivated before any result handling, so even the early error returns
            // leave it inactive.
            uiController.setActive(false);
            try {
                if (bundle != null) {
                    Set<String> keySet = bundle.keySet();
                    for (String key : keySet) {
                        Object value = bundle.get(key);
                        Tip.i(key + " : " + value + " (" + (value != null ? value.getClass().getName() : "null") + ")");
                    }
                }
                // Two encryptResult values end the transaction with an error and skip any
                // transaction result. A null bundle throws here and ends up as TERMINATED.
                int p1 = bundle.getInt("encryptResult", -31);
                if (p1 != -1) {
                    Tip.d("Encrypt Result : " + p1);
                }
                if (p1 == 65235) {
                    posService.onError(QPOSService.Error.COMM_ERROR);
                    return;
                } else if (p1 == -9) {
                    posService.onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                    return;
                }
                byte[] p2 = bundle.getByteArray("emvData");
                byte[] p3 = bundle.getByteArray("encryptData");
                if (p3 != null) {
                    Tip.d("Encrypt Data : " + Util.byteArray2Hex(p3));
                }

                if (p2 != null) {
                    Tip.d("Trans Data : " + Util.byteArray2Hex(p2));
                    // Expiry and name are taken from the plain emvData first. The EmvCard built
                    // from encryptData then overrides them and adds masked PAN and service code.
                    List<TlvItem> TlvList = TlvUtil.parseList(Util.byteArray2Hex(p2));
                    if (TlvList != null) {
                        if (TlvUtil.findItem(TlvList, "5F24") != null) {
                            String cardExpiry = TlvUtil.findItem(TlvList, "5F24").value;
                            tradeResultFields.put("expiryDate", cardExpiry);
                        }
                        if (TlvUtil.findItem(TlvList, "5F20") != null) {
                            String carderName = TlvUtil.findItem(TlvList, "5F20").value;
                            tradeResultFields.put("cardholderName", Util.convertHexToString(carderName));
                        }
                        if (p3 != null) {
                            EmvCard card = new EmvCard(p3);
                            if (card.getCardNumber() != null) {
                                tradeResultFields.put("maskedPAN", Util.convertHexToString(card.getCardNumber()).toUpperCase().replace('*', 'F'));
                            }

                            if (card.getCardHolderName() != null) {
                                Tip.i("name = " + card.getCardHolderName());
                                tradeResultFields.put("cardholderName", card.getCardHolderName());
                            }
                            if (card.getCardExpireDate() != null) {
                                Tip.i("getCardExpireDate = " + card.getCardExpireDate());
                                // Joins the year and then the month as strings with no separator;
                                // any padding depends on what EmvCard returns.
                                tradeResultFields.put("expiryDate", card.getCardExpireDate().getYear() + "" + card.getCardExpireDate().getMonth());
                            }
                            if (card.getServiceCode() != null) {
                                Tip.i("getServiceCode = " + card.getServiceCode());
                                tradeResultFields.put("serviceCode", card.getServiceCode());

                            }


                        }
                    }
                }
                byte[] p4 = bundle.getByteArray("scriptResult");
                if (p4 != null) {
                    Tip.d("Script Result : " + Util.byteArray2Hex(p4));
                }
                // Built with no masked PAN or PIN records. For the "0000" key type this call also
                // replaces maskedPAN in tradeResultFields with the DF33 value.
                if (p3 != null) {
                    posService.encryptedEmvData = buildEncryptedEmvData(p3, false, false);
                } else {
                    posService.encryptedEmvData = "";
                }
                // Results 1, 2, 4 and 5 take the approved path for each trade type, and 3 is
                // declined. Each negative code listed maps to its own result or error, and -3 and
                // any unlisted code terminate.
                switch (result) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        if (EMVCoreManager.this.tradeType == 2) {
                            posService.sendDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, tradeResultFields);
                        } else if (EMVCoreManager.this.tradeType == 4) {
                            posService.sendDoTradeResult(QPOSService.DoTradeResult.MCR, tradeResultFields);
                        } else {
                            // The contact batch data includes masked PAN but no PIN records.
                            // Without encryptData it is the plain emvData hex.
                            if (p3 != null) {
                                posService.onRequestBatchData(buildTagData(p2) + buildEncryptedEmvData(p3, true, false));
                            } else {
                                posService.onRequestBatchData(Util.byteArray2Hex(p2));
                            }
                            posService.sendTransactionResult(QPOSService.TransactionResult.APPROVED);
                        }
                        break;
                    case 3:
                        // Only contact trades send the raw emvData hex along with the decline.
                        if (p2 != null && EMVCoreManager.this.tradeType == 1) {
                            String transMsg = Util.byteArray2Hex(p2);
                            posService.sendDeclinedData(transMsg);
                        }
                        posService.sendTransactionResult(QPOSService.TransactionResult.DECLINED);
                        break;
                    case -6:
                        posService.sendDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, new Hashtable<>());
                        break;
                    case -13:
                        posService.sendDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, new Hashtable<>());
                        break;
                    case -9:
                        posService.onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                        break;
                    case -4:
                        posService.sendTransactionResult(QPOSService.TransactionResult.FALLBACK);
                        break;
                    case -5:

                        posService.sendTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                        break;
                    case -1:
                        posService.sendTransactionResult(QPOSService.TransactionResult.CANCEL);
                        break;
                    case -2:
                        posService.onError(QPOSService.Error.CMD_TIMEOUT);
                        break;

                    case -3:
                    default:
                        posService.sendTransactionResult(QPOSService.TransactionResult.TERMINATED);
                        break;
                }
            } catch (Exception e) {
                // Any failure during result handling still ends the transaction as TERMINATED.
                Tip.i("transaction result error = " + e);
                posService.sendTransactionResult(QPOSService.TransactionResult.TERMINATED);
            }
        }
    }
}
