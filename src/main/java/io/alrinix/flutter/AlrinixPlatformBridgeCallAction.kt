/*
 * Runs one of six bridge actions chosen by kind, reading its arguments from the Flutter
 * MethodCall, as a suspend lambda. Kinds 0 and 1 update visibility flags on the bridge and do UI
 * work only inside BridgeThreads.uiWire. Kinds 2 to 5 move blocking probe and config-check work
 * onto Dispatchers.IO and return its result, while 0 and 1 return null.
 */
package io.alrinix.flutter

import io.alrinix.bridge.BridgeThreads
import io.flutter.plugin.common.MethodCall

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlrinixPlatformBridgeCallAction(
    private val kind: Int,
    private val bridge: AlrinixPlatformBridge,
    private val call: MethodCall
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> {
            // A missing or non-true argument counts as false, so an absent flag hides groups.
            val visible = call.argument<Boolean>("visible") == true

            // Only hop to the UI wire when the value actually changes
            if (bridge.groupsVisible != visible) {
                withContext(BridgeThreads.uiWire) {
                    bridge.groupsVisible = visible
                }
            }

            null
        }

        1 -> {
            val visible = call.argument<Boolean>("visible")
                ?: throw AlrinixPlatformBridge.InvalidArgument("Missing visible")
            // Example: hidden then visible=true gives resumed true; visible then visible=true, or
            // any visible=false, gives false.
            val resumed = visible && !bridge.uiVisible
            bridge.uiVisible = visible
            // Only a hidden-to-visible transition re-emits on the UI wire
            if (resumed) {
                withContext(BridgeThreads.uiWire) {
                    bridge.pushState(forceRates = true)
                }
            }

            null
        }

        2 -> {
            val force = call.argument<Boolean>("force") == true

            // Probe the egress wire off the main thread
            withContext(Dispatchers.IO) {
                bridge.egressWireMap(force)
            }
        }

        3 -> {
            // Only a session id handed out by the engine may probe
            val session = bridge.probes.get(call.argument<String>("id") ?: "")
                ?: throw CancellationException("IP probe session closed")
            val url = call.argument<String>("url") ?: ""
            // Falls back to an 8000 ms timeout when the argument is absent.
            val timeoutMs = call.argument<Int>("timeoutMillis") ?: 8000

            withContext(Dispatchers.IO) {
                session.start(url, timeoutMs)
            }
        }

        4 -> {
            val content = call.argument<String>("content") ?: ""

            withContext(Dispatchers.IO) {
                AlrinixPlatformBridgeCheckConfig(content, bridge, 0)()
            }
        }

        else -> {
            // Any kind outside 0 to 4 ends here, and a null path is passed on unchanged.
            val path = call.argument<String>("path")

            withContext(Dispatchers.IO) {
                AlrinixPlatformBridgeCheckConfig(path, bridge, 1)()
            }
        }
    }
}
