/*
 * Appends timestamped text lines to a per-day log file on external storage while logging is
 * enabled. setLogEnabled(true) must come before initLogFile, which picks the file, and writeLog
 * then appends to it. If the file cannot be set up, logging is switched back off.
 */
package com.gardazo.xpos;

import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Save log files
 */
public class DebugLog {
    static public File logFile = null; // Define log file
    private static boolean logEnabled = false;

    public static void setLogEnabled(boolean flag) {
        logEnabled = flag;
    }

    public static void initLogFile(String logName) {

        if (!logEnabled) {
            return;
        }
        logFile = null;
        String filename = "";
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        Date date = new Date();
        SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy_MM_dd");
        String now = datetimeFormat.format(date);
        // The file name is logName_yyyy_MM_dd_brand_model.txt, or the same without the prefix when
        // logName is null or empty; a null name reaches the else branch because the second test
        // fails.
        if (!"".equals(logName) && logName != null) {
            filename = logName + "_" + now + "_" + brand + "_" + model + ".txt";
        } else {
            filename = now + "_" + brand + "_" + model + ".txt";
        }
        Tip.logDebug("filename:" + filename);
        logFile = getStorageFile("/testLogs/", filename);
        if (logFile == null) {
            logEnabled = false;
            Tip.logDebug("检查手机是否有SD卡" + "\n");
        }
    }

    public static void writeLog(String strcontent) {
        if (!logEnabled) {
            return;
        }
        try {
            Date nowtime = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeNow = sdf.format(nowtime);
            strcontent = strcontent + "\r\n";
            strcontent = timeNow + "--" + strcontent;
            // The file is reopened in append mode on every call, so each line lands at the end.
            // Any error is printed and swallowed.
            DataOutputStream os = new DataOutputStream(new FileOutputStream(
                    logFile, true));
            os.write(strcontent.getBytes());
            os.flush();
            os.close();
        } catch (Exception e) {
            Tip.logDebug("检查手机是否有SD卡" + "\n");
            e.printStackTrace();
        }
    }

    public static File getStorageFile(String DirName, String FileName) {
        File file = new File(Environment.getExternalStorageDirectory(), DirName + FileName);
        // Creates the directories and the file only when both are missing. Returns null only if
        // creating the file throws; otherwise the File is returned whether or not it exists.
        if (!file.getParentFile().exists() && !file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

}
