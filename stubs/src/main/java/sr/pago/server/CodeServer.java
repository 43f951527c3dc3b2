/*
 * Stand-in for the payment service's server, on loopback, for what the build calls of it: web
 * service 66, code redemption. It holds a set of codes; each can be redeemed once. Point the SDK
 * at it with the system property sr.pago.sdk.url = getUrl().
 */
package sr.pago.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CodeServer {

    private final HttpServer server;
    private final Set<String> codes;

    public CodeServer(String... codes) throws IOException {
        this.codes = new HashSet<>(Arrays.asList(codes));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/66", this::redeem);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void redeem(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status;
        try {
            String code = new JSONArray(read(exchange.getRequestBody())).getString(0);
            boolean redeemed;
            synchronized (codes) {
                redeemed = codes.remove(code);
            }
            if (redeemed) {
                status = 200;
                answer.put("items", new JSONArray().put(new JSONObject().put("name", code)));
            } else {
                status = 404;
                answer.put("code", "404").put("message", "Code not valid or already redeemed").put("error", "InvalidCode");
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
