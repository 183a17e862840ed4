/*
 * Runs one batch of proxy latency probes and passes their results to extras.report in bursts. A
 * producer coroutine launched in the given scope runs extras.runBuild with the batch ids, an
 * unbounded result channel and a concurrency semaphore, then closes the channel. The calling
 * coroutine consumes results until that close.
 */
package io.nekohasekai.sagernet.bg.test

import android.app.ActivityManager
import android.content.Context

import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class LatencySweepRunBatch(
    private val batch: List<ProxyEntity>,
    private val extras: LatencySweep,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val ids = batch.mapTo(mutableListOf()) { it.id }
        val results = Channel<ProbeResult>(Channel.UNLIMITED)
        val context = app
        // Low-RAM devices run fewer probes at once; the answer is cached after the first lookup.
        val lowRam = SecureBox.lowRamCached ?: runCatching {
            (context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
        }.getOrDefault(false).also { SecureBox.lowRamCached = it }
        // Caps concurrent probes at 3 permits on low-RAM devices, otherwise 4. Each
        // LatencySweepRunFailure holds one permit while its probe runs.
        val gate = Semaphore(if (lowRam) 3 else 4)
        scope.launch {
            try {
                extras.runBuild(ids, batch, results, gate)
            } finally {
                // Closing the channel ends the receive loop below.
                results.close()
            }
        }
        while (true) {
            // Suspends until at least one result arrives. A null here means the channel was
            // closed, so the outer loop ends.
            val first = results.receiveCatching().getOrNull() ?: break
            val list = mutableListOf(first)
            // Drains whatever is already buffered without suspending, so results that arrive
            // together reach extras.report as one list. For example, three queued results give one
            // call with three items.
            while (true) {
                val value = results.tryReceive().getOrNull()
                if (value == null) {
                    break
                }
                list.add(value)
            }
            extras.report(list)
        }
    }
}
