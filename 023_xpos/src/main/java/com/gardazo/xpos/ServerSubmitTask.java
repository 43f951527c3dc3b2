/*
 * Runs as an AsyncTask: doInBackground calls postRequest, and onPostExecute passes its string to
 * handleResult. handleResult sorts the reply into outcomes and logs each one through showStatus as
 * an error-level message. A reply only counts as success when it parses as JSON and the value
 * stored under mapKey passes the check for that key.
 */
package com.gardazo.xpos;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerSubmitTask extends AsyncTask<String, String, String> {
    private RequestItem item;
    private String baseUrl = "http://submit.example:8090";
    private String requestUrl = "";
    private String mapKey = "";

    public void showStatus(String statusMessage) {
        Logger.logError("https error: " + statusMessage);
    }

    /**
     * baseUrl is prefixed to url here, and mapKey stays empty. Any JSON reply is therefore looked
     * up under "", which matches neither branch in handleResult.
     */
    public ServerSubmitTask(RequestItem itemBean, String url) {
        this.item = itemBean;
        this.requestUrl = this.baseUrl + url;
    }

    /**
     * The given requestUrl is used exactly as passed, without baseUrl.
     */
    public ServerSubmitTask(RequestItem item, String mapKey, String requestUrl) {
        this.item = item;
        this.mapKey = mapKey;
        this.requestUrl = requestUrl;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showStatus("提交结果到服务器....");
    }

    protected String postRequest(String... arg0) {
        String reqResult = "";

        return reqResult;
    }

    protected void handleResult(String res) {
        // This calls the superclass onPostExecute directly, because the override of onPostExecute
        // only forwards to this method.
        super.onPostExecute(res);

        // A null, empty or "error" reply each logs its own network message and returns before any
        // JSON parsing.
        if (null == res) {
            showStatus("  \n提交失败！！请检查网络\n  ");
            return;
        }

        if (res.equals("")) {
            showStatus("  \n异常！！请检查网络\n  ");
            return;
        }

        if (res.equals("error")) {
            showStatus("  \n异常了！请检查网络\n  ");
            return;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(res);
            // getString throws a JSONException when mapKey is absent, which leads to the final
            // timeout message.
            String data = json.getString(mapKey);
            Logger.logErrorTagged("rpush--: " + data);

            if ("rpush".equals(mapKey)) {
                int indexOf = data.indexOf("OK");
                // Counts as success when "OK" appears anywhere in the value, including at the
                // start.
                if (indexOf >= 0) {
                    showStatus("  \n测试结果提交成功\n  ");
                    return;
                }
            } else if ("get".equals(mapKey)) {
                // An empty "get" value is not counted as success, so it falls through to the final
                // message.
                if (data == null || "".equals(data)) {

                } else {
                    showStatus("  \n测试结果提交成功\n  ");
                    return;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on a JSON error, on a mapKey other than rpush or get, or on a value that fails
        // its check.
        showStatus("  \n出错了，有可能是超时了\n  ");
    }

    @Override
    protected void onPostExecute(String res) {
        handleResult(res);
    }

    @Override
    protected String doInBackground(String... params) {
        return postRequest(params);
    }
}
