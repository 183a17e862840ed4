/*
 * Three read-only entry points: a share-URI decode, an import preview that turns pasted text into
 * displayable node maps or fails with the parser's reason, and a reader for a named file directly
 * inside the crash store.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.StoredProfile
import io.nekohasekai.sagernet.utils.CrashStore

/**
 * Decode a share URI.
 */
internal fun AlrinixProfiles.decodeIntent(uri: String): Any? = AlrinixProfiles.decode(uri)

/**
 * Classify pasted text through the import parser and render each node as its
 * name, type label and pretty JSON, without writing anything.
 */
internal fun AlrinixProfiles.decode(uri: String): Map<String, Any?> =
    when (val parsed = AlrinixProfileActions.importText(uri)) {
        is AlrinixProfileActions.ImportOutcome.Supported -> {
            // A supported result with no nodes is still an error, so callers never get an empty
            // preview.
            if (parsed.nodes.isEmpty()) error("No supported proxy node found")
            // The shown name falls back from the node name to its address when the name is empty,
            // then to the type label and finally the raw type whenever the previous value is
            // blank.
            val nodes = parsed.nodes.map { node ->
                mapOf(
                    "name" to node.name
                        .ifEmpty { AlrinixProfileActions.displayAddress(node.type, node.json) }
                        .ifBlank { AlrinixProfileActions.displayType(node.type) }
                        .ifBlank { node.type },
                    "type" to StoredProfile.label(node.type, node.json).ifEmpty { node.type },
                    "json" to AlrinixProfileActions.prettyStored(node.json),
                )
            }
            mapOf(
                "nodes" to nodes,
                "skipped" to parsed.skipped,
                "messages" to parsed.messages,
            )
        }
        is AlrinixProfileActions.ImportOutcome.Refused -> error(parsed.reason)
        is AlrinixProfileActions.ImportOutcome.Unavailable ->
            error("The profile codec is unavailable: ${parsed.message}")
    }

/**
 * Read one crash record by exact file name. The name is validated as a plain
 * file name (no separator, no traversal) and the resolved path must stay inside
 * the crash directory.
 */
internal fun readCrashRecord(uri: String): Map<String, Any?> {
    val name = uri
    val root = CrashStore.storage()
    // Rejects both separators and any "..", and requires File(name).name to equal the name, so a
    // value with path components never reaches File(root, name).
    val simpleName = name.isNotBlank() && !name.contains('/') && !name.contains('\\') &&
        !name.contains("..") && java.io.File(name).name == name
    if (!simpleName) throw SecurityException("the crash record name is not a plain file name")
    val file = java.io.File(root, name)
    val inside = runCatching {
        // The appended separator stops a sibling directory whose path merely begins with the
        // root's path from passing.
        file.canonicalFile.path.startsWith(root.canonicalFile.path + java.io.File.separator)
    }.getOrDefault(false)
    // Fail closed: a path that cannot be proven to stay inside the crash
    // directory is refused.
    if (!inside) throw SecurityException("the crash record is outside the crash directory")
    return mapOf("name" to name, "content" to file.readText())
}
