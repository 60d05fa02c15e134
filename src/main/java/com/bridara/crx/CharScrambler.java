/*
 * Holds one in-place XOR routine whose mask grows by a fixed step per char, so the same call both
 * scrambles and restores.
 */
package com.bridara.crx;

class CharScrambler {
    // XORs the first nItems chars in place with a rolling mask; applying it twice restores the input.
    static void applyXorMask(char[] charBuffer, int nItems) {
        final char mulBase = 47085;

        char xorMask = 47085;
        for (int i = 0; i < nItems; ++i) {
            charBuffer[i] ^= xorMask;
            // The char cast already wraps the sum modulo 65536, so the mask stays in 16 bits.
            xorMask = (char)((xorMask + mulBase) & 0xFFFF);
        }
    }
}
