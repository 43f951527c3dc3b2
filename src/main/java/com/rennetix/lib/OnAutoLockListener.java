package com.rennetix.lib;

/**
 * The listener interface for the auto lock timer.
 */
public interface OnAutoLockListener {

    /**
     * On auto lock time.
     */
    void onAutoLockTime();

    /**
     * Start timer to for auto lock.
     */
    void startTimer();

    /**
     * Reset timer to start/reset auto lock timer of POS device.
     */
    void resetTimer();

    /**
     * Stop timer from counting for auto lock pos device.
     */
    void stopTimer();

    /**
     * Sets the on auto lock listener.
     *
     * @param rennetix the new on auto lock listener
     **/
    void setOnAutoLockListener(Rennetix rennetix);
}
