/*
 * Splits a link (RFC 3986 form: scheme://userinfo@host:port/path?query#fragment) into a
 * ParsedLink. The scheme and host come back lower-cased, an IPv6 host without its brackets, the
 * port as -1 when none is given, and the path without query or fragment. Nothing throws: a host
 * or port that cannot be right is reported through the invalidHost and invalidPort flags, and the
 * caller decides what to do with them.
 */
package io.nekohasekai.sagernet.document.link

private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

/** Characters a host may hold besides letters and digits (RFC 3986 unreserved, sub-delims and '%'). */
private const val HOST_PUNCTUATION = "-._~!$&'()*+,;=%"

/**
 * Parses [text]. "https://[::1]:8443/a?b" gives scheme "https", host "::1", port 8443 and path
 * "/a"; "https://exa mple.com" flags the host, "http://h:99999" and "http://h:+80" flag the port.
 * Text with no "//" after its scheme has no host: "mailto:x" gives path "x".
 */
fun parse(text: String): ParsedLink {
    val schemeMatch = SCHEME.find(text)
    val scheme = schemeMatch?.value?.dropLast(1)?.lowercase().orEmpty()
    var rest = if (schemeMatch == null) text else text.substring(schemeMatch.value.length)
    var host = ""
    var port = -1
    var invalidHost = false
    var invalidPort = false
    if (rest.startsWith("//")) {
        val end = rest.indexOfAny(charArrayOf('/', '?', '#'), 2).let { if (it < 0) rest.length else it }
        val authority = rest.substring(2, end)
        rest = rest.substring(end)
        // The user info ends at the last '@', since a password may itself hold one.
        val hostPort = authority.substring(authority.lastIndexOf('@') + 1)
        var portText = ""
        if (hostPort.startsWith("[")) {
            val close = hostPort.indexOf(']')
            host = hostPort.substring(1, if (close < 0) hostPort.length else close)
            val after = if (close < 0) "" else hostPort.substring(close + 1)
            // A zone, "%25eth0" in a link, may follow the address inside the brackets.
            invalidHost = close < 0 || !Hosts.isIpv6Address(host.substringBefore('%')) ||
                (after.isNotEmpty() && !after.startsWith(":"))
            if (after.startsWith(":")) portText = after.substring(1)
        } else {
            val colon = hostPort.lastIndexOf(':')
            host = if (colon < 0) hostPort else hostPort.substring(0, colon)
            if (colon >= 0) portText = hostPort.substring(colon + 1)
            invalidHost = host.any { !it.isLetterOrDigit() && it !in HOST_PUNCTUATION }
        }
        host = host.lowercase()
        // "h:" names no port, as if the colon were absent.
        if (portText.isNotEmpty()) {
            port = if (portText.all { it in '0'..'9' }) portText.toIntOrNull()?.takeIf { it <= 65535 } ?: -1 else -1
            invalidPort = port < 0
        }
    }
    val path = rest.substringBefore('#').substringBefore('?')
    return ParsedLink(scheme, host, port, invalidPort, invalidHost, path)
}
