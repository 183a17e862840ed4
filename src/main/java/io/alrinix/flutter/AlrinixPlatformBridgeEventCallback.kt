/*
 * Handles one callback per id: id 0 passes a map straight to the bridge sink, ids 1 and 2 emit a
 * single-entry map on the priority lane, id 3 forwards a log batch on the log dispatcher, and
 * other ids bulk-emit a map as logs.
 */
package io.alrinix.flutter

import io.alrinix.bridge.EventPump.Lane
import io.alrinix.bridge.AlrinixLogcat.Batch
import kotlinx.coroutines.launch
import java.util.Collections

class AlrinixPlatformBridgeEventCallback(
    private val bridge: AlrinixPlatformBridge,
    private val id: Int
) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? { when (this.id) {
      0 -> {
          val args = (p1 as Map<*, *>?)
          bridge.sink?.success(args)
        }
      1 -> {
          val revision = p1 as Long
          // Failures from the serviceStop emit are swallowed, so this callback does not throw
          // them.
          try {
              val value = Collections.singletonMap("revision", revision)
              bridge.emit(Lane.PRIORITY, value, "serviceStop")
            } catch (t: Throwable) {}
        }
      2 -> {
          val trimLevel = Collections.singletonMap("level", (p1 as Int))
          bridge.emit(Lane.PRIORITY, trimLevel, "memoryTrim")
        }
      3 -> {
          val batch = p1 as Batch
          bridge.scope.launch(bridge.logWireDispatcher) { bridge.forwardLogBatch(batch) }
        }
      else -> {
          val logMap = p1 as Map<String, Any?>
          bridge.emitBulk(logMap, "logs")
        }
      }
    return Unit
  }
}
