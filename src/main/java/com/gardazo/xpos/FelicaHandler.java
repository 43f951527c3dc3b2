/*
 * Sends one Felica command (power on, send APDU or power off) to the reader over a Vpos channel
 * and turns the reply into a callback on the MPOSService. runFelicaOperation has
 * buildFelicaCommand encode, send and receive the command, then lets the service validate the
 * reply before decoding it by its echoed op byte. A non-zero status is reported with null data;
 * only a zero status leads to payload parsing.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.Hashtable;

/**
 * Runs one Felica operation over a Vpos and reports the parsed result through the
 * QPOSService callbacks.
 */
public class FelicaHandler {
    /**
     * Validates replies and receives every result callback.
     */
    private MPOSService qposService;

    protected FelicaHandler(MPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Blocks until the reply arrives, then issues at most one notify call.
     */
    protected void runFelicaOperation(Vpos posChannel,
                                      QPOSService.FelicaOpMode felicaOpMode,
                                      String felicaParas, int timeout) {
        PosResponse response = buildFelicaCommand(posChannel, felicaOpMode, felicaParas, timeout);

        // A failed command-id check ends the method without any Felica callback.
        boolean success = qposService.checkCmdId(response);

        if (!success) {
            return;
        }

        int index = 0;

        // Reply starts with the echoed op byte and a status byte; an op other than 0x01, 0x02 or
        // 0x03 falls through every branch and is never reported.
        byte op = response.getByte(index++);
        String status = Util.byteArray2Hex(
                response.getBytes(index++, 1));

        if (op == 0x01) {
            Tip.logInfo("Felica powerOn");
            Hashtable<String, String> powerOnFelicaResult = new Hashtable<String, String>();
            if (!status.equals("00")) {
                qposService.notifyPowerOnFelicaResult(toStatusCode(status), null);
                return;
            }

            // Power-on payload after the status: dataLen (1 byte), responseCode (1), IDm (8), PMm
            // (8), SystemCode (2), read from offsets 2, 3, 4, 12 and 20.
            String dataLen = Util.byteArray2Hex(
                    response.getBytes(index++, 1));
            String responseCode = Util.byteArray2Hex(
                    response.getBytes(index++, 1));
            String IDm = Util
                    .byteArray2Hex(response
                            .getBytes(index, 8));
            index = index + 8;
            String PMm = Util
                    .byteArray2Hex(response
                            .getBytes(index, 8));

            index = index + 8;
            String SystemCode = Util.byteArray2Hex(
                    response.getBytes(index, 2));

            powerOnFelicaResult.put("dataLen", dataLen);
            powerOnFelicaResult.put("responseCode", responseCode);
            powerOnFelicaResult.put("IDm", IDm);
            powerOnFelicaResult.put("PMm", PMm);
            powerOnFelicaResult.put("SystemCode", SystemCode);

            qposService.notifyPowerOnFelicaResult(toStatusCode(status), powerOnFelicaResult);
        } else if (op == 0x02) {
            Tip.logInfo("Felica sendapdu");
            if (!status.equals("00")) {
                qposService.notifySendApduFelicaResult(toStatusCode(status), null, null);
                return;
            }
            // APDU reply data starts at offset 4, after the two length bytes, and spans the
            // decoded length.
            byte[] responseLenArr = response.getBytes(index, 2);
            index += 2;
            int responseLen = Util.byteArrayToInt(responseLenArr);
            String responseData = Util.byteArray2Hex(
                    response.getBytes(index, responseLen));

            // Length goes to the callback as a decimal string, for example "5" rather than the raw
            // length bytes.
            qposService.notifySendApduFelicaResult(toStatusCode(status), responseLen + "", responseData);
        } else if (op == 0x03) {
            Tip.logInfo("Felica powerOff");
            if (!status.equals("00")) {
                qposService.notifyPowerOffFelicaResult(toStatusCode(status));
                return;
            }

            // Both power-off paths make the same call; only the status code tells success from
            // failure.
            qposService.notifyPowerOffFelicaResult(toStatusCode(status));
        }


    }

    private PosResponse buildFelicaCommand(Vpos posChannel,
                                           QPOSService.FelicaOpMode felicaOpMode,
                                           String felicaParas, int timeout) {
        int index = 0;
        // Power on and power off send just their op byte; a mode matching no branch sends an empty
        // payload.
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
                Tip.logErrorMessage("blueconfig===" + felicaParas);
            }
            felicaParasArr = Util.HexStringToByteArray(felicaParas);
            felicaParasLen = felicaParasArr.length;
            Tip.logDebug("felicaParas lenth ==" + felicaParasLen);

            // two-byte length prefix followed by the APDU bytes
            byte[] felicaParasLenArr = Util.IntToHex2(felicaParasLen);
            // Payload is op 0x02, the two length bytes, then the APDU; a 5-byte APDU gives an
            // 8-byte array.
            paras = new byte[3 + felicaParasLen];
            paras[index++] = 0x02;
            paras[index++] = felicaParasLenArr[0];
            paras[index++] = felicaParasLenArr[1];
            System.arraycopy(felicaParasArr, 0, paras, index, felicaParasLen);
            index += felicaParasLen;
        }
        PosCommand apduCommand = new PosCommand(23, 208, timeout, paras);
        PosResponse response = null;
        posChannel.sendCommand(apduCommand);
        // The receive wait is the fixed 10, not the timeout argument, which travels only inside
        // the command.
        response = posChannel.receiveResponse(10);

        return response;
    }

    /** The reader's status byte (hex) counts the status codes in their order; past the list is ERROR_END. */
    private static QPOSService.FelicaStatusCode toStatusCode(String status) {
        QPOSService.FelicaStatusCode[] codes = QPOSService.FelicaStatusCode.values();
        // Status is hex, so "1A" parses to index 26.
        int i = Integer.parseInt(status, 16);
        return i < codes.length ? codes[i] : QPOSService.FelicaStatusCode.NFC_FELICA_ERROR_END;
    }
}
