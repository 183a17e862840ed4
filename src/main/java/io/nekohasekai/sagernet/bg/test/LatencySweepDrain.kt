/*
 * Consumes a speed-test channel until it is closed, handing each item to runner.report with the
 * shared callback, map and set. Iteration suspends while the channel is empty and ends only on
 * close.
 */
package io.nekohasekai.sagernet.bg.test

import io.alrinix.core.SpeedTest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

class LatencySweepDrain(
    private val channel: Channel<SpeedTest>,
    private val runner: SpeedTestRunner,
    private val function: (SpeedTest) -> Unit,
    private val map: Map<Any?, Any?>,
    private val set: HashSet<Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val iterator = channel.iterator()
        while (iterator.hasNext()) {
            runner.report(iterator.next(), function, map, set)
        }
    }
}
