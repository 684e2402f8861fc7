/*
 * Static helpers for AES data handling: argument checks, AES key generation, UTF-8 conversion with
 * zero padding to 16-byte blocks, and hex encoding of ciphertext. decodePlainText turns chars into
 * UTF-8 bytes zero-padded to a multiple of 16; encodePlainText reverses this by dropping trailing
 * zero bytes and decoding. Both go through the private convertToUTF8 helpers, which trim trailing
 * zeros from NIO backing arrays and wipe their temporary buffers. encodeEncryptedText and
 * decodeEncryptedText are a matched pair for hex text whose first character is shifted by 32, so
 * plain uppercase hex given to the decoder returns null.
 */
package com.huawei.paas2.crypt;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;

/**
 * 此类为加密解密数据的方法
 */
public final class EncryptTool
{
    // 日志
    private static final Logger LOG = Logger.getLogger(EncryptTool.class);

    /**
     * 检查加密入参是否有效
     * 
     * @param input 输入加密数据
     * @param key 密钥
     * @return true: 无效参数
     */
    public static boolean checkInputIsInvalid(byte[] input, Key key)
    {
        // Returns true (invalid) instead of throwing. It returns at the first failed check, so at
        // most one warning is logged.
        if ((null == input) || (input.length == 0))
        {
            LOG.warn("AES-Encrypt:input is null or empty");
            return true;
        }

        // 判断是否为空
        if (null == key)
        {
            LOG.warn("AES-Encrypt:key is null ");
            return true;
        }

        return false;
    }

    /**
     * 检查加密入参是否有效
     *
     * @param input 明文入参
     * @param key 密钥
     * @throws EncryptException 加密异常
     */
    public static void checkInputIsInvalid(char[] input, Key key)
        throws EncryptException
    {
        // Unlike the byte[] overload, both checks always run before the throw, so a null input
        // with a null key logs two warnings and then throws one EncryptException.
        boolean result = false;

        // 判断是否为空
        if ((null == input) || (input.length == 0))
        {
            LOG.warn("AES-Encrypt:input is null or empty");
            result = true;
        }

        // 判断是否为空
        if (null == key)
        {
            LOG.warn("AES-Encrypt:key is null ");
            result = true;
        }

        if (result)
        {
            throw new EncryptException("invalid input args");
        }
    }

    /**
     * 检查加密入参是否有效
     * 
     * @param input 明文
     * @param key key
     * @return 是否无效参数
     */
    public static boolean checkInputIsInvalid(char[] input, String key)
    {
        // Same contract as the byte[] overload, except that the key is a String and an empty
        // string counts as missing.
        if ((null == input) || (input.length == 0))
        {
            LOG.warn("AES-Encrypt:input is null or empty");
            return true;
        }

        // 判断是否为空
        if (null == key || key.isEmpty())
        {
            LOG.warn("AES-Encrypt:key is null ");
            return true;
        }

        return false;
    }

    /**
     * AES密钥生成机制
     * 
     * @return AES密钥
     */
    public static Key dynamicGenKey()
    {
        try
        {
            // Generates a random 128-bit AES key. On NoSuchAlgorithmException it returns null, so
            // callers must check the result.
            KeyGenerator kg = KeyGenerator.getInstance(Constants.AES_NAME);
            kg.init(Constants.KEYGENERATOR_LENGTH);
            return kg.generateKey();
        }
        catch (NoSuchAlgorithmException e)
        {
            LOG.error("dynamicGenKey fail");
            return null;
        }
    }

    /**
     * Clear padding byte code plaintext
     * 
     * @param source padding byte code plaintext
     * @return plaintext
     */
    public static char[] encodePlainText(byte[] source)
    {
        if (null == source)
        {
            return null;
        }

        // 收到的明文数据的长度
        int len = source.length;

        int plainlen = len;
        // Trims trailing zero bytes: 16 bytes holding "abc" followed by 13 zeros give plainlen 3.
        // A plaintext that really ended in U+0000 also loses those characters, because they encode
        // as zero bytes.
        for (int i = len - 1; i >= 0; i--)
        {
            if (source[i] != 0)
            {
                break;
            }
            plainlen--;
        }

        // 判断是否为空
        if (plainlen == 0)
        {
            // Empty or all-zero input gives an empty array, not null.
            return new char[0];
        }

        byte[] newbyte = new byte[plainlen];

        // 拷贝数据
        System.arraycopy(source, 0, newbyte, 0, plainlen);

        // convertToUTF8Chars zero-fills the array it receives, which here is the copy and never
        // source.
        char[] result = convertToUTF8Chars(newbyte);

        // 清除数据
        Arrays.fill(newbyte, (byte)0x00);

        return result;
    }

