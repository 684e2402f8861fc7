package com.huawei.paas2.crypt;

import java.io.Console;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * the class is used to encrypt JDK-keystore password
 * <p>本工具类，用于密钥加密</p>
 */
public class CertificateInit
{
    // 日志
    private static final Logger LOG = Logger.getLogger(CertificateInit.class);

    // 参数长度
    private static final int MAX_LENGTH = 2;

    /**
     * The method is used to get the encrypt of the password of JDK-keystore
     *
     * @param args args is the path name of for saving the output of the encrtpy password, optionally followed by
     *            the key name. If args is empty the encrypt password is logged.
     */
    public static void main(String[] args)
    {
        // 从环境变量中拿明文密码
        String paasPS = System.getenv("PAAS_PS_FOR_JAVA");

        char[] pwd = null;

        // A set environment value wins, and a blank one falls back to the console prompt.
        if (paasPS == null || paasPS.trim().equals(""))
        {
            LOG.info("the PAAS_PS_FOR_JAVA is null");

            Console console = System.console();
            if (console == null)
            {
                // Without a console, e.g. with input redirected, the tool exits after the info log
                // only.
                return;
            }

            // 获取明文密码
            pwd = console.readPassword("value:");
        }
        else
        {
            pwd = paasPS.toCharArray();
        }

        if ((null == pwd) || (pwd.length == 0))
        {
            LOG.error("the value is null");
            return;
        }

        // With no usable file argument, the encrypted value goes to the info log instead of a
        // file.
        if (args == null || args.length == 0 || args[0] == null || args[0].length() == 0)
        {
            try
            {
                char[] encryptValue = KeyUtils.encrypt(pwd);

                String valueStr = null;

                // A null or empty encryption result is logged as "value: null".
                if ((encryptValue != null) && (encryptValue.length > 0))
                {
                    valueStr = String.valueOf(encryptValue);
                }

                LOG.info("value: " + valueStr);
            }
            catch (Exception e)
            {
                LOG.error("generate file error");
            }
        }
        else if (args.length >= 1 && args.length <= MAX_LENGTH)
        {
            // 拿到参数放入相应的文件内
            String filename = args[0];
            boolean flag = false;
            try
            {

                // One argument gives the file only; two give the file and a key name.
                if (args.length == 1)
                {
                    flag = KeyUtils.encryptKeyToFile(filename, String.copyValueOf(pwd));
                }
                else
                {
                    String keyName = args[1];
                    flag = KeyUtils.encryptKeyToFile(filename, String.copyValueOf(pwd), keyName);
                }

                if (flag)
                {
                    LOG.info("Generate file success.");
                    return;
                }
                else
                {
                    LOG.error("Generate file fail.");
                }
            }
            catch (KeyException e)
            {
                LOG.error("Generate file error.");
            }
        }
        else
        {
            // Reached when more than MAX_LENGTH (2) arguments are given.
            LOG.error("The number of param over three, please check it");
        }

        // 防止攻击者查看内存中的内容，清除数据
        Arrays.fill(pwd, ' ');
    }
}
