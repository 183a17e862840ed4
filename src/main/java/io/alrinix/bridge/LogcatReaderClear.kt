/*
 * Extends LogcatReader with a suspending clear that detaches the current session's process under
 * the lock, then destroys it and runs the bounded clear outside the lock, keeping the clearing
 * flag set for that whole span.
 */
package io.alrinix.bridge

import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Discard the ring: drop buffered entries, reset pending parsing, and kill the
 * follow before clearing, then run a bounded `logcat -c`. The ring is reset
 * even when the clear itself times out, fails or is denied.
 * Holds only lock-protected reads and brief state mutations;
 * the blocking process work happens outside the lock.
 */
internal suspend fun LogcatReader.clearRing() {
    // The detached process is carried out of the lock so that destroy runs without holding it;
    // killed is null when no session exists.
    val killed = synchronized(lock) {
        clearing = true
        val session = current
        if (session != null) {
            session.epoch++
            session.buffer.clear()
            session.pending.clear()
            session.pendingReset = true
            val process = session.process
            // Nulling the field leaves the session with no process reference, so this call alone
            // owns the one it destroys.
            session.process = null
            process
        } else {
            null
        }
    }
    try {
        destroy(killed)
        try {
            withTimeout(clearTimeoutMs) { runLogcatClear(this@clearRing) }
        } catch (e: TimeoutCancellationException) {
            logger("logcat -c did not finish in time; the ring was reset", e)
        } catch (e: IOException) {
            logger("logcat -c failed; the ring was reset", e)
        } catch (e: SecurityException) {
            logger("logcat -c denied; the ring was reset", e)
        }
    } finally {
        // This runs even when destroy throws or the caller is cancelled, so clearing never stays
        // true.
        synchronized(lock) { clearing = false }
    }
}
