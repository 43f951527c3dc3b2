/*
 * Keeps process-wide static state for the audio link: brand and model read at class load, a
 * context and SDK version set by init, and result fields filled through setters. getDecodeParams
 * turns brand and model into a decode table, which carries a parameter row, a play-buffer
 * multiplier, two thresholds and the audioControl flag. When the open check is on and a network is
 * connected, getDecodeParams also copies the result fields into a DeviceInfo. adjustVolume uses
 * getVolumeFactor to map brand and model to a music-stream level. init has to run first, because
 * the volume, network and phone-info methods all need its context.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Static holder for device identity, the audio settings derived from brand and model, and result
 * fields filled by setters. All state is process-wide, so every caller shares one copy.
 */
public class AudioControl {
    /**
     * Read once at class load. Brand and model drive both the volume factor and the decode
     * parameter choice below.
     */
    private static String model = Build.MODEL;
    private static String brand = Build.BRAND;
    /**
     * Static, so the context passed to init stays held for the life of the process and is replaced
     * only by a later init.
     */
    private static Context context = null;
    /**
     * Empty means no override. A non-empty value must parse as an integer in tenths, or
     * getVolumeFactor throws NumberFormatException.
     */
    private static String volumeOverride = "";

    /**
     * These result fields start as empty strings or false and are read only by getDecodeParams
     * when it fills a DeviceInfo. sdkVersion comes from init, and jniVersion is written by
     * getDecodeParams itself.
     */
    private static String communicationMode = "";
    private static String sdkVersion = "";
    private static String jniVersion = "";
    private static String crResult = "";
    private static String iccResult = "";
    private static String extraInfo = "";
    private static String posIdResult = "";
    private static boolean dlResult = false;
    private static String tradingHours = "";
    /**
     * Off by default. While it is off, isNetworkConnected returns false and getDecodeParams skips
     * the DeviceInfo step entirely.
     */
    private static boolean openCheck = false;
    /**
     * Starts true. getDecodeParams clears it for one device match, and its current value is copied
     * into the decode table under the audioControl key.
     */
    private static boolean audioControl = true;

    protected static boolean isAudioControl() {
        return audioControl;
    }

    protected static void setAudioControl(boolean audioControl) {
        AudioControl.audioControl = audioControl;
    }

    protected static boolean isOpenCheck() {
        return openCheck;
    }

    protected static void setOpenCheck(boolean openCheck) {
        AudioControl.openCheck = openCheck;
    }

    protected static void setCrResult(String mCRResult) {
        crResult = mCRResult;
    }

    protected static void setIccResult(String iCCResutl) {
        iccResult = iCCResutl;
    }

    protected static void setPosIdResult(String getPosIdResult) {
        posIdResult = getPosIdResult;
    }

    protected static void setDlResult(boolean dLResult) {
        dlResult = dLResult;
    }

    protected static void setTradingHours(String tradingHours) {
        AudioControl.tradingHours = tradingHours;
    }


    protected static void setCommunicationMode(String communicationMode) {
        AudioControl.communicationMode = communicationMode;
    }

    // audio decode parameter sets, selected by audio_decode_config_index
    private static byte[][] decodeParams = {
            {0x09, 0x01, 0x12, 0x01, 0x00, 0x7F, 0x20, 0x02, 0x09, 0x10},
            {0x09, 0x01, 0x12, 0x01, 0x00, 0x03, 0x03, 0x02, 0x09, 0x10},
            {0x09, 0x01, 0x12, 0x01, 0x01, 0x7F, 0x7F, 0x02, 0x09, 0x10},
            {0x12, 0x01, 0x24, 0x01, 0x00, 0x7F, 0x7F, 0x04, 0x12, 0x20},
    };

    protected static String getModel() {
        return model;
    }

    protected static String getBrand() {
        return brand;
    }

    /**
     * Must run before adjustVolume, isNetworkConnected or getPhoneInfo. Until then the context is
     * null and those return false or null.
     */
    protected static void init(Context mContext, String sdkVersion) {
        // Logs on every call. A second init replaces both the context and the SDK version.
        Tip.logWarning("phone brand: " + brand + ",model: " + model);
        AudioControl.context = mContext;
        AudioControl.sdkVersion = sdkVersion;
    }

    protected static Context getContext() {
        return context;
    }

