/*
 * Checked exception that carries only a message, thrown when certificate-check arguments are
 * invalid or a keystore certificate fails its check.
 */
package com.huawei.paas2.certificate;

/**
 * 证书自定义异常
 */
public class CertificateException extends Exception
{
    private static final long serialVersionUID = -3728862382233973342L;

    /**
     * 构造函数
     *
     * @param msg 异常信息
     */
    public CertificateException(String msg)
    {
        super(msg);
    }
}
