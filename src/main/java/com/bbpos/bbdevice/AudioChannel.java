/*
 * Builds four lookup tables once, at class load, for turning text into strings of '1' and '0'. A
 * character is looked up in code39Map or code128Map, and the number returned indexes
 * code39Patterns or code128Patterns to give its pattern. Four separate static blocks fill the four
 * final fields, and each assigns its own field exactly once, as Java requires of a static final.
 * final fixes only the references, so any class in the package could still alter an entry.
 */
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
final class AudioChannel {

    /** Code 39 character → integer value. */
    protected static final Hashtable<Character, Integer> code39Map;
    /** ASCII character → Code 128 value. */
    protected static final Hashtable<Character, Integer> code128Map;
    /** Code 39 bar patterns, 12 bits each; only the first 43 entries are set. */
    protected static final String[] code39Patterns;
    /** Code 128 bar patterns. 106 entries × 11 bits. */
    protected static final String[] code128Patterns;

    static {
        // Values 0 to 42 index code39Patterns, giving the order of the 43 characters in the set.
        // Letters are uppercase only, so a lowercase lookup returns null.
        code39Map = new Hashtable<>();
        // put autoboxes the char key to Character and the value to Integer, so lookups must pass a
        // Character. get(48), with an Integer key, returns null even though 48 is the code point
        // of '0'.
        code39Map.put('0', 0);
        code39Map.put('1', 1);
        code39Map.put('2', 2);
        code39Map.put('3', 3);
        code39Map.put('4', 4);
        code39Map.put('5', 5);
        code39Map.put('6', 6);
        code39Map.put('7', 7);
        code39Map.put('8', 8);
        // The digits map to their own numeric value, so '7' gives 7 and selects code39Patterns[7].
        code39Map.put('9', 9);
        // Letters run from 10 upward in alphabetical order, so a letter's value is its offset from
        // 'A' plus 10: 'C' is 2 + 10 = 12.
        code39Map.put('A', 10);
        code39Map.put('B', 11);
        code39Map.put('C', 12);
        code39Map.put('D', 13);
        code39Map.put('E', 14);
        code39Map.put('F', 15);
        code39Map.put('G', 16);
        code39Map.put('H', 17);
        code39Map.put('I', 18);
        code39Map.put('J', 19);
        code39Map.put('K', 20);
        code39Map.put('L', 21);
        code39Map.put('M', 22);
        code39Map.put('N', 23);
        code39Map.put('O', 24);
        code39Map.put('P', 25);
        code39Map.put('Q', 26);
        code39Map.put('R', 27);
        code39Map.put('S', 28);
        code39Map.put('T', 29);
        code39Map.put('U', 30);
        code39Map.put('V', 31);
        code39Map.put('W', 32);
        code39Map.put('X', 33);
        code39Map.put('Y', 34);
        // 'Z' takes 35, the last letter value, which leaves 36 to 42 for the seven symbols that
        // follow.
        code39Map.put('Z', 35);
        // The seven symbols take 36 to 42 in the order listed, with space at 38, so '$' gives 39.
        code39Map.put('-', 36);
        code39Map.put('.', 37);
        code39Map.put(' ', 38);
        code39Map.put('$', 39);
        code39Map.put('/', 40);
        // Every key in this block is distinct; a second put for the same key would silently
        // replace the first value.
        code39Map.put('+', 41);
        // '%' gives 42, the highest value in the map, which is also the last index assigned in
        // code39Patterns.
        code39Map.put('%', 42);
    }

