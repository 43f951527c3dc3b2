package com.rennetix.lib;

/**
 * The listener interface for showing the auto lock screen.
 */
public interface OnAutoLockScreen {

    /**
     * Called to show the auto lock screen.
     */
    void onAutoLock();
}
