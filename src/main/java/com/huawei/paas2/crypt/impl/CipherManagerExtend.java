/*
 * Provides salted password hashing and AES-CBC encryption and decryption driven by key files. A
 * password hash is laid out as a 4-byte version tag, then Constants.SALTLEN salt bytes, then the
 * PBKDF2 output; matching reads the tag to pick the HMAC-SHA256 or HMAC-SHA1 variant. Encryption
 * takes a key from a root key file, either alone or paired with a second key file, and prefixes
 * the AES output with VERSION and a 4-byte key sequence number; decryption parses that same 8-byte
 * header. KeyType overloads find file paths through KeyManager.findPathByName and delegate to the
 * File overloads, and char[] overloads wrap the byte[] ones with CipherUtil conversions. The
 * File-based byte encrypt overloads log and return null on failure, while decrypt throws
 * CipherException.
 */
package com.huawei.paas2.crypt.impl;

import com.huawei.paas2.crypt.CipherException;
import com.huawei.paas2.crypt.CipherManager;
import com.huawei.paas2.crypt.CipherUtil;
import com.huawei.paas2.crypt.Constants;
import com.huawei.paas2.crypt.KeyException;
import com.huawei.paas2.crypt.KeyManager;
import com.huawei.paas2.crypt.KeyType;

import java.io.File;
import java.security.Key;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 提供加解密相关实现方法
 *
 */
public class CipherManagerExtend extends CipherManager {

    /**
     * Algorithm tag written as bytes 0-3 of every ciphertext produced here; decrypt rejects any
     * header whose first four bytes differ from it.
     */
    private static final byte[] VERSION = new byte[] {0, 0, 0, 1};

    /**
     * Tag for PBKDF2WithHmacSHA1 hashes; it is only read during matching and never written by
     * encodePasswordByte.
     */
    private static final byte[] HASH_VERSION1 = new byte[] {0, 0, 0, 1};

    /**
     * Tag that encodePasswordByte writes, and that selects PBKDF2WithHmacSHA256 during matching.
     */
    private static final byte[] HASH_VERSION2 = new byte[] {0, 0, 0, 2};

    private static final Logger LOG = Logger.getLogger(CipherManagerExtend.class);

    /**
     * Hash the plain text through PBKDF2WithHmacSHA256 algorithm.
     *
     * @param plaintext plain text
     * @return 4byte[version] + 16byte[salt] + hash
     * @throws CipherException exceptions
     */
    @Override
    public byte[] encodePasswordByte(char[] plaintext) throws CipherException {
        // A null or empty password is rejected with an exception instead of being hashed.
        if (plaintext == null || plaintext.length == 0) {
            throw new CipherException("empty input.");
        }
        try {
            // A fresh salt on every call makes the same password hash differently each time; the
            // salt is stored in the result so matchPasswordByte can recompute the hash.
            byte[] salt = KeyManagerUtil.generatSecureRandom(Constants.SALTLEN);
            byte[] passhash = PBKDF2WithHmacSHA256.passHash(plaintext, salt);

            // The first four bytes hold the version, the next salt.length bytes hold the salt, and
            // the rest holds the hash; matchPasswordByte splits the array at these same offsets.
            byte[] result = new byte[HASH_VERSION2.length + salt.length + passhash.length];

            System.arraycopy(HASH_VERSION2, 0, result, 0, HASH_VERSION2.length);
            System.arraycopy(salt, 0, result, HASH_VERSION2.length, salt.length);
            System.arraycopy(passhash, 0, result, HASH_VERSION2.length + salt.length, passhash.length);

            return result;
        } catch (KeyException e) {
            // Key failures surface as CipherException, so callers handle a single exception type.
            throw new CipherException("Encode pwd byte error.");
        }
    }

