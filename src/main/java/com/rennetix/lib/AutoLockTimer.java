/*
 * Starts a daemon Timer that fires once after sleepSecs seconds and calls the registered owner's
 * onAutoLock. Each start or reset cancels the previous timer first, so only the latest schedule
 * can fire.
 */
package com.rennetix.lib;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Locks the session after the given number of idle seconds.
 */
public class AutoLockTimer implements OnAutoLockListener {
    private final int sleepSecs;
    private Timer timer;
    private Rennetix rennetix;

    private AutoLockTimer(int sleepSecs) {
        this.sleepSecs = sleepSecs;
    }

    public static OnAutoLockListener getAutoLockTimer(int sleepMode) {
        return new AutoLockTimer(sleepMode);
    }

    @Override
    public void onAutoLockTime() {
        // Does nothing until setOnAutoLockListener has supplied an owner.
        if (rennetix != null) {
            rennetix.onAutoLock();
        }
    }

    @Override
    public synchronized void startTimer() {
        // Cancelling first stops two pending timers from both firing.
        stopTimer();
        timer = new Timer(true);
        // The delay is multiplied as a long, so a large second count can't overflow int.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onAutoLockTime();
            }
        }, sleepSecs * 1000L);
    }

    @Override
    public void resetTimer() {
        startTimer();
    }

    @Override
    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void setOnAutoLockListener(Rennetix rennetix) {
        this.rennetix = rennetix;
    }
}
