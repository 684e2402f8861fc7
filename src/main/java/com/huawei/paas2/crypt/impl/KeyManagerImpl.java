/*
 * Stores and retrieves versioned root and work keys as 1024-byte slots in key files, and resolves
 * the paths and streams for property files under a home directory. The generate methods read an
 * existing key file, build a new slot through KeyManagerUtil with the next version number, and
 * write it together with the old slots to a new file, newest first. The read methods locate a slot
 * by version, 0 meaning the highest, and derive a Key from it with PBKDF2. Derived keys are cached
 * per canonical path and version in KEY_CACHE, which is shared by all callers. Work keys need the
 * root key file, because their material is stored encrypted under it.
 */
package com.huawei.paas2.crypt.impl;

import com.huawei.paas2.crypt.CipherException;
import com.huawei.paas2.crypt.CipherManager;
import com.huawei.paas2.crypt.Constants;
import com.huawei.paas2.crypt.FileUtils;
import com.huawei.paas2.crypt.KeyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.Key;
import java.text.Normalizer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 负责管理密钥
 * 1. 通过名称获取对应的密钥
 * 2. 生成新的密钥并将密钥生成后存放到对应的存储介质中
 * 3. 获取指定的密钥，如工作密钥的最新版，工作密钥的老版本
 * 4. 保存一个密钥，并将这个密钥存到存储介质中
 */
public class KeyManagerImpl
{
    // 密钥的缓存
    private static final Map<MapKey, Key> KEY_CACHE = new ConcurrentHashMap<>();

    //(key,value) in K_VER_MAP : (filename, key_latest_version_number)
    private static final Map<String, Integer> K_VER_MAP = new ConcurrentHashMap<String, Integer>();

    //(key,value) in PROPERTIES_PATH_MAP : (properties_file_name, properties_file_path)
    private static final Map<String, String> PROPERTIES_PATH_MAP = new ConcurrentHashMap<String, String>();

    /**
     * A key file holds at most 16 slots of 1024 bytes, which matches the upper bound that
     * checkKeys accepts.
     */
    private static final int MAX_KEY_FILE_SIZE = 16 * 1024;

    private static final Logger LOG = Logger.getLogger(KeyManagerImpl.class);

    /**
     * 返回密钥文件的目录路径
     */
    public static final String handleFilePath()
        throws KeyException
    {
        // The environment variable is checked before the system property of the same name, so it
        // wins when both are set; if neither is set, the method throws.
        String path = null;
        if (isNotEmpty(System.getenv(Constants.HOME_FILE)))
        {
            path = System.getenv(Constants.HOME_FILE);
        } else if (isNotEmpty(System.getProperty(Constants.HOME_FILE)))
        {
            path = System.getProperty(Constants.HOME_FILE);
        }

        if (isEmpty(path))
        {
            throw new KeyException("can not find root home file");
        }

        // Canonicalising resolves relative segments and symbolic links, so "/opt/keys/../keys" and
        // "/opt/keys" give the same prefix.
        try {
            path = new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new KeyException("can not find root home file");
        }
        // Callers append a bare file name to the result, so a trailing separator is added:
        // "/opt/keys" becomes "/opt/keys/".
        if (!path.endsWith(File.separator))
        {
            path = path + File.separator;
        }
        return path;
    }

