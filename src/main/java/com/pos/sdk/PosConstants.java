/*
 * Holds shared constants for the POS SDK: service and permission names, broadcast actions with
 * their extra keys, print-mode and PIN-mode codes, and tamper flags. Debug switches and feature
 * flags are read once from Android system properties in the static initializer when the class
 * loads. Changing those properties at runtime has no effect until the process restarts.
 */
package com.pos.sdk;

import android.annotation.SuppressLint;
import android.os.SystemProperties;

/**
 *POS SDK 基础常量定义
 *
 */
public class PosConstants {

    /**
     * These blank finals must be assigned exactly once, which the static block below does.
     */
    private static final int DEBUG_LEVEL;
    public static final boolean DEBUG;
    public static final boolean DEBUG_CRITICAL;

    /**
     * The format takes the default locale, hence the suppression; with the current BuildConfig it
     * yields "2.3.13.20241227".
     */
    @SuppressLint("DefaultLocale")
    public static final String SDK_VERSION = String.format("%s.%d", BuildConfig.SDK_VERSION_NAME,
            BuildConfig.SDK_VERSION_CODE);

    /* Android manifest services*/
    public static final String SERVICE_MANAGER = "com.pos.service.servicemanager";
    /**
     * Service names under the "com.pos.service." prefix.
     */
    public static final String ACCESSORY_SERVICE = "com.pos.service.accessory";
    public static final String SPUPDATE_SERVICE = "com.pos.service.spupdate";
    public static final String EMVCORE_SERVICE = "com.pos.service.emvcore";
    public static final String KEYPAD_SERVICE = "com.pos.service.keypad";
    public static final String PRINTER_SERVICE = "com.pos.service.printer";
    public static final String SECURITY_SERVICE = "com.pos.service.security";
    public static final String CARDREADER_SERVICE = "com.pos.service.cardreader";
    public static final String BT_DOCK_SERVICE = "com.pos.service.btchannel";

    /* Android manifest permissions*/
    public static final String PERMISSION_ACCESSORY_DATETIME = "com.pos.permission.ACCESSORY_DATETIME";
    /**
     * Permission names under the "com.pos.permission." prefix; the last two fall under the
     * ACCESSORY group despite their constant names.
     */
    public static final String PERMISSION_ACCESSORY_LED = "com.pos.permission.ACCESSORY_LED";
    public static final String PERMISSION_ACCESSORY_BEEP = "com.pos.permission.ACCESSORY_BEEP";
    public static final String PERMISSION_ACCESSORY_RFREGISTER = "com.pos.permission.ACCESSORY_RFREGISTER";
    public static final String PERMISSION_CARD_READER_ICC = "com.pos.permission.CARD_READER_ICC";
    public static final String PERMISSION_CARD_READER_PICC = "com.pos.permission.CARD_READER_PICC";
    public static final String PERMISSION_CARD_READER_MAG = "com.pos.permission.CARD_READER_MAG";
    public static final String PERMISSION_COMMUNICATION = "com.pos.permission.COMMUNICATION";
    public static final String PERMISSION_EMVCORE = "com.pos.permission.EMVCORE";
    public static final String PERMISSION_PRINTER = "com.pos.permission.PRINTER";
    public static final String PERMISSION_SECURITY = "com.pos.permission.SECURITY";
    public static final String PERMISSION_SCANNER_LED = "com.pos.permission.ACCESSORY_SCANNER_LED";
    public static final String PERMISSION_CASHBOX = "com.pos.permission.ACCESSORY_CASHBOX";

    /* Actions*/
    public static final String ACTION_PRINTER_STATE_CHANGED = "com.pos.action.PRINTER_STATE_CHANGED";
    /**
     * Keys for the extras sent with ACTION_PRINTER_STATE_CHANGED.
     */
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_INDEX = "index";

    public static final String ACTION_PRINTER_PRINT_EMPTY_LINES = "com.pos.action.PRINTER_PRINT_EMPTY_LINES";
    /**
     * Key for the count of empty lines sent with ACTION_PRINTER_PRINT_EMPTY_LINES.
     */
    public static final String EXTRA_EMPTY_LINE_CNT = "empty_line_cnt";

    public static final String ACTION_RECONNECT_POS_SERVICE = "com.pos.action.RECONNECT_POS_SERVICE";
    public static final String ACTION_NO_PAPER_POS_SERVICE = "com.pos.action.NO_PAPER_POS_SERVICE";

