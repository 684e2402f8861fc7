/*
 * AES in CBC mode with PKCS5 padding, storing the 16-byte IV in front of the ciphertext. encrypt
 * uses the caller's IV, or a random one from KeyManagerUtil.generatSecureRandom, and emits the IV
 * followed by the ciphertext. decrypt expects exactly that layout and splits the first 16 bytes
 * off as the IV. Every checked JCE failure becomes a CipherException with a fixed message, and the
 * original exception is not kept.
 */
package com.huawei.paas2.crypt.impl;

import com.huawei.paas2.crypt.CipherException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class AESCipherCBC {

    private static final String PKCS5 = "AES/CBC/PKCS5Padding";

    /**
     * A supplied iv must be 16 bytes: Cipher.init rejects other lengths with
     * InvalidAlgorithmParameterException, reported as CipherException.
     */
    public static byte[] encrypt(byte[] plainBytes, Key enckey, byte[] iv) throws CipherException {

        if (iv == null) {

            // generate random iv of 16 bytes

            iv = KeyManagerUtil.generatSecureRandom(16);
        }

        try {

            Cipher cipher = Cipher.getInstance(PKCS5);

            IvParameterSpec ivparam = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, enckey, ivparam);            

            // Padding always adds 1 to 16 bytes, up to a multiple of 16; for example, 20 plaintext
            // bytes give 32 bytes of ciphertext and a 48-byte result, and 16 bytes give 32 and 48.
            byte[] encoded = cipher.doFinal(plainBytes);
            
            // result is the iv followed by the cipher text
            byte[] result = new byte[16 + encoded.length];
            System.arraycopy(iv, 0, result, 0, 16);
            System.arraycopy(encoded, 0, result, 16, encoded.length);
  
            return result;

        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {

            throw new CipherException("encrypt fail.");
        }
    }

    public static byte[] encrypt(final byte[] plainBytes, final Key enckey) throws CipherException {
        return encrypt(plainBytes, enckey, null);
    }

    /**
     * encryptedBytes must hold at least the 16-byte IV; a shorter array makes the size below
     * negative, which throws an unchecked exception instead of CipherException.
     */
    public static byte[] decrypt(byte[] encryptedBytes, Key enckey) throws CipherException {

        try {
            Cipher cipher = Cipher.getInstance(PKCS5);
            // iv taken from the start of the encrypted bytes
            byte[] iv = new byte[16];

            // encrypted without the iv
            byte[] encrypted = new byte[encryptedBytes.length - 16];

            System.arraycopy(encryptedBytes, 0, iv, 0, 16);

            System.arraycopy(encryptedBytes, 16, encrypted, 0, encrypted.length);

            IvParameterSpec ivparam = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, enckey, ivparam);

            // A wrong key or altered ciphertext usually fails the padding check and surfaces as
            // CipherException, though this is not guaranteed.
            return cipher.doFinal(encrypted);

        } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new CipherException("decrypt fail.");
        }
    }

}
