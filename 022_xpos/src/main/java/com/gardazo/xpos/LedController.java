/*
 * Drives the terminal's blue, yellow, green and red LEDs through one shared instance, picking the
 * backend from Build.MODEL. D20 and FP9810 use a LedManager object, and D50 uses a
 * SimLedController that sends broadcasts. initLeds must run first, because every other method
 * works through the backend field it creates. On any other model the setters do nothing and the
 * queries return false.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.os.Build;

import com.xcheng.ledmanager.LedManager;

public class LedController {
    /**
     * Created on the first getInstance call. Only the context from that first call is kept, and
     * contexts passed later are ignored.
     */
    private static LedController instance = null;
    private Context context;
    /**
     * initLeds sets at most one of these two backends, chosen by model, and the other stays null.
     */
    private LedManager ledManager;
    private SimLedController simController;

    private LedController(Context mcontext) {
        context = mcontext;
    }

    public static LedController getInstance(Context mcontext) {
        if (instance == null) {
            instance = new LedController(mcontext);
        }
        return instance;
    }

    protected void initLeds() {

            DebugLog.info("init d20 sound");

            // Models are compared as exact, case-sensitive strings, so a model string that differs
            // in any character gets no backend.
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                ledManager = new LedManager(context);
            } else if ("D50".equals(Build.MODEL)) {
                simController = new SimLedController(context);
            }

    }

    /**
     * Switches all four LEDs only when they are all in the opposite state. For example, isShow
     * true with only blue lit finds isAllLedHide false and changes nothing. The null checks make
     * this a no-op before initLeds.
     */
    protected void isShowAllLed(boolean isShow) {
            if (("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) && ledManager != null) {
                if (isShow && ledManager.isAllLedHide()) {
                    ledManager.showBlue(true);
                    ledManager.showYellow(true);
                    ledManager.showGreen(true);
                    ledManager.showRed(true);
                } else if (!isShow && ledManager.isAllLedShow()) {
                    ledManager.showBlue(false);
                    ledManager.showYellow(false);
                    ledManager.showGreen(false);
                    ledManager.showRed(false);
                }
            } else if ("D50".equals(Build.MODEL) && simController != null) {
                // For D50 this tests SimLedController's cached flags, which hold the last
                // requested values rather than a reading from the hardware.
                if (isShow && simController.isAllOff()) {
                    simController.setBlue(true);
                    simController.setYellow(true);
                    simController.setGreen(true);
                    simController.setRed(true);
                } else if (!isShow && simController.isAllOn()) {
                    simController.setBlue(false);
                    simController.setYellow(false);
                    simController.setGreen(false);
                    simController.setRed(false);
                }
            }
    }

    /**
     * Unlike isShowAllLed, the per-colour setters and queries do not check the backend for null.
     * On D20, FP9810 and D50 they need initLeds to have run first.
     */
    protected void setBlue(boolean isShow) {
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                ledManager.showBlue(isShow);
            } else if ("D50".equals(Build.MODEL)) {
                simController.setBlue(isShow);
            }
    }

    protected void setRed(boolean isShow) {
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                ledManager.showRed(isShow);
            } else if ("D50".equals(Build.MODEL)) {
                simController.setRed(isShow);
            }
    }

    protected void setYellow(boolean isShow) {
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                ledManager.showYellow(isShow);
            } else if ("D50".equals(Build.MODEL)) {
                simController.setYellow(isShow);
            }
    }

    protected void setGreen(boolean isShow) {
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                ledManager.showGreen(isShow);
            } else if ("D50".equals(Build.MODEL)) {
                simController.setGreen(isShow);
            }
    }

    /**
     * Starts at false, so models without a backend report the LED as off.
     */
    protected boolean isBlueShow() {
        boolean isShow = false;
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                isShow = ledManager.isBlueLedShow();
            } else if ("D50".equals(Build.MODEL)) {
                isShow = simController.isBlueOn();
            }
        return isShow;
    }

    protected boolean isRedShow() {
        boolean isShow = false;
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                isShow = ledManager.isRedLedShow();
            } else if ("D50".equals(Build.MODEL)) {
                isShow = simController.isRedOn();
            }
        return isShow;

    }

    protected boolean isYellowShow() {
        boolean isShow = false;
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                isShow = ledManager.isYellowLedShow();
            } else if ("D50".equals(Build.MODEL)) {
                isShow = simController.isYellowOn();
            }
        return isShow;

    }


    protected boolean isGreenShow() {
        boolean isShow = false;
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                isShow = ledManager.isGreenLedShow();
            } else if ("D50".equals(Build.MODEL)) {
                isShow = simController.isGreenOn();
            }
        return isShow;
    }

    /**
     * Returns false on models without a backend, even though nothing was lit by this class.
     */
    protected boolean isAllHide() {
        boolean isShow = false;
            if ("D20".equals(Build.MODEL) || "FP9810".equals(Build.MODEL)) {
                isShow = ledManager.isAllLedHide();
            } else if ("D50".equals(Build.MODEL)) {
                isShow = simController.isAllOff();
            }
        return isShow;
    }

}
