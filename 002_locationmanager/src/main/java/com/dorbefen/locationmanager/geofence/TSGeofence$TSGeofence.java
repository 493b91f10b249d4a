/*
 * Turns a string into another of the same length by XOR with a keystream from AES-128 run in
 * output-feedback style, so the same call both encrypts and decrypts for the same caller.
 * initTables builds, once and lazily from decrypt, the S-box, four round-lookup tables, the round
 * constants and the 44-word expanded key. It then has findCallerIndex record a stack frame index,
 * and all of it is kept in the shared tables array. decrypt hashes the class and method name found
 * at that frame, mixes the hash with a fixed mask into the first block, and encrypts the block
 * again every 8 chars.
 */
package com.dorbefen.locationmanager.geofence;

public class TSGeofence$TSGeofence {
    // sbox, four round tables, expanded key, key mask and caller frame index
    private static Object[] tables;

    /**
     * The always-true test means only the rotation runs, and bits shifted out on the right come
     * back on the left. A negative shift count uses its low five bits, so -8 acts as 24. Example:
     * 0x000000FF rotated by 8 gives 0xFF000000.
     */
    private static final int rotateRight(int value, int distance) {
        int zero = 0;
        int copy = value;
        int result = distance;
        int mixed = result + copy >> 24;
        if (0 == 0) {
            int step = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object marker = null;
            int step = 0;
            if (step == 0) {
                step++;
                result = copy + mixed;
            } else {
                Object otherMarker = null;
            }
        }
        return result;
    }

