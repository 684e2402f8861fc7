/*
 * Static entry point for encrypting and decrypting strings, character arrays, byte arrays and
 * files through KeyUtilsImpl. Each overload with a data argument first rejects null or empty
 * input, returning null, or false for encryptKeyToFile. Only then does it call the implementation.
 * One-argument forms pass null as workName, and the byte form also passes null as salt, so they
 * differ from the named forms only in that argument. Neither the file methods nor init check
 * anything here.
 */
package com.huawei.paas2.crypt;

import com.huawei.paas2.crypt.impl.KeyUtilsImpl;

import java.io.File;

public final class KeyUtils {

    public static void init() {

        KeyUtilsImpl.init();
    }

    /**
     * Returns null for null or empty input and also when KeyUtilsImpl yields null or an empty
     * array, so an empty result never becomes "".
     */
    public static String encrypt(String encryptStr) {

        if (null != encryptStr && encryptStr.length() != 0) {
            char[] value = KeyUtilsImpl.encrypt(encryptStr.toCharArray(), null);
            if (null != value && 0 != value.length) {
                return String.copyValueOf(value);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Same checks as encrypt(String), with workName forwarded where the one-argument form passes
     * null.
     */
    public static String encrypt(String encryptStr, String workName) {
        if (null != encryptStr && encryptStr.length() != 0) {
            char[] value = KeyUtilsImpl.encrypt(encryptStr.toCharArray(), workName);
            if (null != value && 0 != value.length) {
                return String.copyValueOf(value);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Unlike the String form, the array from KeyUtilsImpl is returned as is, so an empty result is
     * not turned into null here.
     */
    public static char[] encrypt(char[] encryptChar) {

        if (null != encryptChar && encryptChar.length != 0) {

            return KeyUtilsImpl.encrypt(encryptChar, null);
        } else {
            return null;
        }
    }

    public static char[] encrypt(char[] encryptChar, String workName) {

        if (null != encryptChar && encryptChar.length != 0) {
            return KeyUtilsImpl.encrypt(encryptChar, workName);
        } else {
            return null;
        }
    }

    public static byte[] encrypt(byte[] encryptByte) {

        if (null != encryptByte && encryptByte.length != 0) {
            return KeyUtilsImpl.encrypt(encryptByte, null, null);
        } else {
            return null;
        }
    }

    /**
     * Only encryptByte is checked; workName and salt may be null and reach KeyUtilsImpl unchanged.
     */
    public static byte[] encrypt(byte[] encryptByte, String workName, byte[] salt) {
        if (null != encryptByte && encryptByte.length != 0) {
            return KeyUtilsImpl.encrypt(encryptByte, workName, salt);
        } else {
            return null;
        }
    }

    /**
     * The plaintext comes back as a char[] rather than a String; null means empty input or an
     * empty or null result.
     */
    public static char[] decrypt(String decryptStr) {
        if (null != decryptStr && decryptStr.length() != 0) {
            char[] value = KeyUtilsImpl.decrypt(decryptStr.toCharArray(), null);
            if (null != value && 0 != value.length) {
                return value;
            }
            return null;
        } else {
            return null;
        }
    }

    public static char[] decrypt(String decryptStr, String workName) {
        if (null != decryptStr && decryptStr.length() != 0) {
            char[] value = KeyUtilsImpl.decrypt(decryptStr.toCharArray(), workName);
            if (null != value && 0 != value.length) {
                return value;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * As with the char[] encrypt forms, the implementation's result is passed through without the
     * empty-to-null mapping.
     */
    public static char[] decrypt(char[] decryptStr) {

        if (null != decryptStr && 0 != decryptStr.length) {
            return KeyUtilsImpl.decrypt(decryptStr, null);
        } else {
            return null;
        }

    }

    public static char[] decrypt(char[] decryptStr, String workName) {
        if (null != decryptStr && 0 != decryptStr.length) {
            return KeyUtilsImpl.decrypt(decryptStr, workName);
        } else {
            return null;
        }

    }

    public static byte[] decrypt(byte[] decryptStr) {

        if (null != decryptStr && 0 != decryptStr.length) {         
            return KeyUtilsImpl.decrypt(decryptStr, null);
        } else {
            return null;
        }
    }

    public static byte[] decrypt(byte[] decryptStr, String workName) {
        if (null != decryptStr && 0 != decryptStr.length) {         
            return KeyUtilsImpl.decrypt(decryptStr, workName);
        } else {
            return null;
        }
    }

    /**
     * No null check here; the file goes straight to KeyUtilsImpl.
     */
    public static File encryptFile(File file) {
        
        return KeyUtilsImpl.encryptFile(file);
    }

    public static File decryptFile(File file) {
        
        return KeyUtilsImpl.decryptFile(file);
    }

    /**
     * Returns false without calling KeyUtilsImpl when fileName or key is null or empty; otherwise
     * the result and any KeyException come from the implementation.
     */
    public static boolean encryptKeyToFile(String fileName, String key) throws KeyException {
        
        if (null != fileName && 0 != fileName.length() && null != key && 0 != key.length()) {
            return KeyUtilsImpl.encryptKeyToFile(fileName, key, null);
        } else {
            return false;
        }
    }

    public static boolean encryptKeyToFile(String fileName, String key, String workName) throws KeyException {
        if (null != fileName && 0 != fileName.length() && null != key && 0 != key.length()) {           
            return KeyUtilsImpl.encryptKeyToFile(fileName, key, workName);
        } else {
            return false;
        }
    }

    /**
     * A null or empty fileName yields null rather than a KeyException.
     */
    public static char[] decryptKeyFromFile(String fileName) throws KeyException {

        if (null != fileName && 0 != fileName.length()) {
            return KeyUtilsImpl.decryptKeyFromFile(fileName, null);
        } else {

            return null;
        }
    }

    public static char[] decryptKeyFromFile(String fileName, String workName) throws KeyException {

        if (null != fileName && 0 != fileName.length()) {
             
            return KeyUtilsImpl.decryptKeyFromFile(fileName, workName);
        } else {

            return null;
        }
    }


}
