/*
 * Host and address helpers shared by the profile tables and the setting checks: strict parsing of
 * IPv4 and IPv6 literals into their bytes, the ASCII (ACE) form of international host names, the
 * host:port text shown for a server, and the lists that tell a private server from a public one.
 * Everything here is pure and works on text alone; nothing resolves names over the network.
 */
package io.nekohasekai.sagernet.document.link

import java.net.IDN

object Hosts {
    /**
     * A network of [bits] leading bits of [prefix] (4 bytes for IPv4, 16 for IPv6). The address
     * comes straight from [hostAddressBytes], so text that is no IP literal fails here at once.
     */
    class Subnet(val bits: Int, address: ByteArray?) {
        val prefix: ByteArray = requireNotNull(address) { "a subnet needs an IP address" }
    }

    /** Reserved, private and special-purpose address ranges */
    val PRIVATE_RANGES: List<Subnet> = listOf(
        "0.0.0.0/8",
        "10.0.0.0/8",
        "100.64.0.0/10",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "172.16.0.0/12",
        "192.0.0.0/24",
        "192.0.2.0/24",
        "192.88.99.0/24",
        "192.168.0.0/16",
        "198.18.0.0/15",
        "198.51.100.0/24",
        "203.0.113.0/24",
        "224.0.0.0/3",
        "::/127",
        "fc00::/7",
        "fe80::/10",
        "ff00::/8",
    ).map { cidr ->
        val slash = cidr.indexOf('/')
        val address = cidr.substring(0, slash)
        val prefix = cidr.substring(slash + 1).toInt()
        Subnet(prefix, hostAddressBytes(address))
    }

    /**
     * Name suffixes that only resolve inside a home or company network (RFC 6761, 6762, 8375 and
     * common router defaults): "nas.lan" and "printer.home.arpa" are private, "lan.example" is not.
     */
    val PRIVATE_SUFFIXES: List<String> = listOf(
        "localhost", "local", "localdomain", "lan", "home", "home.arpa", "internal", "intranet", "corp", "private",
    )

    /** A single-label host name such as "router" or "nas-1", which only a local resolver can answer. */
    val DOTLESS_NAME = Regex("[a-z0-9_](?:[a-z0-9_-]*[a-z0-9_])?", RegexOption.IGNORE_CASE)

    /** The 4 bytes of a dotted-quad literal; leading zeros ("010.0.0.1", octal to some parsers) are refused. */
    fun parseIpv4(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0 until 4) {
            val part = parts[i]
            if (part.length !in 1..3 || part.any { it !in '0'..'9' } || (part.length > 1 && part[0] == '0')) return null
            val value = part.toInt()
            if (value > 255) return null
            out[i] = value.toByte()
        }
        return out
    }

    /**
     * The 16 bytes of an IPv6 literal without brackets or zone: eight groups of up to four hex
     * digits, one "::" standing for a run of zero groups, and an optional dotted IPv4 tail as in
     * "::ffff:192.0.2.1".
     */
    fun parseIpv6(text: String): ByteArray? {
        if (text.count { it == ':' } < 2) return null
        var body = text
        val lastColon = body.lastIndexOf(':')
        var tail: ByteArray? = null
        if ('.' in body.substring(lastColon + 1)) {
            // The IPv4 tail fills the last two groups; stand two zero groups in for it.
            tail = parseIpv4(body.substring(lastColon + 1)) ?: return null
            body = body.substring(0, lastColon + 1) + "0:0"
        }
        val halves = body.split("::")
        if (halves.size > 2) return null
        fun groups(part: String): List<Int>? = if (part.isEmpty()) emptyList() else part.split(':').map { group ->
            if (group.length !in 1..4 || group.any { Character.digit(it, 16) < 0 || it.code > 0x7f }) return null
            group.toInt(16)
        }
        val head = groups(halves[0]) ?: return null
        val rest = if (halves.size == 2) groups(halves[1]) ?: return null else emptyList()
        val given = head.size + rest.size
        if (if (halves.size == 1) given != 8 else given > 7) return null
        val out = ByteArray(16)
        (head + List(8 - given) { 0 } + rest).forEachIndexed { i, group ->
            out[2 * i] = (group shr 8).toByte()
            out[2 * i + 1] = group.toByte()
        }
        tail?.copyInto(out, 12)
        return out
    }

    /** The bytes of an IP literal (IPv6 with or without brackets), or null for a host name. */
    fun hostAddressBytes(host: String): ByteArray? = parseIpv4(host) ?: parseIpv6(host.removeSurrounding("[", "]"))

    /** True for an IPv6 literal, bracketed or not: "::1" and "[::1]" both count. */
    fun isIpv6Address(value: String): Boolean = parseIpv6(value.removeSurrounding("[", "]")) != null

    /**
     * The ASCII form of a host name, e.g. "bücher.example" becomes "xn--bcher-kva.example". ASCII
     * text, IP literals included, comes back unchanged, and so does a name IDNA cannot encode.
     */
    fun toAceHost(host: String): String {
        if (host.all { it.code < 0x80 }) return host
        return runCatching { IDN.toASCII(host, IDN.ALLOW_UNASSIGNED) }.getOrDefault(host)
    }

    /**
     * "host:port" as shown on a profile row, with an IPv6 host in brackets ("[2001:db8::1]:443").
     * A port of 0 or less is left off, and an empty host gives "" so the row falls back to its label.
     */
    fun displayAddress(port: Int, host: String): String {
        if (host.isEmpty()) return ""
        val shown = if (isIpv6Address(host)) "[" + host.removeSurrounding("[", "]") + "]" else host
        return if (port > 0) "$shown:$port" else shown
    }
}
