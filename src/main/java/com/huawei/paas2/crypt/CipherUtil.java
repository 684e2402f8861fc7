package com.huawei.paas2.crypt;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * enctypt and decrypt tools class
 */
public final class CipherUtil
{
    // 日志对象
    private static final Logger LOG = Logger.getLogger(CipherUtil.class);

    /**
     * Clear fields in the byte array.
     *
     * @param bytes byte array.
     */
    public static void clearArray(byte[] bytes)
    {
        if (bytes != null)
        {
            Arrays.fill(bytes, (byte)0x00);
        }
    }

    /**
     * Clear fields in the char array.
     *
     * @param chars char array.
     */
    public static void clearArray(char[] chars)
    {
        if (chars != null)
        {
            Arrays.fill(chars, (char)0x00);
        }
    }

    /**
     * Padding byte code for plaintext.
     *
     * @param plain Plaintext.
     * @return Padded byte code.
     */
    public static byte[] encodePlainText(char[] plain)
    {
        // A null input gives null, and an empty input gives an empty array with no padding.
        if (null == plain)
        {
            return null;
        }

        // 判断是否为空
        if (plain.length == 0)
        {
            return new byte[0];
        }

        byte[] utf8bytes = convertToUTF8Bytes(plain);

        int len = utf8bytes.length;
        // Zero bytes pad the UTF-8 text to a multiple of 16, e.g. 5 bytes get 11 and 16 bytes get
        // none.
        int addlen = len % Constants.SIXTEEN == 0 ? 0 : Constants.SIXTEEN - len % Constants.SIXTEEN;
        byte[] newbyte = new byte[addlen + len];

        // 拷贝数据
        System.arraycopy(utf8bytes, 0, newbyte, 0, len);

        // 清除数据
        Arrays.fill(utf8bytes, (byte)0x00);

        return newbyte;
    }

    /**
     * Clear padding byte code plaintext
     *
     * @param plain padding byte code plaintext
     * @return plaintext
     */
    public static char[] decodePlainText(byte[] plain)
    {
        if (null == plain)
        {
            return null;
        }

        // 收到的明文数据的长度
        int len = plain.length;

        int plainlen = len;
        // Trailing zero bytes count as padding and are dropped, so text that itself ended in NUL
        // characters comes back shorter.
        for (int i = len - 1; i >= 0; i--)
        {
            if (plain[i] != 0)
            {
                break;
            }
            plainlen--;
        }

        // 判断是否为空
        if (plainlen == 0)
        {
            // An all-zero input decodes to an empty array, not null.
            return new char[0];
        }

        byte[] newbyte = new byte[plainlen];

        // 拷贝数据
        System.arraycopy(plain, 0, newbyte, 0, plainlen);

        char[] result = convertToUTF8Chars(newbyte);

        // 清除数据
        Arrays.fill(newbyte, (byte)0x00);

        return result;
    }

    /**
     * Convert encrypted byte code to hexadecimal string(just used for printing log)
     *
     * @param encrypted encrypted byte code
     * @return encrypted text.
     */
    public static char[] encodeEncryptedText(byte[] encrypted)
    {
        if (null == encrypted)
        {
            return null;
        }

        // Each byte becomes two uppercase hex characters, e.g. 0x3C gives '3','C'.
        char[] result = new char[encrypted.length * 2];

        // 每个字节转为两位16进制字符
        for (int i = 0; i < encrypted.length; i++)
        {
            byte b = encrypted[i];
            // XF is 0xF0 and XF0 is 0x0F, so high is the upper nibble and low the lower one.
            int high = (Constants.XF & b) >> Constants.FOUR;
            int low = Constants.XF0 & b;

            result[i * 2] = Constants.HEX_CHARS[high];
            result[i * 2 + 1] = Constants.HEX_CHARS[low];
        }

        return result;
    }

