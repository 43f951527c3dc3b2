/*
 * Reads and writes small text config files in two layouts. One is a fixed two-line file handled by
 * the static writeConfigLines and readConfigLines. The other is "key=value" lines, which
 * appendKeyValue adds to the file field and readValue searches; errors are printed, not thrown.
 */
package com.gardazo.xpos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class ConfigFile {

	private File file;
	
	public ConfigFile(String filename) {
		
	}

	/**
	 * Content needs at least two entries, and only the first two are written, one per line. Any
	 * earlier file content is replaced, leaving the layout readConfigLines expects.
	 */
	public static void writeConfigLines(File file, String[] content) {
		if (file == null || content == null) return;
		
		try {
			PrintWriter pr = new PrintWriter(file);
			pr.println(content[0]);
			pr.println(content[1]);
			pr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Returns the text between the first and any second "=" on the first line whose part before
	 * "=" equals key. Returns "" when no line matches or reading fails.
	 */
	public String readValue(String key) {
		try {
			FileInputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String str = "";
			while ((str = br.readLine()) != null) {
				String[] arr = str.split("=");
				if (arr[0].equals(key)) {
					return arr[1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Because readValue stops at the first match, appending an existing key again leaves the value
	 * it returns unchanged.
	 */
	public void appendKeyValue(String key, String value) {
		try {
			PrintWriter pr = new PrintWriter(new FileOutputStream(file, true));
			pr.println(key + "=" + value);
			pr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取指定文件中的配置文件,
	 * 读取到的格式:
	 * 第1行是 packageId
	 * 第2行是 index
	 * @param file
	 * @return String[] {packageId, index}, or null
	 */
	public static String[] readConfigLines(File file) {
		if (file == null) return null;
		String[] configs = null;
		try {
			FileInputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String packageId = br.readLine();
			String index = br.readLine();
			// Null unless both lines exist; lines after the second are ignored.
			if (packageId != null && index != null) {
				configs = new String[] {packageId, index};	
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configs;
	}
}
