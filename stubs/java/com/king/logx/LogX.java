/*
 * Stand-in for com.king.logx.LogX, the logger that camera-scan 1.2.0 and zxing-lite 3.2.0 call and that no
 * registry serves here. Only the static members those libraries and AlrinixQrScanActivity call; each one
 * writes to android.util.Log under the tag "LogX". Messages with arguments are String.format patterns, as
 * the libraries pass them: d("displayMetrics: %dx%d", 1080, 2400) logs "displayMetrics: 1080x2400".
 */
package com.king.logx;

import android.util.Log;

public final class LogX {
    private static final String TAG = "LogX";

    private LogX() {
    }

    /** The message, formatted with the arguments when there are any (a lone message may hold a '%'). */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void w(Throwable error) {
        Log.w(TAG, error);
    }

    public static void e(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void e(Throwable error, String message, Object... args) {
        Log.e(TAG, format(message, args), error);
    }
}
