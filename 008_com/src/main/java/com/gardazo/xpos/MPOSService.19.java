package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds the listener dispatch layer on top of QPOSService. Each notify method forwards one device
 * result to the matching listener callback and logs through Tip.e when no listener is set. The
 * result is dropped in that case, never queued. Most of them first call stopTimeout with the
 * callback's own name; the ones that don't are noted below.
 */
public final class MPOSService extends QPOSService
{
	private String lastResponse;
	private DataFormat dataFormat = DataFormat.OLD;
	protected boolean running;
	private String customText = "";
	private Channel channel = null;
	private ReaderTask readerTask;
	private WorkerThread workerThread;
	private boolean cancelled = false;
	private String pendingData = "";
	private int commandCount = 0;
	private String deviceAddress;
	private Context context;
	private Dispatcher dispatcher = null;
	private int intervalMs = 200;
	private GetMifareCard mifareCard;
	private String blockAddress = "";
	private ConnectionHandler connectionHandler;
	private String extraData;
	private DoTradeResult doTradeResult;
	private StateMonitor stateMonitor;
	private ResultHandler resultHandler;
	private SaveCustomParam saveCustomParam;
	private String customParamData;
	private String lastCommand;
	private int retryCount = 0;

	/**
	 * Status passed to the Felica power-on, power-off and APDU callbacks.
	 */
	public enum FelicaStatusCode
	{
		NFC_FELICA_SUCCESS,
		NFC_FELICA_PARAM_ERROR,
		NFC_FELICA_POLL_ERROR,
		NFC_FELICA_OPERATION_ERROR,
		NFC_FELICA_RAW_TRANS_ERROR,
		NFC_FELICA_TIMEOUT,
		NFC_FELICA_ERROR_END
	}

	protected void notifyNfcApduResult(boolean result, String apdu, int apduLen)
	{
		// stopTimeout runs before the listener call, so a listener that throws or blocks cannot
		// keep the stop from happening.
		stopTimeout("onReturnNFCApduResult");
		if (listener != null)
			listener.onReturnNFCApduResult(result, apdu, apduLen);
		else
			Tip.e("onReturnNFCApduResult; listener is null");
	}


	protected void notifyInputAmountResult(boolean success, String amount)
	{
		stopTimeout("onGetInputAmountResult");
		if (listener != null)
			listener.onGetInputAmountResult(success, amount);
		else
			Tip.e("onGetInputAmountResult; listener is null");
	}

	protected void notifySetParamsResult(boolean success, Hashtable<String, Object> resultTable)
	{
		stopTimeout("onSetParamsResult");
		if (listener != null)
			listener.onSetParamsResult(success, resultTable);
		else
			Tip.e("onSetParamsResult; listener is null");
	}


	protected void notifySetVendorIdResult(boolean success, Hashtable<String, Object> resultTable)
	{
		stopTimeout("onSetVendorIDResult");
		if (listener != null)
			listener.onSetVendorIDResult(success, resultTable);
		else
			Tip.e("onSetVendorIDResult; listener is null");
	}

	protected void notifyPinKeyTdesResult(String result)
	{
		stopTimeout("onPinKey_TDES_Result");
		if (listener != null)
			listener.onPinKey_TDES_Result(result);
		else
			Tip.e("onPinKey_TDES_Result; listener is null");
	}

	/**
	 * No timeout is stopped here or in the progress method below; these only forward the event.
	 */
	protected void notifyPosFirmwareUpdateResult(UpdateInformationResult result)
	{
		if (listener != null)
			listener.onUpdatePosFirmwareResult(result);
		else
			Tip.e("onUpdatePosFirmwareResult; listener is null");
	}

	/**
	 * Can be called repeatedly with rising progress values; each call is forwarded as-is.
	 */
	protected void notifyPosFirmwareProgress(int progress)
	{
		if (listener != null)
			listener.onReturnPosFirmwareUpdateProgressResult(progress);
		else
			Tip.e("onReturnUpdatePosFirmwareProgressResult; listener is null");
	}

	/**
	 * Forwards without stopping any timeout.
	 */
	protected void notifyBluetoothBoardState(boolean result)
	{
		if (listener != null)
			listener.onBluetoothBoardStateResult(result);
		else
			Tip.e("onBluetoothBoardStateResult; listener is null");
	}

	protected void notifyLcdCustomDisplay(boolean isSuccess)
	{
		stopTimeout("onLcdShowCustomDisplay");
		if (listener != null)
			listener.onLcdShowCustomDisplay(isSuccess);
		else
			Tip.e("onLcdShowCustomDisplay; listener is null");
	}

