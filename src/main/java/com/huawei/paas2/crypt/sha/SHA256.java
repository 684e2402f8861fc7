/*
 * Computes SHA-256 digests and HMAC-SHA256 values for char-array text. Each method validates its
 * input and converts the chars to bytes with EncryptTool.decodePlainText. It then hashes the bytes
 * through the JCA and returns the result re-encoded by EncryptTool.encodeEncryptedText. The two
 * static methods keep no shared state.
 */
package com.huawei.paas2.crypt.sha;

import com.huawei.paas2.crypt.EncryptException;
import com.huawei.paas2.crypt.EncryptTool;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * SHA256消息摘要、带签名的消息摘要。
 * <br>
 */
public final class SHA256 {
    /**
     * 计算消息摘要，不带签名的消息摘要。<br>
     * {@link #mac(char[], Key)}使用签名的消息摘要，建议使用此函数
     *
     * @param text 待加摘要的正文
     * @return 消息摘要
     * @throws EncryptException 加密异常 ：text为空
     */
    public static char[] digest(char[] text) throws EncryptException {
        // Null or empty text is rejected before hashing, so no digest is ever produced for empty
        // input.
        if (text == null || text.length == 0) {
            throw new EncryptException("Invalid parameters.");
        }

        try {
            byte[] message = EncryptTool.decodePlainText(text);
            // A new MessageDigest is obtained on each call, so concurrent callers never share one
            // instance.
            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            byte[] result = sh.digest(message);
            return EncryptTool.encodeEncryptedText(result);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptException("digest fail");
        }

    }

    /**
     * 计算带签名的消息摘要。
     *
     * @param text 待加摘要的正文
     * @param key  签名密钥
     * @return 消息摘要
     * @throws EncryptException 加密异常 : text为空或key为空
     */
    public static char[] mac(char[] text, Key key) throws EncryptException {
        // The key is checked here as well, so a null key fails with the same exception as bad
        // text.
        if (text == null || text.length == 0 || key == null) {
            throw new EncryptException("Invalid parameters.");
        }

        try {
            byte[] message = EncryptTool.decodePlainText(text);
            Mac sh = Mac.getInstance("HmacSHA256");
            // init must run before doFinal, and a key that HmacSHA256 cannot use raises
            // InvalidKeyException, which is handled below.
            sh.init(key);
            byte[] result = sh.doFinal(message);
            return EncryptTool.encodeEncryptedText(result);
        } catch (NoSuchAlgorithmException e) {
            // Both checked failures are reported with the same message.
            throw new EncryptException("mac fail");
        } catch (InvalidKeyException e) {
            throw new EncryptException("mac fail");
        }
    }

}
