package com.gardazo.xpos.xcSmartPOSServiceWrapper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.StatusIndicator;
import com.gardazo.xpos.Tip;
import com.gardazo.xpos.Util;
import com.gardazo.xpos.emvcore.IPosEmvCoreListener;
import com.gardazo.xpos.emvcore.POIEmvCoreManager;
import com.gardazo.xpos.security.POIHsmManage;
import com.gardazo.xpos.security.PedRsaPinKey;
import com.gardazo.xpos.utils.CardInfoHandler;
import com.gardazo.xpos.utils.TlvItem;
import com.gardazo.xpos.utils.TlvUtils;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.bean.EmvCard;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvBuilder;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvElement;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvList;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvParser;
import com.gardazo.xpos.xcSmartPOSServiceWrapper.tlv.TlvTag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class EMVCoreManager
{
    private POIEmvCoreManager emvCore;   // contains all the imported EMV Core library methods
    private StatusIndicator uiController;
    public  Context context;
    private D70POSService posService;
    protected OnlineResult onlineResult = OnlineResult.APPROVE;  // default online result

    private EmvCoreCallback emvListener;
    private POIHsmManage hsmManager;
    private PinEventHandler pinListener;

    private int tradeType;
    private boolean offlinePin;
    private boolean pinEncrypt;
    private boolean pinBypass;
    private String pinCardNumber;
    private int pinBlockFormat = 2;
    private int keyIndex;
    private int pinCounter;
    private String keyboardCodes = "0,4,5,6,7,8,9,10,11,12";
    private int pinTimeout = 30000;
    private int pinRetryCount = 10;

    private Bundle onlineBundle;
    Hashtable<String, String> resultFields; // Map to pass fields to calling application

    /*
    hsm module
     */
    private byte[] pinCardRandom; // IC card random number
    private byte[] pinModulus;   // RSA modulus
    private byte[] pinExponent;  // RSA exponent

    private String pinBlockHex;
    private String pinKsnHex;
    private Hashtable<String, String> outputFields = new Hashtable<>();

    private String[] batchTags = {"5F20", "9F16", "9F4E", "8E", "5F25", "4F", "9F07", "9F0D", "9F0E",
            "9F0F", "9F39", "9B", "5F28", "9F4C", "50", "9F06", "9F21", "9F12", "9F11", "5F24",
            "9A", "9F02", "9F03", "9F34", "5F30"};
    private String[] keyboardCodeList = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "00", "0D", "0E", "0F",};

    String track1Length = "";
    String track2Length = "";
    String track3Length = "";

    // encrypted track data
    String encTrack1 = "";
    String encTrack2 = "";
    String encTrack3 = "";

    /**
     * Create class instance.
     *
     * @param service qpos service
     * @param context
     */
    protected EMVCoreManager(D70POSService service, Context context)
    {
        if(service != null)
        {
            this.posService = service;
        }
        this.context = context;
        uiController = StatusIndicator.getInstance(context);
        uiController.init();
        // 初始化EMV Core库
        emvCore = POIEmvCoreManager.getDefault();
        emvListener = new EmvCoreCallback();
    }

    private class EmvCoreCallback extends IPosEmvCoreListener.Stub
    {

        /**
         * 银行卡读取成功.
         *
         * @param type   交易类型:  1 IC卡, 2 NFC, 4 磁条卡
         * @param bundle 包含交易数据等
         * @throws RemoteException
         */
        @Override
        public void onEmvProcess(int type, Bundle bundle) throws RemoteException
        {
            posService.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            Tip.i("trade type = " + type);

            if(bundle != null)
            {
                for(String key : bundle.keySet())
                {
                    Tip.i(key + " : " + bundle.get(key) + " (" + (bundle.get(key) != null ? bundle.get(key).getClass().getName() : "null") + ")");
                }
            }

            tradeType = type;
            resultFields = new Hashtable<>();

            switch(type)
            {
                case 1:    // IC 卡刷卡
                    pinRetryCount = 0;
                    posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, new Hashtable<String, String>());
                    break;

                case 2:    // NFC
                    pinRetryCount = 10;
                    Tip.i("trade type nfc= " + type);
                    uiController.setContactless(true);
                    if ("0000".equals(posService.getEncryptMode())) {
                        resultFields.put("formatID", "30");
                    } else {
                        resultFields.put("formatID", "32");
                    }
                    break;

                case 4:    // 磁条卡刷卡
                    pinRetryCount = 10;
                    if ("0000".equals(posService.getEncryptMode()))
                    {
                        resultFields.put("formatID", "30");
                    } else {
                        resultFields.put("formatID", "32");
                    }
                    byte[] track1Bytes = bundle.getByteArray("track1");
                    if (track1Bytes != null){
                        Tip.d("encTrack plain1 length "+ track1Bytes.length);
                        resultFields.put("track1Length", String.valueOf(new String(track1Bytes).length()));
                    }

                    byte[] track2Bytes = bundle.getByteArray("track2");
                    if (track2Bytes != null){
                        Tip.d("encTrack plain2 length "+ track2Bytes.length);
                        resultFields.put("track2Length", String.valueOf(new String(track2Bytes).length()));
                    }

                    byte[] track3Bytes = bundle.getByteArray("track3");
                    if (track3Bytes != null){
                        Tip.d("encTrack plain3 length "+ track3Bytes.length);
                        resultFields.put("track3Length", String.valueOf(new String(track3Bytes).length()));
                    }
                    break;
            }
        }

        /**
         * 应用选择.
         *
         * @param candidateApps AID列表
         * @param isExeTimeOut
         * @throws RemoteException
         */
        @Override
        public void onSelectApplication(List<String> candidateApps, boolean isExeTimeOut) throws RemoteException
        {
            posService.setEmvTradeState(D70POSService.EmvTradeState.WAITING);
            posService.onRequestSelectEmvApp(candidateApps);
            while(posService.getEmvTradeState() == D70POSService.EmvTradeState.WAITING)
            {
                try
                {
                    Thread.sleep(20);
                } catch(InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
            }
            // 提交选择的应用
            emvCore.onSetSelectResponse(posService.getSelectedApp());
        }

        /**
         * 卡信息确认.
         *
         * @param mode     信息类型
         * @param infoData 信息数据
         * @throws RemoteException
         */
        @Override
        public void onConfirmCardInfo(int mode, Bundle infoData) throws RemoteException
        {
            Tip.i(" onConfirmCardInfo = " + mode);
            int tradeType = EMVCoreManager.this.tradeType;

            Bundle respToCore = new Bundle();
            if(mode == 1)
            {
                respToCore.putString("amount", "11");
                respToCore.putString("amountOther", "22");
            } else if(mode == 0)
            {
                respToCore.putBoolean("confirm", true);
            } else if(mode == 2)
            {
                respToCore.putBoolean("confirm", true);
            } else if(mode == 17)
            { //READ_RECORD
                byte[] libList = infoData.getByteArray("data");
                Tip.i("read recore = " + Util.byteArray2Hex(libList));
                byte[] value = emvCore.getKernel(new String[]{"4F", "50", "87", "9F12", "9F08", "5F20", "5F25", "5F28", "9F45"});
                if(value != null)
                    Tip.d("GetKernel1:" + Util.byteArray2Hex(value));
                respToCore.putByteArray("tlv", new byte[0]);
            } else if(mode == 64)
            { //CMD_CARD_READ_SUCCESS
                Tip.i("CMD_CARD_READ_SUCCESS");
                uiController.setCardRead(true);
                try
                {
                    Thread.sleep(500);
                    uiController.setActive(false);
                } catch(InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
                return;
            } else if(mode == 49)
            {
                respToCore.putByteArray("tlv", new byte[0]);
                emvCore.onSetCardInfoResponse(respToCore);
                return;
            } else if(mode == 48)
            {  // CMD_SELECT_AFTER
                Tip.i("CMD_SELECT_AFTER");
                return;
            } else if(mode == 18)
            {
                respToCore.putByteArray("tlv", new byte[0]);
            } else if(mode == 19)
            {
                respToCore.putByteArray("tlv", new byte[0]);
            } else if(mode == 32)
            {
                byte[] libList = infoData.getByteArray("data");
                CardInfoHandler.handleCardInfo(libList);
                return;
            } else
            {
                respToCore.putByteArray("tlv", new byte[0]);
            }
            emvCore.onSetCardInfoResponse(respToCore);
        }

        /**
         * 内核类型回调.
         *
         * @param cardConfirmResult
         * @throws RemoteException
         */
        @Override
        public void onKernelType(int cardConfirmResult) throws RemoteException
        {
            Tip.i("onKernelType = " + cardConfirmResult);
        }

        // 2次验卡
        @Override
        public void onSecondTapCard() throws RemoteException
        {
            posService.onRequestDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
        }

        /**
         * 密码输入请求
         *
         * @param bundle 包含密码类型等数据
         * @throws RemoteException
         */
        @Override
        public void onRequestInputPin(Bundle bundle) throws RemoteException
        {
            Tip.i("onRequestInputPin -- ");

            ThreadPoolManager.getInstance().getExecutor().execute(() -> {
                Tip.i("onRequestInputPin thread  = "+ Thread.currentThread().getName());

                hsmManager = POIHsmManage.getDefault();
                pinListener = new PinEventHandler();

                if(bundle.containsKey("pinEncrypt"))
                {
                    pinEncrypt = bundle.getBoolean("pinEncrypt");
                }

                if(bundle.containsKey("pinCard"))
                {
                    pinCardNumber = bundle.getString("pinCard");
                }
                if(bundle.containsKey("pinBypass"))
                {
                    pinBypass = bundle.getBoolean("pinBypass");
                }
                if(bundle.containsKey("pinCounter"))
                {
                    pinCounter = bundle.getInt("pinCounter");
                }
                if(bundle.containsKey("pinCardRandom"))
                {
                    pinCardRandom = bundle.getByteArray("pinCardRandom");
                }
                if(bundle.containsKey("pinModule"))
                {
                    pinModulus = bundle.getByteArray("pinModule");
                }
                if(bundle.containsKey("pinExponent"))
                {
                    pinExponent = bundle.getByteArray("pinExponent");
                }
                if(posService.getPinTimeout() != 0)
                {
                    pinTimeout = posService.getPinTimeout() * 1000;
                }

                if(!posService.isPinBypassAllowed())
                {
                    keyboardCodes = "4,5,6,7,8,9,10,11,12";
                }
                int pinType = bundle.getInt("pinType", -1);
                if(pinType == 0)
                {
                    // 明文密码
                    offlinePin = true;
                    verifyPlainPin();
                } else if(pinType == 2)
                {
                    // 密文密码
                    offlinePin = true;
                    verifyCipherPin();
                } else if(pinType == 1)
                {
                    // 联机 密码
                    offlinePin = false;
                    requestPinBlock();
                }
                if (!"P10".equals(Build.MODEL))
                    posService.onRequestPinEntry(offlinePin, pinCounter);
        });
        }

        /**
         * 联机处理请求.
         *
         * @param bundle
         * @throws RemoteException
         */
        @Override
        public void onRequestOnlineProcess(Bundle bundle) throws RemoteException
        {
            Tip.i("onRequestOnlineProcess ==");

            try
            {
                if(bundle != null)
                {

                    for(String key : bundle.keySet())
                    {
                        Tip.i(key + " : " + bundle.get(key) + " (" + (bundle.get(key) != null ? bundle.get(key).getClass().getName() : "null") + ")");
                    }
                }

                // 加密结果
                int encryptResult = bundle.getInt("encryptResult", -31);
                if(encryptResult != -1)
                {
                    Tip.d("OnlineProcess Encrypt Result : " + encryptResult);
                }
                // 看交易数据等数据
                byte[] emvData = bundle.getByteArray("emvData");
                if(emvData != null)
                {
                    Tip.d("OnlineProcess Trans Data : " + Util.byteArray2Hex(emvData));
                }
                // 交易数据加密数据
                byte[] extraData = bundle.getByteArray("encryptData");
                if(extraData != null)
                {
                    Tip.d("Encrypt Data : " +Util.byteArray2Hex(extraData));
                    TlvList tlv = new TlvParser().parse(extraData);
                    TlvElement track1 = tlv.find(new TlvTag("DF30"));
                    TlvElement track2 = tlv.find(new TlvTag("DF31"));
                    TlvElement track3 = tlv.find(new TlvTag("DF36"));

                    TlvElement ksn = tlv.find(new TlvTag("DF47"));
                    resultFields.put("trackksn", ksn == null ? "" : ksn.getValueString());


                    if(track1 != null)
                    {
                        encTrack1 = track1.getHexValue();
                        Tip.d("encrypt result = "+encTrack1);
                        resultFields.put("encTrack1",encTrack1);
                    }else {
                        resultFields.put("track1Length", "");
                        resultFields.put("encTrack1", "");
                    }
                    if(track2 != null)
                    {
                        encTrack2 = track2.getHexValue();
                        Tip.d("encrypt result = "+encTrack2);
                        resultFields.put("encTrack2",encTrack2);
                    }else {
                        resultFields.put("track2Length", "");
                        resultFields.put("encTrack2", "");
                    }
                    if(track3 != null)
                    {
                        encTrack3 = track3.getHexValue();
                        Tip.d("encrypt result = "+encTrack3);
                        resultFields.put("encTrack3", encTrack3);
                    }else {
                        resultFields.put("track3Length", "");
                        resultFields.put("encTrack3", "");
                    }
                    resultFields.put("encTracks",encTrack2+encTrack3);
                }
                if(tradeType != 4 && !"0000".equals(posService.getEncryptMode()) || tradeType == 2) {
                    computeTrackLengths();
                    resultFields.put("track1Length",track1Length);
                    resultFields.put("track2Length",track2Length);
                    if(encTrack2 == null)
                    {
                        encTrack2 = "";
                    }
                }


                Bundle qbundle = new Bundle();
                if(tradeType == 2 || tradeType == 4)
                {
                    if(extraData != null)
                    {
                        posService.cardData = buildPinAndCardData(extraData, false, false);
                    } else
                    {
                        posService.cardData = "";
                    }
                    qbundle.putInt("outAuthRespCode", OnlineResult.APPROVE.type);
                    emvCore.onSetOnlineResponse(qbundle);
                    return;
                }

                // 批处理数据,  主机返回后 ,调用onSetOnlineResponse()回复
                if(emvData != null)
                {
                    String batchData = "0000".equals(posService.getEncryptMode()) ? buildBatchData(emvData)+buildPinAndCardData(extraData, true, true):buildEncryptedOnlineData(emvData, extraData);
                    onlineResult = OnlineResult.WAITING;
                    posService.onRequestOnlineProcess(batchData);

                    while(onlineResult == OnlineResult.WAITING)
                    {
                        try
                        {
                            Thread.sleep(20);
                        } catch(InterruptedException e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                    qbundle = onlineBundle;
                } else
                {
                    qbundle.putInt("outAuthRespCode", OnlineResult.FAIL.type);
                }
                // 设置回复值
                emvCore.onSetOnlineResponse(qbundle);
            }catch(Exception ex)
            {
                Tip.i("transaction online error = " + ex);
                Bundle failRsp = new Bundle();
                failRsp.putInt("outAuthRespCode", OnlineResult.FAIL.type);
                emvCore.onSetOnlineResponse(failRsp);
            }
        }

        /**
         * 交易结束.
         *
         * @param result 交易结果
         * @param bundle
         * @throws RemoteException
         */
        @Override
        public void onTransactionResult(int result, Bundle bundle) throws RemoteException
        {
            Tip.i("transaction result = " + result);
            uiController.setActive(false);

            try
            {
                if(bundle != null)
                {
                    for(String key : bundle.keySet())
                    {
                        Tip.i(key + " : " + bundle.get(key) + " (" + (bundle.get(key) != null ? bundle.get(key).getClass().getName() : "null") + ")");
                    }
                }
                int encryptResult = bundle.getInt("encryptResult", -31);
                if(encryptResult != -1)
                {
                    Tip.d("Encrypt Result : " + encryptResult);
                }

                if(encryptResult == 65235)
                {
                    posService.onError(QPOSService.Error.COMM_ERROR);
                    return;
                }
                if(encryptResult == -9)
                {
                    posService.onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                    return;
                }
                byte[] transData = bundle.getByteArray("emvData");
                byte[] encryptData = bundle.getByteArray("encryptData");

                if(encryptData != null)
                {
                    Tip.i("Encrypt Data : " + Util.byteArray2Hex(encryptData));
                }

                if(transData != null)
                {
                    Tip.d("Trans Data : " + Util.byteArray2Hex(transData));
                    List<TlvItem> tlvList = TlvUtils.parseTlvList(Util.byteArray2Hex(transData));
                    if(tlvList != null)
                    {
                        TlvItem expiredDate = TlvUtils.findTag(tlvList, "5F24");
                        if(expiredDate != null)
                        {
                            String expiredDateValue = expiredDate.value;
                            resultFields.put("expiryDate", expiredDateValue);
                        }else {
                            resultFields.put("expiryDate", "");
                        }

                        TlvItem cardHolder = TlvUtils.findTag(tlvList, "5F20");
                        if (cardHolder != null){
                            String CardHolderName = cardHolder.value;
                            resultFields.put("cardholderName", Util.convertHexToString(CardHolderName));
                        }else {
                            resultFields.put("cardholderName","");
                        }

                        if(encryptData != null)
                        {
                            EmvCard emvCard = new EmvCard(encryptData);
                            if (emvCard.getCardNumber() != null){
                                String maskedPAN = Util.convertHexToString(emvCard.getCardNumber()).toUpperCase().replace('*', 'X');
                                resultFields.put("maskedPAN",maskedPAN);
                            }
                            if (emvCard.getCardHolderName() != null){
                                Tip.i("name = "+emvCard.getCardHolderName());
                                resultFields.put("cardholderName",emvCard.getCardHolderName());
                            }
                            if (emvCard.getCardExpireDate() != null) {
                                Tip.i("getCardExpireDate = " + emvCard.getCardExpireDate()+" year = "+emvCard.getCardExpireDate().getYear()+" month = "+emvCard.getCardExpireDate().getMonth());
                                String expiredate = "";
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(emvCard.getCardExpireDate());
                                String year = String.valueOf(cal.get(Calendar.YEAR)).substring(2);
                                String month = (cal.get(Calendar.MONTH) + 1) < 10 ? "0" + (cal.get(Calendar.MONTH) + 1) : "" + (cal.get(Calendar.MONTH) + 1);
                                expiredate = year + month;
                                resultFields.put("expiryDate", expiredate);
                            }
                            if (emvCard.getServiceCode() != null){
                                Tip.i("getServiceCode = " + emvCard.getServiceCode());
                                resultFields.put("serviceCode",emvCard.getServiceCode());
                            }

                        }
                    }
                }

                byte[] scriptData = bundle.getByteArray("scriptResult");

                if(scriptData != null)
                {
                    Tip.d("Script Result : " + Util.byteArray2Hex(scriptData));
                }

                switch(result)
                {
                    case -5:
                        // 卡冲突
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                        break;
                    case -4:
                        // FALL_BACK
                        if(tradeType == 2)
                        {
                            posService.onRequestTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                        } else
                        {
                            posService.onRequestTransactionResult(QPOSService.TransactionResult.FALLBACK);
                        }
                        break;
                    case -33:
                    case -2:
                        posService.onError(QPOSService.Error.CMD_TIMEOUT);
                        break;
                    case -13:
                        posService.onDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, new Hashtable<String, String>());
                        break;
                    case -9:
                        // AID错误
                        posService.onError(QPOSService.Error.AID_NOT_FOUND);
                        break;
                    case -6:
                        posService.onDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, new Hashtable<String, String>());
                        break;
                    case -3:
                        // 交易终止
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
                        break;
                    case -32:
                    case -1:
                        // 交易取消
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                        break;
                    case 3:
                        if(transData != null && tradeType == 1)
                        {
                            posService.onDeclinedTransactionData(Util.byteArray2Hex(transData));
                        }
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                        break;
                    case 1:
                    case 2:
                        case 4:
                        case 5:

                        if(tradeType == 2)
                        {
                            posService.onDoTradeResult(QPOSService.DoTradeResult.NFC_ONLINE, resultFields);
                            break;
                        } else if(tradeType == 4)
                        {
                            posService.onDoTradeResult(QPOSService.DoTradeResult.MCR, resultFields);
                            break;
                        }

                       // 上送批 数据加密
                      if(encryptData != null && "0000".equals(posService.getEncryptMode()))
                            posService.onRequestBatchData(buildBatchData(transData) + buildPinAndCardData(encryptData, true, false));
                        else
                            posService.onRequestBatchData(buildBatchData(transData));


                        posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);

                    break;
                    default:
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
                        break;
                }
            } catch(Exception ex)
            {
                Tip.i("transaction result error = " + ex);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
            }
        }
    }

    private void computeTrackLengths() {
        TlvParser parser = new TlvParser();
        byte[] track1Data = emvCore.getKernel(new String[]{"56"});
        if (track1Data != null) {
            Tip.i("GetKernel track1:" + Util.byteArray2Hex(track1Data));
            TlvElement track1Tlv = parser.parse(track1Data)
                    .find(new TlvTag("56"));
            if (track1Tlv != null) {
                String track1Hex = track1Tlv.getHexValue();
                track1Length = track1Hex.length() + "";
            }
        }

        byte[] track2Data = emvCore.getKernel(new String[]{"57"});
        if (track2Data != null) {
            Tip.i("GetKernel track2:" + Util.byteArray2Hex(track2Data));
            TlvElement track2Tlv = parser.parse(track2Data).find(new TlvTag("57"));
            if (track2Tlv != null) {
                String track2Hex = track2Tlv.getHexValue();
                track2Length = track2Hex.length() + "";
            }
        }
    }

    /**
     *
     * Listener for PIN pad events
     */
    private class PinEventHandler implements POIHsmManage.EventListener
    {

        @Override
        public void onPedPinBlockRet(POIHsmManage dev, int type, byte[] rspBuf)
        {
            Tip.i("onPedPinBlockRet ==");
            if(rspBuf[0] != 0)
            {
                byte[] pinBlock = new byte[rspBuf[0]];
                System.arraycopy(rspBuf, 1, pinBlock, 0, rspBuf[0]);
                if(rspBuf.length > rspBuf[0] + 1)
                {
                    byte[] KSN = new byte[rspBuf[rspBuf[0] + 1]];
                    System.arraycopy(rspBuf, rspBuf[0] + 2, KSN, 0, rspBuf[rspBuf[0] + 1]);
                    handlePinBlock(pinBlock, KSN);
                } else
                {
                    handlePinBlock(pinBlock, null);
                }
                hsmManager.unregisterListener(pinListener);
            }
        }

        @Override
        public void onPedVerifyPin(POIHsmManage dev, int type, byte[] rspBuf)
        {
            Tip.i("onPedVerifyPin ==");
            if(type == 134 || type == 135)
            {
                int sw1 = rspBuf[1] >=0 ? rspBuf[1]: rspBuf[1]+256 ;
                int sw2 = rspBuf[2] >=0 ? rspBuf[2]: rspBuf[2]+256;
                if(sw1 == 0x90 && sw2 == 0)
                {
                    handlePinBlock(null, null);
                } else if(sw1 == 0x63 && ((sw2 & 0xC0) == 0xC0))
                {
                    int sw2h = (sw2 & 0xF);
                    if(sw2h == 0)
                    {
                        sendPinResult(2, 0);
                    } else
                    {
                        sendPinResult(3, sw2h);
                    }
                } else if(sw1 == 0x69 && (sw2 == 0x83 || sw2 == 0x84))
                {
                    sendPinResult(2, 0);
                } else
                {
                    sendPinResult(1, 0);
                }
            } else
            {
                sendPinResult(1, 0);
            }
            posService.setEmvTradeState(D70POSService.EmvTradeState.SET);
            hsmManager.unregisterListener(pinListener);
        }

        @Override
        public void onInfo(POIHsmManage dev, int channelId, int infoId)
        {
            Tip.i("pin event info = " + channelId + infoId);
        }

        @Override
        public void onError(POIHsmManage dev, int channelId, int extra)
        {
            Tip.i("pin onerror = " + extra);

            switch(extra)
            {
                case 65231:
                    if(pinBypass)
                    {
                        if(pinRetryCount==0)
                            sendPinResult(1,0);
                        else
                            handlePinBlock(Util.parseHex(""), null);
                    } else
                    {
                        sendPinResult(1, 0);
                    }
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65235:
                    // 密钥未注册
                    Tip.i("The terminal did not write the PIN key. Please check.");
                    sendPinResult(4, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65532:
                    // 自检错
                    Tip.i("The terminal triggers a security check.");
                    sendPinResult(4, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65533:
                    Tip.i("pin onerror here= ");
                    sendPinResult(5, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                case 65535:
                    sendPinResult(6, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
                default:
                    sendPinResult(1, 0);
                    hsmManager.unregisterListener(pinListener);
                    break;
            }
        }

        @Override
        public void onKeyboardShow(POIHsmManage dev, byte[] keys, int timeout)
        {
            List<String> pinviewValues=new ArrayList<>();
            if(keys.length > 0)
            {
                Tip.i("show keys = " + Util.byteArray2Hex(keys));
                for(int i=0;i<keys.length;i++){
                    String key=String.valueOf(keys[i]-48);
                    if(Integer.valueOf(key)>=0){
                        pinviewValues.add("0"+key);
                    }else if("-21".equals(key)){
                        pinviewValues.add("0D");
                    }else if("-35".equals(key)){
                        pinviewValues.add("0F");
                    }else if("-40".equals(key)){
                        pinviewValues.add("0E");
                    }
                }
            }
            posService.setEmvTradeState(D70POSService.EmvTradeState.WAITING);
            posService.onRequestPinKeyboard(pinviewValues,pinCounter);
            while(posService.getEmvTradeState() == D70POSService.EmvTradeState.WAITING)
                try
                {
                    Thread.sleep(20);
                } catch(InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
            if(posService.getKeyLayout() != null)
                hsmManager.PedSetKeyLayout(posService.getKeyLayout(), 0);
        }

        @Override
        public void onKeyboardInput(POIHsmManage dev, int keyCode)
        {
            Tip.i("onKeyboardInput ==" + keyCode);
            if(keyCode <= 12)
            {
                posService.onPinInputChanged(keyCode);
            }
        }

        @Override
        public void onPedKeyManageRet(POIHsmManage dev, int keyType)
        {
        }

        @Override
        public void onHwSelfCheckRet(POIHsmManage dev, int keyType, int ErrCode ){}

        @Override
        public void onHwSensorTriggered(POIHsmManage dev, int sensorId, byte[] randomKey,  byte[] maskKey ){}
    }

    protected enum OnlineResult
    {
        APPROVE(0, "Approve"),
        FAIL(1, "Fail"),
        DENIAL(2, "Denial"),
        REFER_TO_CARD_ISSUER(3, "Refer To Card Issuer"),
        COMPLETE(0, "COMPLETE"),
        WAITING(0, "WAITING");

        private final int type;
        private final String name;

        OnlineResult(int type, String name)
        {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * 取消交易
     */
    protected void stopTransaction()
    {
        if(emvCore.stopTransaction() == 0)
        {
            posService.onTransactionStopped();
        } else
        {
            posService.onError(QPOSService.Error.UNKNOWN);
        }
    }

    /**
     * 开启EMV交易.
     * @param keyIndex 密钥索引
     * @param tradeAmount 交易金额
     * @param otherAmount
     * @param tradeType 交易类型
     * @param subTime
     * @param timeout
     */
    protected void startTransaction(int keyIndex, long tradeAmount, long otherAmount,
                                    int tradeType,
                                    String subTime,
                                    int timeout)
    {
        this.keyIndex = keyIndex;        // 密钥索引
        track1Length = "";
        track2Length = "";
        track3Length = "";
        encTrack1 = "";
        encTrack2 = "";
        encTrack3 = "";
        pinBlockHex = null;
        pinKsnHex = null;
        // 参数
        Bundle bundle = new Bundle();
        bundle.putInt("transType", tradeType);  // 交易类型
        bundle.putLong("transAmount", tradeAmount);       // 交易金额
        bundle.putLong("transAmountOther", otherAmount);
        bundle.putInt("transTimeout", timeout);
        bundle.putBoolean("useUSAVisa", false);
        bundle.putBoolean("log", true);
        bundle.putBoolean("useSelectAfterFilter", false);
        bundle.putBoolean("useSpecialAIDSelection", false);
        bundle.putBoolean("useCardReadSuccess", true);
        bundle.putBoolean("useSelectKernel", true);
        bundle.putBoolean("useDelayPIN", false);
        bundle.putBoolean("transFallback", true);
        bundle.putBoolean("useEncryptMagstripeConfigure", true);
        bundle.putBoolean("useGardazoEncryptMagstripeConfigure", true);

        // 读卡时间超时
        if(posService.cardReadTimeout > 0)
        {
            bundle.putBoolean("specialContact", true);
            bundle.putBoolean("specialMagstripe", true);
            bundle.putInt("specialContactTime", posService.cardReadTimeout);
            bundle.putInt("specialMagstripeTime", posService.cardReadTimeout);
        } else {
            bundle.putBoolean("specialContact", false);
            bundle.putBoolean("specialMagstripe", false);
        }

        int encryptType_MS = posService.getTransMode();
        Bundle igs = buildContactEncryptBundle();
        bundle.putBundle("encryptContact", igs);
        Bundle emvBundle = buildContactlessEncryptBundle();
        bundle.putBundle("encryptContactless", emvBundle);
        Bundle igm = buildMagstripeEncryptBundle();
        bundle.putBundle("encryptMagstripe", igm);
        bundle.putInt("transMode", encryptType_MS);
        bundle.putInt("openEncrypt", encryptType_MS);


        bundle.putBoolean("useFilter", true);
        bundle.putBoolean("pinBypass", posService.isPinBypassAllowed());

        emvCore.startTransaction(bundle, emvListener);
        uiController.setWaiting(true);
        Tip.i("start waiting");

        posService.onRequestWaitingUser();
    }

    private Bundle buildContactEncryptBundle()
    {
        String iv = "0000000000000000";
        String pad = "00";
        byte[] vector = Util.HexStringToByteArray(iv);
        byte[] padding = Util.parseHex(pad);
        Bundle bundle = new Bundle();

        if ("0000".equals(posService.getEncryptMode())) {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putInt("encryptType", 3);          // 加密方式
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);
        } else {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putByte("encryptPadding", padding[0]);

            bundle.putInt("encryptType", 7);          // 加密方式
            bundle.putInt("encryptMode", 1);          // 加密模式
        }

        bundle.putByteArray("encryptVector", vector);
        bundle.putBoolean("encryptEmvData", true);
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    /**
     * 磁条卡加密
     *
     * @return
     */
    private Bundle buildMagstripeEncryptBundle()
    {
        String iv = "0000000000000000";
        String pad = "FF";
        byte[] vector = Util.HexStringToByteArray(iv);
        byte[] padding = Util.parseHex(pad);
        Bundle bundle = new Bundle();
        bundle.putInt("encryptKeyIndex", keyIndex);
        if ("0000".equals(posService.getEncryptMode())) {
            bundle.putInt("encryptType", 3);          // 加密方式
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);          // 加密模式

        } else {
            bundle.putInt("encryptType", 7);          // 加密方式
            bundle.putInt("encryptMode", 1);          // 加密模式
            bundle.putByte("encryptPadding", padding[0]);
        }
        bundle.putByteArray("encryptVector", vector);
        bundle.putBoolean("encryptEmvData", true);        // Data
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    private Bundle buildContactlessEncryptBundle()
    {
        String iv = "0000000000000000";
        String pad = "00";
        byte[] vector = Util.HexStringToByteArray(iv);
        byte[] padding = Util.parseHex(pad);
        Bundle bundle = new Bundle();

        if ("0000".equals(posService.getEncryptMode())) {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putInt("encryptType", 3);          // 加密方式
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptMode", 2);          // 加密模式
        } else {
            bundle.putInt("encryptKeyIndex", keyIndex + 2);
            bundle.putByte("encryptPadding", padding[0]);
            bundle.putInt("encryptType", 7);          // 加密方式
            bundle.putInt("encryptMode", 1);          // 加密模式
        }
        bundle.putByteArray("encryptVector", vector);
        bundle.putBoolean("encryptEmvData", true);        // Data
        bundle.putBoolean("encryptBase64", false);
        return bundle;
    }

    protected byte[] getKernelData(String[] tagList)
    {
        return emvCore.getKernel(tagList);
    }

    protected void setOnlineResult(OnlineResult onlineResult)
    {
        this.onlineResult = onlineResult;
    }

    public void setOnlineBundle(Bundle onlineBundle)
    {
        this.onlineBundle = onlineBundle;
    }

    /**
     * 組裝联机回复.
     * @param data
     * @return
     */
    protected Bundle parseOnlineResponse(String data)
    {
        Bundle bundle = new Bundle();

        byte[] response = Util.parseHex(data);
        TlvList tlv = new TlvParser().parse(response);
        List<TlvElement> personalMessageList = tlv.getElements();


        TlvBuilder issuerScriptVerify = new TlvBuilder();
        String authrespond = null;

        String authData = null;

        String issuerScript = null;

        for(TlvElement personalMessage : personalMessageList)
        {
            switch(personalMessage.getTag().getHex())
            {
                case "71":
                case "72":
                    issuerScriptVerify.add(personalMessage);
                    break;

                case "8A":
                    authrespond = personalMessage.getHexValue();
                    break;

                case "91":
                    authData = personalMessage.getHexValue();
                    break;
            }
        }

        if(issuerScriptVerify.size() != 0)
        {
            issuerScript = Util.byteArray2Hex(issuerScriptVerify.toBytes());
        }

        if(authrespond != null)
        { // 8A 数据
            switch(authrespond)
            {
                case "3030":    // 00 批准交易
                    bundle.putInt("outAuthRespCode", 0);
                    break;
                case "3032":    // 02
                    bundle.putInt("outAuthRespCode", 2);
                    break;
                case "3031":    // 01
                    bundle.putInt("outAuthRespCode", 3);
                    break;
                case "3535":    // 55
                    bundle.putInt("outAuthRespCode", 1);
                    bundle.putByteArray("outSpecialAuthRespCode", Util.parseHex("3035"));
                    break;
                default:
                    bundle.putInt("outAuthRespCode", 1);
            }
        }

        if(authData != null)
        {
            bundle.putByteArray("outAuthData", Util.parseHex(authData));
        }

        if(issuerScript != null)
        {
            bundle.putByteArray("outIssuerScript", Util.parseHex(issuerScript));
        }

        return bundle;
    }

    /**
     * 构建联机数据, 并填充返回给调用方的字段.
     * @param data
     * @param encDataArr
     * @return
     */
    private String buildEncryptedOnlineData(byte[] data, byte[] encDataArr) {
        StringBuffer returnString = new StringBuffer();
        TlvParser tlv = new TlvParser();
        TlvList originTlv = tlv.parse(data);
        TlvList tlv32 = tlv.parse(encDataArr);


        String expiracyDate = "";
        String cardHolderName = "";
        String serviceCode = "";

        String appExpiryDate = originTlv.find(new TlvTag("5F24")) == null ? "" : originTlv.find(new TlvTag("5F24")).getHexValue();

        serviceCode = originTlv.find(new TlvTag("5F30")) == null ? "" : originTlv.find(new TlvTag("5F30")).getHexValue();
        cardHolderName = originTlv.find(new TlvTag("5F20")) == null ? "" : originTlv.find(new TlvTag("5F20")).getHexValue();
        if(originTlv.find(new TlvTag("5F34")) != null)
        {
            originTlv.find(new TlvTag("5F34")).getHexValue();
        }
        expiracyDate = originTlv.find(new TlvTag("5F24")) == null ? "" : originTlv.find(new TlvTag("5F24")).getHexValue();

        if(data != null)
        {
            String ICCData = Util.byteArray2Hex(data);
            returnString.append(Util.intToHexStr2(ICCData.length() / 2));
            returnString.append(ICCData);
        }
        if(encTrack1 != null && !"".equals(encTrack1))
        {
            returnString.append(Util.intToHexStr2(encTrack1.length() / 2));
            returnString.append(encTrack1);
        } else
        {
            returnString.append("00");
        }

        if(encTrack2 != null && !"".equals(encTrack2))
        {
            returnString.append(Util.intToHexStr2(encTrack2.length() / 2));
            returnString.append(encTrack2);
        } else
        {
            returnString.append("00");
        }

        returnString.append("00");
        returnString.append("023332"); // format ID
        String pan = "";
        if(tlv32.find(new TlvTag("DF33")) != null)
        {
            pan = tlv32.find(new TlvTag("DF33")).getHexValue();
            Tip.i("pan = " + pan);
            returnString.append(Util.intToHexStr2(pan.length() / 2));
            returnString.append(pan);
        }
        if(expiracyDate.length() > 0)
        {
            returnString.append(Util.intToHexStr2(expiracyDate.length() / 2));
            returnString.append(expiracyDate);
        }
        if(!TextUtils.isEmpty(serviceCode))
        {
            returnString.append(Util.intToHexStr2(serviceCode.length() / 2));
            returnString.append(serviceCode);
        }
        if(!cardHolderName.isEmpty())
        {
            returnString.append(Util.intToHexStr2(cardHolderName.length() / 2));
            returnString.append(cardHolderName);
        }

        if(pinBlockHex != null)
        {
            returnString.append(Util.intToHexStr2(pinBlockHex.length() / 2));
            returnString.append(pinBlockHex);
        }
        if(pinKsnHex != null)
        {
            returnString.append(Util.intToHexStr2(pinKsnHex.length() / 2));
            returnString.append(pinKsnHex);
        }
        if(!TextUtils.isEmpty(appExpiryDate))
        {
            returnString.append(Util.intToHexStr2(appExpiryDate.length() / 2));
            returnString.append(appExpiryDate);
        }

        outputFields.put("formatID", "32");
        outputFields.put("maskedPAN", pan == "" ? "" : Util.convertHexToString(pan).replace("*", "0"));
        outputFields.put("expiryDate", expiracyDate);
        outputFields.put("cardholderName", Util.convertHexToString(cardHolderName));
        outputFields.put("serviceCode", serviceCode);
        outputFields.put("track1Length", String.valueOf(track1Length));
        outputFields.put("track2Length", String.valueOf(track2Length));
        outputFields.put("track3Length", String.valueOf(track3Length));

        outputFields.put("encTracks", encTrack2+encTrack3);
        outputFields.put("encTrack1", encTrack1 == null ? "" : encTrack1);
        outputFields.put("encTrack2", encTrack2 == null ? "" : encTrack2);
        outputFields.put("encTrack3", encTrack3 == null ? "" : encTrack3);
        outputFields.put("pinBlock", pinBlockHex == null ? "" : pinBlockHex);
        outputFields.put("iccdata", Util.byteArray2Hex(data));
        outputFields.put("iccCardAppexpiryDate", appExpiryDate);


        outputFields.put("trackksn", "");
        outputFields.put("pinKsn", pinKsnHex == null ? "" : pinKsnHex);

        return returnString.toString();
    }

    protected Hashtable<String, String> buildTlvFields(String tlv) {
        if ("0000".equals(posService.getEncryptMode())) {
            Hashtable<String, String> resultFields = new Hashtable<>();
            resultFields.put("tlv", tlv);
            return resultFields;
        } else {
            return outputFields;
        }
    }

    private String buildBatchData(byte[] data)
    {
        StringBuffer bathBuffer = new StringBuffer();

        TlvList tlv = new TlvParser().parse(data);
        for(int i = 0; i < batchTags.length; i++)
        {
            TlvElement personalMessage = tlv.find(new TlvTag(batchTags[i]));
            if(personalMessage != null)
            {
                bathBuffer.append(batchTags[i]).append(Util.intToHexStr2(personalMessage.getHexValue().length() / 2)).append(personalMessage.getHexValue());
            }
        }
        return bathBuffer.toString();
    }

    /**
     * 组装批处理数据:
     * C4 卡号, C1 PIN KSN, C7 PIN数据块, C0 持卡人姓名, C2 二磁道数据.
     * 卡号和持卡人姓名仅在有二磁道数据时加入. 非"0000"模式只返回二磁道数据.
     * @param encryptData
     * @param isAddMakedPan 是否加上卡号数据
     * @param isAddPinblock 是否加上pinblock
     * @return
     */
    private String buildPinAndCardData(byte[] encryptData, boolean isAddMakedPan, boolean isAddPinblock) {
        String c2 = "";
        String c0 = "";
        String c4 = "";
        String c1 = "";
        String c7 = "";

        List<TlvItem> tlvList = TlvUtils.parseTlvList(Util.byteArray2Hex(encryptData));
        if(tlvList == null)
        {
            return "";
        }
        TlvItem track2 = TlvUtils.findTag(tlvList, "DF37");
        TlvItem cardHolderName = TlvUtils.findTag(tlvList, "DF34");
        TlvItem maskedPAN = TlvUtils.findTag(tlvList, "DF33");

        if("0000".equals(posService.getEncryptMode())) {

            if(track2 != null && track2.value != null) {
                String trackdataString = track2.value.toUpperCase();
                String trackdataLength = Util.intToHexStr2(trackdataString.length() / 2);
                String T2 = trackdataLength.length() == 2 ? "81" + trackdataLength : "82" + trackdataLength;
                c2 = "C2" + T2 + trackdataString;

                if(cardHolderName != null && cardHolderName.value != null) {
                    String userInfo = Util.convertHexToString(cardHolderName.value).toUpperCase();
                    c0 = "C0" + Util.intToHexStr2(userInfo.length() / 2).toUpperCase() + userInfo;
                }

                if(maskedPAN != null && maskedPAN.value != null) {
                    String panValue = Util.convertHexToString(maskedPAN.value).toUpperCase().replace('*', 'F');
                    resultFields.put("maskedPAN", panValue);
                    if(isAddMakedPan ) {
                        if (panValue.length() % 2 != 0) {
                            panValue = panValue + "F";
                        }
                        c4 = "C4" + Util.intToHexStr2(panValue.length() / 2).toUpperCase() + panValue;
                    }

                }
            }
            if(pinKsnHex != null && pinBlockHex != null && isAddPinblock) {
                c1 = "C1" + Util.intToHexStr2(pinKsnHex.length() / 2) + pinKsnHex;
                c7 = "C7" + Util.intToHexStr2(pinBlockHex.length() / 2) + pinBlockHex;
            }
            return c4 + c1 + c7 + c0 + c2;
        } else {
            if(track2 != null && track2.value != null) {
                String trackdataString = track2.value.toUpperCase();
                return trackdataString;
            }
        }

        return c4 + c1 + c7 + c0 + c2;
    }

    /**
     * 请求PIN block
     * @return
     */
    private int requestPinBlock()
    {
        hsmManager.registerListener(pinListener);
        byte[] panBlock = new byte[24];
        if(!pinEncrypt)
        {
            System.arraycopy(PanFormatter.formatPan(pinCardNumber).getBytes(), 0, panBlock, 0, 16);
        } else
        {
            System.arraycopy(pinCardNumber.getBytes(), 0, panBlock, 0, 16);
        }
        System.arraycopy(new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, 0, panBlock, 16, 8);
        if ("0000".equals(posService.getEncryptMode())) {
            pinBlockFormat = 2;
        } else {
            pinBlockFormat = 1;
        }
        return hsmManager.PedGetPinBlock(pinBlockFormat, keyIndex + 1,
                0, pinTimeout, panBlock, keyboardCodes);
    }

    /**
     * 离线明文密码
     *
     * @return
     */
    private int verifyPlainPin()
    {
        hsmManager.registerListener(pinListener);
        return hsmManager.PedVerifyPlainPin(pinRetryCount,
                0, pinTimeout, keyboardCodes);
    }

    /**
     * 离线密文密码
     *
     * @return
     */
    private int verifyCipherPin()
    {
        hsmManager.registerListener(pinListener);
        if(pinModulus == null)
        {
            return -1;
        }
        byte[] pinModulusClone = new byte[pinModulus.length];
        byte[] pinExponentClone = new byte[pinExponent.length];
        byte[] pinCardRandomClone = new byte[pinCardRandom.length];
        System.arraycopy(pinModulus, 0, pinModulusClone, 0, pinModulus.length);
        System.arraycopy(pinExponent, 0, pinExponentClone, 0, pinExponent.length);
        System.arraycopy(pinCardRandom, 0, pinCardRandomClone, 0, pinCardRandom.length);

        PedRsaPinKey key = new PedRsaPinKey(pinModulusClone, pinExponentClone, pinCardRandomClone);
        return hsmManager.PedVerifyCipherPin(pinRetryCount,
                0, pinTimeout, keyboardCodes, key);
    }

    /**
     * 回复密码输入成功结果
     *
     * @param pinBlock
     * @param pinKsn
     */
    private void handlePinBlock(byte[] pinBlock, byte[] pinKsn)
    {
        Bundle pin = new Bundle();

        pin.putInt("outPinVerifyResult", 0);
        pin.putInt("outPinTryCounter", 0);
        if(pinBlock != null)
        {
            pinBlockHex = Util.byteArray2Hex(pinBlock);
            pin.putByteArray("outPinBlock", pinBlock);

            int tradeType = this.tradeType;
            if(tradeType == 2)
            {
                resultFields.put("pinBlock", Util.byteArray2Hex(pinBlock));
            } else if(tradeType == 4)
            {
                resultFields.put("pinBlock", Util.byteArray2Hex(pinBlock));
            }
        } else
        {
            resultFields.put("pinBlock", "");
        }
        posService.onPinInputChanged(-1);
        if(pinKsn != null)
        {
            pinKsnHex = Util.byteArray2Hex(pinKsn);
            Tip.e("KSN " + Util.byteArray2Hex(pinKsn));
            resultFields.put("pinKsn", Util.byteArray2Hex(pinKsn));
        } else
        {
            resultFields.put("pinKsn", "");
        }

        POIEmvCoreManager emvCoreManager = POIEmvCoreManager.getDefault();
        emvCoreManager.onSetPinResponse(pin);
    }

    private void sendPinResult(int verifyResult, int pinTryCntOut)
    {
        posService.onPinInputChanged(-1);
        Bundle pin = new Bundle();
        pin.putInt("outPinVerifyResult", verifyResult);
        pin.putInt("outPinTryCounter", pinTryCntOut);
        POIEmvCoreManager.getDefault().onSetPinResponse(pin);
    }


    // PAN formatting for the PIN block
    static class PanFormatter
    {
        /**
         * Prefixes "0000" to the normalised account number, giving 16 characters.
         */
        static String formatPan(String accountNumber)
        {
            return "0000" + normalizeAccountNumber(accountNumber);
        }

        /**
         * Takes the last 13 characters of the account number and keeps the first 12 of them.
         */
        static String normalizeAccountNumber(String accountNumber)
        {
            return takeFirstChars(takeLastChars(accountNumber, 13), 12);
        }

        /**
         * Truncate a String to its last 'length' characters. Truncates if
         * s.length() > length and pads on the left with NUL characters if s.length() < length.
         */
        static String takeLastChars(final String s, final int length)
        {
            if(s.length() > length)
                return s.substring(s.length() - length);
            else if(s.length() < length)
                return padLeftZeros(s, length);
            else
                return s;
        }

        /**
         * Truncate a String to its first 'length' characters. Truncates if s.length() > length and pads on the
         * left with NUL characters if s.length() < length.
         */
        static String takeFirstChars(final String s, final int length)
        {
            if(s.length() > length)
                return s.substring(0, length);
            else if(s.length() < length)
                return padLeftZeros(s, length);
            else
                return s;
        }

        // Trims the string and pads it on the left with NUL characters up to 'length'.
        static String padLeftZeros(String inputString, int length)
        {
            inputString = inputString.trim();
            StringBuilder sb = new StringBuilder(length);
            int i = length - inputString.length();
            while(i-- > 0)
            {
                sb.append('\u0000');
            }
            sb.append(inputString);
            return sb.toString();
        }
    }
}
