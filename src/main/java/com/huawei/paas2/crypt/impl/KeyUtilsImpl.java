/*
 * Encrypts and decrypts char arrays, byte arrays, whole files and key strings stored in files,
 * using a root key file and a work key file located through KeyManager and the CipherManager
 * singleton. The cipher methods share one path: reject null or empty input, resolve the root path
 * and the work path, confirm both with KeyManager.checkPath, then call CipherManager with the two
 * key files. A null or empty workName selects Constants.WORK_FILE. rewriteFile sends whole files
 * through the byte overloads with the default work key. Most failures are logged and reported as
 * null or false, while the key-file methods declare KeyException.
 */
package com.huawei.paas2.crypt.impl;

import com.huawei.paas2.crypt.CipherException;
import com.huawei.paas2.crypt.CipherManager;
import com.huawei.paas2.crypt.CommonUtil;
import com.huawei.paas2.crypt.Constants;
import com.huawei.paas2.crypt.FileUtils;
import com.huawei.paas2.crypt.KeyException;
import com.huawei.paas2.crypt.KeyManager;
import com.huawei.paas2.crypt.KeyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;

import org.apache.log4j.Logger;

public final class KeyUtilsImpl {
    private static final Logger LOG = Logger.getLogger(KeyUtilsImpl.class);

    /**
     * Resolves the default root and work key paths only to check them; a failed check or a
     * KeyException is logged, and nothing is returned, so callers cannot tell whether it passed.
     */
    public static void init() {
        try {
            String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
            String workPath = KeyManager.findPathByName(Constants.WORK_FILE);
            if (!KeyManager.checkPath(rootPath, workPath)) {
                LOG.error("KeyUtilsImpl decrypt error, error message: the root or work key is empty");
            }
        } catch (KeyException e) {
            LOG.error("init error.");
        }
    }

    /**
     * Returns null for null or empty input, a failed path check, a work key path that
     * FileUtils.isSecureFile rejects, or any CipherException, KeyException or IOException.
     */
    public static char[] encrypt(char[] encryptStr, String workName) {
        if (null == encryptStr || 0 == encryptStr.length) {
            LOG.error("KeyUtilsImpl encrypt error, error message: the method parameter is empty");
            return null;
        }
        try {
            String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
            // A null or empty workName falls back to the default work key, so encrypt(data, null)
            // and encrypt(data, "") use the same work key file.
            String workPath = KeyManager
                    .findPathByName(null == workName || 0 == workName.length() ? Constants.WORK_FILE
                            : workName);
            if (!KeyManager.checkPath(rootPath, workPath)) {
                LOG.error("KeyUtilsImpl decrypt error, error message: the root or work key is empty");
                return null;
            }
            File rootKeyFile = new File(rootPath);
            if (!FileUtils.isSecureFile(workPath)) {
                // This IOException is caught by the handler below, so an insecure work key path
                // also ends as a logged null.
                throw new IOException("path no security");
            }
            File workKeyFile = new File(workPath);
            CipherManager cipherManager = CipherManager.getInstance();
            return cipherManager.encrypt(encryptStr, rootKeyFile, workKeyFile);
        } catch (CipherException | KeyException | IOException e) {
            LOG.error("encrypt error.");
            return null;
        }
    }

    /**
     * 用字节数组的形式对数据进行加密。盐由调用者传入
     * 
     * @return byte[]
     */
    public static byte[] encrypt(byte[] encryptStr, String workName, byte[] salt) {
        // The caller's salt goes to CipherManager as given; rewriteFile passes null here.
        if (null == encryptStr || 0 == encryptStr.length) {
            LOG.error("KeyUtilsImpl encrypt error, error message: the method parameter is empty");
            return null;
        }
        try {
            String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
            String workPath = KeyManager
                    .findPathByName(null == workName || 0 == workName.length() ? Constants.WORK_FILE
                            : workName);
            if (!KeyManager.checkPath(rootPath, workPath)) {
                LOG.error("KeyUtilsImpl decrypt error, error message: the root or work key is empty");
                return null;
            }
            File rootKeyFile = new File(rootPath);
            File workKeyFile = new File(workPath);
            CipherManager cipherManager = CipherManager.getInstance();
            return cipherManager.encrypt(encryptStr, rootKeyFile, workKeyFile, salt);
            
        } catch (CipherException | KeyException e) {
            LOG.error("KeyUtilsImpl encrypt error.");
        }
        // Both the catch block and any other fall-through end at this single null return.
        return null;
    }

    /**
     * The workName selects the work key file, so it must name the same work key that was used to
     * encrypt the data.
     */
    public static char[] decrypt(char[] decryptStr, String workName) {
        if (null == decryptStr || 0 == decryptStr.length) {
            LOG.error("KeyUtilsImpl decrypt error, error message: the method parameter is empty");
            return null;
        }
        try {
            String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
            String workPath = KeyManager
                    .findPathByName(null == workName || 0 == workName.length() ? Constants.WORK_FILE
                            : workName);
            if (!KeyManager.checkPath(rootPath, workPath)) {
                LOG.error("KeyUtilsImpl decrypt error, error message: the root or work key is empty");
                return null;
            }
            File rootKeyFile = new File(rootPath);
            File workKeyFile = new File(workPath);
            CipherManager cipherManager = CipherManager.getInstance();
            return cipherManager.decrypt(decryptStr, rootKeyFile, workKeyFile);
        } catch (CipherException | KeyException e) {
            LOG.error("KeyUtilsImpl decrypt error.");
            return null;
        }
    }

