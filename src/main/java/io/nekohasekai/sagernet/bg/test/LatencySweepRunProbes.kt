/*
 * Starts one test probe, and if it cannot start, either retries its profiles in two halves or
 * sends a failure result for each. The tags given to TestTags.holding come from the core config
 * when a full-config profile is set, otherwise from the probe's tag map. The probe itself runs
 * through LatencySweepRunFailure under the shared semaphore.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.StoredProfile
import io.nekohasekai.sagernet.document.json.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

import io.nekohasekai.sagernet.document.json.parseObject
import io.nekohasekai.sagernet.ktx.Logs

class LatencySweepRunProbes(
    private val extras: LatencySweep,
    private val probe: TestProbe,
    private val batch: List<ProxyEntity>,
    private val results: Channel<ProbeResult>,
    private val gate: Semaphore,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // When fullConfigProfileId is above zero, a single tag is used, taken from the config's
        // route final value.
        val tags = if (probe.fullConfigProfileId > 0L) {
            listOf(defaultOutboundTag(probe.core.coreConfig))
        } else {
            probe.tagToProfileId.keys.toList()
        }
        val failure = TestTags.holding(tags, LatencySweepRunFailure(extras, probe, batch, results, gate))
        // A non-null value from TestTags.holding is the start failure text; null means the probe
        // started.
        if (failure != null) {
            val profileIds = probe.profileIds
            // Splitting needs at least two profiles and stops once the session is cancelled, so
            // repeated halving ends at single profiles.
            if (profileIds.size > 1 && !extras.session.cancelled) {
                Logs.w(
                    "Test probe of " + profileIds.size +
                        " profiles could not start, testing it in halves: " + failure
                )
                // Rounds up: 5 profiles give half 3, so the first run takes ids 0 to 2 and the
                // second takes ids 3 and 4.
                val half = (profileIds.size + 1) / 2
                scope.launch(block = LatencySweepHalfRun(extras, profileIds, half, batch, results, gate, false))
                scope.launch(block = LatencySweepHalfRun(extras, profileIds, half, batch, results, gate, true))
            } else {
                for (id in profileIds) {
                    val entity = batch.find { it.id == id }
                    if (entity != null) {
                        StoredProfile.displayName(entity.name, entity.type, entity.outboundJson)
                    }
                    // Each profile gets its own error result carrying the same failure text.
                    results.trySend(ProbeResult.failed(id, failure))
                }
            }
        }
    }
}

/**
 * The outbound a whole config's test reports under: the route's final one. SpeedTestRunner keys
 * a whole-config profile's live speed by it too.
 */
internal fun defaultOutboundTag(coreConfig: String): String {
    val config = parseObject(coreConfig)
    // Without a final route, use the first outbound's tag.
    var tag = config.obj("route").string("final")
    if (tag.isEmpty()) {
        val first = config.array("outbounds").firstOrNull() as? JsonObject
        // With no outbounds the tag is "direct"; an outbound with an empty tag gives "0".
        tag = if (first == null) "direct" else first.string("tag").ifEmpty { "0" }
    }
    return tag
}
