package io.nekohasekai.sagernet.group

import java.net.InetAddress
import java.net.URI
import kotlin.text.Regex

internal object SubscriptionTransportPolicy {

    // Cleartext HTTP is allowed only for loopback / private / link-local hosts
    // and never with credentials; anything routable must use HTTPS. Returns a
    // rejection message, or null when the transport is allowed.
    fun cleartextRejection(address: String, headers: List<Pair<String, String>>): String? {
        if (address.startsWith("https://", ignoreCase = true) ||
            address.startsWith("content://", ignoreCase = true)
        ) return null
        // Only the authority part, before the first '/', '?' or '#', is searched for '@', so an
        // '@' in a path or query does not count.
        val hasUserInfo = address.indexOf("://").let { scheme ->
            scheme >= 0 && address.substring(scheme + 3)
                .takeWhile { it != '/' && it != '?' && it != '#' }.contains('@')
        }
        if (hasUserInfo ||
            headers.any { it.first.lowercase() in CREDENTIAL_HEADERS }
        ) return "Credentials cannot be sent over a cleartext connection"
        // A malformed address makes URI throw, which yields a null host and the same rejection.
        val host = runCatching { URI(address).host }.getOrNull()
        if (host.isNullOrEmpty()) return "Cleartext HTTP is only allowed for loopback or private network hosts"
        if (!isLocalAddress(host)) return "Cleartext HTTP is only allowed for loopback or private network hosts"
        return null
    }

    // Header names that must never travel on a non-HTTPS request.
    val CREDENTIAL_HEADERS = setOf(
        "authorization",
        "proxy-authorization",
        "cookie",
        "set-cookie",
        "x-api-key",
    )

    fun sanitizedHeaders(address: String, headers: List<Pair<String, String>>): List<Pair<String, String>> {
        if (address.startsWith("https://", ignoreCase = true) ||
            address.startsWith("content://", ignoreCase = true)
        ) return headers
        // Header names are compared lowercased, so 'Cookie' and 'COOKIE' are both removed.
        return headers.filter {
            it.first.lowercase() !in CREDENTIAL_HEADERS &&
                it.first.lowercase() !in DEVICE_HEADERS
        }
    }

    // Identifying device headers must never travel in cleartext either —
    // same barrier as credential headers.
    val DEVICE_HEADERS = setOf(
        "x-hwid",
        "x-device-os",
        "x-ver-os",
        "x-device-model",
    )

    val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")
    /**
     * Limits IPv6 candidates to hex digits, colons and dots, so only literal-looking text reaches
     * InetAddress.getByName.
     */
    val IPV6 = Regex("^[0-9a-f:.]+$")

    private fun isLocalAddress(host: String): Boolean {
        // URI hosts keep brackets around IPv6 literals, as in [::1], and these are stripped before
        // classification.
        val h = host.trim().trim('[', ']').lowercase()
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".localhost")) return true
        if (':' !in h) return isLocalIpv4(h)
        // IPv6: parse the bytes rather than match text forms, so compressed
        // and IPv4-mapped spellings (::ffff:10.0.0.1, 0::1) cannot
        // slip past as public.
        if (!IPV6.matches(h)) return false
        val address = runCatching { InetAddress.getByName(h) }.getOrNull() ?: return false
        val bytes = address.address
        // A four-byte result, which Java returns for IPv4-mapped literals, is judged as IPv4.
        if (bytes.size == 4) {
            return isLocalIpv4(bytes.joinToString(".") { (it.toInt() and 0xFF).toString() })
        }
        if (bytes.size != 16) return false
        if (bytes.all { it.toInt() == 0 }) return false // :: unspecified
        val loopback = address.isLoopbackAddress  // ::1
        val uniqueLocal = (bytes[0].toInt() and 0xFE) == 0xFC   // fc00::/7
        val linkLocal = (bytes[0].toInt() and 0xFF) == 0xFE && (bytes[1].toInt() and 0xC0) == 0x80 // fe80::/10
        if (loopback || uniqueLocal || linkLocal) return true
        // IPv4-mapped: use the embedded IPv4 answer.
        if (bytes.take(10).all { it.toInt() == 0 } && bytes[10].toInt() == -1 && bytes[11].toInt() == -1) {
            return isLocalIpv4(
                bytes.toList().subList(12, 16).joinToString(".") { (it.toInt() and 0xFF).toString() }
            )
        }
        return false // routable IPv6: require HTTPS
    }

    fun isLocalIpv4(h: String): Boolean {
        val match = IPV4.matchEntire(h) ?: return false
        val octets = match.groupValues.drop(1).map { it.toInt() }
        // The regex admits up to three digits, so values from 256 to 999 are rejected here, as in
        // 300.1.1.1.
        if (octets.any { it > 255 }) return false
        if (octets.all { it == 0 }) return false // 0.0.0.0 unspecified
        val a = octets[0]
        val b = octets[1]
        return a == 10 ||
            a == 127 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254) ||
            (a == 100 && b in 64..127)
    }
}
