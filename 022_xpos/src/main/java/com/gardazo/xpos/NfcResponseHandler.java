/*
 * Runs the device's NFC commands: power on, APDU exchange and power off. Each method sends a frame
 * with command 0x17 and a sub-code (0x00, 0x10, 0x20) through a Vpos, then waits with the same
 * timeout. It passes the parsed reply to a QPOSService callback. When checkResponse rejects the
 * reply, the method returns without calling any callback.
 */
package com.gardazo.xpos;

public class NfcResponseHandler {
    private QPOSService service;

    protected NfcResponseHandler(QPOSService service){
        this.service=service;
    }

    protected void sendNfcApdu(Vpos pos, String apduString,int timeout) {
        CommandFrame frame = null;
        Response response = null;
        frame = new CommandFrame(0x17, 0x10, timeout, HexUtil.hexToBytes(apduString));
        pos.sendFrame(frame);
        response = pos.receiveResult(timeout);

        boolean valid = service.checkResponse(response);
        if (valid == false) {
            return;
        }
        int index = 0;
        // The first reply byte is a status. A value of 0x00 is reported as a failed exchange, and
        // no further bytes are read.
        int code = response.getByte(index++);
        if (code == 0x00) {
            service.onReturnNFCApduResult(false, null, 0);
            return;
        }
        DebugLog.verbose("Read: " + HexUtil.byteArray2Hex(response.getData()));
        // Bytes 1 and 2 hold the reported APDU length and the number of APDU bytes to copy.
        int apduLen = HexUtil.bytesToInt(new byte[]{response.getByte(index++)});
        int apduMaskLen = HexUtil.bytesToInt(new byte[]{response.getByte(index++)});

        // Status 0x11 adds 255 to both lengths, so a length byte read as 16 becomes 271.
        if (code == 0x11) {
            apduLen += 255;
            apduMaskLen += 255;
        }
        // Copies apduMaskLen bytes starting at offset 3 as hex. apduLen is passed separately as
        // the length.
        String apdu = HexUtil.byteArray2Hex(response.subBytes(index, apduMaskLen));
        service.onReturnNFCApduResult(true, apdu, apduLen);
    }

    protected void powerOffNfc(Vpos pos,int timeout){
        CommandFrame frame = null;
        Response response = null;
        frame = new CommandFrame(0x17, 0x20, timeout);
        pos.sendFrame(frame);
        response = pos.receiveResult(timeout);
        boolean valid = service.checkResponse(response);
        if (valid == false) {
            return;
        }
        service.onReturnPowerOffNFCResult(true);
    }

    protected void powerOnNfc(Vpos pos,boolean isEncrypt,int timeout){
        CommandFrame frame = null;
        Response response = null;
        String encryptResult;
        // The encryption flag goes to the device as the single data byte 01 or 00.
        if (isEncrypt) {
            encryptResult = "01";
        } else {
            encryptResult = "00";
        }
        frame = new CommandFrame(0x17, 0x00, timeout, HexUtil.hexToBytes(encryptResult));
        pos.sendFrame(frame);
        response = pos.receiveResult(timeout);
        boolean valid = service.checkResponse(response);
        if (valid == false) {
            return;
        }

        int index = 0;
        int code = response.getByte(index++);
        if (code == 0x00) {
            service.onReturnPowerOnNFCResult(false, null, null, 0);
            return;
        }

        // After the status byte, the reply holds a 10-byte KSN at offsets 1 to 10, then two ATR
        // length bytes at 11 and 12. The ATR bytes follow from offset 13.
        String ksn = HexUtil.byteArray2Hex(response.subBytes(index, 10));
        index += 10;

        int atrLen = response.getByte(index++);
        int atrMaskLen = response.getByte(index++);
        String atr = HexUtil.byteArray2Hex(response.subBytes(index, atrMaskLen));

        service.onReturnPowerOnNFCResult(true, ksn, atr, atrLen);
    }
}
