package com.huawei.paas2.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.paas2.TestKeys;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * CertificateInit run as its users run it, on the test run's KEY_HOME.
 */
public class CertificateInitTest {

    @Test
    public void encryptsTheValueToTheLogOrToAFile() throws Exception {
        String home = TestKeys.home().getPath();
        Map<String, String> env = Map.of("KEY_HOME", home, "PAAS_PS_FOR_JAVA", "secret");
        String out = TestKeys.run(CertificateInit.class, env);
        Matcher value = Pattern.compile("value: ([0-9A-F]+)").matcher(out);
        assertTrue(out, value.find());
        assertEquals("secret", new String(KeyUtils.decrypt(value.group(1))));

        TestKeys.run(CertificateInit.class, env, "cert-pw.txt");
        assertEquals("secret", new String(KeyUtils.decryptKeyFromFile("cert-pw.txt")));

        TestKeys.run(Init.class, Map.of("KEY_HOME", home), "cert-work.key");
        TestKeys.run(CertificateInit.class, env, "cert-pw2.txt", "cert-work.key");
        assertEquals("secret", new String(KeyUtils.decryptKeyFromFile("cert-pw2.txt", "cert-work.key")));
    }

    @Test
    public void refusesAnEmptyValueAndAThirdArgument() throws Exception {
        File home = TestKeys.home();
        String out = TestKeys.run(CertificateInit.class,
            Map.of("KEY_HOME", home.getPath(), "PAAS_PS_FOR_JAVA", " "), "cert-empty.txt");
        assertTrue(out, out.contains("the PAAS_PS_FOR_JAVA is null"));
        assertFalse(new File(home, "cert-empty.txt").exists());

        out = TestKeys.run(CertificateInit.class,
            Map.of("KEY_HOME", home.getPath(), "PAAS_PS_FOR_JAVA", "secret"), "cert-a.txt", "b", "c");
        assertTrue(out, out.contains("The number of param over three"));
        assertFalse(new File(home, "cert-a.txt").exists());
    }
}
