package com.bbpos.bbdevice001;

public final class Checksum {
    // CRC-8 lookup table (polynomial 0x07)
    private static final char[] lookupTable = {
            '\u0000', '\u0007', '\u000e', '\t', '\u001c', '\u001b', '\u0012', '\u0015', //
            '8', '?', '6', '1', '$', '#', '*', '-', //
            'p', 'w', '~', 'y', 'l', 'k', 'b', 'e', //
            'H', 'O', 'F', 'A', 'T', 'S', 'Z', ']', //
            '\u00e0', '\u00e7', '\u00ee', '\u00e9', '\u00fc', '\u00fb', '\u00f2', '\u00f5', //
            '\u00d8', '\u00df', '\u00d6', '\u00d1', '\u00c4', '\u00c3', '\u00ca', '\u00cd', //
            '\u0090', '\u0097', '\u009e', '\u0099', '\u008c', '\u008b', '\u0082', '\u0085', //
            '\u00a8', '\u00af', '\u00a6', '\u00a1', '\u00b4', '\u00b3', '\u00ba', '\u00bd', //
            '\u00c7', '\u00c0', '\u00c9', '\u00ce', '\u00db', '\u00dc', '\u00d5', '\u00d2', //
            '\u00ff', '\u00f8', '\u00f1', '\u00f6', '\u00e3', '\u00e4', '\u00ed', '\u00ea', //
            '\u00b7', '\u00b0', '\u00b9', '\u00be', '\u00ab', '\u00ac', '\u00a5', '\u00a2', //
            '\u008f', '\u0088', '\u0081', '\u0086', '\u0093', '\u0094', '\u009d', '\u009a', //
            '\'', ' ', ')', '.', ';', '<', '5', '2', //
            '\u001f', '\u0018', '\u0011', '\u0016', '\u0003', '\u0004', '\r', '\n', //
            'W', 'P', 'Y', '^', 'K', 'L', 'E', 'B', //
            'o', 'h', 'a', 'f', 's', 't', '}', 'z', //
            '\u0089', '\u008e', '\u0087', '\u0080', '\u0095', '\u0092', '\u009b', '\u009c', //
            '\u00b1', '\u00b6', '\u00bf', '\u00b8', '\u00ad', '\u00aa', '\u00a3', '\u00a4', //
            '\u00f9', '\u00fe', '\u00f7', '\u00f0', '\u00e5', '\u00e2', '\u00eb', '\u00ec', //
            '\u00c1', '\u00c6', '\u00cf', '\u00c8', '\u00dd', '\u00da', '\u00d3', '\u00d4', //
            'i', 'n', 'g', '`', 'u', 'r', '{', '|', //
            'Q', 'V', '_', 'X', 'M', 'J', 'C', 'D', //
            '\u0019', '\u001e', '\u0017', '\u0010', '\u0005', '\u0002', '\u000b', '\u000c', //
            '!', '&', '/', '(', '=', ':', '3', '4', //
            'N', 'I', '@', 'G', 'R', 'U', '\\', '[', //
            'v', 'q', 'x', '\u007f', 'j', 'm', 'd', 'c', //
            '>', '9', '0', '7', '"', '%', ',', '+', //
            '\u0006', '\u0001', '\b', '\u000f', '\u001a', '\u001d', '\u0014', '\u0013', //
            '\u00ae', '\u00a9', '\u00a0', '\u00a7', '\u00b2', '\u00b5', '\u00bc', '\u00bb', //
            '\u0096', '\u0091', '\u0098', '\u009f', '\u008a', '\u008d', '\u0084', '\u0083', //
            '\u00de', '\u00d9', '\u00d0', '\u00d7', '\u00c2', '\u00c5', '\u00cc', '\u00cb', //
            '\u00e6', '\u00e1', '\u00e8', '\u00ef', '\u00fa', '\u00fd', '\u00f4', '\u00f3', //
    };

    public static byte compute( byte[] data) {
        char crc = 0;
        int i;

        for( i=0; i<data.length; i++ ) {
            char a = (char)((crc ^ data[i]) & 0xFF);
            crc = lookupTable[a];
        }

        return (byte)crc;
    }

    private static final byte[] crcSoftware = new byte[] {
            (byte)0x5B, (byte)0xDA, (byte)0x5B, (byte)0x45
    };

    // 0x55 minus the low byte of the sum of all bytes
    protected static byte sumChecksum(byte[] data) {
        int checksum = 0;
        int i = 0;
        while(i < data.length) {
            checksum += data[i];
            i++;
        }
        return (byte)(0x55 - (checksum & 0xFF));
    }
}
