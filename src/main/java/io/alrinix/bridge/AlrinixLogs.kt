/*
 * Tails the CoreLog file and turns its new complete lines into leveled entries, which are posted
 * as maps to a caller-supplied callback. follow (and start, which runs it in its own job) loops,
 * calling collect off the main thread every 1200 ms; snapshot hands out the whole buffer and clear
 * empties the file and the buffer. collect reads from the saved byte offset and parses each line. It keeps the
 * newest 1500 entries and reports a reset when reading first begins or after the file shrinks.
 * Parsing, offset and buffer state are shared and changed only under the object's lock.
 */
package io.alrinix.bridge

import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.matsuri.nb4a.utils.CoreLog

internal object AlrinixLogs {

    /**
     * Matched as a prefix only when '[' follows right after the name, so "ERROR[core] x" gives
     * "error".
     */
    private val levels = listOf("TRACE", "DEBUG", "INFO", "WARN", "WARNING", "ERROR", "FATAL", "PANIC")

    private val squareLevel = Regex("\\[\\s*(Info|Warning|Error|Debug|Trace|Fatal|Panic)\\s*\\]")

    private val leadingLevel = Regex(
        "^\\+?\\d{0,4}\\s*[-/]?\\s*(Trace|Debug|Info|Warn|Warning|Error|Fatal|Panic)\\b",
    )

