/*
 * Validates a CAPK record and builds one TLV byte payload from it, which the controller then sends
 * in parts. run returns at once if the controller is not ready. In callback mode it only passes a
 * description of the record to the listener. Otherwise the record must pass the format check, and
 * its checksum must match the one computed from it, ignoring case; either failure is reported as
 * INPUT_INVALID with its own message. Seven fields are then each padded to whole bytes and
 * appended as tag, encoded length and value.
 */
package com.bbpos.audio;

final class SendCapkData implements Runnable {
    private DeviceController controller;
    /**
     * run calls length() on the modulus, exponent, index, expiry, algorithm, hash and checksum
     * strings, so each of these must be non-null.
     */
    private final CapkRecord record;

    SendCapkData(DeviceController controller, CapkRecord capkRecord) {
        this.controller = controller;
        this.record = capkRecord;
    }

    @Override
    public final void run() {
        if (!this.controller.isReady()) {
            return;
        }

        if (DeviceController.callbackMode) {
            DeviceController.listener.onCapkData(TypeConverter.describe(this.record));
            return;
        }

        if (!TypeConverter.isValidFormat(this.record)) {
            this.controller.fail(CapkCallback.DeviceError.INPUT_INVALID, "Invalid input. CAPK format error");
            return;
        }

        // equalsIgnoreCase lets a lowercase checksum match an uppercase computed one. A null
        // record checksum compares false and is rejected here.
        String expected = TypeConverter.computeChecksum(this.record);
        if (!expected.equalsIgnoreCase(this.record.checksum)) {
            this.controller.fail(CapkCallback.DeviceError.INPUT_INVALID, "Invalid input. CAPK checksum error");
            return;
        }

        // Entries are appended in a fixed order: DF824A modulus, DF824B exponent, 9F22 index,
        // DF824D expiry, DF8250 algorithm, DF824E hash, then DF824F checksum.
        String payload = "";

        // A hex string of odd length gets a leading zero so it fills whole bytes. For example
        // "ABC" becomes "0ABC", which is two bytes, so encodeLength is given 2. The same step
        // repeats for each field below.
        String normalizedModulus = this.record.modulus;
        if (normalizedModulus.length() % 2 != 0) {
            normalizedModulus = "0" + normalizedModulus;
        }

        int modulusLength = normalizedModulus.length() / 2;
        String encodedModulusLength = CapkRecord.encodeLength(modulusLength);
        payload = payload + "DF824A" + encodedModulusLength + normalizedModulus;

        String normalizedExponent = this.record.exponent;
        if (normalizedExponent.length() % 2 != 0) {
            normalizedExponent = "0" + normalizedExponent;
        }

        int exponentLength = normalizedExponent.length() / 2;
        String encodedExponentLength = CapkRecord.encodeLength(exponentLength);
        payload = payload + "DF824B" + encodedExponentLength + normalizedExponent;

        String normalizedIndex = this.record.index;
        if (normalizedIndex.length() % 2 != 0) {
            normalizedIndex = "0" + normalizedIndex;
        }

        int indexLength = normalizedIndex.length() / 2;
        String encodedIndexLength = CapkRecord.encodeLength(indexLength);
        payload = payload + "9F22" + encodedIndexLength + normalizedIndex;

        String normalizedExpiry = this.record.expiry;
        if (normalizedExpiry.length() % 2 != 0) {
            normalizedExpiry = "0" + normalizedExpiry;
        }

        int expiryLength = normalizedExpiry.length() / 2;
        String encodedExpiryLength = CapkRecord.encodeLength(expiryLength);
        payload = payload + "DF824D" + encodedExpiryLength + normalizedExpiry;

        String normalizedAlgorithm = this.record.algorithm;
        if (normalizedAlgorithm.length() % 2 != 0) {
            normalizedAlgorithm = "0" + normalizedAlgorithm;
        }

        int algorithmLength = normalizedAlgorithm.length() / 2;
        String encodedAlgorithmLength = CapkRecord.encodeLength(algorithmLength);
        payload = payload + "DF8250" + encodedAlgorithmLength + normalizedAlgorithm;

        String normalizedHash = this.record.hash;
        if (normalizedHash.length() % 2 != 0) {
            normalizedHash = "0" + normalizedHash;
        }

        int hashLength = normalizedHash.length() / 2;
        String encodedHashLength = CapkRecord.encodeLength(hashLength);
        payload = payload + "DF824E" + encodedHashLength + normalizedHash;

        String normalizedChecksum = this.record.checksum;
        if (normalizedChecksum.length() % 2 != 0) {
            normalizedChecksum = "0" + normalizedChecksum;
        }

        int checksumLength = normalizedChecksum.length() / 2;
        String encodedChecksumLength = CapkRecord.encodeLength(checksumLength);
        // The checksum checked above is also carried as the final entry of the payload.
        payload = payload + "DF824F" + encodedChecksumLength + normalizedChecksum;

        // the payload is sent in parts by the controller
        DeviceController.capkPayload = FrameEncoder.hexToBytes(payload);
        // Both shared fields are set before continueSending runs, so it works on this payload with
        // an offset of 0.
        DeviceController.capkOffset = 0;

        this.controller.continueSending();
    }
}