    /**
     * 比较独立的密文
     * 格式为 4byte[version] 16byte[salt] other[encrypteddata]
     *
     * @param encrypted byte
     * @param plaintext plaintext
     * @return 密文是否一致
     * @throws CipherException error
     */
    @Override
    public boolean matchPasswordByte(byte[] encrypted, char[] plaintext) throws CipherException {
        if (plaintext == null || plaintext.length == 0) {
            throw new CipherException("empty plain input.");
        }

        // The array must hold at least one hash byte after the tag and salt; a length of exactly 4
        // + SALTLEN is rejected.
        if (encrypted == null || encrypted.length <= (Constants.SALTLEN + HASH_VERSION2.length)) {
            throw new CipherException("encrypted not valid.");
        }

        try {
            byte[] orisalt = new byte[Constants.SALTLEN];
            byte[] keyversion = new byte[HASH_VERSION2.length];
            // The hash length is whatever remains after the header and salt. For example, if
            // SALTLEN were 16, a 52-byte input would leave a 32-byte hash.
            byte[] oripasshash = new byte[encrypted.length - Constants.SALTLEN - HASH_VERSION2.length];

            System.arraycopy(encrypted, 0, keyversion, 0, HASH_VERSION2.length);
            System.arraycopy(encrypted, HASH_VERSION2.length, orisalt, 0, Constants.SALTLEN);
            System.arraycopy(encrypted, HASH_VERSION2.length + Constants.SALTLEN, oripasshash, 0, oripasshash.length);

            byte[] passhash = null;
            // The stored tag, not the current default, chooses the algorithm, so SHA1-era hashes
            // still verify. An unknown tag returns false rather than throwing.
            if (Arrays.equals(keyversion, HASH_VERSION2)) {
                passhash = PBKDF2WithHmacSHA256.passHash(plaintext, orisalt);
            } else if (Arrays.equals(keyversion, HASH_VERSION1)) {
                passhash = PBKDF2WithHmacSHA1.passHash(plaintext, orisalt);
            } else {
                return false;
            }

            // Arrays.equals returns false when the lengths differ, so a truncated or padded hash
            // fails to match.
            return Arrays.equals(oripasshash, passhash);
        } catch (KeyException e) {
            throw new CipherException("match pass byte error.");
        }
    }

    /**
     * The hash bytes are turned into text with CipherUtil.encodeEncryptedText; matchPasswordChar
     * reverses this with decodeEncryptedText.
     */
    @Override
    public char[] encodePasswordChar(char[] plaintext) throws CipherException {
        byte[] bytes = encodePasswordByte(plaintext);
        return CipherUtil.encodeEncryptedText(bytes);
    }

    @Override
    public boolean matchPasswordChar(char[] encrypted, char[] plaintext) throws CipherException {
        // Unlike matchPasswordByte, invalid plaintext here is logged and reported as false.
        // Exceptions from matchPasswordByte can still propagate.
        if (plaintext == null || plaintext.length == 0) {
            LOG.error("empty plain input.");
            return false;
        }

        // Text of 16 chars or fewer is refused before decoding. A decoded array that is still too
        // short makes matchPasswordByte throw.
        if (encrypted == null || encrypted.length <= 16) {
            LOG.error("empty encrypted input.");
            return false;
        }

        byte[] bytearr = CipherUtil.decodeEncryptedText(encrypted);
        return matchPasswordByte(bytearr, plaintext);
    }

    @Override
    public byte[] encrypt(byte[] bytes, KeyType keyType, String keyFileName) throws KeyException {
        // ROOT uses the root file alone, and SHARE pairs the root file with the caller-named file.
        // Every other value, including null, pairs the root file with Constants.WORK_FILE.
        if (keyType == KeyType.ROOT) {
            return encryptByRootKey(bytes, keyFileName);
        } else if (keyType == KeyType.SHARE) {
            return encryptByShareKey(bytes, keyFileName);
        } else {
            return encryptByAppKey(bytes, keyFileName);
        }
    }

    /**
     * keyFileName is ignored here; the path always comes from Constants.ROOT_FILE.
     */
    private byte[] encryptByRootKey(byte[] bytes, String keyFileName) throws KeyException {
        String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
        File rootfile = new File(rootPath);
        return encrypt(bytes, rootfile);
    }

    private byte[] encryptByShareKey(byte[] bytes, String keyFileName) throws KeyException {
        String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
        File rootfile = new File(rootPath);
        // Only the share branch resolves the caller-supplied file name.
        String sharePath = KeyManager.findPathByName(keyFileName);
        File sharefile = new File(sharePath);
        return encrypt(bytes, rootfile, sharefile);
    }

