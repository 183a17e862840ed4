/*
 * Immutable dashboard snapshot: the run status, the traffic figures, the outbound mode ids with
 * the active one, the current profile and its groups. current and memory are nullable, so either
 * may be absent.
 */
package io.alrinix.model

data class DashboardState(
    val status: AlrinixStatus, val traffic: Traffic, val modes: List<String>,
    val activeMode: String, val current: ProfileInfo?, val groups: List<ProxyGroup>,
    val memory: MemoryInfo?,
)
