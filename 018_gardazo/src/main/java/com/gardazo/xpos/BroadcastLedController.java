/*
 * Drives four colored LEDs by broadcasting one Android intent per color, each carrying a boolean
 * extra with the requested state, and remembers the last value sent for each color. The query
 * methods report only those remembered values, so they reflect what this object last requested,
 * not anything read back from the device; all four start false.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.content.Intent;

public class BroadcastLedController {
    private static final String TAG = "LedManager";


    private static final String ACTION_BLUE_LED = "sim.com.ACTION_SHOW_BLUE";
    private static final String ACTION_YELLOW_LED = "sim.com.ACTION_SHOW_YELLOW";
    private static final String ACTION_GREEN_LED = "sim.com.ACTION_SHOW_GREEN";
    private static final String ACTION_RED_LED = "sim.com.ACTION_SHOW_RED";
    private boolean blueLedOn;
    private boolean yellowLedOn;
    private boolean greenLedOn;
    private boolean redLedOn;
    private Context mContext;
    /**
     * The context is kept because every later show call broadcasts through it.
     */
    public BroadcastLedController(Context context){
        mContext = context;
    }
    public void showBlue(boolean show) {
        blueLedOn = show;
        Intent intent = new Intent(ACTION_BLUE_LED);
        intent.putExtra("showBlue", show);
        mContext.sendBroadcast(intent);
    }

    public void showYellow(boolean show) {
        yellowLedOn = show;
        Intent intent = new Intent(ACTION_YELLOW_LED);
        intent.putExtra("showYellow", show);
        mContext.sendBroadcast(intent);
    }

    public void showGreen(boolean show) {
        greenLedOn = show;
        Intent intent = new Intent(ACTION_GREEN_LED);
        intent.putExtra("showGreen", show);
        mContext.sendBroadcast(intent);
    }

    public void showRed(boolean show) {
        redLedOn  = show;
        Intent intent = new Intent(ACTION_RED_LED);
        intent.putExtra("showRed", show);
        mContext.sendBroadcast(intent);
    }

    public boolean isBlueLedShow() {
        return blueLedOn;
    }

    public boolean isYellowLedShow() {
        return yellowLedOn;
    }

    public boolean isGreenLedShow() {
        return greenLedOn;
    }

    public boolean isRedLedShow() {
        return redLedOn;
    }


    /**
     * True only when all four recorded flags are on; a mixed state, such as blue and red on, makes
     * both this and isAllLedHide return false.
     */
    public boolean isAllLedShow() {
        return blueLedOn && yellowLedOn && greenLedOn && redLedOn;
    }


    public boolean isAllLedHide() {
        return !blueLedOn && !yellowLedOn && !greenLedOn && !redLedOn;
    }
}
