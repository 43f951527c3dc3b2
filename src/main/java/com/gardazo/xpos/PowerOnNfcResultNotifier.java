package com.gardazo.xpos;

class PowerOnNfcResultNotifier implements Runnable {
    PowerOnNfcResultNotifier(
            final QPOSService service,final boolean isSuccess, String data1, String data2, int dataLength1) {
        this.service = service;
		this.success = isSuccess;
		this.first = data1;
		this.second = data2;
		this.code = dataLength1;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            // Argument order matters: the listener receives success, then data1, data2, and the
            // int passed last to the constructor.
            service.listener.onReturnPowerOnNFCResult(success, first, second, code);
        }
    }

    private final String second;
    final QPOSService service;
    private final String first;
    private final boolean success;
    private final int code;

}