    /**
     * Sets the music stream to factor tenths of its maximum. Returns false only when no context is
     * set. The stream is written only when the target differs from the current level, so a
     * matching level plays no sound.
     */
    protected static boolean adjustVolume() {
        if (context == null) return false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取系统最大音量
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取当前值
        // A non-numeric override makes this throw NumberFormatException, which propagates out of
        // adjustVolume and, through it, out of getDecodeParams.
        int factor = getVolumeFactor();
        Tip.logInfo("max volume = " + maxVolume + ",current = " + current + " ,need set volume = " + (maxVolume * factor / 10) + ",factor = " + factor);
        // Reads the level a second time. The comparison below uses this read, not current.
        int actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Integer division truncates. With max 15 and factor 9 the target is 135 / 10 = 13, and
        // factor 10 gives exactly the maximum.
        if (maxVolume * factor / 10 != actualVolume) {
            // FLAG_PLAY_SOUND asks the system to play its feedback sound as the level changes.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * factor / 10, AudioManager.FLAG_PLAY_SOUND);
        }

        return true;
    }

    /**
     * Returns a volume in tenths of the stream maximum. A set override wins over every table
     * entry. Otherwise the brand picks a value, and the model checks after the brand chain then
     * replace it whatever the brand.
     */
    private static int getVolumeFactor() {
        int vol = 9;
        // A null override falls through to the table, the same as an empty one. For example, an
        // override of "7" with a stream maximum of 15 makes adjustVolume aim for 105 / 10 = 10.
        if (!"".equals(volumeOverride) && volumeOverride != null) {
            vol = Integer.parseInt(volumeOverride);
        } else {
            // Brand tests mix upper- and lower-case folding, so each literal must be written in
            // the case its comparison folds to.
            if (brand.toUpperCase().equals("MOTO") || brand.toUpperCase().equals("MOTO_RTEU") || brand.toLowerCase().equals("motorola")) {
                vol = 4;
            } else if (brand.toLowerCase().equals("google")) {
                vol = 8;
            } else if (brand.toLowerCase().equals("samsung")) {
                // Model literals compare exactly, including case and spacing. Any model of this
                // brand that is not listed gets 9.
                if (model.equals("OMAP_SS"))
                    vol = 6;
                else if (model.equals("GT-N7000"))
                    vol = 8;
                else if (model.equals("GT-N7100"))
                    vol = 10;
                else if (model.equals("GT-S5570"))
                    vol = 10;
                else if (model.equals("SM-N9008"))
                    vol = 10;

                else if (model.equals("SM-N9109W"))
                    vol = 8;
                else
                    vol = 9;
            } else if (brand.toUpperCase().equals("ZTE")) {
                // Any model of this brand that is not listed gets 6.
                if (model.equals("ZTE U970"))
                    vol = 4;
                else if (model.equals("ZTE U930"))
                    vol = 4;
                else
                    vol = 6;
            } else if (brand.toUpperCase().equals("LENOVO")) {
                // The brand folds to upper case, but the model literals must match exactly.
                // Unlisted models get 9.
                if (model.equals("Lenovo A366t"))
                    vol = 10;
                else if (model.equals("Lenovo A66t"))
                    vol = 8;
                else
                    vol = 9;
            } else if (brand.toLowerCase().equals("coolpad")) {
                // Every model of this brand except the one listed gets 10.
                if (model.equals("Coolpad W706"))
                    vol = 8;
                else
                    vol = 10;
            } else if (brand.toLowerCase().equals("alps")) {
                vol = 8;
            } else if (brand.toLowerCase().equals("xiaomi")) {
                if (model.startsWith("MI 1S"))
                    vol = 8;
                else
                    vol = 8;
            } else if (brand.toLowerCase().equals("lge")) {
                vol = 10;
            } else if (brand.toLowerCase().equals("huawei")) {
                // Every model of this brand except the one listed gets 10.
                if (model.equals("PE-TL20"))
                    vol = 9;
                else
                    vol = 10;
            } else if (brand.toLowerCase().equals("honor")) {
                if (model.equals("Che1-CL20"))
                    vol = 8;
                else
                    vol = 10;
            } else {
                // A brand that matches none of the tests above gets the full 10, unless one of the
                // model checks below replaces it.
                vol = 10;
            }
            // These run after the brand chain, so a match here overrides any brand result.
            if (model.equals("U9200")) {
                vol = 8;
            } else if (model.equals("LG-P970")) {
                vol = 10;
            } else if (model.equals("HUAWEI T8600")) {
                vol = 4;
            } else if (model.equals("C8500")) {
                vol = 8;
            } else if (model.equals("MT887")) {
                vol = 4;
            }
        }

        return vol;
    }

