package com.huawei.paas2.crypt;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Small helpers shared by the key classes.
 */
public final class CommonUtil {

    private static final Logger LOG = Logger.getLogger(CommonUtil.class);

    /**
     * Closes the stream when it is not null; a failure is logged, never thrown.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LOG.error("close stream fail.");
        }
    }
}
