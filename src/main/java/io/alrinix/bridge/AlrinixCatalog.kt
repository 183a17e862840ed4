/*
 * Catalog carries groups, profiles, the current profile, the node total and the selected group id
 * together, each defaulting to empty or zero.
 */
package io.alrinix.bridge

import io.alrinix.model.ProfileInfo

object AlrinixCatalog {
    data class Catalog(
            val groups: List<GroupInfo> = emptyList(),
            val profiles: List<ProfileInfo> = emptyList(),
            val current: ProfileInfo? = null,
            val totalNodes: Int = 0,
            val selectedGroupId: Long = 0,
        )
}