    /**
     * Padding byte code for plaintext.
     * 
     * @param target Plaintext.
     * @return Padded byte code.
     */
    public static byte[] decodePlainText(char[] target)
    {
        if (null == target)
        {
            return null;
        }

        // 判断是否为空
        if (target.length == 0)
        {
            // Empty input gives an empty array with no padding block.
            return new byte[0];
        }

        // 转化为uft-8的字节
        byte[] utf8bytes = convertToUTF8Bytes(target);

        int len = utf8bytes.length;
        // Pads with zero bytes up to the next multiple of 16: 20 UTF-8 bytes get 12 more for a
        // total of 32, and exactly 16 bytes get none. encodePlainText strips this padding again.
        int addlen = len % Constants.SIXTEEN == 0 ? 0 : Constants.SIXTEEN - len % Constants.SIXTEEN;
        byte[] newbyte = new byte[addlen + len];

        // 拷贝数据
        System.arraycopy(utf8bytes, 0, newbyte, 0, len);

        // 清除数据
        Arrays.fill(utf8bytes, (byte)0x00);

        return newbyte;
    }

    /**
     * 转换成utf-8数组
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

        // decode can return a CharBuffer whose backing array is longer than the decoded text, with
        // unused zero chars after it. array() exposes the whole array, which is why the trim below
        // is needed.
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

        // Both the caller's source array and the buffer's copy of it are overwritten with zeros,
        // so source must not be read after this call.
        byte[] newbytes = new byte[source.length];
        Arrays.fill(source, (byte)0x00);
        byteBuffer.clear();
        byteBuffer.put(newbytes);

        return validDataCharArr;
    }

    /**
     * 转换成utf-8数组
     * 
     * @param target target
     * @return byte[]
     */
    private static byte[] convertToUTF8Bytes(char[] target)
    {

        Charset charset = Charset.forName(Constants.DEF_ENCODE);

        // 把数组先转换成buffer
        CharBuffer charBuffer = CharBuffer.allocate(target.length);
        charBuffer.put(target);
        charBuffer.flip();

        // encode sizes its output from an estimate, so the backing array can hold zeros past the
        // encoded bytes. The trim below cannot tell those zeros from a real trailing U+0000, which
        // is dropped as well.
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

        // Overwrites only the buffer's own copy of the chars; target itself is not cleared here.
        charBuffer.clear();
        charBuffer.put(newchar);

        return validDataByteArr;

    }

    /**
     * Convert encrypted byte code to hexadecimal string(just used for printing log)
     * 
     * @param source encrypted byte code
     * @return encrypted text.
     */
    public static char[] encodeEncryptedText(byte[] source)
    {
        if (source == null)
        {
            return null;
        }

        char[] result = new char[source.length * Constants.TWO];

        for (int i = 0; i < source.length; i++)
        {
            // 取byte的高四位
            int high = (source[i] & 0xF0) >> Constants.FOUR;

            // 取byte的低四位
            int low = source[i] & 0x0F;

            // Each byte becomes two uppercase hex digits, high nibble first: 0x3C gives '3' then
            // 'C'. Masking with 0xF0 before the shift keeps a negative byte from sign-extending
            // into the result.
            result[i * 2] = getchar(high);
            result[i * 2 + 1] = getchar(low);
        }

        // 首字符加32作为标记，解码时再减回32
        if (result.length > 0)
        {
            // Shifts the first char up by 32: '0'-'9' become 'P'-'Y' and 'A'-'F' become 'a'-'f',
            // so 0x3C is written as "SC". An empty source gives an empty array with no marker.
            result[0] = (char)(result[0] + Constants.THIRTY_TWO);
        }

        return result;
    }

    /**
     * 大于9转化为字母
     * 
     * @param i i
     * @return char
     */
    private static char getchar(int i)
    {
        if (i < Constants.TEN)
        {
            // Values 0-9 map to '0'-'9' (48 is '0'), and 10-15 map to 'A'-'F' (65 is 'A'); for
            // example 12 gives 'C'.
            return (char)(i + Constants.FORTY_EIGHT);
        }

        return (char)(i - Constants.TEN + Constants.SIXTY_FIVE);
    }

    /**
     * Restore encrypted byte code from hexadecimal string
     * 
     * @param target encrypted byte code
     * @return encrypted text.
     */
    public static byte[] decodeEncryptedText(char[] target)
    {
        // An odd length cannot be split into two-char pairs, so it returns null. An empty array
        // passes this check and yields an empty byte array.
        if (target == null || target.length % Constants.TWO != 0)
        {
            return null;
        }

        byte[] result = new byte[target.length / Constants.TWO];
        for (int i = 0; i < target.length; i += Constants.TWO)
        {
            try
            {
                if (i == 0)
                {
                    char b0 = target[0];
                    // Undoes the shift added by encodeEncryptedText: 'S' minus 32 is '3', so "SC"
                    // parses as 0x3C = 60.
                    b0 = (char)(b0 - Constants.THIRTY_TWO);
                    result[i / Constants.TWO] = (byte)Short.parseShort(b0 + "" + target[1], Constants.SIXTEEN);
                }
                else
                {
                    // parseShort in base 16 gives 0-255, and the cast to byte wraps values above
                    // 127, so "F0" (240) becomes -16. The remaining digits may be upper or lower
                    // case.
                    result[i / Constants.TWO] = (byte)Short.parseShort(target[i] + "" + target[i + 1],
                        Constants.SIXTEEN);
                }
            }
            catch (NumberFormatException e)
            {
                // Any pair that is not valid hex, including an unshifted first digit, returns null
                // for the whole array instead of a partial result.
                return null;
            }
        }

        return result;
    }

}
