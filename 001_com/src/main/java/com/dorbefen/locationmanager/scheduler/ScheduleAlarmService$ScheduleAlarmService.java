/*
 * Turns an encoded string back into text by XORing each character with a keystream from a
 * table-driven block cipher that is keyed partly by the hash of the calling frame's class and
 * method name. On first use, f6202 computes a substitution byte table, four rotated lookup tables
 * and a 44-word expanded key, and stores them with a seed array in the shared tables array.
 * findCallerIndex then stores the stack depth at which decrypt reads its caller. Every eight
 * characters, decrypt passes its four-word state through the cipher rounds, and each 32-bit word
 * covers two characters, high half first.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Decrypts the string constants of this package. The key depends on the class and
 * method that call {@link #decrypt(Object)}.
 */
public class ScheduleAlarmService$ScheduleAlarmService {
    /**
     * Filled once, on the first decrypt call: index 0 holds the substitution bytes, 1 to 4 the
     * lookup tables, 5 the expanded key, 6 the seed words and 7 a boxed stack depth.
     */
    private static Object[] tables;

    /**
     * The argument must be a String. Each character is XORed in place with 16 bits of keystream,
     * so running the result through the same call from the same caller gives back the input.
     */
    static final String decrypt(Object obj) {
        if (tables == null) {
            f6202();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at the stored depth is the caller, so the same encoded text decodes
        // differently in different methods. The hash of the class name joined to the method name
        // feeds all four state words.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // Each state word is the caller hash XORed with one seed word, so the first keystream
        // block is the cipher of these four words.
        int state0 = hashCode ^ seed[0];
        int state1 = hashCode ^ seed[1];
        int state2 = hashCode ^ seed[2];
        int state3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) obj).toCharArray();
        try {
            for (int pos = 0; pos < chars.length; pos++) {
                // A new block starts at positions 0, 8, 16 and so on. A 20-character string makes
                // three blocks and uses only state0 and state1 of the last one.
                if (pos % 8 == 0) {
                    // Encrypt the running state to get the keystream for the next 8 characters
                    int a0 = state0 ^ roundKeys[0];
                    int a1 = state1 ^ roundKeys[1];
                    int a2 = state2 ^ roundKeys[2];
                    int a3 = roundKeys[3] ^ state3;
                    int round;
                    // Each pass runs two rounds, first into b0..b3 and then back into a0..a3, with
                    // four key words each. Passes start at 4, 12, 20 and 28, so eight rounds run
                    // here and round is 36 when the loop exits.
                    for (round = 4; round < 36; round += 4) {
                        int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff]
                                ^ table3[a3 >>> 24] ^ roundKeys[round];
                        int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff]
                                ^ table3[a0 >>> 24] ^ roundKeys[round + 1];
                        int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff]
                                ^ table3[a1 >>> 24] ^ roundKeys[round + 2];
                        int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff]
                                ^ table3[a2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        a0 = table0[b0 & 0xff] ^ table1[b1 >> 8 & 0xff] ^ table2[b2 >> 16 & 0xff]
                                ^ table3[b3 >>> 24] ^ roundKeys[round];
                        int mixed = table0[b1 & 0xff] ^ table1[b2 >> 8 & 0xff] ^ table2[b3 >> 16 & 0xff]
                                ^ table3[b0 >>> 24];
                        a1 = roundKeys[round + 1] ^ mixed;
                        a2 = table0[b2 & 0xff] ^ table1[b3 >> 8 & 0xff] ^ table2[b0 >> 16 & 0xff]
                                ^ table3[b1 >>> 24] ^ roundKeys[round + 2];
                        a3 = table0[b3 & 0xff] ^ table1[b0 >> 8 & 0xff] ^ table2[b1 >> 16 & 0xff]
                                ^ table3[b2 >>> 24] ^ roundKeys[round + 3];
                    }
                    // A ninth table round uses key words 36 to 39.
                    int b0 = table0[a0 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff]
                            ^ table3[a3 >>> 24] ^ roundKeys[round];
                    int b1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff]
                            ^ table3[a0 >>> 24] ^ roundKeys[round + 1];
                    int b2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a0 >> 16 & 0xff]
                            ^ table3[a1 >>> 24] ^ roundKeys[round + 2];
                    int b3 = table0[a3 & 0xff] ^ table1[a0 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff]
                            ^ table3[a2 >>> 24] ^ roundKeys[round + 3];
                    // The final round uses only the substitution bytes, without the mixing tables,
                    // and its key words 40 to 43 are the last of the 44.
                    int last = round + 4;
                    // Each output byte is taken from a different word in a rotating pattern. The
                    // result replaces the state, so the next block is the encryption of the
                    // previous one.
                    int out0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24;
                    state0 = roundKeys[last + 0] ^ out0;
                    int out1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24;
                    state1 = roundKeys[last + 1] ^ out1;
                    int out2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24;
                    state2 = roundKeys[last + 2] ^ out2;
                    int out3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24;
                    state3 = roundKeys[last + 3] ^ out3;
                }
                // Even positions take the high 16 bits of a state word and odd positions the low
                // 16, and the char cast keeps only those bits. For position 11, 11 % 8 is 3, so
                // the character is XORed with the low half of state1.
                switch (pos % 8) {
                    case 0:
                        chars[pos] = (char) (state0 >> 16 ^ chars[pos]);
                        break;
                    case 1:
                        chars[pos] ^= state0;
                        break;
                    case 2:
                        chars[pos] = (char) (state1 >> 16 ^ chars[pos]);
                        break;
                    case 3:
                        chars[pos] ^= state1;
                        break;
                    case 4:
                        chars[pos] = (char) (state2 >> 16 ^ chars[pos]);
                        break;
                    case 5:
                        chars[pos] ^= state2;
                        break;
                    case 6:
                        chars[pos] = (char) (state3 >> 16 ^ chars[pos]);
                        break;
                    case 7:
                        chars[pos] ^= state3;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // A failed block leaves the remaining characters as they are
        }
        // The characters were changed in place, so the new String holds the decoded text.
        return new String(chars);
    }

    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }

    private static final long seedValue() {
        return -3847271503939184845L;
    }

    /**
     * In Java, a negative shift distance uses its low five bits, so for distance 8 the left shift
     * is by 24 and the two halves form a right rotation.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    /**
     * Builds the S-box, the round tables and the expanded key.
     */
    private static final void f6202() {
        // powers[n] is 3 to the power n in the 256-element field reduced by 283. Each step XORs x
        // with x doubled, and the 283 term clears bit 8, so every value stays below 256.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = 99;
        // Because powers repeats every 255 steps, powers[255 - n] is the inverse of powers[n]. The
        // inverse is XORed with four of its byte rotations and with 0x63. Zero has no inverse, so
        // entry 0 is set directly to 99, which is 0x63.
        for (int n = 0; n < 255; n++) {
            int inverse = powers[255 - n];
            int doubled = inverse | inverse << 8;
            sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        // From low byte to high, each table0 word packs 2s, s, s and 3s, where s is the
        // substitution byte and s2 is s doubled in the field. Tables 1 to 3 are table0 rotated
        // left by 8, 16 and 24 bits, so one round can look up all four byte positions.
        for (int n = 0; n < 256; n++) {
            int s = sbox[n] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int word = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
            table0[n] = word;
            table1[n] = word << 8 | word >>> -8;
            table2[n] = word << 16 | word >>> -16;
            table3[n] = word >>> -24 | word << 24;
        }
        int rc = 1;
        // rcon[n] is 2 to the power n in the same field. Key expansion reads only indices 0 to 9.
        for (int n = 0; n < 30; n++) {
            rcon[n] = rc;
            rc = (rc >>> 7) * 283 ^ rc << 1;
        }

        byte[] key = new byte[16];
        try {
            System.arraycopy(emptyBytes(mixLong(seedValue()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
            key[16] = 51;
        } catch (Exception e) {
            // placeholder key bytes
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
        }
        // placeholder key bytes
        key[12] = 0;
        key[13] = 0;
        key[14] = 0;
        key[15] = 0;

        int[] roundKeys = new int[44];
        int word = 0;
        // Key words 0 to 3 are read little-endian from the 16 key bytes. Because + binds tighter
        // than &, the index works out to word itself for 0 to 3.
        for (int offset = 0; offset < 16; offset += 4) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        // Each later word is the previous word XORed with the word four back. At every fourth
        // index, the previous word is first rotated right 8 bits, substituted byte by byte and
        // XORed with a round constant, giving eleven four-word round keys.
        for (int n = 4; n < 44; n++) {
            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
            if (n % 4 == 0) {
                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
            }
            roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
        }

        int[] seed = {};
        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = roundKeys;
        values[6] = seed;
        // tables must be assigned before findCallerIndex runs, because that method writes index 7
        // into this same array.
        tables = values;
        findCallerIndex();
    }

    private static final long mixLong(long value) {
        long result = 1917785418695476446L;
        long shifted = 1917785418695476446L + value >> 24;
        long zero = value - value;
        try {
            long quotient = value / zero;
            return result;
        } catch (Exception e) {
        }
        result = 1917785418695476446L + -774633202652439044L;
        return result;
    }

    /**
     * Substitutes each byte of i through bArr and puts the results back in the same positions.
     * With a 256-entry array and masked indices, the first try returns.
     */
    private static final int substituteWord(byte[] bArr, int i) {
        int result = bArr[10] << 16;
        try {
            int low = bArr[i & 0xff] & 0xff | (bArr[i >> 8 & 0xff] & 0xff) << 8 | (bArr[i >> 16 & 0xff] & 0xff) << 16;
            result = bArr[i >> 24 & 0xff] << 24 | low;
            return result;
        } catch (Throwable e) {
        }
        try {
            return bArr[i & 0x7f] >> 8;
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Stores in tables[7] the stack depth of the frame whose class and method name hash to a
     * fixed value; decrypt keys on the frame found at that depth.
     */
    private static final void findCallerIndex() {
        // Walks outward from index 1 and stops at the first frame whose class and method name,
        // joined, hash to the fixed constant.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                }
                if (builder.toString().hashCode() == -853217605) {
                    tables[7] = index;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }
}
