/*
 * Builds and checks the 1024-byte key slots that KeyManagerImpl stores in key files, and performs
 * the raw file I/O for those files. generateNewKey lays out a 128-byte header, the key material
 * and zero padding in bytes 0-991, then appends the SHA-256 of those 992 bytes. checkKeys walks a
 * concatenation of slots and verifies the digest in its base case. Integers are stored as 4
 * big-endian bytes. The root and work key generators supply the material: random bytes stretched
 * with PBKDF2 for root keys, and random bytes encrypted under a root key file for work keys.
 */
package com.huawei.paas2.crypt.impl;

import com.huawei.paas2.crypt.CipherException;
import com.huawei.paas2.crypt.CipherManager;
import com.huawei.paas2.crypt.CommonUtil;
import com.huawei.paas2.crypt.Constants;
import com.huawei.paas2.crypt.FileUtils;
import com.huawei.paas2.crypt.KeyException;
import com.huawei.paas2.crypt.KeyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * KeyManagerUtil
 */
public final class KeyManagerUtil
{
    private static final Logger LOG = Logger.getLogger(KeyManagerUtil.class);
    /**
     * Written as bytes 0-3 of every slot.
     */
    private static final byte[] FILE_VERSION = {1,0,0,0};

    /**
     * 生成一个长度为参数长度的随机数
     *
     * @param len 生成的随机数的长度
     * @return 返回的随机数
     */
    public static byte[] generatSecureRandom(int len)
    {
        // A new SecureRandom is created for every call.
        SecureRandom random = new SecureRandom();
        byte[] result = new byte[len];
        random.nextBytes(result);
        return result;
    }

