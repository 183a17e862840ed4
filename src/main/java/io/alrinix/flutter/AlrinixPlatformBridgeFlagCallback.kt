/*
 * Emits true on the priority lane under an event name chosen by id: wifi.state for 0,
 * serviceReload for 1 and serviceStartWanted otherwise; only the last two swallow emit failures.
 */
package io.alrinix.flutter

import io.alrinix.bridge.EventPump.Lane

class AlrinixPlatformBridgeFlagCallback(
    private val bridge: AlrinixPlatformBridge,
    private val id: Int
) : () -> Any? {
  override fun invoke(): Any? { when (this.id) {
      0 -> {
          val value = true
          bridge.emit(Lane.PRIORITY, value, "wifi.state")
        }
      1 -> try {
          bridge.emit(Lane.PRIORITY, true, "serviceReload")
        } catch (t: Throwable) {}
      else -> try {
          bridge.emit(Lane.PRIORITY, true, "serviceStartWanted")
        } catch (t: Throwable) {}
      }
    return Unit
  }
}
