/*
 * The URL-test sweep of one TestSession: the work the LatencySweep* blocks call back into. A batch
 * of profiles goes to the core's build_test_config (runBuild), which answers one shared config for
 * the profiles that fit together plus a config of their own for the rest; each becomes a
 * TestProbe (plan). A probe starts a core test and polls it until done (runProbe), turning every
 * event into a ProbeResult; results reach the session's model in bursts (report). Failures never
 * escape: a profile that cannot be tested gets a failed result with the reason.
 */
package io.nekohasekai.sagernet.bg.test

import io.alrinix.core.CoreHost
import io.nekohasekai.sagernet.bg.proto.CoreConfig
import io.nekohasekai.sagernet.bg.proto.TestConfigBuilder
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class LatencySweep(
    val session: TestSession,
    private val url: String,
    private val timeoutMs: Int,
    private val concurrency: Int,
) {
    /** Builds the test config for [ids] and runs every probe of it; returns once all have ended. */
    suspend fun runBuild(ids: List<Long>, batch: List<ProxyEntity>, results: Channel<ProbeResult>, gate: Semaphore) {
        if (session.cancelled || ids.isEmpty()) return
        val config = try {
            runInterruptible(Dispatchers.IO) { TestConfigBuilder.buildTestOrThrow(ids) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logs.w("test config of ${ids.size} profiles failed: ${e.readableMessage}")
            for (id in ids) results.trySend(ProbeResult.failed(id, e.readableMessage))
            return
        }
        for ((id, reason) in config.skipped) results.trySend(ProbeResult.failed(id, reason))
        val probes = plan(config)
        // An error with nothing to test fails every profile the core did not already skip.
        if (probes.isEmpty()) {
            val reason = config.error ?: "no testable outbound"
            for (id in ids) if (id !in config.skipped) results.trySend(ProbeResult.failed(id, reason))
            return
        }
        coroutineScope { LatencySweepRunBuild(config, this@LatencySweep, batch, results, gate).invoke(this) }
    }

    /**
     * Runs one probe on the core: marks its rows TESTING, starts the test and polls until the core
     * says done, sending a result per event. Returns the start failure text, or null once started.
     */
    suspend fun runProbe(probe: TestProbe, batch: List<ProxyEntity>, results: Channel<ProbeResult>): String? {
        if (session.cancelled) return null
        val request = probe.request().also {
            it.url = url
            it.timeoutMs = timeoutMs
            it.maxConcurrency = concurrency
            it.testCurrent = session.model.testCurrent
        }
        val id = try {
            withContext(Dispatchers.IO) { CoreHost.startTest("start_test", request) }
        } catch (e: CoreHost.HostCallException) {
            return e.readableMessage
        }
        synchronized(TestSessionClient.lock) {
            session.model.markTesting(probe.profileIds)
            TestSessionClient.schedulePublishLocked()
        }
        var cursor = 0
        while (true) {
            if (session.cancelled) {
                runCatching { CoreHost.call("stop_tests") }.onFailure { Logs.w(it) }
                return null
            }
            val polled = withContext(Dispatchers.IO) { CoreHost.pollTest(id, cursor) }
            for (event in polled.events) {
                val profileId = probe.profileOf(event.optString("tag")) ?: continue
                val error = event.optString("error")
                results.trySend(
                    ProbeResult(profileId, event.optInt("latency"), event.optString("ip"), event.optString("country"),
                        error.ifEmpty { null }, error.isEmpty() && event.optInt("latency") > 0, false)
                )
            }
            cursor = polled.cursor
            if (polled.done) return null
            delay(POLL_MS)
        }
    }

    /** Folds a burst of results into the session's model and schedules one publish for it. */
    fun report(list: List<ProbeResult>) {
        synchronized(TestSessionClient.lock) {
            list.forEach(session.model::apply)
            if (TestSessionClient.model === session.model) TestSessionClient.schedulePublishLocked()
        }
    }

    /**
     * Runs one probe on the engine's scope outside a sweep: each result goes to [callback], then
     * [onDone] runs, also when the probe could not start (its profiles then get failed results).
     */
    fun start(probe: TestProbe, list: List<ProxyEntity>, callback: (ProbeResult) -> Unit, onDone: () -> Unit) {
        TestEngine.scope.launch {
            val results = Channel<ProbeResult>(Channel.UNLIMITED)
            try {
                val failure = runProbe(probe, list, results)
                if (failure != null) for (id in probe.profileIds) results.trySend(ProbeResult.failed(id, failure))
                results.close()
                for (result in results) callback(result)
            } finally {
                onDone()
            }
        }
    }

    companion object {
        private const val POLL_MS = 300L

        /**
         * The probes of a test config: one over the shared config for its tagged profiles, then
         * one per profile that needs its whole config.
         */
        fun plan(config: CoreConfig): List<TestProbe> {
            val probes = ArrayList<TestProbe>()
            if (config.tagToProfileId.isNotEmpty()) probes.add(TestProbe(config, config.tagToProfileId, 0L))
            for ((id, text) in config.fullConfigs) {
                val own = CoreConfig(text, emptyList(), emptyMap(), emptyMap(), emptyMap(), null)
                probes.add(TestProbe(own, emptyMap(), id))
            }
            return probes
        }
    }
}
