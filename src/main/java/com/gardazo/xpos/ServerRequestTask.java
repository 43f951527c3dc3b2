/*
 * AsyncTask that posts a DeviceInfo to the server and reports each step through showMessage.
 * onPreExecute posts a progress note, doInBackground runs sendRequest, and onPostExecute passes
 * the String result to handleResponse. handleResponse picks a message from the result: null, empty
 * and "error" each give their own failure text. Otherwise the JSON value under the method key
 * decides between success and failure.
 */
package com.gardazo.xpos;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one HTTP call off the main thread and reports the outcome only through showMessage, which
 * writes to Tip.
 */
public class ServerRequestTask extends AsyncTask {

    
    /**
     * The system property pos.server.url overrides the built-in default base address.
     */
    private String baseUrl = System.getProperty("pos.server.url", "http://pos-server.example:8090");

    private DeviceInfo request;
    private String method = "";
    private String path = "";


    /**
     * Every outcome, success included, is written through Tip.logErrorMessage with the same
     * prefix.
     */
    public void showMessage(String message) {
        Tip.logErrorMessage("https error: " + message);
    }


    public ServerRequestTask(DeviceInfo request, String path) {
        this.request = request;
        // This constructor leaves method empty, and sendRequest prefixes baseUrl with "/" and
        // the empty method.
        this.path = path;
    }

    public ServerRequestTask(DeviceInfo request, String method, String path) {
        this.request = request;
        this.method = method;
        this.path = path;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        showMessage("提交结果到服务器...." );
    }


    protected String sendRequest(String... params) {
        String result = null;
        // The URL is the base, a slash, the method, then the path. With method "rpush" and path
        // "/x" the request goes to base + "/rpush/x".
        String url = baseUrl + "/" + method + path;
        result = HttpUtil.postRequest(url, method, request, null);
        return result;
    }

    /**
     * Called from onPostExecute, and it calls super.onPostExecute itself.
     */
    protected void handleResponse(String result) {
        super.onPostExecute(result);
        if (result == null) {
            showMessage("  \n" + "提交失败！！请检查网络" + "\n  ");
            return;
        }
        if (result.equals("")) {
            showMessage("  \n" + "异常！！请检查网络" + "\n  ");
            return;
        }
        if (result.equals("error")) {

            showMessage("  \n" + "异常了！请检查网络" + "\n  ");
            return;
        }

        JSONObject root;
        try {
            root = new JSONObject(result);
            // getString throws JSONException when the key is missing, which falls through to the
            // failure message.
            String response = root.getString(method);
            Tip.logError("rpush--: " + response);

            if ("rpush".equals(method)) {
                // "OK" anywhere in the value, at the start included, counts as success.
                if (response.indexOf("OK") >= 0) {
                    showMessage("  \n" + "测试结果提交成功" + "\n  ");

                } else {
                    showMessage("  \n" + "出错了，有可能是超时了" + "\n  ");

                }
            } else {
                // Only "rpush" and "get" can report success. Any other method, and "get" with an
                // empty value, always shows the failure text.
                if ("get".equals(method) && response != null && !"".equals(response)) {
                    showMessage("  \n" + "测试结果提交成功" + "\n  ");
                } else {

                    showMessage("  \n" + "出错了，有可能是超时了" + "\n  ");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage("  \n" + "出错了，有可能是超时了" + "\n  ");
        }
    }

    protected void onPostExecute(Object object) {
        String result = (String) object;
        handleResponse(result);
    }

    protected Object doInBackground(Object[] params) {
        return sendRequest();
    }
}
