/*
 * Runs one probe via extras.runProbe while holding a permit of the shared semaphore, and returns
 * its failure text or null. The finally block returns the permit even when the probe throws or is
 * cancelled.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.ProxyEntity

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore

class LatencySweepRunFailure(
    private val extras: LatencySweep,
    private val probe: TestProbe,
    private val batch: List<ProxyEntity>,
    private val results: Channel<ProbeResult>,
    private val gate: Semaphore,
) : suspend () -> String? {
    override suspend operator fun invoke(): String? {
        gate.acquire()
        try {
            return extras.runProbe(probe, batch, results)
        } finally {
            gate.release()
        }
    }
}
