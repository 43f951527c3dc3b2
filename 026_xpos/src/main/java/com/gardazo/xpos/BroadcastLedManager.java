/*
 * Drives four coloured LEDs by sending one Android broadcast per change, each with its own action
 * string and a boolean extra, while remembering the last requested state of each colour locally.
 * The query methods answer only from those remembered flags, since nothing here listens for a
 * reply.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.content.Intent;

public class BroadcastLedManager {

    private static final String BLUE_ACTION = "sim.com.ACTION_SHOW_BLUE";

    private static final String YELLOW_ACTION = "sim.com.ACTION_SHOW_YELLOW";
    private static final String GREEN_ACTION = "sim.com.ACTION_SHOW_GREEN";
    private static final String RED_ACTION = "sim.com.ACTION_SHOW_RED";

    private static final String TAG = "LedManager";

    private Context context;
    /**
     * All four flags start false, so isAllOff is true before any setter runs; each flag then holds
     * the last value passed to its setter.
     */
    private boolean blueOn, yellowOn, greenOn, redOn;

    public BroadcastLedManager(Context context) {
        this.context = context;
    }

    public void setBlue(boolean show) {
        // The flag is updated before the broadcast is sent, so it changes whether or not any
        // receiver acts on the intent.
        blueOn = show;
        Intent intentBlue = new Intent(BLUE_ACTION);
        intentBlue.putExtra("showBlue", show);
        context.sendBroadcast(intentBlue);
    }

    public void setYellow(boolean show) {
        yellowOn = show;
        Intent intentYellow = new Intent(YELLOW_ACTION);
        intentYellow.putExtra("showYellow", show);
        context.sendBroadcast(intentYellow);
    }

    public void setGreen(boolean show) {
        greenOn = show;
        Intent intentGreen = new Intent(GREEN_ACTION);
        intentGreen.putExtra("showGreen", show);
        context.sendBroadcast(intentGreen);
    }

    public void setRed(boolean show) {
        redOn = show;
        Intent intentRed = new Intent(RED_ACTION);
        intentRed.putExtra("showRed", show);
        context.sendBroadcast(intentRed);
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

    public boolean isAllOn(){
        return blueOn&&yellowOn&&greenOn&&redOn;
    }

    public boolean isAllOff(){
        // A mixed state, such as only red on, makes both this and isAllOn return false.
        return !blueOn&&!yellowOn&&!greenOn&&!redOn;
    }



}
