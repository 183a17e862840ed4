package io.nekohasekai.sagernet.group

import android.net.Uri
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import libcore.Libcore
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlin.text.Charsets
import kotlin.text.Regex

// Shared helpers for importing subscriptions: content-URI permission checks and
// body decompression.
internal object SubscriptionFetch {

    // Returns a rejection message when the app holds no read grant covering this
    // content:// URI, or null when the request may proceed.
    fun contentAccessRejection(address: String): String? {
        if (!address.startsWith("content://", ignoreCase = true)) return null
        // A ContentResolver failure degrades to an empty grant list.
        val granted = runCatching {
            app.contentResolver.persistedUriPermissions
                .filter { it.isReadPermission }
                .map { it.uri.toString() }
        }.onFailure { Logs.w(it) }.getOrDefault(emptyList())
        // A request that Libcore cannot parse is refused outright, before any grant is consulted.
        val request = Libcore.parseContentUri(address)
            ?: return "This is not a readable content:// subscription URL"
        for (grant in granted) {
            val held = Libcore.parseContentUri(grant) ?: continue
            if (held.authority != request.authority) continue
            // When the authority matches, path is equal, and query is equal
            // or empty on both sides, this grant allows access only if the request's
            // path yields no contentTreeId; otherwise this grant is skipped entirely.
            if (held.path == request.path &&
                (held.query == request.query ||
                    held.query.isNullOrEmpty() && request.query.isNullOrEmpty())
            ) {
                if (Libcore.contentTreeId(request.path) != null) continue else return null
            }
            // A folder-subtree grant covers its own subtree: compare the granted
            // tree with the request's tree and the document path under it.
            val treeId = Libcore.contentTreeId(held.path)
            if (treeId != null && request.query.isNullOrEmpty()) {
                val requestSegments = Libcore.contentSegments(request.path)
                // Only a four-segment path of the form tree/<id>/document/<id> qualifies; the pair
                // holds the still-encoded tree id and document id.
                val requestTree = requestSegments?.takeIf { it.size == 4 && it[0] == "tree" && it[2] == "document" }
                    ?.let { it[1] to it[3] } ?: continue
                val grantedTree = Libcore.decodeContentSegment(treeId) ?: continue
                val requestedTree = Libcore.decodeContentSegment(requestTree.first)
                if (requestedTree == null || grantedTree != requestedTree) continue
                val requestFile = Libcore.decodeContentSegment(requestTree.second)
                if (requestFile != null && Libcore.safeContentSegment(grantedTree) &&
                    // after decoding, both ids must be safe and the file must lie
                    // at or under the granted tree
                    Libcore.safeContentSegment(requestFile) &&
                    (requestFile == grantedTree || requestFile.startsWith("$grantedTree/"))) return null
            }
        }
        // Reached when no grant matches, including when the grant list is empty.
        return "The app has no persisted access to this subscription file"
    }

    // Decompress when the body carries a gzip or zlib header. A body without
    // such a header, or one that cannot be decompressed, is decoded as plain
    // UTF-8 text; only a decompressed text above the size cap throws.
    @Throws(IOException::class)
    fun decodeBody(bytes: ByteArray): String {
        // A gzip body starts with bytes 1F 8B. A zlib header starts with 78 and, read as a
        // big-endian 16-bit number, is a multiple of 31: for example 78 9C gives 30876 = 31 × 996.
        val looksGzip = bytes.size >= 2 &&
            (bytes[0].toInt() and 0xFF) == 0x1F &&
            (bytes[1].toInt() and 0xFF) == 0x8B
        val looksZlib = bytes.size >= 2 && (bytes[0].toInt() and 0xFF) == 0x78 &&
            ((bytes[0].toInt() and 0xFF) shl 8 or (bytes[1].toInt() and 0xFF)) % 31 == 0
        if (!looksGzip && !looksZlib) return bytes.toString(Charsets.UTF_8)
        try {
            val input = if (looksGzip) {
                GZIPInputStream(bytes.inputStream())
            } else {
                InflaterInputStream(bytes.inputStream())
            }
            return input.use { stream ->
                buildString {
                    // Size-capped read: a small compressed body can inflate
                    // to gigabytes.
                    val reader: Reader = InputStreamReader(stream, Charsets.UTF_8)
                    val buffer = CharArray(65536)
                    // This counts decoded chars, not bytes, so the 16 × 1024 × 1024 = 16777216
                    // limit applies to text length.
                    var total = 0L
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > 16L * 1024 * 1024) throw SubscriptionCompression.TooLarge()
                        append(buffer, 0, read)
                    }
                }
            }
        } catch (e: SubscriptionCompression.TooLarge) {
            throw IOException("the decompressed subscription is larger than 16 MiB", e)
        } catch (e: Exception) {
            // A corrupt or truncated stream falls back to the undecoded bytes read as UTF-8.
            return bytes.toString(Charsets.UTF_8)
        }
    }

    /**
     * Matches a scheme, then '://', then everything up to whitespace, a quote or an angle bracket,
     * so trailing punctuation such as ')' stays in the match.
     */
    val URL = Regex("[A-Za-z][A-Za-z0-9+.\\-]*://[^\\s\"'<>]+")

    // Replaces every URL-shaped fragment with just its host.
    fun withoutUrls(note: String): String {
        // Each match is replaced whole, so the path, query and any user-info are dropped; a URL
        // with no host becomes '…'.
        return note.replace(URL) { hostOf(it.value) }
    }

    // Host of an absolute URL, or an ellipsis when it has none or parsing throws.
    fun hostOf(address: String): String = runCatching {
        Uri.parse(address).host
    }.getOrNull().takeIf { !it.isNullOrEmpty() } ?: "…"

    // Scheme followed by the user-info part of a URL, up to and including '@'.
    val USER_INFO = Regex("([A-Za-z][A-Za-z0-9+.\\-]*://)[^/?#\\s]*@")
}
