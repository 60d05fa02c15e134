package com.bridara.crx;

/**
 * Plain state holder with a fixed 32-byte name and 64-byte password.
 */
class Session {

    boolean ready = false;
    byte slot;
    final byte[] name = new byte[32];
    byte nameLength = 0;
    final byte[] password = new byte[64];
    byte passwordLength = 0;
    byte step = 0;
    byte pending = 0;
    byte last = 0;

}
