/*
 * Sends a RID and a key index, read from a parameter table, as two TLV entries: the index under
 * 9F22, then the RID under DF824B. They go in a frame with command byte 102. In callback mode the
 * table is passed to the listener instead. Both keys must be present and the table must pass the
 * shared parameter check; otherwise INPUT_INVALID is reported.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SendRidIndex implements Runnable {
    private DeviceController controller;
    /**
     * Raw table whose "rid" and "index" values are cast to String, so a non-String value under
     * either key throws ClassCastException.
     */
    private final Hashtable params;

    SendRidIndex(DeviceController controller, Hashtable params) {
        this.controller = controller;
        this.params = params;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onRidIndex(this.params);
            return;
        }

        String ridValue;
        String indexValue;
        // The "index" lookup runs only when "rid" is non-null, because || stops at the first true
        // test.
        if ((ridValue = (String) this.params.get("rid")) == null || (indexValue = (String) this.params.get("index")) == null) {
            this.controller.fail(CapkCallback.DeviceError.INPUT_INVALID, "");
            return;
        }

        if (!TypeConverter.isValidParams(this.params)) {
            this.controller.fail(CapkCallback.DeviceError.INPUT_INVALID, "Invalid input");
            return;
        }

        String payload = "";

        String normalizedIndex = indexValue;
        // For index "9" the padded value is "09", one byte, so the entry is 9F22, then the encoded
        // length of 1, then 09.
        if (normalizedIndex.length() % 2 != 0) {
            normalizedIndex = "0" + normalizedIndex;
        }

        int indexLength = normalizedIndex.length() / 2;
        String encodedIndexLength = CapkRecord.encodeLength(indexLength);
        payload = payload + "9F22" + encodedIndexLength + normalizedIndex;

        String normalizedRid = ridValue;
        if (normalizedRid.length() % 2 != 0) {
            normalizedRid = "0" + normalizedRid;
        }

        int ridLength = normalizedRid.length() / 2;
        String encodedRidLength = CapkRecord.encodeLength(ridLength);
        payload = payload + "DF824B" + encodedRidLength + normalizedRid;

        ByteArrayOutputStream output;
        (output = new ByteArrayOutputStream()).write(AudioConfig.PREFIX);
        output.write(FrameEncoder.hexToBytes(payload), 0, payload.length() / 2);

        DeviceController.timeouts.reset();

        boolean queued;
        if (!(queued = DeviceController.sendFrame(new DataFrame((byte) 102, output.toByteArray())))) {
            this.controller.fail(CapkCallback.DeviceError.DEVICE_BUSY, "");
        }
    }
}
