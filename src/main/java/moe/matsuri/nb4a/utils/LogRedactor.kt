/*
 * Hides secrets in log and profile text before it leaves the device (log export, saved documents,
 * the visible-groups text). Always hidden: passwords, keys, tokens and ids in JSON fields or
 * key=value pairs, the user part of URLs ("vless://uuid@host" keeps only the host), any UUID, and
 * absolute device paths. With hideAddresses, server addresses are hidden too: IPv4 and IPv6
 * literals and the values of server/address/host fields. Each hidden value becomes "***", so the
 * shape of the text stays readable.
 */
package moe.matsuri.nb4a.utils

import io.alrinix.bridge.PlatformRequestGuard

class LogRedactor(private val hideAddresses: Boolean) {

    private companion object {
        const val MASK = "***"

        const val SECRET_KEYS = "password|passwd|pass|psk|pre_shared_key|private_key|privateKey|" +
            "secret|token|auth|auth_str|uuid|user_id|obfs_password|key"

        /** "password": "x" (quoted JSON value) */
        val jsonSecret = Regex("(\"(?:$SECRET_KEYS)\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")", RegexOption.IGNORE_CASE)

        /** password=x or password: x in query strings and plain text, up to a separator. */
        val pairSecret = Regex("(?<![\\w\"])((?:$SECRET_KEYS)\\s*[=:]\\s*)([^\\s&,;\"'}]+)", RegexOption.IGNORE_CASE)

        /** scheme://userinfo@ */
        val userInfo = Regex("([a-zA-Z][a-zA-Z0-9+.-]*://)([^/\\s@]+)@")

        val uuid = Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")

        val jsonAddress = Regex("(\"(?:server|address|host|sni|server_name)\"\\s*:\\s*\")([^\"]*)(\")", RegexOption.IGNORE_CASE)

        val ipv4 = Regex("\\b(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}\\b")

        /**
         * Colon-separated hex groups; [ipv6Address] keeps only full (eight groups) or "::" forms,
         * so a time such as "12:30:45" stays.
         */
        val ipv6 = Regex("(?<![\\w:])(?:[0-9a-fA-F]{0,4}:){2,7}[0-9a-fA-F]{0,4}(?![\\w:])")

        fun ipv6Address(text: String) = "::" in text || text.count { it == ':' } == 7
    }

    fun redact(text: String): String {
        var out = text
        out = jsonSecret.replace(out) { it.groupValues[1] + MASK + it.groupValues[3] }
        out = pairSecret.replace(out) { it.groupValues[1] + MASK }
        out = userInfo.replace(out) { it.groupValues[1] + MASK + "@" }
        out = uuid.replace(out, MASK)
        out = PlatformRequestGuard.ABSOLUTE_PATH.replace(out, MASK)
        if (hideAddresses) {
            out = jsonAddress.replace(out) { it.groupValues[1] + MASK + it.groupValues[3] }
            out = ipv4.replace(out, MASK)
            out = ipv6.replace(out) { if (ipv6Address(it.value)) MASK else it.value }
        }
        return out
    }
}
