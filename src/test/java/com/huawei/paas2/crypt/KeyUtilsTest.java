package com.huawei.paas2.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.paas2.TestKeys;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The KeyUtils facade over the test run's KEY_HOME.
 */
public class KeyUtilsTest {

    private static final byte[] DATA = "some data".getBytes();

    private static File home;

    @BeforeClass
    public static void keys() throws Exception {
        home = TestKeys.home();
        KeyManager.generateWorkKey(new File(home, "root.key"), null, new File(home, "ku-work.key"));
        KeyUtils.init();
    }

    @Test
    public void encryptsWithTheDefaultOrANamedWorkKey() {
        assertEquals("abc", new String(KeyUtils.decrypt(KeyUtils.encrypt("abc"))));
        assertEquals("abc", new String(KeyUtils.decrypt(KeyUtils.encrypt("abc", "ku-work.key"), "ku-work.key")));
        assertEquals("abc", new String(KeyUtils.decrypt(KeyUtils.encrypt("abc".toCharArray()))));
        assertEquals("abc", new String(KeyUtils.decrypt(KeyUtils.encrypt("abc".toCharArray(), "ku-work.key"),
            "ku-work.key")));
        assertArrayEquals(DATA, KeyUtils.decrypt(KeyUtils.encrypt(DATA)));

        byte[] salt = new byte[16];
        byte[] salted = KeyUtils.encrypt(DATA, "ku-work.key", salt);
        assertArrayEquals(salted, KeyUtils.encrypt(DATA, "ku-work.key", salt));
        assertArrayEquals(DATA, KeyUtils.decrypt(salted, "ku-work.key"));
        assertNull(KeyUtils.encrypt(""));
    }

    @Test
    public void encryptsAKeyToAFileAndBack() throws Exception {
        assertTrue(KeyUtils.encryptKeyToFile("ku-pw.txt", "secret"));
        assertEquals("secret", new String(KeyUtils.decryptKeyFromFile("ku-pw.txt")));
        assertTrue(KeyUtils.encryptKeyToFile("ku-pw2.txt", "secret", "ku-work.key"));
        assertEquals("secret", new String(KeyUtils.decryptKeyFromFile("ku-pw2.txt", "ku-work.key")));
        assertFalse(KeyUtils.encryptKeyToFile("ku-pw3.txt", ""));
    }

    @Test
    public void encryptsAFileInPlaceAndBack() throws Exception {
        File file = new File(home, "ku-data.txt");
        byte[] text = "some text in a file".getBytes();
        Files.write(file.toPath(), text);
        assertSame(file, KeyUtils.encryptFile(file));
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("some text"));
        assertSame(file, KeyUtils.decryptFile(file));
        assertArrayEquals(text, Files.readAllBytes(file.toPath()));

        assertNull(KeyUtils.encryptFile(null));
        assertNull(KeyUtils.decryptFile(file));
        assertArrayEquals(text, Files.readAllBytes(file.toPath()));
        File empty = new File(home, "ku-empty.txt");
        assertTrue(empty.createNewFile());
        assertNull(KeyUtils.encryptFile(empty));
        assertEquals(0, empty.length());
    }

    @Test
    public void givesNullWhereAKeyPathIsMissing() {
        assertTrue(new File(home, "ku-dir.key").mkdir());
        assertNull(KeyUtils.encrypt(DATA, "ku-dir.key", null));
        assertNull(KeyUtils.decrypt("00", "ku-dir.key"));
        assertNull(KeyUtils.decrypt(DATA, "ku-dir.key"));
    }
}
