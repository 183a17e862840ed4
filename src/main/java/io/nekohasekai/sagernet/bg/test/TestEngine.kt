/*
 * Runs test sessions, one at a time, on its own scope: queues the bootstrap's profiles as rows,
 * sweeps them in batches through LatencySweepRunBatch and ends the session's model. [current] is
 * the running session, which the stop-tests broadcast and stop() cancel. The scope's
 * SupervisorJob keeps one failed session from cancelling the engine.
 * A speed test (kind 2) goes through SpeedTestRunner instead of the sweep.
 */
package io.nekohasekai.sagernet.bg.test

import io.alrinix.core.CoreHost
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.test.TestFailure
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestSessionModel
import io.nekohasekai.sagernet.ui.test.UrlTestBootstrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

object TestEngine {
    /** Profiles per build_test_config call; a batch's probes run under one concurrency gate. */
    private const val BATCH = 64

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var current: TestSession? = null

    suspend fun run(model: TestSessionModel, boot: UrlTestBootstrap) {
        val session = TestSession(model, boot)
        session.job = coroutineContext[Job]
        current = session
        try {
            val profiles = boot.profiles.filter { it.id !in boot.removed }.distinctBy { it.id }
            synchronized(TestSessionClient.lock) {
                model.removed.addAll(boot.removed)
                model.speedMode = boot.speedMode
                model.queue(profiles.map { it.id })
                for (profile in profiles) model.names[profile.id] = profile.displayName()
                model.preparing = false
                TestSessionClient.publishLocked()
            }
            if (profiles.isEmpty()) {
                TestSessionClient.finish(model, TestFailure.EMPTY)
                return
            }
            val url = boot.url ?: SettingsRegistry.TEST_URL.value.trim().ifEmpty { "https://cp.cloudflare.com/" }
            val timeoutMs = boot.timeoutMs.takeIf { it > 0 } ?: maxOf(DataStore.urlTestTimeoutMs, 8000)
            val sweep = LatencySweep(session, url, timeoutMs, DataStore.testConcurrent.coerceAtLeast(1))
            if (boot.kind == 2) {
                SpeedTestRunner(session, url).run(profiles)
            } else {
                for (batch in profiles.chunked(BATCH)) {
                    if (session.cancelled) break
                    coroutineScope { LatencySweepRunBatch(batch, sweep).invoke(this) }
                }
            }
            // Every profile failing while none passed means the core could reach nothing.
            val state = synchronized(TestSessionClient.lock) { model.snapshot() }
            val failure = if (!session.cancelled && state.ok == 0 && state.failed == state.total) {
                TestFailure.UNREACHABLE
            } else {
                TestFailure.NONE
            }
            TestSessionClient.finish(model, failure)
        } catch (e: Exception) {
            Logs.w("test session failed", e)
            TestSessionClient.finish(model, if (e is CoreHost.HostCallException) TestFailure.CORE_DIED else TestFailure.UNREACHABLE)
            if (e is kotlinx.coroutines.CancellationException) throw e
        } finally {
            if (current === session) current = null
        }
    }

    /** Cancels the running session, stops the core's tests and ends the session once it winds down. */
    fun stop() {
        val session = current
        session?.cancelled = true
        runCatching { CoreHost.call("stop_tests") }.onFailure { Logs.w(it) }
        if (session != null) scope.launch(block = TestEngineStop(session, null, 0))
    }
}
