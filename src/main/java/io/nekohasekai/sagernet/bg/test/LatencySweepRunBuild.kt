/*
 * Expands a generated test config into test probes via LatencySweep.plan. It launches each probe
 * as its own LatencySweepRunProbes coroutine in the given scope, so the probes run concurrently
 * while sharing one result channel and semaphore.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.bg.proto.CoreConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class LatencySweepRunBuild(
    private val generated: CoreConfig,
    private val extras: LatencySweep,
    private val batch: List<ProxyEntity>,
    private val results: Channel<ProbeResult>,
    private val gate: Semaphore,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val collection = LatencySweep.plan(generated)
        // Launching instead of awaiting lets every probe queue on the semaphore at once.
        for (probe in collection) {
            scope.launch(block = LatencySweepRunProbes(extras, probe, batch, results, gate))
        }
    }
}
