/*
 * Bundles a DashboardState with the profile list and a node count.
 */
package io.alrinix.model

data class AlrinixUiState(
    val dashboard: DashboardState, val profiles: List<ProfileInfo>,
    val totalNodes: Int, val coreVersion: String = "",
)
