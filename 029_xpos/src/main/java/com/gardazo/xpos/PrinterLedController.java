package com.gardazo.xpos;

import android.content.Context;

import com.xcheng.ledmanager.LedManager;

/**
 * The model is matched on android.os.Build.MODEL. On any device other than D20 or D50, every call
 * does nothing and every check returns false.
 */
public class PrinterLedController {
	private LedManager ledManager;
	private Context context;
	
	private D50LedPanel d50Panel;
	
	private static PrinterLedController instance;

	/**
	 * The context is kept by the singleton for its whole lifetime.
	 */
	private PrinterLedController(Context mcontext){
		context = mcontext;
	}

	/**
	 * Get an instance of PrinterLedController.
	 */
	public static PrinterLedController getInstance(Context mcontext) {
		if(instance ==null){
			instance = new PrinterLedController(mcontext);
		}
		return instance;
	}
	
	/**
	 * Initialization of led class
	 */
	protected void initSound(){
		PrinterLog.info("init d20 sound");
		if("D20".equals(android.os.Build.MODEL)){
			ledManager = new LedManager(context);
		}else if("D50".equals(android.os.Build.MODEL)){
			d50Panel = new D50LedPanel(context);
		}
	}
	/**
	 * turn on or off all led
	 * @param isShow true : turn on all led    false: turn off all led
	 */
	protected void isShowAllLed(boolean isShow){
		if ("D20".equals(android.os.Build.MODEL) && ledManager != null) {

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

		}else if ("D50".equals(android.os.Build.MODEL) && d50Panel != null) {
			if(isShow && d50Panel.isAllLedHidden()){
				d50Panel.showBlue(true);
				d50Panel.showYellow(true);
				d50Panel.showGreen(true);
				d50Panel.showRed(true);
			}else if(!isShow && d50Panel.isAllLedShown()){
				d50Panel.showBlue(false);
				d50Panel.showYellow(false);
				d50Panel.showGreen(false);
				d50Panel.showRed(false);
			}
		}
	}

	/**
	 * turn on or off blue led
	 * @param isShow  true : turn on blue led    false: turn off blue led
	 */
	protected void showBlueLed(boolean isShow){
		if ("D20".equals(android.os.Build.MODEL)) {
			ledManager.showBlue(isShow);
		}else if ("D50".equals(android.os.Build.MODEL)) {
			d50Panel.showBlue(isShow);
		}
	}

	/**
	 * turn on or off red led
	 * @param isShow  true : turn on red   false:turn off red
	 */
	protected void showRedLed(boolean isShow){
		if ("D20".equals(android.os.Build.MODEL)) {
			ledManager.showRed(isShow);
		}else if ("D50".equals(android.os.Build.MODEL)) {
			d50Panel.showRed(isShow);
		}
	}

	/**
	 * turn on or off yellow led
	 * @param isShow true : turn on yellow   false:turn off yellow
	 */
	protected void showYellowLed(boolean isShow){
		if ("D20".equals(android.os.Build.MODEL)) {
			ledManager.showYellow(isShow);
		}else if ("D50".equals(android.os.Build.MODEL)) {
			d50Panel.showYellow(isShow);
		}
	}

	/**
	 * turn on or off green led
	 * @param isShow true : turn on green   false:turn off green
	 */
	protected void showGreenLed(boolean isShow){
		if ("D20".equals(android.os.Build.MODEL)) {
			ledManager.showGreen(isShow);
		}else if ("D50".equals(android.os.Build.MODEL)) {
			d50Panel.showGreen(isShow);
		}
	}

	/***
	 * Check the blue led on or off
	 * @return true：is turn on    false：is turn off
	 */
	protected boolean isBlueLedOn(){
		boolean isShow=false;
		if ("D20".equals(android.os.Build.MODEL)) {
			isShow = ledManager.isBlueLedShow();
		}else if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Panel.isBlueLedShown();
		}
		return isShow;
	}

	/***
	 * Check the blue led on or off
	 * @return true：is turn on    false：is turn off
	 */
	protected boolean isBlueLedLit(){
		boolean isShow=false;
		if ("D20".equals(android.os.Build.MODEL)) {
			isShow = ledManager.isBlueLedShow();
		}else if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Panel.isBlueLedShown();
		}
		return isShow;
	}
	/**
	 * Check the blue led on or off
	 * @return  true：is turn on   false：is turn off
	 */
	protected boolean isBlueLedVisible(){
		boolean isShow=false;
		if ("D20".equals(android.os.Build.MODEL)) {
			isShow = ledManager.isBlueLedShow();
		}else if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Panel.isBlueLedShown();
		}
		return isShow;
	}
	/**
	 * Check the blue led on or off
	 * @return  true：is turn on   false：is turn off
	 */
	protected boolean isBlueLedActive(){
		boolean isShow=false;
		if ("D20".equals(android.os.Build.MODEL)) {
			isShow = ledManager.isBlueLedShow();
		}else if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Panel.isBlueLedShown();
		}
		return isShow;
	}
	/**
	 * Check the LED status
	 * @return
	 *  true：all leds are off            false：at least one led is on
	 */
	protected boolean isAllLedHidden(){
		boolean isShow=false;
		if ("D20".equals(android.os.Build.MODEL)) {
			isShow = ledManager.isAllLedHide();
		}else if ("D50".equals(android.os.Build.MODEL)) {
			isShow = d50Panel.isAllLedHidden();
		}
		return isShow;
	}

}