	protected void notifyCustomLogoDisplay(boolean isSuccess)
	{
		stopTimeout("onSetCustomLogoDisplay");
		if (listener != null)
			listener.onSetCustomLogoDisplay(isSuccess);
		else
			Tip.e("onSetCustomLogoDisplay; listener is null");
	}

	//ICC Cash Back Result
	protected void notifyIccCashBack(Hashtable<String, String> result)
	{
		stopTimeout("onReturniccCashBack");
		if (listener != null)
			listener.onReturniccCashBack(result);
		else
			Tip.e("onReturniccCashBack; listener is null");
	}

	//Bluetooth Bond Result Callback
	protected void notifyBluetoothBondTimeout()
	{
		if (listener != null)
			listener.onBluetoothBondTimeout();
		else
			Tip.e("onBluetoothBondTimeout; listener is null");
	}

	protected void notifyBluetoothBondFailed()
	{
		if (listener != null)
			listener.onBluetoothBondFailed();
		else
			Tip.e("onBluetoothBondFailed; listener is null");
	}

	protected void notifyBluetoothBonded()
	{
		if (listener != null)
			listener.onBluetoothBonded();
		else
			Tip.e("onBluetoothBonded; listener is null");
    }

	protected void notifyBluetoothBonding()
	{
		if (listener != null)
			listener.onBluetoothBonding();
		else
			Tip.e("onBluetoothBonding; listener is null");
    }

	//Batch Send APDU Callback
	@Override
	protected void notifyBatchApduResult(LinkedHashMap<Integer, String> batchApduResult)
	{
		// The map's insertion order is handed to the listener unchanged.
		stopTimeout("onReturnBatchSendAPDUResult");
		if (listener != null)
			listener.onReturnBatchSendAPDUResult(batchApduResult);
		else
			Tip.e("onReturnBatchSendAPDUResult; listener is null");
	}

	protected void notifyMasterKeyResult(boolean isSuccess, Hashtable<String, String> result)
	{
		stopTimeout("onReturnSetMasterKeyResult");
		if (listener != null)
			listener.onReturnSetMasterKeyResult(isSuccess, result);
		else
			Tip.e("onReturnSetMasterKeyResult; listener is null");
	}

	protected void notifyRequestUpdateKey(String result)
    {
		stopTimeout("onRequestUpdateKey");
		if (listener != null)
			listener.onRequestUpdateKey(result);
		else
			Tip.e("onRequestUpdateKey; listener is null");
    }

	protected void notifyUpdateIpekResult(boolean isSuccess)
	{
		stopTimeout("onReturnUpdateIPEKResult");
		if (listener != null)
            listener.onReturnUpdateIPEKResult(isSuccess);
		else
			Tip.e("onReturnUpdateIPEKResult; listener is null");
	}

	@Override
	protected void notifyRsaResult(String result)
    {
		// The name differs from onReturnRsaResult only in case. They are separate callbacks with
		// separate stopTimeout names.
		stopTimeout("onReturnRSAResult");
		if (listener != null)
			listener.onReturnRSAResult(result);
		else
			Tip.e("onReturnRSAResult; listener is null");
    }

	protected void notifyUpdateEmvResult(boolean isSuccess)
    {
		stopTimeout("onReturnUpdateEMVResult");
		if (listener != null)
			listener.onReturnUpdateEMVResult(isSuccess);
        else
            Tip.e("onReturnUpdateEMVResult; listener is null");
    }

	protected void notifyGetQuickEmvResult(boolean isSuccess)
	{
		stopTimeout("onReturnGetQuickEmvResult");
		if (listener != null)
            listener.onReturnGetQuickEmvResult(isSuccess);
        else
            Tip.e("onReturnGetQuickEmvResult; listener is null");
    }

	protected void notifyGetEmvListResult(String data)
    {
		stopTimeout("onReturnGetEMVListResult");
		if (listener != null)
			listener.onReturnGetEMVListResult(data);
        else
            Tip.e("onReturnGetEMVListResult; listener is null");
    }

	protected void notifyGetCustomEmvListResult(Map<String, String> data)
	{
		stopTimeout("onReturnGetCustomEMVListResult");
		if (listener != null)
			listener.onReturnGetCustomEMVListResult(data);
		else
			Tip.e("onReturnGetCustomEMVListResult; listener is null");
	}

	protected void notifyUpdateEmvRidResult(boolean isSuccess)
    {
		stopTimeout("onReturnUpdateEMVRIDResult");
		if (listener != null)
            listener.onReturnUpdateEMVRIDResult(isSuccess);
        else
            Tip.e("onReturnUpdateEMVRIDResult; listener is null");
    }

