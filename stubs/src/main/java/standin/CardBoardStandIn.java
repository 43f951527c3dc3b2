/*
 * Stand-in for the card-reader board behind ConsoleDisplay/CardController (a device). It reads the
 * board frames (68 68 68, sequence, length low/high, 68, command, payload, check, 16) from the
 * line and answers each with a frame of the same command and sequence:
 *   0x50 reset -> 00; 0x51 card in slot? -> 33 when a chip card is inserted, else 00;
 *   0x52 arm stripe reader -> the armed byte echoed, then, once a card is swiped, the tracks as a
 *   0x52 frame: 00, track lengths 1-3, the tracks; 0x53/0x54 status -> 00; 0x58 reader setup ->
 *   "OK"; 0x5A card power-on -> 02 + ATR of the inserted card (02 alone without one).
 * Other commands get an empty answer.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CardBoardStandIn implements Runnable {

    private final InputStream in;
    private final OutputStream out;
    private volatile boolean chipInserted = false;
    private volatile String[] swipe;
    private int armedSeq = -1;

    public CardBoardStandIn(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void insertChipCard(boolean inserted) {
        chipInserted = inserted;
    }

    /** The stripe tracks of the next swipe (track 2 as "PAN=YYMMSSS..."). */
    public synchronized void swipeCard(String track1, String track2, String track3) {
        swipe = new String[]{track1, track2, track3};
        if (armedSeq >= 0) {
            sendTracks();
        }
    }

    @Override
    public void run() {
        try {
            int[] frame;
            while ((frame = readFrame()) != null) {
                answer(frame);
            }
        } catch (IOException e) {
            // line closed
        }
    }

    private int[] readFrame() throws IOException {
        int b;
        int heads = 0;
        while (heads < 3) {
            b = in.read();
            if (b < 0) return null;
            heads = b == 0x68 ? heads + 1 : 0;
        }
        int seq = in.read(), lo = in.read(), hi = in.read(), h = in.read(), cmd = in.read();
        if (cmd < 0) return null;
        int len = lo | (hi << 8);
        int[] f = new int[len + 3];
        f[0] = seq;
        f[1] = cmd;
        for (int i = 0; i < len + 1; i++) {
            f[2 + i] = in.read();
        }
        f[len + 2] = in.read(); // 0x16
        return f;
    }

    private synchronized void answer(int[] f) throws IOException {
        int seq = f[0], cmd = f[1];
        int first = f.length > 3 ? f[2] : 0;
        switch (cmd) {
            case 0x50:
                armedSeq = -1;
                send(seq, cmd, new byte[]{0x00});
                break;
            case 0x51:
                send(seq, cmd, new byte[]{(byte) (chipInserted ? 0x33 : 0x00)});
                break;
            case 0x52:
                armedSeq = seq;
                send(seq, cmd, new byte[]{(byte) first});
                if (swipe != null) {
                    sendTracks();
                }
                break;
            case 0x58:
                send(seq, cmd, "OK".getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x5A:
                send(seq, cmd, chipInserted ? new byte[]{0x02, 0x3B, 0x60, 0x00, 0x00} : new byte[]{0x02});
                break;
            case 0x53:
            case 0x54:
                send(seq, cmd, new byte[]{0x00});
                break;
            default:
                send(seq, cmd, new byte[0]);
        }
    }

    private void sendTracks() {
        byte[][] t = new byte[3][];
        for (int i = 0; i < 3; i++) {
            t[i] = swipe[i] == null ? new byte[0] : swipe[i].getBytes(StandardCharsets.US_ASCII);
        }
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(0x00);
        d.write(t[0].length);
        d.write(t[1].length);
        d.write(t[2].length);
        for (byte[] track : t) {
            d.write(track, 0, track.length);
        }
        swipe = null;
        int seq = armedSeq;
        armedSeq = -1;
        try {
            send(seq, 0x52, d.toByteArray());
        } catch (IOException e) {
            // line closed
        }
    }

    private void send(int seq, int cmd, byte[] data) throws IOException {
        byte[] f = new byte[data.length + 10];
        f[0] = f[1] = f[2] = 0x68;
        f[3] = (byte) seq;
        f[4] = (byte) data.length;
        f[5] = (byte) (data.length >> 8);
        f[6] = 0x68;
        f[7] = (byte) cmd;
        System.arraycopy(data, 0, f, 8, data.length);
        int sum = 0;
        for (int i = 6; i < 8 + data.length; i++) sum += f[i] & 0xFF;
        f[8 + data.length] = (byte) sum;
        f[9 + data.length] = 0x16;
        out.write(f);
        out.flush();
    }
}
