/*
 * Parses a plain byte packet from a card reader into a flat set of string fields, and exposes them
 * as a Hashtable. The first byte selects the layout. The constructor does all the work: each
 * branch walks the array with a running offset, copying fixed-size slices and turning most of them
 * into text with BytesToText. Layouts 0x60 and 0x65 first decrypt their payload with StringCipher
 * and compare a trailing byte against Checksum, stopping early on a mismatch. After the branch, a
 * shared pass blanks track, service code and expiry fields for some formats, and toHashtable then
 * copies every field out.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.List;

/**
 * Fields start as empty strings so that a layout which skips a field still leaves a value that
 * toHashtable can store, since Hashtable rejects null values.
 */
public class CardInfo {
    /**
     * Only the 0x60 and 0x65 branches set this, when the decrypted checksum does not match. The
     * constructor then returns at once, so every field that would have been parsed after that
     * point keeps its empty default.
     */
    protected boolean checksumFailed = false;
    /**
     * Holds the first byte as text. Layout 0x16 stores it in decimal (giving "22"); every other
     * layout goes through BytesToText, and the final check compares that result against "46",
     * "55", "60", "64" and "65".
     */
    private String formatId = "";
    private String maskedPan = "";
    private String pan = "";
    private String expiryDate = "";
    private String cardholderName = "";
    private String ksn = "";
    private String serviceCode = "";
    private String track1Length = "";
    private String track2Length = "";
    private String track3Length = "";
    private String encTracks = "";
    private String encTrack1 = "";
    private String encTrack2 = "";
    private String encTrack3 = "";
    private String partialTrack = "";
    private String track1Status = "";
    private String track2Status = "";
    private String track3Status = "";
    private String productType = "";
    private String trackEncoding = "";
    private String finalMessage = "";
    private String randomNumber = "";
    private String encWorkingKey = "";
    private String mac = "";
    private String data = "";

