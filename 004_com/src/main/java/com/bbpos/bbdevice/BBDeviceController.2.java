package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.codec.EmvSwipeController2;
import com.bbpos.bbdevice001.CalibrationListener;
import com.bbpos.bbdevice001.ChannelController;
import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.Locale;

public class BBDeviceController {

    /**
     * NONE is the mode set by the constructor. It is also the value that sendCommand and
     * startConnection treat as having no link.
     */
    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }
    protected enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
    }

    protected static final byte[] headerBytes = {
            (byte) 0xcc,0x6d,0x61,0x1d
    };
    protected static final Hashtable<String, Integer> currencyDecimalPlaces = new Hashtable<String, Integer>();
    /**
     * Set only in the static block, to 2000, 4000 or 7350.
     */
    protected static int deviceSpeed;
    protected static boolean abortPending = false;
    protected static boolean isUpdating = false;
    protected static boolean bbdevice001Active = false;
    /**
     * Set only in the static block, and chosen from deviceSpeed, so keep the two branches in step
     * when changing either.
     */
    protected static byte commandPrefix;
    protected static boolean otaEnabled = false;

    protected static CalibrationListener bleDriver = null;
    protected static EmvSwipeController2 audioChannel = null;
    protected static PacketProcessor adapter = null;
    protected static ChannelController barcodeReader = null;
    protected static TransportLayer channelHolder = null;
    /**
     * Null from class load until a constructor sets NONE.
     */
    private static ConnectionModeInternal connectionMode;
    /**
     * Starts IDLE. The setter accepts any state, with no check on the change.
     */
    private static ConnectionState connectionState = ConnectionState.IDLE;
    private static boolean detectingAudio = false;
    private static Context appContext;
    protected static BBDeviceControllerListener listener;
    private static ResponseHandler audioWorker;
    private static AudioSignalSender audioController;
    private static DataHandler bluetoothController;
    /**
     * Bound to the main looper at class load. Everything posted through it runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    protected static BBDeviceController instance;

    static {
        // Device speed and command prefix are chosen by phone model
        boolean is002device
                =  (android.os.Build.MODEL.equalsIgnoreCase("mb860") ||
                android.os.Build.MODEL.equalsIgnoreCase("droid2") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-P920") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROIDX") ||
                android.os.Build.MODEL.equalsIgnoreCase("MB525") ||
                android.os.Build.MODEL.equalsIgnoreCase("ME722") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT870") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT800") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT882") ||
                android.os.Build.MODEL.equalsIgnoreCase("ME600") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC T528w") ||
                android.os.Build.MODEL.equalsIgnoreCase("milestone") ||
                android.os.Build.MODEL.equalsIgnoreCase("MB855") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT680") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-P3110") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT702") ||
                android.os.Build.MODEL.equalsIgnoreCase("ST25i") ||
                android.os.Build.MODEL.equalsIgnoreCase("Q10") ||
                android.os.Build.MODEL.equalsIgnoreCase("ME525+") ||
                android.os.Build.MODEL.equalsIgnoreCase("MB612") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT1058") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROID Pro") ||
                android.os.Build.MODEL.equalsIgnoreCase("DROID X2") ||
                android.os.Build.MODEL.equalsIgnoreCase("Motorola Electrify") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT620")
        ) ? true : false;
        // Checked before the next list, so a model named in both this list and the one below gets
        // 2000, not 4000. Models are matched exactly here, ignoring case.
        boolean is004device
                =  (android.os.Build.MODEL.equalsIgnoreCase("L39H") ||
                android.os.Build.MODEL.equalsIgnoreCase("C6902") ||
                android.os.Build.MODEL.equalsIgnoreCase("C6903") ||
                android.os.Build.MODEL.equalsIgnoreCase("C6906") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I8268") ||
                android.os.Build.MODEL.equalsIgnoreCase("vivo S3") ||
                android.os.Build.MODEL.equalsIgnoreCase("G17") ||
                android.os.Build.MODEL.equalsIgnoreCase("GHONG W100") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT390") ||
                android.os.Build.MODEL.equalsIgnoreCase("VS930 4G") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-S6102") ||
                android.os.Build.MODEL.equalsIgnoreCase("SCH-R680") ||
                android.os.Build.MODEL.equalsIgnoreCase("MT620") ||
                android.os.Build.MODEL.equalsIgnoreCase("Huawei-M835") ||
                android.os.Build.MODEL.equalsIgnoreCase("VS840 4G") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-LS840") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-P999") ||
                android.os.Build.MODEL.equalsIgnoreCase("SCH-I200") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-T769") ||
                android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
                android.os.Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
                android.os.Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
                android.os.Build.MODEL.equalsIgnoreCase("IM-A850K")
        ) ? true : false;
        // The first entries need an exact, case-insensitive match. The entries after them match
        // any model that contains the string once upper-cased, so "GT-I9300T" matches "GT-I9300".
        // Locale.ENGLISH keeps the upper-casing the same on phones with a Turkish or other locale.
        boolean is33bdevice
                =  (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
                android.os.Build.MODEL.equalsIgnoreCase("Nexus One") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC One X") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC X920e") ||
                android.os.Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
                android.os.Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
                android.os.Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
                android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
                android.os.Build.MODEL.equalsIgnoreCase("R801") ||
                android.os.Build.MODEL.equalsIgnoreCase("XT800") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI 1SC") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI 2") ||
                android.os.Build.MODEL.equalsIgnoreCase("MI 2S") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-LS970") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-E975") ||
                android.os.Build.MODEL.equalsIgnoreCase("ST25i") ||
                android.os.Build.MODEL.equalsIgnoreCase("LT22i") ||
                android.os.Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
                android.os.Build.MODEL.equalsIgnoreCase("U705T") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC One X+") ||
                android.os.Build.MODEL.equalsIgnoreCase("C771") ||
                android.os.Build.MODEL.equalsIgnoreCase("ADR6400L") ||
                android.os.Build.MODEL.equalsIgnoreCase("VS920 4G") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-E739") ||
                android.os.Build.MODEL.equalsIgnoreCase("LG-MS840") ||
                android.os.Build.MODEL.equalsIgnoreCase("7260A") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo P700i") ||
                android.os.Build.MODEL.equalsIgnoreCase("R811") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9082i") ||
                android.os.Build.MODEL.equalsIgnoreCase("R821T") ||
                android.os.Build.MODEL.equalsIgnoreCase("2013022") ||
                android.os.Build.MODEL.equalsIgnoreCase("Lenovo A750") ||
                android.os.Build.MODEL.equalsIgnoreCase("H30-T00") ||
                android.os.Build.MODEL.equalsIgnoreCase("HTC S720t") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9082") ||
                android.os.Build.MODEL.equalsIgnoreCase("S36h") ||
                android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
                android.os.Build.MODEL.equalsIgnoreCase("SM-N9009") ||
                android.os.Build.MODEL.equalsIgnoreCase("SM-N9005") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") ||
                android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")
        ) ? true : false;

        // The speed is fixed once, when the class loads, from Build.MODEL. A model in none of the
        // lists gets 7350. XT800 and ST25i are in the 002 and 33b lists, so they get 4000 with
        // prefix 0x01.
        if (is004device) {
            deviceSpeed = 2000;
        } else {
            if (is33bdevice) {
                deviceSpeed = 4000;
            } else {
                deviceSpeed = 7350;
            }
        }

        // The prefix depends on both the 002 list and the chosen speed. The 002 values are the
        // others with bit 0 set: 0x03/0x02 at 2000, 0x01/0x00 at 4000, 0x11/0x10 otherwise. MT620
        // is in the 002 and 004 lists, so it gets speed 2000 and prefix 0x03.
        if (is002device) {
            if (deviceSpeed == 2000) {
                commandPrefix = (byte) 0x03;
            } else if (deviceSpeed == 4000) {
                commandPrefix = (byte) 0x01;
            } else {
                commandPrefix = (byte) 0x11;
            }
        } else {
            if (deviceSpeed == 2000) {
                commandPrefix = (byte) 0x02;
            } else if (deviceSpeed == 4000) {
                commandPrefix = (byte) 0x00;
            } else {
                commandPrefix = (byte) 0x10;
            }
        }

        // Decimal places per ISO 4217 numeric currency code
        currencyDecimalPlaces.put("0108", 0); //BIF
        currencyDecimalPlaces.put("0152", 0); //CLP
        currencyDecimalPlaces.put("0174", 0); //KMF
        currencyDecimalPlaces.put("0218", 0); //ECS
        currencyDecimalPlaces.put("0262", 0); //DJF
        currencyDecimalPlaces.put("0324", 0); //GNF
        currencyDecimalPlaces.put("0352", 0); //ISK
        currencyDecimalPlaces.put("0392", 0); //JPY
        currencyDecimalPlaces.put("0410", 0); //KRW
        currencyDecimalPlaces.put("0548", 0); //VUV
        currencyDecimalPlaces.put("0600", 0); //PYG
        currencyDecimalPlaces.put("0646", 0); //RWF
        currencyDecimalPlaces.put("0704", 0); //VND
        currencyDecimalPlaces.put("0800", 0); //UGX
        currencyDecimalPlaces.put("0940", 0); //UYI
        currencyDecimalPlaces.put("0950", 0); //XAF
        currencyDecimalPlaces.put("0952", 0); //XOF
        currencyDecimalPlaces.put("0953", 0); //XPF
        currencyDecimalPlaces.put("0974", 0); //BYR
        currencyDecimalPlaces.put("0990", 0); //CLF

        currencyDecimalPlaces.put("0008", 2); //ALL
        currencyDecimalPlaces.put("0012", 2); //DZD
        currencyDecimalPlaces.put("0032", 2); //ARS
        currencyDecimalPlaces.put("0036", 2); //AUD
        currencyDecimalPlaces.put("0044", 2); //BSD
        currencyDecimalPlaces.put("0050", 2); //BDT
        currencyDecimalPlaces.put("0051", 2); //AMD
        currencyDecimalPlaces.put("0052", 2); //BBD
        currencyDecimalPlaces.put("0060", 2); //BMD
        currencyDecimalPlaces.put("0064", 2); //BTN
        currencyDecimalPlaces.put("0068", 2); //BOB
        currencyDecimalPlaces.put("0072", 2); //BWP
        currencyDecimalPlaces.put("0084", 2); //BZD
        currencyDecimalPlaces.put("0090", 2); //SBD
        currencyDecimalPlaces.put("0096", 2); //BND
        currencyDecimalPlaces.put("0104", 2); //MMK
        currencyDecimalPlaces.put("0116", 2); //KHR
        currencyDecimalPlaces.put("0124", 2); //CAD
        currencyDecimalPlaces.put("0132", 2); //CVE
        currencyDecimalPlaces.put("0136", 2); //KYD
        currencyDecimalPlaces.put("0144", 2); //LKR
        currencyDecimalPlaces.put("0156", 2); //CNY
        currencyDecimalPlaces.put("0170", 2); //COP
        currencyDecimalPlaces.put("0188", 2); //CRC
        currencyDecimalPlaces.put("0191", 2); //HRK
        currencyDecimalPlaces.put("0192", 2); //CUP
        currencyDecimalPlaces.put("0203", 2); //CZK
        currencyDecimalPlaces.put("0208", 2); //DKK
        currencyDecimalPlaces.put("0214", 2); //DOP
        currencyDecimalPlaces.put("0222", 2); //SVC
        currencyDecimalPlaces.put("0230", 2); //ETB
        currencyDecimalPlaces.put("0232", 2); //ERN
        currencyDecimalPlaces.put("0238", 2); //FKP
        currencyDecimalPlaces.put("0242", 2); //FJD
        currencyDecimalPlaces.put("0270", 2); //GMD
        currencyDecimalPlaces.put("0292", 2); //GIP
        currencyDecimalPlaces.put("0320", 2); //GTQ
        currencyDecimalPlaces.put("0328", 2); //GYD
        currencyDecimalPlaces.put("0332", 2); //HTG
        currencyDecimalPlaces.put("0340", 2); //HNL
        currencyDecimalPlaces.put("0344", 2); //HKD
        currencyDecimalPlaces.put("0348", 2); //HUF
        currencyDecimalPlaces.put("0356", 2); //INR
        currencyDecimalPlaces.put("0360", 2); //IDR
        currencyDecimalPlaces.put("0364", 2); //IRR
        currencyDecimalPlaces.put("0376", 2); //ILS
        currencyDecimalPlaces.put("0388", 2); //JMD
        currencyDecimalPlaces.put("0398", 2); //KZT
        currencyDecimalPlaces.put("0404", 2); //KES
        currencyDecimalPlaces.put("0408", 2); //KPW
        currencyDecimalPlaces.put("0417", 2); //KGS
        currencyDecimalPlaces.put("0418", 2); //LAK
        currencyDecimalPlaces.put("0422", 2); //LBP
        currencyDecimalPlaces.put("0426", 2); //LSL
        currencyDecimalPlaces.put("0428", 2); //LVL
        currencyDecimalPlaces.put("0430", 2); //LRD
        currencyDecimalPlaces.put("0440", 2); //LTL
        currencyDecimalPlaces.put("0446", 2); //MOP
        currencyDecimalPlaces.put("0454", 2); //MWK
        currencyDecimalPlaces.put("0458", 2); //MYR
        currencyDecimalPlaces.put("0462", 2); //MVR
        currencyDecimalPlaces.put("0478", 2); //MRO
        currencyDecimalPlaces.put("0480", 2); //MUR
        currencyDecimalPlaces.put("0484", 2); //MXN
        currencyDecimalPlaces.put("0496", 2); //MNT
        currencyDecimalPlaces.put("0498", 2); //MDL
        currencyDecimalPlaces.put("0504", 2); //MAD
        currencyDecimalPlaces.put("0516", 2); //NAD
        currencyDecimalPlaces.put("0524", 2); //NPR
        currencyDecimalPlaces.put("0532", 2); //ANG
        currencyDecimalPlaces.put("0533", 2); //AWG
        currencyDecimalPlaces.put("0554", 2); //NZD
        currencyDecimalPlaces.put("0558", 2); //NIO
        currencyDecimalPlaces.put("0566", 2); //NGN
        currencyDecimalPlaces.put("0578", 2); //NOK
        currencyDecimalPlaces.put("0586", 2); //PKR
        currencyDecimalPlaces.put("0590", 2); //PAB
        currencyDecimalPlaces.put("0598", 2); //PGK
        currencyDecimalPlaces.put("0604", 2); //PEN
        currencyDecimalPlaces.put("0608", 2); //PHP
        currencyDecimalPlaces.put("0634", 2); //QAR
        currencyDecimalPlaces.put("0643", 2); //RUB
        currencyDecimalPlaces.put("0654", 2); //SHP
        currencyDecimalPlaces.put("0678", 2); //STD
        currencyDecimalPlaces.put("0682", 2); //SAR
        currencyDecimalPlaces.put("0690", 2); //SCR
        currencyDecimalPlaces.put("0694", 2); //SLL
        currencyDecimalPlaces.put("0702", 2); //SGD
        currencyDecimalPlaces.put("0706", 2); //SOS
        currencyDecimalPlaces.put("0710", 2); //ZAR
        currencyDecimalPlaces.put("0728", 2); //SSP
        currencyDecimalPlaces.put("0748", 2); //SZL
        currencyDecimalPlaces.put("0752", 2); //SEK
        currencyDecimalPlaces.put("0756", 2); //CHF
        currencyDecimalPlaces.put("0760", 2); //SYP
        currencyDecimalPlaces.put("0764", 2); //THB
        currencyDecimalPlaces.put("0776", 2); //TOP
        currencyDecimalPlaces.put("0780", 2); //TTD
        currencyDecimalPlaces.put("0784", 2); //AED
        currencyDecimalPlaces.put("0807", 2); //MKD
        currencyDecimalPlaces.put("0818", 2); //EGP
        currencyDecimalPlaces.put("0826", 2); //GBP
        currencyDecimalPlaces.put("0834", 2); //TZS
        currencyDecimalPlaces.put("0840", 2); //USD
        currencyDecimalPlaces.put("0858", 2); //UYU
        currencyDecimalPlaces.put("0860", 2); //UZS
        currencyDecimalPlaces.put("0882", 2); //WST
        currencyDecimalPlaces.put("0886", 2); //YER
        currencyDecimalPlaces.put("0901", 2); //TWD
        currencyDecimalPlaces.put("0931", 2); //CUC
        currencyDecimalPlaces.put("0932", 2); //ZWL
        currencyDecimalPlaces.put("0934", 2); //TMT
        currencyDecimalPlaces.put("0936", 2); //GHS
        currencyDecimalPlaces.put("0937", 2); //VEF
        currencyDecimalPlaces.put("0938", 2); //SDG
        currencyDecimalPlaces.put("0941", 2); //RSD
        currencyDecimalPlaces.put("0943", 2); //MZN
        currencyDecimalPlaces.put("0944", 2); //AZN
        currencyDecimalPlaces.put("0946", 2); //RON
        currencyDecimalPlaces.put("0947", 2); //CHE
        currencyDecimalPlaces.put("0948", 2); //CHW
        currencyDecimalPlaces.put("0949", 2); //TRY
        currencyDecimalPlaces.put("0951", 2); //XCD
        currencyDecimalPlaces.put("0967", 2); //ZMW
        currencyDecimalPlaces.put("0968", 2); //SRD
        currencyDecimalPlaces.put("0969", 2); //MGA
        currencyDecimalPlaces.put("0970", 2); //COU
        currencyDecimalPlaces.put("0971", 2); //AFN
        currencyDecimalPlaces.put("0972", 2); //TJS
        currencyDecimalPlaces.put("0973", 2); //AOA
        currencyDecimalPlaces.put("0975", 2); //BGN
        currencyDecimalPlaces.put("0976", 2); //CDF
        currencyDecimalPlaces.put("0977", 2); //BAM
        currencyDecimalPlaces.put("0978", 2); //EUR
        currencyDecimalPlaces.put("0979", 2); //MXV
        currencyDecimalPlaces.put("0980", 2); //UAH
        currencyDecimalPlaces.put("0981", 2); //GEL
        currencyDecimalPlaces.put("0984", 2); //BOV
        currencyDecimalPlaces.put("0985", 2); //PLN
        currencyDecimalPlaces.put("0986", 2); //BRL
        currencyDecimalPlaces.put("0997", 2); //USN
        currencyDecimalPlaces.put("0998", 2); //USS
        currencyDecimalPlaces.put("0933", 2); // BYN

        currencyDecimalPlaces.put("0048", 3); //BHD
        currencyDecimalPlaces.put("0368", 3); //IQD
        currencyDecimalPlaces.put("0400", 3); //JOD
        currencyDecimalPlaces.put("0414", 3); //KWD
        currencyDecimalPlaces.put("0434", 3); //LYD
        currencyDecimalPlaces.put("0512", 3); //OMR
        currencyDecimalPlaces.put("0788", 3); //TND
    }

    private void ignoreMessage(String message) {
    }

    /**
     * Every field set here is static, so building a second controller replaces the context,
     * listener and workers that all earlier instances use. The order of steps matters. reset runs
     * before the workers exist. adapter has to exist before EmvSwipeController2.getInstance
     * receives it, and channelHolder before ChannelController receives it.
     */
    protected BBDeviceController(Context context, BBDeviceControllerListener controllerListener) {
        Logger.debug("[BBDeviceController] [BBDeviceController]");

        appContext = context;
        listener = controllerListener;

        // Runs before any worker is built, so logging is ready for their constructors.
        Logger.init();

        // Registers this controller in a static field as well, so the newest instance wins there
        // too.
        HexUtil2.controller = this;

        reset();
        audioWorker = new ResponseHandler(this);
        bluetoothController = new DataHandler(context, this);
        adapter = new PacketProcessor(this);
        // getInstance receives the adapter built on the line above, so these two lines cannot
        // swap.
        audioChannel = EmvSwipeController2.getInstance(context, adapter);
        channelHolder = new TransportLayer(this);
        // Takes channelHolder from the line above, which must therefore come first.
        barcodeReader = new ChannelController(context, channelHolder);

        // Overwrites any mode left by an earlier instance, since the field is static.
        setConnectionMode(ConnectionModeInternal.NONE);

        // Probes by name, so the OTA class can be left out of the build without a link failure.
        // The flag is true only when the class loads.
        otaEnabled = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
    }

    /**
     * Class.forName also runs the class's static initializer when it is found. Only
     * ClassNotFoundException gives false. Errors thrown while loading or initializing still
     * propagate.
     */
    protected static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        }
        catch(ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Only the clearing of bleDriver happens on the calling thread. The driver is created and
     * started later on the main looper, so it is still null when this method returns. The mode is
     * read again when the Runnable runs, so a mode change in between picks the other branch. NONE
     * starts nothing and leaves bleDriver null.
     */
    protected void startConnection() {
        bleDriver = null;
        // Only the Bluetooth 2 controller has this flag reset here. The other modes keep their
        // current state.
        if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
            // Cleared before posting, so the flag is already false when the posted start runs.
            bluetoothController.abortPending = false;
        }
        mainHandler.post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                // Each branch builds a new CalibrationListener, so a driver left from an earlier
                // start is replaced without being stopped.
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bluetoothController.startListening();
                    bleDriver.startBluetooth2(DataHandler.portId, DataHandler.portSpeed);
                    // For both Bluetooth modes the flag is set only after the start call returns.
                    // The three modes below set it first.
                    bbdevice001Active = true;
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    PipedInputStream out = bluetoothController.createStream();
                    // With no stream the Bluetooth 4 start is dropped. A new bleDriver is left
                    // unstarted and bbdevice001Active keeps its earlier value.
                    if (out == null) { return; }
                    bleDriver.startBluetooth4(bluetoothController.host, bluetoothController.port, out, DataHandler.magic);
                    bbdevice001Active = true;
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    bbdevice001Active = true;
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bleDriver.startSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    bbdevice001Active = true;
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bleDriver.startUsb();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    bbdevice001Active = true;
                    bleDriver = new CalibrationListener(appContext, new ControllerCallbackRelay(instance));
                    bleDriver.startAudio();
                    // Hands the current session flag to the audio driver at start. Later changes
                    // to the flag do not reach it here.
                    bleDriver.setSessionActive(sessionActive);
                }
            }
        });
    }

    /**
     * Picks the stop call from the type the driver reports, not from connectionMode, so it stops
     * what was actually started even if the mode changed later. The driver is released and dropped
     * whatever its type. With no driver this does nothing.
     */
    protected void stopConnection() {
        if (bleDriver != null) {
            // Exactly one stop call matches a known type. An unknown type skips the stop but is
            // still released below.
            if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.AUDIO) {
                bleDriver.stopAudio();
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.USB) {
                bleDriver.stopUsb();
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.BLUETOOTH_2) {
                bleDriver.stopBluetooth2();
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.BLUETOOTH_4) {
                bleDriver.stopBluetooth4();
            } else if (bleDriver.getConnectionType() == CalibrationListener.AudioMode.SERIAL) {
                bleDriver.stopSerial();
            }
            // Released and cleared after the stop, so a later startConnection always begins with
            // no driver.
            bleDriver.release();
            bleDriver = null;
        }
    }

    /**
     * Drops the remembered device address and all key state together. The constructor calls this
     * before it creates any worker.
     */
    protected void reset() {
        deviceAddress = "";
        clearKeyState();
    }

    protected CheckCardMode checkCardMode = null;
    private String deviceAddress = "";
    private String sessionToken = "";
    private boolean sessionActive = false;

    protected String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Stored exactly as passed. Null is kept as is, and reset puts back an empty string.
     */
    protected void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * These are static fields on CommandResponse, so clearing them turns key use off for every
     * later CommandResponse, not just one.
     */
    protected void clearKeyState() {
        sessionToken = "";
        CommandResponse.keyEnabled = false;
        CommandResponse.keyData = null;
    }

    protected String getKeyString() {
        return sessionToken;
    }

    /**
     * Any key set here turns key use on for all later CommandResponse packets until clearKeyState
     * runs. The stored string and the converted keyData are kept together, so read the token back
     * through getKeyString.
     */
    protected void setKeyString(String keyString) {
        sessionToken = keyString;
        CommandResponse.keyEnabled = true;
        CommandResponse.keyData = KeyConverter.convert(sessionToken);
    }

    protected void setConnectionMode(ConnectionModeInternal connectionMode_) {
        connectionMode = connectionMode_;
    }

    protected ConnectionModeInternal getConnectionMode2() {
        return connectionMode;
    }

    /**
     * Stores the state as given. No transition between states is refused here.
     */
    protected void setConnectionState(ConnectionState connectionState_) {
        connectionState = connectionState_;
    }

    protected ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Sending a CommandResponse clears the shared detecting-audio and abort flags before routing.
     * Only AUDIO, BLUETOOTH_2 and BLUETOOTH_4 have a route. NONE, SERIAL and USB go to notifyError
     * with COMM_LINK_UNINITIALIZED, and true is still returned then.
     */
    protected boolean sendCommand(PacketData packet) {
        // Other PacketData types leave both flags untouched.
        if (packet instanceof CommandResponse) {
            detectingAudio = false;
            abortPending = false;
        }

        // Routes on connectionMode, not on connectionState, so a send in a mode with a route goes
        // out even while still connecting.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            return audioController.sendPacket(packet);
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 ||
                connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            return bluetoothController.sendPacket(packet);
        } else {
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            // Callers cannot tell this case from a successful send by the return value alone.
            return true;
        }
    }

    /**
     * Second byte 0x00. sendAltByteCommand differs only in sending 0xF2 there.
     */
    protected void sendByteCommand(byte command) {
        sendCommand((PacketData) new CommandRequest(command, (byte) 0x00));
    }

    protected void sendAltByteCommand(byte command) {
        // Same as sendByteCommand but with 0xF2 as the second byte. The result of sendCommand is
        // dropped in both.
        sendCommand((PacketData) new CommandRequest(command, (byte) 0xF2));
    }
}