    /**
     * create new rootkey, and append it to original rootkey if it's exist.
     *
     * @param original the original rootkeyfile to be append new rootkey
     * @param newkey   newkeyfile name generated
     * @throws KeyException  KeyException
     */
    public static void generateRootKey(File original, File newkey) throws KeyException
    {
        // This runs first, so an existing target aborts the call before any key is generated; it
        // also creates the target's missing parent directories.
        checkNotExistFile(newkey);

        // With no original file, the file gets a single slot with version 1, because
        // generateNewKey stores version + 1.
        if (null == original)
        {
            byte[] key = KeyManagerUtil.generateNewRootKey(0);
            KeyManagerUtil.writeKeyFile(key, newkey);
            return;
        }
        checkExistFile(original);

        byte[] keys = KeyManagerUtil.readKeyFile(original);
        // A file that cannot be read ends here without writing the new file.
        if (keys == null){
            LOG.error("readKeyFile method return keys value is null.");
            throw new KeyException("read key file fail.");
        }

        // checkKeys throws on a bad length or digest. getKeyVersionInt reads bytes 4-7 of the
        // first slot, which is the newest because new slots are always placed first, so the new
        // slot gets that version plus one.
        int keyscount = KeyManagerUtil.checkKeys(keys);
        int ver = KeyManagerUtil.getKeyVersionInt(keys);
        byte[] key = KeyManagerUtil.generateNewRootKey(ver);
        // Below 16 slots the file just grows by one slot, with the new slot in front. Example: an
        // original of 3 slots (versions 3, 2, 1) becomes 4 slots (versions 4, 3, 2, 1).
        if (keyscount < 16)
        {
            byte[] result = new byte[key.length + keys.length];
            System.arraycopy(key, 0, result, 0, key.length);
            System.arraycopy(keys, 0, result, key.length, keys.length);
            KeyManagerUtil.writeKeyFile(result, newkey);
        }
        else
        {
            // This branch is reached only with exactly 16 slots (16384 bytes), since checkKeys
            // rejects anything longer.
            byte[] result = new byte[MAX_KEY_FILE_SIZE];
            System.arraycopy(key, 0, result, 0, key.length);
            // The first 14 old slots follow the new one, and the next copy puts the old last slot
            // at the end. Example: versions 16..1 become 17, 16..3, 1, so version 2 is no longer
            // in the written file.
            System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
            System.arraycopy(keys,
                result.length - key.length,
                result,
                result.length - key.length,
                key.length);
            KeyManagerUtil.writeKeyFile(result, newkey);
        }
    }

    /**
     * create new workkey, and append it to original workkey if it's exist

     * @param rootKey the original rootkeyfile to decrypt and get key material
     * @param original the original workkey file to be append new workkey
     * @param newkey newkeyfile name generated
     * @throws KeyException KeyException
     */
    public static void generateWorkKey(File rootKey, File original, File newkey) throws KeyException
    {
        // The root key must already exist, because it encrypts the new work material. The target
        // file must not exist yet.
        checkExistFile(rootKey);
        checkNotExistFile(newkey);

        try {
            if (original == null)
            {
                byte[] key = KeyManagerUtil.generateNewWorkKey(0, rootKey);
                // A null result leaves no file behind.
                if (key == null){
                    LOG.error("Generated work key is null");
                    throw new KeyException("generate work key fail.");
                }
                KeyManagerUtil.writeKeyFile(key, newkey);
                return;
            }
            checkExistFile(original);

            byte[] keys = KeyManagerUtil.readKeyFile(original);
            if (keys == null){
                LOG.error("readKeyFile method return keys value is null.");
                throw new KeyException("read key file fail.");
            }

            // The slot count and version handling are the same as in generateRootKey, except that
            // the new slot holds material encrypted with the root key.
            int keyscount = KeyManagerUtil.checkKeys(keys);
            int ver = KeyManagerUtil.getKeyVersionInt(keys);
            byte[] key = KeyManagerUtil.generateNewWorkKey(ver, rootKey);
            if (key == null){
                LOG.error("generateNewWorkKey method return key value is null.");
                throw new KeyException("generate work key fail.");
            }
            if (keyscount < 16)
            {
                byte[] result = new byte[key.length + keys.length];
                System.arraycopy(key, 0, result, 0, key.length);
                System.arraycopy(keys, 0, result, key.length, keys.length);
                KeyManagerUtil.writeKeyFile(result, newkey);
            }
            else
            {
                // As in generateRootKey, a full 16-slot file keeps its first 14 slots and its last
                // slot behind the new one, and drops its 15th slot.
                byte[] result = new byte[MAX_KEY_FILE_SIZE];
                System.arraycopy(key, 0, result, 0, key.length);
                System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
                System.arraycopy(keys,
                        result.length - key.length,
                        result,
                        result.length - key.length,
                        key.length);
                KeyManagerUtil.writeKeyFile(result, newkey);
            }
        } catch (CipherException e){
            throw new KeyException("encrypt work fail.");
        }
    }