    /**
     * decryptFile calls this with a null workName, so file decryption always uses the default work
     * key.
     */
    public static byte[] decrypt(byte[] decryptStr, String workName) {
        if (null == decryptStr || 0 == decryptStr.length) {
            LOG.error("KeyUtilsImpl decrypt error, error message: the method parameter is empty");
            return null;
        }
        try {
            String rootKeyPath = KeyManager.findPathByName(Constants.ROOT_FILE);
            String workPath = KeyManager.findPathByName(null == workName || 0 == workName.length()
                    ? Constants.WORK_FILE
                    : workName);
            if (!KeyManager.checkPath(rootKeyPath, workPath)) {
                LOG.error("KeyUtilsImpl decrypt error, error message: the root or work key is empty");
                return null;
            }
            File rootKeyFile = new File(rootKeyPath);
            File workKeyFile = new File(workPath);
            CipherManager cipherManager = CipherManager.getInstance();
            return cipherManager.decrypt(decryptStr, rootKeyFile, workKeyFile);
        } catch (CipherException | KeyException e) {
            LOG.error("KeyUtilsImpl decrypt error.");
        }
        return null;
    }

    public static File encryptFile(File file) {
        // Returns the same File instance after its contents are overwritten, or null on failure.
        return rewriteFile(file, true);
    }

    public static File decryptFile(File file) {
        return rewriteFile(file, false);
    }

    /**
     * Reads the whole file, encrypts or decrypts its bytes with the default work key and writes
     * the result over it. The file is written only once the cipher has succeeded; any failure is
     * logged and gives null.
     */
    private static File rewriteFile(File file, boolean isEncrypt) {
        if (null == file) {
            LOG.error("KeyUtilsImpl rewriteFile error, error message: the method parameter is empty");
            return null;
        }
        // The whole file is buffered in memory first, so it is opened for writing only after
        // reading has finished.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        FileInputStream in = null;
        try {
            in = KeyManager.handleFileInputStream(file.getPath());
            // Reads in 1024-byte chunks; a 2500-byte file takes reads of 1024, 1024 and 452 bytes
            // before read returns -1.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                content.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LOG.error("KeyUtilsImpl read file error.");
            return null;
        } finally {
            // Closing in finally releases the input stream even when a read fails and the method
            // returns early.
            CommonUtil.close(in);
        }
        // An empty file gives an empty array, which both byte overloads reject with null, so the
        // file is left as it was and null is returned.
        byte[] result = isEncrypt ? encrypt(content.toByteArray(), null, null) : decrypt(content.toByteArray(), null);
        if (null == result) {
            return null;
        }
        FileOutputStream out = null;
        try {
            out = KeyManager.handleFileOutputStream(file);
            out.write(result);
            return file;
        } catch (IOException e) {
            LOG.error("KeyUtilsImpl write file error.");
            return null;
        } finally {
            CommonUtil.close(out);
        }
    }

    /**
     * 加密密码，并保存到文件里。
     */
    public static boolean encryptKeyToFile(String fileName, String key, String workName) throws KeyException {
        // Returns false for a null or empty fileName or key; the declared KeyException is not
        // caught here and passes to the caller.
        if (null == fileName || 0 == fileName.length() || null == key || 0 == key.length()) {
            LOG.error("save encrypted string to a file fail, error message : the method parameter is empty");
            return false;
        }
        // NFKC folds compatibility forms, so a full-width digit becomes the plain ASCII digit and
        // equivalent spellings of a key are encrypted as the same characters.
        key = Normalizer.normalize(key, Normalizer.Form.NFKC);
        String keyStr = KeyUtils.encrypt(key, workName);
        // An empty encrypted string counts as a failure, just like null.
        if (null == keyStr || 0 == keyStr.length()) {
            LOG.error("encrypt key fail");
            return false;
        }
        return KeyManager.createKeyFile(fileName, keyStr);
    }

    /**
     * 从文件里读取密码，并解密成为单纯的字符数组
     */
    public static char[] decryptKeyFromFile(String fileName, String workName) throws KeyException {
        // Returns null for a null or empty fileName, or when the file yields no text.
        if (null == fileName || 0 == fileName.length()) {
            LOG.error("read the encrypted string from a file fail, error message: the method parameter is empty");
            return null;
        }
        // 读入文件密钥
        String key = KeyManager.readKeyFile(fileName);
        if (null == key || 0 == key.length()) {
            LOG.error("read the encrypted string from a file fail, error message : read key is empty");
            return null;
        }
        // 解密文件密钥
        key = Normalizer.normalize(key, Normalizer.Form.NFKC);
        // The stored text is NFKC-normalized before decryption, in the same way encryptKeyToFile
        // normalizes the key before encrypting it.
        return KeyUtils.decrypt(key, workName);
    }
}
