/*
 * Updates one stored proxy profile from optional new outbound JSON and an optional new display
 * name, then returns that profile's node info. Non-empty content other than "{}" is parsed,
 * canonicalized and optionally normalized first, then replaces the stored type, name and outbound
 * JSON. A name alone renames the stored outbound instead. Every successful path saves through
 * ProfileManager.updateProfile, schedules a bridge refresh and reads the node info back.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.ProfileManager

internal suspend fun AlrinixProfiles.updateNode(
    id: Long,
    content: String?,
    name: String?,
    stripUnsupported: Boolean,
): Map<String, Any?> {
    // A missing id throws before anything is saved or refreshed.
    val profile = ProfileManager.getProfile(id) ?: error("No proxy with id $id")
    val content = content?.trim().orEmpty()
    val name = name?.trim().orEmpty()
    // Content of "{}" counts as empty, so it goes to the name-only branches rather than being
    // parsed.
    if (content.isNotEmpty() && content != "{}") {
        val contentToStore =
            if (stripUnsupported) {
                // If the normalizer returns anything other than Supported, the trimmed content is
                // stored as given.
                when (
                    val stored =
                        AlrinixProfileActions.normalizeStoredFormat(content, "stored-strip")
                ) {
                    is AlrinixProfileActions.StoredNormalize.Supported -> stored.json
                    else -> content
                }
            } else {
                content
            }
        val parsed =
            AlrinixProfiles.validateAndCanonicalize(AlrinixProfiles.parseOne(contentToStore))
        val currentName =
            AlrinixProfileActions.rowDisplayName(parsed.type, parsed.name, parsed.json)
        val replacement =
            if (name.isEmpty() || name == currentName) {
                parsed
            } else {
                AlrinixProfiles.renameNode(parsed, name)
            }
        profile.type = replacement.type
        profile.name = replacement.name
        profile.outboundJson = replacement.json
        ProfileManager.updateProfile(profile)
    } else if (name.isEmpty()) {
        // Nothing changed, yet the profile is still saved and the refresh below still runs.
        ProfileManager.updateProfile(profile)
    } else {
        // Rename only: fall back to a fresh outbound when nothing is stored yet.
        val stored =
            AlrinixProfileActions.normalizeStoredFormat(
                profile.outboundJson.orEmpty().ifBlank {
                    // If newOutbound returns null, an empty string is passed to normalization.
                    AlrinixProfileActions.newOutbound(profile.type) ?: ""
                },
                "stored",
            )
        // Refused and Unavailable throw, leaving the stored profile unchanged.
        when (stored) {
            is AlrinixProfileActions.StoredNormalize.Refused -> error(stored.reason)
            is AlrinixProfileActions.StoredNormalize.Unavailable ->
                error("The profile codec is unavailable: " + stored.message)
            is AlrinixProfileActions.StoredNormalize.Supported -> {
                val normalizedJson = stored.json
                val currentNode = AlrinixProfileActions.importedFromJson(normalizedJson, profile.type)
                val currentName =
                    AlrinixProfileActions.rowDisplayName(
                        currentNode.type,
                        currentNode.name,
                        normalizedJson,
                    )
                // Keeping the current name still saves the profile and triggers the refresh.
                if (name == currentName) {
                    ProfileManager.updateProfile(profile)
                } else {
                    val replacement = AlrinixProfiles.renameNode(currentNode, name)
                    profile.type = replacement.type
                    profile.name = replacement.name
                    profile.outboundJson = replacement.json
                    ProfileManager.updateProfile(profile)
                }
            }
        }
    }
    // This runs on every successful path; any exception thrown above skips it.
    AlrinixBridge.scheduleRefresh(groupOrderChanged = true)
    return AlrinixProfiles.nodeInfo(profile.id)
}
