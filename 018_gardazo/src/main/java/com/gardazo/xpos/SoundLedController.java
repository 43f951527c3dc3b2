/*
 * Routes LED commands to one of two backends chosen by device model: a BroadcastLedController when
 * Build.MODEL is "D50", otherwise a LedManager. A single shared instance is created lazily from
 * the first context passed in. initLeds must run before the per-color methods, because it creates
 * the backend and those methods call it without a null check. Every method first asks
 * DeviceModelUtils.isLedDevice() and does nothing, or returns false, when it says no.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.os.Build;

import com.gardazo.xpos.utils.DeviceModelUtils;
import com.xcheng.ledmanager.LedManager;

public class SoundLedController  {

    private LedManager ledManager;
    /**
     * Lazily created singleton; once it is set, getInstance ignores the context argument of later
     * calls.
     */
    private static SoundLedController instance;
    private Context context;
    private BroadcastLedController d50LedController ;

    public static SoundLedController getInstance(Context mcontext) {
        if (instance == null) {
            instance = new SoundLedController(mcontext);
        }
        return instance;
    }

    private SoundLedController(Context mcontext) {
        this.context = mcontext;
    }


    /**
     * Creates exactly one backend, chosen by model; where isLedDevice() is false neither field is
     * set and both stay null.
     */
    protected void initLeds() {
        PosLog.logInfo("init d20 sound");
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                d50LedController = new BroadcastLedController(context);
            }else{
                ledManager = new LedManager(context);
            }
        }
    }

    /**
     * On the broadcast backend all four LEDs switch together only from a uniform state: showing
     * requires all to be recorded off, and hiding requires all on. A mixed state, such as only
     * green on, is left unchanged.
     */
    protected void isShowAllLed(boolean isShow) {
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL) && d50LedController != null) {
                if (isShow && d50LedController.isAllLedHide()) {
                    d50LedController.showBlue(true);
                    d50LedController.showYellow(true);
                    d50LedController.showGreen(true);
                    d50LedController.showRed(true);
                } else if (!isShow && d50LedController.isAllLedShow()) {
                    d50LedController.showBlue(false);
                    d50LedController.showYellow(false);
                    d50LedController.showGreen(false);
                    d50LedController.showRed(false);
                }
            }else if (ledManager != null) {
                if (isShow && ledManager.isAllLedHide()) {
                    ledManager.showBlue(true);
                    ledManager.showYellow(true);
                    ledManager.showGreen(true);
                    ledManager.showRed(true);
                } else if (!isShow) {
                    ledManager.showBlue(false);
                    ledManager.showYellow(false);
                    ledManager.showGreen(false);
                    ledManager.showRed(false);
                }
            }
        }
    }

    /**
     * Forwards to whichever backend initLeds created for this model; the red, yellow and green
     * setters below follow the same pattern.
     */
    protected void showBlue(boolean isShow) {
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                d50LedController.showBlue(isShow);
            }else{
                ledManager.showBlue(isShow);
            }
        }
    }

    protected void showRed(boolean isShow) {
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                d50LedController.showRed(isShow);
            }else{
                ledManager.showRed(isShow);
            }
        }
    }

    protected void showYellow(boolean isShow) {
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                d50LedController.showYellow(isShow);
            }else{
                ledManager.showYellow(isShow);
            }
        }
    }

    protected void showGreen(boolean isShow) {
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                d50LedController.showGreen(isShow);
            } else {
                ledManager.showGreen(isShow);
            }
        }
    }

    /**
     * Returns the backend's report for blue, or false on devices without LEDs; the red, yellow,
     * green and all-hidden queries below work the same way.
     */
    protected boolean isBlueLedShow(){
        boolean isShow = false;
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = d50LedController.isBlueLedShow();
            }else{
                isShow = ledManager.isBlueLedShow();
            }
            return isShow;
        }
        return false;
    }

    protected boolean isRedLedShow() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = d50LedController.isRedLedShow();
            }else{
                isShow = ledManager.isRedLedShow();
            }
            return isShow;
        }
        return false;
    }

    protected boolean isYellowLedShow() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = d50LedController.isYellowLedShow();
            }else{
                isShow = ledManager.isYellowLedShow();
            }
            return isShow;
        }
        return false;
    }

    protected boolean isGreenLedShow() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = d50LedController.isGreenLedShow();
            }else{
                isShow = ledManager.isGreenLedShow();
            }
            return isShow;
        }
        return false;
    }

    /**
     * The local variable carries the backend's all-hidden answer. Because non-LED devices get
     * false, a false result there does not mean that some LED is lit.
     */
    protected boolean isAllLedHide() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = d50LedController.isAllLedHide();
            }else{
                isShow = ledManager.isAllLedHide();
            }
            return isShow;
        }
        return false;
    }


}
