/*
 * Stand-in for the serial-port daemon (package com.gardazo.spdaemon) of the integrated terminals:
 * it owns the reader's UART and lends it to one app session at a time. startSession gives the port
 * to a package (0) unless another package holds it (1); the session's listener gets every byte the
 * reader sends; write puts the app's bytes on the line; finish ends the session. The port is the
 * pair of streams it is built on (for example an android_serialport_api.SerialPort's).
 */
package standin;

import android.os.RemoteException;

import com.gardazo.isp.ISPListener;
import com.gardazo.isp.ISPManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SpDaemonStandIn extends ISPManager.Stub implements Runnable {

    private final InputStream in;
    private final OutputStream out;
    private String owner = "";
    private ISPListener client;

    public SpDaemonStandIn(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public synchronized int startSession(int userType, String packageName, ISPListener listener) {
        if (!owner.isEmpty() && !owner.equals(packageName)) {
            return 1;
        }
        owner = packageName;
        client = listener;
        return 0;
    }

    @Override
    public synchronized String getCurrentUsedPackageName() {
        return owner;
    }

    @Override
    public synchronized void finish(int userType, String packageName) {
        if (owner.equals(packageName)) {
            owner = "";
            client = null;
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) throws RemoteException {
        try {
            out.write(data, offset, length);
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public void writeArray(byte[] data) throws RemoteException {
        write(data, 0, data.length);
    }

    @Override
    public void flush() throws RemoteException {
        try {
            out.flush();
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }

    /** Hands what the reader sends to the session's listener, until the port closes. */
    @Override
    public void run() {
        byte[] buf = new byte[512];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                ISPListener l;
                synchronized (this) {
                    l = client;
                }
                if (l != null && n > 0) {
                    l.onData(Arrays.copyOf(buf, n));
                }
            }
        } catch (IOException | RemoteException e) {
            // port closed
        }
    }
}
