/*
 * Runs the two bootstrap callbacks once on a named daemon thread and records the failure text and
 * the elapsed milliseconds. It counts down ready in every outcome, so waiters are released.
 * Repeated start calls spawn only one thread.
 */
package io.alrinix.bridge

import java.util.concurrent.CountDownLatch

/**
 * Runs Alrinix's cold-start bootstrap once on a background daemon thread and counts down
 * [ready] when it has finished, whether or not it succeeded.
 */
internal class CoreStartup(
    private val installPlatform: () -> Unit,
    private val setup: () -> Unit,
    private val logInfo: (String) -> Unit,
    private val logWarning: (String) -> Unit,
) {
    internal val ready = CountDownLatch(1)
    /**
     * Holds true only on the startup thread while bootstrap runs; other threads read null.
     */
    internal val startupThread = ThreadLocal<Boolean>()
    internal val lock = Any()
    @Volatile
    internal var failure: String? = null
        private set
    @Volatile
    internal var elapsedMs: Long = -1L
        private set
    @Volatile
    internal var dispatched = false
        private set
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000L }

    fun start() {
        // The lock makes check-and-set atomic, so concurrent callers cannot both pass.
        synchronized(lock) {
            if (dispatched) return
            dispatched = true
        }
        Thread(
            {
                startupThread.set(true)
                val startedAt = clockMs()
                try {
                    installPlatform()
                    // Runs only if installPlatform returned normally.
                    setup()
                } catch (error: Throwable) {
                    failure = "${error.javaClass.simpleName}: ${error.message.orEmpty()}"
                    logWarning("core: cold-start bootstrap failed: $failure")
                } finally {
                    // Both results are written before countDown, so a thread returning from
                    // ready.await sees them.
                    elapsedMs = clockMs() - startedAt
                    startupThread.set(false)
                    ready.countDown()
                    if (failure == null) {
                        logInfo(
                            "core: cold-start bootstrap finished in ${elapsedMs}ms " +
                                "on ${Thread.currentThread().name}",
                        )
                    }
                }
            },
            "alrinix-core-startup",
        ).apply {
            // Daemon status lets the JVM exit even if bootstrap hangs.
            isDaemon = true
            start()
        }
    }
}
