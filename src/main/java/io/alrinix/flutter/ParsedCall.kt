/*
 * Models the calls a Flutter platform channel can send as one sealed set of cases, some carrying
 * parsed arguments, and groups helpers for reading a call's nested "value" map and for building
 * reply maps. The subscription helpers fit together: unsupportedSchemeReason produces a reason
 * string that failure can wrap in a reply whose metadata comes from metadataMap(null), so every
 * metadata field holds its default.
 */
package io.alrinix.flutter

import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.database.SubUserInfo

/**
 * Plugin method calls understood by this bridge, plus shared helpers
 * for reading call arguments and building reply maps.
 */
sealed class ParsedCall {
    object Handle : ParsedCall()
    object Status : ParsedCall()
    object OwnerKind : ParsedCall()
    data class Start(val coreConfig: String, val identity: String) : ParsedCall()
    /**
     * expectedHandle is 0L when the caller gives no value.
     */
    data class Close(val expectedHandle: Long = 0L) : ParsedCall()
    data class Invalid(val reason: String) : ParsedCall()
    data class SetUiMode(val active: Boolean) : ParsedCall()

    companion object {
        @JvmField
        val documentLock = Any()

        /**
         * Reads the `value` map from the call arguments and re-keys it
         * with string keys. Returns null when the arguments or `value`
         * are not maps.
         */
        fun mapArgument(call: MethodCall): LinkedHashMap<String, Any?>? {
            val arguments = call.arguments as? Map<*, *> ?: return null
            val value = arguments["value"] as? Map<*, *> ?: return null
            // Keys pass through toString, so a null key becomes "null", and if two keys turn into
            // the same string the later entry wins; LinkedHashMap keeps the original entry order.
            return value.entries.associateTo(LinkedHashMap()) { it.key.toString() to it.value }
        }

        /** Subscription metadata fields; missing values become zero, false or empty. */
        fun metadataMap(info: SubUserInfo?): Map<String, Any?> = mapOf(
            "upload" to (info?.upload ?: 0L),
            "download" to (info?.download ?: 0L),
            "total" to (info?.total ?: 0L),
            "expire" to (info?.expire ?: 0L),
            "hasQuota" to (info?.hasQuota ?: false),
            "serverInterval" to (info?.serverInterval ?: 0),
            "title" to (info?.title ?: ""),
            "webUrl" to (info?.webUrl ?: ""),
            "supportUrl" to (info?.supportUrl ?: ""),
            "announce" to (info?.announce ?: ""),
            "valid" to (info?.valid ?: false)
        )

        /** Returns a reason when the URL is empty or its scheme is not http, https or content; otherwise null. */
        fun unsupportedSchemeReason(url: String?): String? {
            val trimmed = url?.trim() ?: ""
            if (trimmed.isEmpty()) return "The subscription URL is empty"
            val scheme = trimmed.indexOf("://")
                .takeIf { it != -1 }
                ?.let { trimmed.substring(0, it) }
                ?.lowercase()
                ?: ""
            return when (scheme) {
                "https", "http", "content" -> null
                else -> "Unsupported subscription scheme: ${scheme.ifEmpty { "(none)" }}"
            }
        }

        /** Reply map for a failed request, with empty content fields and the given reason. */
        fun failure(reason: String, supported: Boolean): Map<String, Any> =
            mapOf(
                "supported" to supported,
                "body" to "",
                "error" to reason,
                "headers" to emptyMap<String, List<String>>(),
                "finalUrl" to "",
                "statusCode" to 0,
                "fileName" to "",
                "contentDisposition" to "",
                "metadata" to metadataMap(null)
            )
    }

    /**
     * Declared after the companion but still a case of the sealed class, so a when over ParsedCall
     * must cover it.
     */
    object Unknown : ParsedCall()
}
