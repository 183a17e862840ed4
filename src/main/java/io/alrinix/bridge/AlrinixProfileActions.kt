/*
 * Sends profile editing, import, export and normalization work to a native handler and turns each
 * reply into a small sealed result. Each operation builds a JSON data object and passes it to
 * invoke. invoke wraps the object in an envelope with an id and a method name, sends it through
 * transport and returns the reply's data object. invoke throws on a bad reply. Every public caller
 * catches everything except CancellationException and maps the failure to an Unavailable result, a
 * null or false, so only cancellation escapes. Editor parsing first checks the document's shape
 * locally, then asks for native normalization, and falls back to text import. The display helpers
 * map type aliases to labels without any request.
 */
package io.alrinix.bridge

import io.alrinix.core.Core
import io.nekohasekai.sagernet.database.StoredProfile
import io.nekohasekai.sagernet.document.json.JsonArray
import io.nekohasekai.sagernet.document.json.JsonObject
import io.nekohasekai.sagernet.document.json.write
import io.nekohasekai.sagernet.ui.json.engine.JsonFormatter
import io.nekohasekai.sagernet.ui.json.engine.JsonTree
import io.nekohasekai.sagernet.ui.json.engine.JsonValue
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import io.nekohasekai.sagernet.document.json.parseObjectOrNull
import io.nekohasekai.sagernet.ktx.Logs

object AlrinixProfileActions {
    /** Carries one serialized request across the native boundary and returns the raw reply. */
    @Volatile
    var transport: (String) -> String = { request -> Core.runAction(request) }

    /**
     * Incremented once per request, so every id of the form "kotlin:profile:N" is distinct for the
     * life of the process; the first id ends in 1.
     */
    private val sequence = AtomicLong()

    /** Parses editor text as a single stored node, falling back to a text import. */
    fun parseEditorNode(json: String): EditorParse = try {
        // Non-null only when the text parses as an object that has a "type" key and neither
        // "outbounds" nor "endpoints". The type's value may still be blank.
        val bare = bareStoredDocument(json)
        val bareType = bare?.string("type").orEmpty()
        // A blank or known type goes through native normalization into the "stored" format.
        if (bare != null && (bareType.isBlank() || StoredProfile.isKnownType(bareType))) {
            when (val normalized = normalizeStoredFormat(json, "stored")) {
                is StoredNormalize.Supported -> {
                    // The normalizer's reply must itself parse as an object, otherwise the node is
                    // refused here rather than imported.
                    val document = parseObjectOrNull(normalized.json)
                        ?: return EditorParse.Refused("the Go normalizer answered a non-object document")
                    // If the normalized document names no type, the type from the original text is
                    // kept.
                    val type = document.string("type").ifBlank { bare.string("type") }
                    EditorParse.Nodes(
                        listOf(
                            ImportedNode(
                                type = type,
                                name = storedName(document, type),
                                json = normalized.json,
                            ),
                        ),
                    )
                }
                is StoredNormalize.Refused -> if (bareType.isBlank()) {
                    // A refused document with no type may still be a link or other importable
                    // text, so it is retried as a text import. A document that names a type
                    // surfaces the refusal reason instead.
                    refusableImport(json)
                } else {
                    EditorParse.Refused(normalized.reason)
                }
                is StoredNormalize.Unavailable -> EditorParse.Unavailable(normalized.message)
            }
        } else if (bare != null && bareType.isNotBlank()) {
            // An unknown but non-blank type skips normalization and keeps the parsed object,
            // re-serialized by write.
            EditorParse.Nodes(listOf(ImportedNode(bareType, storedName(bare, bareType), write(bare))))
        } else {
            // Reached for non-objects, objects without a "type" key, and full configurations that
            // carry outbounds or endpoints.
            refusableImport(json)
        }
    } catch (err: Throwable) {
        // Cancellation propagates; any other failure becomes Unavailable with the exception
        // message or, failing that, the class name.
        rethrowCancellation(err)
        EditorParse.Unavailable(err.message ?: err.javaClass.simpleName)
    }

    /**
     * Editor text that is no single stored document, imported as text (links, subscriptions,
     * whole configurations): the importer's nodes, or its refusal.
     */
    private fun refusableImport(json: String): EditorParse = when (val imported = importText(json)) {
        is ImportOutcome.Supported -> EditorParse.Nodes(imported.nodes)
        is ImportOutcome.Refused -> EditorParse.Refused(imported.reason)
        is ImportOutcome.Unavailable -> EditorParse.Unavailable(imported.message)
    }

