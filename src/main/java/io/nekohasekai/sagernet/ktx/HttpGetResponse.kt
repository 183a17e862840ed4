/*
 * Carries the result of an HTTP GET, with body bytes, headers, error text, final URL and status
 * code. headerMap flattens the headers into a map with lowercase keys.
 */
package io.nekohasekai.sagernet.ktx

import okhttp3.Headers
import java.util.Collections
import java.util.Locale

class HttpGetResponse(
        val data: ByteArray?,
        val headers: Headers?,
        val error: String?,
        val finalUrl: String,
        val statusCode: Int,
) {

        /** Convert OkHttp [Headers] to lowercase map, using commas for duplicate headers. */
        fun headerMap(): Map<String, String> {
                val source = headers ?: return emptyMap()
                val map = LinkedHashMap<String, String>(source.size)
                // A case-insensitive sorted set merges names that differ only in case, so
                // "Set-Cookie" and "set-cookie" give one key, and the keys come out in
                // alphabetical order.
                val names = sortedSetOf(String.CASE_INSENSITIVE_ORDER)
                for (name in source.names()) {
                        names.add(name)
                }
                for (name in Collections.unmodifiableSet(names)) {
                        // OkHttp matches header names case-insensitively, so every value is
                        // gathered; for example, Accept values "a" and "b" become "a,b".
                        map[name.lowercase(Locale.ROOT)] = source.values(name).joinToString(",")
                }
                return map
        }

        /**
         * Used when there is no real response: headers are null, finalUrl is empty and statusCode
         * is 0.
         */
        constructor(data: ByteArray?, error: String?) : this(data, null, error, "", 0)

}
