/*
 * Sends a numbered call to the server over HTTP on a new thread and reports back on the main
 * thread. executeService starts the thread, call makes the request and builds an SPResponse, and
 * the listener gets onSuccess when that response has an item list and onError otherwise. The base
 * URL is read from a system property on every call, so it must be set before a request is made.
 */
package sr.pago.sdk.api;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Code;
import sr.pago.sdk.object.PixzelleClass;

/**
 * Calls the web services of the server by number. Web service N is posted to {base}/N with the
 * params as a JSON array; the server answers {"items":[{"name":...}]} on success and
 * {"code":...,"message":...,"error":...} with an error status otherwise.
 */
public class ServiceCore {

    /** System property that holds the base URL of the server. */
    public static final String URL_PROPERTY = "sr.pago.sdk.url";

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
     * started the call.
     */
    private final Handler handler;

    public ServiceCore(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Runs the call on a worker thread and answers the listener on the main thread; extra is not sent.
     */
    @SuppressWarnings("unchecked")
    public void executeService(final int operation, final WebServiceListener listener, final Object[] params, Object extra) {
        // Each call gets its own thread, so calls may finish in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SPResponse response = call(operation, params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Items are null only for an error status, a missing server URL or a
                        // caught exception. A 2xx answer with no items gives an empty list and
                        // still counts as success. The service number is passed as both operation
                        // and requestCode.
                        if (response.getItems() != null) {
                            listener.onSuccess(operation, response, operation);
                        } else {
                            listener.onError(operation, response, operation);
                        }
                    }
                });
            }
        }).start();
    }

    private static SPResponse<PixzelleClass> call(int operation, Object[] params) {
        String base = System.getProperty(URL_PROPERTY);
        if (base == null) {
            // A missing URL is reported as an error response with empty code and error, before any
            // connection is made.
            return new SPResponse<>("", "No server set in " + URL_PROPERTY, "", null);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/" + operation).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JSONArray body = new JSONArray();
            for (Object param : params) {
                body.put(param);
            }
            // The body is written and the stream closed before getResponseCode, which completes
            // the request and waits for the status.
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Statuses below 400 are read from the input stream and others from the error stream.
            // The error stream can be null, in which case "{}" is parsed so the defaults below
            // apply.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject(in == null ? "{}" : read(in));
            // Any status outside 200–299 is an error, including a 3xx read from the input stream.
            // The code falls back to the status, for example "404" when the body has no code.
            if (status / 100 != 2) {
                return new SPResponse<>(json.optString("code", String.valueOf(status)),
                        json.optString("message"), json.optString("error"), null);
            }
            List<PixzelleClass> items = new ArrayList<>();
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                // Web service 66 answers with redeemed codes, so its items are built as Code.
                // Every other service gets plain PixzelleClass items that hold only the name.
                PixzelleClass item = operation == 66 ? new Code() : new PixzelleClass();
                item.setName(array.getJSONObject(i).optString("name"));
                items.add(item);
            }
            return new SPResponse<>(json.optString("code"), json.optString("message"), json.optString("error"), items);
        } catch (IOException | JSONException e) {
            return new SPResponse<>("", e.toString(), "", null);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at the end of the stream; the loop stops on any count that is not above
        // zero.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
