/*
 * Bundles a coroutine scope, a suspend probe taking a Boolean, and the last launched Job.
 */
package io.alrinix.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Runs the egress [probe] in [scope]; [job] holds the last launched run.
 */
class EgressPrewarmer(
    val scope: CoroutineScope,
    val probe: suspend (Boolean) -> Unit,
) {
    @Volatile
    var job: Job? = null
}
