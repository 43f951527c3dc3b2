/*
 * Drives four indicator lights by broadcasting one intent action per colour with a boolean extra,
 * and mirrors the last requested state of each in a field so queries need no reply. The flags
 * record what was requested, not what any receiver confirmed, and all start false.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.content.Intent;

public class SimLedManager {
    private static final String TAG = "LedManager";
    private Context mContext;
    private boolean blueShown;
    private boolean yellowShown;
    private boolean greenShown;
    private boolean redShown;
    private static final String ACTION_BLUE = "sim.com.ACTION_SHOW_BLUE";
    private static final String ACTION_YELLOW = "sim.com.ACTION_SHOW_YELLOW";
    private static final String ACTION_GREEN = "sim.com.ACTION_SHOW_GREEN";
    private static final String ACTION_RED = "sim.com.ACTION_SHOW_RED";

    public SimLedManager(Context context) {
        this.mContext = context;
    }

    public void showBlue(boolean isShow) {
        // The flag is updated before the broadcast is sent, so a query right after this call
        // already sees the new value.
        blueShown = isShow;
        Intent intent = new Intent(ACTION_BLUE);
        // Each colour uses its own extra key, so a receiver must read the key matching the action.
        intent.putExtra("showBlue", isShow);
        mContext.sendBroadcast(intent);
    }

    public void showYellow(boolean isShow) {
        yellowShown = isShow;
        Intent intent = new Intent(ACTION_YELLOW);
        intent.putExtra("showYellow", isShow);
        mContext.sendBroadcast(intent);
    }

    public void showGreen(boolean isShow) {
        greenShown = isShow;
        Intent intent = new Intent(ACTION_GREEN);
        intent.putExtra("showGreen", isShow);
        mContext.sendBroadcast(intent);
    }

    public void showRed(boolean isShow) {
        redShown = isShow;
        Intent intent = new Intent(ACTION_RED);
        intent.putExtra("showRed", isShow);
        mContext.sendBroadcast(intent);
    }

    public boolean isBlueLedShow() {
        return blueShown;
    }

    public boolean isYellowLedShow() {
        return yellowShown;
    }

    public boolean isGreenLedShow() {
        return greenShown;
    }

    public boolean isRedLedShow() {
        return redShown;
    }

    /**
     * A mixed state makes both this and isAllLedHide false: with only blue on, neither all shown
     * nor all hidden holds.
     */
    public boolean isAllLedShow() {
        return blueShown && yellowShown && greenShown && redShown;
    }

    public boolean isAllLedHide() {
        return !blueShown && !yellowShown && !greenShown && !redShown;
    }
}
