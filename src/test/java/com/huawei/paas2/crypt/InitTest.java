package com.huawei.paas2.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.paas2.TestKeys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.junit.Test;

/**
 * Init run as its users run it, in a KEY_HOME of its own.
 */
public class InitTest {

    @Test
    public void makesRootAndWorkKeysThenRotatesAWorkKey() throws Exception {
        File dir = Files.createTempDirectory("init").toFile();
        Map<String, String> env = Map.of("KEY_HOME", dir.getPath());
        String alone = TestKeys.run(Init.class, env, "init-alone.key");
        assertTrue(alone, alone.contains("create work file fail") && !alone.contains("success"));
        assertTrue(TestKeys.run(Init.class, env).contains("initializes the root and work success"));
        File root = new File(dir, "root.key");
        assertEquals(1024, root.length());
        assertEquals(1024, new File(dir, "common_shared.key").length());

        assertTrue(TestKeys.run(Init.class, env, "init-old.key").contains("initializes the work success"));
        File old = new File(dir, "init-old.key");
        assertEquals(1024, old.length());
        char[] cipher = CipherManager.getInstance().encrypt("data".toCharArray(), root, old);

        TestKeys.run(Init.class, env, "init-old.key", "init-new.key");
        File rotated = new File(dir, "init-new.key");
        assertEquals(2048, rotated.length());
        assertEquals(2, KeyManager.getLatestVersion(rotated));
        assertEquals("data", new String(CipherManager.getInstance().decrypt(cipher, root, rotated)));

        String out = TestKeys.run(Init.class, env, "init-missing.key", "init-next.key");
        assertTrue(out, out.contains("init-missing.key is not exists"));
        assertFalse(new File(dir, "init-next.key").exists());
    }

    @Test
    public void endsCleanlyWhenOthersMayWriteToTheKeyHome() throws Exception {
        File dir = Files.createTempDirectory("open").toFile();
        Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
        String out = TestKeys.run(Init.class, Map.of("KEY_HOME", dir.getPath()));
        assertTrue(out, out.contains("file is not in a security path"));
        assertFalse(out, out.contains("Exception"));
        assertEquals(0, dir.list().length);
        out = TestKeys.run(Init.class, Map.of("KEY_HOME", dir.getPath()), "old.key", "new.key");
        assertTrue(out, out.contains("can not find file") && !out.contains("Exception"));
    }
}