    /**
     * used to fetch root key from key file
     *
     * @param rootKey rootkeyfile
     * @param version version
     * @return the Key
     * @throws KeyException Key exception
     */
    public static Key readRootKey(File rootKey, int version) throws KeyException
    {
        try {
            // The first lookup uses the requested version. A request for 0 (latest) normally
            // misses here, because stored slots carry versions of 1 and up, so the file is read
            // again to find which version is currently the latest.
            MapKey mapkey = new MapKey(rootKey.getCanonicalPath(), version);
            Key mapkeyvalue = KEY_CACHE.get(mapkey);
            if (mapkeyvalue != null){
                return mapkeyvalue;
            }
            byte[] key = readKey(rootKey, version);

            // The slot's own version becomes the cache key. This way a request for 0 and an
            // explicit request for the same version share one derived Key, e.g. both end up under
            // (path, 3).
            int sequenceInt = KeyManagerUtil.getKeyVersionInt(key);
            mapkey = new MapKey(rootKey.getCanonicalPath(), sequenceInt);
            mapkeyvalue = KEY_CACHE.get(mapkey);
            if (mapkeyvalue != null){
                return mapkeyvalue;
            }
            // Derivation (PBKDF2) runs only on a cache miss. Entries are never evicted, so a Key
            // stays cached for the life of the class.
            mapkeyvalue = generateKey(key, true, rootKey);
            KEY_CACHE.put(mapkey, mapkeyvalue);
            return mapkeyvalue;
        } catch(IOException e){
            throw new KeyException("read root file fail.");
        }
    }

    /**
     * used to fetch work key from workkey file

     * @param rootKey rootkeyfile used to decrypt meterial in workkey file
     * @param workKey workkeyfile
     * @param version workKey version
     * @return return key used to decrypt of encrypt data
     * @throws KeyException KeyException
     */
    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException
    {
        try {
            // Same two-step cache lookup as readRootKey, keyed on the work key file's canonical
            // path.
            MapKey mapkey = new MapKey(workKey.getCanonicalPath(), version);
            Key mapkeyvalue = KEY_CACHE.get(mapkey);
            if (mapkeyvalue != null) {
                return mapkeyvalue;
            }

            byte[] key = readKey(workKey, version);

            int sequenceInt = KeyManagerUtil.getKeyVersionInt(key);
            mapkey = new MapKey(workKey.getCanonicalPath(), sequenceInt);
            mapkeyvalue = KEY_CACHE.get(mapkey);
            if (mapkeyvalue != null){
                return mapkeyvalue;
            }

            // The root key file is passed through so that generateKey can decrypt the stored work
            // material.
            mapkeyvalue = generateKey(key, false, rootKey);
            KEY_CACHE.put(mapkey, mapkeyvalue);
            return mapkeyvalue;
        } catch(IOException e){
            throw new KeyException("read work file fail.");
        }
    }

    /**
     * read version
     *
     * @param keyfile keyfile
     * @return return version
     * @throws KeyException version
     */
    public static int getLatestVersion(File keyfile) throws KeyException
    {
        // Cached by bare file name, not by path. The first version found for a name is returned
        // from then on, and files with the same name in different directories share one entry.
        Integer version = K_VER_MAP.get(keyfile.getName());
        if (version == null)
        {
            byte[] key = readKey(keyfile, 0);
            version = KeyManagerUtil.getKeyVersionInt(key);
            K_VER_MAP.put(keyfile.getName(), version);
        }
        return version;
    }

    /**
     * read key from keyfile
     *
     * @param keyfile keyfile
     * @param version key version, "0" means get the latest
     * @return key content
     * @throws KeyException KeyException
     */
    private static byte[] readKey(File keyfile, int version) throws KeyException
    {
        // This throws when the file cannot be read, fails checkKeys or holds no slot of the
        // requested version.
        byte[] keys = KeyManagerUtil.readKeyFile(keyfile);
        if (keys == null){
            LOG.error("readKeyFile method return keys value is null.");
            throw new KeyException("read key file fail.");
        }

        // A failure inside checkKeys is logged and rethrown as a generic read failure, so callers
        // do not see whether the cause was the length or the digest.
        int keysCount = 0;
        try {
            keysCount = KeyManagerUtil.checkKeys(keys);
        } catch(KeyException e){
            LOG.error("read file error.");
            throw new KeyException("read key file fail.");
        }

        // read the latest key
        int max = -1;
        // The slot buffer is reused on each pass. For an explicit version, the matching slot is
        // returned right out of that buffer.
        int index = -1;
        byte[] key = new byte[1024];
        // Example for slots with versions 3, 2, 1: a request for 0 picks index 0 (max 3), a
        // request for 2 returns the second slot, and a request for 5 matches nothing and throws.
        for (int i = 0; i < keysCount; i++)
        {
            System.arraycopy(keys, i * 1024, key, 0, 1024);
            int v = KeyManagerUtil.getKeyVersionInt(key);
            if (version == 0)
            {
                if (v > max)
                {
                    max = v;
                    index = i;
                }
            }
            else
            {
                if (v == version)
                {
                    return key;
                }
            }
        }
        // When the latest was requested, the winning slot is copied again, because the buffer now
        // holds the last slot that was scanned.
        if (max != -1)
        {
            System.arraycopy(keys, index * 1024, key, 0, 1024);
            return key;
        }
        throw new KeyException("key version not found.");
    }

