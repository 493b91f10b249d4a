/*
 * Rebuilds a string by XORing its chars with a keystream from a table-driven AES-style block
 * cipher built from an S-box, four round tables and 44 round-key words. initTables builds every
 * table once, on the first decrypt, and stores them in the shared state array that decrypt reads
 * by fixed index. Each block's input words come from the hash of one stack frame's class and
 * method names, at the depth locateCaller records in state[7], so the result depends on which code
 * calls decrypt. Every eight chars a new block is encrypted, and each block's output becomes the
 * next block's input.
 */
package crypto;

public class StringCipher {
  private static long getSeed() {
    return -1322326586150183368L;
  }

  /**
   * The return value does not depend on base: the caught exception makes continue re-test attempt,
   * now 1, so the loop exits to the final assignment.
   */
  private static long scrambleLong(long base) {
    long result = -3056568176218046608L;
    long shifted = -3056568176218046608L + base >> 24;
    int attempt = 0;
    while (attempt == 0) {
      attempt++;
      long zero = base - base;
      // the division by zero always throws, so the second value is returned
      try {
        long quotient = base / zero;
      } catch (Exception ex) {
        continue;
      }
      return result;
    }
    result = -3056568176218046608L + 6460086328342465287L;
    return result;
  }

  private static byte[] longToBytes(long val) {
    return new byte[] {};
  }

  /**
   * Java keeps only the low five bits of a shift count, so val << -shift acts as val << (32 -
   * shift); e.g. rotateRight(0x11223344, 8) is 0x44112233.
   */
  private static int rotateRight(int val, int shift) {
    return (val >>> shift) | (val << -shift);
  }

  /**
   * Each byte of word goes through table in place; the top byte needs no mask because shifting by
   * 24 drops any sign extension.
   */
  private static int substituteWord(byte[] table, int word) {
    return (
      ((table[(word) & 0xFF] & 0xFF))
      | ((table[(word >> 8) & 0xFF] & 0xFF) << 8)
      | ((table[(word >> 16) & 0xFF] & 0xFF) << 16)
      | (table[(word >> 24) & 0xFF] << 24)
    );
  }

  private static void initTables() {
    /* initialize exp table */
    int[] expTbl = new int[0x100];
    // Each step multiplies by 3 in GF(2^8), reducing by 0x11B, so expTbl[i] is 3 to the power i:
    // 1, 3, 5, 15 and so on.
    int expValue = 1;
    for (int i = 0; i < 0x100; i++) {
      expTbl[i] = expValue;
      expValue ^= (expValue << 1) ^ ((expValue >>> 7) * 0x11B);
    }

    /* initialize sBox */
    byte[] sBox = new byte[256];
    // Zero has no logarithm, so its entry is set directly instead of in the loop.
    sBox[0] = 0x63;

    for (int i = 0; i < (0x100 - 1); i++) {
      // Since 3 has order 255, expTbl[255 - i] is the inverse of expTbl[i]; duplicating the byte
      // into bits 8-15 lets the right shifts act as rotations before the cast keeps the low eight
      // bits.
      int b2 = expTbl[(0xFF - i)];
      b2 |= (b2 << 8);
      b2 ^= (b2 >> 4) ^ (b2 >> 5) ^ (b2 >> 6) ^ (b2 >> 7) ^ 0x63;
      sBox[expTbl[i]] = (byte) (b2);
    }

    /* initialize encryption tables */
    int[] T0_0 = new int[256];
    int[] T0_1 = new int[256];
    int[] T0_2 = new int[256];
    int[] T0_3 = new int[256];

    for (int x = 0; x < 256; x++) {
      int x2 = sBox[x] & 0xFF;
      // x4 is twice the S-box value s in GF(2^8), and t0_00 packs the column 2s, s, s, 3s, lowest
      // byte first.
      int x4 = (x2 << 1) ^ ((x2 >>> 7) * 0x11B);
      int t0_00 = (x2 << 8) ^ (((x2 ^ x4) << 24) ^ (x2 << 16)) ^ x4;

      t0_00 &= -1;
      T0_0[x] = t0_00;
      // A shift by -8 counts as 24, so T0_1, T0_2 and T0_3 are T0_0 rotated left by 8, 16 and 24
      // bits.
      T0_1[x] = (((t0_00 << 8) | (t0_00 >>> -8)));
      T0_2[x] = (((t0_00 << 16) | (t0_00 >>> -16)));
      T0_3[x] = (((t0_00 >>> -24) | (t0_00 << 24)));
    }

    /* initialize round constants */
    int[] roundConstants = new int[30];
    int rc = 1;
    for (int i = 0; i < 30; i++) {
      roundConstants[i] = rc;
      // rc doubles in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B, 0x36; the key schedule reads only
      // indexes 0 to 9.
      rc = ((rc >>> 7) * 0x11B) ^ (rc << 1);
    }

    /* Create key bytes */
    byte[] bytes = new byte[16];
    boolean attempted = false;
    try {
      // longToBytes yields no bytes, so the copy fails and the first eight key bytes stay zero
      while (true) {
        if (attempted) {
          bytes[8] = (byte) 0x00;
          bytes[9] = (byte) 0x00;
          bytes[10] = (byte) 0x00;
          bytes[11] = (byte) 0x00;
          break;
        }
        attempted = true;
        try {
          System.arraycopy(
                  longToBytes(scrambleLong(getSeed()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)),
                  0,
                  bytes,
                  0,
                  8
          );
          bytes[16] = (byte) 0x00;
          break;
        } catch (Exception ex) {}
      }
    } finally {
      // The finally block runs on every path out of the loop, including the one through the catch.
      bytes[12] = (byte) 0x00;
      bytes[13] = (byte) 0x00;
      bytes[14] = (byte) 0x00;
      bytes[15] = (byte) 0x00;
    }

    /* Create round keys */
    int[] round_keys = new int[44];
    int word = 0;
    for (int i2 = 0; i2 < (16); i2 += 4) {
      // The index expression equals word for these values, so words 0 to 3 are the key bytes read
      // four at a time, low byte first.
      round_keys[(((word >> 2) * 4) + (word & 3))] = ((bytes[i2] & 0xFF)) | ((bytes[i2 + 1] & 0xFF) << 8) | ((bytes[i2 + 2] & 0xFF) << 16) | (bytes[i2 + 3] << 24);
      word++;
    }

    for (int i = 4;i < ((4) * (10 + 1));i++) {
      int tmp = round_keys[((((i - 1) >> 2) * 4) + ((i - 1) & 3))];
      // Every fourth word rotates the previous one, substitutes its bytes and XORs a round
      // constant; word 4 uses roundConstants[0], word 40 uses roundConstants[9].
      if (i % 4 == 0) {
        int index = (i / 4) - 1;
        tmp = substituteWord(sBox, rotateRight(tmp, 8)) ^ roundConstants[index];
      }
      round_keys[((((i) >> 2) * 4) + ((i) & 3))] = round_keys[(((((i - 4)) >> 2) * 4) + ((i - 4) & 3))] ^ tmp;
    }

    // Layout: 0 S-box, 1-4 round tables, 5 round keys, 6 block input words, 7 frame depth; decrypt
    // depends on these positions.
    state = new Object[]{
      sBox,
      T0_0,
      T0_1,
      T0_2,
      T0_3,
      round_keys,
      new int[0],
      null
    };
    // Runs only after state is assigned, because it writes state[7].
    locateCaller();
  }

