/*
 * Warms the egress cache for direct or gateway mode: a fresh cached value ends the call, otherwise
 * a probe runs through the probe gate.
 */
package io.alrinix.bridge

// Pre-warms the egress cache: returns when a fresh value is already cached,
// otherwise runs a probe under the probe gate.
suspend fun prewarmEgress(gatewayOnly: Boolean) {
    if (AlrinixEgress.isFresh(gatewayOnly)) {
        if (gatewayOnly) AlrinixEgress.cachedDirect else AlrinixEgress.cached
    } else {
        // The probe runs unforced, and the empty onError drops error messages.
        AlrinixEgress.probeGate.run(gatewayOnly, false) {
            probeEgress(false, gatewayOnly, {}, AlrinixEgress.endpointsFor(""))
        }
    }
}
