/*
 * Gives the rest of the package one LED interface over two back ends: on devices whose Build.MODEL
 * is "D50" it uses BroadcastLedManager, elsewhere the library LedManager. initLed must run before
 * the other methods, since it is the only place either back end is created; each later call checks
 * the model again and forwards to whichever one exists. One shared instance holds the context and
 * the chosen back end.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.xcheng.ledmanager.LedManager;

public class LedController {
	private Context context;
	private LedManager ledManager;
	private BroadcastLedManager d50Led;
	private static LedController instance;

	private LedController(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static LedController getInstance(Context context){
		if (instance == null){
			instance = new LedController(context);
		}
		return instance;
	}

	// 初始化LED
	protected void initLed() {
		PosLog.logInfo("init d20 sound");
		if ("D50".equals(android.os.Build.MODEL)) {
			d50Led = new BroadcastLedManager(context);
		} else {
			ledManager = new LedManager(context);
		}

	}

	/**
	 * Acts only when every LED is in the opposite state: asking to show with all four off turns
	 * them all on, but with just red on nothing changes, because neither the all-hidden nor the
	 * all-shown check passes. Unlike the single-colour methods it also checks for null, so it does
	 * nothing before initLed.
	 */
	protected void isShowAllLed(boolean isShow) {
		if ("D50".equals(android.os.Build.MODEL) && d50Led != null) {
			if (isShow && d50Led.isAllOff()) {
				d50Led.setBlue(true);
				d50Led.setYellow(true);
				d50Led.setGreen(true);
				d50Led.setRed(true);
			} else if (!isShow && d50Led.isAllOn()) {
				d50Led.setBlue(false);
				d50Led.setYellow(false);
				d50Led.setGreen(false);
				d50Led.setRed(false);
			}
		} else if (ledManager != null) {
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
		}
	}

	protected void setBlue(boolean isShow) {
		if ("D50".equals(android.os.Build.MODEL)) {
			d50Led.setBlue(isShow);
		} else {
			ledManager.showBlue(isShow);
		}
	}

	protected void setRed(boolean isShow) {
		if ("D50".equals(android.os.Build.MODEL)) {
			d50Led.setRed(isShow);
		} else {
			ledManager.showRed(isShow);
		}

	}

	protected void setYellow(boolean isShow) {
		if ("D50".equals(android.os.Build.MODEL)) {
			d50Led.setYellow(isShow);
		} else {
			ledManager.showYellow(isShow);
		}
	}

	protected void setGreen(boolean isShow) {
		if ("D50".equals(android.os.Build.MODEL)) {
			d50Led.setGreen(isShow);
		} else {
			ledManager.showGreen(isShow);
		}
	}

	protected boolean isBlueShow() {
		boolean isShow = false;
		if ("D50".equals(android.os.Build.MODEL)) {
			// On D50 this returns the flag recorded by the last setBlue call, not a state read
			// back from the device.
			isShow = d50Led.isBlueOn();
		} else {
			isShow = ledManager.isBlueLedShow();
		}
		return isShow;
	}

	protected boolean isRedShow() {
		boolean isShow = false;
		if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Led.isRedOn();
		} else {
			isShow = ledManager.isRedLedShow();
		}
		return isShow;
	}

	protected boolean isYellowShow() {
		boolean isShow = false;
		if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Led.isYellowOn();
		} else {
			isShow = ledManager.isYellowLedShow();
		}
		return isShow;
	}

	protected boolean isGreenShow() {
		boolean isShow = false;
		if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Led.isGreenOn();
		} else {
			isShow = ledManager.isGreenLedShow();
		}
		return isShow;
	}

	protected boolean isAllHidden() {
		boolean isShow = false;
		if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Led.isAllOff();
		} else {
			isShow = ledManager.isAllLedHide();
		}
		return isShow;
	}
}