	/**
	 * Forwards each found device without touching any timeout.
	 */
	protected void notifyDeviceFound(BluetoothDevice device)
    {
		if (listener != null)
			listener.onDeviceFound(device);
        else
            Tip.e("onDeviceFound; listener is null");
    }

	protected void notifyRequestSetPin()
    {
		// Logged before the listener check, so the entry shows even when no listener is set.
		Tip.d("<<<<<<<<<<<<excute start: onRequestSetPin");
		if (listener != null)
			listener.onRequestSetPin();
        else
            Tip.e("onRequestSetPin; listener is null");
    }

	protected void notifyGetTr31Token(String datas)
    {
		// The string matches the listener method exactly as spelled here. Keep both in step if
		// either is renamed.
		stopTimeout("onRetuenGetTR31Token");
		if (listener != null)
            listener.onRetuenGetTR31Token(datas);
        else
            Tip.e("onRetuenGetTR31Token; listener is null");
    }

	@Override
	protected void notifyCustomConfigResult(boolean isSuccess, String result)
    {
		stopTimeout("onReturnCustomConfigResult");
		if (listener != null)
            listener.onReturnCustomConfigResult(isSuccess, result);
        else
            Tip.e("onReturnCustomConfigResult; listener is null");
    }

	protected void notifyDoInputCustomStr(boolean result, String data, String resultCode)
	{
		stopTimeout("onReturnDoInputCustomStr");
		if (listener != null)
			listener.onReturnDoInputCustomStr(result, data, resultCode);
		else
			Tip.e("onReturnDoInputCustomStr; listener is null");
	}

	protected void notifyRequestCalculateMac(String calMac)
    {
		stopTimeout("onRequestCalculateMac");
		if (listener != null)
            listener.onRequestCalculateMac(calMac);
        else
            Tip.e("onRequestCalculateMac; listener is null");
    }
	
	/**
	 * Unlike notifyCardNoResult below, this forwards without calling stopTimeout.
	 */
	protected void notifyCardInfoResult(Hashtable<String, String> cardInfo)
	{
		if (listener != null)
			listener.onGetCardInfoResult(cardInfo);
		else
			Tip.e("onGetCardInfoResult; listener is null");
	}

	protected void notifyCardNoResult(String cardNo)
	{
		stopTimeout("onGetCardNoResult");
		if (listener != null)
			listener.onGetCardNoResult(cardNo);
		else
			Tip.e("onGetCardNoResult; listener is null");
	}

	protected void notifySleepTimeResult(boolean isSuccess)
	{
		stopTimeout("onReturnSetSleepTimeResult");
		if (listener != null)
			listener.onReturnSetSleepTimeResult(isSuccess);
		else
			Tip.e("onReturnSetSleepTimeResult; listener is null");
	}

	@Override
	protected void notifyRsaResultData(String data)
	{
		// See notifyRsaResult; this is the mixed-case variant with its own stopTimeout name.
		stopTimeout("onReturnRsaResult");
		if (listener != null)
			listener.onReturnRsaResult(data);
		else
			Tip.e("onReturnRsaResult; listener is null");
	}