    /**
     * 对一个字段数组进行sha256算法
     *
     * @param input 参数为字节数组
     * @return 返回计算后的字段数组
     * */
    public static byte[] sha256(byte[] input)
    {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            return md.digest(input);
        }
        catch(NoSuchAlgorithmException e)
        {
            LOG.error("sha256 error.");
        }
        // Reached only when SHA-256 is unavailable: the result is then an empty array, not a
        // 32-byte digest.
        return new byte[0];
    }

    /**
     * 生成新的根密钥
     * */
    public static byte[] generateNewRootKey(int version)
            throws KeyException
    {
        int iteration = 10000;
        int keylen = 4100;
        byte[] rand1 = generatSecureRandom(256);
        // A 256-byte random password and a 256-byte random salt go through 10000 iterations with
        // length 4100. The encoded result becomes the slot material, which must fit in 864 bytes.
        byte[] materialRandom =PBKDF2WithHmacSHA256.generateKey(rand1, generatSecureRandom(256), iteration, keylen)
                .getEncoded();
        return generateNewKey(version, materialRandom, false);
    }

    /**
     * 生成新的工作密钥
     * @param version version
     * @param rootkey rootkeyfile
     * @return byte[]
     * @throws CipherException CipherException
     */
    public static byte[] generateNewWorkKey(int version, File rootkey)
        throws CipherException
    {
        // 512 random bytes are encrypted under the root key file. A null from the encryption is
        // returned as null, and the callers turn that into a KeyException.
        byte[] materialRandom = generatSecureRandom(512);
        byte[] materialRandomEncrypted = CipherManager.getInstance().encrypt(materialRandom, rootkey);
        if (materialRandomEncrypted == null){
            LOG.error("the method generateNewWorkKey's param materialRandomEncrypted is null");
            return null;
        }
        return generateNewKey(version, materialRandomEncrypted, true);
    }

    /**
     * 生成新的密钥，材料可能是经过rootkey加密的，或直接是原始数据
     * @param version fileversion
     * @param material key content
     * @param encrypted true means encrypt, or not
     * @return byte[]
     */
    public static byte[] generateNewKey(int version, byte[] material, boolean encrypted)
    {
        // 文件版本占4个字节，KEY的版本占4个字节，KEY的算法名占4个字节，KEY的迭代次数占4个字节，KEY的key长度占4个字节，SALT占32个字节，数据的长度占4个字节，是否加密占1个字节
        byte[] versionBytes = intToBytes(version + 1);
        // These PBKDF2 parameters are stored in the slot and later read back by generateKey:
        // algorithm id 2, 2048 iterations, length 128.
        byte[] algNameBytes = intToBytes(2);
        byte[] algIterationBytes = intToBytes(2048);
        byte[] algKeylenBytes = intToBytes(128);
        byte[] algSalt = generatSecureRandom(32);
        byte[] materialEncrypted = booleanToBytes(encrypted);
        byte[] materialLength = intToBytes(material.length);

        //前面占0-127字节共128，material从第128字节开始
        int contentLen = 128 + material.length;
        // The material must be at most 864 bytes, or the padding size goes negative and array
        // creation throws. Example: 600 bytes of material give 1024 - 728 - 32 = 264 bytes of
        // padding.
        int paddLen = 1024 - contentLen - 32;
        byte[] padding = new byte[paddLen];
        Arrays.fill(padding, (byte) 0);

        //保留字段共有71个字节，位于57-127字节
        byte[] reserved = new byte[71];
        Arrays.fill(reserved, (byte) 0);

        //第0-991字节共992
        byte[] content = new byte[992];
        // The parts add up to 128 + material + padding = 992 bytes, so the material starts exactly
        // at offset 128.
        byte[][] parts = {FILE_VERSION, versionBytes, algNameBytes, algIterationBytes, algKeylenBytes, algSalt,
                        materialLength, materialEncrypted, reserved, material, padding};
        concat(content, parts);
        // The digest covers bytes 0-991 and fills bytes 992-1023 of the result. This is the pair
        // that checkKeys compares.
        byte[] digest = sha256(content);

        byte[] result = new byte[1024];
        concat(result, new byte[][]{content, digest});

        return result;
    }

    /**
     * Copies the arrays back to back. The caller must size out to at least their total length; any
     * extra bytes stay zero.
     */
    private static void concat(byte[] out, byte[][] src){
        int len = 0;
        for (byte[] item : src) {
            System.arraycopy(item, 0, out, len, item.length);
            len += item.length;
        }
    }

    /**
     * int to 4 big-endian bytes
     * @param val int
     * @return byte[]
     */
    public static byte[] intToBytes(int val)
    {
        // Example: 2048 becomes {0, 0, 8, 0}.
        return ByteBuffer.allocate(4).putInt(val).array();
    }

    /**
     * boolean to a single byte
     * @param b boolean
     * @return byte[]
     */
    public static byte[] booleanToBytes(boolean b)
    {
        return b ? new byte[]{1} : new byte[]{0};
    }

    /**
     * big-endian bytes to int
     * @param val byte[]
     * @return int
     */
    public static int bytesToInt(byte[] val)
    {
        // Reads the first 4 bytes as a big-endian int; a shorter array throws
        // BufferUnderflowException.
        return ByteBuffer.wrap(val).getInt();
    }

    /**
     * write key to file
     *
     * @param content key content
     * @param file target file
     * @throws KeyException KeyException
     */
    public static void writeKeyFile(byte[] content, File file) throws KeyException
    {
        if (null == file)
        {
            throw new KeyException("write file fail, file is null");
        }

        FileOutputStream out = null;
        try
        {
            // !! NOTE: Mkdir has been down before file create
            out = KeyManager.handleFileOutputStream(file);
            // An IOException while opening or writing becomes a KeyException, and the stream is
            // closed in the finally block as well.
            out.write(content);
            CommonUtil.close(out);
        }
        catch (IOException e)
        {
            LOG.error("write key file failed.");
            throw new KeyException("write key file failed.");
        }finally {
            CommonUtil.close(out);
        }
    }

    /**
     * read key from file
     *
     * @param file readed file
     * @return key content
     */
    public static byte[] readKeyFile(File file)
    {
        FileInputStream in = null;

        try
        {
            // Files that fail the security check are logged and return null, the same as other
            // read errors.
            if(!FileUtils.isSecureFile(file)) {
                String errMsg = "file is not a file or in a unsecurity dir.";
                LOG.error(errMsg);
                throw new IOException(errMsg);
            }

            in = new FileInputStream(FileUtils.getFile(file));
            byte[] buffer = new byte[Constants.MAX_BUFFER_SIZE];
            // A single read fills the buffer. Nothing read, or a full buffer (the file may be
            // larger), yields null, not a partial key.
            int len = in.read(buffer);
            // 读文件失败、读取文件长度是0或者超过最大长度
            if (len <= 0 || len == buffer.length)
            {
                LOG.error("file is not valid");
                return null;
            }
            byte[] result = new byte[len];
            System.arraycopy(buffer, 0, result, 0, len);
            return result;
        }
        catch (IOException e)
        {
            LOG.error("read file failed, error message.");

        }finally {

            if (null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    LOG.error("close fileinputstream fail.");
                }
            }
        }
        return null;
    }

    /**
     * 验证密钥文件个数是否合法
     *
     * @param keys keycontent
     * @return 密钥版本文件个数
     */
    public static int checkKeys(byte[] keys) throws KeyException
    {
        // Each call counts the leading 1024 bytes as one slot and recurses on the rest. Example:
        // 3072 bytes give 3, while 2500 gives 1476 and then 452, which throws "invalid key
        // length".
        if (keys.length >= 1024 && keys.length <= 16384)
        {
            if (keys.length == 1024)
            {
                // Base case: bytes 992-1023 must equal the SHA-256 of bytes 0-991, or the call
                // throws.
                byte[] content = new byte[992];
                System.arraycopy(keys, 0, content, 0, content.length);
                byte[] digest = KeyManagerUtil.sha256(content);
                // check hash
                for (int i = 0; i < digest.length; i++)
                {
                    if (keys[content.length + i] != digest[i])
                    {
                        throw new KeyException("invalid key digest.");
                    }
                }
                return 1;
            }
            // The copy drops the leading slot before the recursive call, so the recursion depth
            // equals the slot count, at most 16.
            byte[] other = new byte[keys.length - 1024];
            System.arraycopy(keys, 1024, other, 0, other.length);
            return (1 + checkKeys(other));
        }
        throw new KeyException("invalid key length.");
    }

    /**
     * 从密钥文件的内容中获取密钥版本
     **/
    public static byte[] getKeyVersionBytes(byte[] key)
    {
        byte[] version = new byte[4];
        // On a multi-slot file this reads the first slot, which holds the highest version when
        // slots were written newest first.
        System.arraycopy(key, 4, version, 0, 4);
        return version;
    }

    /**
     * 从密钥文件的内容中获取密钥版本
     **/
    public static int getKeyVersionInt(byte[] key)
    {
        byte[] version = getKeyVersionBytes(key);
        return bytesToInt(version);
    }
}
