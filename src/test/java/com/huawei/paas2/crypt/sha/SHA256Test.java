/*
 * Checks the SHA-256 digest and HMAC-SHA256 helpers against fixed expected strings, and checks
 * that empty input or a null key raises EncryptException.
 */
package com.huawei.paas2.crypt.sha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.paas2.crypt.EncryptException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Digest and MAC of text zero-padded to 16 bytes, in the marked hex form.
 */
public class SHA256Test {

    @Test
    public void digestsAndMacsText() throws Exception {
        // Each expected string is a marker letter followed by 64 hex characters, the length of a
        // 32-byte SHA-256 result.
        assertEquals("T74C5B8AF657E4A7E6632E1E55F1BAE5688C4FD8FB4013238F8A6A5DBEF8508E",
            new String(SHA256.digest("abc".toCharArray())));
        // getBytes() uses the platform default charset, and the key is 16 ASCII bytes.
        SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "HmacSHA256");
        assertEquals("X3F56578463C08383808F76C4FD0C9D96D346356AD021A635262F47B5BE2EF9C",
            new String(SHA256.mac("abc".toCharArray(), key)));

        assertThrows(EncryptException.class, () -> SHA256.digest(new char[0]));
        assertThrows(EncryptException.class, () -> SHA256.mac("abc".toCharArray(), null));
    }
}
