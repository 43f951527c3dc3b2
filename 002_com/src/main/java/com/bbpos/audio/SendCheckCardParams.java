/*
 * Starts a card check with settings supplied by the caller. In callback mode each non-null setting
 * is put into a table under its own key and handed to the listener. Otherwise a frame is sent
 * under command byte 122. It carries the prefix, the two-byte flags value, and the order ID and
 * random number, each hex-decoded and length-prefixed. The mode, timeout, keys and amount are not
 * written to the frame.
 */
package com.bbpos.audio;

import com.bbpos.bbdevice001.DeviceController.CardInputMode;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SendCheckCardParams implements Runnable {
    private DeviceController controller;
    private final CardInputMode mode;
    private final String timeout;
    /**
     * Flags value. Only its low 16 bits reach the frame, high byte first.
     */
    private final int code;
    private final String orderId;
    private final String randomNumber;
    private final String encPinKey;
    private final String encDataKey;
    private final String encMacKey;
    private final String amount;

    SendCheckCardParams(DeviceController controller, CardInputMode checkCardMode, String checkCardTimeout, String orderID, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int flags) {
        this.controller = controller;
        this.mode = checkCardMode;
        this.timeout = checkCardTimeout;
        this.orderId = orderID;
        this.randomNumber = randomNumber;
        this.encPinKey = encPinKey;
        this.encDataKey = encDataKey;
        this.encMacKey = encMacKey;
        this.amount = amount;
        this.code = flags;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            // Hashtable throws NullPointerException on null values, so each setting is added only
            // when it is present.
            Hashtable<String, Object> callbackInfo = new Hashtable<>();
            if (this.mode != null) {
                callbackInfo.put("checkCardMode", this.mode);
            }
            if (this.timeout != null) {
                callbackInfo.put("checkCardTimeout", this.timeout);
            }
            if (this.orderId != null) {
                callbackInfo.put("orderID", this.orderId);
            }
            if (this.randomNumber != null) {
                callbackInfo.put("randomNumber", this.randomNumber);
            }
            if (this.encPinKey != null) {
                callbackInfo.put("encPinKey", this.encPinKey);
            }
            if (this.encDataKey != null) {
                callbackInfo.put("encDataKey", this.encDataKey);
            }
            if (this.encMacKey != null) {
                callbackInfo.put("encMacKey", this.encMacKey);
            }
            if (this.amount != null) {
                callbackInfo.put("amount", this.amount);
            }
            DeviceController.listener.onCheckCard(callbackInfo);
            return;
        }

        DeviceController.timeouts.reset();

        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        // Flags 0x1234 are written as 0x12 then 0x34. Any bits above the low 16 are dropped.
        output.write((byte) (this.code >> 8));
        output.write((byte) this.code);

        // each optional field is length-prefixed; a missing one is sent as length 0
        if (this.orderId != null) {
            byte[] transactionData = FrameEncoder.hexToBytes(this.orderId);
            // The length prefix is a single byte, because write(int) keeps only the low eight
            // bits. An 8-byte order ID gives 0x08 followed by its 8 bytes.
            output.write(transactionData.length);
            output.write(transactionData, 0, transactionData.length);
        } else {
            output.write(0);
        }

        if (this.randomNumber != null) {
            // The random number follows the same rule. With both fields absent, the frame is the
            // prefix, two flag bytes, 0 and 0.
            byte[] randomData = FrameEncoder.hexToBytes(this.randomNumber);
            output.write(randomData.length);
            output.write(randomData, 0, randomData.length);
        } else {
            output.write(0);
        }

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 122, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