    private static void checkExistFile(File file) throws KeyException
    {
        if (!file.exists())
        {
            throw new KeyException("file not exists");
        }
    }

    private static void checkNotExistFile(File newkey) throws KeyException
    {
        if (newkey.exists())
        {
            throw new KeyException("file already exists");
        }

        // Creating the parent directories here lets the write later on open the file without
        // creating any directory itself.
        File newkeyParent = newkey.getParentFile();
        if (!newkeyParent.exists() && !newkeyParent.mkdirs())
        {
            throw new KeyException("Can not create directory for file.");
        }
    }

    /**
     * derive a key from the key content
     *
     * @param key key content
     * @param isRoot if true, key is root key, or it's work key
     * @param rootkey root key file
     * @return Key
     * @throws KeyException KeyException
     */
    private static Key generateKey(byte[] key, boolean isRoot, File rootkey) throws KeyException
    {
        try {
            // Slot layout: key version at bytes 4-7, algorithm id at 8-11, iteration count at
            // 12-15, derived key length at 16-19, 32-byte salt at 20-51, material length at 52-55,
            // and the material itself from byte 128 onward. All integers are big-endian.
            byte[] algNameBytes = new byte[4];
            System.arraycopy(key, 8, algNameBytes, 0, 4);

            byte[] algIterationBytes = new byte[4];
            System.arraycopy(key, 12, algIterationBytes, 0, 4);

            byte[] algKeylenBytes = new byte[4];
            System.arraycopy(key, 16, algKeylenBytes, 0, 4);

            byte[] algSalt = new byte[32];
            System.arraycopy(key, 20, algSalt, 0, 32);

            byte[] keymaterialLen = new byte[4];
            System.arraycopy(key, 52, keymaterialLen, 0, 4);

            // 获取真正的材料数据
            int keymaterialLenInt = KeyManagerUtil.bytesToInt(keymaterialLen);
            // The stored material length decides how much is copied from offset 128. A length
            // beyond the 1024-byte slot makes arraycopy throw.
            byte[] keymaterial = new byte[keymaterialLenInt];
            System.arraycopy(key, 128, keymaterial, 0, keymaterial.length);
            // Root material goes through Root.root. Work material is decrypted with the root key
            // file, and a CipherException from either step becomes a KeyException.
            if (isRoot)
            {
                keymaterial = Root.root(keymaterial);
            } else {
                CipherManager cm = CipherManager.getInstance();
                keymaterial = cm.decrypt(keymaterial, rootkey);
            }
            int algIterationInt = KeyManagerUtil.bytesToInt(algIterationBytes);
            int algKeylenInt = KeyManagerUtil.bytesToInt(algKeylenBytes);
            int algNameInt = KeyManagerUtil.bytesToInt(algNameBytes);
            // Id 2 selects HMAC-SHA256 and id 1 selects HMAC-SHA1; any other id is rejected. New
            // slots from generateNewKey always carry id 2, with 2048 iterations and a length of
            // 128.
            if (algNameInt == 2)
            {
                return PBKDF2WithHmacSHA256.generateKey(keymaterial, algSalt, algIterationInt, algKeylenInt);
            } else if (algNameInt == 1)
            {
                return PBKDF2WithHmacSHA1.generateKey(keymaterial, algSalt, algIterationInt, algKeylenInt);
            } else {
                throw new KeyException("Not supported key gen algorithm");
            }
        } catch(CipherException e){
            throw new KeyException("generate key error.");
        }
    }

    /**
     * Cache key that pairs a canonical file path with a key version. Equality needs both parts to
     * match.
     */
    static class MapKey
    {
        private final String name;
        private final int sequence;
        /**
         * -1 marks the hash as not yet computed. A hash that really comes out as -1 is just
         * recomputed on each call and gives the same value.
         */
        private int hash = -1;

        public MapKey(String name, int sequence)
        {
            this.name = name;
            this.sequence = sequence;
        }