    static {
        // Maps printable ASCII from space to '~' onto values 0 to 94, which is code point minus
        // 32. Control characters and DEL are absent, so looking them up returns null.
        code128Map = new Hashtable<>();
        // Hashtable synchronizes its methods, so concurrent reads of these maps after class load
        // need no extra locking.
        code128Map.put(' ', 0);
        code128Map.put('!', 1);
        code128Map.put('"', 2);
        code128Map.put('#', 3);
        code128Map.put('$', 4);
        code128Map.put('%', 5);
        code128Map.put('&', 6);
        // The single quote must be escaped as '\'' inside a char literal; its code point 39 gives
        // 7.
        code128Map.put('\'', 7);
        // If a lookup is unboxed straight into an int, a missing key such as a tab character
        // throws NullPointerException instead of giving a number.
        code128Map.put('(', 8);
        code128Map.put(')', 9);
        code128Map.put('*', 10);
        code128Map.put('+', 11);
        code128Map.put(',', 12);
        code128Map.put('-', 13);
        code128Map.put('.', 14);
        code128Map.put('/', 15);
        // The digit '0' has code point 48, so it maps to 48 - 32 = 16, and '9' maps to 25.
        code128Map.put('0', 16);
        code128Map.put('1', 17);
        code128Map.put('2', 18);
        code128Map.put('3', 19);
        code128Map.put('4', 20);
        code128Map.put('5', 21);
        code128Map.put('6', 22);
        code128Map.put('7', 23);
        code128Map.put('8', 24);
        code128Map.put('9', 25);
        code128Map.put(':', 26);
        code128Map.put(';', 27);
        code128Map.put('<', 28);
        code128Map.put('=', 29);
        code128Map.put('>', 30);
        code128Map.put('?', 31);
        // '@' sits just before 'A' in ASCII, so it takes 32, one below the value of 'A'.
        code128Map.put('@', 32);
        // Uppercase 'A' is 65, giving 33; code128Patterns[33] is then its pattern.
        code128Map.put('A', 33);
        code128Map.put('B', 34);
        code128Map.put('C', 35);
        code128Map.put('D', 36);
        code128Map.put('E', 37);
        code128Map.put('F', 38);
        code128Map.put('G', 39);
        code128Map.put('H', 40);
        code128Map.put('I', 41);
        code128Map.put('J', 42);
        code128Map.put('K', 43);
        code128Map.put('L', 44);
        code128Map.put('M', 45);
        code128Map.put('N', 46);
        code128Map.put('O', 47);
        code128Map.put('P', 48);
        code128Map.put('Q', 49);
        code128Map.put('R', 50);
        code128Map.put('S', 51);
        code128Map.put('T', 52);
        code128Map.put('U', 53);
        code128Map.put('V', 54);
        code128Map.put('W', 55);
        code128Map.put('X', 56);
        code128Map.put('Y', 57);
        code128Map.put('Z', 58);
        code128Map.put('[', 59);
        // The backslash key is written as an escaped char literal; its value 60 follows from its
        // code point 92.
        code128Map.put('\\', 60);
        code128Map.put(']', 61);
        code128Map.put('^', 62);
        code128Map.put('_', 63);
        // '`' at code point 96 gives 64, one below 'a' at 65.
        code128Map.put('`', 64);
        // Lowercase letters have their own entries from 65 to 90, unlike code39Map, which has no
        // lowercase keys.
        code128Map.put('a', 65);
        code128Map.put('b', 66);
        code128Map.put('c', 67);
        code128Map.put('d', 68);
        code128Map.put('e', 69);
        code128Map.put('f', 70);
        code128Map.put('g', 71);
        code128Map.put('h', 72);
        code128Map.put('i', 73);
        code128Map.put('j', 74);
        code128Map.put('k', 75);
        code128Map.put('l', 76);
        code128Map.put('m', 77);
        code128Map.put('n', 78);
        code128Map.put('o', 79);
        code128Map.put('p', 80);
        code128Map.put('q', 81);
        code128Map.put('r', 82);
        code128Map.put('s', 83);
        code128Map.put('t', 84);
        code128Map.put('u', 85);
        code128Map.put('v', 86);
        code128Map.put('w', 87);
        code128Map.put('x', 88);
        code128Map.put('y', 89);
        code128Map.put('z', 90);
        code128Map.put('{', 91);
        code128Map.put('|', 92);
        code128Map.put('}', 93);
        // '~' at code point 126 gives 94, the largest value this map returns.
        code128Map.put('~', 94);
    }