    private byte[] encryptByAppKey(byte[] bytes, String keyFileName) throws KeyException {
        String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
        File rootfile = new File(rootPath);
        // The app key file is fixed to Constants.WORK_FILE, so keyFileName has no effect in this
        // branch.
        String appPath = KeyManager.findPathByName(Constants.WORK_FILE);
        File appfile = new File(appPath);
        return encrypt(bytes, rootfile, appfile);
    }

    @Override
    public char[] encrypt(char[] plaintext, KeyType keyType, String keyFileName) throws KeyException {
        // Empty input is only logged and execution continues; the File-based byte encrypt then
        // returns null for the empty array.
        if (plaintext == null || plaintext.length == 0) {
            LOG.error("empty plain. ");
        }
        byte[] plain = CipherUtil.encodePlainText(plaintext);
        // Any null returned by the File-based overloads is passed straight on to
        // encodeEncryptedText.
        byte[] encrypted = encrypt(plain, keyType, keyFileName);
        return CipherUtil.encodeEncryptedText(encrypted);
    }

    @Override
    public byte[] decrypt(byte[] bytes, KeyType keyType, String keyFileName) throws CipherException, KeyException {
        // This dispatch mirrors encrypt, so data must be decrypted with the same KeyType and file
        // name that were used to encrypt it.
        if (keyType == KeyType.ROOT) {
            return decryptByRootKey(bytes, keyFileName);
        } else if (keyType == KeyType.SHARE) {
            return decryptByShareKey(bytes, keyFileName);
        } else {
            return decryptByAppKey(bytes, keyFileName);
        }
    }

    private byte[] decryptByRootKey(byte[] bytes, String keyFileName) throws CipherException, KeyException {
        String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
        File rootfile = new File(rootPath);
        return decrypt(bytes, rootfile);
    }

    private byte[] decryptByShareKey(byte[] bytes, String keyFileName) throws CipherException, KeyException {
        String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
        File rootfile = new File(rootPath);
        String sharePath = KeyManager.findPathByName(keyFileName);
        File sharefile = new File(sharePath);
        return decrypt(bytes, rootfile, sharefile);
    }

    private byte[] decryptByAppKey(byte[] bytes, String keyFileName) throws CipherException, KeyException {
        String rootPath = KeyManager.findPathByName(Constants.ROOT_FILE);
        File rootfile = new File(rootPath);
        String appPath = KeyManager.findPathByName(Constants.WORK_FILE);
        File appfile = new File(appPath);
        return decrypt(bytes, rootfile, appfile);
    }

    @Override
    public char[] decrypt(char[] encrypted, KeyType keyType, String keyFileName) throws CipherException, KeyException {
        // Unlike the KeyType char encrypt, empty input here throws.
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);