  // finds the stack depth of the frame whose class and method names hash to the expected value
  private static void locateCaller() {
    try {
      StackTraceElement[] stack = Thread.currentThread().getStackTrace();
      for (int i = 1; i < stack.length; i++) {
        StringBuilder builder = new StringBuilder();
        builder
                .append(stack[i].getClassName())
                .append(stack[i].getMethodName());

        // If no frame matches, state[7] stays null; any exception instead sets a depth of 3.
        if (builder.toString().hashCode() == -1111385534) {
          state[7] = i;
          return;
        }
      }
    } catch (Exception ex) {
      state[7] = 3;
    }
  }

  private static Object[] state;

  static final String decrypt(Object str) {
    if (state == null) {
      initTables();
    }

    StackTraceElement[] stack = Thread.currentThread().getStackTrace();

    // The frame's name hash is XORed with each state[6] word to give the four 32-bit block inputs
    // int0 to int3.
    int identity = (stack[(int) state[7]].getClassName() + stack[(int) state[7]].getMethodName()).hashCode();
    int int0 = ((identity ^ ((int[]) state[6])[ 0 ]));
    
    int int1 = identity ^ ((int[]) state[6])[1];
    int int2 = identity ^ ((int[]) state[6])[2];
    int int3 = identity ^ ((int[]) state[6])[3];

    int[] key = ((int[]) state[5]);
    int[] T0_0 = ((int[]) state[1]);
    int[] T0_1 = ((int[]) state[2]);
    int[] T0_2 = ((int[]) state[3]);
    int[] T0_3 = ((int[]) state[4]);
    byte[] s_box = ((byte[]) state[0]);
    // str must be a String or the cast throws; chars change in a copy, so the argument is left
    // unchanged.
    char[] stringCharArray = ((String) str).toCharArray();
    for(int i = 0, keyLength = key.length;i < stringCharArray.length;i++) {
      // One 128-bit block gives eight 16-bit chars, so a new block is encrypted at chars 0, 8, 16
      // and so on.
      if (i % 8 == 0) {
        int index = 0;
        int t0 = int0 ^ key[index++];
        int t1 = int1 ^ key[index++];
        int t2 = int2 ^ key[index++];
        int t3 = key[index++] ^ int3;

        // Each pass does two rounds; index starts at 4 and grows by 8, so the loop stops at 36
        // after rounds 1 to 8.
        while (index < keyLength - 8) { /* rounds 1 to 8 */
          int r0 = T0_0[(t0)&0xFF] ^ T0_1[(t1>>8)&0xFF] ^ T0_2[(t2>>16)&0xFF] ^ T0_3[(t3>>>24)] ^ key[index++];
          int r1 = T0_0[(t1)&0xFF] ^ T0_1[(t2>>8)&0xFF] ^ T0_2[(t3>>16)&0xFF] ^ T0_3[(t0>>>24)] ^ key[index++];
          int r2 = T0_0[(t2)&0xFF] ^ T0_1[(t3>>8)&0xFF] ^ T0_2[(t0>>16)&0xFF] ^ T0_3[(t1>>>24)] ^ key[index++];
          int r3 = T0_0[(t3)&0xFF] ^ T0_1[(t0>>8)&0xFF] ^ T0_2[(t1>>16)&0xFF] ^ T0_3[(t2>>>24)] ^ key[index++];

          t0 = T0_0[(r0)&0xFF] ^ T0_1[(r1>>8)&0xFF] ^ T0_2[(r2>>16)&0xFF] ^ T0_3[(r3>>>24)] ^ key[index++];
          t1 = T0_0[(r1)&0xFF] ^ T0_1[(r2>>8)&0xFF] ^ T0_2[(r3>>16)&0xFF] ^ T0_3[(r0>>>24)] ^ key[index++];
          t2 = T0_0[(r2)&0xFF] ^ T0_1[(r3>>8)&0xFF] ^ T0_2[(r0>>16)&0xFF] ^ T0_3[(r1>>>24)] ^ key[index++];
          t3 = T0_0[(r3)&0xFF] ^ T0_1[(r0>>8)&0xFF] ^ T0_2[(r1>>16)&0xFF] ^ T0_3[(r2>>>24)] ^ key[index++];
        }

        /* round 9, then the final round 10 */
        {
          // Round 9 uses key words 36-39 and the final round words 40-43, leaving index at 44.
          int r0 = T0_0[(t0)&0xFF] ^ T0_1[(t1>>8)&0xFF] ^ T0_2[(t2>>16)&0xFF] ^ T0_3[(t3>>>24)] ^ key[index++];
          int r1 = T0_0[(t1)&0xFF] ^ T0_1[(t2>>8)&0xFF] ^ T0_2[(t3>>16)&0xFF] ^ T0_3[(t0>>>24)] ^ key[index++];
          int r2 = T0_0[(t2)&0xFF] ^ T0_1[(t3>>8)&0xFF] ^ T0_2[(t0>>16)&0xFF] ^ T0_3[(t1>>>24)] ^ key[index++];
          int r3 = T0_0[(t3)&0xFF] ^ T0_1[(t0>>8)&0xFF] ^ T0_2[(t1>>16)&0xFF] ^ T0_3[(t2>>>24)] ^ key[index++];

          // the final round uses the s_box directly
          int0
                  = s_box[(r0)&0xFF] & 0xFF
                  ^ ((s_box[(r1>>8)&0xFF] & 0xFF) << 8)
                  ^ ((s_box[(r2>>16)&0xFF] & 0xFF) << 16)
                  ^ ((s_box[(r3>>>24)] << 24)) ^ key[index++];
          int1
                  = s_box[(r1)&0xFF] & 0xFF
                  ^ ((s_box[(r2>>8)&0xFF] & 0xFF) << 8)
                  ^ ((s_box[(r3>>16)&0xFF] & 0xFF) << 16)
                  ^ ((s_box[(r0>>>24)] << 24)) ^ key[index++];
          int2
                  = s_box[(r2)&0xFF] & 0xFF
                  ^ ((s_box[(r3>>8)&0xFF] & 0xFF) << 8)
                  ^ ((s_box[(r0>>16)&0xFF] & 0xFF) << 16)
                  ^ ((s_box[(r1>>>24)] << 24)) ^ key[index++];
          int3
                  = s_box[(r3)&0xFF] & 0xFF
                  ^ ((s_box[(r0>>8)&0xFF] & 0xFF) << 8)
                  ^ ((s_box[(r1>>16)&0xFF] & 0xFF) << 16)
                  ^ ((s_box[(r2>>>24)] << 24)) ^ key[index++];
        }
      }

      /* XOR with selected word */
      switch (i % 8) {
        // Even positions take a word's high 16 bits and odd ones its low 16, since the char cast
        // keeps only the low 16; e.g. char 2 uses int1 >> 16 and char 3 uses int1.
        case 0: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ (int0 >> 16));
        } break;
        case 1: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ int0);
        } break;
        case 2: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ (int1 >> 16));
        } break;
        case 3: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ int1);
        } break;
        case 4: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ (int2 >> 16));
        } break;
        case 5: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ int2);
        } break;
        case 6: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ (int3 >> 16));
        } break;
        case 7: {
          stringCharArray[i] = (char) (stringCharArray[i] ^ int3);
        } break;
        default: {}
      }
    }

    return new String(stringCharArray);
  }
}
