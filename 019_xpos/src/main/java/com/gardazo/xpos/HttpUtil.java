/*
 * Sends a request object's string form to an HTTP endpoint and returns the response body. The
 * object's text is URI-encoded and appended to the URL, then sent with a new DefaultHttpClient on
 * each call, and the body is read as UTF-8. encryptData pads an object's text to whole 8-character
 * blocks, builds an 8-character key from the device serial and model, and hex-encodes what
 * CryptoUtil returns. No state is kept between calls.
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
     * The payload travels in the URL itself, not in a request body. request must be non-null
     * because toString is called on it. If the body cannot be read or parsed, the result is an
     * empty string.
     */
    public static <T1, T2> String httpPost(String urlStr, String appID, T1 request, Class<T2> responseType) {
        String result = null;
        String gStr = request.toString();
        if (gStr == null) {
            gStr = "";
        }
        // The encoded text is joined straight onto urlStr, so urlStr must already end with
        // whatever separator the endpoint expects. Uri.encode escapes characters such as spaces
        // and '&' so they cannot break the query.
        urlStr += Uri.encode(gStr);
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(urlStr);

        HttpResponse httpResponse = null;
        try {
            httpResponse = client.execute(httpPost);
            if (httpResponse == null) {
                return "";
            }
            try {
                result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } catch (ParseException e) {
                Logger.logError("error: " + e.toString());
                result = "";
            } catch (IOException e) {
                Logger.logError("error: " + e.toString());
                result = "";
            }
        } catch (ClientProtocolException e) {
            Logger.logError("error: " + e.toString());

        } catch (IOException e) {
        	e.printStackTrace();
            Logger.logError("error: " + e.toString());
            result = "";
        }
        Logger.logErrorMessage("response: " + result);
        return result;
    }
    /**
     * Same steps as httpPost but uses GET. Here a failure while reading the body gives the string
     * "error" rather than an empty string.
     */
    public static <T1, T2> String httpGet(String urlStr, String appID, T1 request, Class<T2> responseType) {
        String result = null;
        String gStr = request.toString();
        if (gStr == null) {
            gStr = "";
        }
        urlStr += Uri.encode(gStr);
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlStr);

        HttpResponse httpResponse = null;
        try {
            httpResponse = client.execute(httpGet);
            if (httpResponse == null) {
                return "";
            }
            try {
                result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            } catch (ParseException e) {
                Logger.logError("error: " + e.toString());
                result = "error";
            } catch (IOException e) {
                Logger.logError("error: " + e.toString());
                result = "error";
            }
        } catch (ClientProtocolException e) {
            Logger.logError("error: " + e.toString());

        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("error: " + e.toString());
        }
        Logger.logErrorMessage("response: " + result);
        return result;
    }
    public static <T1> String encryptData(T1 sendData) {
        if (sendData == null) {
            return null;
        }
        String jsonStr = sendData.toString();
        Logger.logErrorMessage("doSendData jsonStr=" + jsonStr);
        // Appending 37 zeros and then cutting to a multiple of 8 always adds between 30 and 37
        // zeros. For example, 10 characters become 47, which is cut to 40 (5 blocks), so 30 zeros
        // are added. 16 characters become 53, which is cut to 48, so 32 zeros are added.
        jsonStr += "0000000000000000000000000000000000000";

        int blockSize = jsonStr.length() / 8;
        jsonStr = jsonStr.substring(0, blockSize * 8);

        // Only the first 8 characters are kept. The fixed suffix therefore enters the key only
        // when the serial and model together are shorter than 8 characters.
        String key = DeviceInfo.getDeviceSerial() + DeviceInfo.getModel() + "20150719";
        key = key.substring(0, 8);
        byte[] bytes = new byte[0];
        try {
            bytes = CryptoUtil.encrypt(key.getBytes("GBK"), jsonStr.getBytes("GBK"));
        } catch (Exception e) {

        }

        jsonStr = ByteUtil.bytesToHex(bytes);
        return jsonStr;
    }
}
