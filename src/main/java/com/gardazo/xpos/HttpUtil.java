/*
 * Sends a payload to a server by URL-encoding it onto the given URL, and returns the response body
 * as UTF-8 text. It also turns JSON into a hex string encrypted with triple DES in ECB mode.
 * postRequest and getRequest share one flow: encode, run on a new DefaultHttpClient, read the
 * entity, then log. They differ only in the request verb and their results on failure.
 */
package com.gardazo.xpos;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
    /**
     * The payload travels in the URL, so the POST has no body. After a ClientProtocolException the
     * result stays null, while other I/O failures give an empty string.
     */
    public static String postRequest(String url, String method, Object jsonStr, Class cls) {
        String message = jsonStr.toString();
        if (message == null) {
            message = "";
        }
        // Uri.encode escapes the whole payload, so url must already end where the payload belongs,
        // such as with a query parameter and "=".
        String str = url + Uri.encode(message);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(str);
        HttpResponse httpResponse = null;
        String result = null;
        try {
            httpResponse = httpClient.execute(httpRequest);
            if (httpResponse != null) {
                try {
                    result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                } catch (ParseException e) {
                    Tip.logError("error: " + e.toString());
                    result = "";
                } catch (IOException e) {
                    Tip.logError("error: " + e.toString());
                    result = "";
                }
            } else {
                return "";
            }
        } catch (ClientProtocolException e) {
            Tip.logError("error: " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Tip.logError("error: " + e.toString());
            result = "";
        }
        Tip.logErrorMessage("response: " + result);
        return result;
    }

    /**
     * If the body cannot be read, the result is "error". If the request itself fails, the result
     * stays null.
     */
    public static String getRequest(String url, String method, Object jsonStr, Class cls) {
        String message = jsonStr.toString();
        if (message == null) {
            message = "";
        }
        String str = url + Uri.encode(message);
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpRequest = new HttpGet(str);
        HttpResponse httpResponse = null;
        String result = null;
        try {
            httpResponse = httpClient.execute(httpRequest);
            if (httpResponse != null) {
                try {
                    result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                } catch (ParseException e) {
                    Tip.logError("error: " + e.toString());
                    result = "error";
                } catch (IOException e) {
                    Tip.logError("error: " + e.toString());
                    result = "error";
                }
            } else {
                return "";
            }
        } catch (ClientProtocolException e) {
            Tip.logError("error: " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Tip.logError("error: " + e.toString());
        }
        Tip.logErrorMessage("response: " + result);
        return result;
    }

    public static String encryptJson(Object json) {
        if (json == null) {
            return null;
        }
        String jsonStr = json.toString();
        Tip.logErrorMessage("doSendData jsonStr=" + jsonStr);
        // pad with '0' and cut to a multiple of the 8-byte block size
        jsonStr += "0000000000000000000000000000000000000";
        // Integer division rounds the length down to a multiple of 8. A 10-character text grows to
        // 47 and is cut to 40; one of 16 grows to 53 and is cut to 48.
        jsonStr = jsonStr.substring(0, jsonStr.length() / 8 * 8);
        // The 8-character suffix means the text has at least 8 characters, so substring cannot
        // throw.
        String key = AudioControl.getBrand() + AudioControl.getModel() + "20150719";
        key = key.substring(0, 8);
        byte[] data = new byte[0];
        try {
            // Any failure here is swallowed, which leaves data as the empty array that then gets
            // hex-encoded.
            data = DesCipher.tripleDesEncryptEcb(key.getBytes("GBK"), jsonStr.getBytes("GBK"));
        } catch (Exception e) {
        }
        return Util.byteArray2Hex(data);
    }
}
