/*
 * The core log: one text file, core.log in the app's files directory, that the core's log
 * callback, the service state changes and the UI's lifecycle notes append to, and that the log
 * viewer tails and the log export reads. Each line is stamped "yyyy/MM/dd HH:mm:ss " (the stamp
 * AlrinixLogs reads back as the entry time). When the file reaches the size set by
 * DataStore.logBufSize (KiB) it is moved to core.log.prev, replacing the older one, and a new
 * core.log begins; so at most two files exist. All file work holds [lock], and the one open
 * append [stream] is shared by every writer of the process.
 */
package moe.matsuri.nb4a.utils

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CoreLog {

    /** Guards [stream], the rotation and every read, so a reader never sees a half-moved file. */
    @JvmField
    val lock = Any()

    /**
     * The append stream of [getFile], opened by the first write and kept; null after a failure, so
     * the next writer reopens it.
     */
    @Volatile
    @JvmStatic
    var stream: FileOutputStream? = null

    /** The smallest rotation size, so a tiny setting cannot make every line rotate. */
    private const val MIN_BYTES = 64L * 1024

    private val stampFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)

    @JvmStatic
    fun getFile(): File = File(app.filesDir, "core.log")

    /** The file the last rotation moved core.log to. */
    @JvmStatic
    fun getPreviousFile(): File = File(app.filesDir, "core.log.prev")

    /** The level the user chose for the core (DataStore.logLevel, e.g. "warn"). */
    @JvmStatic
    fun getLogLevel(): String = DataStore.logLevel

    private fun limitBytes(): Long = maxOf(DataStore.logBufSize.toLong() * 1024, MIN_BYTES)

    /**
     * Appends one stamped line. A line that would grow the file past the limit first rotates it
     * to [getPreviousFile]. A failing write closes and drops the stream before it rethrows.
     */
    @JvmStatic
    fun write(line: String) {
        val stamp = synchronized(stampFormat) { stampFormat.format(Date()) }
        val bytes = "$stamp $line\n".toByteArray(Charsets.UTF_8)
        synchronized(lock) {
            val current = getFile()
            if (current.length() > 0 && current.length() + bytes.size > limitBytes()) rotate(current)
            try {
                val out = stream ?: FileOutputStream(current, true).also { stream = it }
                out.write(bytes)
                out.flush()
            } catch (e: Throwable) {
                runCatching { stream?.close() }
                stream = null
                throw e
            }
        }
    }

    /** Closes the stream, so the next write opens a fresh core.log, and moves the file aside. */
    private fun rotate(current: File) {
        runCatching { stream?.close() }
        stream = null
        val previous = getPreviousFile()
        previous.delete()
        // A failed rename (another file system, a locked file) falls back to dropping the old
        // text, so the size limit still holds.
        if (!current.renameTo(previous)) current.delete()
    }

    /** The whole content of [target] (core.log or its previous file); empty when it is missing. */
    @JvmStatic
    fun read(target: File): ByteArray = synchronized(lock) {
        if (target.exists()) target.readBytes() else ByteArray(0)
    }
}
