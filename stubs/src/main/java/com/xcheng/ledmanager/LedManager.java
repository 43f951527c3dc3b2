/*
 * Stand-in for the terminal's LED service (com.xcheng.ledmanager on D20/FP9810). There is no LED
 * hardware here: each LED's on/off state is kept in this object, so that the callers' show and
 * query calls work.
 */
package com.xcheng.ledmanager;

import android.content.Context;

public class LedManager {

    private boolean blue, yellow, green, red;

    public LedManager(Context context) {
    }

    public void showBlue(boolean show) {
        blue = show;
    }

    public void showYellow(boolean show) {
        yellow = show;
    }

    public void showGreen(boolean show) {
        green = show;
    }

    public void showRed(boolean show) {
        red = show;
    }

    public boolean isBlueLedShow() {
        return blue;
    }

    public boolean isYellowLedShow() {
        return yellow;
    }

    public boolean isGreenLedShow() {
        return green;
    }

    public boolean isRedLedShow() {
        return red;
    }

    public boolean isAllLedShow() {
        return blue && yellow && green && red;
    }

    public boolean isAllLedHide() {
        return !blue && !yellow && !green && !red;
    }
}
