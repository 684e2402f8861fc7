package com.huawei.paas2.crypt;

/**
 * The class defines constants used in crypt code.
 */
public class Constants
{
    /**
     * DEF_ENCODE
     */
    public static final String DEF_ENCODE = "UTF-8";

    /**
     * RSA_KEY_SIZE
     */
    public static final int RSA_KEY_SIZE = 2 * 1024;

    /**
     * AES_NAME
     */
    public static final String AES_NAME = "AES";

    /**
     * SIXTEEN
     */
    public static final int SIXTEEN = 16;

    /**
     * MAX_BUFFER_SIZE = 16 * 1024 + 1
     */
    public static final int MAX_BUFFER_SIZE = 16 * 1024 + 1;

    /**
     * HOME_FILE
     */
    public static final String HOME_FILE = "KEY_HOME";

    /**
     * ROOT_FILE
     */
    public static final String ROOT_FILE = "root.key";

    /**
     * WORK_FILE
     */
    public static final String WORK_FILE = "common_shared.key";

    /**
     * TWO
     */
    public static final int TWO = 2;

    /**
     * FOUR
     */
    public static final int FOUR = 4;

    /**
     * EIGHT
     */
    public static final int EIGHT = 8;

    /**
     * SALTLEN
     */
    public static final int SALTLEN = 16;

    /**
     * XF
     */
    public static final int XF = 240;

    /**
     * XF0
     */
    public static final int XF0 = 15;

    /**
     * 1024
     */
    public static final int M_LENGTH = 1024;

    /**
     * TWELVE
     */
    public static final int TWELVE = 12;

    /**
     * TWENTY
     */
    public static final int TWENTY = 20;

    /**
     * TEN
     */
    public static final int TEN = 10;

    /**
     * FORTY_EIGHT
     */
    public static final int FORTY_EIGHT = 48;

    /**
     * SIXTY_FIVE
     */
    public static final int SIXTY_FIVE = 65;

    /**
     * T_F_X
     */
    public static final int T_F_X = 256;

    /**
     * THIRTY_SIX
     */
    public static final int THIRTY_SIX = 36;

    /**
     * FIVE
     */
    public static final int FIVE = 5;

    /**
     * O_T_S
     */
    public static final int O_T_S = 127;

    /**
     * T_F_F
     */
    public static final int T_F_F = 254;

    /**
     * KEYGENERATOR_LENGTH
     */
    public static final int KEYGENERATOR_LENGTH = 128;

    /**
     * FIFTY_TWO
     */
    public static final int FIFTY_TWO = 52;

    /**
     * THIRTY_TWO
     */
    public static final int THIRTY_TWO = 32;

    /**
     * THIRTY
     */
    public static final int THIRTY = 30;

    /**
     * HEX_CHARS
     */
    static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

}
