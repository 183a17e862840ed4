/*
 * Bundles a DashboardState with the profile, connection and log lists and a node count.
 */
package io.alrinix.model

data class AlrinixUiState(
    val dashboard: DashboardState, val profiles: List<ProfileInfo>,
    val connections: List<Connection>, val logs: List<LogEntry>,
    val totalNodes: Int, val coreVersion: String = "",
)
