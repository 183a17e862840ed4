/*
 * Checks for setting values typed on the settings screen, run before a value is stored: CIDR
 * blocks of the tun addresses and bypass lists, Go-style durations of the DNS, NTP and HTTP/2
 * timers, and the "min-max" ranges of the TLS fragment fields. Each check answers true or false
 * and never throws, so a caller can refuse the save and keep the old value.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.document.link.Hosts

object SettingValidators {

    /**
     * A number or a "min-max" pair of numbers, as the fragment size and sleep fields take them:
     * "100", "10-100". Blank is checked by the caller, which lets an empty field through.
     */
    val RANGE = Regex("""\d+(?:-\d+)?""")

    // One or more number-unit pairs as the core's duration parser reads them: "30s", "1m30s", "1.5h".
    private val DURATION = Regex("""(?:\d+(?:\.\d+)?(?:ns|us|µs|ms|s|m|h))+""")

    /**
     * True for "address/prefix" with an address of the asked family and a prefix within its width
     * (0..32 for IPv4, 0..128 for IPv6): "172.19.0.1/30" passes with [ipv6] false, "fdfe::1/126"
     * with [ipv6] true. A bare address has no prefix and fails. The prefix may carry spaces, so
     * a caller can `split('/')` and `trim().toInt()` the second part once this passed.
     */
    fun isCidr(value: String, ipv6: Boolean): Boolean {
        val parts = value.trim().split('/')
        if (parts.size != 2) return false
        val address = parts[0].trim()
        val parsed = if (ipv6) Hosts.parseIpv6(address) else Hosts.parseIpv4(address)
        val prefix = parts[1].trim().toIntOrNull() ?: return false
        return parsed != null && prefix in 0..(if (ipv6) 128 else 32)
    }

    /** An empty field (the core's default applies) or a duration such as "10s" or "1m30s". */
    fun isDurationOrEmpty(value: String): Boolean {
        val text = value.trim()
        return text.isEmpty() || DURATION.matches(text)
    }
}
