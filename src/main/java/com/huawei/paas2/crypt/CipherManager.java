package com.huawei.paas2.crypt;

import com.huawei.paas2.crypt.impl.CipherManagerExtend;

import java.io.File;

/**
 * Data encryption scheme toolset.
 */
public abstract class CipherManager
{
    /**
     * Constructor
     *
     * @return CipherManager
     * @throws CipherException CipherException
     */
    public static CipherManager getInstance() throws CipherException
    {
        // Every call builds a new CipherManagerExtend; nothing is cached or shared, so a caller
        // wanting one instance must keep the result. The abstract operations come in byte[] and
        // char[] forms. Keys are chosen by KeyType and key name, by a keystore file, or by a
        // keystore file plus a work key file. The char[] forms let callers clear plaintext arrays
        // after use.
        return new CipherManagerExtend();
    }

    /**
     * Calculate one-way hash encryption of the user, and the encryption result is byte[].
     *
     * @param password User password.
     * @return One-way hash encryption result.
     * @throws CipherException if the one-way hash encryption fails.
     */
    public abstract byte[] encodePasswordByte(char[] password) throws CipherException;

    /**
     * To determine whether the user password is correct or not.
     *
     * @param encodedPassword The result of user password using calculating one-way hash
     *            an encryption result previously.
     * @param attemptedClearPassword The password you entered. 
     * @return The result of the password decryption or not.
     * @throws CipherException If the check fails.
     */
    public abstract boolean matchPasswordByte(byte[] encodedPassword, char[] attemptedClearPassword)
        throws CipherException;

    /**
     * Calculate one-way hash encryption of the user, and the encryption result is char[].
     *
     * @param password User password.
     * @return One-way hash encryption result.
     * @throws CipherException If the one-way hash encryption fails.
     */
    public abstract char[] encodePasswordChar(char[] password) throws CipherException;

    /**
     * To determine whether the user password is correct or not.
     *
     * @param encodedPassword The result of user password using a hash encryption.
     * @param attemptedClearPassword The password you entered. 
     * @return The result of the password decryption or not.
     * @throws CipherException If the check fails.
     */
    public abstract boolean matchPasswordChar(char[] encodedPassword, char[] attemptedClearPassword)
        throws CipherException;

    /**
     * Encrypt the data with the key in the keystore.
     * 
     * @param plain Plaintext.
     * @param keyType The types of key you used for encrypt.
     * @param keyName The AES key alias.
     * @return The encryption result.
     * @throws CipherException If the encryption fails.
     * @throws KeyException If the key cannot be used.
     */
    public abstract byte[] encrypt(byte[] plain, KeyType keyType, String keyName)
        throws CipherException, KeyException;

    /**
     * Encrypt the data with the key in the specified keyStore file
     *
     * @param plain Plaintext.
     * @param keyPath Path of key store file.
     * @return The encryption result.
     * @throws CipherException If the encryption fails.
     */
    public abstract byte[] encrypt(byte[] plain, File keyPath) throws CipherException;

    /**
     * Encrypt the data with the key in the specified keyStore
     *
     * @param plain Plaintext.
     * @param keyPath Path of key store file.
     * @param workKeyFiles The work keys.
     * @param salt The workFactor
     * @return The encryption result.
     * @throws CipherException If the encryption fails.
     */
    public abstract byte[] encrypt(byte[] plain, File keyPath, File workKeyFiles, byte[] salt)
        throws CipherException;

    /**
     * Encrypt the data with the key in the keystore.
     *
     * @param plain Plaintext.
     * @param keyType The type of key you used for encrypt.
     * @param keyName The AES key name.
     * @return The encryption result.
     * @throws CipherException If the encryption fails.
     * @throws KeyException If the key cannot be used.
     */
    public abstract char[] encrypt(char[] plain, KeyType keyType, String keyName)
        throws CipherException, KeyException;

    /**
     * Encrypt the data with the key in the specified keyStore
     *
     * @param plain Plaintext.
     * @param keyPath Path of key store file.
     * @return The encryption result.
     * @throws CipherException If the encryption fails.
     */
    public abstract char[] encrypt(char[] plain, File keyPath) throws CipherException;

    /**
     * Encrypt the data with the key in the specified keyStore
     *
     * @param plain Plaintext.
     * @param keyPath Path of key store file.
     * @param workKeyFiles The file of work key.
     * @return The encryption result.
     * @throws CipherException If the encryption fails.
     */
    public abstract char[] encrypt(char[] plain, File keyPath, File workKeyFiles)
        throws CipherException;

    /**
     * Decrypt the ciphertext with the key in the keystore.
     *
     * @param ciphertext Ciphertext.
     * @param keyType The type of key you used for encrypt.
     * @param keyName The AES key name.
     * @return The decryption result.
     * @throws CipherException If the decryption fails.
     * @throws KeyException If the key cannot be used.
     */
    public abstract byte[] decrypt(byte[] ciphertext, KeyType keyType, String keyName)
        throws CipherException, KeyException;

    /**
     * Decrypt the ciphertext.
     *
     * @param ciphertext Ciphertext.
     * @param keyPath Path of key store file.
     * @return The decryption result.
     * @throws CipherException If the decryption fails.
     */
    public abstract byte[] decrypt(byte[] ciphertext, File keyPath) throws CipherException;

    /**
     * Decrypt the ciphertext.
     *
     * @param ciphertext Ciphertext.
     * @param keyPath Path of key store file.
     * @param workKeyFiles The file of work key.
     * @return The decryption result.
     * @throws CipherException If the decryption fails.
     */
    public abstract byte[] decrypt(byte[] ciphertext, File keyPath, File workKeyFiles)
        throws CipherException;

    /**
     * Decrypt the ciphertext, and return the decrypted plaintext.
     * 
     * @param ciphertext Ciphertext.
     * @param keyType The type of key you used for encrypt.
     * @param keyName The AES key name.
     * @return Decrypted plaintext.
     * @throws CipherException If the decryption fails.
     * @throws KeyException If the key cannot be used.
     */
    public abstract char[] decrypt(char[] ciphertext, KeyType keyType, String keyName)
        throws CipherException, KeyException;

    /**
     * Decrypt the ciphertext, and return the decrypted plaintext.
     *
     * @param ciphertext Ciphertext.
     * @param keyPath Path of key store file.
     * @return Decrypted plaintext.
     * @throws CipherException If the decryption fails.
     */
    public abstract char[] decrypt(char[] ciphertext, File keyPath) throws CipherException;

    /**
     * Decrypt the ciphertext, and return the decrypted plaintext.
     *
     * @param ciphertext Ciphertext.
     * @param keyPath Path of key store file.
     * @param workKeyFiles The file of work key.
     * @return Decrypted plaintext.
     * @throws CipherException If the decryption fails.
     */
    public abstract char[] decrypt(char[] ciphertext, File keyPath, File workKeyFiles)
        throws CipherException;
}
