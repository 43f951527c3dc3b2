package com.gardazo.xpos;

class InputAmountResultNotifier implements Runnable {
    InputAmountResultNotifier(final QPOSService service,final boolean boolean1, String amount) {
        this.service = service;
		this.success = boolean1;
		this.amount = amount;
    }

    @Override
    public void run() {
        if (service.listener!= null) {
            // The amount string is forwarded as received, with no parsing or validation at this
            // point.
            service.listener.onGetInputAmountResult(success, amount);
        }
    }

    private final String amount;
    final QPOSService service;
    private final boolean success;
}
