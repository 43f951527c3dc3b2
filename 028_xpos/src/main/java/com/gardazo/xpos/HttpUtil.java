package com.gardazo.xpos;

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
    public static String postRequest(String url, String method, Object jsonStr, Class cls) {
        String message = jsonStr.toString();
        if (message == null) {
            message = "";
        }
        String str = url + message;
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
                    PosLog.logError("error: " + e.toString());
                    result = "";
                } catch (IOException e) {
                    PosLog.logError("error: " + e.toString());
                    result = "";
                }
            } else {
                return "";
            }
        } catch (ClientProtocolException e) {
            PosLog.logError("error: " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            PosLog.logError("error: " + e.toString());
            result = "";
        }
        PosLog.logFailure("response: " + result);
        return result;
    }

    public static String getRequest(String url, String method, Object jsonStr, Class cls) {
        String message = jsonStr.toString();
        if (message == null) {
            message = "";
        }
        String str = url + message;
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
                    PosLog.logError("error: " + e.toString());
                    result = "error";
                } catch (IOException e) {
                    PosLog.logError("error: " + e.toString());
                    result = "error";
                }
            } else {
                return "";
            }
        } catch (ClientProtocolException e) {
            PosLog.logError("error: " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            PosLog.logError("error: " + e.toString());
        }
        PosLog.logFailure("response: " + result);
        return result;
    }

    public static String encryptJson(Object json) {
        if (json == null) {
            return null;
        }
        String jsonStr = json.toString();
        PosLog.logFailure("doSendData jsonStr=" + jsonStr);
        // pad with '0' and cut to a multiple of the 8-byte block size
        jsonStr += "0000000000000000000000000000000000000";
        jsonStr = jsonStr.substring(0, jsonStr.length() / 8 * 8);
        String key = DeviceUtil.getBrand() + DeviceUtil.getModel() + "20150719";
        key = key.substring(0, 8);
        byte[] data = new byte[0];
        try {
            data = ByteOps.tripleDesEncryptEcb(key.getBytes("GBK"), jsonStr.getBytes("GBK"));
        } catch (Exception e) {
        }
        return HexUtil.bytesToHex(data);
    }
}
