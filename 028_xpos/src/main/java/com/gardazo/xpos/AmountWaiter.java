/*
 * Blocks a caller until another thread confirms or cancels an amount entry. waitSetAmount asks the
 * service for an amount through onRequestSetAmount, then polls a shared volatile state every 20
 * ms. confirmWaitSetAmount or cancelWaitSetAmount, called from another thread, ends that wait.
 */
package com.gardazo.xpos;

public class AmountWaiter {
    private static final String SET_STATE = "SET_AMOUNT";
    private static final String CANCEL_STATE = "CANCEL_AMOUNT";
    private static final String WAITING_STATE = "WAITING_AMOUNT";
    /**
     * Volatile because the waiting thread polls it while other threads write it through confirm or
     * cancel.
     */
    private volatile String amountState = WAITING_STATE;
    private QPOSService service;
    protected AmountWaiter(QPOSService handler) {
        this.service = handler;
    }

    /**
     * 获取等待设置金额的 状态 状态
     */
    private String getAmountState() {
        return amountState;
    }

    /**
     * 设置等待设置金额的 状态
     */
    private void setAmountState(String waitSetAmountState) {
        this.amountState = waitSetAmountState;
    }


    protected boolean waitSetAmount() {
        // A confirmation that arrived before this call returns true at once. The state is left as
        // SET here.
        if (getAmountState().equals(SET_STATE)) {
            return true;
        }
        setAmountState(WAITING_STATE);
        service.onRequestSetAmount();
        // Interrupts are printed and ignored, so only a confirm or cancel from another thread ends
        // this loop.
        while (getAmountState().trim().equals(WAITING_STATE)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        PosLog.logDebug("getWaitSetAmountState = " + getAmountState());
        if (getAmountState().equals(CANCEL_STATE)) {
            return false;
        }

        if (getAmountState().equals(SET_STATE)) {
            // Reset to WAITING so that the next call prompts for an amount again.
            setAmountState(WAITING_STATE);
            return true;
        }
        return false;
    }

    /**
     * 取消设置金额
     */
    protected void cancelWaitSetAmount() {
        PosLog.logDebug("cancelWaitSetAmount");
        setAmountState(CANCEL_STATE);
    }

    /**
     * 设置金额成功
     */
    protected void confirmWaitSetAmount() {
        PosLog.logDebug("confirmWaitSetAmount");
        setAmountState(SET_STATE);

    }

}
