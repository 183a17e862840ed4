package io.alrinix.bridge

// Runs the locked egress probe over the endpoints handed out by the probe gate.
suspend fun AlrinixProbe(force: Boolean, direct: Boolean, onError: (String) -> Unit, endpoints: List<*>): Any? =
    AlrinixEgress.probeLocked(force, direct, onError, endpoints)
