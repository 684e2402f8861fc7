/*
 * Static facade over key handling whose every method forwards its arguments unchanged to
 * KeyManagerImpl, or to FileUtils for the two path-security checks, adding no checks of its own.
 * Init uses it in a fixed order: findPathByName to resolve paths, checkPath to validate them, then
 * generateRootKey before generateWorkKey. Results and KeyExceptions come straight from the
 * delegates.
 */
package com.huawei.paas2.crypt;

import com.huawei.paas2.crypt.impl.KeyManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.Key;

public final class KeyManager {

    public static void generateRootKey(File original, File newkey) throws KeyException {
        
        KeyManagerImpl.generateRootKey(original, newkey);
    }

    /**
     * original may be null, which is what Init passes unless it is deriving the new key from an
     * existing work key file.
     */
    public static void generateWorkKey(File rootKey, File original, File newkey) throws KeyException{   
        KeyManagerImpl.generateWorkKey(rootKey, original, newkey);
    }

    /**
     * version is handed to KeyManagerImpl as is; getLatestVersion reports a value for a given key
     * file.
     */
    public static Key readRootKey(File rootKey, int version) throws KeyException {  
         
        return KeyManagerImpl.readRootKey(rootKey, version);
    }

    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
        
        return KeyManagerImpl.readWorkKey(rootKey, workKey, version);
    }

    public static int getLatestVersion(File key) throws KeyException {

        return KeyManagerImpl.getLatestVersion(key);
    }
    
    /**
     * Init feeds both constant names and raw command-line arguments through this, so it must
     * accept either.
     */
    public static String findPathByName(String propertiesName) throws KeyException {
        return KeyManagerImpl.findPathByName(propertiesName);
    }
    
    /**
     * Init treats false as fatal and stops before touching any key file.
     */
    public static boolean checkPath(String rootKeyPath, String workKeyPath) {
        return KeyManagerImpl.checkPath(rootKeyPath, workKeyPath);
    }
    
    public static boolean isEmpty(final CharSequence cs) {
        return KeyManagerImpl.isEmpty(cs);
    }
    
    public static boolean isNotEmpty(final CharSequence cs) {
        return KeyManagerImpl.isNotEmpty(cs);
    }
    
    public static boolean createKeyFile(String fileName, String content) throws KeyException {
        return KeyManagerImpl.createKeyFile(fileName, content);
    }
    
    public static String readKeyFile(String fileName) throws KeyException {
        return KeyManagerImpl.readKeyFile(fileName);
    }
    
    public static String checkFilePath(String path) throws KeyException {
        return KeyManagerImpl.checkFilePath(path);
    }

    public static boolean isInSecureDir(Path path) {
        return FileUtils.isInSecureDir(path);
    }
    
    /**
     * Despite its name, this answers FileUtils.isSecurePath, not a separate result check.
     */
    public static boolean isInSecureResult(Path path) {
        return FileUtils.isSecurePath(path);
    }

    /**
     * The returned stream is not closed here; the caller owns it and must close it.
     */
    public static FileOutputStream handleFileOutputStream(String path) throws IOException {
        return KeyManagerImpl.handleFileOutputStream(path);
    }
    
    public static FileOutputStream handleFileOutputStream(final File file) throws IOException {
        return KeyManagerImpl.handleFileOutputStream(file);
    }
    
    public static FileInputStream handleFileInputStream(String path) throws IOException {
        return KeyManagerImpl.handleFileInputStream(path);
    }
}
