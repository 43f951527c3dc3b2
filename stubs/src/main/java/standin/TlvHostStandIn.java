/*
 * Stand-in for the TLV host that com.gardazo.ui.TlvSocketClient talks to (address and port come
 * from the app's port.ini). Listens on loopback; each connection carries one frame: 0x7E, the TLV
 * bytes with 0x7E/0x7D escaped as 0x7D followed by the byte with high nibble 5, then 0x7E. The
 * answer is framed the same way and holds the request's TLV followed by the authorisation
 * response code tag 8A = "00" (approved), which is what a host adds to a request it accepts.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TlvHostStandIn implements AutoCloseable {

    private static final int FRAME = 0x7e;
    private static final int ESCAPE = 0x7d;
    private static final byte[] APPROVED = {(byte) 0x8a, 0x02, 0x30, 0x30};

    private final ServerSocket server;
    private volatile byte[] lastRequest;

    public TlvHostStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "tlv-host");
        t.setDaemon(true);
        t.start();
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The unescaped TLV bytes of the last frame received. */
    public byte[] getLastRequest() {
        return lastRequest;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                byte[] request = readFrame(s.getInputStream());
                if (request == null) {
                    continue;
                }
                lastRequest = request;
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                answer.write(request);
                answer.write(APPROVED);
                writeFrame(s.getOutputStream(), answer.toByteArray());
            } catch (IOException e) {
                // closed or client gone; serve the next connection
            }
        }
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != FRAME) {
            if (b == -1) {
                return null;
            }
        }
        while ((b = in.read()) != FRAME) {
            if (b == -1) {
                return null;
            }
            if (b == ESCAPE) {
                b = (in.read() & 0x0f) | 0x70;
            }
            buf.write(b);
        }
        return buf.toByteArray();
    }

    private static void writeFrame(OutputStream out, byte[] data) throws IOException {
        out.write(FRAME);
        for (byte d : data) {
            if ((d & 0xff) == FRAME || (d & 0xff) == ESCAPE) {
                out.write(ESCAPE);
                out.write((d & 0x0f) | 0x50);
            } else {
                out.write(d);
            }
        }
        out.write(FRAME);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
