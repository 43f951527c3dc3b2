/*
 * Builds and sends two PIN commands over a BaseChannel and handles the reply. sendEmvChangePin
 * packs a length-prefixed new PIN and returns the device's reply unchecked. setEmvPin packs the
 * entered PIN with a mode byte taken from TradeConstants.currentState, keeps the reply in the
 * static pinResponse, and branches on its sub-code. Both static fields are shared by every
 * instance.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.Hashtable;

public class EmvPinHandler {
    /**
     * Raised by setEmvPin when a successful reply has a sub-code other than 0x0032; volatile so
     * other threads see the change.
     */
    protected static volatile boolean changePinFlag = false;
    protected static volatile Response pinResponse = null;
    protected Hashtable<String, String> parameters;
    private QPOSService service;

    protected void setChangePin(boolean changePin) {
        changePinFlag = changePin;
    }

    protected EmvPinHandler(QPOSService service) {
        this.service = service;
    }

    protected Response sendEmvChangePin(BaseChannel pos, String newPin) {
        AppLog.logInfo("EMVChangePin begin =  ");
        Command cmd = null;
        Response response = null;
        int index = 0;
        byte[] paras = new byte[]{};

        // paras holds a two-byte PIN length, the decoded PIN and a trailing 0x02, so newPin "1234"
        // gives 2 + 2 + 1 = 5 bytes.
        int newPinLen = HexUtil.hexStringToBytes(newPin).length;
        paras = new byte[2 + newPinLen
                + 1];
        byte[] newPinBytes = HexUtil.hexStringToBytes(newPin.trim());
        byte[] arrLen = new byte[2];
        arrLen = HexUtil.intToBytes(newPinLen);
        AppLog.logInfo("arrLen = " + arrLen.length);

        // When the second length byte is zero, the first is moved into it and the first cleared,
        // so a length that landed in the first byte is sent as 00 LL.
        if (arrLen[1] == 0) {
            arrLen[1] = arrLen[0];
            arrLen[0] = 0;
        }
        System.arraycopy(arrLen, 0, paras, index, 2);
        index += 2;
        System.arraycopy(newPinBytes, 0, paras, index, newPinLen);
        index += newPinLen;
        paras[index++] = 0x02;

        AppLog.logInfo("EMVChangePin paras length = " + paras.length);
        cmd = new Command(22, 241, 60, paras);
        pos.sendCommand(cmd);
        response = pos.receiveCommandResult(60);

        return response;
    }

    protected void setEmvPin(BaseChannel pos, String pin, boolean encrypted) {
        Command cmd = null;
        pinResponse = null;
        int index = 0;
        byte[] temp = new byte[512];
        String pinMode = "00";
        // The mode byte is 01 only when the state is SET; CANCEL and every other state send 00,
        // and the state is then set to WAITING.
        if (TradeConstants.currentState == TradeState.CANCEL)
            pinMode = "00";
        else if (TradeConstants.currentState == TradeState.SET)
            pinMode = "01";
        AppLog.logDebug("pinmode = " + pinMode);
        boolean ok = false;
        TradeConstants.currentState = TradeState.WAITING;
        temp[index++] = HexUtil.hexStringToBytes(pinMode)[0];
        // A null or empty PIN sends mode, 00, 01, 00, four bytes in all.
        if (TextUtils.isEmpty(pin)) {
            temp[index++] = 0;
            temp[index++] = 0x01;
            temp[index++] = 0x00;
            byte[] paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            cmd = new Command(22, 52, 60, paras);
            pos.sendCommand(cmd);
            pinResponse = pos.receiveCommandResult(60);
        } else {
            // Unencrypted "1234" gives mode, 04, the four character bytes, 01, 00: eight bytes.
            byte[] bytes = pin.getBytes();
            temp[index++] = (byte) bytes.length;
            System.arraycopy(bytes, 0, temp, index, bytes.length);
            index += bytes.length;
            temp[index++] = 0x01;
            if (encrypted) {
                temp[index++] = 0x01;
            } else {
                temp[index++] = 0x00;
            }
            byte[] paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            cmd = new Command(22, 52, 60, paras);
            pos.sendCommand(cmd);
            pinResponse = pos.receiveCommandResult(60);
        }
        ok = service.checkResponse(pinResponse);
        if (!ok) {
            AppLog.logError(">>>>>>>>>set emv pin failed");
        }else {
            // Sub-code 0x0032 turns off PIN input, reads the reply's last byte as the try limit,
            // stores it in parameters for the service and then calls onRequestSetPin.
            if (pinResponse.getCmdSubCode() == 0x0032) {
                service.setPinInputState(false);
                int pinTryLimit = HexUtil.bytesToInt(pinResponse.copyBytes(pinResponse.length() - 1, 1));
                parameters.put("pinTryLimit", pinTryLimit + "");
                service.setPinParameters(parameters);
                AppLog.logDebug("pinTryLimit " + pinTryLimit);
                service.onRequestSetPin();
            } else {
                // Any other successful sub-code raises the shared change-PIN flag and logs the
                // whole reply.
                setChangePin(true);
                AppLog.logError("setChangePin_" + changePinFlag);
                AppLog.logError("---------"+HexUtil.byteArray2Hex(pinResponse.copyBytes(0,pinResponse.length())));
            }
        }

    }
}
