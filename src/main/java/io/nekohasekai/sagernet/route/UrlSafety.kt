/*
 * Checks a user-supplied URL and throws IllegalArgumentException with a readable reason at the
 * first rule it breaks. requirePublicHttp runs the checks in a fixed order: scheme, credentials,
 * host presence, blocked names, dotless names, then IP literal ranges. literalAddress turns only
 * IP-looking hosts into an InetAddress, and isPublicAddress with isPublicV4 decide whether that
 * address may be reached.
 */
package io.nekohasekai.sagernet.route

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

object UrlSafety {

    val ALLOWED_SCHEMES = setOf("http", "https")

    val BLOCKED_HOST_NAMES = setOf(
        "localhost", "localhost.localdomain",
        "ip6-localhost", "ip6-loopback", "metadata",
    )

    private val BLOCKED_SUFFIX = ".localhost"

    fun requirePublicHttp(raw: String) {
        val url = raw.trim()
        if (url.isEmpty()) throw IllegalArgumentException("the URL is empty")
        val uri = runCatching { URI(url) }
            .getOrElse { throw IllegalArgumentException("the URL is not parseable: ${it.message}", it) }
        val scheme = uri.scheme?.lowercase()
        // A relative URL has a null scheme, which is not in the set, so it is rejected here too.
        if (scheme !in ALLOWED_SCHEMES) {
            throw IllegalArgumentException("only http and https URLs are allowed, not \"${uri.scheme}\"")
        }
        if (!uri.rawUserInfo.isNullOrEmpty()) {
            throw IllegalArgumentException("the URL must not carry credentials")
        }
        // A URI can have an authority yet a null host when the authority cannot be read as a
        // server address, for example one with an underscore; a URL with no authority at all, such
        // as "http:/path", reaches the next line instead.
        if (!uri.rawAuthority.isNullOrEmpty() && uri.host == null) {
            throw IllegalArgumentException("the URL has no host")
        }
        val hostRaw = uri.host ?: throw IllegalArgumentException("the URL has no host")
        // URI.getHost returns IPv6 literals in brackets, so they are removed before the name and
        // address checks. A trailing root dot goes too: "localhost." names the host "localhost".
        val host = hostRaw.lowercase().trim('[', ']').trimEnd('.')
        if (host in BLOCKED_HOST_NAMES) {
            throw IllegalArgumentException("the URL points at \"$host\", which is this device")
        }
        if (host.endsWith(BLOCKED_SUFFIX)) {
            throw IllegalArgumentException("the URL points at \"$host\", which is loopback")
        }
        // A single-label name such as "router" is rejected, while IPv6 literals pass because they
        // contain colons.
        if (!host.contains('.') && !host.contains(':')) {
            throw IllegalArgumentException("the URL host \"$host\" is not a public name")
        }
        // Only IP literals are checked; host names are not resolved.
        val address = literalAddress(host)
        if (address != null && !isPublicAddress(address)) {
            throw IllegalArgumentException("the URL points at a non-public address ($host)")
        }
    }

    private fun literalAddress(host: String): InetAddress? {
        val h = host.trim().trim('[', ']')
        // Only all-digit-and-dot strings or strings with a colon go to getByName, so that call
        // gets a literal to parse rather than a name to look up.
        val maybeLiteral = (h.isNotEmpty() && h.all { it.isDigit() || it == '.' }) || h.contains(':')
        return if (!maybeLiteral) null else runCatching { InetAddress.getByName(h) }.getOrNull()
    }

    private fun isPublicAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress ||
            address.isLinkLocalAddress || address.isSiteLocalAddress ||
            address.isMulticastAddress
        ) {
            return false
        }
        val b = address.address
        return when (address) {
            is Inet4Address -> isPublicV4(b)
            is Inet6Address -> when {
                (b[0].toInt() and 0xFE) == 0xFC -> false
                // An IPv4-mapped IPv6 address (ten zero bytes, then 0xFF 0xFF) is judged by its
                // last four bytes under the IPv4 rules.
                b.size == 16 && b.take(10).all { it.toInt() == 0 } &&
                    (b[10].toInt() and 0xFF) == 0xFF && (b[11].toInt() and 0xFF) == 0xFF ->
                    isPublicV4(b.copyOfRange(12, 16))
                else -> true
            }
            else -> false
        }
    }

    fun isPublicV4(b: ByteArray): Boolean {
        val a = b[0].toInt() and 0xFF
        val c = b[1].toInt() and 0xFF
        if (a == 100 && c in 64..127) return false
        if (a == 198 && c in 18..19) return false
        if (a >= 240) return false
        return true
    }
}
