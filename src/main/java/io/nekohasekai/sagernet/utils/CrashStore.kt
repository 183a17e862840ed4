/*
 * Writes each crash's thread name and stack trace to its own file under the app's files directory,
 * and deletes files older than seven days. record stamps the file name with the clock time to the
 * second, the process id and a counter. Only after a successful write does it call prune. prune
 * reads each file's age back from its name, not from file metadata, so the name layout and the
 * date pattern must stay in step.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.ktx.app

import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Local crash logs: one diagnostics file per recorded crash in app-private `filesDir/crashes/`.
 * [prune] deletes files older than [RETENTION_MS].
 */
object CrashStore {

    private const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000 // 7 days

    /** Per-process unique filename tail, so two crashes in the same second never overwrite. */
    @Volatile var pid: () -> Int = { android.os.Process.myPid() }
    /**
     * Shared by all threads of the process; the atomic increment gives two concurrent record calls
     * distinct numbers.
     */
    val serial = AtomicInteger()

    /** Time source in milliseconds. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * mkdirs runs on every call, so the directory exists before any write or listing.
     */
    @JvmStatic
    fun storage(): File = File(app.filesDir, "crashes").apply { mkdirs() }

    /** Records one crash to its own file, then prunes old files if the write succeeded. */
    @JvmStatic
    fun record(thread: Thread, e: Throwable) {
        val now = clock()
        val stamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date(now))
        // With pid 812 and a serial of 3, the name ends in "-00812-0003.log".
        val name = String.format(Locale.US, "crash-%s-%05d-%04d.log", stamp, pid(), serial.incrementAndGet())
        val file = File(storage(), name)
        val wrote = runCatching {
            val ts = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date(now))
            val text = buildString {
                append("time: ").append(ts).append('\n')
                append("thread: ").append(thread.name).append('\n')
                append("version: 4.19.0 (201999)\n")
                append('\n')
                append(e.stackTraceToString()).append('\n')
            }
            file.writeText(text)
        }.isSuccess
        // A failed write must not delete still-valid older crashes.
        if (wrote) prune()
    }

    /** Deletes files whose timestamp is older than [RETENTION_MS] or cannot be parsed. */
    fun prune() {
        val cutoff = clock() - RETENTION_MS
        val fmt = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
        val ts = fun(name: String): Long? {
            // Removing "crash-" leaves the stamp first, and the take cuts off the pid and serial
            // tail before parsing.
            val stem = name.removePrefix("crash-").removeSuffix(".log").take("yyyy-MM-dd-HH-mm-ss".length)
            return runCatching { fmt.parse(stem)?.time }.getOrNull()
        }
        (storage().listFiles(FileFilter { it.name.startsWith("crash-") && it.name.endsWith(".log") })
            ?.sortedBy { it.name } ?: emptyList()).forEach { f ->
                val t = ts(f.name)
                // A name that cannot be parsed gives null and is deleted too; delete failures are
                // ignored.
                if (t == null || t < cutoff) runCatching { f.delete() }
            }
    }

}
