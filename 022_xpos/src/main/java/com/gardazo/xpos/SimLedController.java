/*
 * Switches four LEDs by sending one broadcast intent per change, each carrying a boolean extra. It
 * also caches the last requested state of each colour. The queries read only this cache, which
 * starts all false, so they reflect requests made through this instance rather than confirmed
 * hardware state.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.content.Intent;

public class SimLedController {
    private Context context;
    /**
     * All four flags start false, so isAllOff is true before any setter runs.
     */
    private boolean blueOn, yellowOn, greenOn, redOn;

    private static final String TAG = "LedManager";

    //SIM模组控制名字
    private static final String ACTION_SHOW_BLUE_NAME = "sim.com.ACTION_SHOW_BLUE";
    private static final String ACTION_SHOW_YELLOW_NAME = "sim.com.ACTION_SHOW_YELLOW";
    private static final String ACTION_SHOW_GREEN_NAME = "sim.com.ACTION_SHOW_GREEN";
    private static final String ACTION_SHOW_RED_NAME = "sim.com.ACTION_SHOW_RED";

    public SimLedController(Context context) {
        this.context = context;
    }

    public void setBlue(boolean on) {
        // The flag is stored before the broadcast goes out, so the queries report the request
        // whether or not any receiver handles it.
        this.blueOn = on;
        Intent intent = new Intent(ACTION_SHOW_BLUE_NAME);
        intent.putExtra("showBlue", on);
        context.sendBroadcast(intent);
    }

    public void setYellow(boolean on) {
        this.yellowOn = on;
        Intent intent = new Intent(ACTION_SHOW_YELLOW_NAME);
        intent.putExtra("showYellow", on);
        context.sendBroadcast(intent);
    }

    public void setGreen(boolean on) {
        this.greenOn = on;
        Intent intent = new Intent(ACTION_SHOW_GREEN_NAME);
        intent.putExtra("showGreen", on);
        context.sendBroadcast(intent);
    }

    public void setRed(boolean on) {
        this.redOn = on;
        Intent intent = new Intent(ACTION_SHOW_RED_NAME);
        intent.putExtra("showRed", on);
        context.sendBroadcast(intent);
    }

    public boolean isBlueOn() {
        return blueOn;
    }

    public boolean isYellowOn() {
        return yellowOn;
    }

    public boolean isGreenOn() {
        return greenOn;
    }

    public boolean isRedOn() {
        return redOn;
    }

    public boolean isAllOn() {
        // With mixed states, for example only red on, both isAllOn and isAllOff return false.
        return blueOn && yellowOn && greenOn && redOn;
    }

    public boolean isAllOff() {
        return !blueOn && !yellowOn && !greenOn && !redOn;
    }

}
