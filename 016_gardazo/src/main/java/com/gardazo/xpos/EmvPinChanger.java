/*
 * Builds the parameter bytes for two PIN commands, sends each through the given Vpos and waits for
 * the device's reply. changeEmvPin returns the reply to its caller. setEmvPin instead stores the
 * reply in the shared static pinResponse and checks it through the QPOSService. It also reads
 * EmvContext.tradeState to pick a mode byte and moves that state to WAITING. Both outcomes of
 * setEmvPin set the shared changePinFlag to true.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.Hashtable;

public class EmvPinChanger {

    /**
     * Reset to null at the start of each setEmvPin call, so a reader on another thread sees null
     * until the device answers.
     */
    protected static volatile Response pinResponse;
    protected static volatile boolean changePinFlag;
    protected static Hashtable<String, String> tagTable;
    private QPOSService service;

    protected void setChangePin(boolean misChangePin) {
        changePinFlag = misChangePin;
    }

    protected EmvPinChanger(QPOSService service) {
        this.service = service;
    }

    /**
     * The payload is a two-byte length, the PIN bytes decoded from hex, then one 0x02 byte. For
     * example, pin "1234" decodes to 2 bytes and gives 00 02 12 34 02.
     */
    protected Response changeEmvPin(Vpos vPos, String pin) {
        Tip.i("EMVChangePin begin =  ");
        Command command = null;
        Response response = null;
        byte[] paras = new byte[0];
        int index = 0;
        int pinLen = Util.HexStringToByteArray(pin).length;
        paras = new byte[2 + pinLen + 1];

        byte[] arr = Util.HexStringToByteArray(pin.trim());
        byte[] arrLen = new byte[2];
        arrLen = Util.intToByte(pinLen);
        Tip.i("arrLen = " + arrLen.length);
        // When the second byte is zero, the value moves to the second position so the length goes
        // out as 00 nn; for example, 02 00 becomes 00 02.
        if (arrLen[1] == 0x00) {
            arrLen[1] = arrLen[0];
            arrLen[0] = 0x00;
        }
        System.arraycopy(arrLen, 0, paras, index, 2);
        index = index + 2;
        System.arraycopy(arr, 0, paras, index, pinLen);
        index = index + pinLen;
        // paras was sized with one spare byte, and this fills it.
        paras[index++] = 0x02;
        Tip.i("EMVChangePin paras length = " + paras.length);
        command = new Command(0x16, 0xf1, 60, paras);
        vPos.send(command);
        response = vPos.receive(60);

        return response;
    }

    /**
     * The payload is a mode byte, then either 00 01 00 for an empty or null pin, or a one-byte
     * length, the pin's characters, 01 and a flag byte. The flag is 00 when not encrypted, 01 when
     * encrypted with no CVM key list, and 02 when encrypted with a non-empty list. For example,
     * pin "1234" unencrypted in state SET gives 01 04 31 32 33 34 01 00.
     */
    protected void setEmvPin(Vpos vPos, String pin, boolean isEncrypted) {
        Tip.d("EMVCvmSetPin");
        Command command = null;
        pinResponse = null;
        int index = 0;
        byte[] temp = new byte[512];

        // Mode stays "00" for CANCEL and for any state other than SET.
        String pinmode = "00";
        if (EmvContext.tradeState == DoEmvApp.EmvTradeState.CANCEL) {
            pinmode = "00";
        } else if (EmvContext.tradeState == DoEmvApp.EmvTradeState.SET) {
            pinmode = "01";
        }

        Tip.d("pinmode = " + pinmode);

        boolean f = false;
        byte[] paras = null;
        EmvContext.tradeState = DoEmvApp.EmvTradeState.WAITING;
        temp[index++] = (byte) (Util.HexStringToByteArray(pinmode))[0];
        if (TextUtils.isEmpty(pin)) {
            temp[index++] = 0x00;
            temp[index++] = 01;
            temp[index++] = 00;

            paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            command = new Command(0x16, 0x34, 60, paras);
            vPos.send(command);
            pinResponse = vPos.receive(60);
        } else {
            byte[] data = pin.getBytes();
            // Only the low 8 bits of the length are kept by the byte cast.
            temp[index++] = (byte) data.length;
            System.arraycopy(data, 0, temp, index, data.length);
            index += data.length;
            temp[index++] = 01;
            if (isEncrypted) {
                if (service.getCvmKeyList() != null && !"".equals(service.getCvmKeyList())) {
                    temp[index++] = 02;
                } else {
                    temp[index++] = 01;
                }
            } else {
                temp[index++] = 00;
            }

            paras = new byte[index];
            System.arraycopy(temp, 0, paras, 0, index);
            command = new Command(0x16, 0x34, 60, paras);
            vPos.send(command);
            pinResponse = vPos.receive(60);
        }

        // Failure and success both set the flag to true and differ only in what they log.
        f = service.checkResponse(pinResponse);
        if (!f) {
            setChangePin(true);
            Tip.d(">>>>>>>>>set emv pin failed");

            return;
        } else {

            setChangePin(true);
            Tip.d("setChangePin_" + changePinFlag);
            Tip.d("---------" + Util.byteArray2Hex(pinResponse.getData(0, pinResponse.length())));
        }
    }

}
