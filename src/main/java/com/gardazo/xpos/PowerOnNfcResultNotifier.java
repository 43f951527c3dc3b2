package com.gardazo.xpos;

class PowerOnNfcResultNotifier implements Runnable {
    PowerOnNfcResultNotifier(
            final QPOSService service,final boolean isSuccess, String ksn, String atr, int atrLen) {
        this.service = service;
		this.success = isSuccess;
		this.ksn = ksn;
		this.atr = atr;
		this.atrLen = atrLen;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            // Argument order matters: the listener receives success, then ksn, atr, and the
            // int passed last to the constructor.
            service.listener.onReturnPowerOnNFCResult(success, ksn, atr, atrLen);
        }
    }

    private final String atr;
    final QPOSService service;
    private final String ksn;
    private final boolean success;
    private final int atrLen;

}
