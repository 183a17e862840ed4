/*
 * The TUN description the core hands out for an instance (Core.tunSpecJson), as VpnService.openTunJson
 * reads it: plain values straight from json, address lists through prefixes and name lists through
 * strings. A list key may hold a JSON array or one plain string; a missing key reads as an empty
 * list, so an optional list (say excludePackage) needs no check.
 */
package io.nekohasekai.sagernet.bg

import org.json.JSONObject

class TunSpec(val json: JSONObject) {
    /**
     * The CIDR entries under [key], e.g. "172.19.0.1/30" as address 172.19.0.1 with prefix 30. An
     * entry without "/" is one host: prefix 32, or 128 for an IPv6 address. Blank entries are
     * skipped; a prefix that is not a number throws, so a broken spec fails the open.
     */
    fun prefixes(key: String): List<VpnService.TunPrefix> = strings(key).map { entry ->
        val address = entry.substringBefore('/').trim()
        val prefix = if ('/' in entry) {
            entry.substringAfter('/').trim().toInt()
        } else if (':' in address) {
            128
        } else {
            32
        }
        VpnService.TunPrefix(address, prefix)
    }

    /** The non-blank strings under [key], in order. */
    fun strings(key: String): List<String> {
        val array = json.optJSONArray(key)
            ?: return listOfNotNull(json.optString(key).takeIf { it.isNotBlank() })
        return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
    }
}