    /**
     * Puts each of the four bytes of word through the box and repacks them in place, low byte
     * first. state starts at 0, so the try runs first and returns. box[10] is read before the
     * lookup, so the box needs at least 11 entries.
     */
    private static final int subWord(byte[] box, int word) {
        int zero = 0;
        int result = box[10] << 16;
        int state = 0;
        Throwable failure = null;
        while (true) {
            if (state != 0) {
                Throwable lastFailure = failure;
                int retry = 0;
                Throwable retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return box[word & 0x7f] >> 8;
                    } catch (Throwable t) {
                        retryFailure = t;
                    }
                }
                Throwable finalFailure = retryFailure;
                return result;
            }
            try {
                state = 3;
                // The top byte is not masked, but shifting by 24 drops its sign-extended bits, so
                // all four bytes land intact.
                result = box[word & 0xff] & 0xff | (box[word >> 8 & 0xff] & 0xff) << 8 | (box[word >> 16 & 0xff] & 0xff) << 16
                        | box[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable t) {
                failure = t;
            }
        }
    }

    /**
     * Ignores pos and returns a new zero-length array, so any copy of bytes out of it fails.
     */
    private static final byte[] emptyBytes(long pos) {
        return new byte[]{};
    }

    /**
     * The division by zero throws ArithmeticException, which moves state to 1, and the next pass
     * returns the starting constant plus a second fixed constant. The input only matters by
     * forcing that exception; the returned value never depends on it.
     */
    private static final long mixSeed(long x) {
        int zero = 0;
        long copy = x;
        long result = -4601531173713937586L;
        long mixed = result + copy >> 24;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception lastFailure = failure;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += 2718967857587228405L;
                } else {
                    Object marker = null;
                }
                return result;
            }
            try {
                state++;
                // always divides by zero
                long quotient = x / (x - copy);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return result;
        }
    }

    private static final long seedConstant() {
        // Fixed input that initTables passes to mixSeed.
        return 7096181205905562652L;
    }

    // Builds the AES tables and the expanded key used by decrypt().
    private static final void initTables() {
        int zero = 0;
        int zero2 = 0;
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] TE0 = new int[256];
        int[] TE1 = new int[256];
        int[] TE2 = new int[256];
        int[] TE3 = new int[256];
        int[] rcon = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        // Fills exp with successive powers of 3 in GF(2^8): power ^ (power << 1) multiplies by 3,
        // and XOR with 283 (0x11B) when bit 7 was set brings the product back under 256. Example:
        // 0x80 becomes 0x80 ^ 0x100 ^ 0x11B = 0x9B.
        for (int k = 0; k < 256; k++) {
            exp[k] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly; 99 is 0x63, the affine constant the
        // loop below adds to every other entry.
        sbox[0] = 99;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception lastFailure = failure;
                break;
            }
            try {
                state = 1;
                // Since exp[k] is 3^k and the powers repeat after 255 steps, exp[255 - k] is the
                // inverse of exp[k]. Doubling the byte into l2 lets the shifts by 4 to 7 act as
                // left rotations by 4 to 1 of the low 8 bits. With the XOR of 0x63 and the cast to
                // byte, this gives the AES affine transform, and k = 0..254 fills each non-zero
                // byte once.
                for (int k = 0; k < 255; k++) {
                    int l = exp[255 - k];
                    int l2 = l | l << 8;
                    sbox[exp[k]] = (byte) (l2 ^ (l2 >> 4 ^ l2 >> 5 ^ l2 >> 6 ^ l2 >> 7) ^ 0x63);
                }
                for (int k = 0; k < 256; k++) {
                    // Each TE0 word packs 3·s, s, s, 2·s from the top byte down: the MixColumns
                    // products for one S-box output. s2 is 2·s reduced as above, and & ~0 changes
                    // nothing. TE1 to TE3 are the same word rotated left by 8, 16 and 24, because
                    // e >>> -8 shifts by 24.
                    int s = sbox[k] & 0xff;
                    int s2 = s << 1 ^ (s >>> 7) * 283;
                    int e = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                    TE0[k] = e;
                    TE1[k] = e << 8 | e >>> -8;
                    TE2[k] = e << 16 | e >>> -16;
                    TE3[k] = e << 24 | e >>> -24;
                }
                // Round constants start at 1 and double in GF(2^8): 1, 2, 4 … 0x80, 0x1B, 0x36.
                // AES-128 reads only the first 10.
                int roundConstant = 1;
                for (int k = 0; k < 30; k++) {
                    rcon[k] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            break;
        }
        // key bytes; the first attempt always throws and the fallback fills bytes 8..15
        byte[] iv = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastFailure = keyFailure;
                    Exception failureCopy = lastFailure;
                    // Bytes 8..11 come from this branch and 12..15 from the finally block, so all
                    // of 8..15 are set whichever path runs.
                    iv[8] = 98;
                    iv[9] = 122;
                    iv[10] = -77;
                    iv[11] = 53;
                    break;
                }
                try {
                    keyState = 1;
                    // Copying 8 bytes out of a zero-length array throws
                    // ArrayIndexOutOfBoundsException before iv[16] is reached. The catch records
                    // it and the next pass takes the branch above.
                    System.arraycopy(emptyBytes(mixSeed(seedConstant()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, iv, 0, 8);
                    iv[16] = 28;
                    break;
                } catch (Exception e) {
                    keyFailure = e;
                }
            }
        } finally {
            // Runs on every exit from the try, so bytes 12..15 are set even if the loop ends some
            // other way.
            iv[12] = -89;
            iv[13] = -51;
            iv[14] = -36;
            iv[15] = 28;
        }
        // Four key words give 4 + 6 = 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] ek = new int[(rounds + 1) * 4];
        int expansionState = 0;
        Exception expansionFailure = null;
        expansion: while (true) {
            if (expansionState != 0) {
                Exception lastFailure = expansionFailure;
                break;
            }
            int word;
            int offset;
            try {
                expansionState++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                expansionFailure = e;
                continue;
            }
            // Each pass packs one little-endian word from iv at offset 0, 4, 8 or 12, then breaks
            // the inner loop so step resets. Once offset reaches 16, the expansion runs and
            // loading ends. For word 0..3 the index expression comes out as word itself.
            loading: while (true) {
                int step = 0;
                Exception stepFailure = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                if (offset < 16) {
                                    ek[(word >> 2) * 4 + word & 3] = iv[offset] & 0xff | (iv[offset + 1] & 0xff) << 8
                                            | (iv[offset + 2] & 0xff) << 16 | iv[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                stepFailure = e;
                                continue;
                            }
                        } else {
                            Exception lastFailure = stepFailure;
                        }
                        int total = rounds + 1 << 2;
                        // For every fourth word, temp is rotated by 8 bits (right, because bytes
                        // are packed low byte first), put through the S-box and XORed with
                        // rcon[n/4 - 1]. Each word is then the one four back XOR temp. Example: n
                        // = 4 uses ek[3] and rcon[0] = 1. The keyWords > 6 branch never runs,
                        // since keyWords is 4.
                        for (int n = keyWords; n < total; n++) {
                            int temp = ek[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                            if (n % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / keyWords - 1];
                            } else if (keyWords > 6 && n % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            ek[(n >> 2) * 4 + (n & 3)] = ek[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
                        }
                        break loading;
                    }
                } catch (Exception e) {
                    expansionFailure = e;
                    continue expansion;
                }
            }
            break;
        }
        // XORed with the caller hash in decrypt to form the first block. The entry order below
        // fixes the index each cast in decrypt relies on.
        int[] keyMask = new int[4];
        keyMask[0] = -1106753459;
        keyMask[1] = -2098221714;
        keyMask[2] = -1652909250;
        keyMask[3] = -1114258089;
        Object[] entries = new Object[8];
        entries[0] = sbox;
        entries[1] = TE0;
        entries[2] = TE1;
        entries[3] = TE2;
        entries[4] = TE3;
        entries[5] = ek;
        entries[6] = keyMask;
        tables = entries;
        // Must run after tables is assigned, since it writes tables[7].
        findCallerIndex();
    }

    // Stores in tables[7] the stack frame index whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        int zero = 0;
        int zero2 = 0;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                Exception lastFailure = failure;
                // Outer failure path: stores the fixed index 3 and stops searching.
                tables[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                int length = stack.length;
                int callerHash = 2088466069;
                // Starts at 1 to skip the getStackTrace frame itself. The first frame whose class
                // name plus method name has a String.hashCode equal to callerHash wins. If no
                // frame matches and nothing throws, tables[7] is left unset.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int step = 0;
                    Exception stepFailure = null;
                    try {
                        while (true) {
                            if (step != 0) {
                                Exception lastFailure = stepFailure;
                                Exception failureCopy = lastFailure;
                                tables[7] = 4;
                                break;
                            }
                            try {
                                step = 2;
                                builder = builder.append(stack[frame].getClassName())
                                        .append(stack[frame].getMethodName());
                                break;
                            } catch (Exception e) {
                                stepFailure = e;
                            }
                        }
                    } finally {
                        // Checked in finally, so a frame is still tested when building its name
                        // failed; returning here also ends the outer loop.
                        if (builder.toString().hashCode() == callerHash) {
                            tables[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return;
        }
    }

    // XORs the string with an AES keystream seeded by the calling class and method name.
    static final String decrypt(Object obj) {
        int zero = 0;
        int zero2 = 0;
        // Tables are built on the first call, and every later call reuses them.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The seed depends only on the class and method name at the stored frame index, so the
        // same input gives different output for different callers.
        int seed = (stack[((Integer) tables[7]).intValue()].getClassName()
                + stack[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] keyMask = (int[]) tables[6];
        int t0 = seed ^ keyMask[0];
        int t1 = seed ^ keyMask[1];
        int t2 = seed ^ keyMask[2];
        int t3 = seed ^ keyMask[3];
        int[] rk = (int[]) tables[5];
        int[] TE0 = (int[]) tables[1];
        int[] TE1 = (int[]) tables[2];
        int[] TE2 = (int[]) tables[3];
        int[] TE3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // The argument must be a String or the cast throws ClassCastException; the work is done on
        // a fresh char array.
        char[] chars = ((String) obj).toCharArray();
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // every 8 chars, encrypt the block state again for fresh keystream
                        if (index % 8 == 0) {
                            int a0 = 0;
                            int a1 = 0;
                            int a2 = 0;
                            int a3 = 0;
                            // Initial AddRoundKey with rk[0..3].
                            int r0 = t0 ^ rk[0];
                            int r1 = t1 ^ rk[1];
                            int r2 = t2 ^ rk[2];
                            int r3 = t3 ^ rk[3];
                            int round;
                            int next;
                            // Each pass does two rounds, so round goes 4, 12, 20, 28 and leaves
                            // the loop at 36 after 8 rounds. The m words below then do round 9
                            // with rk[36..39], and the final round uses rk[40..43]: 10 rounds in
                            // all. Each TE lookup combines SubBytes, ShiftRows and MixColumns for
                            // one byte.
                            for (round = 4; round < 36; round = next + 4) {
                                int m0 = TE0[r0 & 0xff] ^ TE1[r1 >> 8 & 0xff] ^ TE2[r2 >> 16 & 0xff]
                                        ^ TE3[r3 >>> 24] ^ rk[round];
                                int m1 = TE0[r1 & 0xff] ^ TE1[r2 >> 8 & 0xff] ^ TE2[r3 >> 16 & 0xff]
                                        ^ TE3[r0 >>> 24] ^ rk[round + 1];
                                int m2 = TE0[r2 & 0xff] ^ TE1[r3 >> 8 & 0xff] ^ TE2[r0 >> 16 & 0xff]
                                        ^ TE3[r1 >>> 24] ^ rk[round + 2];
                                int m3 = TE0[r3 & 0xff] ^ TE1[r0 >> 8 & 0xff] ^ TE2[r1 >> 16 & 0xff]
                                        ^ TE3[r2 >>> 24] ^ rk[round + 3];
                                next = round + 4;
                                r0 = TE0[m0 & 0xff] ^ TE1[m1 >> 8 & 0xff] ^ TE2[m2 >> 16 & 0xff] ^ TE3[m3 >>> 24]
                                        ^ rk[next];
                                r1 = TE0[m1 & 0xff] ^ TE1[m2 >> 8 & 0xff] ^ TE2[m3 >> 16 & 0xff] ^ TE3[m0 >>> 24]
                                        ^ rk[next + 1];
                                r2 = TE0[m2 & 0xff] ^ TE1[m3 >> 8 & 0xff] ^ TE2[m0 >> 16 & 0xff] ^ TE3[m1 >>> 24]
                                        ^ rk[next + 2];
                                r3 = TE0[m3 & 0xff] ^ TE1[m0 >> 8 & 0xff] ^ TE2[m1 >> 16 & 0xff] ^ TE3[m2 >>> 24]
                                        ^ rk[next + 3];
                            }
                            int m0 = TE0[r0 & 0xff] ^ TE1[r1 >> 8 & 0xff] ^ TE2[r2 >> 16 & 0xff] ^ TE3[r3 >>> 24]
                                    ^ rk[round];
                            int m1 = TE0[r1 & 0xff] ^ TE1[r2 >> 8 & 0xff] ^ TE2[r3 >> 16 & 0xff] ^ TE3[r0 >>> 24]
                                    ^ rk[round + 1];
                            int m2 = TE0[r2 & 0xff] ^ TE1[r3 >> 8 & 0xff] ^ TE2[r0 >> 16 & 0xff] ^ TE3[r1 >>> 24]
                                    ^ rk[round + 2];
                            int m3 = TE0[r3 & 0xff] ^ TE1[r0 >> 8 & 0xff] ^ TE2[r1 >> 16 & 0xff] ^ TE3[r2 >>> 24]
                                    ^ rk[round + 3];
                            int last = round + 4;
                            // The final round has no MixColumns, so bytes go through the S-box
                            // alone. The result replaces t0..t3, so the next block is the
                            // encryption of this one.
                            t0 = sbox[m0 & 0xff] & 0xff ^ (sbox[m1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m3 >>> 24] << 24 ^ rk[last + 0];
                            t1 = sbox[m1 & 0xff] & 0xff ^ (sbox[m2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m0 >>> 24] << 24 ^ rk[last + 1];
                            t2 = sbox[m2 & 0xff] & 0xff ^ (sbox[m3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m1 >>> 24] << 24 ^ rk[last + 2];
                            t3 = sbox[m3 & 0xff] & 0xff ^ (sbox[m0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[m1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[m2 >>> 24] << 24 ^ rk[last + 3];
                        }
                        int step = 0;
                        Exception stepFailure = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 3;
                                    // Each 32-bit word yields two 16-bit keystream values, high
                                    // half first, and the char cast keeps only the low 16 bits.
                                    // Example: t0 = 0x12345678 XORs char 0 with 0x1234 and char 1
                                    // with 0x5678; t3 covers chars 6 and 7.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (t0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (t0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (t1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (t1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (t2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (t2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (t3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (t3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    stepFailure = e;
                                    continue;
                                }
                            } else {
                                Exception lastFailure = stepFailure;
                            }
                            // Reached after the switch and after a caught failure alike, so a char
                            // that could not be XORed is left as is.
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
            } else {
                Exception lastFailure = failure;
            }
            // An empty string skips the loop and comes back empty. After a failure in the outer
            // try, the chars changed so far are kept.
            return new String(chars);
        }
    }
}