    /**
     * Returns false without querying the system when the open-check flag is off or no context is
     * set. Otherwise it returns true at the first network reporting CONNECTED, logging state and
     * type of each one checked.
     */
    protected static boolean isNetworkConnected() {
        if (!isOpenCheck()) {
            return false;
        }
        // Checked after the flag, so while the flag is off the context is never touched.
        if (AudioControl.context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) AudioControl.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // Entries are checked in order. A disconnected entry does not end the search; only
        // reaching the end of the array without a CONNECTED state gives false.
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

        if (networkInfo != null && networkInfo.length > 0) {
            for (int i = 0; i < networkInfo.length; i++) {
                Tip.logWarning(i + "===状态===" + networkInfo[i].getState());
                Tip.logWarning(i + "===类型===" + networkInfo[i].getTypeName());
                // 判断当前网络状态是否为连接状态
                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null before init. Every value goes through String.valueOf, so a null from
     * TelephonyManager is stored as the text "null" instead of being passed to Hashtable, which
     * rejects null values.
     */
    protected Hashtable<String, String> getPhoneInfo() {
        if (AudioControl.context == null) {
            return null;
        }

        Hashtable<String, String> hashtable = new Hashtable<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int callState = tm.getCallState();
        hashtable.put("callState", String.valueOf(callState));

        int dataActivity = tm.getDataActivity();
        hashtable.put("dataActivity", String.valueOf(dataActivity));

        int dataState = tm.getDataState();
        hashtable.put("dataState", String.valueOf(dataState));

        String deviceId = tm.getDeviceId();
        hashtable.put("deviceId", String.valueOf(deviceId));

        String deviceSoftwareVersion = tm.getDeviceSoftwareVersion();
        hashtable.put("deviceSoftwareVersion", String.valueOf(deviceSoftwareVersion));

        String line1Number = tm.getLine1Number();
        hashtable.put("line1Number", String.valueOf(line1Number));

        // A null or empty neighbor list leaves the entry as an empty string. Otherwise each cell
        // adds cid, lac, network type, psc and rssi, separated by commas and ended by a semicolon,
        // so two cells give two semicolon-terminated groups.
        List<NeighboringCellInfo> infos = tm.getNeighboringCellInfo();
        String temp = "";
        if (infos != null) {
            for (NeighboringCellInfo info : infos) {
                int cid = info.getCid();
                int lac = info.getLac();
                int networkType = info.getNetworkType();
                int psc = info.getPsc();
                int rssi = info.getRssi();
                temp += cid + "," + lac + "," + networkType + "," + psc + "," + rssi + ";";
            }
        }
        // Stored without String.valueOf, because temp starts as an empty string and is never null.
        hashtable.put("neighboringCellInfo", temp);

        String networkCountryIso = tm.getNetworkCountryIso();
        hashtable.put("networkCountryIso", String.valueOf(networkCountryIso));

        String networkOperator = tm.getNetworkOperator();
        hashtable.put("networkOperator", String.valueOf(networkOperator));

        String networkOperatorName = tm.getNetworkOperatorName();
        hashtable.put("networkOperatorName", String.valueOf(networkOperatorName));

        // The key is spelled networkTyp, without the final letter, and readers must use that exact
        // spelling.
        int networkTyp = tm.getNetworkType();
        hashtable.put("networkTyp", String.valueOf(networkTyp));

        int phoneType = tm.getPhoneType();
        hashtable.put("phoneType", String.valueOf(phoneType));

        String simCountryIso = tm.getSimCountryIso();
        hashtable.put("simCountryIso", String.valueOf(simCountryIso));

        String simOperator = tm.getSimOperator();
        hashtable.put("simOperator", String.valueOf(simOperator));

        String simOperatorName = tm.getSimOperatorName();
        hashtable.put("simOperatorName", String.valueOf(simOperatorName));

        String simSerialNumber = tm.getSimSerialNumber();
        hashtable.put("simSerialNumber", String.valueOf(simSerialNumber));

        int simState = tm.getSimState();
        hashtable.put("simState", String.valueOf(simState));

        String subscriberId = tm.getSubscriberId();
        hashtable.put("subscriberId", String.valueOf(subscriberId));

        String voiceMailAlphaTag = tm.getVoiceMailAlphaTag();
        hashtable.put("voiceMailAlphaTag", String.valueOf(voiceMailAlphaTag));

        String voiceMailNumber = tm.getVoiceMailNumber();
        hashtable.put("voiceMailNumber", String.valueOf(voiceMailNumber));

        // Booleans are stored as the text "true" or "false".
        boolean hasIccCard = tm.hasIccCard();
        hashtable.put("hasIccCard", String.valueOf(hasIccCard));

        boolean isNetworkRoaming = tm.isNetworkRoaming();
        hashtable.put("isNetworkRoaming", String.valueOf(isNetworkRoaming));

        return hashtable;
    }

    /**
     * Picks a row of decodeParams plus decode thresholds by brand and model, and the first
     * matching branch wins. The returned keys are audio_decode_config_index, PLAY_BUF_SIZE_COO,
     * positive, negatvie, audioControl and paras, spelled exactly as here.
     */
    protected static Hashtable<String, Object> getDecodeParams() {
        // These defaults hold for any device that no branch below matches: row 0, buffer
        // multiplier 2, and thresholds 200 and 50.
        int audio_decode_config_index = 0;
        int PLAY_BUF_SIZE_COO = 2;
        int positive = 200;//正半周解码阈值，默认200
        int negatvie = 50;//负半周解码阈值，默认50
        // If a comparison throws, for example on a null brand or model, whatever values were
        // already set are kept and the method carries on after the catch.
        try {
            // Some branches fold case and others compare exactly, as with "Honor" and "Xiaomi", so
            // literal case decides whether a device matches.
            if (brand.toLowerCase().equals("alps") && model.toUpperCase().equals("QDB_E11")) {
                audio_decode_config_index = 1;
                positive = 1600;
                negatvie = 20;
            } else if (brand.toLowerCase().equals("samsung") && model.equals("SM-N9109W")) {
                positive = 500;
                negatvie = 8;
            } else if ((brand.toLowerCase().equals("htc") && model.startsWith("HTC 802t")) ||
                    (brand.toLowerCase().equals("huawei") && model.startsWith("HUAWEI P7")) ||
                    (brand.toLowerCase().equals("huawei") && model.startsWith("PE-TL"))) {
                positive = 200;
                negatvie = 20;
            } else if (brand.toUpperCase().equals("UOOGOU") && model.toUpperCase().equals("UOOGOU")) {
                PLAY_BUF_SIZE_COO = 1;
                positive = 200;
                negatvie = 8;
            } else if ((brand.equals("Honor") && model.equals("Che1-CL20")) ||
                    (brand.equals("Huawei") && model.equals("C8817D"))) {
                audio_decode_config_index = 3;
                positive = 200;
                negatvie = 50;
            } else if ((brand.equals("samsung") && model.equals("SM-G5308W")) ||
                    (brand.equals("samsung") && model.startsWith("SM-A5"))) {
                audio_decode_config_index = 3;
                positive = 200;
                negatvie = 50;
            } else if (brand.equals("Xiaomi") && model.startsWith("201")) {
                audio_decode_config_index = 3;
                positive = 200;
                negatvie = 50;
            } else if (brand.equals("docomo") && model.startsWith("SO-03F")) {
                Tip.logInfo("sony*****");
                // Clears the shared audioControl flag. It is reported below and stays cleared for
                // later calls in this process.
                setAudioControl(false);
                audio_decode_config_index = 3;
                PLAY_BUF_SIZE_COO = 1;
                positive = 200;
                negatvie = 50;
            } else if (brand.equals("samsung") && model.toUpperCase().equals("SM-N9008")) {
                positive = 500;
                negatvie = 8;
                PLAY_BUF_SIZE_COO = 1;
            } else {
                positive = 200;
                negatvie = 50;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs only with the open check on and a connected network. The timestamp is 14 digits of
        // local time.
        if (isOpenCheck() && isNetworkConnected()) {
            // Writes the kernel's version into the shared jniVersion field, where it stays for
            // later calls.
            jniVersion = String.valueOf(A01Kernel.getInstance().java_get_jni_version());
            // Copies every shared result field into a new DeviceInfo, with the date taken from the
            // current time and extraInfo passed as the terminal number.
            DeviceInfo itemBean = new DeviceInfo();
            itemBean.setBrand(brand);
            itemBean.setModel(model);
            itemBean.setCommunicationMode(communicationMode);
            itemBean.setAudioVersion(jniVersion);
            itemBean.setSdkVersion(sdkVersion);
            String mDate = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            itemBean.setDate(mDate);
            itemBean.setDlResult(dlResult);
            itemBean.setTerminalNo(extraInfo);
            itemBean.setPosIdResult(posIdResult);
            itemBean.setIccResult(iccResult);
            itemBean.setMcrResult(crResult);
            itemBean.setTradingHours(tradingHours);
            String user = (brand.trim() + "_" + model.trim()).toUpperCase().replace(" ", "_");
        }
        // Volume changes here only when an override is set. Without one, this method leaves the
        // stream volume untouched.
        if (volumeOverride != null && !"".equals(volumeOverride)) {
            adjustVolume();
        }
        // The index is only ever 0, 1 or 3 here, all within the four rows.
        byte[] para = decodeParams[audio_decode_config_index];
        Hashtable<String, Object> hashtable = new Hashtable<>();
        // Values are boxed as three Integers, one Boolean and a byte array. AudioVpos.applyConfig
        // unboxes them by these same keys, so renaming a key breaks that reader.
        hashtable.put("audio_decode_config_index", audio_decode_config_index);
        hashtable.put("PLAY_BUF_SIZE_COO", PLAY_BUF_SIZE_COO);
        hashtable.put("positive", positive);
        hashtable.put("negatvie", negatvie);
        hashtable.put("audioControl", isAudioControl());
        // The row itself is stored, not a copy, so writing into paras changes decodeParams for
        // every later call.
        hashtable.put("paras", para);
        return hashtable;
    }
}
