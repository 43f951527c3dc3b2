/*
 * Keeps process-wide static state about the handset and uses it to tune audio. Brand and model
 * come from Build, a Context and SDK version come from init, and result strings and flags come
 * from the setters. getAudioConfig matches brand and model to choose decode parameters. When
 * openCheck is on and a network is up, it also fills a DeviceInfo snapshot from the stored fields.
 * It adjusts media volume only when volumeSetting is non-empty and returns its choices in a
 * Hashtable. Call init first: adjustMediaVolume, isNetworkConnected and getTelephonyInfo return
 * false or null while context is still null.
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
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Suppresses warnings for the deprecated NeighboringCellInfo and getAllNetworkInfo calls below.
 */
@SuppressWarnings("deprecation")
public class PhoneInfo {
    /**
     * Read once when the class loads; every brand and model comparison in this class uses these
     * two copies.
     */
    private static String model = Build.MODEL;
    private static String brand = Build.BRAND;
    /**
     * Stays null until init runs; each method that needs a system service checks it and bails out
     * first.
     */
    private static Context context = null;

    /**
     * An empty value makes getVolumeFactor use its per-device table; any other value is passed to
     * Integer.parseInt as the factor in tenths.
     */
    private static String volumeSetting = "";
    private static String communicationMode = "";
    private static String sdkVersion = "";
    private static String jniVersion = "";
    /**
     * These result fields, plus communicationMode and tradingHours, are only copied into the
     * DeviceInfo built in getAudioConfig.
     */
    private static String mcrResult = "";
    private static String iccResult = "";
    /**
     * Passed to DeviceInfo as the terminal number.
     */
    private static String extraInfo = "";
    private static String posIdResult = "";
    private static boolean dlResult = false;
    private static String tradingHours = "";
    /**
     * When false, isNetworkConnected returns false at once, and getAudioConfig skips building
     * DeviceInfo.
     */
    private static boolean openCheck = false;
    /**
     * Starts true and is cleared only by the docomo SO-03F branch of getAudioConfig; nothing there
     * sets it back, so the false value persists for later calls.
     */
    private static boolean audioControl = true;

    // Audio decode parameter sets, selected by audio_decode_config_index
    private static byte[][] paraTable = {
            //0x00
            new byte[]{0x09, 0x1,0x12,0x01, 0x00, 0x7F,0x20,0x02,0x09,0x10},
            //0x01
            new byte[]{0x09, 0x1,0x12,0x01, 0x00, 0x03,0x03,0x02,0x09,0x10},
            //0x02
            new byte[]{0x09, 0x1,0x12,0x01, 0x01, 0x7F,0x7F,0x02,0x09,0x10},
            //0x03
            new byte[]{0x12, 0x1,0x24,0x01, 0x00, 0x7F,0x7F,0x04,0x12,0x20},
    };

    protected static boolean getAudioControl()
    {
        return audioControl;
    }

    protected static void setAudioControl(boolean audiocontrol)
    {
        audioControl = audiocontrol;
    }

    protected static boolean getOpenCheck(){
        return openCheck;
    }

    protected static void setOpenCheck(boolean check){
        openCheck = check;
    }

    protected static void setMcrResult(String MCRResult){
        mcrResult = MCRResult;
    }

    protected static void setIccResult(String ICCResutl){
        iccResult = ICCResutl;
    }

    protected static void setPosIdResult(String getPosIdResult){
        posIdResult = getPosIdResult;
    }

    protected static void setDlResult(boolean DLResult){
        dlResult = DLResult;
    }

    protected static void setTradingHours(String tradingHours){
        PhoneInfo.tradingHours = tradingHours;
    }

    protected static void setCommunicationMode(String mode){
        communicationMode = mode;
    }

    protected static String getModel() {
        return model;
    }

    protected static String getBrand() {
        return brand;
    }

