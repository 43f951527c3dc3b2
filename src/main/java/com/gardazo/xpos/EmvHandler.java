/*
 * Blocks a caller until device permission arrives. requestPermission stores the waiting state,
 * asks the service to notify, and polls the state that another thread replaces through
 * setWaitState.
 */
package com.gardazo.xpos;

public class EmvHandler {
	private MPOSService qposService;
	private static final String WAITING_STATE = "PERMISSION_WAITING";
	private static final String ALREADY_STATE = "PERMISSION_ALREADY";
	/**
	 * Volatile so that a value stored by setWaitState on another thread is seen by the polling
	 * loop.
	 */
	private volatile String waitState;

	protected EmvHandler(MPOSService qposService) {
		this.qposService = qposService;
	}

	/**
	 * Polls every 20 ms until setWaitState changes the state, at most 1501 polls (about 30 s),
	 * then resets to waiting. setWaitState(null) during the wait makes trim() throw.
	 */
	public void requestPermission() {
		String state = WAITING_STATE;
		setWaitState(state);
		qposService.notifyRequestDevice();
		int i = 0;
		while (getWaitState().trim().equals(WAITING_STATE)
				&& i <= 1500) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			i++;
		}
		setWaitState(state);
	}


	private String getWaitState(){
        return waitState;
    }

    public void setWaitState(String waitDevice){
        waitState = waitDevice;
    }
}
