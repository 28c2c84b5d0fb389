/*
 * Wraps android.util.Log so that every message is dropped unless the static isDebug flag is on.
 * setIsDebug also sets Weex's APK-debuggable and debug-log flags, so one call switches both
 * logging systems. Overloads without a tag log under the class's simple name, and getStackTrace
 * turns a throwable into text for the Throwable overload of d.
 */
package tech.belnevex.core.utils;

import android.support.annotation.Nullable;
import android.util.Log;

import com.taobao.weex.WXEnvironment;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Android Logger.
 */

public class MADPLogger {
    /**
     * Starts false, so nothing is logged until setIsDebug(true) is called.
     */
    private static boolean isDebug;
    private static final String TAG = MADPLogger.class.getSimpleName();

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private MADPLogger() {

    }

    public static void setIsDebug(boolean isDebug) {
        MADPLogger.isDebug = isDebug;
        WXEnvironment.setApkDebugable(isDebug);
        WXEnvironment.setOpenDebugLog(isDebug);
    }

    public static boolean isIsDebug() {
        return isDebug;
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug)
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug)
            Log.d(tag, msg);
    }

    /**
     * Logs the full stack trace as one message; a null throwable logs an empty string.
     */
    public static void d(String tag, Throwable throwable) {
        if (isDebug)
            Log.d(tag, getStackTrace(throwable));
    }

    public static void e(String tag, String msg) {
        if (isDebug)
            Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug)
            Log.w(tag, msg);
    }

    public static void w(String tag, Throwable throwable) {
        if (isDebug)
            Log.w(tag, throwable);
    }

    public static void v(String tag, String msg) {
        if (isDebug)
            Log.v(tag, msg);
    }

    /**
     * Behaves the same as e(tag, msg).
     */
    public static void error(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    /**
     * Returns the stack trace of the given throwable as a string.
     */
    public static String getStackTrace(@Nullable Throwable e) {
        // Null gives an empty string instead of throwing.
        if (e == null) {
            return "";
        }

        PrintWriter printWriter = null;
        StringWriter stringWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            printWriter.flush();
            stringWriter.flush();
        } finally {
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                } catch (IOException er) {
                    er.printStackTrace();
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
        return stringWriter.toString();
    }
}