    /**
     * Must run before the service-based methods; it stores the context and SDK version and logs
     * brand and model.
     */
    protected static void init(Context mContext, String sdk) {
        AppLog.info("phone brand: " + brand + ",model: " + model);
        context = mContext;
        sdkVersion = sdk;
    }

    protected static Context getContext() {
        return context;
    }

    /**
     * Sets music volume to maxVolume * factor / 10 using integer division. For example, a max of
     * 15 with factor 9 gives 135 / 10 = 13. It writes only when the result differs from the
     * current level, and FLAG_PLAY_SOUND plays a sound on change. It returns true whether or not
     * it wrote, and false only when there is no context.
     */
    protected static boolean adjustMediaVolume() {
        if (context == null)
            return false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int ratintVolume = maxVolume;
        int factor = getVolumeFactor();
        AppLog.debug("max volume = " + maxVolume + ",current = " + currentVolume
                + " ,need set volume = " + ratintVolume * factor / 10
                + ",factor = " + factor);
        // Reads the same stream volume again; the comparison below uses this second reading.
        int currentV = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (ratintVolume * factor / 10 != currentV)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, ratintVolume
                    * factor / 10, AudioManager.FLAG_PLAY_SOUND);
        return true;
    }

    /**
     * Returns a factor in tenths of max volume: 10 means full volume, 4 means 40 percent. With no
     * explicit setting it looks up brand, then model; otherwise it parses volumeSetting, which
     * throws NumberFormatException on non-numeric text.
     */
    private static int getVolumeFactor() {
        int _volume_config = 9;

        // The empty-string test comes first, and "".equals(null) is false, so a null setting also
        // reaches the table instead of parseInt.
        if ("".equals(volumeSetting) || null == volumeSetting)
        {
        // Brand tests mix toUpperCase and toLowerCase, so each literal must be written in the case
        // its test converts to.
        if (brand.toUpperCase().equals("MOTO")
                || brand.toUpperCase().equals("MOTO_RTEU")
                || brand.toLowerCase().equals("motorola")) {
            _volume_config = 4;
        } else if (brand.toLowerCase().equals("google")) {
            _volume_config = 8;
        } else if (brand.toLowerCase().equals("samsung")) {

            if (model.equals("OMAP_SS")) {
                _volume_config = 6;
            } else if (model.equals("GT-N7000")) {
                _volume_config = 8;
            } else if (model.equals("GT-N7100")) {
                _volume_config = 10;
            } else if (model.equals("GT-S5570")) {
                _volume_config = 10;
            } else if (model.equals("SM-N9008")) {
                _volume_config = 10;
            } else if (model.equals("SM-N9109W")) {
                _volume_config = 8;
            } else {
                _volume_config = 9;
            }
        } else if (brand.toUpperCase().equals("ZTE")) {
            if (model.equals("ZTE U970")) {
                _volume_config = 4;
            } else if (model.equals("ZTE U930")) {
                _volume_config = 4;
            } else {
                _volume_config = 6;
            }
        } else if (brand.toUpperCase().equals("LENOVO")) {
            if (model.equals("Lenovo A366t")) {
                _volume_config = 10;
            } else if (model.equals("Lenovo A66t")) {
                _volume_config = 8;
            } else {
                _volume_config = 9;
            }
        } else if (brand.toLowerCase().equals("coolpad")) { // 酷派

            if (model.equals("Coolpad W706")) {
                _volume_config = 8;
            } else {
                _volume_config = 10;
            }
        } else if (brand.toLowerCase().equals("alps")) {
            _volume_config = 8;
        } else if (brand.toLowerCase().equals("xiaomi")) {
            // Both branches give 8, so any xiaomi model ends up with 8.
            if (model.startsWith("MI 1S")) {
                _volume_config = 8;
            } else {
                _volume_config = 8;
            }
        } else if (brand.toLowerCase().equals("lge")) {
            _volume_config = 10;
        } else if (brand.toLowerCase().equals("huawei")) {
            if (model.equals("PE-TL20")) {
                _volume_config = 9;
            } else {
                _volume_config = 10; // 华为
            }
        } else if (brand.toLowerCase().equals("honor")) {
            if (model.equals("Che1-CL20")) {
                _volume_config = 8;
            } else {
                _volume_config = 10;
            }
        } else
            _volume_config = 10;

        // These model-only checks run after the brand table and override it for any brand. For
        // example, brand huawei with model HUAWEI T8600 first gets 10, then ends with 4.
        if (model.equals("U9200"))
        {
            _volume_config = 8;
        } else if (model.equals("LG-P970")) {
            _volume_config = 10;
        } else if (model.equals("HUAWEI T8600")) {
            _volume_config = 4;
        } else if (model.equals("C8500")) {
            _volume_config = 8;
        } else if (model.equals("MT887")) {
            _volume_config = 4;
        }
        }
        else {
            _volume_config = Integer.parseInt(volumeSetting);
        }
        return _volume_config;
    }

    /**
     * Returns true at the first network entry in state CONNECTED and logs each entry's state and
     * type up to that point. It returns false if openCheck is off, there is no context or
     * ConnectivityManager, or no entry is connected.
     */
    protected static boolean isNetworkConnected() {
        if (!getOpenCheck()){
            return false;
        }
        if (context == null) {
            return false;
        } else {
            ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cmgr == null) {
                return false;
            } else {
                NetworkInfo[] aimgr = cmgr.getAllNetworkInfo();
                if (aimgr != null && aimgr.length > 0) {
                    for (int i = 0; i < aimgr.length; i++) {
                        AppLog.info(i + "===状态===" + aimgr[i].getState());
                        AppLog.info(i + "===类型===" + aimgr[i].getTypeName());
                        if (aimgr[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the rest of the class, this is an instance method. It returns null without a context
     * and otherwise a map of TelephonyManager readings keyed by name.
     */
    protected Hashtable<String, String> getTelephonyInfo() {
        if (context == null)
            return null;
        // Hashtable rejects null values, so every reading below goes through String.valueOf; a
        // null from the manager is stored as the text "null".
        Hashtable<String, String> tabList = new Hashtable<String, String>();

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int callstate = telephonyManager.getCallState(); // 状态
        tabList.put("callState", String.valueOf(callstate));
        int dataActivity = telephonyManager.getDataActivity();
        tabList.put("dataActivity", String.valueOf(dataActivity));
        int dataState = telephonyManager.getDataState();
        tabList.put("dataState", String.valueOf(dataState));
        String getDeviceId = telephonyManager.getDeviceId();
        tabList.put("deviceId", String.valueOf(getDeviceId));
        String getDeviceSoftwareVersion = telephonyManager
                .getDeviceSoftwareVersion();
        tabList.put("deviceSoftwareVersion",
                String.valueOf(getDeviceSoftwareVersion));
        String getLine1Number = telephonyManager.getLine1Number();
        tabList.put("line1Number", String.valueOf(getLine1Number));

        List<NeighboringCellInfo> neighboringCellInfo = telephonyManager
                .getNeighboringCellInfo();
        String temp = "";
        if (neighboringCellInfo != null) for (NeighboringCellInfo NeighboringCell : neighboringCellInfo) {
            int cid = NeighboringCell.getCid();
            int lac = NeighboringCell.getLac();
            int networkType = NeighboringCell.getNetworkType();
            int psc = NeighboringCell.getPsc();
            int rssi = NeighboringCell.getRssi(); // 信号强度
        }
        String getNetworkCountryIso = telephonyManager.getNetworkCountryIso();
        tabList.put("networkCountryIso", String.valueOf(getNetworkCountryIso));

        String getNetworkOperator = telephonyManager.getNetworkOperator();
        tabList.put("networkOperator", String.valueOf(getNetworkOperator));
        String getNetworkOperatorName = telephonyManager
                .getNetworkOperatorName();
        tabList.put("networkOperatorName",
                String.valueOf(getNetworkOperatorName));
        int getNetworkType = telephonyManager.getNetworkType();
        // The key is spelled networkTyp; readers of the map must use that exact spelling.
        tabList.put("networkTyp", String.valueOf(getNetworkType));
        int getPhoneType = telephonyManager.getPhoneType();
        tabList.put("phoneType", String.valueOf(getPhoneType));
        String getSimCountryIso = telephonyManager.getSimCountryIso();
        tabList.put("simCountryIso", String.valueOf(getSimCountryIso));

        String getSimOperator = telephonyManager.getSimOperator();
        tabList.put("simOperator", String.valueOf(getSimOperator));
        String getSimOperatorName = telephonyManager.getSimOperatorName();
        tabList.put("simOperatorName", String.valueOf(getSimOperatorName));
        String getSimSerialNumber = telephonyManager.getSimSerialNumber();
        tabList.put("simSerialNumber", String.valueOf(getSimSerialNumber));

        int simState = telephonyManager.getSimState();
        tabList.put("simState", String.valueOf(simState));
        String getSubscriberId = telephonyManager.getSubscriberId();
        tabList.put("subscriberId", String.valueOf(getSubscriberId));
        String getVoiceMailAlphaTag = telephonyManager.getVoiceMailAlphaTag();
        tabList.put("voiceMailAlphaTag",
                String.valueOf(getVoiceMailAlphaTag));

        String getVoiceMailNumber = telephonyManager.getVoiceMailNumber();
        tabList.put("voiceMailNumber", String.valueOf(getVoiceMailNumber));
        boolean hasIccCard = telephonyManager.hasIccCard();
        tabList.put("hasIccCard", String.valueOf(hasIccCard));
        boolean isNetworkRoaming = telephonyManager.isNetworkRoaming();
        tabList.put("isNetworkRoaming", String.valueOf(isNetworkRoaming));
        return tabList;
    }

    /**
     * Chooses the decode table index, the buffer value and the positive and negative values.
     * Defaults are index 0, buffer 2, positive 200 and negatvie 50. In the if-else chain the first
     * matching brand and model wins. For example, brand samsung with model SM-N9008 falls through
     * to its own branch and gets positive 500, negatvie 8, buffer 1 and index 0.
     */
    protected static Hashtable<String, Object> getAudioConfig() {
        int audio_decode_config_index  = 0;

        int PLAY_BUF_SIZE_COO = 2;
        int positive = 200;
        int negatvie = 50;


        // An exception here keeps whatever values were assigned before it and still returns a
        // result.
        try {
            if (PhoneInfo.getBrand().toLowerCase().equals("alps")
                    && PhoneInfo.getModel().toUpperCase().equals("QDB_E11")) {
                audio_decode_config_index = 1;
                positive = 1600;
                negatvie = 20;

            } else if ((PhoneInfo.getBrand().toLowerCase().equals("samsung"))
                    && PhoneInfo.getModel().equals("SM-N9109W")) {
                positive = 500;
                negatvie = 8;

            } else if ((PhoneInfo.getBrand().toLowerCase().equals("htc"))
                    && PhoneInfo.getModel().startsWith("HTC 802t") ||
                    (PhoneInfo.getBrand().toLowerCase().equals("huawei"))
                            && PhoneInfo.getModel().startsWith("HUAWEI P7")
                    ||
                    (PhoneInfo.getBrand().toLowerCase().equals("huawei"))
                            && PhoneInfo.getModel().startsWith("PE-TL")) {
                positive = 200;
                negatvie = 20;

            } else if ((PhoneInfo.getBrand().toUpperCase().equals("UOOGOU"))
                    && PhoneInfo.getModel().toUpperCase().equals("UOOGOU")
                    ) {
                positive = 200;
                negatvie = 8;
                PLAY_BUF_SIZE_COO = 1;

            } else if ((PhoneInfo.getBrand().equals("Honor"))
                    && PhoneInfo.getModel().equals("Che1-CL20")
                    ||
                    (PhoneInfo.getBrand().equals("Huawei"))
                            && PhoneInfo.getModel().equals("C8817D")


                    ) {

                positive = 200;
                negatvie = 50;
                audio_decode_config_index = 3;
            } else if ((PhoneInfo.getBrand().equals("samsung"))
                    && PhoneInfo.getModel().equals("SM-G5308W")
                    ||
                    (PhoneInfo.getBrand().equals("samsung"))
                            && PhoneInfo.getModel().startsWith("SM-A5")


                    ) {


                positive = 200;
                negatvie = 50;
                audio_decode_config_index = 3;
            } else if ((PhoneInfo.getBrand().equals("Xiaomi"))
                    && PhoneInfo.getModel().startsWith("201")



                    ) {
                positive = 200;
                negatvie = 50;
                audio_decode_config_index = 3;
            }
            else if ((PhoneInfo.getBrand().equals("docomo"))
                    && PhoneInfo.getModel().startsWith("SO-03F")



                    ) {
                AppLog.debug("sony*****");
                setAudioControl(false);
                PLAY_BUF_SIZE_COO = 1;
                positive = 200;
                negatvie = 50;
                audio_decode_config_index = 3;
            }
            else if ((PhoneInfo.getBrand().equals("samsung"))

                    && PhoneInfo.getModel().toUpperCase().equals("SM-N9008")
                    ) {

                positive = 500;
                negatvie = 8;
                PLAY_BUF_SIZE_COO = 1;
            }
            else  {
                positive = 200;
                negatvie = 50;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs only with openCheck on and at least one connected network. It reads the native
        // version from A01Kernel and copies the stored fields into DeviceInfo, with the date in
        // yyyyMMddHHmmss form.
        if ( getOpenCheck() && isNetworkConnected()){
            jniVersion = String.valueOf(A01Kernel.getInstance().java_get_jni_version());
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setBrand(brand);
            deviceInfo.setModel(model);
            deviceInfo.setCommunicationMode(communicationMode);
            deviceInfo.setAudioVersion(jniVersion);
            deviceInfo.setSdkVersion(sdkVersion);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = Calendar.getInstance().getTime();
            String date = format.format(curDate);
            deviceInfo.setDate(date);
            deviceInfo.setDlResult(dlResult);
            deviceInfo.setTerminalNo(extraInfo);
            deviceInfo.setPosIdResult(posIdResult);
            deviceInfo.setIccResult(iccResult);
            deviceInfo.setMcrResult(mcrResult);
            deviceInfo.setTradingHours(tradingHours);
            String key = (brand.trim() + "_" + model.trim()).toUpperCase().replace(" ", "_");
        }

        // Adjusts volume only when a setting is present. On this path getVolumeFactor therefore
        // takes its parseInt branch, not the per-device table.
        if ( volumeSetting != null && !"".equals(volumeSetting)){
            adjustMediaVolume(); //调节手机的输出volume
        }

        // The chain above sets the index to 0, 1 or 3, so the lookup stays within the four rows of
        // paraTable.
        byte[]  paras = paraTable[audio_decode_config_index];
        Hashtable<String, Object> h = new Hashtable<String, Object>();
        // Map keys copy the local names exactly, including PLAY_BUF_SIZE_COO and the spelling
        // negatvie, and paras is the selected byte row itself.
        h.put("audio_decode_config_index", audio_decode_config_index);
        h.put("PLAY_BUF_SIZE_COO", PLAY_BUF_SIZE_COO);
        h.put("positive", positive);
        h.put("negatvie", negatvie);
        h.put("audioControl", getAudioControl());
        h.put("paras", paras);
        return h;
    }
}
