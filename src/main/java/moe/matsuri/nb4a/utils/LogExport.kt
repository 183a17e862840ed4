/*
 * Builds the shareable log file: a header naming the app, its version and the device, then one
 * titled section per source (core.log, its previous file, this app's logcat), each passed line
 * by line through a LogRedactor. [export] writes it to cacheDir/log/throne-log-<time>.txt and
 * first deletes exports older than a day, so the folder never grows.
 */
package moe.matsuri.nb4a.utils

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object LogExport {

    /** How many logcat lines of this process an export carries. */
    private const val LOGCAT_LINES = 2000

    fun header(context: Context): String {
        val version = runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName} (${info.longVersionCode})"
        }.getOrElse { "unknown" }
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())
        return buildString {
            append("app: ").append(context.packageName).append(' ').append(version).append('\n')
            append("android: ").append(Build.VERSION.RELEASE).append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n")
            append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            append("abi: ").append(Build.SUPPORTED_ABIS.joinToString(",")).append('\n')
            append("time: ").append(time).append("\n\n")
        }
    }

    /** Writes "===== title =====", the redacted text (or "(empty)") and a blank line. */
    fun section(out: Writer, title: String, text: String, redactor: LogRedactor) {
        out.write("===== $title =====\n")
        if (text.isEmpty()) {
            out.write("(empty)\n")
        } else {
            text.lineSequence().forEach { out.write(redactor.redact(it)); out.write("\n") }
        }
        out.write("\n")
    }

    /**
     * This process's last [LOGCAT_LINES] logcat lines. When logcat cannot run (no binary, denied,
     * or over 10 s) the section says why instead.
     */
    fun logcat(): String = runCatching {
        val process = ProcessBuilder(
            "logcat", "-d", "-v", "threadtime", "-t", LOGCAT_LINES.toString(), "--pid=${Process.myPid()}",
        ).redirectErrorStream(true).start()
        try {
            // Read before waiting: a full pipe would otherwise block logcat forever.
            val text = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(10, TimeUnit.SECONDS)) error("logcat did not finish")
            text
        } finally {
            process.destroy()
        }
    }.getOrElse { "(logcat unavailable: ${it.message ?: it.javaClass.simpleName})" }

    /** Writes one export file and returns it. */
    fun export(activity: Context): File {
        val dir = File(activity.cacheDir, "log").apply { mkdirs() }
        val now = System.currentTimeMillis()
        dir.listFiles()?.forEach { file ->
            if (now - file.lastModified() > 24L * 60L * 60L * 1000L) {
                file.delete()
            }
        }

        val name = "throne-log-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt"
        return File(dir, name).also { target ->
            LogRedactor(false).let { redactor ->
                target.bufferedWriter().use { out ->
                    out.write(LogExport.header(activity))
                    LogExport.section(
                        out,
                        "core.log",
                        CoreLog.read(CoreLog.getFile()).toString(Charsets.UTF_8),
                        redactor,
                    )
                    CoreLog.getPreviousFile().takeIf { it.exists() }?.let {
                        LogExport.section(
                            out,
                            "core.log.prev (previous service session)",
                            CoreLog.read(it).toString(Charsets.UTF_8),
                            redactor,
                        )
                    }
                    LogExport.section(
                        out,
                        "logcat (this app, last 2000 lines)",
                        LogExport.logcat(),
                        redactor,
                    )
                }
            }
        }
    }
}