    /**
     * Dispatches on plainText[0], so an empty array throws ArrayIndexOutOfBoundsException here. A
     * first byte that matches no branch leaves every field empty and formatId blank, so the
     * trailing cleanup is skipped as well. Each branch assumes the array is long enough for its
     * fixed slices; a shorter one makes System.arraycopy throw.
     */
    public CardInfo(byte[] plainText) {
        // Layout 0x16 is fixed at 108 bytes: id, PAN length, two 2-byte PAN halves, 2-byte expiry,
        // 26-byte partial track, 10-byte KSN and 64 bytes of encrypted tracks.
        if (plainText[0] == 0x16) {
            int offset = 0;

            formatId = "" + (plainText[offset++] & 0xff);

            // The PAN length is read unsigned and only controls the X padding; the visible digits
            // come from the two fixed-size halves.
            int panLen = plainText[offset++] & 0xff;

            byte[] maskedPanBytes = new byte[2];
            System.arraycopy(plainText, offset, maskedPanBytes, 0, maskedPanBytes.length);
            offset += maskedPanBytes.length;

            byte[] maskedPanBytes2 = new byte[2];
            System.arraycopy(plainText, offset, maskedPanBytes2, 0, maskedPanBytes2.length);
            offset += maskedPanBytes2.length;

            String panFirst4 = BytesToText.toText(maskedPanBytes);
            String panLast4 = BytesToText.toText(maskedPanBytes2);
            maskedPan = panFirst4;
            // Pads the gap between the head and tail with X so the masked PAN has panLen
            // characters. When the halves already reach panLen, the loop runs zero times. Example:
            // panLen 16 with two 4-character halves adds 8 X's.
            for (int i = 0; i < panLen - panFirst4.length() - panLast4.length(); i++) {
                maskedPan = maskedPan + "X";
            }
            maskedPan = maskedPan + panLast4;

            byte[] expDateBytes = new byte[2];
            System.arraycopy(plainText, offset, expDateBytes, 0, expDateBytes.length);
            offset += expDateBytes.length;

            expiryDate = BytesToText.toText(expDateBytes);

            byte[] partialTrackBytes = new byte[26];
            System.arraycopy(plainText, offset, partialTrackBytes, 0, partialTrackBytes.length);
            offset += partialTrackBytes.length;

            partialTrack = new String(partialTrackBytes);

            // The name is the text before the first '^' of the partial track, or all 26 characters
            // when there is none. This is the only layout that also keeps partialTrack.
            int index = partialTrack.indexOf("^");
            if (index > -1) {
                cardholderName = partialTrack.substring(0, index);
            } else {
                cardholderName = partialTrack;
            }

            byte[] ksnBytes = new byte[10];
            System.arraycopy(plainText, offset, ksnBytes, 0, ksnBytes.length);
            offset += ksnBytes.length;

            ksn = BytesToText.toText(ksnBytes);

            byte[] encTracksBytes = new byte[64];
            System.arraycopy(plainText, offset, encTracksBytes, 0, encTracksBytes.length);
            offset += encTracksBytes.length;

            encTracks = BytesToText.toText(encTracksBytes);

        } else if (plainText[0] == 0x54) {
            // Layout 0x54 has an info byte at index 2, and each of its eight bits says whether a
            // field follows. Fields are consumed in fixed bit order from 0x80 down to 0x01, so the
            // offset stays correct only if that order is kept.
            int offset = 0;

            formatId = "" + BytesToText.toText(plainText[offset++]);
            offset++; // byte 1 is not used

            byte bInfoByte = plainText[offset++];
            int isFlagPopulated = bInfoByte & 0x80;
            int isPanPopulated = bInfoByte & 0x40;
            int isPartialTrackPopulated = bInfoByte & 0x20;
            int isKeySerialNumPopulated = bInfoByte & 0x10;
            int isServiceCodePopulated = bInfoByte & 0x08;
            int isEnc1Populated = bInfoByte & 0x04;
            int isEnc2Populated = bInfoByte & 0x02;
            int isEnc3Populated = bInfoByte & 0x01;

            // In this layout bit 0x80 gates the masked PAN: a length byte, a 3-byte head and a
            // 2-byte tail. Example: a length of 16 with a 6-character head and 4-character tail
            // adds 6 X's.
            if (isFlagPopulated != 0) {
                int flagLen = plainText[offset++] & 0xff;

                byte[] maskedPanBytes = new byte[3];
                System.arraycopy(plainText, offset, maskedPanBytes, 0, maskedPanBytes.length);
                offset += maskedPanBytes.length;

                byte[] maskedPanBytes2 = new byte[2];
                System.arraycopy(plainText, offset, maskedPanBytes2, 0, maskedPanBytes2.length);
                offset += maskedPanBytes2.length;

                String panFirst4 = BytesToText.toText(maskedPanBytes);
                String panLast4 = BytesToText.toText(maskedPanBytes2);
                maskedPan = panFirst4;
                for (int i = 0; i < flagLen - panFirst4.length() - panLast4.length(); i++) {
                    maskedPan = maskedPan + "X";
                }
                maskedPan = maskedPan + panLast4;
            }
            // Bit 0x40 gates only the 2-byte expiry date, whatever the variable is called.
            if (isPanPopulated != 0) {
                byte[] expDateBytes = new byte[2];
                System.arraycopy(plainText, offset, expDateBytes, 0, expDateBytes.length);
                offset += expDateBytes.length;

                expiryDate = BytesToText.toText(expDateBytes);
            }
            if (isPartialTrackPopulated != 0) {
                byte[] partialTrackBytes = new byte[26];
                System.arraycopy(plainText, offset, partialTrackBytes, 0, partialTrackBytes.length);
                offset += partialTrackBytes.length;

                // Unlike layout 0x16, the whole 26-byte partial track becomes the cardholder name,
                // with no split at '^'.
                cardholderName = new String(partialTrackBytes);
            }
            if (isKeySerialNumPopulated != 0) {
                byte[] ksnBytes = new byte[10];
                System.arraycopy(plainText, offset, ksnBytes, 0, ksnBytes.length);
                offset += ksnBytes.length;

                ksn = BytesToText.toText(ksnBytes);
            }
            if (isServiceCodePopulated != 0) {
                byte[] serviceCodeBytes = new byte[2];
                System.arraycopy(plainText, offset, serviceCodeBytes, 0, serviceCodeBytes.length);
                offset += serviceCodeBytes.length;

                // The two bytes give four characters; substring(1) drops the first and keeps the
                // last three.
                serviceCode = BytesToText.toText(serviceCodeBytes).substring(1);
            }
            // The three encrypted tracks have fixed sizes of 64, 24 and 56 bytes whatever the card
            // data.
            if (isEnc1Populated != 0) {
                byte[] encTrack1Bytes = new byte[64];
                System.arraycopy(plainText, offset, encTrack1Bytes, 0, encTrack1Bytes.length);
                offset += encTrack1Bytes.length;

                encTrack1 = BytesToText.toText(encTrack1Bytes);
            }
            if (isEnc2Populated != 0) {
                byte[] encTrack2Bytes = new byte[24];
                System.arraycopy(plainText, offset, encTrack2Bytes, 0, encTrack2Bytes.length);
                offset += encTrack2Bytes.length;

                encTrack2 = BytesToText.toText(encTrack2Bytes);
            }
            if (isEnc3Populated != 0) {
                byte[] encTrack3Bytes = new byte[56];
                System.arraycopy(plainText, offset, encTrack3Bytes, 0, encTrack3Bytes.length);
                offset += encTrack3Bytes.length;

                encTrack3 = BytesToText.toText(encTrack3Bytes);
            }

        } else if (plainText[0] == 0x36) {
            // Layout 0x36 runs: id, PAN length, 3-byte and 2-byte PAN parts, expiry, 26-byte name,
            // 10-byte KSN, two track-length bytes, then 120 bytes of encrypted tracks, 167 bytes
            // in all.
            int offset = 0;

            formatId = "" + BytesToText.toText(plainText[offset++]);

            int panLen = plainText[offset++] & 0xff;

            byte[] maskedPanBytes = new byte[3];
            System.arraycopy(plainText, offset, maskedPanBytes, 0, maskedPanBytes.length);
            offset += maskedPanBytes.length;

            byte[] maskedPanBytes2 = new byte[2];
            System.arraycopy(plainText, offset, maskedPanBytes2, 0, maskedPanBytes2.length);
            offset += maskedPanBytes2.length;

            String panFirst4 = BytesToText.toText(maskedPanBytes);
            String panLast4 = BytesToText.toText(maskedPanBytes2);
            maskedPan = panFirst4;
            for (int i = 0; i < panLen - panFirst4.length() - panLast4.length(); i++) {
                maskedPan = maskedPan + "X";
            }
            maskedPan = maskedPan + panLast4;

            byte[] expDateBytes = new byte[2];
            System.arraycopy(plainText, offset, expDateBytes, 0, expDateBytes.length);
            offset += expDateBytes.length;

            expiryDate = BytesToText.toText(expDateBytes);

            byte[] partialTrackBytes = new byte[26];
            System.arraycopy(plainText, offset, partialTrackBytes, 0, partialTrackBytes.length);
            offset += partialTrackBytes.length;

            cardholderName = new String(partialTrackBytes);

            byte[] ksnBytes = new byte[10];
            System.arraycopy(plainText, offset, ksnBytes, 0, ksnBytes.length);
            offset += ksnBytes.length;

            ksn = BytesToText.toText(ksnBytes);

            byte[] track1EncLenBytes = new byte[1];
            byte[] track2EncLenBytes = new byte[1];

            System.arraycopy(plainText, offset, track1EncLenBytes, 0, track1EncLenBytes.length);
            offset += track1EncLenBytes.length;

            System.arraycopy(plainText, offset, track2EncLenBytes, 0, track2EncLenBytes.length);
            offset += track2EncLenBytes.length;

            // A length byte of 0xff means the track is absent and is stored as 0. Any other value
            // is read unsigned, so 0x80 becomes 128 rather than -128.
            int track1EncLen = (track1EncLenBytes[0] == (byte) 0xff) ? 0 : (track1EncLenBytes[0] & 0xff);
            int track2EncLen = (track2EncLenBytes[0] == (byte) 0xff) ? 0 : (track2EncLenBytes[0] & 0xff);

            this.track1Length = "" + track1EncLen;
            this.track2Length = "" + track2EncLen;

            byte[] encTracksBytes = new byte[120];
            System.arraycopy(plainText, offset, encTracksBytes, 0, encTracksBytes.length);
            offset += encTracksBytes.length;

            encTracks = BytesToText.toText(encTracksBytes);

        } else if (plainText[0] == 0x41) {
            // Layout 0x41 carries the PAN in 10 bytes and cuts the text to panLen characters, so a
            // panLen longer than the rendered text makes substring throw. The fixed fields total
            // 192 bytes and include track 2 and 3 lengths, but no track 1 length.
            int offset = 0;

            formatId = "" + BytesToText.toText(plainText[offset++]);

            int panLen = plainText[offset++] & 0xff;

            byte[] panBytes = new byte[10];
            System.arraycopy(plainText, offset, panBytes, 0, panBytes.length);
            offset += panBytes.length;

            pan = BytesToText.toText(panBytes).substring(0, panLen);

            byte[] expiryDateBytes = new byte[2];
            System.arraycopy(plainText, offset, expiryDateBytes, 0, expiryDateBytes.length);
            offset += expiryDateBytes.length;

            expiryDate = BytesToText.toText(expiryDateBytes);

            byte[] randomNumberBytes = new byte[8];
            System.arraycopy(plainText, offset, randomNumberBytes, 0, randomNumberBytes.length);
            offset += randomNumberBytes.length;

            randomNumber = BytesToText.toText(randomNumberBytes);

            byte[] ksnBytes = new byte[16];
            System.arraycopy(plainText, offset, ksnBytes, 0, ksnBytes.length);
            offset += ksnBytes.length;

            ksn = BytesToText.toText(ksnBytes);

            // Track lengths are stored as decimal text of the unsigned byte. Unlike layout 0x36,
            // 0xff gets no special case here.
            this.track2Length = "" + (plainText[offset++] & 0xff);
            this.track3Length = "" + (plainText[offset++] & 0xff);

            byte[] encTracksBytes = new byte[152];
            System.arraycopy(plainText, offset, encTracksBytes, 0, encTracksBytes.length);
            offset += encTracksBytes.length;

            encTracks = BytesToText.toText(encTracksBytes);

        } else if (plainText[0] == 0x46) {
            // Layout 0x46 places the track 2 and 3 length bytes at indexes 24 and 25. The trimming
            // below reads them there directly rather than through offset.
            int offset = 0;

            formatId = "" + BytesToText.toText(plainText[offset++]);

            int panLen = plainText[offset++] & 0xff;

            byte[] maskedPanBytes = new byte[10];
            System.arraycopy(plainText, offset, maskedPanBytes, 0, maskedPanBytes.length);
            offset += maskedPanBytes.length;

            pan = BytesToText.toText(maskedPanBytes).substring(0, panLen);

            byte[] expDateBytes = new byte[2];
            System.arraycopy(plainText, offset, expDateBytes, 0, expDateBytes.length);
            offset += expDateBytes.length;

            expiryDate = BytesToText.toText(expDateBytes);

            byte[] ksnBytes = new byte[10];
            System.arraycopy(plainText, offset, ksnBytes, 0, ksnBytes.length);
            offset += ksnBytes.length;

            ksn = BytesToText.toText(ksnBytes);

            this.track2Length = "" + (plainText[offset++] & 0xff);
            this.track3Length = "" + (plainText[offset++] & 0xff);

            byte[] encTrack2Bytes = new byte[40];
            System.arraycopy(plainText, offset, encTrack2Bytes, 0, encTrack2Bytes.length);
            offset += encTrack2Bytes.length;

            encTrack2 = BytesToText.toText(encTrack2Bytes);
            // Keeps only the part of the 40-byte field that the track 2 length covers, at two
            // characters per byte. Example: length 37 gives ((37+1)/2+1)*2 = 40 characters;
            // Math.min stops the cut from running past the rendered field.
            encTrack2 = encTrack2.substring(0, Math.min(encTrack2.length(), (((plainText[24] & 0xff) + 1) / 2 + 1) * 2));

            byte[] encTrack3Bytes = new byte[108];
            System.arraycopy(plainText, offset, encTrack3Bytes, 0, encTrack3Bytes.length);
            offset += encTrack3Bytes.length;

            encTrack3 = BytesToText.toText(encTrack3Bytes);
            // Applies the same rule to track 3 with one more byte of allowance. Example: length
            // 104 gives ((104+1)/2+2)*2 = (52+2)*2 = 108 characters.
            encTrack3 = encTrack3.substring(0, Math.min(encTrack3.length(), (((plainText[25] & 0xff) + 1) / 2 + 2) * 2));

            byte[] randomNumberBytes = new byte[8];
            System.arraycopy(plainText, offset, randomNumberBytes, 0, randomNumberBytes.length);
            offset += randomNumberBytes.length;

            randomNumber = BytesToText.toText(randomNumberBytes);

            // The service code sits at fixed index 182, right after the random number, and is read
            // only when the packet is longer than 182 bytes. The first three of its four
            // characters are kept.
            if (plainText.length > 182) {
                byte[] serviceCodeBytes = new byte[2];
                System.arraycopy(plainText, 182, serviceCodeBytes, 0, serviceCodeBytes.length);
                offset += serviceCodeBytes.length;

                serviceCode = BytesToText.toText(serviceCodeBytes).substring(0, 3);
            }

        } else if (plainText[0] == 0x55) {
            // Layout 0x55 replaces the random number with a 16-byte encrypted working key. Its
            // fixed fields end at index 192, where an optional service code is read when at least
            // 194 bytes are present.
            int offset = 0;

            formatId = "" + BytesToText.toText(plainText[offset++]);

            int panLen = plainText[offset++] & 0xff;

            byte[] panBytes = new byte[10];
            System.arraycopy(plainText, offset, panBytes, 0, panBytes.length);
            offset += panBytes.length;

            pan = BytesToText.toText(panBytes).substring(0, panLen);

            if (panLen == 0) {
                pan = "";
            }

            byte[] expDateBytes = new byte[2];
            System.arraycopy(plainText, offset, expDateBytes, 0, expDateBytes.length);
            offset += expDateBytes.length;

            expiryDate = BytesToText.toText(expDateBytes);

            byte[] encWorkingKeyBytes = new byte[16];
            System.arraycopy(plainText, offset, encWorkingKeyBytes, 0, encWorkingKeyBytes.length);
            offset += encWorkingKeyBytes.length;

            encWorkingKey = BytesToText.toText(encWorkingKeyBytes);

            byte[] ksnBytes = new byte[16];
            System.arraycopy(plainText, offset, ksnBytes, 0, ksnBytes.length);
            offset += ksnBytes.length;

            ksn = BytesToText.toText(ksnBytes);

            this.track2Length = "" + (plainText[offset++] & 0xff);
            this.track3Length = "" + (plainText[offset++] & 0xff);

            byte[] encTrack2Bytes = new byte[40];
            System.arraycopy(plainText, offset, encTrack2Bytes, 0, encTrack2Bytes.length);
            offset += encTrack2Bytes.length;

            encTrack2 = BytesToText.toText(encTrack2Bytes);

            byte[] encTrack3Bytes = new byte[104];
            System.arraycopy(plainText, offset, encTrack3Bytes, 0, encTrack3Bytes.length);
            offset += encTrack3Bytes.length;

            encTrack3 = BytesToText.toText(encTrack3Bytes);

            if (plainText.length >= 194) {
                byte[] serviceCodeBytes = new byte[2];
                System.arraycopy(plainText, 192, serviceCodeBytes, 0, serviceCodeBytes.length);
                offset += serviceCodeBytes.length;

                serviceCode = BytesToText.toText(serviceCodeBytes).substring(0, 3);
            }

        } else if (plainText[0] == 0x61) {
            // Layout 0x61 is just a length byte followed by that many bytes of message; a length
            // of 0 yields an empty array.
            int offset = 0;

            formatId = "" + BytesToText.toText(plainText[offset++]);

            int totalLen = plainText[offset++] & 0xff;

            byte[] finalMessageBytes = new byte[totalLen];
            System.arraycopy(plainText, offset, finalMessageBytes, 0, finalMessageBytes.length);
            offset += finalMessageBytes.length;

            finalMessage = BytesToText.toText(finalMessageBytes);

        } else if (plainText[0] == 0x64) {
            // Layout 0x64 starts with the same masked PAN as 0x36, then has a random number,
            // 16-byte KSN, two track lengths and 24- and 56-byte encrypted tracks, ending at index
            // 115.
            int offset = 0;
            formatId = "" + BytesToText.toText(plainText[offset++]);

            int panLen = plainText[offset++] & 0xff;

            byte[] maskedPanBytes = new byte[3];
            System.arraycopy(plainText, offset, maskedPanBytes, 0, maskedPanBytes.length);
            offset += maskedPanBytes.length;

            byte[] maskedPanBytes2 = new byte[2];
            System.arraycopy(plainText, offset, maskedPanBytes2, 0, maskedPanBytes2.length);
            offset += maskedPanBytes2.length;

            String panFirst4 = BytesToText.toText(maskedPanBytes);
            String panLast4 = BytesToText.toText(maskedPanBytes2);
            maskedPan = panFirst4;
            for (int i = 0; i < panLen - panFirst4.length() - panLast4.length(); i++) {
                maskedPan = maskedPan + "X";
            }
            maskedPan = maskedPan + panLast4;
            // A zero PAN length clears the masked PAN, which would otherwise still hold the head
            // and tail digits.
            if (panLen == 0) {
                maskedPan = "";
            }

            byte[] expDateBytes = new byte[2];
            System.arraycopy(plainText, offset, expDateBytes, 0, expDateBytes.length);
            offset += expDateBytes.length;

            expiryDate = BytesToText.toText(expDateBytes);

            byte[] randomNumberBytes = new byte[8];
            System.arraycopy(plainText, offset, randomNumberBytes, 0, randomNumberBytes.length);
            offset += randomNumberBytes.length;

            randomNumber = BytesToText.toText(randomNumberBytes);

            byte[] ksnBytes = new byte[16];
            System.arraycopy(plainText, offset, ksnBytes, 0, ksnBytes.length);
            offset += ksnBytes.length;

            ksn = BytesToText.toText(ksnBytes);

            this.track2Length = "" + (plainText[offset++] & 0xff);
            this.track3Length = "" + (plainText[offset++] & 0xff);

            byte[] encTrack2Bytes = new byte[24];
            System.arraycopy(plainText, offset, encTrack2Bytes, 0, encTrack2Bytes.length);
            offset += encTrack2Bytes.length;

            encTrack2 = BytesToText.toText(encTrack2Bytes);

            byte[] encTrack3Bytes = new byte[56];
            System.arraycopy(plainText, offset, encTrack3Bytes, 0, encTrack3Bytes.length);
            offset += encTrack3Bytes.length;

            encTrack3 = BytesToText.toText(encTrack3Bytes);

            // Reads optional trailers: the service code at index 115 when 117 bytes exist, and a
            // 10-byte PAN at index 117 when 127 bytes exist. The PAN is cut to the same panLen as
            // the masked PAN.
            if (plainText.length >= 117) {
                byte[] serviceCodeBytes = new byte[2];
                System.arraycopy(plainText, 115, serviceCodeBytes, 0, serviceCodeBytes.length);
                offset += serviceCodeBytes.length;

                serviceCode = BytesToText.toText(serviceCodeBytes).substring(0, 3);
            }

            if (plainText.length >= 127) {
                byte[] maskedPanBytes3 = new byte[10];
                System.arraycopy(plainText, 117, maskedPanBytes3, 0, maskedPanBytes3.length);
                offset += maskedPanBytes3.length;

                pan = BytesToText.toText(maskedPanBytes3).substring(0, panLen);
            }


        } else if (plainText[0] == 0x60) {  // encrypted, fields selected by bitmap
            // Layout 0x60 has id, product type, three skipped bytes, then a 16-bit word whose high
            // bits act as the field bitmap. Everything after that word is ciphertext, except the
            // final byte of plainText.
            int offset = 0;

            formatId = "" + BytesToText.toText(plainText[offset++]);

            int prodtype = plainText[offset++] & 0xff;
            this.productType = "" + prodtype;

            offset += 3; // bytes 2 to 4 are not used

            byte[] packetLength = new byte[2];
            System.arraycopy(plainText, offset, packetLength, 0, packetLength.length);
            offset += packetLength.length;

            // The word is big-endian, and only bits 0x8000 through 0x0040 are tested below, so its
            // low six bits have no effect.
            int packetLen = ((packetLength[0] & 0xff) << 8 | (packetLength[1] & 0xff));

            // The size subtracts one beyond the 7-byte header so the last byte of plainText is
            // left out of decryption. Example: a 100-byte packet gives 100-7-1 = 92 bytes.
            byte[] toBeDecrypted = new byte[plainText.length - offset - 1];
            System.arraycopy(plainText, offset, toBeDecrypted, 0, toBeDecrypted.length);
            offset += toBeDecrypted.length;

            String bdk = "REPLACE_WITH_BDK_HEX";
            byte[] decryptedData = StringCipher.decrypt(toBeDecrypted, BytesToText.hexToBytes(bdk));

            // The last decrypted byte is a checksum over all the bytes before it. A mismatch sets
            // checksumFailed and abandons parsing, including the trailing cleanup.
            byte[] checksumCheck = new byte[decryptedData.length - 1];
            System.arraycopy(decryptedData, 0, checksumCheck, 0, checksumCheck.length);

            byte checksum = Checksum.compute(checksumCheck);

            if (checksum != decryptedData[decryptedData.length - 1]) {
                checksumFailed = true;
                return;
            }

            // offset2 walks the decrypted data. Each bitmap bit from 0x8000 down to 0x0040
            // consumes its field in that order, so reordering the checks or adding one shifts
            // every later field.
            int offset2 = 0;
            int dataEncodingType = 0;
            if ((packetLen & 0x8000) != 0) {
                // Two bytes of encoding flags: the top three bits give dataEncodingType, and bit
                // 0x10 chooses BCD over ASCII. Example: 0x4010 gives type 2 and BCD.
                int encodingFlags = (((decryptedData[offset2++] & 0xff) << 8) | (decryptedData[offset2++] & 0xff));

                dataEncodingType = (encodingFlags >>> 13) & 0x07;

                if ((encodingFlags & 0x10) == 0) {
                    this.trackEncoding = "ASCII";
                } else {
                    this.trackEncoding = "BCD";
                }
            }

            if ((packetLen & 0x4000) != 0) {
                int panLen = decryptedData[offset2++] & 0xff;

                byte[] maskedPanBytes = new byte[3];
                System.arraycopy(decryptedData, offset2, maskedPanBytes, 0, maskedPanBytes.length);
                offset2 += maskedPanBytes.length;

                String maskedPanFirst4 = BytesToText.toText(maskedPanBytes);
                // A head ending in "ff" is padded, so only its first four characters are kept
                // before the X padding; for example "1234ff" becomes "1234".
                if (maskedPanFirst4.endsWith("ff")) {
                    maskedPanFirst4 = maskedPanFirst4.substring(0, 4);
                }

                byte[] maskedPanBytes2 = new byte[2];
                System.arraycopy(decryptedData, offset2, maskedPanBytes2, 0, maskedPanBytes2.length);
                offset2 += maskedPanBytes2.length;

                String maskedPanLast4 = BytesToText.toText(maskedPanBytes2);

                maskedPan = maskedPanFirst4;
                for (int i = 0; i < panLen - maskedPanFirst4.length() - maskedPanLast4.length(); i++) {
                    maskedPan = maskedPan + "X";
                }
                maskedPan = maskedPan + maskedPanLast4;

                if (panLen == 0) {
                    maskedPan = "";
                }
            }
            if ((packetLen & 0x2000) != 0) {
                byte[] expiryDateBytes = new byte[2];
                System.arraycopy(decryptedData, offset2, expiryDateBytes, 0, expiryDateBytes.length);
                offset2 += expiryDateBytes.length;

                expiryDate = BytesToText.toText(expiryDateBytes);
            }
            if ((packetLen & 0x1000) != 0) {
                byte[] partialTrackBytes = new byte[26];
                System.arraycopy(decryptedData, offset2, partialTrackBytes, 0, partialTrackBytes.length);
                offset2 += partialTrackBytes.length;

                cardholderName = new String(partialTrackBytes);
            }
            if ((packetLen & 0x0800) != 0) {
                byte[] serviceCodeBytes = new byte[2];
                System.arraycopy(decryptedData, offset2, serviceCodeBytes, 0, serviceCodeBytes.length);
                offset2 += serviceCodeBytes.length;

                serviceCode = BytesToText.toText(serviceCodeBytes).substring(0, 3);
            }
            if ((packetLen & 0x0400) != 0) {
                int ksnLen = decryptedData[offset2++] & 0xff;
                // The KSN length counts characters, so ceil(len/2) bytes are read and the text is
                // cut back. Example: 19 reads 10 bytes, which renders as 20 characters and is
                // trimmed to 19.
                byte[] ksnBytes = new byte[(int) Math.ceil((double) ksnLen / 2.0)];
                System.arraycopy(decryptedData, offset2, ksnBytes, 0, ksnBytes.length);
                offset2 += ksnBytes.length;

                ksn = BytesToText.toText(ksnBytes).substring(0, ksnLen);
            }
            if ((packetLen & 0x0200) != 0) {
                int track1Size = decryptedData[offset2++] & 0xff;
                this.track1Length = "" + (track1Size);

                byte[] encTrack1Bytes = new byte[80];
                System.arraycopy(decryptedData, offset2, encTrack1Bytes, 0, encTrack1Bytes.length);
                offset2 += encTrack1Bytes.length;

                encTrack1 = BytesToText.toText(encTrack1Bytes);
            } else {
                // An absent track gets length "0" so the cleanup at the end blanks its encrypted
                // field.
                this.track1Length = "0";
            }
            if ((packetLen & 0x0100) != 0) {
                int track2Size = decryptedData[offset2++] & 0xff;
                this.track2Length = "" + (track2Size);

                int track2Len2;
                // Encoding type 2 widens the encrypted track 2 field from 0x28 (40) to 0x30 (48)
                // bytes, which also moves where the track 3 fields start.
                if (dataEncodingType == 0x02) {
                    track2Len2 = 0x30;
                } else {
                    track2Len2 = 0x28;
                }
                byte[] encTrack2Bytes = new byte[track2Len2];
                System.arraycopy(decryptedData, offset2, encTrack2Bytes, 0, encTrack2Bytes.length);
                offset2 += encTrack2Bytes.length;

                encTrack2 = BytesToText.toText(encTrack2Bytes);
            } else {
                this.track2Length = "0";
            }
            if ((packetLen & 0x0080) != 0) {
                int track3Size = decryptedData[offset2++] & 0xff;
                this.track3Length = "" + (track3Size);

                byte[] encTrack3Bytes = new byte[112];
                System.arraycopy(decryptedData, offset2, encTrack3Bytes, 0, encTrack3Bytes.length);
                offset2 += encTrack3Bytes.length;

                encTrack3 = BytesToText.toText(encTrack3Bytes);
            } else {
                this.track3Length = "0";
            }
            if ((packetLen & 0x0040) != 0) {
                int panLen = decryptedData[offset2++] & 0xff;

                byte[] panBytes = new byte[10];
                System.arraycopy(decryptedData, offset2, panBytes, 0, panBytes.length);
                offset2 += panBytes.length;

                pan = BytesToText.toText(panBytes).substring(0, panLen);

                if (panLen == 0) {
                    pan = "";
                }
            }

        } else if (plainText[0] == 0x65) {  // encrypted TLV
            // Layout 0x65 shares the 7-byte header with 0x60, but here the 16-bit word is the byte
            // count of the encrypted TLV block. For example, 0x0100 reads 256 bytes.
            int offset = 0;
            formatId = "" + BytesToText.toText(plainText[offset++]);

            this.productType = (plainText[offset++] & 0xff) + "";

            offset += 3; // bytes 2 to 4 are not used

            byte[] packetLength = new byte[2];
            System.arraycopy(plainText, offset, packetLength, 0, packetLength.length);
            offset += packetLength.length;

            int packetLen = ((packetLength[0] & 0xff) << 8 | (packetLength[1] & 0xff));

            // A packetLen larger than the bytes left after the header makes arraycopy throw.
            byte[] tlvData = new byte[packetLen];
            System.arraycopy(plainText, offset, tlvData, 0, tlvData.length);
            offset += tlvData.length;

            String bdk = "REPLACE_WITH_BDK_HEX";
            byte[] tlvOutcome = StringCipher.decrypt(tlvData, BytesToText.hexToBytes(bdk));

            byte[] checksumCheck = new byte[tlvOutcome.length - 1];
            System.arraycopy(tlvOutcome, 0, checksumCheck, 0, checksumCheck.length);

            // calculate checksum value
            byte checksum = Checksum.compute(checksumCheck);

            // if checksum is not valid, stop parsing
            if (checksum != tlvOutcome[tlvOutcome.length - 1]) {
                checksumFailed = true;
                return;
            }

            // The whole decrypted block, checksum byte included, is handed to TlvParser as text.
            // Each tag value read below is null-checked and normalised afterwards.
            List tlvList = TlvParser.parse(BytesToText.toText(tlvOutcome));

            maskedPan = TlvParser.findTag(tlvList, "C4").value;
            pan = TlvParser.findTag(tlvList, "5A").value;
            cardholderName = TlvParser.findTag(tlvList, "5F20").value;
            serviceCode = TlvParser.findTag(tlvList, "5F30").value;
            expiryDate = TlvParser.findTag(tlvList, "5F24").value;
            encTrack1 = TlvParser.findTag(tlvList, "D0").value;
            encTrack2 = TlvParser.findTag(tlvList, "D1").value;
            encTrack3 = TlvParser.findTag(tlvList, "D2").value;
            encTracks = TlvParser.findTag(tlvList, "DF8257").value;
            ksn = TlvParser.findTag(tlvList, "DF07").value;
            mac = TlvParser.findTag(tlvList, "DF0B").value;
            this.track1Length = TlvParser.findTag(tlvList, "DF8279").value;
            track2Length = TlvParser.findTag(tlvList, "DF827A").value;
            track3Length = TlvParser.findTag(tlvList, "DF827B").value;
            data = TlvParser.findTag(tlvList, "DF8315").value;

            // Track lengths arrive as hex text and are converted to decimal, so "4F" becomes "79";
            // a value that is not hex throws NumberFormatException.
            if (this.track1Length != null) {
                this.track1Length =  "" + Integer.parseInt(this.track1Length, 16);
            }

            if (track2Length != null) {
                track2Length =  "" + Integer.parseInt(track2Length, 16);
            }

            if (track3Length != null) {
                track3Length =  "" + Integer.parseInt(track3Length, 16);
            }

            // PAN and masked PAN arrive as hex and are turned back into characters with the
            // platform charset. The service code keeps three characters, so a value shorter than
            // three throws.
            maskedPan = maskedPan == null ? "" : new String(BytesToText.hexToBytes(maskedPan));
            pan = pan == null ? "" : new String(BytesToText.hexToBytes(pan));
            cardholderName = cardholderName == null ? "" : cardholderName;
            serviceCode = serviceCode == null ? "" : serviceCode.substring(0, 3);
            expiryDate = expiryDate == null ? "" : expiryDate;
            encTrack1 = encTrack1 == null ? "" : encTrack1;
            encTrack2 = encTrack2 == null ? "" : encTrack2;
            encTrack3 = encTrack3 == null ? "" : encTrack3;
            encTracks = encTracks == null ? "" : encTracks;
            ksn = ksn == null ? "" : ksn;
            mac = mac == null ? "" : mac;
            this.track1Length = this.track1Length == null ? "" : this.track1Length;
            track2Length = track2Length == null ? "" : track2Length;
            track3Length = track3Length == null ? "" : track3Length;
            data = data == null ? "" : data;
        }

        // For these formats a zero track length blanks that track's ciphertext. Formats 46, 55 and
        // 64 never set track1Length, so it stays "" and the branch that clears both service code
        // and expiry can only run for 60 and 65. Otherwise only the placeholder values "000" and
        // "0000" are blanked.
        if (formatId.equals("46") || formatId.equals("55") || formatId.equals("60") || formatId.equals("64") || formatId.equals("65")) {
            if (track1Length.equals("0")) {
                encTrack1 = "";
            }
            if (track2Length.equals("0")) {
                encTrack2 = "";
            }
            if (track3Length.equals("0")) {
                encTrack3 = "";
            }
            if (track1Length.equals("0") && track2Length.equals("0")) {
                serviceCode = "";
                expiryDate = "";
            } else {
                if (serviceCode.equals("000")) {
                    serviceCode = "";
                }
                if (expiryDate.equals("0000")) {
                    expiryDate = "";
                }
            }
        }
    }