    /**
     * Restore encrypted byte code from hexadecimal string
     *
     * @param encrypted encrypted byte code
     * @return encrypted text.
     */
    public static byte[] decodeEncryptedText(char[] encrypted)
    {
        if (null == encrypted)
        {
            return null;
        }

        if (encrypted.length % 2 != 0)
        {
            LOG.error("Invalid length.");
            return null;
        }

        byte[] result = new byte[encrypted.length / 2];

        for (int i = 0,
            j = 0; i < encrypted.length;)
        {
            int value1 = decodeEncryptedText(encrypted[i]);
            i++;
            int value2 = decodeEncryptedText(encrypted[i]);
            i++;
            // The first character gives the upper nibble and the second the lower, e.g. 'A','5'
            // gives 0xA5.
            result[j] = (byte)(((value1 << Constants.FOUR) & Constants.XF) | value2);
            j++;
        }

        return result;
    }

    /**
     * 把一位16进制字符转换为对应的数值
     * 
     * @param encrypted data
     * @return decode Encrypted Text
     */
    private static int decodeEncryptedText(char encrypted)
    {
        // A character not in HEX_CHARS, lowercase letters included, decodes as 0.
        int result = 0;

        // 在16进制字符表中查找对应的数值
        for (int i = 0; i < Constants.HEX_CHARS.length; i++)
        {
            if (Constants.HEX_CHARS[i] == encrypted)
            {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * 转为UTF8 bytes
     * 
     * @param target
     *            target
     * @return byte[]
     */
    private static byte[] convertToUTF8Bytes(char[] target)
    {

        Charset charset = Charset.forName(Constants.DEF_ENCODE);

        // 把数组先转换成buffer
        CharBuffer charBuffer = CharBuffer.allocate(target.length);
        charBuffer.put(target);
        charBuffer.flip();

        // The encoder's backing array can be longer than its content. Trailing zeros are trimmed,
        // which also drops zero bytes the text itself ended with.
        ByteBuffer byteBuffer = charset.encode(charBuffer);
        byte[] bytearr = byteBuffer.array();

        int validDataLen = bytearr.length;
        for (int i = bytearr.length - 1; i >= 0; i--)
        {
            if (bytearr[i] != 0)
            {
                break;
            }
            validDataLen--;

        }

        byte[] validDataByteArr = new byte[validDataLen];
        System.arraycopy(bytearr, 0, validDataByteArr, 0, validDataLen);

        Arrays.fill(bytearr, (byte)0x00);

        char[] newchar = new char[target.length];
        Arrays.fill(newchar, (char) 0x00);

        // This overwrites the buffer's copy of the plaintext characters with zeros.
        charBuffer.clear();
        charBuffer.put(newchar);

        return validDataByteArr;

    }

    /**
     * 转换为UTF8 chars
     * 
     * @param source source
     * @return char[]
     */
    private static char[] convertToUTF8Chars(byte[] source)
    {
        Charset charset = Charset.forName(Constants.DEF_ENCODE);

        ByteBuffer byteBuffer = ByteBuffer.allocate(source.length);
        byteBuffer.put(source);
        byteBuffer.flip();

        CharBuffer charBuffer = charset.decode(byteBuffer);
        char[] cbarr = charBuffer.array();

        int validDataLen = cbarr.length;
        for (int i = cbarr.length - 1; i >= 0; i--)
        {
            if (cbarr[i] != 0)
            {
                break;
            }
            validDataLen--;
        }

        char[] validDataCharArr = new char[validDataLen];
        System.arraycopy(cbarr, 0, validDataCharArr, 0, validDataLen);

        Arrays.fill(cbarr, (char)0x00);

        byte[] newbytes = new byte[source.length];
        // The caller's array is zeroed too, so its contents must not be used after this call.
        Arrays.fill(source, (byte)0x00);

        byteBuffer.clear();
        byteBuffer.put(newbytes);

        return validDataCharArr;
    }

    /**
     * Verify is it secure path.
     *
     * @param file filePath
     * @return boolean True indicates valid paths, and false indicates invalid paths.
     */
    public static boolean isSecurePath(String file)
    {
        //  黑名单
        String blackListChars = "..";
        // Only paths containing ".." are rejected, and every other path passes; a null argument
        // throws NullPointerException.
        return file.indexOf(blackListChars) < 0;
    }
}