    /**
     * SimpleDateFormat is not thread-safe, so every parse locks on this instance.
     */
    private val stampFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)

    data class Entry(
        val id: Long,
        val level: String,
        val message: String,
        val receivedAt: Long,
    )

    /**
     * firstId is the id of the oldest entry still buffered, or 0 when the buffer is empty.
     */
    data class Batch(
        val entries: List<Entry>,
        val reset: Boolean,
        val firstId: Long,
        val defaultLogLevel: String?,
    )

    private val buffer = ArrayDeque<Entry>()

    /**
     * Ids keep rising across resets and are taken only for lines with text.
     */
    private var nextId = 1L

    /**
     * A value of -1 means the file has not been read yet. Otherwise it is the byte just past the
     * last consumed newline.
     */
    private var offset = -1L

    private var pendingReset = true

    /** The running follower; the bridge cancels and replaces it as the log view shows or hides. */
    internal var job: Job? = null

    /**
     * Returns null if CoreLog throws, so a batch still goes out without a default level.
     */
    internal fun level(): String? = try {
        CoreLog.getLogLevel()
    } catch (_: Throwable) {
        null
    }

    private fun normalize(raw: String): String {
        val lowered = raw.lowercase(Locale.ROOT)
        return if (lowered == "warning") "warn" else lowered
    }

    /**
     * A 19-character prefix that parses with stampFormat becomes receivedAt and is cut from the
     * message. Otherwise the whole line stays and the current time is used.
     */
    private fun parse(line: String): Entry? {
        if (line.isBlank()) return null
        val receivedAt = if (line.length >= 19) {
            try {
                synchronized(stampFormat) { stampFormat.parse(line.substring(0, 19))?.time }
            } catch (_: Throwable) {
                null
            }
        } else {
            null
        }
        val message = if (receivedAt != null) line.substring(19) else line
        val trimmed = message.trimStart()
        if (trimmed.isEmpty()) return null
        val id = nextId++
        val head = levels.firstOrNull {
            trimmed.startsWith(it, ignoreCase = true) &&
                trimmed.length > it.length && trimmed[it.length] == '['
        }
        // Checked in order: prefix before '[', bracketed level, leading level, then "info". For
        // example, "[Warning] x" gives "warn".
        val resolved = when {
            head != null -> normalize(head)
            squareLevel.find(trimmed) != null -> normalize(squareLevel.find(trimmed)!!.groupValues[1])
            else -> leadingLevel.find(trimmed)?.let { normalize(it.groupValues[1]) } ?: "info"
        }
        return Entry(id = id, level = resolved, message = trimmed, receivedAt = receivedAt ?: System.currentTimeMillis())
    }

    /**
     * The lock keeps offset, buffer and nextId consistent if collect runs concurrently.
     */
    private fun collect(): Batch? = synchronized(this) {
        val file = CoreLog.getFile()
        val length = if (file.exists()) file.length() else 0L
        // The log file shrank (truncated or rotated): start over from its beginning.
        if (offset >= 0L && length < offset) {
            buffer.clear()
            pendingReset = true
            offset = 0L
        }
        if (offset < 0L) {
            if (length == 0L) {
                if (!pendingReset) return null
                val batch = Batch(emptyList(), true, 0L, level())
                pendingReset = false
                return batch
            }
            // On first read only the last 96 KiB are taken, starting after the first line break found there.
            offset = if (length <= 98304L) {
                0L
            } else {
                val start = length - 98304L
                // A file truncated, rotated or deleted since its length was read fails here; the
                // next pass starts over from what the file then holds.
                val newline = runCatching {
                    RandomAccessFile(file, "r").use { raf ->
                        val bytes = ByteArray(minOf(length - start, 8192L).toInt())
                        raf.seek(start)
                        raf.readFully(bytes)
                        bytes.indexOf('\n'.code.toByte())
                    }
                }.getOrElse { return null }
                if (newline < 0) length else start + newline + 1L
            }
        }
        if (length <= offset) return null
        // As above: a file that shrank or went away since its length was read is read next pass.
        val bytes = runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val chunk = ByteArray((length - offset).toInt())
                raf.seek(offset)
                raf.readFully(chunk)
                chunk
            }
        }.getOrElse { return null }
        // Only complete lines are consumed; a trailing partial line is read on the next pass.
        val end = bytes.lastIndexOf('\n'.code.toByte())
        if (end < 0) return null
        val text = String(bytes, 0, end, Charsets.UTF_8)
        offset += (end + 1).toLong()
        val entries = ArrayList<Entry>()
        for (line in text.split('\n')) {
            val entry = parse(line) ?: continue
            // When the buffer is full the oldest entry is dropped, so firstId moves forward.
            if (buffer.size >= 1500) buffer.removeFirst()
            buffer.addLast(entry)
            entries.add(entry)
        }
        val reset = pendingReset
        pendingReset = false
        // An empty batch is still sent when it carries a reset.
        if (entries.isEmpty() && !reset) return null
        Batch(entries, reset, buffer.firstOrNull()?.id ?: 0L, level())
    }

    /**
     * Calling this while the loop runs does nothing. File work happens on Default, and emit is
     * called on Main.
     */
    fun start(emit: (Map<String, Any?>) -> Unit) {
        if (job?.isActive == true) return
        job = CoroutineScope(Dispatchers.Main).launch { follow(emit) }
    }

    /**
     * Runs the tail loop in the calling coroutine until it is cancelled; emit is called on the
     * caller's dispatcher.
     */
    suspend fun follow(emit: (Map<String, Any?>) -> Unit) {
        while (currentCoroutineContext().isActive) {
            val payload = withContext(Dispatchers.Default) { collect()?.let { wire(it) } }
            if (payload != null) emit(payload)
            delay(1200)
        }
    }

    /**
     * Reads what is new, then returns every buffered entry as one reset batch, so a view that
     * opens late shows the whole buffer.
     */
    fun snapshot(): Batch {
        collect()
        return synchronized(this) { Batch(buffer.toList(), true, buffer.firstOrNull()?.id ?: 0L, level()) }
    }

    /**
     * Reuses the open log stream, or opens the file in append mode and keeps it for later writes,
     * then truncates it to zero length. If any of this throws, the stream is closed and dropped so
     * a later writer must reopen it. The previous log file is deleted either way. The buffer is
     * then emptied, its offset set to -1 and pendingReset raised, so the follower's next batch
     * carries the reset; the returned batch is that empty reset batch.
     */
    fun clear(): Batch {
        synchronized(CoreLog.lock) {
            runCatching {
                val stream = CoreLog.stream ?: FileOutputStream(
                    CoreLog.getFile(),
                    true
                ).also { CoreLog.stream = it }
                stream.channel.truncate(0)
            }.onFailure {
                try {
                    CoreLog.stream?.close()
                } catch (_: Throwable) {
                }
                CoreLog.stream = null
            }
            try {
                CoreLog.getPreviousFile().delete()
            } catch (_: Throwable) {
            }
        }
        synchronized(AlrinixLogs) {
            AlrinixLogs.buffer.clear()
            AlrinixLogs.offset = -1L
            AlrinixLogs.pendingReset = true
        }
        return AlrinixLogs.Batch(emptyList(), true, 0L, AlrinixLogs.level())
    }

    internal fun wire(batch: Batch): Map<String, Any?> = mapOf(
        "entries" to batch.entries.map {
            mapOf(
                "id" to it.id,
                "level" to it.level,
                "message" to it.message,
                "receivedAt" to it.receivedAt,
            )
        },
        "reset" to batch.reset,
        "firstId" to batch.firstId,
        "defaultLogLevel" to batch.defaultLogLevel,
    )
}