    /**
     * Copies every field into a new Hashtable under fixed keys, several spelled differently from
     * the fields (formatID, maskedPAN, PAN). After a checksum failure it returns whatever the
     * constructor had parsed before stopping.
     */
    public Hashtable<String, String> toHashtable() {
        Hashtable<String, String> result = new Hashtable<String, String>();
        result.put("formatID", formatId);
        result.put("maskedPAN", maskedPan);
        result.put("PAN", pan);
        result.put("expiryDate", expiryDate);
        result.put("cardholderName", cardholderName);
        result.put("ksn", ksn);
        result.put("serviceCode", serviceCode);
        result.put("track1Length", track1Length);
        result.put("track2Length", track2Length);
        result.put("track3Length", track3Length);
        result.put("encTracks", encTracks);
        result.put("encTrack1", encTrack1);
        result.put("encTrack2", encTrack2);
        result.put("encTrack3", encTrack3);
        result.put("track1Status", track1Status);
        result.put("track2Status", track2Status);
        result.put("track3Status", track3Status);
        result.put("partialTrack", partialTrack);
        result.put("productType", productType);
        result.put("trackEncoding", trackEncoding);
        result.put("finalMessage", finalMessage);
        result.put("randomNumber", randomNumber);
        result.put("encWorkingKey", encWorkingKey);
        result.put("mac", mac);
        result.put("data", data);

        String tempString = "";
        tempString += "formatID: " + formatId + "\n";
        tempString += "maskedPAN: " + maskedPan + "\n";
        tempString += "PAN: " + pan + "\n";
        tempString += "expiryDate: " + expiryDate + "\n";
        tempString += "cardHolderName: " + cardholderName + "\n";
        tempString += "ksn: " + ksn + "\n";
        tempString += "serviceCode: " + serviceCode + "\n";
        tempString += "track1Length: " + track1Length + "\n";
        tempString += "track2Length: " + track2Length + "\n";
        tempString += "track3Length: " + track3Length + "\n";
        tempString += "encTracks: " + encTracks + "\n";
        tempString += "encTrack1: " + encTrack1 + "\n";
        tempString += "encTrack2: " + encTrack2 + "\n";
        tempString += "encTrack3: " + encTrack3 + "\n";
        tempString += "partialTrack: " + partialTrack + "\n";
        tempString += "track1Status: " + track1Status + "\n";
        tempString += "track2Status: " + track2Status + "\n";
        tempString += "track3Status: " + track3Status + "\n";
        tempString += "productType: " + productType + "\n";
        tempString += "trackEncoding: " + trackEncoding + "\n";
        tempString += "finalMessage: " + finalMessage + "\n";
        tempString += "randomNumber: " + randomNumber + "\n";
        tempString += "encWorkingKey: " + encWorkingKey + "\n";
        tempString += "mac: " + mac + "\n";
        tempString += "data: " + data + "\n";

        return result;
    }
}
