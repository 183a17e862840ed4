/*
 * Lets concurrent callers share one egress probe per mode. A caller whose `singBox` matches the
 * probe in flight awaits that probe's deferred result. Any other caller takes the mutex, cancels a
 * probe of the other mode and runs its own. The shared `current` slot is published before the
 * probe starts and cleared in its finally block, so callers can only join while it is running.
 */
package io.alrinix.bridge

import io.alrinix.bridge.AlrinixEgress.Info
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call

/**
 * Single-flight gate for the egress probe. [run] hands a caller the result of the probe
 * already in flight for the same mode; otherwise it starts a new probe under [mutex],
 * cancelling any probe still running for the other mode.
 */
internal class EgressProbeGate {

    /** Serializes probe starts. A suspending lock, so waiting callers don't block a thread. */
    private val mutex = Mutex()

    /** The probe in flight, if any. Cleared when it finishes, but only if it is still current. */
    @Volatile
    internal var current: InFlight? = null

    /** Cancels the calls the probe has registered and forgets them. */
    internal fun cancel(outer: InFlight) {
        // Each cancel is wrapped so that one throwing call does not stop the rest. Clearing the
        // list means a second cancel of the same probe finds nothing left.
        outer.calls.forEach { runCatching { it.cancel() } }
        outer.calls.clear()
    }

    /**
     * Returns the probe result for `singBox`. A probe already in flight for the same mode is
     * awaited; otherwise [probe] runs under the lock and its result (or failure) is handed to
     * every caller awaiting it.
     *
     * [probe] receives the list its calls are added to, so they can be cancelled when the
     * probe finishes or is replaced.
     */
    suspend fun run(
        singBox: Boolean,
        httpsOnly: Boolean,
        probe: suspend (MutableList<Call>) -> Info,
    ): Info {
        // Fast path: join a probe already running for the same mode without taking the lock.
        val cached = current
        // The volatile slot is read without the lock, so it may already be stale; the locked path
        // reads it again.
        if (cached != null && cached.singBox == singBox) {
            // The flag only goes from false to true, so one https-only caller marks the shared
            // probe for every caller.
            if (httpsOnly && !cached.httpsOnly) cached.httpsOnly = true
            return cached.result.await()
        }

        return mutex.withLock {
            val again = current
            if (again != null && again.singBox == singBox) {
                if (httpsOnly && !again.httpsOnly) again.httpsOnly = true
                again.result.await()
            } else {
                // Cancelling the deferred makes callers awaiting the other mode's probe get a
                // CancellationException instead of a result.
                again?.let { cancel(it); it.result.cancel() }
                val handle = CompletableDeferred<Info>()
                val builder = InFlight(singBox, httpsOnly, handle, ArrayList())
                // The slot is published before `probe` runs, so same-mode callers on the fast path
                // can await this handle while the probe works.
                current = builder
                try {
                    val info = probe(builder.calls)
                    handle.complete(info)
                    info
                } catch (t: Throwable) {
                    // Waiting callers see the probe's own failure.
                    handle.completeExceptionally(t)
                    // The exception is rethrown, so the caller that ran the probe fails the same
                    // way its waiters do.
                    throw t
                } finally {
                    // Cancel leftover calls and clear the slot only if no newer probe took it.
                    cancel(builder)
                    // This is an identity check, so a newer probe that replaced this one keeps its
                    // slot.
                    if (current === builder) current = null
                }
            }
        }
    }

    internal class InFlight(
        val singBox: Boolean,
        var httpsOnly: Boolean,
        val result: CompletableDeferred<Info>,
        val calls: MutableList<Call>,
    )
}
