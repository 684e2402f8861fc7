/*
 * Enumerates three kinds of key: ROOT, SHARE and APP.
 */
package com.huawei.paas2.crypt;

public enum KeyType {    
    ROOT,SHARE,APP
}
