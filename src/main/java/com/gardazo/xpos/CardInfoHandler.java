/*
 * Asks the device for a card number on behalf of an MPOSService. readCardNo sends one command over
 * the given Vpos channel and calls receiveResponse with 30. It lets the service check the command
 * id, then hands the text to notifyCardNoResult.
 */
package com.gardazo.xpos;

public class CardInfoHandler {
    private MPOSService qposService;

    protected CardInfoHandler(MPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * An invalid response returns with no callback. The whole payload is decoded with the platform
     * default charset and passed on unchanged.
     */
    protected void readCardNo(Vpos posChannel) {
        PosCommand apduCommand = null;
        PosResponse response = null;
        apduCommand = new PosCommand(16, 64, 30);
        posChannel.sendCommand(apduCommand);
        response = posChannel.receiveResponse(30);

        boolean success = qposService.checkCmdId(response);

        if (!success) {
            return;
        }
        Tip.logDebug("cardNoStr : " + Util.byteArray2Hex(response.getBytes(0, response.length())));
        String cardNoStr = new String(response.getBytes(0, response.length()));
        qposService.notifyCardNoResult(cardNoStr);
    }

}
