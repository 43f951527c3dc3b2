package com.gardazo.xpos;

public class CardInfoHandler {
    private QPOSService qposService;

    protected CardInfoHandler(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * An invalid response returns with no callback. The whole payload is decoded with the platform
     * default charset and passed on unchanged.
     */
    protected void readCardNo(PosChannel posChannel) {
        ApduCommand apduCommand = null;
        PosResponse response = null;
        apduCommand = new ApduCommand(16, 64, 30);
        posChannel.sendCommand(apduCommand);
        response = posChannel.receiveCommandWaitResult2(30);

        boolean success = qposService.isResponseValid(response);

        if (!success) {
            return;
        }
        PosLogger.logDebug("cardNoStr : " + ByteUtil.byteArray2Hex(response.getBytes(0, response.length())));
        String cardNoStr = new String(response.getBytes(0, response.length()));
        qposService.onGetCardNoResult(cardNoStr);
    }

}
