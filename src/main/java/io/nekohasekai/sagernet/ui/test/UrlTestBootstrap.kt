/*
 * What a prepared test session runs on: the profiles to test and where they came from. Built by
 * the block handed to TestSessionClient.prepare, off the caller's thread, so the profile lookups
 * it needs never block the bridge. A null url or a zero timeout means the test settings apply.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.database.ProxyEntity

data class UrlTestBootstrap(
    val kind: Int,
    val scopeLabel: String,
    val groupId: Long,
    /** The group whose list the UI refreshes once the session ends; 0 for a mixed selection. */
    val refreshGroupId: Long,
    val profiles: List<ProxyEntity>,
    val speedMode: Int,
    /** Ids already removed from the panel; their rows are left out from the start. */
    val removed: List<Long>,
    val url: String? = null,
    val timeoutMs: Int = 0,
)
