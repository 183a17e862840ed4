/*
 * The profile layer's document side, as extensions of AlrinixProfiles: relay hands a raw call to
 * the Dart owner of the profiles document, platform runs a named profile duty, and the node
 * helpers that commitNode, updateNode, save and nodeLink share turn editor text into one checked
 * node (parseOne, validateAndCanonicalize, renameNode), store rows (storedRows, singleNodeGroup)
 * and read a stored node back (nodeInfo, jsonLinkOf). Each failure throws with the reason the UI
 * shows; nothing is written before a node has passed its checks.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.StoredProfile
import io.nekohasekai.sagernet.document.json.parseObjectOrNull
import io.nekohasekai.sagernet.document.json.write

/** Sends [method] with [args] to the profiles document's Dart owner and returns its reply. */
suspend fun AlrinixProfiles.relay(method: String, args: Map<*, *>): Any? =
    DartProfileWriter.callOwner(method, args.entries.associate { it.key.toString() to it.value }, required = true)

/** Runs the profile duty named [op]; an unknown name fails "unknown profile platform duty". */
suspend fun AlrinixProfiles.platform(op: String, payload: Map<*, *>): Any? =
    AlrinixProfileDuty(op, payload.entries.associate { it.key.toString() to it.value })

/**
 * Exactly one node from editor text (a stored document, a link or other importable text);
 * text holding several nodes is refused, as the caller stores one row.
 */
internal fun AlrinixProfiles.parseOne(content: String): AlrinixProfileActions.ImportedNode =
    when (val parsed = AlrinixProfileActions.parseEditorNode(content.trim())) {
        is AlrinixProfileActions.EditorParse.Nodes -> when (parsed.nodes.size) {
            0 -> error("No supported proxy node found")
            1 -> parsed.nodes.single()
            else -> error("Expected one proxy node, found ${parsed.nodes.size}")
        }
        is AlrinixProfileActions.EditorParse.Refused -> error(parsed.reason)
        is AlrinixProfileActions.EditorParse.Unavailable ->
            error("The profile codec is unavailable: ${parsed.message}")
    }

/**
 * The node in the stored format the core reads back: its type must be one the app knows, and
 * its document goes through the "stored" normalizer, whose refusal reason is thrown.
 */
internal fun AlrinixProfiles.validateAndCanonicalize(
    node: AlrinixProfileActions.ImportedNode,
): AlrinixProfileActions.ImportedNode {
    if (node.type.isBlank() || !StoredProfile.isKnownType(node.type)) {
        error("Unsupported proxy type: ${node.type.ifBlank { "none" }}")
    }
    return when (val stored = AlrinixProfileActions.normalizeStoredFormat(node.json, "stored")) {
        is AlrinixProfileActions.StoredNormalize.Supported ->
            AlrinixProfileActions.importedFromJson(stored.json, node.type).copy(type = node.type)
        is AlrinixProfileActions.StoredNormalize.Refused -> error(stored.reason)
        is AlrinixProfileActions.StoredNormalize.Unavailable ->
            error("The profile codec is unavailable: ${stored.message}")
    }
}

/**
 * The node named [name]: the name is the document's "tag", which a stored node's name is read
 * from first, so the row and the core's outbound agree. A document that is not an object keeps
 * its text and carries the name on the row only.
 */
internal fun AlrinixProfiles.renameNode(
    node: AlrinixProfileActions.ImportedNode,
    name: String,
): AlrinixProfileActions.ImportedNode {
    val document = parseObjectOrNull(node.json) ?: return node.copy(name = name)
    document.set(name, "tag")
    return node.copy(name = name, json = write(document))
}

/** Rows for [nodes] as ProfileManager stores them, in the given order. */
internal fun AlrinixProfiles.storedRows(
    nodes: List<AlrinixProfileActions.ImportedNode>,
): ArrayList<ProfileManager.StoredRow> =
    nodes.mapTo(ArrayList()) { ProfileManager.StoredRow(it.type, it.name, it.json) }

/**
 * Id of the shared group single imported nodes go to: the first group flagged single, created
 * under the Default name when there is none.
 */
internal suspend fun AlrinixProfiles.singleNodeGroup(): Long {
    GroupRepo.groups().firstOrNull { it.single }?.let { return it.id }
    val group = ProxyGroup(name = GroupRepo.defaultGroupName())
    group.single = true
    return GroupRepo.add(group).id
}

/**
 * Drops shared single-node groups left without members, after a node was deleted from one;
 * GroupRepo keeps the last group whatever its content.
 */
internal suspend fun AlrinixProfiles.pruneEmptyNodeContainer() {
    GroupRepo.groups().filter { it.single && ProfileManager.members(it.id).isEmpty() }
        .forEach { GroupRepo.delete(it.id) }
}

/** What the editor shows of stored node [id] after a save: its detail map and its group. */
internal fun AlrinixProfiles.nodeInfo(id: Long): Map<String, Any?> {
    val profile = ProfileManager.getProfile(id) ?: error("No proxy with id $id")
    return nodeConfig(id, stripUnsupported = false) + ("groupId" to profile.groupId)
}

/** The node's JSON link as the codec exports it, or null when it cannot export the node. */
internal fun AlrinixProfiles.jsonLinkOf(entity: ProxyEntity): String? =
    (AlrinixProfileActions.exportStored(entity.outboundJson) as? AlrinixProfileActions.StoredExport.Supported)
        ?.node?.jsonLink?.ifBlank { null }
