/*
 * Checked exception carrying only a message, declared throughout key management.
 */
package com.huawei.paas2.crypt;

public class KeyException extends Exception {

    private static final long serialVersionUID = 538158726L;

    public KeyException(final String message) {
        super(message);
    }

}
