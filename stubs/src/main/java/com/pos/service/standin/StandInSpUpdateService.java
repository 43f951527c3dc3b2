/* Stand-in for the smart terminal's system services (not the project's code); see the class comment. */
package com.pos.service.standin;

import com.pos.sdk.accessory.IPosSpUpdate;
import com.pos.sdk.accessory.IPosSpUpdateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Stand-in for the terminal's SP firmware update service ("com.pos.service.spupdate"): reads the
 * firmware file in 1 KB steps, reports the progress in percent and keeps the image as the
 * installed SP firmware. A missing or empty file is reported by onError (-1).
 */
public class StandInSpUpdateService extends IPosSpUpdate.Stub {
    private byte[] installed;

    public synchronized byte[] getInstalled() {
        return installed;
    }

    @Override
    public int updateSpFirmware(final String path, final IPosSpUpdateListener listener) {
        final File f = path == null ? null : new File(path);
        if (f == null || !f.isFile() || f.length() == 0) {
            new Thread(() -> {
                try {
                    listener.onError(-1, 0);
                } catch (Exception ignored) {
                }
            }).start();
            return 0;
        }
        new Thread(() -> {
            try {
                byte[] image = new byte[(int) f.length()];
                try (InputStream in = new FileInputStream(f)) {
                    int done = 0;
                    while (done < image.length) {
                        int n = in.read(image, done, Math.min(1024, image.length - done));
                        if (n < 0) {
                            break;
                        }
                        done += n;
                        listener.onProgressUpdate(String.valueOf(done * 100 / image.length));
                    }
                }
                synchronized (this) {
                    installed = image;
                }
                listener.onSuccess(0, 0);
            } catch (Exception e) {
                try {
                    listener.onError(-2, 0);
                } catch (Exception ignored) {
                }
            }
        }, "StandInSpUpdateService").start();
        return 0;
    }
}