    /** Empty documents stay empty; text that is not an object is returned unchanged. */
    fun prettyStored(json: String): String {
        // Non-object text is returned unchanged, and an object with no keys gives an empty string.
        val document = parseObjectOrNull(json) ?: return json
        if (document.map.isEmpty()) return ""
        val compact = write(document)
        // The compact serialization is reparsed into a value tree for the formatter. If that tree
        // comes back null, the compact text is returned instead of pretty text.
        val root: JsonValue? = JsonTree.Parser(compact).parse()
        val pretty = root?.let {
            // Presized a little past the compact length, since formatting only adds whitespace.
            val builder = StringBuilder(compact.length + 64)
            JsonFormatter.write(compact, it, 0, builder)
            builder.toString()
        }
        return pretty ?: compact
    }

    /** Returns a default outbound document of the given type, or null when none is available. */
    fun newOutbound(type: String): String? {
        // Types with surrounding whitespace are rejected without a request; for example " vless"
        // returns null.
        if (type != type.trim()) return null
        return try {
            val request = JsonObject().apply { set(type, "type") }
            val json = invoke(request, "profileNewOutbound").string("json")
            // A blank reply, or one that does not parse as an object, yields null, as does any
            // failure other than cancellation.
            json.ifBlank { null }?.takeIf { parseObjectOrNull(it) != null }
        } catch (err: Throwable) {
            rethrowCancellation(err)
            null
        }
    }

    /** Converts a stored document into the requested format on the Go side. */
    fun normalizeStoredFormat(json: String, format: String): StoredNormalize = try {
        val request = JsonObject().apply {
            set(json, "json")
            set(format, "format")
        }
        val result = invoke(request, "profileNormalize")
        // Only an explicit supported=false refuses. A reply that omits the key is judged solely by
        // whether it carries a non-blank json.
        if (result.map.containsKey("supported") && !result.bool("supported")) {
            StoredNormalize.Refused(result.string("reason").ifBlank { "the stored document is not supported by Go" })
        } else {
            result.string("json").takeIf { it.isNotBlank() }?.let(StoredNormalize::Supported)
                ?: StoredNormalize.Refused("the Go normalizer answered no document")
        }
    } catch (err: Throwable) {
        rethrowCancellation(err)
        StoredNormalize.Unavailable(err.message ?: err.javaClass.simpleName)
    }

    /**
     * Sends the text with partial set to true. The result is refused both when supported is false
     * and when no node objects survive parsing, and the same default reason is used in both cases.
     */
    fun importText(text: String): ImportOutcome = try {
        val request = JsonObject().apply {
            set(text, "text")
            set(true, "partial")
        }
        val result = invoke(request, "profileImport")
        if (!result.bool("supported")) {
            ImportOutcome.Refused(result.string("reason").ifBlank { "No supported proxy node found" })
        } else {
            val nodes = importedNodes(result.map["nodes"] as? JsonArray)
            if (nodes.isEmpty()) {
                ImportOutcome.Refused(result.string("reason").ifBlank { "No supported proxy node found" })
            } else {
                ImportOutcome.Supported(
                    nodes = nodes,
                    skipped = result.int("skipped"),
                    messages = ((result.map["messages"] as? JsonArray)?.list.orEmpty()).mapNotNull { it as? String },
                )
            }
        }
    } catch (err: Throwable) {
        rethrowCancellation(err)
        ImportOutcome.Unavailable(err.message ?: err.javaClass.simpleName)
    }

    /**
     * Keeps the document as given; the type falls back to [fallbackType] only when the
     * document itself names none.
     */
    internal fun importedFromJson(json: String, fallbackType: String): ImportedNode {
        // The json is kept verbatim even when it does not parse; then the name is empty and the
        // type is fallbackType. For example, "[]" with fallback "vless" gives type "vless", name
        // "" and json "[]".
        val document = parseObjectOrNull(json)
        val type = document?.string("type").orEmpty().ifBlank { fallbackType }
        return ImportedNode(type = type, name = document?.let { storedName(it, type) }.orEmpty(), json = json)
    }

