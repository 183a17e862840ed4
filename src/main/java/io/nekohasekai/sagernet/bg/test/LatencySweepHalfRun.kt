/*
 * Reruns one half of a probe's profile ids after that probe failed to start. The first half covers
 * indices 0 until half, and the second covers half until the list's end, so the two halves
 * together cover every id exactly once.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.ProxyEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore

class LatencySweepHalfRun(
    private val extras: LatencySweep,
    private val profileIds: List<Long>,
    private val half: Int,
    private val batch: List<ProxyEntity>,
    private val results: Channel<ProbeResult>,
    private val gate: Semaphore,
    private val second: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val ids = profileIds
        val end: Int
        if (second) {
            end = ids.size
        } else {
            end = half
        }
        // The sublist goes back into extras.runBuild together with the same batch, channel and
        // semaphore.
        extras.runBuild(ids.subList(if (second) half else 0, end), batch, results, gate)
    }
}