        byte[] plain = decrypt(encryptedBytes, keyType, keyFileName);
        return CipherUtil.decodePlainText(plain);
    }

    @Override
    public byte[] encrypt(byte[] in, File rootkey) {
        // Failures in this overload are reported only by logging and returning null, never by
        // throwing.
        if (in == null || in.length == 0) {
            LOG.error("empty input.");
            return null;
        }
        if (rootkey == null || !rootkey.isFile()) {
            LOG.error("rootkey not valid.");
            return null;
        }
        // 读取根秘钥文件名称并解析
        int sequenceInt = 0;
        Key key = null;
        try {
            // Encryption always uses the newest key version in the root file. That version number
            // goes into the header, so older ciphertexts stay decryptable after a newer version is
            // added.
            sequenceInt = KeyManager.getLatestVersion(rootkey);
            key = KeyManager.readRootKey(rootkey, sequenceInt);
        } catch (KeyException e) {
            LOG.error("read root file fail.");
            return null;
        }

        byte[] encrypted;
        try {
            encrypted = AESCipherCBC.encrypt(in, key);
        } catch (CipherException e) {
            LOG.error("encrypt fail");
            return null;
        }
        // Header layout is VERSION in bytes 0-3 and the big sequence number from intToBytes in
        // bytes 4-7, followed by the AES output. For example, a 32-byte AES output yields a
        // 40-byte result.
        byte[] result = new byte[8 + encrypted.length];
        byte[] sequ = KeyManagerUtil.intToBytes(sequenceInt);
        System.arraycopy(VERSION, 0, result, 0, 4);
        System.arraycopy(sequ, 0, result, 4, 4);
        System.arraycopy(encrypted, 0, result, 8, encrypted.length);
        return result;
    }

    /**
     * 加密(根秘钥)
     *
     * @param in         待加密明文
     * @param rootValue 根秘钥文件
     * @param workValue 单用户加密秘钥文件
     * @return 加密后值 bytes数组 前面4个字节算法版本 + 4个字节秘钥版本
     */
    public byte[] encrypt(byte[] in, File rootValue, File workValue) {
        if (in == null || in.length == 0) {
            LOG.error("empty input.");
            return null;
        }
        // Here the files are only checked for null, not with isFile as in the root-only overload;
        // anything further is left to KeyManager.
        if (rootValue == null) {
            LOG.error("rootkey not valid.");
            return null;
        }
        if (workValue == null) {
            LOG.error("workkey not valid.");
            return null;
        }

        try {
            // 读取根秘钥文件名称并解析
            int sequenceInt = KeyManager.getLatestVersion(workValue);
            Key key = KeyManager.readWorkKey(rootValue, workValue, sequenceInt);
            byte[] encrypted = AESCipherCBC.encrypt(in, key);
            byte[] result = new byte[8 + encrypted.length];
            byte[] sequ = KeyManagerUtil.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequ, 0, result, 4, 4);
            System.arraycopy(encrypted, 0, result, 8, encrypted.length);
            return result;
        } catch (KeyException e) {
            LOG.error("KeyManager find root and work value fail.");
        } catch (CipherException e) {
            LOG.error("Encrypt value fail.");
        }
        // Key failures and cipher failures both end here with a null result.
        return null;
    }

    /**
     * 加密(根秘钥)
     *
     * @param in         待加密字节
     * @param rootValue 根秘钥文件
     * @param workValue 单用户加密秘钥文件
     * @param salt        盐值
     * @return 加密后值 bytes数组 前面4个字节算法版本 + 4个字节秘钥版本
     */
    @Override
    public byte[] encrypt(byte[] in, File rootValue, File workValue, byte[] salt) {
        if (in == null || in.length == 0) {
            LOG.error("empty input.");
            return null;
        }
        if (rootValue == null) {
            LOG.error("rootkey not valid.");
            return null;
        }
        if (workValue == null) {
            LOG.error("workkey not valid.");
            return null;
        }

        try {
            // 读取根秘钥文件名称并解析
            int sequenceInt = KeyManager.getLatestVersion(workValue);
            Key key = KeyManager.readWorkKey(rootValue, workValue, sequenceInt);
            // The only difference from the two-file overload is that the caller's salt goes to
            // AESCipherCBC.encrypt; the salt is not written into the 8-byte header.
            byte[] encrypted = AESCipherCBC.encrypt(in, key, salt);
            byte[] result = new byte[8 + encrypted.length];
            byte[] sequ = KeyManagerUtil.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequ, 0, result, 4, 4);
            System.arraycopy(encrypted, 0, result, 8, encrypted.length);
            return result;
        } catch (KeyException e) {
            LOG.error("KeyManager find root and work value fail.");
        } catch (CipherException e) {
            LOG.error("Encrypt value fail.");
        }
        return null;
    }

    @Override
    public char[] encrypt(char[] plaintext, File rootkey) throws CipherException {

        // The File-based char overloads throw on empty input, unlike the KeyType char encrypt,
        // which only logs.
        if (plaintext == null || plaintext.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] plain = CipherUtil.encodePlainText(plaintext);
        // A null from the byte overload, for example when the key file is invalid, is handed
        // unchanged to encodeEncryptedText.
        byte[] encrypted = encrypt(plain, rootkey);
        return CipherUtil.encodeEncryptedText(encrypted);
    }

    @Override
    public char[] encrypt(char[] plaintext, File rootkey, File workkey) throws CipherException {
        if (plaintext == null || plaintext.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] plain = CipherUtil.encodePlainText(plaintext);
        byte[] encrypted = encrypt(plain, rootkey, workkey);
        return CipherUtil.encodeEncryptedText(encrypted);
    }

    /**
     * 解密
     *
     * @param in      待解密字节
     * @param rootkey 秘钥文件(外部解密外部密钥文件)
     * @return 解密后字节
     */
    @Override
    public byte[] decrypt(byte[] in, File rootkey) throws CipherException {
        // The decrypt overloads throw CipherException, where the matching encrypt overloads return
        // null.
        if (in == null || in.length == 0) {
            throw new CipherException("empty input.");
        }
        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        // An input of exactly 8 bytes passes this check and produces an empty ciphertext for
        // AESCipherCBC.
        if (in.length < 8) {
            throw new CipherException("input invalidate");
        }

        // 读取根秘钥文件 filename 完全路径
        try {
            byte[] algversion = new byte[4];
            byte[] keyversion = new byte[4];
            byte[] encryptedtext = new byte[in.length - 8];
            System.arraycopy(in, 0, algversion, 0, 4);
            System.arraycopy(in, 4, keyversion, 0, 4);
            System.arraycopy(in, 8, encryptedtext, 0, encryptedtext.length);
            // Data whose tag differs from VERSION is rejected before any key file is read.
            checkVersionMatch(VERSION, algversion);
            // Bytes 4-7 give the key version that was used at encryption time, so that exact root
            // key version is loaded.
            int keyVersionInt = KeyManagerUtil.bytesToInt(keyversion);
            Key key = KeyManager.readRootKey(rootkey, keyVersionInt);
            return AESCipherCBC.decrypt(encryptedtext, key);
        } catch (KeyException e) {
            // Only KeyException is wrapped here; a CipherException from checkVersionMatch or
            // AESCipherCBC propagates unchanged.
            throw new CipherException("Read root and work file fail.");
        }
    }

    /**
     * @param in       待解密字节
     * @param rootkey  根秘钥文件
     * @param workkey 用户秘钥文件
     * @return 解密后字节
     * @throws CipherException CipherException
     */
    @Override
    public byte[] decrypt(byte[] in, File rootkey, File workkey) throws CipherException {
        if (in == null || in.length == 0) {
            throw new CipherException("empty input.");
        }
        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        // Unlike the two-file encrypt, both files must exist as regular files.
        if (workkey == null || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }
        if (in.length < 8) {
            throw new CipherException("input invalidate");
        }
        byte[] algversion = new byte[4];
        byte[] keyversion = new byte[4];
        byte[] encryptedtext = new byte[in.length - 8];
        System.arraycopy(in, 0, algversion, 0, 4);
        System.arraycopy(in, 4, keyversion, 0, 4);
        System.arraycopy(in, 8, encryptedtext, 0, encryptedtext.length);
        checkVersionMatch(VERSION, algversion);
        int keyVersionInt = KeyManagerUtil.bytesToInt(keyversion);

        Key key = null;
        try {
            // The header has already been parsed and checked at this point, so a bad tag fails
            // without any key file being read.
            key = KeyManager.readWorkKey(rootkey, workkey, keyVersionInt);
        } catch (KeyException e) {
            throw new CipherException("Read root and work file fail.");
        }
        // This call sits outside the try block, so its CipherException reaches the caller as is.
        return AESCipherCBC.decrypt(encryptedtext, key);
    }

    @Override
    public char[] decrypt(char[] encrypted, File rootkey) throws CipherException {
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }
        // Decoding reverses encodeEncryptedText, and decodePlainText later reverses
        // encodePlainText, giving back the original chars.
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);

        byte[] plain = decrypt(encryptedBytes, rootkey);
        return CipherUtil.decodePlainText(plain);
    }

    @Override
    public char[] decrypt(char[] encrypted, File rootkey, File workkey) throws CipherException {
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);

        byte[] plain = decrypt(encryptedBytes, rootkey, workkey);
        return CipherUtil.decodePlainText(plain);
    }

    /**
     * Checking the lengths first keeps the loop from indexing past v2. Any differing byte throws,
     * so callers treat a normal return as a match.
     */
    private void checkVersionMatch(byte[] v1, byte[] v2) throws CipherException {
        if (v1.length != v2.length) {
            throw new CipherException("version not match.");
        }
        for (int i = 0; i < v1.length; i++) {
            if (v1[i] != v2[i]) {
                throw new CipherException("version not match.");
            }
        }
    }
}
