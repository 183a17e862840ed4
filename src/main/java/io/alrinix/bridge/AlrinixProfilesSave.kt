/*
 * Saves a group from the editor's values map. Edits update an existing group. New subscriptions
 * are handed to the UI engine through SubscriptionRouter, which replies with the new group id.
 * Pasted node text is parsed into nodes, stored either in the shared single-node group or in a new
 * group. Every successful path ends in refreshedReply, which returns the id and a warning string.
 * applyStored makes the target group current and selects the node when exactly one was stored.
 * urlValidationError checks a new subscription URL's scheme, port and host, using hostPortOf to
 * read the raw port text; validationText reads its messages from the app's resources.
 */
package io.alrinix.bridge

import androidx.annotation.StringRes
import com.throneflclash.R
import io.alrinix.flutter.ParsedCall
import io.alrinix.flutter.SubscriptionRouter
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SubUserInfo
import io.nekohasekai.sagernet.group.GroupRevisions
import io.nekohasekai.sagernet.document.link.parse
import io.nekohasekai.sagernet.group.SubscriptionFetch
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.settings.SettingChecks
import io.nekohasekai.sagernet.validation.Validation
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Create or edit a group from the editor.
 *
 * id > 0 => edit the existing group. id <= 0 => create a subscription group
 * (name + url), or import the editor's nodes; a single node goes to the shared
 * single-node group.
 */
