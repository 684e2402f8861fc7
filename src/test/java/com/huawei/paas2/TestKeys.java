package com.huawei.paas2;

import com.huawei.paas2.crypt.Init;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The test run's one private KEY_HOME, and a child JVM that runs a program as its users do.
 * KeyManagerImpl caches key paths and versions for the life of the JVM, so the keys here are made
 * once and every test names its own further key files.
 */
public final class TestKeys {

    private static File home;

    /** A private directory set as the KEY_HOME system property, with keys made by Init. */
    public static synchronized File home() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("keyhome").toFile();
            System.setProperty("KEY_HOME", home.getPath());
            Init.main(new String[0]);
        }
        return home;
    }

    /** Runs the class's main in a new JVM with the test class path; returns what it printed. */
    public static String run(Class<?> main, Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }
}
