package com.bridara.crx;

/**
 * Plain state holder with a fixed 32-byte key and 64-byte buffer.
 */
class Session {

    boolean ready = false;
    byte mode;
    final byte[] key = new byte[32];
    byte counter = 0;
    final byte[] buffer = new byte[64];
    byte phase = 0;
    byte step = 0;
    byte pending = 0;
    byte last = 0;

}
