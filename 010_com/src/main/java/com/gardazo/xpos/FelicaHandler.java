package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.Hashtable;

/**
 * Runs one Felica operation over a PosChannel and reports the parsed result through the
 * QPOSService callbacks.
 */
public class FelicaHandler {
    private QPOSService qposService;

    protected FelicaHandler(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * An invalid response returns with no callback. Byte 0 echoes the op (1 power on, 2 send APDU,
     * 3 power off) and byte 1 is the status. Only status "00" lets the rest be parsed, and an
     * unknown op gives no callback.
     */
    protected void runFelicaOperation(PosChannel posChannel,
                                      QPOSService.FelicaOpMode felicaOpMode,
                                      String felicaParas, int timeout) {
        PosResponse response = buildFelicaCommand(posChannel, felicaOpMode, felicaParas, timeout);

        boolean success = qposService.isResponseValid(response);

        if (!success) {
            return;
        }

        int index = 0;

        byte op = response.getByte(index++);
        String status = ByteUtil.byteArray2Hex(
                response.getBytes(index++, 1));

        if (op == 0x01) {
            PosLogger.logInfo("Felica powerOn");
            Hashtable<String, String> powerOnFelicaResult = new Hashtable<String, String>();
            if (!status.equals("00")) {
                qposService.onReturnPowerOnFelicaResult(status, powerOnFelicaResult);
                return;
            }

            // After the status come a length byte, a response code byte, an 8-byte IDm, an 8-byte
            // PMm and a 2-byte system code, 20 bytes in all.
            String dataLen = ByteUtil.byteArray2Hex(
                    response.getBytes(index++, 1));
            String responseCode = ByteUtil.byteArray2Hex(
                    response.getBytes(index++, 1));
            String IDm = ByteUtil
                    .byteArray2Hex(response
                            .getBytes(index, 8));
            index = index + 8;
            String PMm = ByteUtil
                    .byteArray2Hex(response
                            .getBytes(index, 8));

            index = index + 8;
            String SystemCode = ByteUtil.byteArray2Hex(
                    response.getBytes(index, 2));

            powerOnFelicaResult.put("dataLen", dataLen);
            powerOnFelicaResult.put("responseCode", responseCode);
            powerOnFelicaResult.put("IDm", IDm);
            powerOnFelicaResult.put("PMm", PMm);
            powerOnFelicaResult.put("SystemCode", SystemCode);

            qposService.onReturnPowerOnFelicaResult(status, powerOnFelicaResult);
        } else if (op == 0x02) {
            PosLogger.logInfo("Felica sendapdu");
            if (!status.equals("00")) {
                qposService.onReturnSendApduFelicaResult(status, null, null);
                return;
            }
            // A two-byte length precedes that many data bytes. The length is reported as decimal
            // text.
            byte[] responseLenArr = response.getBytes(index, 2);
            index += 2;
            int responseLen = ByteUtil
                    .bytesToInt(responseLenArr, 0);
            String responseData = ByteUtil.byteArray2Hex(
                    response.getBytes(index, responseLen));

            qposService.onReturnSendApduFelicaResult(status, responseLen + "", responseData);
        } else if (op == 0x03) {
            PosLogger.logInfo("Felica powerOff");
            if (!status.equals("00")) {
                qposService.onReturnPowerOffFelicaResult(status);
                return;
            }

            qposService.onReturnPowerOffFelicaResult(status);
        }


    }

    /**
     * The payload is one op byte. SEND_APDU adds two length bytes and the APDU, so "00A4" becomes
     * 5 bytes: 02, the two bytes encoding 2, then 00 A4. An empty hex string is only logged, and
     * any other mode sends an empty payload.
     */
    private PosResponse buildFelicaCommand(PosChannel posChannel,
                                           QPOSService.FelicaOpMode felicaOpMode,
                                           String felicaParas, int timeout) {
        int index = 0;
        byte[] paras = new byte[0];
        byte[] felicaParasArr = new byte[0];

        if (felicaOpMode == QPOSService.FelicaOpMode.POWER_ON) {
            paras = new byte[1];
            paras[index++] = 0x01;
        } else if (felicaOpMode == QPOSService.FelicaOpMode.POWER_OFF) {
            paras = new byte[1];
            paras[index++] = 0x03;
        } else if (felicaOpMode == QPOSService.FelicaOpMode.SEND_APDU) {
            int felicaParasLen = 0;
            if (TextUtils.isEmpty(felicaParas)) {
                PosLogger.logErrorMessage("blueconfig===" + felicaParas);
            }
            felicaParasArr = ByteUtil.hexStringToBytes(felicaParas);
            felicaParasLen = felicaParasArr.length;
            PosLogger.logDebug("felicaParas lenth ==" + felicaParasLen);

            // two-byte length prefix followed by the APDU bytes
            byte[] felicaParasLenArr = ByteUtil.intToTwoBytes(felicaParasLen);
            paras = new byte[3 + felicaParasLen];
            paras[index++] = 0x02;
            paras[index++] = felicaParasLenArr[0];
            paras[index++] = felicaParasLenArr[1];
            System.arraycopy(felicaParasArr, 0, paras, index, felicaParasLen);
            index += felicaParasLen;
        }
        ApduCommand apduCommand = new ApduCommand(23, 208, timeout, paras);
        PosResponse response = null;
        posChannel.sendCommand(apduCommand);
        // The reply wait uses a fixed 10, independent of the timeout argument.
        response = posChannel.receiveCommandWaitResult2(10);

        return response;
    }
}
