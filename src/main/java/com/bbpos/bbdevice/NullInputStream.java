/*
 * NullInputStream forwards every InputStream operation to one shared empty ByteArrayInputStream,
 * so reads report end of stream and available reports zero. Because that stream is static, all
 * instances share one position and mark.
 */
package com.bbpos.bbdevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream subclass whose operations all go to an empty stream, so a read reports end of
 * stream.
 */
final class NullInputStream extends InputStream {
    protected static final byte[] key = new byte[] {0, 0, 0, 0};
    private static final InputStream empty = new ByteArrayInputStream(new byte[0]);

    @Override
    public final int available() throws IOException {
        return empty.available();
    }

    @Override
    public final void close() throws IOException {
        empty.close();
    }

    @Override
    public final void mark(int readlimit) {
        empty.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return empty.markSupported();
    }

    @Override
    public final int read() throws IOException {
        return empty.read();
    }

    /**
     * Returns the count c from the underlying read unchanged.
     */
    @Override
    public final int read(byte[] b) throws IOException {
        int c = empty.read(b);
        // At end of stream c is -1, so Math.max clamps the length to 0 and the copy moves nothing.
        byte[] b2 = new byte[Math.max(c, 0)];
        System.arraycopy(b, 0, b2, 0, b2.length);
        return c;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // The underlying read checks off and len against b, throwing IndexOutOfBoundsException for
        // an invalid range.
        int c = empty.read(b, off, len);
        byte[] b2 = new byte[Math.max(c, 0)];
        System.arraycopy(b, 0, b2, 0, b2.length);
        return c;
    }

    @Override
    public final void reset() throws IOException {
        empty.reset();
    }

    @Override
    public final long skip(long n) throws IOException {
        // Returns 0 for any n, since no bytes remain to skip.
        return empty.skip(n);
    }
}