    private fun importedNodes(array: JsonArray?): List<ImportedNode> {
        val values = array?.list ?: return emptyList()
        // Entries that are not objects are dropped, so a reply whose array holds only strings
        // gives an empty list.
        return values.mapNotNull { raw ->
            (raw as? JsonObject)?.let {
                ImportedNode(type = it.string("type"), name = it.string("name"), json = it.string("json"))
            }
        }
    }

    fun exportStored(json: String): StoredExport = try {
        val request = JsonObject().apply { set(json, "json") }
        val result = invoke(request, "profileExport")
        // Neither Refused nor Unavailable carries a reason, so callers can only tell the two apart
        // by class.
        if (!result.bool("supported")) {
            StoredExport.Refused()
        } else {
            StoredExport.Supported(
                ExportedNode(
                    type = result.string("type"),
                    name = result.string("name"),
                    displayType = result.string("displayType"),
                    json = result.string("json"),
                    link = result.string("link"),
                    jsonLink = result.string("jsonLink"),
                ),
            )
        }
    } catch (err: Throwable) {
        rethrowCancellation(err)
        StoredExport.Unavailable()
    }

    /**
     * The fallbacks run in order: name, then address, then label, then the raw type. For example,
     * an empty name, type "vmess" and no address give "VMess", while type "foo" with no address
     * gives "foo".
     */
    fun rowDisplayName(type: String, name: String, json: String): String =
        name.ifEmpty { displayAddress(type, json) }.ifEmpty { displayType(type).ifBlank { type } }

    /**
     * Asks the Go side to merge the stored node [documents] into one core document. Only an
     * explicit supported=false, or a reply without a json document, refuses.
     */
    fun mergeProfiles(documents: List<String>): MergeOutcome = try {
        val request = JsonObject().apply {
            set(JsonArray().apply { documents.forEach(::add) }, "profiles")
        }
        val result = invoke(request, "profileMerge")
        if (result.map.containsKey("supported") && !result.bool("supported")) {
            MergeOutcome.Refused(result.string("reason").ifBlank { "the profiles cannot be merged" })
        } else {
            val json = result.string("json").ifBlank { null }
            if (json == null) {
                MergeOutcome.Refused("the Go merger answered no document")
            } else {
                val warnings = ((result.map["warnings"] as? JsonArray)?.list.orEmpty()).mapNotNullTo(ArrayList()) { it as? String }
                MergeOutcome.Supported(MergedProfiles(json, warnings, result.int("outbounds"), result.int("rules")))
            }
        }
    } catch (err: Throwable) {
        rethrowCancellation(err)
        MergeOutcome.Unavailable(err.message ?: err.javaClass.simpleName)
    }

    fun autoSelectorAction(memberId: Long, action: String): Boolean = try {
        invoke(JsonObject().apply {
            set(action, "action")
            set(memberId, "memberId")
        }, "autoSelectorAction").bool("ok")
    } catch (err: Throwable) {
        rethrowCancellation(err)
        false
    }

    fun displayAddress(canonicalType: String, json: String): String {
        // A blank canonicalType is replaced by the document's own type. If that is also missing,
        // the result is empty without calling StoredProfile.
        val type = canonicalType.ifBlank { parseObjectOrNull(json)?.string("type").orEmpty() }
        return if (type.isBlank()) "" else StoredProfile.displayAddress(type, json)
    }

    /**
     * Aliases are resolved first, so "hysteria2" shows as "Hysteria". Unlisted types give "",
     * which rowDisplayName replaces with the raw type.
     */
    fun displayType(canonicalType: String): String =
        when (canonicalType(canonicalType)) {
            "vless" -> "VLESS"
            "vmess" -> "VMess"
            "trojan" -> "Trojan"
            "shadowsocks" -> "Shadowsocks"
            "mieru" -> "Mieru"
            "socks" -> "Socks"
            "http" -> "HTTP"
            "tuic" -> "TUIC"
            "hysteria" -> "Hysteria"
            "ssh" -> "SSH"
            "wireguard" -> "WireGuard"
            "openvpn" -> "OpenVPN"
            "juicity" -> "Juicity"
            "masque" -> "MASQUE"
            "openconnect" -> "OpenConnect"
            "snell" -> "Snell"
            "shadowtls" -> "ShadowTLS"
            "anytls" -> "AnyTLS"
            "trusttunnel" -> "TrustTunnel"
            "naive" -> "Naive"
            "chain" -> "Chain Proxy"
            "autoselector" -> "Auto Selector"
            "direct" -> "Direct"
            else -> ""
        }

