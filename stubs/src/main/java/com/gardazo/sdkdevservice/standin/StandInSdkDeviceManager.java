/* Stand-in: the device manager of the terminal's device-SDK service, written from its callers. */
package com.gardazo.sdkdevservice.standin;

import com.gardazo.sdkdevservice.aidl.deviceManager.SDKDeviceManager;
import com.gardazo.sdkdevservice.aidl.deviceManager.SDKInstallListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * SP install stand-in: reads the firmware file in 1 KB steps, reporting the progress, and keeps
 * the image as the installed SP firmware. A missing or empty file is an error (-1).
 */
public class StandInSdkDeviceManager extends SDKDeviceManager.Stub {
    private byte[] installedSp;

    public synchronized byte[] getInstalledSp() {
        return installedSp;
    }

    @Override
    public void installSp(final String path, int type, final SDKInstallListener listener) {
        new Thread(() -> {
            try {
                File f = new File(path);
                long total = f.length();
                if (!f.isFile() || total == 0) {
                    listener.onError(-1, "no firmware file: " + path);
                    return;
                }
                byte[] image = new byte[(int) total];
                try (InputStream in = new FileInputStream(f)) {
                    int done = 0;
                    while (done < total) {
                        int n = in.read(image, done, (int) Math.min(1024, total - done));
                        if (n < 0) {
                            break;
                        }
                        done += n;
                        listener.onProgress(total, done, (int) (done * 100 / total));
                    }
                }
                synchronized (this) {
                    installedSp = image;
                }
                listener.onSuccess();
            } catch (Exception e) {
                try {
                    listener.onError(-2, String.valueOf(e.getMessage()));
                } catch (Exception ignored) {
                }
            }
        }, "StandInSdkDeviceManager").start();
    }
}
