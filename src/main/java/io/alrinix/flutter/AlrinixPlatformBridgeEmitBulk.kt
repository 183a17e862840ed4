/*
 * Turns bulk values into codec bytes for the event pump's BULK lane and writes text exports to
 * content URIs. Both swallow their failures: an encode that fails or yields nothing is logged and
 * dropped, and a failed write is logged and returns false.
 */
package io.alrinix.flutter

import android.net.Uri
import io.alrinix.bridge.EventPump
import io.flutter.plugin.common.StandardMessageCodec
import io.nekohasekai.sagernet.ktx.Logs

/**
 * Encodes [value] with the standard message codec and queues it on the event pump's BULK lane.
 */
internal fun AlrinixPlatformBridge.emitBulk(type: String, value: Any?) {
    // A failed encode drops this one bulk update; the next snapshot repairs state.
    val encoded = runCatching {
        val buffer = StandardMessageCodec.INSTANCE.encodeMessage(value)
        if (buffer == null) {
            ByteArray(0)
        } else {
            // A buffer whose position is at its limit has been written but not flipped, so it is
            // flipped to read from the start. A buffer that still has remaining bytes is read from
            // its current position.
            if (!buffer.hasRemaining()) buffer.flip()
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        }
    }.getOrNull()
    // A null encoding becomes an empty array, so a null result, an empty result and an encode
    // failure all reach the drop branch.
    if (encoded != null && encoded.isNotEmpty()) {
        eventPump.queue(type, encoded, EventPump.Lane.BULK, true)
    } else {
        Logs.w("bulk event $type encoded to nothing; dropped")
    }
}

/** Writes [text] as UTF-8 to [uri]; a failure is logged and yields false. */
internal fun writeBulkFile(activity: AlrinixActivity, uri: Uri, text: String): Boolean = runCatching {
    // A null stream is turned into an error, so `runCatching` reports it as a failure and the
    // function returns false.
    val out = activity.contentResolver.openOutputStream(uri)
        ?: error("cannot open $uri")
    out.use { it.write(text.toByteArray(Charsets.UTF_8)) }
    true
}.onFailure(Logs::w).getOrDefault(false)
