/*
 * Builds the detail map for one stored proxy: its JSON normalized to canonical form when possible,
 * a display name, and flags for endpoint protocols and for whether the stripping pass was used.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.StoredProfile
import io.nekohasekai.sagernet.document.json.JsonObject
import io.nekohasekai.sagernet.document.json.parseObject

/**
 * Canonical stored JSON for one proxy. A stored row that cannot be normalized
 * is shown as stored, unless [stripUnsupported] asks for the stripping pass.
 */
internal fun AlrinixProfiles.nodeConfig(id: Long, stripUnsupported: Boolean): Map<String, Any?> {
    val profile = ProfileManager.getProfile(id) ?: error("No proxy with id $id")
    // A blank stored row is replaced by a fresh outbound template for its type, or an empty string
    // when there is none.
    val raw = profile.outboundJson.ifBlank { AlrinixProfileActions.newOutbound(profile.type).orEmpty() }
    val stored = AlrinixProfileActions.normalizeStoredFormat(raw, "stored")
    val normalized = (stored as? AlrinixProfileActions.StoredNormalize.Supported)?.json ?: if (stripUnsupported) {
        // Retry with the stripping normalizer only when explicitly asked.
        (AlrinixProfileActions.normalizeStoredFormat(raw, "stored-strip")
            as? AlrinixProfileActions.StoredNormalize.Supported)?.json
    } else {
        null
    }
    // Falls back to the raw text, so the caller always gets a document even when both passes fail.
    val json = normalized ?: raw
    // The name comes from the normalized document when there is one.
    val name = if (normalized == null) profile.displayName() else run {
        val derived = AlrinixProfileActions.importedFromJson(normalized, profile.type)
        AlrinixProfileActions.rowDisplayName(derived.type, derived.name, normalized)
    }
    return mapOf(
        "id" to profile.id,
        "name" to name,
        "json" to AlrinixProfileActions.prettyStored(json),
        // Endpoint protocols, including custom outbounds that wrap one.
        "endpoint" to when (StoredProfile.canonicalType(profile.type)) {
            "custom" -> {
                // Reads the original stored JSON, not the normalized copy; a custom row counts as
                // an endpoint only when its subtype is "outbound" and its config's type is
                // wireguard, tailscale or masque.
                val document: JsonObject? = StoredProfile.document(profile.outboundJson)
                document != null && document.string("subtype").trim() == "outbound" &&
                    setOf("wireguard", "tailscale", "masque")
                        .contains(parseObject(document.string("config")).string("type"))
            }
            "openvpn", "masque", "wireguard", "openconnect" -> true
            else -> false
        },
        // True only when the stripping pass produced the shown document.
        "stripped" to (normalized != null && stored !is AlrinixProfileActions.StoredNormalize.Supported),
    )
}
