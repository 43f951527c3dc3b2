/*
 * Blocks a thread until another thread sets or cancels the amount. checkInput returns true at once
 * if an amount is already set, without resetting it. Otherwise it asks whichever owner was given
 * for an amount and polls every 20 ms with no timeout. onAmountSet or cancelSetAmount ends the
 * wait, and a consumed set state goes back to waiting.
 */
package com.gardazo.xpos;

public class InputChecker {
	private static final String waitingValue = "WAITING_AMOUNT";
	private static final String cancelValue = "CANCEL_AMOUNT";
	private static final String setValue = "SET_AMOUNT";

	private volatile String amountState = waitingValue;

	private QPOSService service;
	private Service tradeHelper;

	protected InputChecker(QPOSService service) {
		this.service = service;
	}

	protected InputChecker(Service tradeHelper) {
		this.tradeHelper = tradeHelper;
	}

	private String getAmountState() {
		return amountState;
	}

	private void setAmountState(String waitSetAmountState) {
		this.amountState = waitSetAmountState;
	}

	protected boolean checkInput() {
		if (getAmountState().equals(setValue)) {
			return true;
		}
		setAmountState(waitingValue);
		if (tradeHelper != null) {
			tradeHelper.onRequestSetAmount();
		} else {
			service.onRequestSetAmount();
		}
		while(getAmountState().trim().equals(waitingValue)) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A cancel returns false, and the state stays cancelled until the next checkInput resets
		// it to waiting.
		if (getAmountState().equals(cancelValue)) {
			return false;
		} else if(getAmountState().equals(setValue)) {
			setAmountState(waitingValue);
			return true;
		}
		return false;
	}

	protected void cancelSetAmount() {
        Tip.logDebug("cancelWaitSetAmount");
		setAmountState(cancelValue);
	}

	protected void onAmountSet() {
        setAmountState(setValue);
	}
}
