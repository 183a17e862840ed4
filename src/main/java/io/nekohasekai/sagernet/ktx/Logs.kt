/*
 * The app's logger: every message goes to logcat under one tag, so `adb logcat -s Throne` shows the
 * whole app. Java callers reach the same functions statically (Logs.w(...)).
 */
package io.nekohasekai.sagernet.ktx

import android.util.Log

object Logs {
    private const val TAG = "Throne"

    @JvmStatic
    fun i(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun w(message: String) {
        Log.w(TAG, message)
    }

    @JvmStatic
    fun w(t: Throwable) {
        Log.w(TAG, t)
    }

    @JvmStatic
    fun w(message: String, t: Throwable) {
        Log.w(TAG, message, t)
    }

    @JvmStatic
    fun e(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun e(t: Throwable) {
        Log.e(TAG, t.message.orEmpty(), t)
    }
}