        @Override
        public boolean equals(Object other)
        {
            if (other instanceof MapKey)
            {
                MapKey o = (MapKey) other;
                return name.equals(o.name) && sequence == o.sequence;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            if (hash == -1)
            {
                hash = name.hashCode() + sequence;
            }
            return hash;
        }
    }

    /**
     * 返回properties文件的存储路径
     * 如果文件不存在，如果路径安全，生成properties文件的存储路径
     */
    public static String findPathByName(String propertiesName)
        throws KeyException
    {
        // A null or empty name returns null without touching the cache.
        if (isEmpty(propertiesName))
        {
            LOG.error("findPathByName method parameter is empty");
            return null;
        }

        // Only paths that pass the checks below are cached. A rejected name is checked again on
        // the next call, and a cached path is returned without any check.
        String path = PROPERTIES_PATH_MAP.get(propertiesName);
        if (path == null)
        {
            path = handleFilePath() + propertiesName;
            File tempFile = new File(path);
            // An existing file must pass the security check and be readable or writable. It is
            // rejected only when it is neither.
            if (tempFile.exists()) {
                // check security
                if (!FileUtils.isSecureFile(tempFile)) {
                    LOG.error("file is not in a security path");
                    return null;
                }
                // check readwrite
                if (!tempFile.canWrite() && !tempFile.canRead()) {
                    LOG.error("no right to read and write file");
                    return null;
                }
            } else {
                // A file that does not exist yet is accepted when its parent directory passes the
                // directory check.
                if(!FileUtils.isInSecureDir(tempFile.getParentFile().toPath())){
                    LOG.error("file is not in a security path");
                    return null;
                }
            }

            PROPERTIES_PATH_MAP.put(propertiesName, path);
        }
        return path;
    }

    /**
     * check whether root key path and work key path are null
     *
     | - true: both are not null
     | - false: one of them or all are null
     */
    public static boolean checkPath(String rootKeyPath, String workKeyPath)
    {
        // Both paths are always examined, so each missing one is logged even when the first check
        // has already failed.
        boolean flag = true;
        if (isEmpty(rootKeyPath))
        {
            LOG.error("can not find root key file path");
            flag = false;
        }

        if (isEmpty(workKeyPath))
        {
            LOG.error("can not find work key file path");
            flag = false;
        }

        return flag;
    }

    /**
     * check whether a string is empty or not
     *
     | - true: the string is empty
     | - false: the string is not empty
     *
     * @param cs CharSequence to be checked
     */
    public static boolean isEmpty(CharSequence cs)
    {
        return cs == null || cs.length() == 0;
    }

    /**
     * check whether a string is empty or not
     *
     | - true: the string is not empty
     | - false: the string is empty
     *
     * @param cs CharSequence to be checked
     */
    public static boolean isNotEmpty(CharSequence cs)
    {
        return !isEmpty(cs);
    }