    fun canonicalType(type: String): String =
        when (type) {
            "hysteria2" -> "hysteria"
            "openvpn-client" -> "openvpn"
            else -> type
        }

    /**
     * A non-empty tag always wins. Otherwise only chain, autoselector and custom documents use
     * their "name" field; every other type yields "", so row labels fall back to the address.
     */
    private fun storedName(document: JsonObject, canonicalType: String): String {
        val tag = document.string("tag")
        if (tag.isNotEmpty()) return tag
        return when (canonicalType(canonicalType.ifBlank { document.string("type") })) {
            "chain", "autoselector", "custom" -> document.string("name")
            else -> ""
        }
    }

    /**
     * Sends one request through [transport] and returns its data object; a missing reply,
     * a non-zero code or a missing data object throws.
     */
    internal fun invoke(data: JsonObject, method: String): JsonObject {
        // The envelope holds a fresh id, the method name and the caller's data object, serialized
        // as one string for transport.
        val reply = transport(write(JsonObject().apply {
            set("kotlin:profile:${sequence.incrementAndGet()}", "id")
            set(method, "method")
            set(data, "data")
        }))
        val parsed = parseObjectOrNull(reply)
            ?: error("$method answered no action result")
        val code = parsed.integer("code")
        // On a non-zero code, the reply's "data" read as a string becomes the error message. If it
        // is blank, a generic message with the method and code is used, such as "profileImport
        // failed with code 3".
        if (code != 0L) error(parsed.string("data").ifBlank { "$method failed with code $code" })
        // A zero code whose data is not an object still throws, so callers never receive a partial
        // result.
        return parsed.map["data"] as? JsonObject ?: error("$method answered no data")
    }

    internal fun bareStoredDocument(json: String): JsonObject? {
        val document = parseObjectOrNull(json) ?: return null
        return document.takeIf {
            // Objects with outbounds or endpoints are treated as whole configurations rather than
            // single stored documents, even when they also carry a type.
            it.map.containsKey("type") && !it.map.containsKey("outbounds") && !it.map.containsKey("endpoints")
        }
    }

    /**
     * Lets cancellation keep propagating while the surrounding catch blocks absorb every other
     * Throwable.
     */
    private inline fun rethrowCancellation(err: Throwable) {
        if (err is CancellationException) throw err
    }

    data class Issue(val field: String, val message: String, val severity: String)

    data class ImportedNode(val type: String, val name: String, val json: String)

    /** Result of validating a stored document. */
    sealed class StoredValidation {
        data class Supported(
            val ok: Boolean,
            val issues: List<Issue>,
            val normalized: String,
        ) : StoredValidation()
        data class Refused(val reason: String) : StoredValidation()
        data class Unavailable(val message: String) : StoredValidation()
    }

    data class MergedProfiles(
        val json: String,
        val warnings: ArrayList<String>,
        val outbounds: Int,
        val rules: Int,
    )

    sealed class MergeOutcome {
        data class Supported(val merge: MergedProfiles) : MergeOutcome()
        data class Refused(val reason: String) : MergeOutcome()
        data class Unavailable(val message: String) : MergeOutcome()
    }

    sealed class StoredNormalize {
        data class Supported(val json: String) : StoredNormalize()
        data class Refused(val reason: String) : StoredNormalize()
        data class Unavailable(val message: String) : StoredNormalize()
    }

    sealed class EditorParse {
        data class Nodes(val nodes: List<ImportedNode>) : EditorParse()
        data class Refused(val reason: String) : EditorParse()
        data class Unavailable(val message: String) : EditorParse()
    }

    sealed class ImportOutcome {
        data class Supported(
            val nodes: List<ImportedNode>,
            val skipped: Int,
            val messages: List<String>,
        ) : ImportOutcome()
        data class Refused(val reason: String) : ImportOutcome()
        data class Unavailable(val message: String) : ImportOutcome()
    }

    data class ExportedNode(
        val type: String,
        val name: String,
        val displayType: String,
        val json: String,
        val link: String,
        val jsonLink: String,
    )

    sealed class StoredExport {
        data class Supported(val node: ExportedNode) : StoredExport()
        /**
         * These are plain classes rather than data classes, so two instances compare equal only
         * when they are the same object.
         */
        class Refused : StoredExport()
        class Unavailable : StoredExport()
    }
}
