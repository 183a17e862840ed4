/*
 * Adapts a one-argument call into extras.start, forwarding the probe, proxy list and callback
 * captured at construction together with the function passed in.
 */
package io.nekohasekai.sagernet.bg.test

import androidx.lifecycle.viewmodel.CreationExtras

import io.alrinix.core.`CoreTest$$ExternalSyntheticLambda0`
import io.nekohasekai.sagernet.database.ProxyEntity

class LatencySweepStartLambda(
    private val extras: CreationExtras,
    private val probe: TestProbe,
    private val list: List<ProxyEntity>,
    private val callback: `CoreTest$$ExternalSyntheticLambda0`,
) : Function1<() -> Unit, Unit> {
    override fun invoke(function: () -> Unit) {
        extras.start(probe, list, callback, function)
    }
}
