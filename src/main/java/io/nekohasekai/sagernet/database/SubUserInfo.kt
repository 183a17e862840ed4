/*
 * What a subscription server tells about the account behind it: traffic used and allowed, the
 * expiry, and the provider's title, links, announcement and suggested update interval. A group
 * keeps it as its metadata (DartProfileWriter.groupRow writes a valid one into sub_metadata_json,
 * under the same names in snake case) and the header text it came from as its info, which
 * parseHeader reads again. SubUserInfo() is the empty, not valid metadata.
 */
package io.nekohasekai.sagernet.database

data class SubUserInfo(
    /** Bytes uploaded in this billing period. */
    val upload: Long = 0L,
    /** Bytes downloaded in this billing period. */
    val download: Long = 0L,
    /** Bytes allowed in the period; 0 when the provider sets no limit. */
    val total: Long = 0L,
    /** When the subscription ends, in epoch seconds; 0 when it does not. */
    val expire: Long = 0L,
    /** Whether a traffic limit was given, so used/total can be shown. */
    val hasQuota: Boolean = false,
    /** Update interval the provider suggests, in hours; 0 when it suggests none. */
    val serverInterval: Int = 0,
    val title: String = "",
    val webUrl: String = "",
    val supportUrl: String = "",
    val announce: String = "",
    /** Whether anything was read; metadata that is not valid is neither shown nor written. */
    val valid: Boolean = false,
) {
    companion object {
        private val TRAFFIC_KEYS = setOf("upload", "download", "total", "expire")

        /** The provider headers, in the names parseHeader reads. */
        private val HEADER_NAMES = listOf(
            "subscription-userinfo", "profile-title", "profile-web-page-url", "support-url",
            "announce", "profile-update-interval",
        )

        /**
         * Metadata of a fetched subscription: each provider header read through [header] (null
         * when absent), and where a header is absent, the same name given as a comment line at
         * the head of [body], as in `#profile-update-interval: 12` (files read from content://
         * have no headers, so this is their only source). Comment lines are read until the first
         * line that is not a comment.
         */
        fun parse(body: String, header: (String) -> String?): SubUserInfo {
            val fromBody = HashMap<String, String>()
            for (raw in body.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                if (!line.startsWith("#") && !line.startsWith("//")) break
                val entry = line.trimStart('#', '/').trim()
                val name = entry.substringBefore(':', "").trim().lowercase()
                if (name in HEADER_NAMES) fromBody[name] = entry.substringAfter(':').trim()
            }
            val text = HEADER_NAMES.mapNotNull { name ->
                (header(name)?.takeIf { it.isNotBlank() } ?: fromBody[name])?.let { "$name: $it" }
            }.joinToString("\n")
            return parseHeader(text)
        }

        /**
         * Reads saved header text. Each line is either `Name: value` for one of the provider
         * headers (subscription-userinfo, profile-title, profile-web-page-url, support-url,
         * announce, profile-update-interval) or a bare subscription-userinfo value, which is
         * `upload=455727941; download=6174315083; total=1073741824000; expire=1671815872`.
         * Unknown names and numbers that do not parse are skipped; null or blank text gives
         * the empty metadata.
         */
        fun parseHeader(text: String?): SubUserInfo {
            val traffic = HashMap<String, Long>()
            val fields = HashMap<String, String>()
            for (raw in text.orEmpty().lines()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                val colon = line.indexOf(':')
                val name = if (colon > 0) line.substring(0, colon).trim().lowercase() else ""
                val value = if (colon > 0) line.substring(colon + 1).trim() else line
                when (name) {
                    "profile-title", "profile-web-page-url", "support-url", "announce",
                    "profile-update-interval" -> fields[name] = value
                    // A bare line, or the userinfo header by name, holds the traffic pairs.
                    else -> for (pair in (if (name == "subscription-userinfo") value else line).split(';', ',')) {
                        val key = pair.substringBefore('=').trim().lowercase()
                        val number = pair.substringAfter('=', "").trim()
                        // Some providers send 1.5E10 rather than an integer.
                        val parsed = number.toLongOrNull() ?: number.toDoubleOrNull()?.toLong()
                        if (key in TRAFFIC_KEYS && parsed != null) traffic[key] = parsed
                    }
                }
            }
            val interval = fields["profile-update-interval"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val total = traffic["total"] ?: 0L
            return SubUserInfo(
                upload = traffic["upload"] ?: 0L,
                download = traffic["download"] ?: 0L,
                total = total,
                expire = traffic["expire"] ?: 0L,
                hasQuota = total > 0L,
                serverInterval = interval,
                title = fields["profile-title"].orEmpty(),
                webUrl = fields["profile-web-page-url"].orEmpty(),
                supportUrl = fields["support-url"].orEmpty(),
                announce = fields["announce"].orEmpty(),
                valid = traffic.isNotEmpty() || fields.values.any { it.isNotEmpty() },
            )
        }
    }
}
