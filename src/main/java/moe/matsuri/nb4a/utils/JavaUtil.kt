/*
 * Process facts the Application needs before anything else runs: the name of the current process
 * (the main process is the package name, the service process ends in ":bg"), and the WebView data
 * directory, which Android 9+ requires to differ per process that uses WebView.
 */
package moe.matsuri.nb4a.utils

import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView
import java.io.File

object JavaUtil {

    /**
     * Android 9+ answers directly; older systems give it in /proc/self/cmdline (NUL-terminated).
     */
    @JvmStatic
    fun getProcessName(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return runCatching {
            File("/proc/self/cmdline").readBytes().takeWhile { it != 0.toByte() }.toByteArray()
                .toString(Charsets.UTF_8).trim()
        }.getOrDefault("")
    }

    /**
     * Gives every process other than the main one its own WebView directory suffix (the part after
     * ':'), since two processes sharing one directory crash WebView on Android 9+. It must run
     * before the first WebView of the process; a second call throws, which is ignored.
     */
    @JvmStatic
    fun handleWebviewDir(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val process = getProcessName()
        if (process.isEmpty() || process == context.packageName) return
        runCatching { WebView.setDataDirectorySuffix(process.substringAfter(':')) }
    }
}
