/*
 * Fixes the algorithm to PBKDF2WithHmacSHA1 and delegates to PBKDF2WithHmacSHA. generateKey takes
 * the iteration count and length from the caller. passHash fixes 50000 iterations and a 256-bit
 * output, which is 32 bytes.
 */
package com.huawei.paas2.crypt.impl;

import com.huawei.paas2.crypt.KeyException;

import java.security.Key;

public final  class PBKDF2WithHmacSHA1 {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final int PHASH_ITERATION = 50000;

    private static final int PHASH_KEYLEN = 256;
    
    public static Key generateKey( byte[] keymaterial, byte[] salt, int iteration, int keylen) throws KeyException {
            return PBKDF2WithHmacSHA.generateKey(ALGORITHM, keymaterial, salt, iteration, keylen);
        
    }

    public static byte[] passHash(char[] material, byte[] salt) throws KeyException {
        return PBKDF2WithHmacSHA.passHash(ALGORITHM, PHASH_ITERATION, PHASH_KEYLEN, material, salt);
    }
}