@Suppress("LongMethod", "ReturnCount")
suspend fun AlrinixProfiles.save(values: Map<String, Any?>): Map<String, Any> {
    // A missing or non-numeric id becomes 0, which selects the create path.
    val id = (values["id"] as? Number)?.toLong() ?: 0L
    val editing = id > 0L
    val existing = if (editing) GroupRepo.get(id) else null
    val group = existing ?: ProxyGroup()
    val previousUrl = group.url.trim()
    (values["name"] as? String)?.let { group.name = it.trim() }
    (values["url"] as? String)?.let { group.url = it.trim() }
    val urlChanged = previousUrl != group.url.trim()
    // Local pre-save gate; it also runs for edits that change the URL.
    if (group.isSubscription() && (!editing || urlChanged)) {
        // Each check throws its reason through error(), so nothing has been saved when it fails.
        ParsedCall.unsupportedSchemeReason(group.url)
            ?.let { error(it) }
        SubscriptionFetch.contentAccessRejection(group.url ?: "")?.let { error(it) }
    }
    if (editing && group.isSubscription() && group.name.isBlank()) {
        group.name = runCatching { URI(group.url.trim()).host }.getOrNull()
            ?.trim()
            ?.removePrefix("www.")
            ?.takeIf { it.isNotEmpty() } ?: "Subscription"
    }
    (values["autoUpdate"] as? Boolean)?.let { group.skipAutoUpdate = !it }
    (values["interval"] as? Number)?.toInt()?.let {
        // Clamps the interval: 0 or -5 becomes 0, 10 becomes 30 and 60 stays 60.
        group.subOptions.updateInterval = if (it <= 0) 0 else maxOf(it, 30)
    }
    // This branch always returns, and nothing is stored locally here; the group built above only
    // supplies the arguments sent to the UI engine.
    if (!editing && group.isSubscription()) {
        urlValidationError(group.url).takeIf { it.isNotEmpty() }?.let { error(it) }
        // New subscriptions are created by the UI engine; its reply carries the new group id.
        val args = mapOf<String, Any?>(
            "name" to group.name,
            "url" to group.url.trim(),
            "subOptionsJson" to group.subOptions.toJsonString(),
            "autoUpdate" to !group.skipAutoUpdate,
            "foreground" to true,
        )
        // Fails at once when no UI engine is attached, rather than waiting.
        val reply =
            SubscriptionRouter.uiChannel
                ?: error("subscription.create needs the UI engine, which is not attached")
        Logs.i("subscription: subscription.create routed to the UI engine queue")
        // Suspends until the UI engine answers the create call.
        val created = SubscriptionRouter.awaitUi(
            reply,
            "subscription.create",
            args,
            awaitReply = true,
        )
        // The reply must be a map holding a numeric gid, otherwise the save fails.
        val gid = (created as? Map<*, *>)?.get("gid") as? Number
            ?: error("subscription.create did not return a group id")
        return refreshedReply(gid.toLong(), warning = "")
    }
    // Content is parsed only when creating a non-subscription group; edits and subscriptions
    // import nothing.
    val imported = when {
        id > 0L -> emptyList<AlrinixProfileActions.ImportedNode>() // editing keeps existing nodes
        group.isSubscription() -> emptyList()
        else -> {
            val text = (values["content"] as? String)?.trim().orEmpty()
            // An empty editor or a bare "{}" imports nothing, so the group is saved without nodes.
            if (text.isEmpty() || text == "{}") {
                emptyList()
            } else {
                when (val parsed = AlrinixProfileActions.parseEditorNode(text)) {
                    is AlrinixProfileActions.EditorParse.Nodes -> {
                        // A parse that succeeds but yields zero nodes is still an error.
                        parsed.nodes.ifEmpty { error("No supported proxy node found") }
                    }
                    is AlrinixProfileActions.EditorParse.Refused -> {
                        error(parsed.reason)
                    }
                    is AlrinixProfileActions.EditorParse.Unavailable -> {
                        error("The profile codec is unavailable: ${parsed.message}")
                    }
                }
            }
        }
    }
    // A single new node never creates its own group; it goes into the shared single-node group,
    // and the group built above is discarded.
    if (!editing && !group.isSubscription() && imported.size == 1) {
        val groupId = AlrinixProfiles.singleNodeGroup()
        val importedNode = imported.single()
        val name = (values["name"] as? String)?.trim().orEmpty()
        // Blank name keeps the node's display name; a typed name overrides it.
        val node =
            if (name.isNotEmpty() &&
                name != AlrinixProfileActions.rowDisplayName(
                    importedNode.type,
                    importedNode.name,
                    importedNode.json,
                )
            ) {
                AlrinixProfiles.renameNode(importedNode, name)
            } else {
                importedNode
            }
        val stored =
            ProfileManager.addStoredProfileBatch(
                AlrinixProfiles.storedRows(listOf(node)),
                groupId,
            )
        applyStored(stored, groupId)
        return refreshedReply(groupId, warning = "")
    }
    if (group.name.isNullOrBlank() && imported.size == 1) {
        val node = imported.single()
        group.name =
            AlrinixProfileActions.rowDisplayName(node.type, node.name, node.json)
    }
    val groupId =
        if (group.id > 0L) {
            // Only a subscription whose URL changed has its info, metadata and last-update time
            // cleared, before the save.
            if (group.isSubscription() && urlChanged) {
                // Only an actual URL change clears the previous subscription metadata.
                group.info = ""
                group.subMetadata = SubUserInfo()
                group.subLastUpdate = 0L
            }
            // GroupRevisions.edit is called for the group before GroupRepo.save.
            GroupRevisions.edit(group.id)
            GroupRepo.save(group)
            group.id
        } else {
            // A new group takes the id GroupRepo.add returns, and imported nodes are stored under
            // that id.
            GroupRepo.add(group).id
        }
    if (imported.isNotEmpty()) {
        val stored =
            ProfileManager.addStoredProfileBatch(
                AlrinixProfiles.storedRows(imported),
                groupId,
            )
        applyStored(stored, groupId)
    }
    // A changed subscription URL triggers a refresh; a failed dispatch only yields a warning.
    val warning =
        if (group.isSubscription() && urlChanged) {
            // A failed refresh dispatch is caught, so the saved group stays saved and the failure
            // becomes the returned warning.
            runCatching {
                SubscriptionRouter.dispatchSuspend(
                    "subscription.refresh",
                    mapOf("gid" to groupId, "showDiff" to false),
                )
            }.onFailure {
                Logs.w("subscription: URL edit saved but refresh dispatch failed: ${it.message}")
            }.fold(
                onSuccess = { "" },
                onFailure = {
                    "Saved, but the new URL could not be refreshed yet: ${it.message ?: it}"
                },
            )
        } else {
            ""
        }
    return refreshedReply(groupId, warning)
}

/**
 * Schedules a remote refresh before returning the map of id and warning that every successful save
 * path returns.
 */
private fun refreshedReply(id: Long, warning: String): Map<String, Any> {
    AlrinixBridge.scheduleRefresh(remote = true)
    return mapOf("id" to id, "warning" to warning)
}

