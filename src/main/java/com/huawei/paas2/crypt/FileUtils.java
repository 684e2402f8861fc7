package com.huawei.paas2.crypt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * Security checks for key directories and key files.
 */
public final class FileUtils {

    /**
     * True when the directory that holds the path is fit for keys: the path itself where it is a
     * directory, else the nearest existing directory above it. That directory must be owned by
     * the user running the program or by root, and neither group nor others may write to it.
     */
    public static boolean isInSecureDir(Path path) {
        if (path == null) {
            return false;
        }
        Path dir = path.toAbsolutePath();
        if (!Files.isDirectory(dir)) {
            dir = dir.getParent();
        }
        while (dir != null && !Files.exists(dir)) {
            dir = dir.getParent();
        }
        if (dir == null) {
            return false;
        }
        try {
            String owner = Files.getOwner(dir).getName();
            if (!owner.equals(System.getProperty("user.name")) && !owner.equals("root")) {
                return false;
            }
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(dir);
            return !permissions.contains(PosixFilePermission.GROUP_WRITE)
                && !permissions.contains(PosixFilePermission.OTHERS_WRITE);
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }

    public static boolean isInSecureDir(String path) {
        return path != null && isInSecureDir(Paths.get(path));
    }

    /**
     * No ".." in the path, and the path lies in a secure directory.
     */
    public static boolean isSecurePath(Path path) {
        return path != null && CipherUtil.isSecurePath(path.toString()) && isInSecureDir(path);
    }

    /**
     * A secure path that, where it exists, is a regular file rather than a directory or a
     * symbolic link. A file not created yet passes.
     */
    public static boolean isSecureFile(File file) {
        if (file == null) {
            return false;
        }
        Path path = file.toPath();
        return isSecurePath(path) && (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)
            || Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS));
    }

    public static boolean isSecureFile(String file) {
        return file != null && isSecureFile(new File(file));
    }

    public static File getFile(File file) throws IOException {
        return file.getCanonicalFile();
    }
}
