package com.huawei.paas2.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * CipherUtil's plain hex, zero padding, array clearing and path rule.
 */
public class CipherUtilTest {

    @Test
    public void codesTextClearsArraysAndChecksPaths() {
        byte[] bytes = {0x3C, (byte) 0xA5};
        assertEquals("3CA5", new String(CipherUtil.encodeEncryptedText(bytes)));
        assertArrayEquals(bytes, CipherUtil.decodeEncryptedText("3CA5".toCharArray()));

        byte[] padded = CipherUtil.encodePlainText("abc".toCharArray());
        assertEquals(16, padded.length);
        assertEquals("abc", new String(CipherUtil.decodePlainText(padded)));

        char[] chars = {'a'};
        CipherUtil.clearArray(chars);
        CipherUtil.clearArray(bytes);
        assertArrayEquals(new char[1], chars);
        assertArrayEquals(new byte[2], bytes);

        assertTrue(CipherUtil.isSecurePath("keys/a.key"));
        assertFalse(CipherUtil.isSecurePath("keys/../a.key"));
    }
}
