/*
 * Callers use request() from any thread. It either marks more work as pending or starts one
 * coroutine through launchRunner, and that coroutine keeps calling onRefresh while work is
 * pending. The flags running and dirty are the shared state, and they are read and written only
 * under lock. Because of this, the check-and-set in request() and the check-and-clear that ends a
 * run cannot interleave.
 */
package io.alrinix.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * RefreshDebouncer — coalesce rapid-fire refresh requests into a single
 * onRefresh() run with one trailing pass.
 *
 * Behavioural contract:
 *  - When no run is in-flight, request() sets running=true and dispatches
 *    the first run asynchronously on the supplied scope.
 *  - When a run is in-flight, request() sets dirty=true. The running run
 *    re-runs onRefresh once at its tail; if dirty was set during the
 *    re-run, it loops again. This guarantees the latest state observed
 *    by request() is reflected in the next refresh, while bursts collapse
 *    down to "in-flight + one more".
 *  - If a run fails, running and dirty are reset so the next request()
 *    starts a fresh run.
 */
internal class RefreshDebouncer(
    private val scope: CoroutineScope,
    private val onRefresh: suspend () -> Unit,
    /** Hook run once the runner finds no pending request and stops. */
    private val onBeforeExit: () -> Unit = {},
) {
    private val lock = Any()
    private var running: Boolean = false
    private var dirty: Boolean = false

    /**
     * Request a refresh. Safe from any thread. If a run is in-flight, the
     * call coalesces into a single tail-rerun. If no run is in-flight, a
     * new run is dispatched on [scope].
     */
    fun request(initialDelay: Long = 0L) {
        // Setting running inside the lock and launching outside it means two concurrent callers
        // never both launch a runner, because the second one only sets dirty.
        synchronized(lock) {
            if (running) {
                dirty = true
                return
            }
            running = true
        }
        launchRunner(initialDelay)
    }

    private fun launchRunner(initialDelay: Long) {
        scope.launch {
            try {
                if (initialDelay > 0L) {
                    // The delay applies only to the first onRefresh, and tail reruns start at
                    // once. A request() made during the delay only sets dirty, which adds one
                    // rerun after the first pass.
                    delay(initialDelay)
                }
                onRefresh()
                while (true) {
                    // true when onRefresh should fire again
                    val shouldRerun = synchronized(lock) {
                        if (dirty) {
                            dirty = false
                            true
                        } else {
                            // Clearing running in the same critical section that finds dirty false
                            // closes a gap: a request() that arrives just after sees running as
                            // false and launches a new runner, instead of setting a flag that
                            // nobody will read.
                            running = false
                            false
                        }
                    }
                    if (shouldRerun) {
                        onRefresh()
                    } else break
                }
                // Running is already false here, so a new runner may have started before this hook
                // fires.
                onBeforeExit()
            } catch (t: Throwable) {
                synchronized(lock) {
                    running = false
                    dirty = false
                }
                // The flags are reset before the rethrow, so the failure still reaches the scope's
                // error handling without blocking later requests.
                throw t
            }
        }
    }
}
