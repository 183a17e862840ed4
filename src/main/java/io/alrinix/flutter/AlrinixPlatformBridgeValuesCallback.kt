/*
 * Applies a fixed map of values in one of two ways. For id 0, p1 must be a MutableMap, and the
 * values' non-settings entries are merged into it. Any other id acts as a regex replacement lookup
 * keyed by the first capture group, so p1 must be a MatchResult or the cast throws.
 */
package io.alrinix.flutter

import io.alrinix.bridge.Settings
import kotlin.text.MatchResult

class AlrinixPlatformBridgeValuesCallback(private val values: Map<String, Any?>, private val id: Int) :
    (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? {
    when (this.id) {
      0 -> {
          // Keys that are not app settings are copied over; a null value removes the key.
          (p1 as MutableMap<String, Any?>).apply {
            for ((key, value) in this@AlrinixPlatformBridgeValuesCallback.values) {
              if (key !in Settings.index) {
                if (value == null) remove(key) else put(key, value)
              }
            }
          }
          return Unit
      }
      else -> {
        // Replaces the match with the value mapped to its first group, or keeps it unchanged.
        val match = p1 as MatchResult
        return values[match.groupValues[1]] as String? ?: match.value
      }
    }
  }
}
