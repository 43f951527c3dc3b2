package com.gardazo.xpos;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The audio codec kernel (native a01jni, absent here) with the jack's far end cut short: a frame
 * handed to the kernel goes to the reader stand-in as bytes instead of tones, and while the
 * kernel receives, the reader's reply comes back as the decoded string. Status 4 acknowledges the
 * audio parameters, status 3 a sent frame. The EMV kernel's calls do nothing here; the amount it
 * is given is kept, in hex.
 */
@Implements(A01Kernel.class)
public class ShadowA01Kernel {
    public static volatile ReaderLink link;
    public static volatile String amount;
    private static volatile int status;
    private static volatile boolean receiving;

    @Implementation
    protected void java_mobile_init() {
        status = 0;
        receiving = false;
    }

    @Implementation
    protected void java_mobile_para_cfg(byte[] params) {
        status = 4;
    }

    @Implementation
    protected void java_mobile_send_data(byte[] frame) {
        try {
            link.toReader.write(frame);
            link.toReader.flush();
            status = 3;
        } catch (IOException e) {
            status = 0;
        }
    }

    @Implementation
    protected void java_mobile_continue_send_data() {
    }

    @Implementation
    protected int java_mobile_pull_status() {
        return status;
    }

    @Implementation
    protected void java_mobile_init_receive() {
        receiving = true;
    }

    @Implementation
    protected void java_mobile_conntinue_receive() {
    }

    @Implementation
    protected byte[] java_mobile_get_string() {
        if (!receiving) {
            return new byte[0];
        }
        byte[] buf = new byte[256];
        int n = link.read(buf, 0, buf.length, 1);
        return n > 0 ? java.util.Arrays.copyOf(buf, n) : new byte[0];
    }

    @Implementation
    protected byte[] java_mobile_pull_audio_data() {
        return new byte[0];
    }

    @Implementation
    protected void java_mobile_decode_audio(byte[] samples) {
    }

    @Implementation
    protected void java_set_jump_threshold_positive(int positive, int negative) {
    }

    @Implementation
    protected void java_set_amount(byte[] amount, int length) {
        ShadowA01Kernel.amount = Util.byteArray2Hex(java.util.Arrays.copyOf(amount, length));
    }
}
