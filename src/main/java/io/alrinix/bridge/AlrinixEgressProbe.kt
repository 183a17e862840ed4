package io.alrinix.bridge

import org.json.JSONObject

// Runs the locked egress probe over the given endpoints, inside a probe gate run.
suspend fun probeEgress(
    force: Boolean, direct: Boolean, onError: (String) -> Unit,
    endpoints: List<Pair<String, (JSONObject) -> AlrinixEgress.Info?>>,
): AlrinixEgress.Info =
    AlrinixEgress.probeLocked(force, direct, onError, endpoints)
