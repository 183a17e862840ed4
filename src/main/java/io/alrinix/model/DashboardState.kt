/*
 * Immutable dashboard snapshot; profile and memory are nullable, so either may be absent.
 */
package io.alrinix.model

data class DashboardState(
    val status: AlrinixStatus, val traffic: Traffic, val modes: List<VpnMode>,
    val mode: String, val profile: ProfileInfo?, val groups: List<ProxyGroup>,
    val memory: MemoryInfo?, val intranet: List<IntranetHost>,
)
