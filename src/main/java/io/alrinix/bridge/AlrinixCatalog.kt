/*
 * Catalog carries groups, profiles, the current profile, the node total and the selected group id
 * together, each defaulting to empty or zero. Its groups are the UI's group shape
 * (io.alrinix.model.ProxyGroup), the one the groups event is built from.
 */
package io.alrinix.bridge

import io.alrinix.model.ProfileInfo
import io.alrinix.model.ProxyGroup

object AlrinixCatalog {
    data class Catalog(
            val groups: List<ProxyGroup> = emptyList(),
            val profiles: List<ProfileInfo> = emptyList(),
            val current: ProfileInfo? = null,
            val totalNodes: Int = 0,
            val selectedGroupId: Long = 0,
        )
}
