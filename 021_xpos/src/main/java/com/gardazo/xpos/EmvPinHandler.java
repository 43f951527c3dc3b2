/*
 * Builds and sends two PIN-related EMV commands over a Vpos link: a change-PIN frame and a CVM PIN
 * frame whose mode byte comes from the shared EMV trade state. Each sends one CommandFrame and
 * then blocks in receiveResponse with a wait of 60. setCvmPin keeps its reply in the static
 * pinResponse and raises the static changePinFlag once QPOSService.checkResponse has judged it.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.Hashtable;

public class EmvPinHandler {
    
    private QPOSService service;
    /**
     * Static and volatile, so every handler shares one value that is visible across threads;
     * setCvmPin sets it to true on both success and failure.
     */
    protected static volatile boolean changePinFlag = false;
    /**
     * Cleared to null at the start of each setCvmPin call, then holds that call's reply.
     */
    protected static volatile Response pinResponse;
    protected static Hashtable<String, String> resultMap;
    
    protected void setChangePinFlag(boolean misChangePin) {
        changePinFlag = misChangePin;
    }
    
    protected EmvPinHandler(QPOSService service) {
        this.service = service;
    }
    
    //Send an EMV change-PIN command
    protected Response changePin(Vpos pos, String pin) {
        Logger.info("EMVChangePin begin =  ");
        CommandFrame frame = null;
        Response response = null;
        int index = 0;
        byte[] paras = new byte[0];
        int pinLen = HexUtils.hexToBytes(pin).length;
        paras = new byte[2 + pinLen + 1];
        byte[] pinBytes = HexUtils.hexToBytes(pin.trim());
        byte[] arrLen = new byte[2];
        arrLen = HexUtils.lengthToBytes(pinLen);
        Logger.info("arrLen = " + arrLen.length);
        // A lone first byte is moved to the second position, so a length array {0x04, 0x00} goes
        // out as 00 04.
        if (arrLen[1] == 0x00) {
            arrLen[1] = arrLen[0];
            arrLen[0] = 0x00;
        }
        // Payload is a two-byte length, the PIN bytes from hexToBytes, then a closing 0x02; a PIN
        // that parses to 2 bytes gives a 5-byte payload.
        System.arraycopy(arrLen, 0, paras, index, 2);
        index += 2;
        System.arraycopy(pinBytes, 0, paras, index, pinLen);
        index += pinLen;
        paras[index++] = 0x02;
        Logger.info("EMVChangePin length = " + paras.length);
        frame = new CommandFrame(0x16, 0xF1, 60, paras);
        pos.sendCommand(frame);
        response = pos.receiveResponse(60);
        return response;
    }
    
    //保存PIN config
    protected void setCvmPin(Vpos pos, String pin, boolean isEncrypted) {
        Logger.error("EMVCvmSetPin");
        CommandFrame frame = null;
        pinResponse = null;
        int index = 0;
        byte[] temp = new byte[512];
        String pinMode = "00";
        // SET gives mode 01; CANCEL or any other state gives 00.
        if (EmvStateHolder.emvTradeState == DoEmvApp.EmvTradeState.CANCEL) {
            pinMode = "00";
        } else if (EmvStateHolder.emvTradeState == DoEmvApp.EmvTradeState.SET) {
            pinMode = "01";
        }
    
        Logger.debug("pinmode = " + pinMode);
        boolean success = false;
        //Idle
        EmvStateHolder.emvTradeState = DoEmvApp.EmvTradeState.WAITING;
        //set pinMode
        temp[index++] = HexUtils.hexToBytes(pinMode)[0];

        // An empty or null PIN sends the fixed tail 00 01 00 after the mode byte, in place of a
        // length and PIN.
        if (TextUtils.isEmpty(pin)) {
            temp[index++] = 0x00;
            temp[index++] = 0x01;
            temp[index++] = 0x00;
            final byte[] paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            frame = new CommandFrame(0x16, 0x34, 60, paras);
            pos.sendCommand(frame);
            pinResponse = pos.receiveResponse(60);
        } else {
            // Here the PIN is sent as its raw character bytes in the default charset, not
            // hex-decoded as in changePin, and its length goes in a single byte.
            byte[] bytes = pin.getBytes();
            //set pinLengh
            temp[index++] = (byte) bytes.length;
            //set pin
            System.arraycopy(bytes, 0, temp, index, bytes.length);
            index += bytes.length;
            //set pin blocks formart
            temp[index++] = 0x01;
            // Last byte picks the key mode: 02 when encrypted and the service has a non-empty CVM
            // key list, 01 when encrypted without one, 00 when plain.
            if (isEncrypted) {
                if (service.getCvmKeyList() != null && !"".equals(service.getCvmKeyList())) {
                    temp[index++] = 0x02;
                } else {
                    temp[index++] = 0x01;
                }
            } else {
                temp[index++] = 0x00;
            }
            final byte[] paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            frame = new CommandFrame(0x16, 0x34, 60, paras);
            pos.sendCommand(frame);
            pinResponse = pos.receiveResponse(60);
        }

        success = service.checkResponse(pinResponse);
        // A rejected reply still raises changePinFlag before returning, so the flag marks that the
        // exchange ended, not that it succeeded.
        if (!success){
            setChangePinFlag(true);
            Logger.error(">>>>>>>>>set emv pin failed");
            return;
        }
        setChangePinFlag(true);
        Logger.error("setChangePin_" + changePinFlag);
        Logger.error("---------" + HexUtils.byteArray2Hex(pinResponse.getBytes(0, pinResponse.length())));
    }
}
