package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Static lookup tables for barcode encoding. Contains:
 * <ul>
 *   <li>Character-to-value map for Code 39</li>
 *   <li>ASCII-to-value map for Code 128</li>
 *   <li>Bar pattern arrays for Code 39 and Code 128</li>
 * </ul>
 */
final class BarcodeTables {

    /** Code 39 character → integer value. */
    protected static final Hashtable<Character, Integer> digitsAlphaMap;
    /** ASCII character → Code 128 value. */
    protected static final Hashtable<Character, Integer> asciiCodeMap;
    /** Code 39 bar patterns, 12 bits each; only the first 43 entries are set. */
    protected static final String[] barPatternsWide;
    /** Code 128 bar patterns. 106 entries × 11 bits. */
    protected static final String[] barPatternsNarrow;

    static {
        // Values 0 to 42 index barPatternsWide, giving the order of the 43 characters in the set.
        // Letters are uppercase only, so a lowercase lookup returns null.
        digitsAlphaMap = new Hashtable<>();
        digitsAlphaMap.put('0', 0);
        digitsAlphaMap.put('1', 1);
        digitsAlphaMap.put('2', 2);
        digitsAlphaMap.put('3', 3);
        digitsAlphaMap.put('4', 4);
        digitsAlphaMap.put('5', 5);
        digitsAlphaMap.put('6', 6);
        digitsAlphaMap.put('7', 7);
        digitsAlphaMap.put('8', 8);
        digitsAlphaMap.put('9', 9);
        digitsAlphaMap.put('A', 10);
        digitsAlphaMap.put('B', 11);
        digitsAlphaMap.put('C', 12);
        digitsAlphaMap.put('D', 13);
        digitsAlphaMap.put('E', 14);
        digitsAlphaMap.put('F', 15);
        digitsAlphaMap.put('G', 16);
        digitsAlphaMap.put('H', 17);
        digitsAlphaMap.put('I', 18);
        digitsAlphaMap.put('J', 19);
        digitsAlphaMap.put('K', 20);
        digitsAlphaMap.put('L', 21);
        digitsAlphaMap.put('M', 22);
        digitsAlphaMap.put('N', 23);
        digitsAlphaMap.put('O', 24);
        digitsAlphaMap.put('P', 25);
        digitsAlphaMap.put('Q', 26);
        digitsAlphaMap.put('R', 27);
        digitsAlphaMap.put('S', 28);
        digitsAlphaMap.put('T', 29);
        digitsAlphaMap.put('U', 30);
        digitsAlphaMap.put('V', 31);
        digitsAlphaMap.put('W', 32);
        digitsAlphaMap.put('X', 33);
        digitsAlphaMap.put('Y', 34);
        digitsAlphaMap.put('Z', 35);
        digitsAlphaMap.put('-', 36);
        digitsAlphaMap.put('.', 37);
        digitsAlphaMap.put(' ', 38);
        digitsAlphaMap.put('$', 39);
        digitsAlphaMap.put('/', 40);
        digitsAlphaMap.put('+', 41);
        digitsAlphaMap.put('%', 42);
    }

