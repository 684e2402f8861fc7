package com.huawei.paas2.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Key;

import org.junit.Test;

/**
 * EncryptTool's argument checks, key generation and text codings.
 */
public class EncryptToolTest {

    @Test
    public void checksArgumentsAndMakesAnAesKey() throws Exception {
        Key key = EncryptTool.dynamicGenKey();
        assertEquals(16, key.getEncoded().length);
        assertFalse(EncryptTool.checkInputIsInvalid(new byte[1], key));
        assertTrue(EncryptTool.checkInputIsInvalid(new byte[0], key));
        assertTrue(EncryptTool.checkInputIsInvalid(new byte[1], null));
        assertFalse(EncryptTool.checkInputIsInvalid("a".toCharArray(), "k"));
        assertTrue(EncryptTool.checkInputIsInvalid("a".toCharArray(), ""));
        EncryptTool.checkInputIsInvalid("a".toCharArray(), key);
        assertThrows(EncryptException.class, () -> EncryptTool.checkInputIsInvalid(new char[0], key));
    }

    @Test
    public void padsPlainTextAndMarksTheFirstHexCharacter() {
        byte[] padded = EncryptTool.decodePlainText("h\u00e9llo".toCharArray());
        assertEquals(16, padded.length);
        assertEquals("h\u00e9llo", new String(EncryptTool.encodePlainText(padded)));

        byte[] bytes = {0x3C, (byte) 0xA5};
        assertEquals("SCA5", new String(EncryptTool.encodeEncryptedText(bytes)));
        assertArrayEquals(bytes, EncryptTool.decodeEncryptedText("SCA5".toCharArray()));
        assertNull(EncryptTool.decodeEncryptedText("SCA".toCharArray()));
        assertNull(EncryptTool.decodeEncryptedText("SCZZ".toCharArray()));
    }
}
