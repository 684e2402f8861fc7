/*
 * XORs the ROOT component byte by byte with a caller-supplied mask and returns a new array of
 * ROOT's length.
 */
package com.huawei.paas2.crypt.impl;

public class Root {
    // root key component placeholder
    private static final byte[] ROOT = new byte[] {};
    /**
     * mask must hold at least ROOT.length bytes or the loop throws ArrayIndexOutOfBoundsException;
     * mask bytes beyond that length are ignored.
     */
    public static final byte[] root(byte[] mask) {
        byte[] result = new byte[ROOT.length];
        for (int i = 0; i < ROOT.length; i ++) {
            result[i] = (byte) (ROOT[i] ^ mask[i]);
        }
        return result;
    }
    
}