    static {
        // Maps printable ASCII from space to '~' onto values 0 to 94, which is code point minus
        // 32. Control characters and DEL are absent, so looking them up returns null.
        asciiCodeMap = new Hashtable<>();
        asciiCodeMap.put(' ', 0);
        asciiCodeMap.put('!', 1);
        asciiCodeMap.put('"', 2);
        asciiCodeMap.put('#', 3);
        asciiCodeMap.put('$', 4);
        asciiCodeMap.put('%', 5);
        asciiCodeMap.put('&', 6);
        asciiCodeMap.put('\'', 7);
        asciiCodeMap.put('(', 8);
        asciiCodeMap.put(')', 9);
        asciiCodeMap.put('*', 10);
        asciiCodeMap.put('+', 11);
        asciiCodeMap.put(',', 12);
        asciiCodeMap.put('-', 13);
        asciiCodeMap.put('.', 14);
        asciiCodeMap.put('/', 15);
        asciiCodeMap.put('0', 16);
        asciiCodeMap.put('1', 17);
        asciiCodeMap.put('2', 18);
        asciiCodeMap.put('3', 19);
        asciiCodeMap.put('4', 20);
        asciiCodeMap.put('5', 21);
        asciiCodeMap.put('6', 22);
        asciiCodeMap.put('7', 23);
        asciiCodeMap.put('8', 24);
        asciiCodeMap.put('9', 25);
        asciiCodeMap.put(':', 26);
        asciiCodeMap.put(';', 27);
        asciiCodeMap.put('<', 28);
        asciiCodeMap.put('=', 29);
        asciiCodeMap.put('>', 30);
        asciiCodeMap.put('?', 31);
        asciiCodeMap.put('@', 32);
        asciiCodeMap.put('A', 33);
        asciiCodeMap.put('B', 34);
        asciiCodeMap.put('C', 35);
        asciiCodeMap.put('D', 36);
        asciiCodeMap.put('E', 37);
        asciiCodeMap.put('F', 38);
        asciiCodeMap.put('G', 39);
        asciiCodeMap.put('H', 40);
        asciiCodeMap.put('I', 41);
        asciiCodeMap.put('J', 42);
        asciiCodeMap.put('K', 43);
        asciiCodeMap.put('L', 44);
        asciiCodeMap.put('M', 45);
        asciiCodeMap.put('N', 46);
        asciiCodeMap.put('O', 47);
        asciiCodeMap.put('P', 48);
        asciiCodeMap.put('Q', 49);
        asciiCodeMap.put('R', 50);
        asciiCodeMap.put('S', 51);
        asciiCodeMap.put('T', 52);
        asciiCodeMap.put('U', 53);
        asciiCodeMap.put('V', 54);
        asciiCodeMap.put('W', 55);
        asciiCodeMap.put('X', 56);
        asciiCodeMap.put('Y', 57);
        asciiCodeMap.put('Z', 58);
        asciiCodeMap.put('[', 59);
        asciiCodeMap.put('\\', 60);
        asciiCodeMap.put(']', 61);
        asciiCodeMap.put('^', 62);
        asciiCodeMap.put('_', 63);
        asciiCodeMap.put('`', 64);
        asciiCodeMap.put('a', 65);
        asciiCodeMap.put('b', 66);
        asciiCodeMap.put('c', 67);
        asciiCodeMap.put('d', 68);
        asciiCodeMap.put('e', 69);
        asciiCodeMap.put('f', 70);
        asciiCodeMap.put('g', 71);
        asciiCodeMap.put('h', 72);
        asciiCodeMap.put('i', 73);
        asciiCodeMap.put('j', 74);
        asciiCodeMap.put('k', 75);
        asciiCodeMap.put('l', 76);
        asciiCodeMap.put('m', 77);
        asciiCodeMap.put('n', 78);
        asciiCodeMap.put('o', 79);
        asciiCodeMap.put('p', 80);
        asciiCodeMap.put('q', 81);
        asciiCodeMap.put('r', 82);
        asciiCodeMap.put('s', 83);
        asciiCodeMap.put('t', 84);
        asciiCodeMap.put('u', 85);
        asciiCodeMap.put('v', 86);
        asciiCodeMap.put('w', 87);
        asciiCodeMap.put('x', 88);
        asciiCodeMap.put('y', 89);
        asciiCodeMap.put('z', 90);
        asciiCodeMap.put('{', 91);
        asciiCodeMap.put('|', 92);
        asciiCodeMap.put('}', 93);
        asciiCodeMap.put('~', 94);
    }

