/*
 * Stand-in for the Weex SDK (0.18.0 API): the environment flags the SDK core sets and reads. The
 * debug-log flag also switches the stand-in's own debug lines.
 */
package com.taobao.weex;

public class WXEnvironment {
    private static boolean sApkDebugable;
    private static boolean sOpenDebugLog;

    public static boolean isApkDebugable() {
        return sApkDebugable;
    }

    public static void setApkDebugable(boolean debugable) {
        sApkDebugable = debugable;
    }

    public static boolean isOpenDebugLog() {
        return sOpenDebugLog;
    }

    public static void setOpenDebugLog(boolean openDebugLog) {
        sOpenDebugLog = openDebugLog;
    }
}