    static {
        // The array is sized 106 to match code128Patterns, but only indices 0 to 42 are
        // assigned. Any index from 43 up returns null.
        code39Patterns = new String[106];

        // Each pattern here is 12 characters long and begins and ends with '1'. The value 0, from
        // key '0', selects this entry.
        code39Patterns[0] = "101001101101";
        code39Patterns[1] = "110100101011";
        code39Patterns[2] = "101100101011";
        code39Patterns[3] = "110110010101";
        code39Patterns[4] = "101001101011";
        code39Patterns[5] = "110100110101";
        code39Patterns[6] = "101100110101";
        code39Patterns[7] = "101001011011";
        code39Patterns[8] = "110100101101";
        code39Patterns[9] = "101100101101";
        // Entry 10 is the pattern for 'A', reached through code39Map.get('A').
        code39Patterns[10] = "110101001011";
        code39Patterns[11] = "101101001011";
        code39Patterns[12] = "110110100101";
        code39Patterns[13] = "101011001011";
        code39Patterns[14] = "110101100101";
        code39Patterns[15] = "101101100101";
        code39Patterns[16] = "101010011011";
        code39Patterns[17] = "110101001101";
        code39Patterns[18] = "101101001101";
        code39Patterns[19] = "101011001101";
        code39Patterns[20] = "110101010011";
        code39Patterns[21] = "101101010011";
        code39Patterns[22] = "110110101001";
        code39Patterns[23] = "101011010011";
        code39Patterns[24] = "110101101001";
        code39Patterns[25] = "101101101001";
        code39Patterns[26] = "101010110011";
        code39Patterns[27] = "110101011001";
        code39Patterns[28] = "101101011001";
        code39Patterns[29] = "101011011001";
        code39Patterns[30] = "110010101011";
        code39Patterns[31] = "100110101011";
        code39Patterns[32] = "110011010101";
        code39Patterns[33] = "100101101011";
        code39Patterns[34] = "110010110101";
        code39Patterns[35] = "100110110101";
        code39Patterns[36] = "100101011011";
        code39Patterns[37] = "110010101101";
        code39Patterns[38] = "100110101101";
        code39Patterns[39] = "100100100101";
        code39Patterns[40] = "100100101001";
        code39Patterns[41] = "100101001001";
        // Index 42 serves '%'. A null read from a higher index and then used as a String throws
        // NullPointerException.
        code39Patterns[42] = "101001001001";
    }

