/*
 * Delivers an NFC APDU outcome to onReturnNFCApduResult when run: a success flag, the response
 * string and a length. The length is the value given to the constructor and is passed unchanged,
 * not derived from the string.
 */
package com.gardazo.xpos;

class NfcApduResultNotifier implements Runnable {
    NfcApduResultNotifier(final QPOSService service,final boolean isSuccess, String apduResp,
                                           int apduResultLen) {
        this.service = service;
		this.success = isSuccess;
		this.apdu = apduResp;
		this.length = apduResultLen;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            service.listener.onReturnNFCApduResult(success, apdu, length);
        }
    }
    final QPOSService service;
    private final String apdu;
    private final int length;
    private final boolean success;
}
