package com.huawei.paas2.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.paas2.TestKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key life cycle, key directory and key files.
 */
public class KeyManagerTest {

    private static File home;

    private static File root;

    @BeforeClass
    public static void keys() throws Exception {
        home = TestKeys.home();
        root = new File(home, "root.key");
    }

    @Test
    public void generatesRotatesAndReadsKeysByVersion() throws Exception {
        File first = new File(home, "km-root1.key");
        KeyManager.generateRootKey(null, first);
        File second = new File(home, "km-root2.key");
        KeyManager.generateRootKey(first, second);
        assertEquals(2048, second.length());
        assertEquals(2, KeyManager.getLatestVersion(second));
        assertEquals(KeyManager.readRootKey(first, 1), KeyManager.readRootKey(second, 1));
        assertEquals(KeyManager.readRootKey(second, 2), KeyManager.readRootKey(second, 0));
        assertNotEquals(KeyManager.readRootKey(second, 1), KeyManager.readRootKey(second, 2));
        assertThrows(KeyException.class, () -> KeyManager.readRootKey(second, 3));

        File work = new File(home, "km-work1.key");
        KeyManager.generateWorkKey(root, null, work);
        File rotated = new File(home, "km-work2.key");
        KeyManager.generateWorkKey(root, work, rotated);
        assertEquals(KeyManager.readWorkKey(root, work, 1), KeyManager.readWorkKey(root, rotated, 1));
        assertNotEquals(KeyManager.readWorkKey(root, rotated, 1), KeyManager.readWorkKey(root, rotated, 0));
        assertThrows(KeyException.class, () -> KeyManager.readWorkKey(root, rotated, 3));
    }

    @Test
    public void keepsSixteenVersionsWhenRotatingPastThem() throws Exception {
        File previous = new File(home, "km-rot1.key");
        KeyManager.generateWorkKey(root, null, previous);
        for (int i = 2; i <= 17; i++) {
            File next = new File(home, "km-rot" + i + ".key");
            KeyManager.generateWorkKey(root, previous, next);
            previous = next;
        }
        assertEquals(16 * 1024, previous.length());
        assertEquals(17, KeyManager.getLatestVersion(previous));
        assertEquals(KeyManager.readWorkKey(root, new File(home, "km-rot17.key"), 17),
            KeyManager.readWorkKey(root, previous, 0));
    }

    @Test
    public void refusesTamperedMissingAndExistingKeyFiles() throws Exception {
        byte[] bytes = Files.readAllBytes(root.toPath());
        bytes[100] ^= 1;
        File tampered = new File(home, "km-tampered.key");
        Files.write(tampered.toPath(), bytes);
        File next = new File(home, "km-after-tampered.key");
        KeyException digest = assertThrows(KeyException.class, () -> KeyManager.generateRootKey(tampered, next));
        assertEquals("invalid key digest.", digest.getMessage());
        assertFalse(next.exists());
        assertThrows(KeyException.class, () -> KeyManager.readRootKey(tampered, 0));

        File empty = new File(home, "km-empty.key");
        assertTrue(empty.createNewFile());
        assertThrows(KeyException.class, () -> KeyManager.getLatestVersion(empty));
        assertThrows(KeyException.class, () -> KeyManager.generateWorkKey(root, empty, next));
        assertFalse(next.exists());

        assertThrows(KeyException.class, () -> KeyManager.generateWorkKey(root, new File(home, "km-none.key"), next));
        assertThrows(KeyException.class, () -> KeyManager.generateRootKey(null, root));
    }

    @Test
    public void findsCreatesAndReadsKeyFiles() throws Exception {
        String path = KeyManager.findPathByName("km-note.txt");
        assertEquals(new File(home, "km-note.txt").getCanonicalPath(), path);
        assertTrue(KeyManager.checkPath(path, path));
        assertFalse(KeyManager.checkPath(path, null));

        assertTrue(KeyManager.createKeyFile("km-note.txt", "line1\r\nline2"));
        assertEquals("line1\nline2", KeyManager.readKeyFile("km-note.txt"));
        assertTrue(KeyManager.createKeyFile("km-utf8.txt", "caf\u00e9"));
        assertEquals("caf\u00e9", KeyManager.readKeyFile("km-utf8.txt"));
        assertFalse(KeyManager.createKeyFile("km-note.txt", ""));
        assertThrows(KeyException.class, () -> KeyManager.readKeyFile(""));

        try (FileOutputStream out = KeyManager.handleFileOutputStream(path)) {
            out.write(1);
        }
        try (FileInputStream in = KeyManager.handleFileInputStream(path)) {
            assertArrayEquals(new byte[] {1}, in.readAllBytes());
        }
        assertTrue(KeyManager.isInSecureDir(home.toPath()));
        assertTrue(KeyManager.isInSecureResult(Paths.get(path)));
        assertTrue(KeyManager.isEmpty("") && KeyManager.isNotEmpty("a"));
    }

    @Test
    public void refusesPathsOthersMayWriteToOrThatAreNoPlainFiles() throws Exception {
        File open = new File(home, "km-open");
        assertTrue(open.mkdir());
        Files.setPosixFilePermissions(open.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
        assertNull(KeyManager.findPathByName("km-open/a.key"));
        assertFalse(KeyManager.createKeyFile("km-open/b.txt", "x"));
        assertThrows(IOException.class, () -> KeyManager.handleFileOutputStream(new File(open, "c.txt")));
        assertThrows(KeyException.class, () -> KeyManager.generateRootKey(null, new File(open, "d.key")));
        assertFalse(KeyManager.isInSecureDir(Paths.get("/tmp")));

        assertTrue(new File(home, "km-dir.key").mkdir());
        assertNull(KeyManager.findPathByName("km-dir.key"));
        Path link = Files.createSymbolicLink(home.toPath().resolve("km-link.key"), root.toPath());
        assertNull(KeyManager.findPathByName("km-link.key"));
        assertThrows(IOException.class, () -> KeyManager.handleFileInputStream(link.toString()));
        assertFalse(KeyManager.isInSecureResult(home.toPath().resolve("..").resolve(home.getName())));
    }

    @Test
    public void checkFilePathRefusesABackslashAnywhere() throws Exception {
        assertEquals("a/b", KeyManager.checkFilePath("a/b"));
        assertThrows(KeyException.class, () -> KeyManager.checkFilePath("\\etc"));
        assertThrows(KeyException.class, () -> KeyManager.checkFilePath("a\uFF3Cb"));
        assertNull(KeyManager.checkFilePath(""));
    }
}