	@Override
	protected void notifyPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen)
	{
		stopTimeout("onReturnPowerOnIccResult");
		if (listener != null)
			listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLen);
		else
			Tip.e("onReturnPowerOnIccResult; listener is null");
	}

	protected void notifyPowerOnFelicaResult(FelicaStatusCode statusCode)
	{
		stopTimeout("onReturnPowerOnFelicaResult");
		if (listener != null)
			listener.onReturnPowerOnFelicaResult(statusCode);
		else
			Tip.e("onReturnPowerOnFelicaResult; listener is null");
	}

	protected void notifyPowerOffFelicaResult(FelicaStatusCode statusCode)
	{
		stopTimeout("onReturnPowerOffFelicaResult");
		if (listener != null)
			listener.onReturnPowerOffFelicaResult(statusCode);
		else
			Tip.e("onReturnPowerOffFelicaResult; listener is null");
	}

	protected void notifySendApduFelicaResult(FelicaStatusCode statusCode, String responseLen, String responseData)
	{
		stopTimeout("onReturnSendApduFelicaResult");
		if (listener != null)
			listener.onReturnSendApduFelicaResult(statusCode, responseLen, responseData);
		else
			Tip.e("onReturnSendApduFelicaResult; listener is null");
	}

	protected void notifyGetPinResult(Hashtable<String, String> result)
	{
		stopTimeout("onReturnGetPinResult");
		if (listener != null)
			listener.onReturnGetPinResult(result);
		else
			Tip.e("onReturnGetPinResult; listener is null");
	}

	/**
	 * Forwards without stopping a timeout; keyboard input below does the same.
	 */
	protected void notifyGetPinInputResult(int result)
	{
		if (listener != null)
			listener.onReturnGetPinInputResult(result);
		else
			Tip.e("onReturnGetPinInputResult; listener is null");
	}

	protected void notifyKeyboardInputResult(String result)
	{
		if (listener != null)
			listener.onReturnGetKeyBoardInputResult(result);
		else
			Tip.e("onReturnGetKeyBoardInputResult; listener is null");
	}

	protected void notifyReversalData(String tlv)
	{
		stopTimeout("onReturnReversalData");
		if (listener != null)
			listener.onReturnReversalData(tlv);
		else
			Tip.e("onReturnReversalData; listener is null");
	}

	protected void notifyEmvIccExceptionData(String tlv)
	{
		stopTimeout("onEmvICCExceptionData");
		if (listener != null)
			listener.onEmvICCExceptionData(tlv);
		else
			Tip.e("onEmvICCExceptionData; listener is null");
	}

	protected void notifyWorkKeyUpdateResult(UpdateInformationResult result)
	{
		stopTimeout("onRequestUpdateWorkKeyResult");
		if (listener != null)
			listener.onRequestUpdateWorkKeyResult(result);
		else
			Tip.e("onRequestUpdateWorkKeyResult; listener is null");
	}

	protected void notifyWorkKeyUpdateResultWithKcv(UpdateInformationResult result, Hashtable<String, String> data)
	{
		// Uses the same stopTimeout name as notifyWorkKeyUpdateResult, so either variant ends the
		// same timeout.
		stopTimeout("onRequestUpdateWorkKeyResult");
        if (listener != null)
            listener.onRequestUpdateWorkKeyResult(result, data);
        else
            Tip.e("onRequestUpdateWorkKeyResult; listener is null");
	}

	protected void notifyTr31KeySendResult(boolean result)
	{
		stopTimeout("onRequestSendTR31KeyResult");
		if (listener != null)
			listener.onRequestSendTR31KeyResult(result);
		else
			Tip.e("onRequestSendTR31KeyResult; listener is null");
	}

	protected void notifySignatureResult(byte[] paras)
	{
		stopTimeout("onRequestSignatureResult");
		if (listener != null)
			listener.onRequestSignatureResult(paras);
		else
			Tip.e("onRequestSignatureResult; listener is null");
	}

	protected void notifyDisplay(Display displayMsg)
	{
		// Logged before the listener check; no timeout is stopped for display requests.
		Tip.d("<<<<<<<<<<<<excut start: onRequestDisplay");
		if (listener != null)
		{
			listener.onRequestDisplay(displayMsg);
		}
		else
			Tip.e("onRequestDisplay; listener is null");
	}

	protected void notifyDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData)
	{
		// The result is stored before the listener check, so doTradeResult holds the latest value
		// even when no listener is set.
		this.doTradeResult = result;
		// For ICC and BAD_SWIPE the onDoTradeResult timeout stays running. Every other result
		// stops it before the listener is called.
		if (this.doTradeResult != DoTradeResult.ICC && this.doTradeResult != DoTradeResult.BAD_SWIPE)
			stopTimeout("onDoTradeResult");
		if (listener != null)
			listener.onDoTradeResult(result, decodeData);
		else
			Tip.e("onDoTradeResult; listener is null");
	}

	protected void notifySelectEmvApp(ArrayList<String> appList)
	{
		// Forwards without stopping a timeout; notifyFinalConfirm below does the same.
		if (listener != null)
			listener.onRequestSelectEmvApp(appList);
		else
			Tip.e("onRequestSelectEmvApp; listener is null");
	}

	protected void notifyFinalConfirm()
	{
		if (listener != null)
			listener.onRequestFinalConfirm();
		else
			Tip.e("onRequestFinalConfirm; listener is null");
	}

	protected void notifyDeviceEccPublicKey(String publicKey)
	{
		// Here and in notifyServerEccPublicKeyUpdate there is no else branch, so a missing
		// listener drops the result without any log line.
		stopTimeout("onQposGetDeviceECCPublicKeyResult");
		if (listener != null) listener.onQposGetDeviceECCPublicKeyResult(publicKey);
	}

	protected void notifyServerEccPublicKeyUpdate(boolean result)
	{
		stopTimeout("onQposUpdateServerECCPublicKeyResult");
		if (listener != null) listener.onQposUpdateServerECCPublicKeyResult(result);
	}

	protected void notifyDeviceInfo(Hashtable<String, String> deviceInfoData)
	{
		stopTimeout("onQposInfoResult");
		if (listener != null)
			listener.onQposInfoResult(deviceInfoData);
		else
			Tip.e("onQposInfoResult; listener is null");
	}


	protected void notifyUpdateDataWithKey(boolean isSuccess)
	{
		stopTimeout("onQposUpdateDataWithKeyResult");
		if (listener != null)
			listener.onQposUpdateDataWithKeyResult(isSuccess);
		else
			Tip.e("onQposUpdateDataWithKeyResult; listener is null");
	}

	protected void notifyTestResult(Hashtable<String, String> testResult)
	{
		stopTimeout("onQposTestResult");
		if (listener != null)
			listener.onQposTestResult(testResult);
		else
			Tip.e("onQposTestResult; listener is null");
	}


	protected void notifyCertificateInfo(List<String> certificateInfo)
	{
		stopTimeout("onQposCertificateInfoResult");
		if (listener != null)
			listener.onQposCertificateInfoResult(certificateInfo);
		else
			Tip.e("onQposCertificateInfoResult; listener is null");
	}

	protected void notifySetRsaPublicKey(boolean result)
	{
		stopTimeout("onDoSetRsaPublicKey");
		if (listener != null)
			listener.onQposDoSetRsaPublicKey(result);
		else
			Tip.e("onDoSetRsaPublicKey; listener is null");
	}

	protected void notifySessionKeysResult(Hashtable<String, String> rsaData)
	{
		stopTimeout("onQposGenerateSessionKeysResult");
		if (listener != null)
			listener.onQposGenerateSessionKeysResult(rsaData);
		else
			Tip.e("onQposGenerateSessionKeysResult; listener is null");
	}

	protected void notifySearchMifareCardResult(Hashtable<String, String> cardData)
	{
		stopTimeout("onSearchMifareCardResult");
		if (listener != null)
		{
			listener.onSearchMifareCardResult(cardData);
		}
		else
			Tip.e("onSearchMifareCardResult; listener is null");
	}

	protected void notifyBatchReadMifareCardResult(String msg, Hashtable<String, List<String>> cardData)
	{
		stopTimeout("onBatchReadMifareCardResult");
		if (listener != null)
			listener.onBatchReadMifareCardResult(msg, cardData);
		else
			Tip.e("onBatchReadMifareCardResult; listener is null");
	}

	protected void notifyBatchWriteMifareCardResult(String msg, Hashtable<String, List<String>> cardData)
	{
		stopTimeout("onBatchWriteMifareCardResult");
		if (listener != null)
			listener.onBatchWriteMifareCardResult(msg, cardData);
		else
			Tip.e("onBatchWriteMifareCardResult; listener is null");
	}

	protected void notifyFinishMifareCardResult(boolean result)
	{
		stopTimeout("onFinishMifareCardResult");
		if (listener != null)
			listener.onFinishMifareCardResult(result);
		else
			Tip.e("onFinishMifareCardResult; listener is null");
	}

	protected void notifyVerifyMifareCardResult(boolean result)
	{
		stopTimeout("onVerifyMifareCardResult");
		if (listener != null)
			listener.onVerifyMifareCardResult(result);
		else
			Tip.e("onVerifyMifareCardResult; listener is null");
	}

	protected void notifyReadMifareCardResult(Hashtable<String, String> cardData)
	{
		stopTimeout("onReadMifareCardResult");
		if (listener != null)
			listener.onReadMifareCardResult(cardData);
		else
			Tip.e("onReadMifareCardResult; listener is null");
	}

	protected void notifyWriteMifareCardResult(boolean result)
	{
		stopTimeout("onWriteMifareCardResult");
		if (listener != null)
			listener.onWriteMifareCardResult(result);
		else
			Tip.e("onWriteMifareCardResult; listener is null");
	}

	protected void notifyOperateMifareCardResult(Hashtable<String, String> result)
	{
		stopTimeout("onOperateMifareCardResult");
		if (listener != null)
			listener.onOperateMifareCardResult(result);
		else
			Tip.e("onOperateMifareCardResult; listener is null");
	}

	protected void notifyMifareCardVersion(Hashtable<String, String> versionData)
	{
		// The name lacks the "on" prefix used elsewhere but still equals the listener method name,
		// as in every other method here.
		stopTimeout("getMifareCardVersion");
		if (listener != null)
			listener.getMifareCardVersion(versionData);
		else
			Tip.e("getMifareCardVersion; listener is null");
	}
}