    /**
     * create property file
     * @param fileName file name
     * @param content file content
     * @return result
     * @throws KeyException KeyException
     */
    public static boolean createKeyFile(String fileName, String content) throws KeyException
    {
        boolean flag = false;
        // Empty arguments return false. A KeyException from the path lookup (no home directory)
        // propagates to the caller.
        if (null == fileName || 0 == fileName.length() || null == content || 0 == content.length())
        {
            LOG.error("KeyManagerImpl createKeyFile error, error message: the method parameter is empty");
            return false;
        }

        String path = findPathByName(fileName);
        if (path == null) {
            LOG.error("KeyManagerImpl findPathByName path null, error message: the method return value is empty");
            return flag;
        }

        FileOutputStream fileOutputStream = null;
        try
        {
            // An insecure path raises an IOException that the catch below turns into a false
            // result, not an exception.
            if (FileUtils.isSecureFile(path)) {
                File file = new File(path);
                // If deleting the old file fails, this is only logged. The output stream opened
                // next then overwrites the file's content.
                if (file.exists()) {
                    // clear old file
                    if (!file.delete()) {
                        LOG.error("delete file error");
                    }
                }

                // The content is written in Constants.DEF_ENCODE. flag becomes true only after
                // write and close both succeed.
                fileOutputStream = handleFileOutputStream(file);
                fileOutputStream.write(content.getBytes(Constants.DEF_ENCODE));
                fileOutputStream.close();

                flag = true;
            } else {
                throw new IOException("path no security");
            }
        }
        catch (FileNotFoundException e)
        {
            LOG.error("file not foundexception.");
        }
        catch (IOException e)
        {
            LOG.error("file ioexception.");
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    LOG.error("close fileOutputStream fail.");
                    // A close failure here turns an otherwise successful result into false.
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     *
     * @param filename filename
     * @return file content
     * @throws KeyException keyException
     */
    public static String readKeyFile(String filename) throws KeyException
    {
        // A missing name, an unresolvable path or an insecure file throws. Read errors after
        // opening are only logged and return whatever was read so far, possibly "".
        if (null == filename || 0 == filename.length())
        {
            throw new KeyException("filename is null or empty.");
        }

        StringBuilder result = new StringBuilder();
        String filePath = findPathByName(filename);
        if (filePath == null) {
            throw new KeyException("read key file fail, error message : the filePath is null");
        }

        if(!FileUtils.isSecureFile(filePath)){
            throw new KeyException("read key file fail, no a security file.");
        }

        // The path is normalised with NFKC after the security check and before opening.
        filePath = Normalizer.normalize(filePath, Normalizer.Form.NFKC);
        InputStream inputStream = null;
        Reader reader = null;

        try
        {
            // Reads 30 characters at a time. Only the first charread entries of the buffer are
            // valid on each pass.
            char[] tempchars = new char[30];
            int charread = 0;
            inputStream = new FileInputStream(filePath);
            reader = new InputStreamReader(inputStream, Constants.DEF_ENCODE);
            while ((charread = reader.read(tempchars)) != -1)
            {
                for (int i = 0; i < charread; i++)
                {
                    // Carriage returns are dropped, so "a\r\nb" is returned as "a\nb".
                    if (tempchars[i] != '\r')
                    {
                        result.append(tempchars[i]);
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            LOG.error("file not found.");
        }
        catch (IOException e)
        {
            LOG.error("reader ioexception.");
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e2)
                {
                    LOG.error("reader close fail.");
                }
            }
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e3)
                {
                    LOG.error("inputStream close fail.");
                }
            }
        }
        return result.toString();
    }

    /**
     * 检查path是否合法并返回规范化的字符串
     *
     * @param path path
     * @return path
     */
    public static String checkFilePath(String path) throws KeyException
    {
        if (null == path || 0 == path.length())
        {
            return null;
        }

        // Normalising first means compatibility forms of the backslash are mapped to '\' before
        // the check. Any '\' then throws, e.g. "dir\\x" is rejected.
        path = Normalizer.normalize(path, Normalizer.Form.NFKC);
        if (path.lastIndexOf("\\") >= 0)
        {
            throw new KeyException("File paths are not allowed in '\\' symbol");
        }
        return path;
    }

    /**
     * create a FileOutputStream by given path
     *
     * @param path path
     * @return FileOutputStream
     * @throws IOException IOException
     */
    public static FileOutputStream handleFileOutputStream(String path)
            throws IOException {
        // A path made only of whitespace counts as empty here.
        if (path == null || path.trim().isEmpty()) {
            throw new IOException(String.format("path:%s is null or empty.", path));
        }

        return handleFileOutputStream(new File(path));
    }

    /**
     * create a FileOutputStream by given file
     *
     * @param file file
     * @return FileOutputStream
     * @throws IOException IOException
     */
    public static FileOutputStream handleFileOutputStream(File file) throws IOException {
        // The check is made on the canonical path of the parent directory. A relative file is made
        // absolute first, so that getParentFile is not null for a bare name.
        if (!FileUtils.isInSecureDir(file.getAbsoluteFile().getParentFile().getCanonicalPath())) {
            throw new IOException("file is in a unsecurity dir or is not a file.");
        }

        // These one-argument calls set owner-only permissions. On a file that does not exist yet
        // they do nothing, and their results are ignored.
        file.setReadable(true);
        file.setWritable(true);
        return new FileOutputStream(FileUtils.getFile(file));
    }

    /**
     * create a FileInputStream by given path
     *
     * @param path path
     * @return FileInputStream
     * @throws IOException IOException
     */
    public static FileInputStream handleFileInputStream(String path)
            throws IOException {
        // Unlike the output variant, this checks the file itself with isSecureFile, not only its
        // directory.
        if (path == null || path.trim().isEmpty()) {
            LOG.error("path is null or empty.");
            throw new IOException("path is null or empty.");
        }

        if (!FileUtils.isSecureFile(path)) {
            throw new IOException("file is in a unsecurity dir or is not a file.");
        }

        return new FileInputStream(path);
    }
}
