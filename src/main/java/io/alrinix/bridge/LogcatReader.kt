/*
 * Follows this app's logcat for the logcat viewer. One Session at a time: start replaces the
 * current one, and a session runs two parts in one job: a reader that spawns
 * `logcat -v threadtime --pid=<pid> -T 500 *:<L>` and queues its lines, and a flusher that every
 * 250 ms parses the queued lines into entries, keeps the newest 1500 and hands the new ones to the
 * session's emit as one Batch (reset set on the first batch and after a clear). Cancelling the
 * job (stop, or the caller's scope ending) releases the session, which destroys the process so
 * the blocked read returns. clear (LogcatReaderClear.kt) kills the follow, runs `logcat -c` and
 * raises the epoch; the reader then spawns a new follow and drops lines of the old epoch. A
 * follow that ends by itself (no logcat binary, denied) ends the session's reading.
 * Session fields are shared between the reader, the flusher and clear and change only under
 * [lock].
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.ktx.Logs
import java.io.IOException
import java.util.ArrayDeque
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [spawn] starts a process from a command line; tests hand in a stand-in for logcat.
 */
class LogcatReader(
    private val spawn: (List<String>) -> Process = { ProcessBuilder(it).redirectErrorStream(true).start() },
) {

    /**
     * One follow of logcat. [epoch] rises on every clear; lines read under an older epoch are
     * dropped. [buffer] holds the newest parsed entries, [pending] the raw lines not yet parsed.
     */
    class Session(val emit: (AlrinixLogcat.Batch) -> Unit) {
        var epoch = 0L
        var job: Job? = null
        var level: String? = null
        var process: Process? = null
        val buffer = ArrayDeque<AlrinixLogcat.Entry>()
        val pending = ArrayDeque<String>()
        var pendingReset = true
    }

    internal val lock = Any()

    /** True while clear runs; the reader waits instead of spawning a follow that clear would kill. */
    internal var clearing = false

    internal var current: Session? = null

    internal val clearTimeoutMs = 5000L

    internal var logger: (String, Throwable?) -> Unit = { message, error ->
        if (error != null) Logs.w(message, error) else Logs.w(message)
    }

    /** Serialises clears, so two taps never interleave their `logcat -c` runs. */
    private val clearMutex = Mutex()

    private var nextId = 1L

    /** Replaces the current session with a new one on [scope], filtered to [level] and above. */
    fun start(scope: CoroutineScope, level: String?, emit: (AlrinixLogcat.Batch) -> Unit) {
        val session = Session(emit).also { it.level = level }
        val previous = synchronized(lock) { current.also { current = session } }
        previous?.job?.cancel()
        previous?.let(::release)
        session.job = scope.launch {
            coroutineScope {
                // Waits until the job is cancelled, then releases the session, which destroys the
                // process and so unblocks the reader below.
                val guard = launch {
                    try {
                        awaitCancellation()
                    } finally {
                        release(session)
                    }
                }
                val flusher = launch {
                    while (isActive) {
                        delay(FLUSH_MS)
                        flush(session)
                    }
                }
                try {
                    withContext(Dispatchers.IO) { read(session) }
                } finally {
                    flusher.cancel()
                    guard.cancel()
                }
                flush(session)
            }
        }
    }

    fun stop() {
        val session = synchronized(lock) { current }
        session?.job?.cancel()
        session?.let(::release)
    }

    suspend fun clear() = clearMutex.withLock { clearRing() }

    /** Detaches [session] if it is current and destroys its process outside the lock. */
    internal fun release(session: Session) {
        val process = synchronized(lock) {
            if (current === session) current = null
            session.process.also { session.process = null }
        }
        destroy(process)
    }

    internal fun spawnClear(): Process = spawn(listOf("logcat", "-c"))

    internal fun destroy(process: Process?) {
        if (process == null) return
        runCatching { process.destroy() }.onFailure { logger("logcat: destroy failed", it) }
    }

    private suspend fun read(session: Session) {
        while (currentCoroutineContext().isActive) {
            val wait = synchronized(lock) {
                if (current !== session) return
                clearing
            }
            if (wait) {
                delay(50)
                continue
            }
            val process = try {
                spawn(command(session.level))
            } catch (e: IOException) {
                logger("logcat could not start", e)
                return
            }
            val epoch = synchronized(lock) {
                if (current !== session || clearing) null else {
                    session.process = process
                    session.epoch
                }
            }
            if (epoch == null) {
                destroy(process)
                continue
            }
            runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(lock) {
                        if (session.epoch == epoch) {
                            if (session.pending.size >= MAX_ENTRIES) session.pending.removeFirst()
                            session.pending.addLast(line)
                        }
                    }
                }
            }
            // Still our process after EOF: logcat ended by itself, so reading ends. Otherwise a
            // clear or a release took it, and the loop decides from the state it left.
            val ended = synchronized(lock) {
                (session.process === process).also { if (it) session.process = null }
            }
            destroy(process)
            if (ended) return
        }
    }

    /** Parses the queued lines and emits them; an empty batch goes out only to carry a reset. */
    private fun flush(session: Session) {
        val batch = synchronized(lock) {
            val entries = ArrayList<AlrinixLogcat.Entry>()
            while (session.pending.isNotEmpty()) {
                val entry = parse(session.pending.removeFirst()) ?: continue
                if (session.buffer.size >= MAX_ENTRIES) session.buffer.removeFirst()
                session.buffer.addLast(entry)
                entries.add(entry)
            }
            val reset = session.pendingReset
            session.pendingReset = false
            if (entries.isEmpty() && !reset) null
            else AlrinixLogcat.Batch(entries, reset, session.buffer.firstOrNull()?.id ?: 0L)
        } ?: return
        runCatching { session.emit(batch) }.onFailure { logger("logcat: emit failed", it) }
    }

    /**
     * "05-14 10:22:01.123  812  830 I Tag     : text" gives level "info" and the message
     * "Tag: text", stamped with that time in the current year; other lines ("--------- beginning
     * of main") are kept whole at level "info" and the current time.
     */
    private fun parse(line: String): AlrinixLogcat.Entry? {
        if (line.isBlank()) return null
        val match = threadtime.find(line)
        val id = nextId++
        if (match == null) return AlrinixLogcat.Entry(id, "info", line, System.currentTimeMillis())
        val (month, day, hour, minute, second, millis, letter, tag, text) = match.destructured
        val time = Calendar.getInstance().apply {
            set(Calendar.MONTH, month.toInt() - 1)
            set(Calendar.DAY_OF_MONTH, day.toInt())
            set(Calendar.HOUR_OF_DAY, hour.toInt())
            set(Calendar.MINUTE, minute.toInt())
            set(Calendar.SECOND, second.toInt())
            set(Calendar.MILLISECOND, millis.toInt())
        }.timeInMillis
        return AlrinixLogcat.Entry(id, levelName(letter[0]), "${tag.trim()}: $text", time)
    }

    private companion object {
        const val FLUSH_MS = 250L
        const val MAX_ENTRIES = 1500

        val threadtime = Regex(
            "^(\\d\\d)-(\\d\\d)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d{3})\\s+\\d+\\s+\\d+\\s+([VDIWEFA])\\s+(.*?)\\s*:\\s(.*)$",
        )

        fun levelName(letter: Char): String = when (letter) {
            'V' -> "verbose"
            'D' -> "debug"
            'W' -> "warn"
            'E' -> "error"
            'F', 'A' -> "fatal"
            else -> "info"
        }

        /** "warn", "W" or "warning" give "W"; an unknown or missing level shows everything. */
        fun filterLetter(level: String?): Char = when (level?.trim()?.lowercase()?.firstOrNull()) {
            'd' -> 'D'
            'i' -> 'I'
            'w' -> 'W'
            'e' -> 'E'
            'f', 'a' -> 'F'
            else -> 'V'
        }

        fun command(level: String?): List<String> = listOf(
            "logcat", "-v", "threadtime", "--pid=${android.os.Process.myPid()}", "-T", "500",
            "*:${filterLetter(level)}",
        )
    }
}

/** Runs `logcat -c` and waits for it; a non-zero exit is an IOException. */
internal suspend fun runLogcatClear(reader: LogcatReader) = runInterruptible(Dispatchers.IO) {
    val process = reader.spawnClear()
    try {
        val code = process.waitFor()
        if (code != 0) throw IOException("logcat -c exited with $code")
    } finally {
        reader.destroy(process)
    }
}