    static {
        // The array is sized 106 to match barPatternsNarrow, but only indices 0 to 42 are
        // assigned. Any index from 43 up returns null.
        barPatternsWide = new String[106];

        barPatternsWide[0] = "101001101101";
        barPatternsWide[1] = "110100101011";
        barPatternsWide[2] = "101100101011";
        barPatternsWide[3] = "110110010101";
        barPatternsWide[4] = "101001101011";
        barPatternsWide[5] = "110100110101";
        barPatternsWide[6] = "101100110101";
        barPatternsWide[7] = "101001011011";
        barPatternsWide[8] = "110100101101";
        barPatternsWide[9] = "101100101101";
        barPatternsWide[10] = "110101001011";
        barPatternsWide[11] = "101101001011";
        barPatternsWide[12] = "110110100101";
        barPatternsWide[13] = "101011001011";
        barPatternsWide[14] = "110101100101";
        barPatternsWide[15] = "101101100101";
        barPatternsWide[16] = "101010011011";
        barPatternsWide[17] = "110101001101";
        barPatternsWide[18] = "101101001101";
        barPatternsWide[19] = "101011001101";
        barPatternsWide[20] = "110101010011";
        barPatternsWide[21] = "101101010011";
        barPatternsWide[22] = "110110101001";
        barPatternsWide[23] = "101011010011";
        barPatternsWide[24] = "110101101001";
        barPatternsWide[25] = "101101101001";
        barPatternsWide[26] = "101010110011";
        barPatternsWide[27] = "110101011001";
        barPatternsWide[28] = "101101011001";
        barPatternsWide[29] = "101011011001";
        barPatternsWide[30] = "110010101011";
        barPatternsWide[31] = "100110101011";
        barPatternsWide[32] = "110011010101";
        barPatternsWide[33] = "100101101011";
        barPatternsWide[34] = "110010110101";
        barPatternsWide[35] = "100110110101";
        barPatternsWide[36] = "100101011011";
        barPatternsWide[37] = "110010101101";
        barPatternsWide[38] = "100110101101";
        barPatternsWide[39] = "100100100101";
        barPatternsWide[40] = "100100101001";
        barPatternsWide[41] = "100101001001";
        barPatternsWide[42] = "101001001001";
    }

