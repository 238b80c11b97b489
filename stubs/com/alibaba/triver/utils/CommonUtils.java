package com.alibaba.triver.utils;

/**
 * Stand-in for the container SDK's CommonUtils: the stand-in host is a release build.
 */
public class CommonUtils {

    public static boolean isApkDebug() {
        return false;
    }
}