/**
 * Always makes the group current. It selects a node only when exactly one entity was stored and
 * applySelection returns an epoch. The select call is launched on AlrinixCommands.scope, so the
 * save does not wait for it.
 */
private fun applyStored(stored: List<ProxyEntity>, groupId: Long) {
    GroupRepo.setCurrent(groupId)
    stored.singleOrNull()?.let { entity ->
        AlrinixCommands.applySelection(entity.id, autoReconnect = true)?.let { epoch ->
            AlrinixCommands.scope.launch { AlrinixCommands.select(entity.id, epoch) }
        }
    }
}

/**
 * The editor URL's validation error, or "" when valid. `content://` URLs are not
 * checked here. The port is re-checked from the raw authority via [hostPortOf].
 */
private fun urlValidationError(url: String): String {
    val v = url.trim()
    if (url.startsWith("content://", ignoreCase = true)) {
        return ""
    }
    if (v.isEmpty()) {
        return validationText(R.string.validation_required)
    }
    if (v.any { it.isWhitespace() }) {
        return validationText(R.string.validation_no_spaces)
    }

    val link = parse(v)

    // Only the allowed schemes pass; the error lists them.
    val scheme = link.scheme
    // An empty SettingChecks.HTTP lets every scheme pass; otherwise the scheme must equal an entry
    // exactly.
    if (SettingChecks.HTTP.isNotEmpty() && SettingChecks.HTTP.none { it == scheme }) {
        val expected = SettingChecks.HTTP.map { "${it.lowercase(Locale.ROOT)}://" }
        return validationText(
            R.string.validation_url_scheme,
            if (expected.size == 1) {
                expected[0]
            } else {
                validationText(
                    R.string.validation_list_or,
                    expected.dropLast(1)
                        .joinToString(", "),
                    expected.last(),
                )
            },
        )
    }

    // A given port must be plain digits within 1..65535.
    val hostPort = hostPortOf(v)
    // Rejects ":0", ":65536" and ":+80"; a digit run too long for a Long fails toLongOrNull and is
    // rejected as well.
    if (hostPort.isNotEmpty() && (hostPort.any { it !in '0'..'9' } || hostPort.toLongOrNull().let { it == null || it < 1 || it > 65535L })) {
        return validationText(R.string.validation_port)
    }

    // An unparseable port or host, or a missing scheme or host, is a generic URL error.
    if (link.invalidPort || link.invalidHost || scheme.isEmpty() || link.host.isEmpty()) {
        return validationText(R.string.validation_url)
    }
    return ""
}

/** The editor's validation text [id], formatted with [args] (the scheme list, the "or" pair). */
private fun validationText(@StringRes id: Int, vararg args: Any): String = app.getString(id, *args)

/**
 * The port text of [v]'s authority (after any userinfo, bracketed IPv6 aware), or
 * "" when there is no port or the scheme part is not well-formed.
 */
private fun hostPortOf(v: String): String {
    // The scheme must start with an ASCII letter and contain only ASCII alphanumerics, '+', '-' or
    // '.'; anything else yields "" and skips the port check.
    val schemeEnd = v.indexOf("://")
    if (schemeEnd <= 0 || !Validation.asciiAlnum(v[0]) || v[0] in '0'..'9' || v.substring(0, schemeEnd).any { !Validation.asciiAlnum(it) && it != '+' && it != '-' && it != '.' }) {
        return ""
    }
    val authStart = schemeEnd + 3
    var authEnd = authStart
    // The authority ends at the first '/', '?' or '#', or at the end of the string.
    while (authEnd < v.length && v[authEnd] != '/' && v[authEnd] != '?' && v[authEnd] != '#') {
        authEnd++
    }
    val authority = v.substring(authStart, authEnd)
    val hostPort = authority.substring(authority.lastIndexOf('@') + 1)
    if (hostPort.startsWith('[')) {
        val close = hostPort.indexOf(']')
        // A bracketed IPv6 host yields the text after "]:", so "[::1]:443" gives "443" and "[::1]"
        // gives "".
        return if (close >= 0 && close + 1 < hostPort.length && hostPort[close + 1] == ':') {
            hostPort.substring(close + 2)
        } else {
            ""
        }
    }
    // "h:" yields an empty port, which the caller does not check.
    val colon = hostPort.lastIndexOf(':')
    return if (colon >= 0) hostPort.substring(colon + 1) else ""
}
