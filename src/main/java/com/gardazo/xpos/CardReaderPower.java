/*
 * Switches and queries the terminal's blue, yellow, green and red LEDs through one shared
 * instance. On devices that DeviceModelUtils reports as LED-capable, model D50 goes through
 * SimLedManager and every other model through LedManager. On other devices each setter does
 * nothing and each query returns false. initLeds must run first: the single-LED setters and the
 * queries call the chosen manager directly, while isShowAllLed checks for null and does nothing
 * before then.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.os.Build;

import com.gardazo.xpos.utils.DeviceModelUtils;
import com.xcheng.ledmanager.LedManager;

public class CardReaderPower {

    /**
     * Made on the first getInstance call; later calls return it and ignore their context argument.
     */
    private static CardReaderPower instance;
    private Context context;

    /**
     * initLeds sets exactly one of these, chosen by model; the other stays null.
     */
    private SimLedManager simLedManager;
    private LedManager ledManager;

    private CardReaderPower(Context context) {
        this.context = context;
    }

    public static CardReaderPower getInstance(Context context) {
        if (instance == null) {
            instance = new CardReaderPower(context);
        }
        return instance;
    }

    public void initLeds() {
        Tip.i("init d20 sound");
        if (DeviceModelUtils.isLedSupportedDevice()) {
            // The model name is compared exactly, so only the string D50 selects SimLedManager.
            if ("D50".equals(Build.MODEL)) {
                simLedManager = new SimLedManager(context);
            } else {
                ledManager = new LedManager(this.context);
            }
        }
    }

    /**
     * Changes all four LEDs together. Turning them on happens only when all four are off, so a
     * partly lit set is left unchanged.
     */
    public void isShowAllLed(boolean isShow) {
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL) && simLedManager != null) {
                if (isShow && simLedManager.isAllLedHide()) {
                    simLedManager.showBlue(true);
                    simLedManager.showYellow(true);
                    simLedManager.showGreen(true);
                    simLedManager.showRed(true);
                } else if (!isShow && simLedManager.isAllLedShow()) {
                    simLedManager.showBlue(false);
                    simLedManager.showYellow(false);
                    simLedManager.showGreen(false);
                    simLedManager.showRed(false);
                }
            } else if (ledManager != null) {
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
     * The model check is repeated on every call, so it picks the same manager that initLeds
     * created.
     */
    public void showBlue(boolean isShow) {
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                simLedManager.showBlue(isShow);
            } else {
                ledManager.showBlue(isShow);
            }
        }
    }

    public void showRed(boolean isShow) {
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                simLedManager.showRed(isShow);
            } else {
                ledManager.showRed(isShow);
            }
        }
    }

    public void showYellow(boolean isShow) {
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                simLedManager.showYellow(isShow);
            } else {
                ledManager.showYellow(isShow);
            }
        }
    }

    public void showGreen(boolean isShow) {
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                simLedManager.showGreen(isShow);
            } else {
                ledManager.showGreen(isShow);
            }
        }
    }

    /**
     * On supported devices the manager's answer is returned; the false at the end covers devices
     * without LEDs.
     */
    protected boolean isBlueLedShow() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = simLedManager.isBlueLedShow();
            } else {
                isShow = ledManager.isBlueLedShow();
            }
            return isShow;
        }
        return false;
    }

    protected boolean isRedLedShow() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = simLedManager.isRedLedShow();
            } else {
                isShow = ledManager.isRedLedShow();
            }
            return isShow;
        }
        return false;
    }

    protected boolean isYellowLedShow() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = simLedManager.isYellowLedShow();
            } else {
                isShow = ledManager.isYellowLedShow();
            }
            return isShow;
        }
        return false;
    }

    protected boolean isGreenLedShow() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = simLedManager.isGreenLedShow();
            } else {
                isShow = ledManager.isGreenLedShow();
            }
            return isShow;
        }
        return false;
    }

    /**
     * True when the chosen manager reports all four LEDs off; false on devices without LED
     * support.
     */
    protected boolean isAllLedHide() {
        boolean isShow = false;
        if (DeviceModelUtils.isLedSupportedDevice()) {
            if ("D50".equals(Build.MODEL)) {
                isShow = simLedManager.isAllLedHide();
            } else {
                isShow = ledManager.isAllLedHide();
            }
            return isShow;
        }
        return false;
    }
}
