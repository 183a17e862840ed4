/*
 * The accumulation state of one QR scan screen, and the test that ends it early. A payload too long
 * for one code is shown as several codes in turn; the screen appends each new part to the buffer
 * kept under its key, and remembers the last accumulated text to see a repeat (the user has cycled
 * through every part). looksComplete lets the screen stop before that repeat when the text alone
 * shows it is whole.
 */
package io.alrinix.flutter

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.URI

class QrChunks {
    /** Growing payload buffers (StringBuilder) by scan key; guarded by this object's monitor. */
    val buffers = HashMap<String, Any?>()

    /** The last accumulated text by scan key; guarded by this object's monitor. */
    val lastSeen = HashMap<String, Any?>()

    companion object {
        /**
         * True only when the text cannot be a prefix of something longer: a JSON object or array
         * that parses to its last character (a cut one never closes), or share links, one a line,
         * that each parse as a URI and end with their #name (written last, so a link cut before
         * its end has none). Anything else waits for the repeat check; a wrong "true" would hand
         * back half a payload. Example: `{"a":1}` is complete, `{"a":` and `vless://id@host:443`
         * are not, `vless://id@host:443?security=tls#Tokyo` is.
         */
        fun looksComplete(text: String): Boolean {
            val t = text.trim()
            if (t.startsWith("{") || t.startsWith("[")) {
                return runCatching {
                    val tokener = JSONTokener(t)
                    val value = tokener.nextValue()
                    (value is JSONObject || value is JSONArray) && !tokener.more()
                }.getOrDefault(false)
            }
            val lines = t.lines().map { it.trim() }.filter { it.isNotEmpty() }
            return lines.isNotEmpty() && lines.all { line ->
                runCatching {
                    val uri = URI(line)
                    uri.scheme != null && line.contains("://") && !uri.rawFragment.isNullOrEmpty()
                }.getOrDefault(false)
            }
        }
    }
}
