/*
 * The Flutter stand-in's messenger, which every channel job rests on: a call sent from the Dart
 * side reaches the platform handler and its reply comes back in standard-codec bytes, values and
 * errors intact; a call toward a Dart side with no handler ends in notImplemented.
 */
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MethodChannelTest {
    @Test
    fun callsAndRepliesRoundTripThroughTheMessenger() {
        val executor = FlutterEngine().dartExecutor
        MethodChannel(executor.binaryMessenger, "io.alrinix/box").setMethodCallHandler { call, result ->
            if (call.method == "echo") result.success(call.arguments)
            else result.error("bad", call.argument<String>("why"), listOf(1, 2L))
        }
        val replies = mutableListOf<Any?>()
        val record = object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replies.add(listOf(errorCode, errorMessage, errorDetails))
            }
            override fun notImplemented() { replies.add("notImplemented") }
        }
        val bytes = byteArrayOf(1, 0, -1)
        val args = mapOf("list" to listOf(1L shl 40, 7, 1.5, "é", null, true), "bytes" to bytes)
        val ui = MethodChannel(executor.dartSide, "io.alrinix/box")
        ui.invokeMethod("echo", args, record)
        ui.invokeMethod("fail", mapOf("why" to "no"), record)
        MethodChannel(executor.binaryMessenger, "io.alrinix/profiles_doc").invokeMethod("document", null, record)

        val echoed = replies[0] as Map<*, *>
        assertArrayEquals(bytes, echoed["bytes"] as ByteArray)
        assertEquals(args["list"], echoed["list"])
        assertEquals(listOf("bad", "no", listOf(1, 2L)), replies[1])
        assertEquals("notImplemented", replies[2])
    }
}
