/*
 * Parses and validates one node from the argument map, stores it, optionally renamed, in the
 * single-node group, then schedules a refresh and returns info for the new row.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.ProfileManager

/**
 * Insert one validated node, optionally renamed, into the single-node group
 * (see [AlrinixProfiles.singleNodeGroup]) and return its info.
 */
internal suspend fun AlrinixProfiles.commitNode(values: Map<String, Any?>): Any? {
    val content = values["content"] as? String ?: error("Missing node content")
    val name = (values["name"] as? String)?.trim().orEmpty()
    val imported = AlrinixProfiles.validateAndCanonicalize(AlrinixProfiles.parseOne(content))
    // A name that trims to empty keeps the imported node's own name.
    val chosen = if (name.isEmpty()) imported else AlrinixProfiles.renameNode(imported, name)

    val groupId = AlrinixProfiles.singleNodeGroup()
    val added = ProfileManager.addStoredProfile(chosen.type, chosen.name, chosen.json, groupId)
    AlrinixBridge.scheduleRefresh(true)
    return AlrinixProfiles.nodeInfo(added.id)
}
