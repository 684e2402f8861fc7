package com.huawei.paas2.crypt;

/**
 * ENCRYPT PASSWORD EXCEPTION
 * <p>密文密码异常类</p>
 */
public class CipherException extends Exception
{
    /**
     * 构造函数
     *
     * @param message 异常信息码
     */
    public CipherException(String message)
    {
        // Checked exception for hashing, encryption or decryption failures in CipherManager.
        super(message);
    }

    private static final long serialVersionUID = -885234523L;
}
