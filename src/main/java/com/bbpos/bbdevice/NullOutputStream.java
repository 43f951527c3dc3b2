/*
 * Stream that accepts writes and drops the bytes; each method delegates to one shared static sink
 * that keeps no state.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream subclass whose operations all go to a stream that discards what is written.
 */
final class NullOutputStream extends OutputStream {
    protected static final byte[] key = new byte[] {0, 0, 0, 0};
    /**
     * Only write(int) is overridden, with an empty body; OutputStream's inherited array writes
     * loop over it, and its close and flush do nothing.
     */
    private static final OutputStream discard = new OutputStream() {
        @Override
        public void write(int b) {
        }
    };

    @Override
    public final void close() throws IOException {
        discard.close();
    }

    @Override
    public final void flush() throws IOException {
        discard.flush();
    }

    @Override
    public final void write(byte[] b) throws IOException {
        discard.write(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        byte[] b2 = new byte[len];
        System.arraycopy(b, off, b2, 0, b2.length);
        // The inherited write checks bounds before dropping bytes, so a null array or a bad offset
        // or length still throws.
        discard.write(b, off, len);
    }

    @Override
    public final void write(int b) throws IOException {
        discard.write(b);
    }
}
