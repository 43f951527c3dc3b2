/*
 * Checks a device-info response and reports it through the parser's callback. A response starting
 * with 0x50 0x01 has its trailing byte checked against a checksum of the rest. Its length-prefixed
 * payload is then checked again, parsed as TLV hex, and four tags are copied into a Hashtable for
 * onDeviceInfo. After either outcome, the shared pendingResponse is cleared and one thread waiting
 * on responseLock is woken.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;
import java.util.List;

final class KClosure2 implements Runnable {
    private DeviceInfoParser parser;
    private final byte[] response;

    KClosure2(DeviceInfoParser deviceInfoParser, byte[] bs) {
        parser = deviceInfoParser;
        response = bs;
    }

    @Override
    public final void run() {
        // Any exception ends run silently and skips the reset and notify below; for example, a
        // response shorter than two bytes throws here.
        try {
            // Responses with other leading bytes are dropped without clearing pendingResponse or
            // notifying.
            if (response[0] == (byte) 0x50 && response[1] == (byte) 0x01) {
                // Last byte is a checksum over everything before it
                byte[] footerData = new byte[response.length - 1];
                System.arraycopy(response, 0, footerData, 0, footerData.length);

                // A mismatch skips parsing and reports CRC_ERROR instead.
                if (Checksum.compute(footerData) == response[footerData.length]) {
                    if (response.length > 2 && response[0] == (byte) 0x50 && response[1] == (byte) 0x01) {
                        if (response.length >= 5) {

                            // Payload length is big-endian in bytes 3 and 4
                            int length = ((response[3] & 0xFF) * 256) + (response[4] & 0xFF);

                            // The array must hold a five-byte header, the payload and one checksum
                            // byte; with length 258 it needs at least 264 bytes.
                            if (response.length >= 5 + length + 1) {
                                byte[] lrcData = new byte[5 + length];
                                System.arraycopy(response, 0, lrcData, 0, lrcData.length);
                                byte lrc = Checksum.compute(lrcData);

                                // This checksum covers only the header and payload. When extra
                                // bytes follow them, it checks a different byte than the
                                // whole-array check above.
                                if (lrc == response[lrcData.length]) {

                                    byte[] bs2 = new byte[length];
                                    System.arraycopy(response, 5, bs2, 0, bs2.length);
                                    String hex = FrameEncoder.toHex(bs2);
                                    List<CapkRecord.CapkTag> tagList = CapkRecord.parseTlv(hex);
                                    String firmwareVersion = CapkRecord.findTag(tagList, "D7").value;
                                    String productId = CapkRecord.findTag(tagList, "D3").value;
                                    String packetFormatId = CapkRecord.findTag(tagList, "D4").value;
                                    String maxSendPacketSize = CapkRecord.findTag(tagList, "DF3A").value;

                                    // The values are stored under fixed key names, exactly as the
                                    // strings returned for each tag.
                                    Hashtable<String, String> deviceInfo = new Hashtable<>();
                                    deviceInfo.put("firmwareVersion", firmwareVersion);
                                    deviceInfo.put("productId", productId);
                                    deviceInfo.put("packetFormatId", packetFormatId);
                                    deviceInfo.put("maxSendPacketSize", maxSendPacketSize);
                                    parser.callback.onDeviceInfo(deviceInfo);
                                }
                            }
                        }
                    }
                } else {
                    parser.callback.onError(CapkCallback.DeviceError.CRC_ERROR, "");
                }

                // Clearing pendingResponse and then notifying under responseLock lets one waiting
                // thread continue.
                DeviceController.pendingResponse = new byte[0];
                synchronized (DeviceController.responseLock) {
                    DeviceController.responseLock.notify();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
