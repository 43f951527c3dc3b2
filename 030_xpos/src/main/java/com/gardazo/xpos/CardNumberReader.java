package com.gardazo.xpos;

/**
 * @ClassName: CardNumberReader
 * @Description: Class used for reading the card number
 */

public class CardNumberReader {
    private QPOSService qposService;

    protected CardNumberReader(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * @Title: readCardNumber
     * @Description: Method for reading the card number
     * @param: PacketTransport t
     */
    protected void readCardNumber(PacketTransport t) {
        Command c = null;
        PosResponse pr = null;
        c = new Command(0x10, 0x40, 30);
        t.sendCommand(c);
        pr = t.receiveCommandWaitResult2(30);
        // A failed check returns without any card-number callback.
        boolean r = qposService.checkResponse(pr);
        if (!r) {
            return;
        }
        DebugLog.log("cardNoStr : " + ByteUtil.toHexString(pr.getBytes(0, pr.length())));
        // The whole response payload becomes the card number, decoded with the platform default
        // charset.
        String cardNoStr = new String(pr.getBytes(0, pr.length()));
        qposService.onGetCardNoResult(cardNoStr);
    }
}
