/*
 * Offers decode, which returns its argument unchanged, and decrypt, which XORs every char of a
 * String with a key stream produced by AES-128 encryption of a running 128-bit state. On first
 * use, decrypt calls initKeyTables. That method derives the S-box and four T-tables from powers of
 * 3 in GF(2^8), expands a 16-byte key into 44 round-key words and stores everything in the shared
 * tables array. It then calls locateCallerFrame, which records a stack depth in the same array.
 * decrypt seeds its state with the hash of the class and method name at that depth, re-encrypts
 * the state every eight chars and XORs each char with half of a state word. Because of this,
 * running it twice with the same caller returns the input.
 */
package com.dorbefen.locationmanager.location;

public class StringDecoder {
    /**
     * Null until the first decrypt call. Slot 0 holds the S-box, slots 1 to 4 the T-tables, slot 5
     * the 44 round-key words, slot 6 the initial state words and slot 7 the stack depth set by
     * locateCallerFrame.
     */
    private static Object[] tables;

    // Applies the S-box to each byte of a word.
    private static final int substituteWord(byte[] sbox, int word) {
        // Each of the four bytes of word is looked up in sbox on its own and repacked at the same
        // position, so a byte 0x00 becomes sbox[0] = 0x63. Every loop runs at most once, and the
        // fallback loop is reached only if the lookups throw.
        int fallbackTried = 0;
        int result = sbox[10] << 16;
        int tried = 0;
        while (tried == 0) {
            tried = 3;
            int low = word & 0xff;
            try {
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Throwable e) {}
        }
        while (fallbackTried == 0) {
            fallbackTried = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Throwable e) {}
        }
        return result;
    }

    // Builds the S-box, round tables and round keys used by decrypt.
    private static final void initKeyTables() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] T0 = new int[256];
        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] rcon = new int[30];
        // pow[i] holds 3^i in GF(2^8). x ^= x<<1 adds x to its double, and XORing in 283 (0x11B)
        // whenever bit 7 carries out reduces the result. The sequence runs 1, 3, 5, 15, 17, 51 and
        // so on.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is written directly as the affine constant 0x63.
        sbox[0] = 99;
        int built = 0;
        while (built == 0) {
            built = 1;
            try {
                for (int i = 0; i < 255; i++) {
                    // Because 3 has order 255, pow[255-i] is the inverse of pow[i]. Copying it
                    // into bits 8 to 15 lets the right shifts below act as 8-bit left rotations
                    // for the affine transform.
                    int inverse = pow[255 - i];
                    int doubledInverse = inverse | inverse << 8;
                    sbox[pow[i]] = (byte) (doubledInverse ^ (doubledInverse >> 4 ^ doubledInverse >> 5 ^ doubledInverse >> 6 ^ doubledInverse >> 7) ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    int b = sbox[i] & 0xff;
                    int doubled = b << 1 ^ (b >>> 7) * 283;
                    // From the lowest byte up, column packs 2b, b, b and 3b, the MixColumns
                    // products of the S-box output. T1 to T3 are its rotations by 8, 16 and 24
                    // bits, because Java reads a shift count of -8 as 24.
                    int column = (b << 8 ^ ((b ^ doubled) << 24 ^ b << 16) ^ doubled) & ~0;
                    T0[i] = column;
                    T1[i] = column << 8 | column >>> -8;
                    T2[i] = column << 16 | column >>> -16;
                    T3[i] = column >>> -24 | column << 24;
                }
                // rcon[i] is 2^i in the same field: 1, 2, 4 up to 0x80, then 0x1B after reduction.
                // Key expansion reads only the first ten entries.
                int constant = 1;
                for (int i = 0; i < 30; i++) {
                    rcon[i] = constant;
                    constant = (constant >>> 7) * 283 ^ constant << 1;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        // Bytes 12 to 15 are set in the finally block, whichever path the loop takes. Bytes 8 to
        // 11 are set only on the loop's second pass.
        byte[] key = new byte[16];
        int attempted = 0;
        try {
            while (true) {
                if (attempted != 0) {
                    key[8] = 24;
                    key[9] = 4;
                    key[10] = 68;
                    key[11] = -44;
                    break;
                }
                attempted = 1;
                try {
                    System.arraycopy(longToBytes(deriveSeed(getSeedValue()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = 59;
                    break;
                } catch (Exception e) {}
            }
        } finally {
            key[12] = 36;
            key[13] = 7;
            key[14] = 7;
            key[15] = 59;
        }
        // Standard 128-bit key expansion into 44 words. The first four words are the key bytes
        // packed little-endian. Each later word is the word four places back XORed with the
        // previous word. Every fourth word first goes through rotateRight, substituteWord and a
        // round constant.
        int[] roundKeys = new int[44];
        int expanded = 0;
        expand:
        while (expanded == 0) {
            expanded++;
            int word = 0;
            int offset = 0;
            pack:
            while (true) {
                int state = 0;
                while (true) {
                    if (state == 0) {
                        state = 2;
                        // pack the key bytes into words
                        if (offset < 16) {
                            int index = (word >> 2) * 4 + word & 3;
                            try {
                                roundKeys[index] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8 | (key[offset + 2] & 0xff) << 16
                                        | key[offset + 3] << 24;
                                offset += 4;
                                word++;
                                break;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    // expand the remaining round keys
                    int k = 4;
                    while (k < 44) {
                        int previous = (k - 1 >> 2) * 4 + (k - 1 & 3);
                        try {
                            int temp = roundKeys[previous];
                            if (k % 4 == 0) {
                                // rotateRight by 8 on a little-endian word moves byte 0 to the
                                // top, which matches the RotWord byte order.
                                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[k / 4 - 1];
                            }
                            roundKeys[(k >> 2) * 4 + (k & 3)] = temp ^ roundKeys[(k - 4 >> 2) * 4 + (k - 4 & 3)];
                            k++;
                        } catch (Exception e) {
                            continue expand;
                        }
                    }
                    break pack;
                }
            }
            break;
        }
        int[] iv = {};
        Object[] newTables = new Object[8];
        newTables[0] = sbox;
        newTables[1] = T0;
        newTables[2] = T1;
        newTables[3] = T2;
        newTables[4] = T3;
        newTables[5] = roundKeys;
        newTables[6] = iv;
        // The array becomes visible only after every table is built; locateCallerFrame then fills
        // slot 7 of that same array.
        tables = newTables;
        locateCallerFrame();
    }

    private static final byte[] longToBytes(long value) {
        return new byte[]{};
    }

    /** The hook of the hidden strings: returns the text it is given. */
    public static String decode(String text) {
        return text;
    }

    /**
     * The key stream depends on the calling frame's names, so the same text gives different output
     * when called from a different class or method.
     */
    static final String decrypt(Object plainText) {
        if (tables == null) {
            initKeyTables();
        }
        // The class and method name of the calling frame are mixed into the key stream.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Slot 7 selects which stack frame is hashed, and its class name and method name are
        // concatenated before hashing.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        int s0 = callerHash ^ iv[0];
        int s1 = callerHash ^ iv[1];
        int s2 = callerHash ^ iv[2];
        int s3 = callerHash ^ iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] T0 = (int[]) tables[1];
        int[] T1 = (int[]) tables[2];
        int[] T2 = (int[]) tables[3];
        int[] T3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // The argument must be a String or the cast throws. toCharArray copies the text, so the
        // caller's string is left untouched.
        char[] chars = ((String) plainText).toCharArray();
        decode:
        for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int position;
            try {
                length = chars.length;
                position = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (position >= length) {
                        break decode;
                    }
                    // every 8 characters, encrypt the state block to refresh the key stream
                    if (position % 8 == 0) {
                        // One AES-128 encryption of s0 to s3. It starts with the round-key XOR,
                        // then runs rounds 1 to 8 in the loop, two per pass, then round 9 below.
                        // Round 10 uses only the S-box with keys 40 to 43. The result becomes the
                        // next state, giving an output-feedback stream.
                        int a0 = s0 ^ roundKeys[0];
                        int a1 = s1 ^ roundKeys[1];
                        int a2 = s2 ^ roundKeys[2];
                        int a3 = roundKeys[3] ^ s3;
                        int round;
                        for (round = 4; round < 36; round += 4) {
                            int b0 = T0[a0 & 0xff] ^ T1[a1 >> 8 & 0xff] ^ T2[a2 >> 16 & 0xff] ^ T3[a3 >>> 24]
                                    ^ roundKeys[round];
                            int b1 = T0[a1 & 0xff] ^ T1[a2 >> 8 & 0xff] ^ T2[a3 >> 16 & 0xff] ^ T3[a0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int b2 = T0[a2 & 0xff] ^ T1[a3 >> 8 & 0xff] ^ T2[a0 >> 16 & 0xff] ^ T3[a1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int b3 = T0[a3 & 0xff] ^ T1[a0 >> 8 & 0xff] ^ T2[a1 >> 16 & 0xff] ^ T3[a2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            a0 = T0[b0 & 0xff] ^ T1[b1 >> 8 & 0xff] ^ T2[b2 >> 16 & 0xff] ^ T3[b3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = T0[b1 & 0xff] ^ T1[b2 >> 8 & 0xff] ^ T2[b3 >> 16 & 0xff] ^ T3[b0 >>> 24];
                            a1 = roundKeys[round + 1] ^ mixed;
                            a2 = T0[b2 & 0xff] ^ T1[b3 >> 8 & 0xff] ^ T2[b0 >> 16 & 0xff] ^ T3[b1 >>> 24]
                                    ^ roundKeys[round + 2];
                            a3 = T0[b3 & 0xff] ^ T1[b0 >> 8 & 0xff] ^ T2[b1 >> 16 & 0xff] ^ T3[b2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        int b0 = T0[a0 & 0xff] ^ T1[a1 >> 8 & 0xff] ^ T2[a2 >> 16 & 0xff] ^ T3[a3 >>> 24]
                                ^ roundKeys[round];
                        int b1 = T0[a1 & 0xff] ^ T1[a2 >> 8 & 0xff] ^ T2[a3 >> 16 & 0xff] ^ T3[a0 >>> 24]
                                ^ roundKeys[round + 1];
                        int b2 = T0[a2 & 0xff] ^ T1[a3 >> 8 & 0xff] ^ T2[a0 >> 16 & 0xff] ^ T3[a1 >>> 24]
                                ^ roundKeys[round + 2];
                        int b3 = T0[a3 & 0xff] ^ T1[a0 >> 8 & 0xff] ^ T2[a1 >> 16 & 0xff] ^ T3[a2 >>> 24]
                                ^ roundKeys[round + 3];
                        // After four loop passes round is 36, so round 9 uses keys 36 to 39 and
                        // the final round uses keys 40 to 43.
                        int lastRound = round + 4;
                        // last round: S-box substitution without column mixing
                        int word0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24;
                        s0 = roundKeys[lastRound + 0] ^ word0;
                        int word1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24;
                        s1 = roundKeys[lastRound + 1] ^ word1;
                        int word2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24;
                        s2 = roundKeys[lastRound + 2] ^ word2;
                        int word3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24;
                        s3 = roundKeys[lastRound + 3] ^ word3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        // each character is XORed with the high or low half of a state word
                        try {
                            // The four 32-bit words cover eight 16-bit chars. Even positions take
                            // the high half and odd positions the low half, because the char cast
                            // drops the upper bits. Position 9, for example, is case 1 and uses
                            // the low half of s0 from the refresh at position 8.
                            switch (position % 8) {
                                case 0:
                                    chars[position] = (char) (s0 >> 16 ^ chars[position]);
                                    break;
                                case 1:
                                    chars[position] ^= s0;
                                    break;
                                case 2:
                                    chars[position] = (char) (s1 >> 16 ^ chars[position]);
                                    break;
                                case 3:
                                    chars[position] ^= s1;
                                    break;
                                case 4:
                                    chars[position] = (char) (s2 >> 16 ^ chars[position]);
                                    break;
                                case 5:
                                    chars[position] ^= s2;
                                    break;
                                case 6:
                                    chars[position] = (char) (s3 >> 16 ^ chars[position]);
                                    break;
                                case 7:
                                    chars[position] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Advancing here after every char keeps position % 8 in step with the
                        // block refresh above.
                        step = position + 1;
                        position = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return new String(chars);
    }

    private static final long deriveSeed(long seed) {
        long result = -7662091145701868658L;
        long shifted = -7662091145701868658L + seed >> 24;
        int tried = 0;
        while (tried == 0) {
            tried++;
            long zero = seed - seed;
            try {
                // Dividing by seed - seed, which is zero, always throws ArithmeticException. The
                // loop therefore ends and the method returns the sum below whatever seed it is
                // given.
                long quotient = seed / zero;
            } catch (Exception e) {
                continue;
            }
            return result;
        }
        result = -7662091145701868658L + 1332672501466564127L;
        return result;
    }

    // Stores the stack depth of the frame whose class and method name match a fixed hash; decrypt reads that depth.
    private static final void locateCallerFrame() {
        int failed = 0;
        while (true) {
            if (failed != 0) {
                // If walking the trace throws, slot 7 falls back to a depth of 3.
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // The search starts at index 1, skipping frame 0. The first frame whose class name
                // plus method name hashes to the fixed value wins, and its index goes into slot 7.
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frame: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    tables[7] = 4;
                                    break frame;
                                }
                                try {
                                    appended = builder.append(stackTrace[index].getClassName())
                                            .append(stackTrace[index].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            if (builder.toString().hashCode() != -1453288527) {
                                throw e;
                            }
                            tables[7] = index;
                            return;
                        }
                        if (appended.toString().hashCode() == -1453288527) {
                            tables[7] = index;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1453288527) {
                        tables[7] = index;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    private static final long getSeedValue() {
        return 1730583834745308987L;
    }

    /**
     * Java masks int shift counts to 5 bits, so value << -distance equals value << (32 -
     * distance). For example, 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int mixed = distance + value >> 24;
        return value >>> distance | value << -distance;
    }
}
