/*
 * Lets a trade thread wait for an amount entered elsewhere. waitForAmount asks the DSP, or the
 * QPOS service when no DSP was given, for an amount. It then checks a shared volatile state every
 * 20 ms until amountReady or cancelAmount changes it. A successful wait sets the state back to
 * WAITING_AMOUNT, so the next wait blocks again.
 */
package com.gardazo.xpos;

public class TradeController {
	private QPOSService qposService; 
	private DspFingerPrint dsp;
	private static final String WAITING_AMOUNT = "WAITING_AMOUNT";
	private static final String CANCEL_AMOUNT = "CANCEL_AMOUNT";
	private static final String SET_AMOUNT = "SET_AMOUNT";
	private volatile String waitSetAmountState;

	public TradeController(QPOSService qposService) { 
		waitSetAmountState = WAITING_AMOUNT; 
		this.qposService = qposService;
	}

	public TradeController(DspFingerPrint dsp) {
		waitSetAmountState = WAITING_AMOUNT;
		this.dsp = dsp;
	}
	 
	private String getAmountState() { 
		return waitSetAmountState; 
	}

	private void setAmountState(String waitSetAmountState) { 
		this.waitSetAmountState = waitSetAmountState; 
	}
	/**
	 * Blocks with no time limit until amountReady or cancelAmount is called from another
	 * thread. An amount set before the call returns true at once and stays set.
	 */
	public boolean waitForAmount() {
		if (getAmountState().equals(SET_AMOUNT)) {
			return true;
		}
		// A leftover CANCEL_AMOUNT is overwritten here, so an earlier cancel does not end the next
		// wait.
		setAmountState(WAITING_AMOUNT);
		if (dsp != null) {
			dsp.onRequestSetAmount();
		} else {
			qposService.onRequestSetAmount();
		}
		while (getAmountState().trim().equals(WAITING_AMOUNT)) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}// end while
		if (getAmountState().equals(CANCEL_AMOUNT)) 
		{  
			return false;
		} else if (getAmountState().equals(SET_AMOUNT)) {
			setAmountState(WAITING_AMOUNT);
			return true;
		}
		return false; 
	}
	 public void cancelAmount(){
		 Tip.d("cancelWaitSetAmount");
		 setAmountState(CANCEL_AMOUNT);
	 }
	 
	 public void amountReady(){ 
		 setAmountState(SET_AMOUNT); 
	 }

	 protected void reset(){
		 setAmountState(WAITING_AMOUNT);
	 }
}
