package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;

/**
 * Two pipes between a transport under test and the reader stand-in, which answers on its own
 * thread: host-to-reader bytes go in through {@link #toReader}, the reader's replies come out of
 * {@link #fromReader}. Also the steps the transport tests share: the service for a mode, one
 * command and its reply.
 */
public final class ReaderLink implements AutoCloseable {
    final OutputStream toReader;
    final InputStream fromReader;
    private final PipedInputStream readerIn;
    private final PipedOutputStream readerOut;

    public ReaderLink() throws IOException {
        this(ReaderStandIn::new);
    }

    /** The link to another reader stand-in, made on the reader's ends of the pipes. */
    public ReaderLink(BiFunction<InputStream, OutputStream, Runnable> reader) throws IOException {
        readerIn = new PipedInputStream(1 << 16);
        toReader = new PipedOutputStream(readerIn);
        PipedInputStream hostIn = new PipedInputStream(1 << 16);
        readerOut = new PipedOutputStream(hostIn);
        fromReader = hostIn;
        Thread t = new Thread(reader.apply(readerIn, readerOut), "reader stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The app's side of the service: connection callbacks, and a trade's requests answered. */
    static class Callbacks implements QPOSService.QPOSServiceListener {
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        final CountDownLatch traded = new CountDownLatch(1);
        final CountDownLatch updated = new CountDownLatch(1);
        MPOSService service;
        volatile QPOSService.DoTradeResult result;
        volatile Hashtable<String, String> card;
        volatile QPOSService.UpdateInformationResult update;

        @Override
        public void onRequestQposConnected() {
            connected.countDown();
        }

        @Override
        public void onRequestQposDisconnected() {
            disconnected.countDown();
        }

        @Override
        public void onRequestSetAmount() {
            service.setAmount("100", "", "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestTime() {
            service.sendTime("20261214120000");
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult r, Hashtable<String, String> decodeData) {
            result = r;
            card = decodeData;
            traded.countDown();
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
            update = result;
            updated.countDown();
        }
    }

    /**
     * The service for a mode, set up as an app does it: getInstance(mode), setContext,
     * initListener; the link stays open between jobs (no automatic disconnect).
     */
    static MPOSService service(QPOSService.CommunicationMode mode, Callbacks callbacks) {
        MPOSService service = MPOSService.getInstance(mode);
        service.setContext(RuntimeEnvironment.getApplication());
        service.initListener(callbacks);
        service.setAutomaticDisconnect(false);
        callbacks.service = service;
        return service;
    }

    /** A goods trade through the service over its transport: the reader reports a swiped card. */
    static void swipeTrade(MPOSService service, Callbacks callbacks) throws InterruptedException {
        service.doTrade(30);
        await(callbacks.traded, "trade result");
        assertEquals(QPOSService.DoTradeResult.MCR, callbacks.result);
        assertEquals("622848*********0018", callbacks.card.get("maskedPAN"));
    }

    /** A firmware image record: type 0x11, length, and the update frame (offset, data) it sends. */
    static byte[] firmwareRecord(int offset, byte[] data) {
        byte[] f = new byte[12 + data.length];
        f[0] = 'D';
        f[1] = 'P';
        f[5] = (byte) data.length;
        f[6] = (byte) (offset >> 24);
        f[7] = (byte) (offset >> 16);
        f[8] = (byte) (offset >> 8);
        f[9] = (byte) offset;
        System.arraycopy(data, 0, f, 12, data.length);
        for (int i = 0; i < f.length; i++) if (i != 11) f[11] ^= f[i];
        byte[] r = new byte[3 + f.length];
        r[0] = 0x11;
        r[1] = (byte) (f.length >> 8);
        r[2] = (byte) f.length;
        System.arraycopy(f, 0, r, 3, f.length);
        return r;
    }

    static void await(CountDownLatch latch, String what) throws InterruptedException {
        assertTrue(what, latch.await(30, TimeUnit.SECONDS));
    }

    /** Reader bytes that arrive within timeoutMillis (0 if none), as a bulk IN transfer returns them. */
    int read(byte[] buf, int offset, int length, int timeoutMillis) {
        try {
            long end = System.currentTimeMillis() + Math.max(timeoutMillis, 1);
            while (fromReader.available() == 0) {
                if (System.currentTimeMillis() >= end) return 0;
                Thread.sleep(1);
            }
            return fromReader.read(buf, offset, Math.min(length, fromReader.available()));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        toReader.close();
        readerOut.close();
    }
}
