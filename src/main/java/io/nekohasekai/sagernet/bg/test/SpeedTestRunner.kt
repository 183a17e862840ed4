/*
 * The speed test of one TestSession (kind 2), which TestEngine runs instead of the latency sweep.
 * Profiles go one at a time, since the core measures one transfer at once and answers one live
 * state: each gets its test config from build_test_config and LatencySweep.plan, and a start_test
 * request with the flags the session's speedMode implies (see [run]). While the core runs it, its
 * live state (query_speed_test) is polled into a channel that LatencySweepDrain hands to [report],
 * which shows it as the panel's live speed and saves the profile's result through
 * ProfileManager.saveSpeedTestResult once the state says the test ended. A country-only run
 * (speedMode 4) measures no transfer: the core's test events carry the exit IP and country, saved
 * as SagerNetLambda id 9 saves a probe result. A profile whose test the core ends without a final
 * live state takes its result from those events too.
 */
package io.nekohasekai.sagernet.bg.test

import io.alrinix.core.CoreHost
import io.alrinix.core.SpeedTest
import io.alrinix.core.querySpeedTest
import io.nekohasekai.sagernet.SagerNetLambda
import io.nekohasekai.sagernet.bg.proto.TestConfigBuilder
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ui.test.SpeedLive
import io.nekohasekai.sagernet.ui.test.SpeedSample
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestSessionModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SpeedTestRunner(private val session: TestSession, private val url: String) {
    /** When the running profile's test started; the samples' time axis counts from it. */
    @Volatile
    private var startedAt = 0L

    /**
     * Tests [profiles] in order until the session is cancelled. The speedMode picks the request:
     * 0 download and upload, 1 download, 2 upload, 3 a plain download of the simple download URL,
     * 4 the exit country alone (AlrinixTestSessions sorts 2 by upload, 4 by latency and the
     * rest by download).
     */
    suspend fun run(profiles: List<ProxyEntity>) {
        for (profile in profiles) {
            if (session.cancelled) break
            val failure = runProfile(profile.id) ?: continue
            finish(ProbeResult.failed(profile.id, failure), "", "", session.model.speedMode == 4)
        }
    }

    /** Runs one profile's test to its end; returns why it could not start, or null. */
    private suspend fun runProfile(id: Long): String? {
        val config = try {
            runInterruptible(Dispatchers.IO) { TestConfigBuilder.buildTestOrThrow(listOf(id)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return e.readableMessage
        }
        config.skipped[id]?.let { return it }
        val probe = LatencySweep.plan(config).firstOrNull() ?: return config.error ?: "no testable outbound"
        val mode = session.model.speedMode
        val request = probe.request().also {
            it.url = url
            it.timeoutMs = DataStore.speedTestTimeoutMs
            it.maxConcurrency = 1
            it.testCurrent = session.model.testCurrent
            it.testDownload = mode == 0 || mode == 1 || mode == 3
            it.testUpload = mode == 0 || mode == 2
            it.simpleDownload = mode == 3
            it.simpleDownloadAddr = DataStore.simpleDlUrl
            it.onlyCountry = mode == 4
            it.ipProvider = DataStore.exitLookupProvider
            it.countryConcurrency = DataStore.testConcurrent.coerceAtLeast(1)
        }
        val test = try {
            withContext(Dispatchers.IO) { CoreHost.startTest("start_test", request) }
        } catch (e: CoreHost.HostCallException) {
            return e.readableMessage
        }
        synchronized(TestSessionClient.lock) {
            session.model.markTesting(probe.profileIds)
            session.model.live = TestSessionModel.Live(id, session.model.names[id].orEmpty())
            TestSessionClient.schedulePublishLocked()
        }
        startedAt = System.nanoTime()
        // A whole-config probe reports under its config's default outbound, as LatencySweepRunProbes reads it.
        val map = HashMap<Any?, Any?>(if (probe.fullConfigProfileId > 0) mapOf(defaultOutboundTag(probe.core.coreConfig) to id) else probe.tagToProfileId)
        val set = HashSet<Any?>()
        val events = ArrayList<JSONObject>()
        coroutineScope {
            val channel = Channel<SpeedTest>(Channel.UNLIMITED)
            if (!request.onlyCountry) {
                launch(block = LatencySweepDrain(channel, this@SpeedTestRunner, { finish(it, map) }, map, set))
            }
            try {
                var cursor = 0
                while (true) {
                    if (session.cancelled) {
                        runCatching { CoreHost.call("stop_tests") }.onFailure { Logs.w(it) }
                        break
                    }
                    val polled = withContext(Dispatchers.IO) { CoreHost.pollTest(test, cursor) }
                    events += polled.events
                    cursor = polled.cursor
                    // Queried after the poll, so the state of a test the poll saw end is final.
                    if (!request.onlyCountry) channel.send(withContext(Dispatchers.IO) { querySpeedTest() })
                    if (polled.done) break
                    delay(POLL_MS)
                }
            } finally {
                channel.close()
            }
        }
        if (session.cancelled) return null
        for (event in events) {
            val tag = event.optString("tag")
            if (tag in set) continue
            val profileId = probe.profileOf(tag) ?: continue
            val error = event.optString("error")
            val latency = event.optInt("latency")
            val result = ProbeResult(profileId, latency, event.optString("ip"), event.optString("country"), error,
                error.isEmpty() && latency > 0, false)
            finish(result, event.optString("dlSpeed"), event.optString("ulSpeed"), request.onlyCountry)
        }
        return null
    }

    /**
     * Shows one live state of the core's speed test as the panel's live speed, adding a sample
     * while it runs. A state of a tag [map] does not name is another test's and is left out; the
     * first state that says a tag's test ended goes to [callback] once, its tag then kept in [set].
     */
    fun report(item: SpeedTest, callback: (SpeedTest) -> Unit, map: Map<Any?, Any?>, set: HashSet<Any?>) {
        val profileId = map[item.tag] as? Long ?: return
        if (item.tag in set) return
        synchronized(TestSessionClient.lock) {
            val live = session.model.live?.takeIf { it.profileId == profileId } ?: return@synchronized
            val stage = when {
                item.cancelled -> "cancelled"
                !item.running -> "done"
                item.ulBytes > 0 -> "upload"
                item.dlBytes > 0 -> "download"
                else -> "ping"
            }
            val dlBps = bps(item.dlSpeed)
            val ulBps = bps(item.ulSpeed)
            val samples = live.snapshot?.samples.orEmpty().let { samples ->
                if (stage != "upload" && stage != "download") samples
                else samples + SpeedSample((System.nanoTime() - startedAt) / 1e9f, (if (stage == "upload") ulBps else dlBps).toFloat(), stage == "upload")
            }
            live.snapshot = SpeedLive(profileId, live.name, stage, dlBps, ulBps, item.dlBytes, item.ulBytes, item.latency.toLong(),
                item.serverName, item.serverCountry, !item.running, samples)
            if (TestSessionClient.model === session.model) TestSessionClient.schedulePublishLocked()
        }
        if (!item.running && set.add(item.tag)) callback(item)
    }

    /** Ends a profile's speed test with the core's final state; a cancelled test leaves its row aborted. */
    private fun finish(item: SpeedTest, map: Map<Any?, Any?>) {
        if (item.cancelled) return
        val result = ProbeResult(map[item.tag] as Long, item.latency, "", item.serverCountry, item.error,
            item.error.isEmpty() && item.latency > 0, false)
        finish(result, item.dlSpeed, item.ulSpeed, false)
    }

    /**
     * Folds a profile's result into its row and saves it to the profile: speeds through
     * saveSpeedTestResult, a country-only result's IP and country as SagerNetLambda id 9 does.
     */
    private fun finish(result: ProbeResult, dlSpeed: String, ulSpeed: String, countryOnly: Boolean) {
        synchronized(TestSessionClient.lock) {
            val model = session.model
            model.apply(result)
            model.rows[result.profileId]?.let { model.rows[result.profileId] = it.copy(dlSpeed = dlSpeed, ulSpeed = ulSpeed) }
            if (TestSessionClient.model === model) TestSessionClient.schedulePublishLocked()
        }
        runCatching {
            if (countryOnly) {
                SagerNetLambda(9).invoke(result)
            } else {
                ProfileManager.saveSpeedTestResult(result.profileId, dlSpeed, ulSpeed, result.latency, result.country, result.error)
            }
        }.onFailure { Logs.w("speed test result of profile ${result.profileId} was not saved", it) }
    }

    companion object {
        private const val POLL_MS = 300L

        /** Bits per second of a rate as the core writes it, e.g. "12.5 Mbps"; 0 for none. */
        private fun bps(speed: String): Double {
            val value = speed.substringBefore(' ').toDoubleOrNull() ?: return 0.0
            return value * when (speed.substringAfter(' ', "").firstOrNull()?.lowercaseChar()) {
                'g' -> 1e9
                'm' -> 1e6
                'k' -> 1e3
                else -> 1.0
            }
        }
    }
}
