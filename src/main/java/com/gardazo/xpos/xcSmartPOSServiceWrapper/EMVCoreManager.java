/*
 * Connects a POS service (D70POSService) to the terminal's EMV kernel and PIN hardware module.
 * startTransaction configures and starts a kernel trade. The kernel then drives the trade through
 * callbacks on EmvCoreListener, which fill the shared tradeData table, forward events to
 * posService, and block the kernel's call in 20 ms polling loops while the host picks an
 * application, lays out the PIN pad or answers the online request. The host's answers come back
 * through the posService trade state, setOnlineResult and setOnlineBundle. PIN entry runs on a
 * TaskExecutor thread that registers PinEventListener with the hardware module, whose callbacks
 * answer the kernel through sendPinResult or sendPinVerifyResult.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.CardReaderPower;
import com.gardazo.xpos.utils.TaskExecutor;
import com.gardazo.xpos.utils.TradeLogger;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.bean.EmvCard;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvBuilder;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvDecoder;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTree;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvEntry;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;
import com.pos.sdk.emvcore.IPosEmvCoreListener;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedRsaPinKey;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EMVCoreManager {
    private POIEmvCoreManager emvCore;
    private EmvCoreListener coreListener;

    private PinEventListener pinListener;
    private POIHsmManage hsm;

    private D70POSService posService;

    /**
     * Taken from the kernel's "pinBypass" key; onError reads it for code 65231 to choose verify
     * result 1 instead of 3.
     */
    private boolean pinBypass;

    /**
     * When true, requestPinBlock copies the first 16 bytes of pinCardNumber as they are instead of
     * building a PAN field from it.
     */
    private boolean pinEncrypted;

    /**
     * True for PIN types 0 and 2, which are checked by the card, and false for type 1, which asks
     * for a PIN block; it is passed to the host through notifySetPin.
     */
    private boolean offlinePin;


    private String pinCardNumber;

    /**
     * Reassigned on every requestPinBlock call: 2 when the service format id is "0000", otherwise
     * 1, following the same test as buildEncryptBundle.
     */
    private int pinBlockFormat = 2;

    /**
     * Try counter from the kernel's PIN request; sent to the host with notifySetPin and
     * notifyPinResult.
     */
    private int pinCounter;

    /**
     * Set by startTransaction and used both for the three encryption bundles and for
     * PedGetPinBlock.
     */
    private int keyIndex;


    /**
     * Comma list of accepted PIN lengths passed to every PED PIN call; the leading 0 lets entry
     * finish with no digits.
     */
    private String allowedPinLengths = "0,4,5,6,7,8,9,10,11,12";

    /**
     * Milliseconds allowed for each PED PIN entry, here 30 s.
     */
    private int pinTimeout = 30000;

    /**
     * PIN length passed to plain and cipher PIN verification; event 1 in onEmvProcess sets it to
     * 0.
     */
    private int pinLength = 10;

    /**
     * Together with pinModulus and pinExponent, taken from the kernel bundle and copied into the
     * PedRsaPinKey for cipher verification.
     */
    private byte[] pinCardRandom;

    private byte[] pinModulus;

    private byte[] pinExponent;

    /**
     * Hex of the last PIN block. startTransaction clears it, and buildOnlineData needs it together
     * with pinKsnHex to emit C7.
     */
    private String pinBlockHex;

    /**
     * Hex of the last PIN KSN. startTransaction clears it, and buildOnlineData needs it together
     * with pinBlockHex to emit C1.
     */
    private String pinKsnHex;

    /**
     * Shared between the kernel thread and the host: onRequestOnlineProcess sets WAITING and polls
     * until setOnlineResult or stopTransaction changes it.
     */
    protected OnlineResult onlineResult = OnlineResult.APPROVE;

    /**
     * The host's answer for the kernel, usually built by parseOnlineResponse.
     * onRequestOnlineProcess replaces it with an empty bundle at the start of each request, adds
     * outAuthRespCode and passes it to the kernel.
     */
    private Bundle onlineBundle;

    /**
     * Kernel event from onEmvProcess. 1 is reported as ICC, 2 takes the NFC path and 4 the track
     * (MCR) path. It decides how PIN results, the online request and the final result are handled.
     */
    private int tradeType;

    private CardReaderPower cardReader;

    public Context context;
    /**
     * Recreated on each onEmvProcess and null before the first one. The online request, the final
     * result, PIN results and buildOnlineData fill it, and NFC and MCR trades hand it to the host.
     */
    Hashtable<String, String> tradeData;

    /**
     * Order in which buildTagBlock copies tags from the kernel data; tags missing from the data
     * are skipped.
     */
    private String[] batchTags = new String[]{"5F20", "9F16", "9F4E", "8E", "5F25", "4F",
            "9F07", "9F0D", "9F0E", "9F0F", "9F39", "9B", "5F28", "9F4C", "50", "9F06", "9F21", "9F12", "9F11", "5F24", "9A", "9F02", "9F03", "9F34", "5F30"};

    /**
     * type is the code sent to the kernel as outAuthRespCode. The polling loop compares enum
     * constants, so WAITING is told apart from APPROVE although both carry 0, and WAITING itself
     * is never sent.
     */
    protected enum OnlineResult {
        APPROVE(0, "Approve"),
        FAIL(1, "Fail"),
        DENIAL(2, "Denial"),
        REFER_TO_CARD_ISSUER(3, "Refer To Card Issuer"),
        WAITING(0, "WAITING");
        private final int type;
        private final String name;

        OnlineResult(int code, String name) {
            this.type = code;
            this.name = name;
        }
    }

    /**
     * Kernel callbacks. Because the blocking loops below run inside these calls, the kernel gets
     * its answer only once the host has replied.
     */
    private class EmvCoreListener extends IPosEmvCoreListener.Stub {


        /**
         * Records the interface event as tradeType and starts a fresh tradeData for the trade; the
         * bundle contents are only logged.
         */
        @Override
        public void onEmvProcess(int event, Bundle event_data) throws RemoteException {
            posService.notifyDisplay(QPOSService.Display.PLEASE_WAIT);
            Tip.i("trade type = " + event);
            if (event_data != null) {
                for (String key : event_data.keySet()) {
                    Object val = event_data.get(key);
                    Tip.i(key + " : " + val + " (" + (val != null ? val.getClass().getName() : "null") + ")");
                }
            }
            tradeType = event;
            tradeData = new Hashtable<>();
            switch (event) {
                case 1:
                    // Later plain and cipher PIN checks then pass length 0 to the PED.
                    pinLength = 0;
                    posService.notifyDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                    break;
                case 2:
                    Tip.i("trade type nfc= " + event);
                    // The LED sequence runs on this callback thread, so the call returns to the
                    // kernel only after it finishes.
                    powerUpReader();
                    tradeData.put("formatID", "30");
                    break;
                case 4:
                    // Track bytes are kept as strings under the encTrack keys; absent tracks leave
                    // no entry.
                    tradeData.put("formatID", "30");
                    byte[] track1 = event_data.getByteArray("track1");
                    if (track1 != null) {
                        tradeData.put("encTrack1", new String(track1));
                    }
                    byte[] track2 = event_data.getByteArray("track2");
                    if (track2 != null) {
                        tradeData.put("encTrack2", new String(track2));
                    }
                    byte[] track3 = event_data.getByteArray("track3");
                    if (track3 != null) {
                        tradeData.put("encTrack3", new String(track3));
                    }
            }
        }

        @Override
        public void onSelectApplication(List<String> app_list, boolean isFirstSelect) throws RemoteException {
            // WAITING first: a state left SET (an earlier selection, PIN
            // pad or PIN check) would take the last index without the host's answer.
            posService.setTradeState(D70POSService.EmvTradeState.WAITING);
            posService.notifySelectEmvApp(app_list);
            // Blocks the kernel callback thread, polling every 20 ms until the host picks an
            // application and changes the trade state. There is no timeout, so the loop only ends
            // when the host answers.
            while (posService.getTradeState() == D70POSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Read only after the state leaves WAITING; if stopTransaction set CANCEL, whatever
            // index getSelectedAppIndex holds is still sent.
            emvCore.onSetSelectResponse(posService.getSelectedAppIndex());
        }

        /**
         * Answers most card-info events through onSetCardInfoResponse. Events 0x40, 0x30 and 0x20
         * return without an answer, and 0x31 answers at once with an empty TLV.
         */
        @Override
        public void onConfirmCardInfo(int event, Bundle extra_data) throws RemoteException {
            Tip.i(" onConfirmCardInfo = " + event);
            int tradeType = EMVCoreManager.this.tradeType;
            Bundle ret_data = new Bundle();
            if (event == 1) {
                ret_data.putString("amount", "11");
                ret_data.putString("amountOther", "22");
            } else if (event == 0) {
                // Events 0 and 2 are confirmed; most other events get an empty "tlv" reply.
                ret_data.putBoolean("confirm", true);
            } else if (event == 2) {
                ret_data.putBoolean("confirm", true);
            } else if (event == 0x11) {
                byte[] data = extra_data.getByteArray("data");
                // The record length and the kernel tag read below are only logged; the reply
                // carries an empty TLV.
                Tip.i("read recore length = " + (data != null ? data.length : 0));
                String[] kernel_data = new String[]{"4F","50","87","9F12","9F08","5F20","5F25","5F28","9F45"};
                byte[] reply = emvCore.getKernel(kernel_data);
                if (reply != null) {
                    Tip.d("GetKernel1 length:" + reply.length);
                }
                ret_data.putByteArray("tlv", new byte[0]);
            } else if (event == 0x40) {
                Tip.i("CMD_CARD_READ_SUCCESS");
                return;
            } else if (event == 0x31) {
                ret_data.putByteArray("tlv", new byte[0]);
                emvCore.onSetCardInfoResponse(ret_data);
                return;
            } else if (event == 0x30) {
                Tip.i("CMD_SELECT_AFTER");
                return;
            } else if (event == 0x12) {
                ret_data.putByteArray("tlv", new byte[0]);
            } else if (event == 0x13) {
                ret_data.putByteArray("tlv", new byte[0]);
            } else if (event == 0x20) {
                // Event data is passed to TradeLogger only, and the kernel gets no reply.
                TradeLogger.log(extra_data.getByteArray("data"));
                return;
            } else {
                ret_data.putByteArray("tlv", new byte[0]);
            }
            emvCore.onSetCardInfoResponse(ret_data);
        }


        @Override
        public void onKernelType(int kernel_type) throws RemoteException {
            Tip.i("onKernelType = " + kernel_type);
        }

        @Override
        public void onSecondTapCard() throws RemoteException {
            // Only tells the host to show the second-tap prompt.
            posService.notifyDisplay(QPOSService.Display.PLEASE_SECOND_TAP);

        }

        /**
         * The PED work moves to a TaskExecutor thread, so this kernel call returns at once and the
         * outcome arrives later through PinEventListener.
         */
        @Override
        public void onRequestInputPin(final Bundle pin_type) throws RemoteException {
            Tip.i("onRequestInputPin -- ");
            TaskExecutor.getInstance().execute(() -> {
                Tip.i("the thread is11 = " + Thread.currentThread().getName());
                hsm = POIHsmManage.getDefault();
                // A new listener is created for each request, and unregisterListener always
                // removes whichever one the field holds at that moment.
                pinListener = new PinEventListener();

                // Each value is overwritten only when its key is present, so a field missing from
                // this request keeps the value from an earlier one.
                if (pin_type.containsKey("pinEncrypt"))
                    pinEncrypted = pin_type.getBoolean("pinEncrypt");

                if (pin_type.containsKey("pinCard"))
                    pinCardNumber = pin_type.getString("pinCard");

                if (pin_type.containsKey("pinBypass"))
                    pinBypass = pin_type.getBoolean("pinBypass");

                if (pin_type.containsKey("pinCounter"))
                    pinCounter = pin_type.getInt("pinCounter");

                if (pin_type.containsKey("pinCardRandom"))
                    pinCardRandom = pin_type.getByteArray("pinCardRandom");

                if (pin_type.containsKey("pinModule"))
                    pinModulus = pin_type.getByteArray("pinModule");

                if (pin_type.containsKey("pinExponent"))
                    pinExponent = pin_type.getByteArray("pinExponent");

                // A missing pinType gives -1, which starts no PED call, but notifySetPin still
                // runs with the previous offlinePin.
                int pinType = pin_type.getInt("pinType", -1);
                if (pinType == 0) {
                    offlinePin = true;
                    verifyPlainPin();
                } else if (pinType == 2) {
                    offlinePin = true;
                    verifyCipherPin();
                } else if (pinType == 1) {
                    offlinePin = false;
                    requestPinBlock();
                }
                // Runs right after the PED call is started, before the PIN is entered.
                posService.notifySetPin(offlinePin, pinCounter);
            });
        }

        /**
         * For NFC and MCR trades, approves at once. For other trades, sends the host the tag block
         * plus encrypted fields and blocks until the host sets a result, then hands that result to
         * the kernel.
         */
        @Override
        public void onRequestOnlineProcess(Bundle event_data) throws RemoteException {
            Tip.i("onRequestOnlineProcess ==");
            if (event_data != null) {
                for (String key : event_data.keySet()) {
                    Object val = event_data.get(key);
                    Tip.i(key + " : " + val + " (" + (val != null ? val.getClass().getName() : "null") + ")");
                }
            }
            // The default -31 is also logged, since only -1 is left out.
            int result = event_data.getInt("encryptResult", -31);
            if (result != -1)
                Tip.d("OnlineProcess Encrypt Result : " + result);
            byte[] emv_data = event_data.getByteArray("emvData");
            if (emv_data != null)
                Tip.d("OnlineProcess Trans Data length : " + emv_data.length);
            byte[] encrypt_data = event_data.getByteArray("encryptData");
            if (encrypt_data != null)
                Tip.d("Encrypt Data : " + Util.byteArray2Hex(encrypt_data));
            // encrypt_data and its DF34 entry may be absent; the tracks and KSN are then skipped.
            TlvTree tlvTree = encrypt_data != null ? new TlvDecoder().parse(encrypt_data) : null;
            // DF30, DF31 and DF36 are stored as tracks 1, 2 and 3, and DF34 as the track KSN.
            TlvEntry tlvTrack1 = tlvTree != null ? tlvTree.find(new TlvTag("DF30")) : null;
            TlvEntry tlvTrack2 = tlvTree != null ? tlvTree.find(new TlvTag("DF31")) : null;
            TlvEntry tlvTrack3 = tlvTree != null ? tlvTree.find(new TlvTag("DF36")) : null;
            TlvEntry trackKSN = tlvTree != null ? tlvTree.find(new TlvTag("DF34")) : null;

            if (trackKSN != null) {
                Tip.i("trackKSN = " + trackKSN.rawValue() + " == " + trackKSN.value());

                // The KSN is stored with rawValue while the tracks below use value.
                tradeData.put("trackksn", trackKSN.rawValue());
            }
            if (tlvTrack1 != null) {
                String track1Str = tlvTrack1.value();
                Tip.d("encrypt result = " + track1Str);
                // The stored length counts characters of the value string; for example, a
                // 48-character value gives "48".
                tradeData.put("track1Length", track1Str.length() + "");
                tradeData.put("encTrack1", track1Str);
            }
            if (tlvTrack2 != null) {
                String track2Str = tlvTrack2.value();
                Tip.d("encrypt result = " + track2Str);
                tradeData.put("track2Length", track2Str.length() + "");
                tradeData.put("encTrack2", track2Str);
            }
            if (tlvTrack3 != null) {
                String track3Str = tlvTrack3.value();
                Tip.d("encrypt result = " + track3Str);
                tradeData.put("track3Length", track3Str.length() + "");
                tradeData.put("encTrack3", track3Str);
            }

            Bundle bundle = new Bundle();
            // NFC and MCR get approval without a host round trip; their data reaches the host
            // later in onTransactionResult through NFC_ONLINE or MCR.
            if (tradeType == 2 || tradeType == 4) {
                bundle.putInt("outAuthRespCode", OnlineResult.APPROVE.type);
            } else {
                // Tag block followed by C4 masked PAN, C1 KSN, C7 PIN block, C0 and C2 when these
                // are present, all in one hex string.
                String tlvData = buildTagBlock(emv_data) + (encrypt_data != null ? buildOnlineData(encrypt_data, true, true) : "");

                // WAITING and the empty bundle are set before the host is notified, so a quick
                // host reply is not overwritten.
                onlineResult = OnlineResult.WAITING;
                onlineBundle = new Bundle();
                posService.notifyOnlineProcess(tlvData);
                while (getOnlineResult() == OnlineResult.WAITING) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                OnlineResult onlineResult = getOnlineResult();
                // This is the host's bundle if setOnlineBundle was called during the wait,
                // otherwise the empty one created above.
                bundle = onlineBundle;
                bundle.putInt("outAuthRespCode", onlineResult.type);
            }
            emvCore.onSetOnlineResponse(bundle);
        }

        /**
         * Reports early encryption errors, fills tradeData with card fields, stores NFC batch data
         * on posService, and then maps the kernel status to one host notification.
         */
        @Override
        public void onTransactionResult(int status, Bundle event_data) throws RemoteException {
            Tip.i("transaction result = " + status);
            if (event_data != null) {
                for (String key : event_data.keySet()) {
                    Object val = event_data.get(key);
                    Tip.i(key + " : " + val + " (" + (val != null ? val.getClass().getName() : "null") + ")");
                }
            }
            int encrypt_status = event_data.getInt("encryptResult", -31);
            if (encrypt_status != -1) {
                Tip.d("Encrypt Result : " + encrypt_status);
            }

            // Both early returns skip batch data and the status mapping.
            if (encrypt_status == 65235) {
                // The terminal did not write the PIN key.
                posService.onError(QPOSService.Error.COMM_ERROR);
                return;
            } else if (encrypt_status == -9) {
                posService.onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                return;
            }

            byte[] emv_data = event_data.getByteArray("emvData");
            if (emv_data != null) {
                Tip.d("Trans Data length : " + emv_data.length);
            }
            byte[] encrypt_data = event_data.getByteArray("encryptData");
            if (encrypt_data != null) {
                Tip.d("Encrypt Data : " + Util.byteArray2Hex(encrypt_data));
            }

            // When the data does not parse, all card fields below are skipped.
            List<TlvItem> tlvList = TlvParser.parse(Util.byteArray2Hex(emv_data));
            if (tlvList != null) {
                if (TlvParser.findByTag(tlvList, "5F24") != null) {
                    String expiryDate = TlvParser.findByTag(tlvList, "5F24").value;
                    tradeData.put("expiryDate", expiryDate);
                }
                if (TlvParser.findByTag(tlvList, "5F20") != null) {
                    // as text (the tag's value is hex)
                    String name = TlvParser.findByTag(tlvList, "5F20").value;
                    tradeData.put("cardholderName", Util.convertHexToString(name));
                }
                // EmvCard values are put after the 5F24 and 5F20 ones, so they replace them when
                // present.
                EmvCard card = new EmvCard(encrypt_data);
                if (card.getCardNumber() != null) {
                    String cardNo = Util.formatCard(card.getCardNumber(), true);
                    tradeData.put("maskedPAN", cardNo);
                }
                if (card.getCardHolderName() != null) {

                    String cardHolderName = card.getCardHolderName();
                    tradeData.put("cardholderName", cardHolderName);
                }
                if (card.getCardExpireDate() != null) {

                    // Year and month are the two-digit strings of the card's YYMM date (EmvCard
                    // cuts them from tag 5F24), joined, so a month below 10 keeps its zero.
                    String cardExpireDate = card.getCardExpireDate().getYear() + "" + card.getCardExpireDate().getMonth();
                    tradeData.put("expiryDate", cardExpireDate);
                }
                if (card.getServiceCode() != null) {
                    String serviceCode = card.getServiceCode();

                    tradeData.put("serviceCode", serviceCode);
                }
            }

            byte[] script_result = event_data.getByteArray("scriptResult");
            if (script_result != null) {
                Tip.d("Script Result : " + Util.byteArray2Hex(script_result));
            }
            if (encrypt_data != null) {
                // With encrypted data, this batch holds only C0 and C2, since neither masked PAN
                // nor PIN block is requested. It also rewrites maskedPAN in tradeData from DF33,
                // replacing the EmvCard value set above.
                posService.nfcBatchData = buildOnlineData(encrypt_data, false, false);
            } else {
                posService.nfcBatchData = Util.byteArray2Hex(emv_data);
            }
            // Negative statuses map to errors, cancel, fallback or another interface. 1, 2, 4 and
            // 5 complete the trade, 3 is declined, and any other value is reported as terminated.
            switch (status) {
                case -5:
                    posService.notifyTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                    break;
                case -3:
                    posService.onError(QPOSService.Error.COMM_ERROR);
                    break;
                case -6:
                    posService.notifyDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, null);
                    break;
                case -2:
                    posService.onError(QPOSService.Error.TIMEOUT);
                    break;
                case -1:
                    posService.notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
                    break;
                case -13:
                    posService.notifyDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, null);
                    break;
                case -4:
                    posService.notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
                    break;
                case -9:
                    posService.onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                    break;
                case 1:
                case 2:
                case 4:
                case 5:
                    // NFC and MCR trades pass the collected tradeData; other trades send batch
                    // data first and then report APPROVED.
                    if (tradeType == 2) {
                        posService.notifyDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, tradeData);
                    } else if (tradeType == 4) {
                        posService.notifyDoTradeResult(QPOSService.DoTradeResult.MCR, tradeData);
                    } else {
                        if (encrypt_data != null) {
                            // Contact batch data includes the masked PAN (C4) but no KSN or PIN
                            // block.
                            String tlvData = buildTagBlock(emv_data) + buildOnlineData(encrypt_data, true, false);
                            posService.onRequestBatchData(tlvData);
                        } else {
                            posService.onRequestBatchData(Util.byteArray2Hex(emv_data));
                        }
                        posService.notifyTransactionResult(QPOSService.TransactionResult.APPROVED);
                    }
                    break;
                case 3:
                    posService.notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                    break;
                default:
                    posService.notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                    break;
            }
        }
    }


    /************************************************************/
    private class PinEventListener implements POIHsmManage.EventListener {

        @Override
        public void onInfo(POIHsmManage poiHsmManage, int what, int extra) {
            Tip.i("pin event info = " + what + extra);
        }

        /**
         * Turns a PED error code into a verify result for the kernel and unregisters the listener
         * on every path; codes not listed give result 1.
         */
        @Override
        public void onError(POIHsmManage poiHsmManage, int eventType, int ret) {
            Tip.i("pin onerror = " + ret);
            switch (ret) {
                case 65533:
                case 65535:
                    sendPinVerifyResult(4, 0);
                    hsm.unregisterListener(pinListener);
                    break;
                case 65235:
                    Tip.i("The terminal did not write the PIN key. Please check.");
                    sendPinVerifyResult(4, 0);
                    hsm.unregisterListener(pinListener);
                    break;
                case 65231:
                    if (pinBypass)
                        sendPinVerifyResult(1, 0);
                    else
                        sendPinVerifyResult(3, 0);
                    hsm.unregisterListener(pinListener);
                    break;
                case 65532:
                    Tip.i("The terminal triggers a security check.");
                    sendPinVerifyResult(4, 0);
                    hsm.unregisterListener(pinListener);
                    break;
                default:
                    sendPinVerifyResult(1, 0);
                    hsm.unregisterListener(pinListener);
                    break;
            }
        }

        @Override
        public void onKeyboardInput(POIHsmManage poiHsmManage, int result) {
            Tip.i("onKeyboardInput ==" + result);

            // Each key event result goes straight to the host.
            posService.notifyPinInputResult(result);
        }

        /**
         * Buffer layout: byte 0 is the PIN block length L, bytes 1..L are the block, byte L+1 is
         * the KSN length K, and K KSN bytes follow. Example: L=8 and a 20-byte buffer gives 20 >
         * 9, so K is read at index 9 and the KSN is copied from index 10.
         */
        @Override
        public void onPedPinBlockRet(POIHsmManage poiHsmManage, int serial, byte[] pbRspBuf) {
            Tip.i("onPedPinBlockRet ==");
            // A zero length sends nothing and leaves the listener registered.
            if (pbRspBuf[0] != 0) {
                byte[] pin_block = new byte[pbRspBuf[0]];
                System.arraycopy(pbRspBuf, 1, pin_block, 0, pin_block.length);

                if (pbRspBuf.length > (pbRspBuf[0] + 1)) {
                    byte[] ksn = new byte[pbRspBuf[pbRspBuf[0] + 1]];
                    System.arraycopy(pbRspBuf, pbRspBuf[0] + 2, ksn, 0, pbRspBuf[pbRspBuf[0] + 1]);
                    sendPinResult(pin_block, ksn);
                } else {
                    sendPinResult(pin_block, null);

                }
                hsm.unregisterListener(pinListener);
            }

        }


        @Override
        public void onPedVerifyPin(POIHsmManage poiHsmManage, int serial, byte[] pbRspBuf) {
            Tip.i("onPedVerifyPin ==");

            if (serial == 134 || serial == 135) {
                // Java bytes are signed, so 0x90 reads as -112 and becomes 144 after adding 256.
                int SW1 = pbRspBuf[1];

                if (SW1 < 0) {
                    SW1 = 256 + SW1;
                }
                int SW2 = pbRspBuf[2];

                if (SW2 < 0) {
                    SW2 = 256 + SW2;
                }
                if (SW1 == 0x90 && SW2 == 0) {
                    //Verify pin success
                    sendPinResult(null, null);
                } else if (SW1 == 0x63 && (SW2 & 0xc0) == 0xc0) {
                    //fail
                    int retry = (SW2 & 0xf);
                    if (retry == 0)
                        sendPinVerifyResult(2, 0);
                    else
                        sendPinVerifyResult(3, retry);


                } else if (SW1 == 0x69 && (SW2 == 0x83 || SW2 == 0x84)) {
                    sendPinVerifyResult(2, 0);
                } else
                    sendPinVerifyResult(1, 0);
            } else
                sendPinVerifyResult(1, 0);
            // SET is written after any outcome; waits that start later set WAITING themselves
            // first.
            posService.setTradeState(D70POSService.EmvTradeState.SET);
            hsm.unregisterListener(pinListener);
        }

        /**
         * The PIN pad's keys go to the host (onQposRequestPinResult),
         * whose key layout (pinMapSync) the PIN pad then takes.
         */
        @Override
        public void onKeyboardShow(POIHsmManage poiHsmManage, byte[] bytes, int dispParaBufferLen) {
            List<String> pinPadIndices = new ArrayList<>();
            // Each byte minus '0' gives an offset. Offsets 0 and above become "0"+offset (digit 7
            // gives "07"), the three listed negative offsets become 0D, 0F and 0E, and any other
            // byte is dropped.
            for (byte aByte : bytes) {
                String intKey = String.valueOf(aByte - '0');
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
            // WAITING is set before the host is notified, so the loop only ends once the host
            // changes the state.
            posService.setTradeState(D70POSService.EmvTradeState.WAITING);
            posService.notifyPinResult(pinPadIndices, pinCounter);
            while (posService.getTradeState() == D70POSService.EmvTradeState.WAITING) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Without a map from the host, the PIN pad keeps its own layout.
            if (posService.getPinMapData() != null) {
                poiHsmManage.PedSetKeyLayout(posService.getPinMapData(), 0);
            }
        }

        /**
         * The self-check, key-management and sensor events below are received but not acted on.
         */
        @Override
        public void onHwSelfCheckRet(POIHsmManage poiHsmManage, int mask, int ret) {

        }

        @Override
        public void onPedKeyManageRet(POIHsmManage poiHsmManage, int ret) {

        }


        @Override
        public void onHwSensorTriggered(POIHsmManage poiHsmManage, int sensorBitmap, byte[] sensorValue, byte[] triggerTime) {

        }

    }


    /************************************************************/

    protected EMVCoreManager(D70POSService posService, Context context) {
        // Only a non-null posService is stored, and the callbacks and startTransaction all call
        // through it.
        if (posService != null) {
            this.posService = posService;
        }
        this.context = context;
        cardReader = CardReaderPower.getInstance(context);
        // The LEDs are prepared once here for powerUpReader.
        cardReader.initLeds();
        emvCore = POIEmvCoreManager.getDefault();

        // One listener is reused for every startTransaction call.
        coreListener = new EmvCoreListener();
    }

    private void powerUpReader() {
        int sleepTime = 50;
        // The four contactless LEDs light in turn with a 50 ms pause after each. After the fourth
        // the pause becomes 850 ms, then all four go out, so the full sequence takes about 1.85 s.
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                cardReader.showBlue(true);
            } else if (i == 1) {
                cardReader.showYellow(true);
            } else if (i == 2) {
                cardReader.showGreen(true);
            } else if (i == 3) {
                cardReader.showRed(true);
                sleepTime = 850;
            } else {
                // The last step turns all LEDs off and still sleeps 850 ms before returning.
                cardReader.isShowAllLed(false);
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Format id "0000" selects type 3, mode 2 and the byte of the character '0' as padding; any
     * other format id selects type 1 and mode 1. Both use keyIndex and an all-zero 8-byte vector.
     */
    private Bundle buildEncryptBundle() {
        Bundle bundle = new Bundle();

        byte[] padding = "0".getBytes();
        byte[] vector = Util.HexStringToByteArray("0000000000000000");
        bundle.putInt("encryptKeyIndex", keyIndex);
        if ("0000".equals(posService.getFormatId())) {
            bundle.putInt("encryptType", 3);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptType", 1);
            bundle.putInt("encryptMode", 1);
        }
        bundle.putByteArray("encryptVector", vector);
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    /**
     * Rebuilds one TLV hex string from the kernel data: tag, one length byte, value. Example: 9F02
     * with the value "000000001000" gives 12/2=6, so "9F0206000000001000" is appended.
     */
    private String buildTagBlock(byte[] emv_data) {

        StringBuffer tlvData = new StringBuffer();
        TlvTree tlvTree = new TlvDecoder().parse(emv_data);
        for (int i = 0; i < batchTags.length; i++) {
            TlvEntry entry = tlvTree.find(new TlvTag(batchTags[i]));
            if (entry != null) {
                tlvData.append(batchTags[i]).append(Util.intToHexStr2(entry.value().length() / 2)).append(entry.value());
            }
        }
        return tlvData.toString();
    }

    /**
     * Returns C4 (masked PAN), C1, C7, C0 and C2 in that order, with missing parts as empty
     * strings. C0 and C4 are only built when DF37 is present.
     */
    private String buildOnlineData(byte[] encrypt_data,boolean isAddMakedPan,boolean isAddPinblock) {

        List<TlvItem> tlvList = TlvParser.parse(Util.byteArray2Hex(encrypt_data));
        if (tlvList == null) return "";

        TlvItem encryptData = TlvParser.findByTag(tlvList, "DF37");
        TlvItem editedPin = TlvParser.findByTag(tlvList, "DF34");
        TlvItem maskedPan = TlvParser.findByTag(tlvList, "DF33");

        String ff0b = "";
        String df32 = "";
        String maskedPAN = "";
        String c1 = "";
        String c7 = "";
        if (encryptData != null && encryptData.value != null) {
            String valueFF0B = encryptData.value;
            valueFF0B = valueFF0B.toUpperCase();
            // A 2-digit length gets the prefix 81, otherwise 82. For example, a 200-byte value
            // gives "C8", so the field starts "C281C8".
            String lenffOB = Util.intToHexStr2(valueFF0B.length() / 2);
            if (lenffOB.length() == 2) {
                lenffOB = "81" + lenffOB;
            } else {
                lenffOB = "82" + lenffOB;
            }
            ff0b = "C2" + lenffOB + valueFF0B;

            if (editedPin != null && editedPin.value != null) {
                String df32Value = editedPin.value;
                // The DF34 value is converted from hex to text, and its length byte is half the
                // text length; a 20-character text gives "C00A".
                df32Value = Util.convertHexToString(df32Value).toUpperCase();
                df32 = "C0" + Util.intToHexStr2(df32Value.length() / 2).toUpperCase() + df32Value;
            }

            if (maskedPan != null && maskedPan.value != null) {
                String df33Value = maskedPan.value;
                df33Value = Util.convertHexToString(df33Value).toUpperCase();
                // "123456******7890" becomes "123456FFFFFF7890", which gives "C408" followed by
                // the text; an odd length gets an "F" added first.
                df33Value = df33Value.replace('*', 'F');
                // tradeData is updated even when the C4 field is not wanted.
                tradeData.put("maskedPAN", df33Value);
                if (isAddMakedPan) {
                    if (df33Value.length() % 2 != 0) {
                        df33Value += "F";
                    }
                    maskedPAN = "C4" + Util.intToHexStr2(df33Value.length() / 2).toUpperCase() + df33Value;
                }

            }

        }
        // C1 (KSN) and C7 (PIN block) are added only after a PIN block with a KSN has arrived in
        // this trade (startTransaction clears them).
        if (pinKsnHex != null && pinBlockHex != null && isAddPinblock) {
            // The length is one byte counting hex pairs; for example, a 10-byte KSN gives "C10A"
            // and an 8-byte block gives "C708".
            c1 = "C1" + Util.intToHexStr2(pinKsnHex.length() / 2) + pinKsnHex;
            c7 = "C7" + Util.intToHexStr2(pinBlockHex.length() / 2) + pinBlockHex;
        }
        return maskedPAN + c1 + c7 + df32 + ff0b;
    }

    /**
     * The PED input is 24 bytes: 16 bytes of PAN field followed by 8 zero bytes. The returned code
     * only says whether the request started, and the block itself arrives in onPedPinBlockRet.
     */
    private int requestPinBlock() {
        hsm.registerListener(pinListener);
        int ret = -1;
        byte[] randomPin = new byte[24];
        if (!pinEncrypted) {
            // Example: PAN "1234567890123456" gives "0000456789012345", built from the last 13
            // digits with the final one dropped.
            System.arraycopy(PanBlockBuilder.panField(pinCardNumber).getBytes(), 0, randomPin, 0, 16);
        } else {
            // In this branch pinCardNumber must have at least 16 bytes.
            System.arraycopy(pinCardNumber.getBytes(), 0, randomPin, 0, 16);
        }
        byte[] send_random = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        System.arraycopy(send_random, 0, randomPin, 16, 8);
        if ("0000".equals(posService.getFormatId()))
            pinBlockFormat = 2;
        else
            pinBlockFormat = 1;
        ret = hsm.PedGetPinBlock(pinBlockFormat, keyIndex, 0, pinTimeout, randomPin, allowedPinLengths);

        return ret;
    }

    /**
     * The card's answer comes back through onPedVerifyPin.
     */
    private int verifyPlainPin() {
        hsm.registerListener(pinListener);

        return hsm.PedVerifyPlainPin(pinLength, 0, pinTimeout, allowedPinLengths);

    }

    /**
     * Copies of the card's modulus, exponent and random form the RSA key; the listener is
     * registered before the modulus check.
     */
    private int verifyCipherPin() {
        hsm.registerListener(pinListener);
        if (pinModulus == null)
            return -1;
        byte[] modulus = new byte[pinModulus.length];
        byte[] exponent = new byte[pinExponent.length];
        byte[] acquire = new byte[pinCardRandom.length];
        System.arraycopy(pinModulus, 0, modulus, 0, pinModulus.length);
        System.arraycopy(pinExponent, 0, exponent, 0, pinExponent.length);
        System.arraycopy(pinCardRandom, 0, acquire, 0, pinCardRandom.length);
        PedRsaPinKey iccRsaPinKey = new PedRsaPinKey(modulus, exponent, acquire);
        return hsm.PedVerifyCipherPin(pinLength, 0, pinTimeout, allowedPinLengths, iccRsaPinKey);

    }


    /**
     * Reports success (0, counter 0) to the kernel and keeps the block and KSN as hex for C7 and
     * C1 in later online data.
     */
    private void sendPinResult(byte[] pin_block, byte[] pin_ksn) {


        Bundle params = new Bundle();
        params.putInt("outPinVerifyResult", 0);
        params.putInt("outPinTryCounter", 0);
        if (pin_block != null) {
            pinBlockHex = Util.byteArray2Hex(pin_block);
            params.putByteArray("outPinBlock", pin_block);

            // Only NFC and MCR trades put the block in tradeData; other trades carry it as C7.
            if (tradeType == 2) {
                tradeData.put("pinBlock", Util.byteArray2Hex(pin_block));
            } else if (tradeType == 4) {
                tradeData.put("pinBlock", Util.byteArray2Hex(pin_block));
            }
        }
        if (pin_ksn != null) {
            pinKsnHex = Util.byteArray2Hex(pin_ksn);
            Tip.e("KSN " + Util.byteArray2Hex(pin_ksn));
            tradeData.put("pinKsn", Util.byteArray2Hex(pin_ksn));
        }

        POIEmvCoreManager.getDefault().onSetPinResponse(params);
    }

    /**
     * Sends only a result code and remaining tries, with no PIN block.
     */
    private void sendPinVerifyResult(int result, int tryCounter) {
        Bundle params = new Bundle();
        params.putInt("outPinVerifyResult", result);
        params.putInt("outPinTryCounter", tryCounter);
        POIEmvCoreManager.getDefault().onSetPinResponse(params);
    }

    //==========================API
    protected byte[] fetchKernel(String[] tags) {

        return emvCore.getKernel(tags);
    }

    protected OnlineResult getOnlineResult() {
        return onlineResult;
    }

    /**
     * Ends the wait in onRequestOnlineProcess as soon as the value is not WAITING.
     */
    protected void setOnlineResult(OnlineResult onlineResult) {
        this.onlineResult = onlineResult;

    }

    /**
     * The wait reads this bundle right after the result changes, so it must be set before
     * setOnlineResult. A bundle set before the online request starts is replaced by an empty one.
     */
    public void setOnlineBundle(Bundle onlineBundle) {
        this.onlineBundle = onlineBundle;
    }

    /**
     * The issuer's authentication data (91) and scripts (71, 72) in the host's
     * answer, which go to the kernel with the answer's response code (sendOnlineProcessResult).
     */
    protected Bundle parseOnlineResponse(String data) {
        // Only top-level elements are read; other tags are ignored.
        Bundle bundle = new Bundle();
        TlvBuilder issuerScript = new TlvBuilder();
        for (TlvEntry entry : new TlvDecoder().parse(Util.HexStringToByteArray(data)).getElements()) {
            switch (entry.tag().toString()) {
                case "71":
                case "72":
                    // Scripts 71 and 72 are kept in arrival order in one TLV block.
                    issuerScript.add(entry);
                    break;
                case "91":
                    bundle.putByteArray("outAuthData", Util.HexStringToByteArray(entry.value()));
                    break;
            }
        }
        byte[] scripts = issuerScript.build();
        // With no scripts, outIssuerScript is left out.
        if (scripts.length != 0) {
            bundle.putByteArray("outIssuerScript", scripts);
        }
        return bundle;
    }

    /** Stops the kernel, whose trade then ends CANCEL; a wait for the host (application, keys, online answer) ends too. */
    protected boolean stopTransaction() {
        // A nonzero return reports UNKNOWN and leaves the trade state and online result unchanged.
        if (emvCore.stopTransaction() == 0) {
            posService.setTradeState(D70POSService.EmvTradeState.CANCEL);
            setOnlineResult(OnlineResult.FAIL);
            return true;
        }
        posService.onError(QPOSService.Error.UNKNOWN);
        return false;
    }

    /***
     * @param key_index 当前PIN KEY所在索引
     * @param amount 交易金额
     * @param amount_other 其余费用
     * @param trade_type 交易类型
     * @param now_date 交易时间
     * @param core_timeout 等待用户操作的超时时间
     */
    protected void startTransaction(int key_index, long amount, long amount_other, int trade_type, String now_date, int core_timeout) {
        keyIndex = key_index;
        // Clearing these prevents a previous trade's PIN block and KSN from reaching C1 and C7.
        pinBlockHex = null;
        pinKsnHex = null;
        // the trade's currency (setAmount, doTrade from a table) is the kernel's terminal setting 5F2A
        if (!TextUtils.isEmpty(posService.currencyCode)) {
            Bundle terminal = new Bundle();
            emvCore.EmvGetTerminal(1, terminal);
            // The code string's characters are stored as bytes.
            terminal.putByteArray("TransCurrencyCode", posService.currencyCode.getBytes());
            emvCore.EmvSetTerminal(1, terminal);
        }
        Bundle params = new Bundle();
        params.putInt("transType", trade_type);
        params.putLong("transAmount", amount);
        params.putLong("transAmountOther", amount_other);
        params.putInt("transTimeout", core_timeout);
        params.putBoolean("useUSAVisa", false);
        params.putBoolean("log", true);
        params.putBoolean("useSelectAfterFilter", true);
        params.putBoolean("useCardReadSuccess", true);

        params.putBoolean("useSelectKernel", true);
        params.putBoolean("useDelayPIN", false);
        // A delay above 0 turns on the special contact and magstripe handling, both with the same
        // time.
        if (posService.delayCheckingCardTime > 0) {
            params.putBoolean("specialContact", true);
            params.putBoolean("specialMagstripe", true);
            params.putInt("specialContactTime", posService.delayCheckingCardTime);
            params.putInt("specialMagstripeTime", posService.delayCheckingCardTime);
        } else {
            params.putBoolean("specialContact", false);
            params.putBoolean("specialMagstripe", false);
        }

        // The card trade mode is used both as transMode and as openEncrypt.
        int mode = posService.getCardTradeMode();

        // Three separate bundles with the same contents, one per interface.
        params.putBundle("encryptContact", buildEncryptBundle());
        params.putBundle("encryptContactless", buildEncryptBundle());
        params.putBundle("encryptMagstripe", buildEncryptBundle());
        params.putInt("transMode", mode);
        params.putInt("openEncrypt", mode);
        params.putBoolean("useFilter", true);

        // After the kernel starts, the host is told to wait for the card.
        emvCore.startTransaction(params, coreListener);
        Tip.i("start waiting");
        posService.onRequestWaitingUser();

    }

    /**
     * Builds the 16-character PAN field for the PIN block: "0000" plus 12 digits taken from the
     * last 13 of the PAN.
     */
    static class PanBlockBuilder {
        static String panField(String pan) {
            return "0000" + rightmostPan(pan);
        }

        static String rightmostPan(String pan) {
            String digits = lastDigits(pan, 13);
            return firstDigits(digits, 12);
        }

        /**
         * Keeps the rightmost digits, or left-pads short input to the length.
         */
        static String lastDigits(String digits, int length) {
            if (digits.length() > length) {
                return digits.substring(digits.length() - length);
            } else if (digits.length() < length) {
                return padLeft(digits, length);
            }
            return digits;
        }

        /**
         * Keeps the leftmost digits, or left-pads short input. Example: an 11-digit PAN padded to
         * 13 by lastDigits then loses its last digit here.
         */
        static String firstDigits(String digits, int length) {
            if (digits.length() > length) {
                return digits.substring(0, length);
            } else if (digits.length() < length) {
                return padLeft(digits, length);
            }
            return digits;
        }

        /**
         * A trimmed string longer than len gets no padding and is returned whole.
         */
        static String padLeft(String str, int len) {
            str = str.trim();
            StringBuilder result = new StringBuilder(len);
            int padCount = len - str.length();
            /**
             * 注意，着里填'\0'时，在C中对应十六进制就是00，不是字符'0'.
             * */
            while (padCount-- > 0) result.append('\0');
            result.append(str);
            return result.toString();
        }
    }

}
