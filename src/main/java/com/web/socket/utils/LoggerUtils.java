package com.web.socket.utils;

import android.util.Log;

/**
 * Logging entry point of the library; every call goes to android.util.Log.
 */
public class LoggerUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Log.e appends the throwable's stack trace to the message.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