    static {
        // Every entry from 0 to 105 is 11 characters long. The values from code128Map fall
        // within 0 to 94, so indices 95 and above are reached only by explicit index.
        code128Patterns = new String[106];

        // Each entry starts with '1' and ends with '0', so where two patterns are joined there is
        // always a '0' followed by a '1'.
        code128Patterns[0] = "11011001100";
        code128Patterns[1] = "11001101100";
        code128Patterns[2] = "11001100110";
        code128Patterns[3] = "10010011000";
        code128Patterns[4] = "10010001100";
        code128Patterns[5] = "10001001100";
        code128Patterns[6] = "10011001000";
        code128Patterns[7] = "10011000100";
        code128Patterns[8] = "10001100100";
        code128Patterns[9] = "11001001000";
        code128Patterns[10] = "11001000100";
        code128Patterns[11] = "11000100100";
        code128Patterns[12] = "10110011100";
        code128Patterns[13] = "10011011100";
        code128Patterns[14] = "10011001110";
        code128Patterns[15] = "10111001100";
        code128Patterns[16] = "10011101100";
        code128Patterns[17] = "10011100110";
        code128Patterns[18] = "11001110010";
        code128Patterns[19] = "11001011100";
        code128Patterns[20] = "11001001110";
        code128Patterns[21] = "11011100100";
        code128Patterns[22] = "11001110100";
        code128Patterns[23] = "11101101110";
        code128Patterns[24] = "11101001100";
        code128Patterns[25] = "11100101100";
        code128Patterns[26] = "11100100110";
        code128Patterns[27] = "11101100100";
        code128Patterns[28] = "11100110100";
        code128Patterns[29] = "11100110010";
        code128Patterns[30] = "11011011000";
        code128Patterns[31] = "11011000110";
        code128Patterns[32] = "11000110110";
        // Worked example: 'A' maps to 33 in code128Map, so its pattern is this entry, 10100011000.
        code128Patterns[33] = "10100011000";
        code128Patterns[34] = "10001011000";
        code128Patterns[35] = "10001000110";
        code128Patterns[36] = "10110001000";
        code128Patterns[37] = "10001101000";
        code128Patterns[38] = "10001100010";
        code128Patterns[39] = "11010001000";
        code128Patterns[40] = "11000101000";
        code128Patterns[41] = "11000100010";
        code128Patterns[42] = "10110111000";
        code128Patterns[43] = "10110001110";
        code128Patterns[44] = "10001101110";
        code128Patterns[45] = "10111011000";
        code128Patterns[46] = "10111000110";
        code128Patterns[47] = "10001110110";
        code128Patterns[48] = "11101110110";
        code128Patterns[49] = "11010001110";
        code128Patterns[50] = "11000101110";
        code128Patterns[51] = "11011101000";
        code128Patterns[52] = "11011100010";
        code128Patterns[53] = "11011101110";
        code128Patterns[54] = "11101011000";
        code128Patterns[55] = "11101000110";
        code128Patterns[56] = "11100010110";
        code128Patterns[57] = "11101101000";
        code128Patterns[58] = "11101100010";
        code128Patterns[59] = "11100011010";
        code128Patterns[60] = "11101111010";
        code128Patterns[61] = "11001000010";
        code128Patterns[62] = "11110001010";
        code128Patterns[63] = "10100110000";
        code128Patterns[64] = "10100001100";
        // Index 65 is the value of 'a', so this is the pattern for lowercase a.
        code128Patterns[65] = "10010110000";
        code128Patterns[66] = "10010000110";
        code128Patterns[67] = "10000101100";
        code128Patterns[68] = "10000100110";
        code128Patterns[69] = "10110010000";
        code128Patterns[70] = "10110000100";
        code128Patterns[71] = "10011010000";
        code128Patterns[72] = "10011000010";
        code128Patterns[73] = "10000110100";
        code128Patterns[74] = "10000110010";
        code128Patterns[75] = "11000010010";
        code128Patterns[76] = "11001010000";
        code128Patterns[77] = "11110111010";
        code128Patterns[78] = "11000010100";
        code128Patterns[79] = "10001111010";
        code128Patterns[80] = "10100111100";
        code128Patterns[81] = "10010111100";
        code128Patterns[82] = "10010011110";
        code128Patterns[83] = "10111100100";
        code128Patterns[84] = "10011110100";
        code128Patterns[85] = "10011110010";
        code128Patterns[86] = "11110100100";
        code128Patterns[87] = "11110010100";
        code128Patterns[88] = "11110010010";
        code128Patterns[89] = "11011011110";
        code128Patterns[90] = "11011110110";
        code128Patterns[91] = "11110110110";
        code128Patterns[92] = "10101111000";
        code128Patterns[93] = "10100011110";
        // Index 94, the last one any code128Map value reaches, serves '~'.
        code128Patterns[94] = "10001011110";
        code128Patterns[95] = "10111101000";
        code128Patterns[96] = "10111100010";
        code128Patterns[97] = "11110101000";
        code128Patterns[98] = "11110100010";
        code128Patterns[99] = "10111011110";
        code128Patterns[100] = "10111101110";
        code128Patterns[101] = "11101011110";
        code128Patterns[102] = "11110101110";
        // Indices 103 to 105 are filled like every other entry, so lookups of them by explicit
        // index never return null.
        code128Patterns[103] = "11010000100";
        code128Patterns[104] = "11010010000";
        code128Patterns[105] = "11010011100";
    }
}