    public static final String ACTION_HW_SENSOR_TRIGGERED = "com.pos.action.HW_SENSOR_TRIGGERED";
    /**
     * Keys for the extras sent with ACTION_HW_SENSOR_TRIGGERED.
     */
    public static final String EXTRA_SENSOR_VALUE = "sensor_value";
    public static final String EXTRA_TRIGGER_TIME = "trigger_time";

    /* properties for feature checking*/
    public static final boolean FEAUTURE_SUPPORT_MULTI_LISTENERS;
    /**
     * Each flag is false when its read-only property is absent, so a device that declares nothing
     * gets none of these features.
     */
    public static final boolean FEAUTURE_SUPPORT_DETECT_CARD_KEY_INPUT;
    public static final boolean FEAUTURE_SUPPORT_PRINT_PARAM_BY_BATTERY_LEVEL;
    public static final boolean FEAUTURE_SUPPORT_PRINT_STEP_BY_KEYEVENT;

    static {
        // Defaults to 2 when the property is unset, which turns both DEBUG and DEBUG_CRITICAL on.
        int debugLevel = SystemProperties.getInt("persist.sys.pos.debug_level", 2);

        DEBUG_LEVEL = debugLevel;
        // Level 1 sets DEBUG but leaves DEBUG_CRITICAL to ro.debuggable; level 0 on a build where
        // ro.debuggable is not 1 turns both off.
        DEBUG = debugLevel > 0 ? true : SystemProperties.getInt("ro.debuggable", 0) == 1;
        DEBUG_CRITICAL = debugLevel > 1 ? true : SystemProperties.getInt("ro.debuggable", 0) == 1;

        FEAUTURE_SUPPORT_MULTI_LISTENERS = SystemProperties.getBoolean("ro.pos.spt_multi_listeners", false);
        FEAUTURE_SUPPORT_DETECT_CARD_KEY_INPUT = SystemProperties.getBoolean("ro.pos.spt_dectcard_keyinput", false);
        FEAUTURE_SUPPORT_PRINT_PARAM_BY_BATTERY_LEVEL = SystemProperties.getBoolean("ro.pos.spt_print_by_bat_level", false);
        FEAUTURE_SUPPORT_PRINT_STEP_BY_KEYEVENT = SystemProperties.getBoolean("ro.pos.spt_print_step_by_key", false);
    }

    public static final String ACTION_SP_STATE_CHANGED = "com.pos.action.SP_STATE_CHANGED";
    /**
     * Values for the state of ACTION_SP_STATE_CHANGED.
     */
    public static final int POS_SP_STATE_OFF = 0;
    public static final int POS_SP_STATE_ON = 1;

    /**
     *打印机模式属性、打印类型:普通打印机 或 标签打印机
     *
     */
    public static final String PRINT_TYPE_PROP = "sys.pos.print.type";
    /**
     * The int and string pairs give the same two modes; the strings match the value read from
     * PRINT_TYPE_PROP, and the ints can be compared as numbers.
     */
    public static final int NORMAL_PRINT = 0;
    public static final int LABEL_PRINT = 1;

    public static final String PRINT_TYPE_NORMAL = "0";
    public static final String PRINT_TYPE_LABEL = "1";

    /**
     * Codes for entering or leaving PIN entry mode.
     */
    public static final int ENTER_PIN_MODE = 1;
    public static final int EXIT_PIN_MODE = 2;

    /**
     *设备防拆状态定义
     *
     */
    public static final int TAMPER_FLAG_BIT_EXT1 = 1;
    /**
     * The values run 1 through 8 and are not separate bits (3 equals 1|2), so compare each flag as
     * a whole number instead of OR-ing flags together.
     */
    public static final int TAMPER_FLAG_BIT_EXT2 = 2;
    public static final int TAMPER_FLAG_BIT_EXT3 = 3;
    public static final int TAMPER_FLAG_BIT_EXT4 = 4;
    public static final int TAMPER_FLAG_BIT_EXT5 = 5;
    public static final int TAMPER_FLAG_BIT_EXT6 = 6;
    public static final int TAMPER_FLAG_BIT_EXT7 = 7;
    public static final int TAMPER_FLAG_BIT_EXT8 = 8;
}
