package com.huawei.paas2.crypt;

/**
 * ENCRYPT EXCEPTION
 * <p>加密异常</p>
 */
public class EncryptException extends Exception
{
    /**
     * 构造函数
     *
     * @param msg 异常信息码
     */
    public EncryptException(String msg)
    {
        super(msg);
    }

    /**
     * 
     * 构造方法
     *
     * @param cause 异常对象
     */
    public EncryptException(Throwable cause)
    {
        // Keeps the wrapped exception as cause, so its stack trace is preserved.
        super(cause);
    }

    // serialVersionUID
    private static final long serialVersionUID = -1885976941L;
}
