/*
 * Adapts the QPOSService interface to the terminal's POS SDK: keys go into POIHsmManage, EMV
 * applications and CA keys into POIEmvCoreManager and EmvConfig, device facts come from
 * POIGeneralAPI, and card trades run through EMVCoreManager. Most public calls only store their
 * arguments in fields and post a numeric status with postTradeStatus. handleTradeStatus then runs
 * the matching SDK call on TaskExecutor and answers through the notify helpers, so the fields must
 * be set before the post and are read when the task runs. A trade waits in that task for the
 * amounts that setAmount or updateAmount hand over through tradeController. Application choice and
 * PIN-pad layout are stored for the trade side, exposed through protected getters, and marked by
 * setting the trade state to SET. An XML configuration is applied on its own thread by
 * EmvConfigTask, using the handler map from buildCardConfigMap.
 */
package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.RequiresApi;
import androidx.core.util.Consumer;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.TradeController;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.bean.emvCofig.EmvApp;
import com.gardazo.xpos.bean.emvCofig.EmvCapk;
import com.gardazo.xpos.bean.emvCofig.EmvConfigParser;
import com.gardazo.xpos.bean.emvCofig.inter.EmvItem;
import com.gardazo.xpos.gardazoSmartPOSServiceWrapper.SmartQPOSService;
import com.gardazo.xpos.utils.TaskExecutor;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvParser;
import com.pos.sdk.accessory.POIGeneralAPI;
import com.pos.sdk.emvcore.POIEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvAid;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.security.POIHsmManage;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.utils.PosByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class D70POSService extends QPOSService {
    /**
     * Created once by getInstance2 and then returned to every later caller.
     */
    private static D70POSService instance;
    private EMVCoreManager emvCoreManager;
    private FirmwareUpdater firmwareUpdater;

    // Transaction параметры
    protected long tradeAmount;
    /**
     * Cashback or other amount. setAmount and updateAmount set it to 0 when their string is null
     * or empty, and it goes to startTransaction together with tradeAmount.
     */
    protected long otherAmount;
    /**
     * Replaced by setAmount and by doTrade(Hashtable). The latter stores null when the table has
     * no "currencyCode" entry, because Hashtable.get returns null for an absent key.
     */
    protected String currencyCode = "0156";
    /**
     * Holds the byte from getTransactionTypeCode, widened to int, and is passed to
     * startTransaction.
     */
    protected int transactionTypeCode;
    protected String tradeDate;
    /**
     * Key slot used by the key writes and by trades. The public setters store their argument plus
     * one, so a caller's index 0 means slot 1. doTrade(Hashtable) is the exception and stores the
     * table's value as given.
     */
    protected int keyIndex;

    // Состояние EMV
    protected EmvTradeState tradeState = EmvTradeState.WAITING;
    /**
     * Set through selectEmvApp and read back through getSelectedAppIndex.
     */
    private int selectedAppIndex = 0;

    // Параметры операций
    protected int delayCheckingCardTime;
    /**
     * Returned unchanged under "tlv" by getNFCBatchData.
     */
    protected String nfcBatchData;

    // Ключи и сессия
    private String masterKey;
    /**
     * Key material and check values are kept as hex strings between a public setter and the
     * background step that writes them. Each check value is sent to the key store with its byte
     * length in front.
     */
    private String masterKeyCheckValue;
    /**
     * Path returned by Util.saveFileToDownloads in updatePosFirmware. The firmware step reads it
     * when it runs.
     */
    private String firmwarePath;
    private String trackIpek;
    private String trackIpekCheckValue;
    private String emvKsn;
    private String emvIpek;
    private String emvIpekCheckValue;
    private String pinKsn;
    private String pinKey;
    private String pinKeyCheckValue;
    private String macKey;
    private String macKeyCheckValue;
    private String trackKsn;

    /**
     * Set through setUpdateProgress and read by getUpdateProgress. It stays 0 until something sets
     * it.
     */
    private int updateProgress;
    /**
     * Reused by every key write in handleTradeStatus. Each write builds a fresh PedKeyInfo here
     * before calling PedWriteKey.
     */
    private PedKeyInfo pedKeyInfo;

    /**
     * Stored by setFormatId and read back by getFormatId. It starts at "0000".
     */
    private String formatId = "0000";

    /**
     * Picks the branch inside the AID step and the CAPK step of handleTradeStatus. It is set
     * together with appTlv or capkTlv just before that step is posted.
     */
    private EMVDataOperation emvDataOperation;
    private String capkTlv = "";
    private String appTlv = "";

    /**
     * Numeric mode from setCardTradeMode. It starts at 7, the same value the mapping falls back
     * to.
     */
    private int cardTradeMode = 7;

    /**
     * Null until pinMapSync runs. It then holds the reduced key layout as bytes.
     */
    private byte[] pinMapData;

    /**
     * Private, so getInstance2 is the only way to create the service.
     */
    private D70POSService(Context context) {
        initManagers(context);

    }

    /**
     * Both managers receive this service when they are built. tradeController is the inherited
     * field that the trade step and the amount setters use to hand amounts over.
     */
    private void initManagers(Context context) {
        emvCoreManager = new EMVCoreManager(this, context);
        firmwareUpdater = new FirmwareUpdater(this);
        tradeController = new TradeController(this);
    }

    /**
     * Double-checked creation: a null context throws IllegalArgumentException before instance is
     * touched. Only the context of the first successful call builds the service, and later
     * contexts are ignored.
     */
    public static D70POSService getInstance2(Context ctx) {
        if (ctx != null) {
            if (instance == null) {
                synchronized (SmartQPOSService.class) {
                    if (instance == null) {
                        Tip.d("[SmartQPOSService] SmartQPOSService getInstance() == null");
                        instance = new D70POSService(ctx);
                    }
                }
            }
        } else {
            Tip.w("SmartQPOSService getInstance; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        Tip.d("SmartQPOSService: " + instance);
        return instance;
    }

    /**
     * 根据交易类型返回对应的交易类型码
     */
    private byte getTransactionTypeCode(TransactionType tradeType) {
        // Several types share a code: GOODS and SALE give 0x01, and INQUIRY, PBOCLOG and
        // ECQ_INQUIRE_LOG give 0x0b. A null type matches no branch and also falls through to 0x01.
        if (tradeType == TransactionType.GOODS) {
            return 0x01;
        } else if (tradeType == TransactionType.SERVICES) {
            return 0x02;
        } else if (tradeType == TransactionType.CASH) {
            return 0x03;
        } else if (tradeType == TransactionType.CASHBACK) {
            return 0x04;
        } else if (tradeType == TransactionType.INQUIRY) {
            return 0x0b;
        } else if (tradeType == TransactionType.TRANSFER) {
            return 0x05;
        } else if (tradeType == TransactionType.ADMIN) {
            return 0x07;
        } else if (tradeType == TransactionType.CASHDEPOSIT) {
            return 0x0a;
        } else if (tradeType == TransactionType.PAYMENT) {
            return 0x06;
        } else if (tradeType == TransactionType.PBOCLOG || tradeType == TransactionType.ECQ_INQUIRE_LOG) {
            return 0x0b;
        } else if (tradeType == TransactionType.SALE) {
            return 0x01;
        } else if (tradeType == TransactionType.REFUND) {
            return 0x09;
        } else if (tradeType == TransactionType.LEGACY_MONEY_ADD) {
            return 0x0c;
        } else if (tradeType == TransactionType.BALANCE_UPDATE) {
            return 0x0e;
        } else {
            return 0x01;
        }
    }

    /**
     * 记录交易状态并在后台线程中处理
     */
    private void postTradeStatus(final int doTradeStatus) {
        // tradeStatus is set on the caller's thread before the task is queued, so it shows the
        // posted code at once. The handler runs later and reads the fields at that time, so a
        // setter call made in between changes what gets written.
        setStatusCode(doTradeStatus);
        TaskExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                handleTradeStatus(doTradeStatus);
            }
        });
    }

    private void setStatusCode(int what) {
        tradeStatus = what;
    }

    /**
     * 处理交易状态消息
     */
    private void handleTradeStatus(int doTradeStatus) {
        // Each case performs one SDK operation and reports through the listener. A code not listed
        // here is ignored.
        switch (doTradeStatus) {
            case 30001:
                if (null != emvCoreManager) {
                    // The trade starts only when waitForAmount returns true. setAmount and
                    // updateAmount call amountReady and cancelSetAmount calls cancelAmount, which
                    // are the counterpart calls. Otherwise the listener gets CANCEL and nothing
                    // reaches the kernel.
                    if (tradeController.waitForAmount()) {
                        Tip.i("start to do trade");
                        emvCoreManager.startTransaction(
                                keyIndex,
                                tradeAmount,
                                otherAmount,
                                transactionTypeCode,
                                tradeDate,
                                tradeTimeout
                        );
                    } else {
                        notifyTransactionResult(TransactionResult.CANCEL);
                    }
                }
                break;

            case 30027:
                // Writes the master key as key type 2 into slot keyIndex. getKeyCheckValue reads
                // the same type and slot back as MKSK_TMK_KCV.
                pedKeyInfo = new PedKeyInfo(
                        2,
                        keyIndex,
                        2,
                        keyIndex,
                        0,
                        16,
                        Util.HexStringToByteArray(masterKey)
                );

                // the check value is prefixed with its length in bytes
                String kcv = Util.intToHexStr(masterKeyCheckValue.length() / 2) + masterKeyCheckValue;
                // Example: a 6-digit check value has length 6 / 2 = 3 bytes. intToHexStr(3) is put
                // in front of it, and the whole is sent with the key. PedWriteKey returning 0
                // reports true, and any other value reports false.
                int r = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo,
                        new PedKcvInfo(1, Util.HexStringToByteArray(kcv)));
                if (0 == r) {
                    listener.onReturnSetMasterKeyResult(true);
                } else {
                    listener.onReturnSetMasterKeyResult(false);
                }
                break;


            case 300139:
                // Writes three keys in order, each into slot keyIndex: track (type 9), then PIN
                // (type 3), then MAC (type 4). Each write runs only after the previous one
                // returned 0, and the first non-zero result ends the chain with UPDATE_FAIL. Keys
                // already written stay in place, and only three successes give UPDATE_SUCCESS.
                pedKeyInfo = new PedKeyInfo(
                        2,
                        keyIndex,
                        9,
                        keyIndex,
                        0,
                        16,
                        Util.HexStringToByteArray(trackIpek)
                );
                // The same length-prefixed check value as the master key: the byte count of the
                // hex string, in hex, followed by the string.
                String kcvh0 = Util.intToHexStr(trackIpekCheckValue.length() / 2);
                int ret = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo,
                        new PedKcvInfo(1, Util.HexStringToByteArray(kcvh0 + trackIpekCheckValue)));

                if (0 == ret) {
                    pedKeyInfo = new PedKeyInfo(
                            2,
                            keyIndex,
                            3,
                            keyIndex,
                            0,
                            16,
                            Util.HexStringToByteArray(pinKey)
                    );
                    String kcvh = Util.intToHexStr(pinKeyCheckValue.length() / 2);
                    ret = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo,
                            new PedKcvInfo(1, Util.HexStringToByteArray(kcvh + pinKeyCheckValue)));

                    if (0 == ret) {
                        pedKeyInfo = new PedKeyInfo(
                                2,
                                keyIndex,
                                4,
                                keyIndex,
                                0,
                                16,
                                Util.HexStringToByteArray(macKey)
                        );
                        String kcvh2 = Util.intToHexStr(macKeyCheckValue.length() / 2);
                        ret = POIHsmManage.getDefault().PedWriteKey(pedKeyInfo,
                                new PedKcvInfo(1, Util.HexStringToByteArray(kcvh2 + macKeyCheckValue)));
                        if (0 == ret) {
                            listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_SUCCESS);
                        } else {
                            listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
                        }
                    } else {
                        listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
                    }
                } else {
                    listener.onRequestUpdateWorkKeyResult(UpdateInformationResult.UPDATE_FAIL);
                }
                break;
            case 30032:
                // firmwarePath is set by updatePosFirmware, which is the only place that posts
                // this status.
                firmwareUpdater.updateFirmware(firmwarePath);
                break;

            case 300140:
                // Only the track IPEK, its KSN and its check value are written here, as an initial
                // DUKPT key placed under the master key of slot keyIndex. A return of 0 reports
                // true through onReturnUpdateIPEKResult.
                String kcvh = Util.intToHexStr(trackIpekCheckValue.length() / 2);
                PedKcvInfo kcvInfo = new PedKcvInfo(1, Util.HexStringToByteArray(kcvh + trackIpekCheckValue));
                ret = POIHsmManage.getDefault().PedWriteTIKUnderTMK(
                        keyIndex,
                        keyIndex,
                        16,
                        16,
                        Util.HexStringToByteArray(trackIpek),
                        Util.HexStringToByteArray(trackKsn),
                        kcvInfo
                );

                if (0 == ret) {
                    listener.onReturnUpdateIPEKResult(true);
                } else {
                    listener.onReturnUpdateIPEKResult(false);
                }
                break;
            case 30068:
                try {
                    // Clear and Delete both call EmvDeleteAid without an AID argument, so they
                    // behave alike here.
                    if (emvDataOperation == EMVDataOperation.Clear || emvDataOperation == EMVDataOperation.Delete) {
                        notifyEmvUpdateResult(POIEmvCoreManager.getDefault().EmvDeleteAid() == 0);
                    } else if (emvDataOperation == EMVDataOperation.Add) {
                        // Add succeeds only when applyEmvData returns 0. A TLV with no tags also
                        // returns 0, and an AID with no matching handler returns -1 and reports
                        // false.
                        notifyEmvUpdateResult(applyEmvData(appTlv, buildCardConfigMap()) == 0);
                    } else if (emvDataOperation == EMVDataOperation.AttainList) {
                        List<PosEmvAid> posEmvAidList = POIEmvCoreManager.getDefault().EmvGetAid();
                        StringBuffer response = new StringBuffer();
                        if (posEmvAidList != null && !posEmvAidList.isEmpty()) {
                            for (PosEmvAid posEmvAid : posEmvAidList) {
                                // Each AID is written as its length byte followed by its bytes,
                                // and the list is prefixed with the count.
                                response.append(Util.intToHexStr(posEmvAid.AID.length)
                                        + Util.byteArray2Hex(posEmvAid.AID));
                            }
                            // Example: two stored AIDs of 7 bytes each give the count from
                            // intToHexStr2(2), then two entries. Each entry is intToHexStr(7)
                            // followed by 14 hex digits of AID.
                            notifyEmvListResult(Util.intToHexStr2(posEmvAidList.size()) + response.toString());
                        } else {
                            // An empty or null list is reported as a null result, not as a zero
                            // count.
                            notifyEmvListResult(null);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the SDK or from parsing becomes Error.UNKNOWN, and no
                    // update or list result is sent.
                    onError(Error.UNKNOWN);
                }
                break;

            case 30067:
                try {
                    if (emvDataOperation == EMVDataOperation.Clear || emvDataOperation == EMVDataOperation.Delete) {
                        // As with AIDs, Clear and Delete both call EmvDeleteCapk with no argument.
                        notifyCapkUpdateResult(POIEmvCoreManager.getDefault().EmvDeleteCapk() == 0);
                    } else if (emvDataOperation == EMVDataOperation.Add) {
                        // The values of 9F06, 9F22, DF02, DF04 and DF03 go to setCapk in that
                        // order. A missing tag is passed as an empty string by getTagValue.
                        // Success is reported whenever the TLV parses to at least one tag.
                        List<TlvItem> tags = TlvParser.parse(capkTlv);
                        if (tags.size() > 0) {
                            EmvConfig.setCapk(
                                    getTagValue(tags, "9F06"),
                                    getTagValue(tags, "9F22"),
                                    getTagValue(tags, "DF02"),
                                    getTagValue(tags, "DF04"),
                                    getTagValue(tags, "DF03")
                            );
                            notifyCapkUpdateResult(true);
                        } else {
                            notifyCapkUpdateResult(false);
                        }
                    } else if (emvDataOperation == EMVDataOperation.AttainList) {
                        List<PosEmvCapk> caPublicKeyList = POIEmvCoreManager.getDefault().EmvGetCapk();
                        StringBuffer response = new StringBuffer();
                        if (caPublicKeyList != null) {
                            for (PosEmvCapk caPublicKey : caPublicKeyList) {
                                // Each entry is the RID in hex followed by the one-byte key index
                                // as two hex digits. The count goes in front of all entries.
                                response.append(Util.byteArray2Hex(caPublicKey.RID) + Util.byteArray2Hex(new byte[]{caPublicKey.CapkIndex}));
                            }
                        }
                        notifyEmvListResult(Util.intToHexStr2(caPublicKeyList.size()) + response.toString());
                    } else if (emvDataOperation == EMVDataOperation.getEmv) {
                        // getEmv needs capkTlv to carry the RID and index to look up. Empty input
                        // reports INPUT_INVALID and leaves handleTradeStatus at once.
                        if (capkTlv == null || capkTlv.isEmpty()) {
                            onError(Error.INPUT_INVALID);
                            return;
                        }
                        List<PosEmvCapk> caPublicKeyList = POIEmvCoreManager.getDefault().EmvGetCapk();
                        List<TlvItem> tags = TlvParser.parse(capkTlv);
                        String rid = getTagValue(tags, "9F06");
                        String index = getTagValue(tags, "9F22");
                        StringBuffer response = new StringBuffer();
                        if (caPublicKeyList != null) {
                            // Only the first stored key matching RID and index is returned.
                            for (PosEmvCapk caPublicKey : caPublicKeyList) {
                                // The requested RID and index are upper-cased before being
                                // compared with byteArray2Hex's output for each stored key.
                                if (rid.toUpperCase().equals(Util.byteArray2Hex(caPublicKey.RID))
                                        && index.toUpperCase().equals(Util.byteArray2Hex(new byte[]{caPublicKey.CapkIndex}))) {
                                    // The key is rebuilt as TLV. RID and index use fixed lengths
                                    // 05 and 01, modulus, checksum and exponent take their byte
                                    // lengths from intToHexStr2, and the two indicators take one
                                    // byte each. When nothing matches, an empty string is sent.
                                    response.append("9F0605" + Util.byteArray2Hex(caPublicKey.RID));
                                    response.append("9F2201" + Util.byteArray2Hex(new byte[]{caPublicKey.CapkIndex}));
                                    response.append("DF02" + Util.intToHexStr2(caPublicKey.Module.length) + Util.byteArray2Hex(caPublicKey.Module));
                                    response.append("DF03" + Util.intToHexStr2(caPublicKey.Checksum.length) + Util.byteArray2Hex(caPublicKey.Checksum));
                                    response.append("DF04" + Util.intToHexStr2(caPublicKey.Exponent.length) + Util.byteArray2Hex(caPublicKey.Exponent));
                                    response.append("DF0601" + Util.byteArray2Hex(new byte[]{(byte) caPublicKey.HashInd}));
                                    response.append("DF0701" + Util.byteArray2Hex(new byte[]{(byte) caPublicKey.AlgorithmInd}));
                                    break;
                                }
                            }
                        }
                        notifyEmvListResult(response.toString());
                    }
                } catch (Exception e) {
                    onError(Error.UNKNOWN);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies one application's TLV: an all-zero AID sets the terminal-wide parameters, any other
     * AID goes to the handler of its kernel type or the first matching prefix (configKey); with
     * no handler nothing is stored and -1 is returned.
     */
    private int applyEmvData(String entity, Map<String, Consumer<List<TlvItem>>> cardConfigMap) {
        List<TlvItem> tlvList = TlvParser.parse(entity);
        if (tlvList.size() > 0) {
            String aid = getTagValue(tlvList, "9F06");
            Tip.i("aid = ===" + aid);
            if ("00000000000000000000000000000000".equals(aid)) {
                EmvConfig.configureTerminal(tlvList);
                return 0;
            }
            // Every AID key has ten characters, and every kernel key has six and starts with
            // "9F2A", so at most one key can be a prefix of configKey. HashMap's iteration order
            // therefore never changes which handler runs.
            for (Map.Entry<String, Consumer<List<TlvItem>>> entry : cardConfigMap.entrySet()) {
                if (configKey(tlvList, aid).startsWith(entry.getKey())) {
                    entry.getValue().accept(tlvList);
                    return 0;
                }
            }
            return -1;
        }
        // An entity that parses to no tags returns 0, which the Add branch reports as success.
        return 0;
    }

    protected int getSelectedAppIndex() {
        return selectedAppIndex;
    }

    protected void setSelectedAppIndex(int selectEmvAppIndex) {
        this.selectedAppIndex = selectEmvAppIndex;
    }

    @Override
    public void setDelayCheckingCardTime(int delayCheckingCardTime) {
        this.delayCheckingCardTime = delayCheckingCardTime;
    }

    /**
     * Sends the check values (first 3 bytes) of the
     * master and work keys of the group, where setMasterKey and updateWorkKey write them (slot
     * index + 1; master 2, PIN 3, track 9, MAC 4), and of the DUKPT initial keys (type 7) with
     * their KSNs from group index + 1 on (track, PIN, EMV), to onGetKeyCheckValue.
     */
    @Override
    public void getKeyCheckValue(int mKeyIndex, CHECKVALUE_KEYTYPE keyType) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        // One PedKcvInfo and one PosByteArray are reused for every read below.
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, new byte[5]);
        PosByteArray checkValue = new PosByteArray();
        int result = POIHsmManage.getDefault().PedGetKcv(2, mKeyIndex + 1, pedKcvInfo, checkValue);
        // A failed read stores an empty string. Example: mKeyIndex 0 reads slot 1 for the four
        // group keys and DUKPT slots 1, 2 and 3 for track, PIN and EMV, while mKeyIndex 2 reads
        // slot 3 and DUKPT slots 3, 4 and 5. KSNs are kept in full rather than cut to 6 digits.
        map.put("MKSK_TMK_KCV", result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");
        // The other check values are read only when the master key's read succeeds.
        if (result == 0) {
            String[] names = {"MKSK_PIK_KCV", "MKSK_TDK_KCV", "MKSK_MCK_KCV"};
            int[] types = {3, 9, 4};
            for (int i = 0; i < 3; i++) {
                result = POIHsmManage.getDefault().PedGetKcv(types[i], mKeyIndex + 1, pedKcvInfo, checkValue);
                map.put(names[i], result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");
            }
            String[] dukpt = {"TRK", "PIN", "EMV"};
            for (int i = 0; i < 3; i++) {
                result = POIHsmManage.getDefault().PedGetKcv(7, mKeyIndex + 1 + i, pedKcvInfo, checkValue);
                map.put("DUKPT_" + dukpt[i] + "_IPEK_KCV", result == 0 ? Util.byteArray2Hex(checkValue.buffer).substring(0, 6) : "");
                result = POIHsmManage.getDefault().PedGetDukptKsn(mKeyIndex + 1 + i, checkValue);
                map.put("DUKPT_" + dukpt[i] + "_KSN", result == 0 ? Util.byteArray2Hex(checkValue.buffer) : "");
            }
        }
        // Copied to a local so the null check and the call use the same listener.
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onGetKeyCheckValue(map);
        }
    }

    @Override
    public void getQposId() {
        // The position ID is the string from getVersion(7), reported through onQposIdResult.
        String securitySn = POIGeneralAPI.getDefault().getVersion(7);
        Hashtable<String, String> map = new Hashtable<>();
        map.put("posId", securitySn);
        notifyQposId(map);
    }

    @Override
    public Hashtable<String, Object> syncGetQposId(int timeout) {
        // Gives the same value as getQposId, but returned directly instead of through the
        // listener.
        String POSId = POIGeneralAPI.getDefault().getVersion(7);
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        map.put("posId", POSId);
        return map;
    }

    @Override
    public void doUpdateIPEKOperation(String ipekgroup,
                                      String trackksn, String trackipek, String trackipekCheckvalue,
                                      String emvksn,   String emvipek, String emvipekCheckvalue,
                                      String pinksn,   String pinipek, String pinipekCheckvalue) {

        // ── 计算密钥索引 ───────────────────────────
        if (ipekgroup == null || ipekgroup.equals("")) {
            // A null or empty group selects slot 1.
            keyIndex = 1;
        } else {
            // Example: group "0" gives slot 1 and "2" gives slot 3. A non-numeric group makes
            // Integer.valueOf throw NumberFormatException on the caller's thread before anything
            // is stored or posted.
            keyIndex = Integer.valueOf(ipekgroup) + 1;
        }

        // ── 设置密钥信息 ──────────────────────────
        trackKsn = trackksn;
        trackIpek = trackipek;
        trackIpekCheckValue = trackipekCheckvalue;
        emvKsn = emvksn;
        emvIpek = emvipek;
        emvIpekCheckValue = emvipekCheckvalue;
        pinKsn = pinksn;
        pinKey = pinipek;
        pinKeyCheckValue = pinipekCheckvalue;

        // The write step reads these fields when it runs on TaskExecutor. Its result arrives
        // through onReturnUpdateIPEKResult.
        postTradeStatus(300140);
    }


    @Override
    public void updateWorkKey(int keyIndex,
                              String pik, String pikCheck,
                              String trk, String trkCheck,
                              String mak, String makCheck) {

        // Index plus one, as in setMasterKey(key, checkValue, keyIndex), so work keys land in the
        // slot of the master key written with the same index. The result comes through
        // onRequestUpdateWorkKeyResult.
        this.keyIndex = keyIndex + 1;
        this.pinKey = pik;
        this.pinKeyCheckValue = pikCheck;
        this.trackIpek = trk;
        this.trackIpekCheckValue = trkCheck;
        this.macKey = mak;
        this.macKeyCheckValue = makCheck;
        postTradeStatus(300139);
    }

    @Override
    public void updateWorkKey(String workKey, String workKeyCheck) {
        // One key and check value serve as PIN, track and MAC key alike, all in slot 1. That is
        // the slot setMasterKey(key, checkValue) writes.
        keyIndex = 1;
        pinKey = workKey;
        pinKeyCheckValue = workKeyCheck;
        trackIpek = workKey;
        trackIpekCheckValue = workKeyCheck;
        macKey = workKey;
        macKeyCheckValue = workKeyCheck;
        postTradeStatus(300139);
    }

    @Override
    public void setMasterKey(String key, String checkValue) {
        // Slot 1, the same slot that index 0 selects in the three-argument form.
        keyIndex = 1;
        masterKey = key;
        masterKeyCheckValue = checkValue;
        postTradeStatus(30027);
    }

    @Override
    public void setMasterKey(String key, String checkValue, int keyIndex) {
        this.keyIndex = keyIndex + 1;
        this.masterKey = key;
        this.masterKeyCheckValue = checkValue;
        postTradeStatus(30027);
    }

    @Override
    public void updateEmvAPPByTlv(EMVDataOperation operationType, String appTLV) {
        // The operation and its data are stored before posting because the handler reads both when
        // it runs. A second call made before then replaces them.
        emvDataOperation = operationType;
        appTlv = appTLV;
        postTradeStatus(30068);
    }

    @Override
    public void updateEmvCAPKByTlv(EMVDataOperation operationType, String ridTLV) {
        // Same hand-off as the AID update, read later by the CAPK step.
        emvDataOperation = operationType;
        capkTlv = ridTLV;
        postTradeStatus(30067);
    }

    @Override
    public void updateEMVConfigByXml(String xml) {
        try {
            // getBytes uses the platform's default charset. Any exception that reaches here, a
            // null xml included, is only logged, and the listener gets no result.
            InputStream in = new ByteArrayInputStream(xml.getBytes());
            updateEmvConfig(in);
        } catch (Exception e) {
            Tip.e("updateEmvConfig " + e.toString());
        }
    }

    private void updateEmvConfig(InputStream inputStream) {
        ArrayList<EmvItem> resolvableEntities = null;
        try {
            // An IOException from parsing is reported as a failed configuration with the reason
            // text.
            resolvableEntities = EmvConfigParser.parse(inputStream);
            Tip.d("config=====" + resolvableEntities);
        } catch (IOException e) {
            notifyEmvConfigResult(false, "File parsing error");
            return;
        }

        if (resolvableEntities == null || resolvableEntities.size() < 1) {
            notifyEmvConfigResult(false, "Empty file");
            return;
        }
        // The configuration runs on a new thread rather than on TaskExecutor. updateEMVConfigByXml
        // returns before it finishes, and the result callback comes from that thread.
        EmvConfigTask emvConfigTask = new EmvConfigTask(resolvableEntities);
        Thread thread = new Thread(emvConfigTask);
        thread.start();
    }

    private Map<String, Consumer<List<TlvItem>>> buildCardConfigMap() {
        // AID configuration handlers keyed by the AID prefix
        Map<String, Consumer<List<TlvItem>>> handlerMap = new HashMap<>();
        handlerMap.put("A000000003", (tags) -> {
            EmvConfig.configureVisa(tags);
        });
        handlerMap.put("A000000004", (tags) -> {
            EmvConfig.configureDomestic(tags);
        });
        handlerMap.put("A000000333", (tags) -> {
            EmvConfig.configureUnionpay(tags);
        });
        handlerMap.put("A000000025", (tags) -> {
            EmvConfig.configureDiscover(tags);
        });
        handlerMap.put("A000000152", (tags) -> {
            EmvConfig.configureMastercard(tags);
        });
        handlerMap.put("A000000065", (tags) -> {
            EmvConfig.configureJcb(tags);
        });
        handlerMap.put("A000000658", (tags) -> {
            EmvConfig.configureTtq(tags);
        });
        // PURE, RuPay and other AIDs
        handlerMap.put("A000000324", (tags) -> EmvConfig.configurePure(tags));
        handlerMap.put("A000000524", (tags) -> EmvConfig.configureRupay(tags));
        // Three prefixes here share configureOther.
        handlerMap.put("D999999999", (tags) -> EmvConfig.configureOther(tags));
        handlerMap.put("AAA0000001", (tags) -> EmvConfig.configureOther(tags));
        handlerMap.put("A000000371", (tags) -> EmvConfig.configureOther(tags));
        // and its kernel types (9F2A), each on the settings of its scheme's AID
        String[] kernels = {"02", "A000000004", "03", "A000000003", "04", "A000000025", "05", "A000000065",
                "06", "A000000152", "07", "A000000333", "0D", "A000000524", "11", "A000000658",
                "21", "A000000333", "22", "D999999999", "24", "A000000003"};
        // Each pair maps "9F2A" plus a kernel type to the handler already stored for an AID; for
        // example, kernel "02" becomes key "9F2A02" with the handler of "A000000004". Every AID
        // named in the array is put above, so get never returns null here.
        for (int i = 0; i < kernels.length; i += 2) {
            handlerMap.put("9F2A" + kernels[i], handlerMap.get(kernels[i + 1]));
        }
        return handlerMap;
    }

    /**
     * Applies a parsed XML configuration in document order on its own thread. Applications go
     * through the handler map, and CA keys go to setCapk.
     */
    private class EmvConfigTask implements Runnable {
        private ArrayList<EmvItem> resolvableEntities;

        public EmvConfigTask(ArrayList<EmvItem> resolvableEntities) {
            this.resolvableEntities = resolvableEntities;
        }

        @Override
        public void run() {
            boolean isSuccess = true;
            StringBuffer emvConfigTest = new StringBuffer();
            boolean hasClearAids = false;
            boolean hasClearCapks = false;
            Map<String, Consumer<List<TlvItem>>> handlerMap = buildCardConfigMap();

            for (EmvItem entity : resolvableEntities) {
                if (entity instanceof EmvApp) {
                    // The first application item clears all stored AIDs, once. A file holding only
                    // keys leaves the AIDs in place, and the key branch below works the same way
                    // for CAPKs.
                    if (!hasClearAids) {
                        EmvConfig.deleteAids();
                        hasClearAids = true;
                    }
                    String data = ((EmvApp) entity).getDatas();
                    Tip.i("app data = " + data);
                    List<TlvItem> tags = TlvParser.parse(data);
                    if (tags.size() > 0) {
                        String aidValue = getTagValue(tags, "9F06");
                        Tip.i("aid = ===" + aidValue);
                        // Same all-zero AID rule as applyEmvData: terminal-wide parameters, no
                        // scheme handler.
                        if ("00000000000000000000000000000000".equals(aidValue)) {
                            EmvConfig.configureTerminal(tags);
                            continue;
                        }
                        // The handler is chosen by the kernel type, or by matching the start of the
                        // AID against each registered prefix, and only the first match runs. An AID with no
                        // matching prefix is parsed but not applied, and it still does not mark
                        // the update as failed.
                        for (Map.Entry<String, Consumer<List<TlvItem>>> handlerEntry : handlerMap.entrySet()) {
                            String prefix = handlerEntry.getKey();
                            if (configKey(tags, aidValue).startsWith(prefix)) {
                                Consumer<List<TlvItem>> consumer = handlerEntry.getValue();
                                consumer.accept(tags);
                                break;
                            }
                        }
                    }
                }
                if (entity instanceof EmvCapk) {
                    if (!hasClearCapks) {
                        EmvConfig.deleteCapks();
                        hasClearCapks = true;
                    }
                    String data = ((EmvCapk) entity).getDatas();
                    Tip.i("capk data = " + data);
                    List<TlvItem> tags = TlvParser.parse(data);
                    if (tags.size() > 0) {
                        // Missing tags reach setCapk as empty strings through getTagValue.
                        EmvConfig.setCapk(
                                getTagValue(tags, "9F06"),
                                getTagValue(tags, "9F22"),
                                getTagValue(tags, "DF02"),
                                getTagValue(tags, "DF04"),
                                getTagValue(tags, "DF03")
                        );
                    }
                }
            }
            // Sent once, after every item has been processed, with isSuccess and the text gathered
            // in emvConfigTest.
            notifyEmvConfigResult(isSuccess, emvConfigTest.toString());
        }
    }

    /**
     * The application's kernel type (9F2A), where it gives one, picks its settings
     * ("9F2A" and the type in the map of buildCardConfigMap), else its AID does.
     */
    private String configKey(List<TlvItem> tags, String aid) {
        // Example: 9F2A "02" gives "9F2A02", which selects the handler of A000000004. Without
        // 9F2A, AID "a0000000031010" becomes "A0000000031010" and matches the prefix "A000000003".
        String type = getTagValue(tags, "9F2A");
        return type.isEmpty() ? aid.toUpperCase() : "9F2A" + type.toUpperCase();
    }

    private String getTagValue(List<TlvItem> tlvItems, String tag) {
        // A missing tag yields "" rather than null, so callers can compare and concatenate without
        // null checks.
        return TlvParser.findByTag(tlvItems, tag) != null ? TlvParser.findByTag(tlvItems, tag).value : "";
    }

    /**
     * The host's key layout for the PIN pad shown (onQposRequestPinResult),
     * in groups of four hex digits, the first of every five dropped; the waiting PIN pad takes it.
     */
    @Override
    public void pinMapSync(String data, int timeout) {
        this.tradeTimeout = timeout;
        // Example: 40 hex digits give 10 groups. Groups 0 and 5 are dropped, leaving 8 groups,
        // which are 32 digits or 16 bytes.
        List<String> indexList = Util.splitStringIntoGroups(data, 4);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < indexList.size(); i++) {
            if (i % 5 != 0) {
                sb.append(indexList.get(i));
            }
        }
        pinMapData = Util.HexStringToByteArray(sb.toString());
        // The state turns SET only after pinMapData is stored.
        setTradeState(EmvTradeState.SET);
    }

    protected byte[] getPinMapData() {
        return pinMapData;
    }

    /**
     * The online data in the layout of format "0000", built under every format: the data handed
     * back as "tlv".
     */
    @Override
    public Hashtable<String, String> anlysEmvIccData(String param) {
        Hashtable<String, String> map = new Hashtable<>();
        // The parameter comes back unchanged. Hashtable rejects a null value with
        // NullPointerException, so param must not be null.
        map.put("tlv", param);
        return map;
    }


    @Override
    public List<BluetoothDevice> getBLElist() {
        // Both device lists return null, so callers must check for null before iterating.
        return null;
    }

    @Override
    public List<BluetoothDevice> getDeviceList() {
        return null;
    }

    @Override
    public Hashtable<String, String> getICCTag(EncryptType encryType, int cardType, int tagCount, String tagArrStr) {
        // The encryption type and card type are not used. Both overloads go to the two-argument
        // form.
        return getICCTag(tagCount, tagArrStr);
    }

    @Override
    public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tagArrStr) {
        return getICCTag(tagCount, tagArrStr);
    }

    @Override
    public Hashtable<String, String> getICCTag(int tagCount, String tagArrStr) {
        List<TlvItem> tlvItems = TlvParser.parseTagList(tagArrStr);
        Hashtable<String, String> map = new Hashtable<>();
        // Example: tagCount 2 with a string that parses to three tags returns an empty map without
        // asking the kernel.
        if (tlvItems.size() != tagCount) {
            return map;
        }
        String[] tagArr = new String[tagCount];
        for (int i = 0; i < tagCount; i++) {
            tagArr[i] = tlvItems.get(i).tag;
        }
        // The kernel's data for all requested tags comes back as one byte array and is stored as
        // hex under "tlv".
        byte[] tlvData = emvCoreManager.fetchKernel(tagArr);
        map.put("tlv", Util.byteArray2Hex(tlvData));
        return map;
    }


    @Override
    public Hashtable<String, String> getNFCBatchData() {
        Hashtable<String, String> map = new Hashtable<>();
        map.put("tlv",nfcBatchData);
        return map;
    }

    @Override
    public boolean isCardExist(int outTime) {
        return false;
    }

    @Override
    public String getUpdateCheckValue() {
        return null;
    }

    @Override
    public void getQposInfo() {
        String spVersion = POIGeneralAPI.getDefault().getSpVersion();
        String hardwareVersion = POIGeneralAPI.getDefault().getVersion(4);
        Hashtable<String, String> map = new Hashtable<>();
        // PCI 合规版本信息: from the fields of version 17, the boot loader's version
        // (after its "V"), tracks 1 to 3 where supported ("True"), and the PCI firmware and hardware
        // versions and the compile time (each after its ":")
        String[] pci = POIGeneralAPI.getDefault().getVersion(17).split("\\|");
        // If a field lacks "V" or ":", indexOf gives -1 and substring(0) keeps the whole field.
        // Fields 2 to 4 hold tracks 1 to 3, and field 1 is not read.
        map.put("bootloaderVersion", pci[0].substring(pci[0].indexOf("V") + 1));
        for (int track = 1; track <= 3; track++) {
            if (pci[track + 1].contains("True")) {
                // Only supported tracks get a key, so an unsupported track is absent from the map
                // rather than "false".
                map.put("isSupportedTrack" + track, "true");
            }
        }
        map.put("PCI_firmwareVersion", pci[5].substring(pci[5].indexOf(":") + 1));
        map.put("PCI_hardwareVersion", pci[6].substring(pci[6].indexOf(":") + 1));
        map.put("compileTime", pci[7].substring(pci[7].indexOf(":") + 1));
        map.put("firmwareVersion", spVersion);
        map.put("hardwareVersion", hardwareVersion);
        notifyQposInfo(map);
    }

    /**
     * Callers must run on API level 29 or higher.
     */
    @RequiresApi(29)
    @Override
    public int updatePosFirmware(byte[] data, String deviceAddress) {
        // The data is saved as sp.bin in Downloads, and its path is kept for the firmware step.
        // The method returns 0 at once, before the update runs on TaskExecutor, and progress is
        // read through getUpdateProgress.
        firmwarePath = Util.saveFileToDownloads(mContext, "sp.bin", data);
        postTradeStatus(30032);
        return 0;
    }

    @Override
    public int getUpdateProgress() {
        return updateProgress;
    }

    protected void setUpdateProgress(int progress) {
        updateProgress = progress;
    }

    @Override
    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    protected String getFormatId() {
        return formatId;
    }

    @Override
    public void setCardTradeMode(QPOSService.CardTradeMode cardTradeMode) {
        // Both TAP_INSERT variants give 3. The three SWIPE_TAP_INSERT variants and any other
        // constant give 7.
        switch (cardTradeMode) {
            case ONLY_INSERT_CARD:   this.cardTradeMode = 1; break;
            case ONLY_TAP_CARD:      this.cardTradeMode = 2; break;
            case SWIPE_INSERT_CARD:  this.cardTradeMode = 5; break;
            case ONLY_SWIPE_CARD:    this.cardTradeMode = 4; break;
            case TAP_INSERT_CARD:
            case TAP_INSERT_CARD_NOTUP:
                                     this.cardTradeMode = 3; break;
            case SWIPE_TAP_INSERT_CARD:
            case SWIPE_TAP_INSERT_CARD_NOTUP:
            case SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE:
                                     this.cardTradeMode = 7; break;
            default:                 this.cardTradeMode = 7; break; // базовый вариант
        }
    }

    protected int getCardTradeMode() {
        return cardTradeMode;
    }

    @Override
    public void doTrade(int timeout) {
        tradeTimeout = timeout;
        // Index 0 here means slot 1 in the two-argument form.
        this.doTrade(0, timeout);
    }

    @Override
    public void doTrade(int keyIndex, int timeout) {
        tradeTimeout = timeout;
        // The posted step waits for amounts before starting, so setAmount or updateAmount must
        // follow this call.
        this.keyIndex = keyIndex + 1;
        postTradeStatus(30001);
    }

    /**
     * A trade from a table ("timeout", "keyIndex" and "cardTradeMode"
     * required; "transactionType", "currencyCode", "TransactionTime"); this key index is used as
     * given, while doTrade(int, int) adds one to its argument.
     */
    @Override
    public void doTrade(Hashtable<String, Object> table) {
        // A missing "timeout" or "keyIndex" throws NullPointerException on unboxing. A missing
        // "transactionType" gives code 0x01, and a missing "currencyCode" or "TransactionTime"
        // stores null.
        this.tradeTimeout = (int) table.get("timeout");
        this.transactionTypeCode = getTransactionTypeCode((TransactionType) table.get("transactionType"));
        this.currencyCode = (String) table.get("currencyCode");
        this.tradeDate = (String) table.get("TransactionTime");
        this.keyIndex = (int) table.get("keyIndex");
        setCardTradeMode((CardTradeMode) table.get("cardTradeMode"));
        postTradeStatus(30001);
    }

    /** Sets the amounts of the trade waiting for them, its other settings kept. */
    public void updateAmount(String tradeAuthAmount, String otherAmount) {
        try {
            // A bad main amount reports INPUT_INVALID_FORMAT, changes nothing and does not release
            // the waiting trade. The other amount goes straight to Long.parseLong, whose
            // NumberFormatException reaches the caller.
            this.tradeAmount = Long.parseLong(tradeAuthAmount);
        } catch (NumberFormatException e) {
            Tip.d("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        this.otherAmount = otherAmount == null || otherAmount.equals("") ? 0 : Long.parseLong(otherAmount);
        // Called last, so the waiting trade step reads the new amounts.
        tradeController.amountReady();
    }

    @Override
    public void sendOnlineProcessResult(String resp) {
        if (resp == null) {
            // A null response is treated as a denial, and no response bundle is handed over.
            emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.DENIAL);
        } else {
            // The bundle is handed over before any result, so the kernel has the response data
            // whichever result follows, including FAIL when 8A is missing.
            emvCoreManager.setOnlineBundle(emvCoreManager.parseOnlineResponse(resp));
            List<TlvItem> tlvItems = TlvParser.parse(resp);
            TlvItem item = TlvParser.findByTag(tlvItems, "8A");
            if (item == null) {
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.FAIL);
                return;
            }
            Tip.i("8a tag value = " + item.value);
            // Only these three 8A values map to APPROVE, DENIAL and REFER_TO_CARD_ISSUER. Any
            // other value gives FAIL.
            if ("3030".equals(item.value))
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.APPROVE);
            else if ("3035".equals(item.value))
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.DENIAL);
            else if ("3031".equals(item.value))
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.REFER_TO_CARD_ISSUER);
            else
                emvCoreManager.setOnlineResult(EMVCoreManager.OnlineResult.FAIL);
        }
    }

    @Override
    public void openUart() {
        // No port is opened here. The connected callback is sent straight away, and closeUart
        // likewise sends only the disconnected callback.
        notifyConnected();
    }

    @Override
    public void closeUart() {
        notifyDisconnected();
    }

    @Override
    public void initListener(QPOSServiceListener listener) {
        // The notify helpers read this field once on each call.
        this.listener = listener;
    }

    @Override
    protected void handleFunction(String functionname) {

    }

    @Override
    public void selectEmvApp(int index) {
        // The index is stored before the state turns SET, so it is in place once SET is seen.
        setSelectedAppIndex(index);
        setTradeState(EmvTradeState.SET);
    }

    @Override
    public void cancelSetAmount() {
        Tip.d("cancelSetAmount");
        // Cancels the amount hand-off. If waitForAmount then returns false, the trade step reports
        // CANCEL.
        tradeController.cancelAmount();
    }

    @Override
    public void cancelTrade() {
        cancelTrade(false);
    }

    /** Stops the kernel's trade (EMVCoreManager.stopTransaction), which then ends CANCEL. */
    @Override
    public boolean cancelTrade(boolean isReboot) {
        // Returns stopTransaction's own result.
        return emvCoreManager.stopTransaction();
    }

    @Override
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        try {
            // Same parsing and error rule as updateAmount. This form also sets the currency and
            // transaction type, and it calls amountReady only after every field is set.
            tradeAmount = Long.parseLong(amount);
        } catch (NumberFormatException e) {
            Tip.d("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (cashbackAmount == null || cashbackAmount.equals("")) {
            otherAmount = 0;
        } else {
            otherAmount = Long.parseLong(cashbackAmount);
        }
        this.currencyCode = currencyCode;
        transactionTypeCode = getTransactionTypeCode(transactionType);
        tradeController.amountReady();
    }

    @Override
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, boolean boolIsPosDisp) {
        setAmount(amount, cashbackAmount, currencyCode, transactionType);
    }

    protected EmvTradeState getTradeState() {
        return tradeState;
    }

    protected void setTradeState(EmvTradeState emvTradeState) {
        tradeState = emvTradeState;
    }

    /**
     * WAITING is the start value. selectEmvApp and pinMapSync set SET once their data is stored.
     */
    protected enum EmvTradeState {
        CANCEL,
        SET,
        WAITING;
    }

    //回调方法----------
    protected void notifyConnected() {
        Tip.d("onRequestQposConnected");
        // Every notify helper copies listener into a local, so the check and the call use one
        // reference even if initListener replaces it meanwhile. With no listener the event is only
        // logged and then lost.
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onRequestQposConnected();
        } else {
            Tip.e("onRequestQposConnected; listener is null");
        }
    }

    protected void notifyDisconnected() {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onRequestQposDisconnected();
        } else {
            Tip.e("onRequestQposDisconnected; listener is null");
        }
    }

    protected void notifyDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onDoTradeResult(result, decodeData);
        } else {
            Tip.e("onDoTradeResult; listener is null");
        }
    }

    protected void notifySelectEmvApp(List<String> appList) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            // The cast requires the list passed in to be an ArrayList, or a ClassCastException
            // follows.
            listener.onRequestSelectEmvApp((ArrayList<String>) appList);
        } else {
            Tip.e("onRequestSelectEmvApp; listener is null");
        }
    }

    protected void notifyFirmwareUpdateResult(QPOSService.UpdateInformationResult result) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onUpdatePosFirmwareResult(result);
        } else {
            Tip.e("onUpdatePosFirmwareResult; listener is null");
        }
    }

    protected void notifyQposId(Hashtable<String, String> ksnDict) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onQposIdResult(ksnDict);
        } else {
            Tip.e("onQposIdResult; listener is null");
        }
    }

    protected void notifyQposInfo(Hashtable<String, String> deviceInfoData) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onQposInfoResult(deviceInfoData);
        } else {
            Tip.e("onQposInfoResult; listener is null");
        }
    }

    protected void notifySetPin(boolean isOfflinePin, int tryNum) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onRequestSetPin(isOfflinePin, tryNum);
        } else {
            Tip.e("onRequestSetPin; listener is null");
        }
    }

    protected void notifyPinResult(List<String> keys, int offlineTime) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onQposRequestPinResult(keys, offlineTime);
        } else {
            Tip.e("onQposRequestPinResult; listener is null");
        }
    }

    protected void notifyPinInputResult(int result) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnGetPinInputResult(result);
        } else {
            Tip.e("onReturnGetPinInputResult; listener is null");
        }
    }

    protected void notifyDisplay(Display displayMsg) {
        Tip.d("<<<<<<<<<<<<excut start: onRequestDisplay");
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onRequestDisplay(displayMsg);
        } else {
            Tip.e("onRequestDisplay; listener is null");
        }
    }

    protected void notifyOnlineProcess(String data) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onRequestOnlineProcess(data);
        } else {
            Tip.e("onRequestOnlineProcess; listener is null");
        }
    }

    /**
     * Used for AID lists, CAPK lists and the single key returned by getEmv.
     */
    protected void notifyEmvListResult(String data) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnGetEMVListResult(data);
        } else {
            Tip.e("onReturnGetEMVListResult; listener is null");
        }
    }

    protected void notifyCapkUpdateResult(boolean isSuccess) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            // CA key updates are reported through onReturnUpdateEMVRIDResult.
            listener.onReturnUpdateEMVRIDResult(isSuccess);
        } else {
            Tip.e("onReturnUpdateEMVRIDResult; listener is null");
        }
    }

    protected void notifyEmvUpdateResult(boolean isSuccess) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnUpdateEMVResult(isSuccess);
        } else {
            Tip.e("onReturnUpdateEMVResult; listener is null");
        }
    }

    protected void notifyTransactionResult(QPOSService.TransactionResult result) {
        QPOSServiceListener listener = this.listener;
        if (listener != null) {
            // The trade step uses this to report CANCEL when no amount arrives.
            listener.onRequestTransactionResult(result);
        } else {
            Tip.e("onRequestTransactionResult; listener is null");
        }
    }
}