    static {
        // Every entry from 0 to 105 is 11 characters long. The values from asciiCodeMap fall
        // within 0 to 94, so indices 95 and above are reached only by explicit index.
        barPatternsNarrow = new String[106];

        barPatternsNarrow[0] = "11011001100";
        barPatternsNarrow[1] = "11001101100";
        barPatternsNarrow[2] = "11001100110";
        barPatternsNarrow[3] = "10010011000";
        barPatternsNarrow[4] = "10010001100";
        barPatternsNarrow[5] = "10001001100";
        barPatternsNarrow[6] = "10011001000";
        barPatternsNarrow[7] = "10011000100";
        barPatternsNarrow[8] = "10001100100";
        barPatternsNarrow[9] = "11001001000";
        barPatternsNarrow[10] = "11001000100";
        barPatternsNarrow[11] = "11000100100";
        barPatternsNarrow[12] = "10110011100";
        barPatternsNarrow[13] = "10011011100";
        barPatternsNarrow[14] = "10011001110";
        barPatternsNarrow[15] = "10111001100";
        barPatternsNarrow[16] = "10011101100";
        barPatternsNarrow[17] = "10011100110";
        barPatternsNarrow[18] = "11001110010";
        barPatternsNarrow[19] = "11001011100";
        barPatternsNarrow[20] = "11001001110";
        barPatternsNarrow[21] = "11011100100";
        barPatternsNarrow[22] = "11001110100";
        barPatternsNarrow[23] = "11101101110";
        barPatternsNarrow[24] = "11101001100";
        barPatternsNarrow[25] = "11100101100";
        barPatternsNarrow[26] = "11100100110";
        barPatternsNarrow[27] = "11101100100";
        barPatternsNarrow[28] = "11100110100";
        barPatternsNarrow[29] = "11100110010";
        barPatternsNarrow[30] = "11011011000";
        barPatternsNarrow[31] = "11011000110";
        barPatternsNarrow[32] = "11000110110";
        barPatternsNarrow[33] = "10100011000";
        barPatternsNarrow[34] = "10001011000";
        barPatternsNarrow[35] = "10001000110";
        barPatternsNarrow[36] = "10110001000";
        barPatternsNarrow[37] = "10001101000";
        barPatternsNarrow[38] = "10001100010";
        barPatternsNarrow[39] = "11010001000";
        barPatternsNarrow[40] = "11000101000";
        barPatternsNarrow[41] = "11000100010";
        barPatternsNarrow[42] = "10110111000";
        barPatternsNarrow[43] = "10110001110";
        barPatternsNarrow[44] = "10001101110";
        barPatternsNarrow[45] = "10111011000";
        barPatternsNarrow[46] = "10111000110";
        barPatternsNarrow[47] = "10001110110";
        barPatternsNarrow[48] = "11101110110";
        barPatternsNarrow[49] = "11010001110";
        barPatternsNarrow[50] = "11000101110";
        barPatternsNarrow[51] = "11011101000";
        barPatternsNarrow[52] = "11011100010";
        barPatternsNarrow[53] = "11011101110";
        barPatternsNarrow[54] = "11101011000";
        barPatternsNarrow[55] = "11101000110";
        barPatternsNarrow[56] = "11100010110";
        barPatternsNarrow[57] = "11101101000";
        barPatternsNarrow[58] = "11101100010";
        barPatternsNarrow[59] = "11100011010";
        barPatternsNarrow[60] = "11101111010";
        barPatternsNarrow[61] = "11001000010";
        barPatternsNarrow[62] = "11110001010";
        barPatternsNarrow[63] = "10100110000";
        barPatternsNarrow[64] = "10100001100";
        barPatternsNarrow[65] = "10010110000";
        barPatternsNarrow[66] = "10010000110";
        barPatternsNarrow[67] = "10000101100";
        barPatternsNarrow[68] = "10000100110";
        barPatternsNarrow[69] = "10110010000";
        barPatternsNarrow[70] = "10110000100";
        barPatternsNarrow[71] = "10011010000";
        barPatternsNarrow[72] = "10011000010";
        barPatternsNarrow[73] = "10000110100";
        barPatternsNarrow[74] = "10000110010";
        barPatternsNarrow[75] = "11000010010";
        barPatternsNarrow[76] = "11001010000";
        barPatternsNarrow[77] = "11110111010";
        barPatternsNarrow[78] = "11000010100";
        barPatternsNarrow[79] = "10001111010";
        barPatternsNarrow[80] = "10100111100";
        barPatternsNarrow[81] = "10010111100";
        barPatternsNarrow[82] = "10010011110";
        barPatternsNarrow[83] = "10111100100";
        barPatternsNarrow[84] = "10011110100";
        barPatternsNarrow[85] = "10011110010";
        barPatternsNarrow[86] = "11110100100";
        barPatternsNarrow[87] = "11110010100";
        barPatternsNarrow[88] = "11110010010";
        barPatternsNarrow[89] = "11011011110";
        barPatternsNarrow[90] = "11011110110";
        barPatternsNarrow[91] = "11110110110";
        barPatternsNarrow[92] = "10101111000";
        barPatternsNarrow[93] = "10100011110";
        barPatternsNarrow[94] = "10001011110";
        barPatternsNarrow[95] = "10111101000";
        barPatternsNarrow[96] = "10111100010";
        barPatternsNarrow[97] = "11110101000";
        barPatternsNarrow[98] = "11110100010";
        barPatternsNarrow[99] = "10111011110";
        barPatternsNarrow[100] = "10111101110";
        barPatternsNarrow[101] = "11101011110";
        barPatternsNarrow[102] = "11110101110";
        barPatternsNarrow[103] = "11010000100";
        barPatternsNarrow[104] = "11010010000";
        barPatternsNarrow[105] = "11010011100";
    }
}
