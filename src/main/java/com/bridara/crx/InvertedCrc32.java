/*
 * Computes a CRC32 variant: four 0xFF bytes are fed first, both on construction and on every
 * reset.
 */
package com.bridara.crx;

import java.util.zip.CRC32;

// CRC32 primed with four 0xFF bytes whose reported value is bit-inverted.
class InvertedCrc32 extends CRC32 {
    private final byte[] preamble = { (byte)0xFF, (byte)0XFF, (byte)0xFF, (byte)0xFF };

    InvertedCrc32() {
        super();
        super.update(preamble);
    }

    @Override
    public long getValue() {
        // ~ on a long also sets the top 32 bits; the mask keeps only the low 32.
        return ~super.getValue() & 0xFFFFFFFFL;
    }

    @Override
    public void reset() {
        super.reset();
        super.update(preamble);
    }
}
