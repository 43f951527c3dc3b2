/*
 * Declares one no-argument callback, onAlertConfirmation, for implementers to receive.
 */
package com.rennetix.lib;

public interface MAlertDialogListener {
    public void onAlertConfirmation();
}
