/*
 * Keeps simple key=value lines in a file under external storage and offers two static helpers that
 * write or read a two-line file. The constructor creates the file if missing. appendEntry adds
 * lines and getValue scans them in order.
 */
package com.gardazo.xpos;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class PropertyFile {

    private File storageFile;

    public PropertyFile(String fileName) {
        //初始化文件操作
        storageFile = new File(Environment.getExternalStorageDirectory(), fileName);
        try {
            if (!storageFile.exists()) {
                storageFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Overwrites the file with exactly lines[0] and lines[1], so lines must hold at least two
     * entries.
     */
    public static void writeLines(File file, String[] lines) {
        if (file == null || lines == null)
            return;
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.println(lines[0]);
            writer.println(lines[1]);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value on the first line whose text before '=' equals key, so the earliest of
     * duplicate appended keys wins. Returns an empty string if nothing matches or reading fails.
     */
    public String getValue(String key) {
        String value = "";
        try {
            FileInputStream fileInput = new FileInputStream(storageFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
            String content;
            while ((content = reader.readLine()) != null) {
                // Only the text between the first and second '=' is returned. A matching line with
                // no '=' throws inside the try and gives an empty string.
                final String[] split = content.split("=");
                if (split[0].equals(key)) {
                    return split[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * @param key 键
     * @param value 需要添加的文本内容
     */
    public void appendEntry(String key, String value) {
        try {
            // Opened in append mode, so an existing key is not replaced; a new line is added after
            // it.
            PrintWriter writer = new PrintWriter(new FileOutputStream(storageFile, true));
            writer.println(key+"="+value);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null unless the file has at least two lines; any lines after the second are ignored.
     */
    public static String[] readLines(File file) {
        if (file == null)
            return null;

        String line1 = null, line2 = null;
        String[] lines = null;

        try {
            FileInputStream fileInput = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
            line1 = reader.readLine();
            line2 = reader.readLine();
            if ((line1 != null) && (line2 != null)) {
                lines = new String[]{line1, line2};
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;

    }

}
