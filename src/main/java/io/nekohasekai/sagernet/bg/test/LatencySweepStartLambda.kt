/*
 * Adapts a one-argument call into extras.start, forwarding the probe, proxy list and callback
 * captured at construction together with the function passed in.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.database.ProxyEntity

class LatencySweepStartLambda(
    private val extras: LatencySweep,
    private val probe: TestProbe,
    private val list: List<ProxyEntity>,
    private val callback: (ProbeResult) -> Unit,
) : Function1<() -> Unit, Unit> {
    override fun invoke(function: () -> Unit) {
        extras.start(probe, list, callback, function)
    }
}
