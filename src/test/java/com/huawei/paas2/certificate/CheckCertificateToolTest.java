package com.huawei.paas2.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JKS keystores made by keytool that have expired, expire soon, or are fine.
 */
public class CheckCertificateToolTest {

    private static String expired;

    private static String expiring;

    private static String fine;

    @BeforeClass
    public static void keystores() throws Exception {
        File dir = Files.createTempDirectory("certs").toFile();
        expired = keystore(dir, "expired.jks", "-30d", "10");
        expiring = keystore(dir, "expiring.jks", "-1d", "5");
        fine = keystore(dir, "fine.jks", "-1d", "365");
    }

    private static String keystore(File dir, String name, String start, String days) throws Exception {
        String path = new File(dir, name).getPath();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", path, "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit",
            "-alias", "a", "-dname", "CN=test", "-keyalg", "EC", "-startdate", start, "-validity", days)
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        return path;
    }

    private static String failure(String path, String pwd) {
        return assertThrows(CertificateException.class, () -> CheckCertificateTool.handCertificate(path, pwd, 30))
            .getMessage();
    }

    @Test
    public void tellsExpiredExpiringFineAndUnreadableKeystores() throws Exception {
        assertEquals("Certificate file [expired.jks] has expired.", failure(expired, "changeit"));
        assertTrue(failure(expiring, "changeit").startsWith("Certificate file [expiring.jks] will expire in "));
        CheckCertificateTool.handCertificate(fine, "changeit", 30);
        assertTrue(failure(fine, "wrong").startsWith("Read keystore [fine.jks] exception: "));
    }

    @Test
    public void checksItsArgumentsThenLogsTheDailyCheck() throws Exception {
        int[] midnight = {0, 0, 0};
        assertThrows(CertificateException.class, () -> CheckCertificateTool.checkCertificate("", "p", 1, null, midnight));
        assertThrows(CertificateException.class,
            () -> CheckCertificateTool.checkCertificate(fine, "p", 1, null, new int[] {0, 0}));
        assertThrows(CertificateException.class,
            () -> CheckCertificateTool.checkCertificate(fine, "p", 1, null, new int[] {24, 0, 0}));
        assertThrows(CertificateException.class, () -> CheckCertificateTool.checkCertificate(fine, "p", -1, null, midnight));

        StringWriter log = new StringWriter();
        Logger.getLogger(CheckCertificateTool.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        CheckCertificateTool.checkCertificate(expired, "changeit", 30, null, midnight);
        for (int i = 0; i < 100 && !log.toString().contains("has expired"); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.toString(), log.toString().contains("Check certificate exception: Certificate file [expired.jks] has expired."));
    }
}
