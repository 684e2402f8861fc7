package com.huawei.paas2.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.paas2.TestKeys;
import com.huawei.paas2.crypt.impl.CipherManagerExtend;
import com.huawei.paas2.crypt.impl.PBKDF2WithHmacSHA1;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password hashes, and encryption by key type, by root key file and by root and work key
 * files.
 */
public class CipherManagerTest {

    private static final byte[] DATA = "some data".getBytes();

    private static File root;

    private static File work;

    private final CipherManager cm = CipherManager.getInstance();

    public CipherManagerTest() throws CipherException {
    }

    @BeforeClass
    public static void keys() throws Exception {
        File home = TestKeys.home();
        root = new File(home, "root.key");
        work = new File(home, "common_shared.key");
    }

    @Test
    public void hashesPasswordsAndMatchesOnlyTheRightOne() throws Exception {
        char[] hash = cm.encodePasswordChar("pw".toCharArray());
        assertTrue(cm.matchPasswordChar(hash, "pw".toCharArray()));
        assertFalse(cm.matchPasswordChar(hash, "pW".toCharArray()));

        byte[] bytes = cm.encodePasswordByte("pw".toCharArray());
        assertEquals(2, bytes[3]);
        assertTrue(cm.matchPasswordByte(bytes, "pw".toCharArray()));
        assertThrows(CipherException.class, () -> cm.encodePasswordByte(new char[0]));
    }

    @Test
    public void matchesVersionOneHashesAndRefusesUnknownVersions() throws Exception {
        byte[] salt = new byte[16];
        byte[] hash = PBKDF2WithHmacSHA1.passHash("pw".toCharArray(), salt);
        byte[] encoded = new byte[20 + hash.length];
        encoded[3] = 1;
        System.arraycopy(hash, 0, encoded, 20, hash.length);
        assertTrue(cm.matchPasswordByte(encoded, "pw".toCharArray()));

        encoded[3] = 3;
        assertFalse(cm.matchPasswordByte(encoded, "pw".toCharArray()));
        assertThrows(CipherException.class, () -> cm.matchPasswordByte(new byte[20], "pw".toCharArray()));
    }

    @Test
    public void encryptsByKeyType() throws Exception {
        for (KeyType type : KeyType.values()) {
            byte[] cipher = cm.encrypt(DATA, type, "common_shared.key");
            assertArrayEquals(DATA, cm.decrypt(cipher, type, "common_shared.key"));
        }
        char[] text = cm.encrypt("abc".toCharArray(), KeyType.SHARE, "common_shared.key");
        assertEquals("abc", new String(cm.decrypt(text, KeyType.SHARE, "common_shared.key")));
        assertThrows(CipherException.class, () -> cm.decrypt(new char[0], KeyType.APP, null));
    }

    @Test
    public void encryptsWithTheRootKeyFile() throws Exception {
        assertArrayEquals(DATA, cm.decrypt(cm.encrypt(DATA, root), root));
        assertEquals("abc", new String(cm.decrypt(cm.encrypt("abc".toCharArray(), root), root)));
        assertNull(cm.encrypt(new byte[0], root));
        assertThrows(CipherException.class, () -> cm.decrypt(new byte[7], root));
    }

    @Test
    public void encryptsWithRootAndWorkKeyFilesAndASaltAsIv() throws Exception {
        byte[] cipher = new CipherManagerExtend().encrypt(DATA, root, work);
        assertArrayEquals(DATA, cm.decrypt(cipher, root, work));
        assertEquals("abc", new String(cm.decrypt(cm.encrypt("abc".toCharArray(), root, work), root, work)));

        byte[] salt = "0123456789abcdef".getBytes();
        byte[] salted = cm.encrypt(DATA, root, work, salt);
        assertArrayEquals(salt, Arrays.copyOfRange(salted, 8, 24));
        assertArrayEquals(salted, cm.encrypt(DATA, root, work, salt));
        assertArrayEquals(DATA, cm.decrypt(salted, root, work));
    }

    @Test
    public void refusesAWrongHeaderOrAWrongKey() throws Exception {
        byte[] cipher = cm.encrypt(DATA, root, work, null);
        byte[] header = cipher.clone();
        header[3] = 2;
        assertThrows(CipherException.class, () -> cm.decrypt(header, root, work));

        File other = new File(TestKeys.home(), "cm-other.key");
        KeyManager.generateWorkKey(root, null, other);
        try {
            assertFalse(Arrays.equals(DATA, cm.decrypt(cipher, root, other)));
        } catch (CipherException expected) {
            // a wrong key mostly ends in a padding failure
        }
    }
}
