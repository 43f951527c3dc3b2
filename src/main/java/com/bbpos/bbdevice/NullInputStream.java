package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream subclass whose operations all go through a reference cast to InputStream.
 */
final class NullInputStream extends InputStream {
    protected static final byte[] key = new byte[] {0, 0, 0, 0};

    @Override
    public final int available() throws IOException {
        return ((InputStream) null).available();
    }

    @Override
    public final void close() throws IOException {
        ((InputStream) null).close();
    }

    @Override
    public final void mark(int readlimit) {
        ((InputStream) null).mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return ((InputStream) null).markSupported();
    }

    @Override
    public final int read() throws IOException {
        return ((InputStream) null).read();
    }

    /**
     * Returns the count c from the underlying read unchanged.
     */
    @Override
    public final int read(byte[] b) throws IOException {
        int c = ((InputStream) null).read(b);
        byte[] b2 = new byte[c];
        System.arraycopy(b, 0, b2, 0, b2.length);
        return c;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int c = ((InputStream) null).read(b, off, len);
        byte[] b2 = new byte[c];
        System.arraycopy(b, 0, b2, 0, b2.length);
        return c;
    }

    @Override
    public final void reset() throws IOException {
        ((InputStream) null).reset();
    }

    @Override
    public final long skip(long n) throws IOException {
        return ((InputStream) null).skip(n);
    }
}
