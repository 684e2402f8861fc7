/*
 * Derives key material with a PBKDF2 SecretKeyFactory whose algorithm name the caller supplies.
 * generateKey wraps the derived bytes as an AES SecretKeySpec, and passHash returns the raw bytes.
 * Both build a PBEKeySpec from material, salt, iteration count and key length in bits, and clear
 * the spec's password afterwards. NoSuchAlgorithmException and InvalidKeySpecException become
 * KeyException.
 */
package com.huawei.paas2.crypt.impl;

import com.huawei.paas2.crypt.CipherUtil;
import com.huawei.paas2.crypt.Constants;
import com.huawei.paas2.crypt.KeyException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final  class PBKDF2WithHmacSHA {
    /**
     * keylen is in bits, so a keylen of 256 yields a 32-byte encoded key for AES.
     */
    public static Key generateKey(String alg, byte[] keymaterial, byte[] salt, int iteration, int keylen) throws KeyException {
        try {
            // PBEKeySpec takes the key material as chars, so the bytes are encoded first
            char[] material = CipherUtil.encodeEncryptedText(keymaterial);
            PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
            SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
            // clearPassword wipes the copy of the password held inside the spec once the secret
            // has been generated.
            keySpec.clearPassword();
            byte[] seckeyByte = seckey.getEncoded();
           return new SecretKeySpec(seckeyByte, Constants.AES_NAME);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException("no key generate algorithm.");
        } catch (InvalidKeySpecException e) {
            throw new KeyException("no pbkdf2 key spec.");
        }
        
    }
    
    /**
     * Unlike generateKey, the chars are used as given and the derived bytes are returned
     * unwrapped; keylen 256 gives a 32-byte array.
     */
    public static byte[] passHash(String alg,int iteration, int keylen,char[] material,byte[] salt) throws KeyException {
        try {
        PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
        SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
        byte[] seckeyByte = seckey.getEncoded();
        keySpec.clearPassword();
        return seckeyByte;
        } catch (NoSuchAlgorithmException e) {
            throw new KeyException("no hash algorithm.");
        } catch (InvalidKeySpecException e) {
            throw new KeyException("no pbkdf2 key spec.");
        }
    }
}
