/*
 * Declares seven no-argument callbacks, one per dialog button or action, for implementers to
 * handle.
 */
package com.rennetix.lib;

public interface MTransactionDialogListener {
    public void handleButtonCurrent();

    public void handleButtonSaving();

    public void handleButtonYes();

    public void handleNuttonNo();

    public void handleButtonChecking();

    public void handleOk();

    public void handleButtonAction();
}
