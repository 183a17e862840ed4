/*
 * Runs the probe once with an 8-second cap, swallowing timeouts and every Throwable.
 */
package io.alrinix.bridge

import kotlinx.coroutines.withTimeoutOrNull

/** One probe run: gives up after 8 s and ignores any failure. */
suspend fun EgressPrewarmer.probeOnce(direct: Boolean) {
    try {
        withTimeoutOrNull(8000L) {
            probe(direct)
        }
    } catch (_: Throwable) {
    }
}
