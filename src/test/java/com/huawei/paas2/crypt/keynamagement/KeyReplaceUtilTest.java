/*
 * Tests a key-replacement utility against real files in one temporary directory that all the tests
 * share: reading and rewriting property values, reading and rewriting XML attributes or element
 * text, and copying a file. Each test writes its own fixtures under distinct names through the
 * write helper, so tests do not overwrite each other's files. Where a directory is set to
 * world-writable permissions, the test expects the utility to refuse the rewrite or copy into it.
 * The permission calls need a POSIX file system.
 */
package com.huawei.paas2.crypt.keynamagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading and replacing values in property and XML files, and copying a file.
 */
public class KeyReplaceUtilTest {

    /**
     * Created once before any test runs and not deleted by these tests.
     */
    private static Path dir;

    @BeforeClass
    public static void directory() throws Exception {
        dir = Files.createTempDirectory("replace");
    }

    /**
     * Writes the content as UTF-8, replacing any file of that name, and returns the path as a
     * string for the utility calls.
     */
    private static String write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void readsAndReplacesPropertyValues() throws Exception {
        // The fixture mixes LF and CRLF line endings and includes a value that itself contains the
        // separator.
        String file = write("a.properties", "url=a=b\npw = old\r\nlast=x");
        // Only the first separator splits the line, so "url=a=b" yields "a=b".
        assertEquals("a=b", KeyReplaceUtil.readPropertyFile(file, '=', "url"));
        assertEquals("old", KeyReplaceUtil.readPropertyFile(file, '=', "pw"));
        // A key that is not present reads as null rather than empty.
        assertNull(KeyReplaceUtil.readPropertyFile(file, '=', "none"));

        assertTrue(KeyReplaceUtil.replacePropertyFile(file, '=', "pw", "new"));
        // The whole file is rewritten: the key keeps its trailing space ("pw "), CRLF becomes LF,
        // and a newline is added after the last line.
        assertEquals("url=a=b\npw =new\nlast=x\n", new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8));
        // A file that does not exist makes the replacement return false.
        assertFalse(KeyReplaceUtil.replacePropertyFile(dir.resolve("none.properties").toString(), '=', "pw", "new"));
        File open = Files.createDirectory(dir.resolve("open-props")).toFile();
        Files.setPosixFilePermissions(open.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
        Files.write(new File(open, "b.properties").toPath(), "pw=old".getBytes(StandardCharsets.UTF_8));
        // The same rewrite that succeeded above fails once the parent directory is world-writable.
        assertFalse(KeyReplaceUtil.replacePropertyFile(new File(open, "b.properties").getPath(), '=', "pw", "new"));
    }

    @Test
    public void readsAndReplacesXmlAttributesAndText() throws Exception {
        String file = write("a.xml", "<conf><item name=\"pw\" value=\"old\"/><item name=\"t\">text</item></conf>");
        assertEquals("old", KeyReplaceUtil.readXMLFile(file, "item", "name", "pw", "value"));
        // Element "t" has no "value" attribute, so its text content is returned instead.
        assertEquals("text", KeyReplaceUtil.readXMLFile(file, "item", "name", "t", "value"));

        assertTrue(KeyReplaceUtil.replaceXMLFile(file, "item", "name", "pw", "value", "NEW"));
        // With the attribute absent, the replacement updates the element's text.
        assertTrue(KeyReplaceUtil.replaceXMLFile(file, "item", "name", "t", "value", "T2"));
        assertEquals("NEW", KeyReplaceUtil.readXMLFile(file, "item", "name", "pw", "value"));
        assertEquals("T2", KeyReplaceUtil.readXMLFile(file, "item", "name", "t", "value"));

        String doctype = write("b.xml", "<!DOCTYPE conf [<!ENTITY e \"x\">]><conf><item name=\"pw\">&e;</item></conf>");
        // A document with a DOCTYPE and an entity reads as null instead of expanding the entity.
        assertNull(KeyReplaceUtil.readXMLFile(doctype, "item", "name", "pw", "value"));
    }

    @Test
    public void copiesOnlyIntoASecureDirectory() throws Exception {
        String source = write("src.txt", "content");
        String target = dir.resolve("dest.txt").toString();
        assertTrue(KeyReplaceUtil.copy(source, target));
        assertArrayEquals(Files.readAllBytes(Path.of(source)), Files.readAllBytes(Path.of(target)));

        File open = Files.createDirectory(dir.resolve("open")).toFile();
        Files.setPosixFilePermissions(open.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
        // The copy is refused when the target directory is world-writable.
        assertFalse(KeyReplaceUtil.copy(source, new File(open, "dest.txt").getPath()));
    }
}
