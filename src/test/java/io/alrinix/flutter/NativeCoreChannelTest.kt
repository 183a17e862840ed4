/*
 * Tests the io.alrinix/native_core channel as the program joins it: a NativeCoreChannel on the
 * engine's platform messenger, called from a MethodChannel on the Dart side of the same engine, with
 * the core stand-in behind Core. Start, status and close answer from the "native-core" thread, so
 * every reply is awaited on a latch (bounded). Each test closes what it started. A rule-set sweep
 * that finds no owner bound ends without an uncaught failure.
 */
package io.alrinix.flutter

import android.app.Application
import io.alrinix.bridge.NativeCoreOwner
import io.alrinix.bridge.NativeRuleSetUpdate
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Each test instance gets a fresh engine with no activity, and the channel is wired the way the
 * program joins it. closeCore runs after every test, including those that start nothing, so a
 * close with nothing running must still answer within call's ten-second limit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeCoreChannelTest {
    /** A reply: [value] on success, or an error's [code], [message] and [details]. */
    private data class Reply(val value: Any? = null, val code: String? = null, val message: String? = null, val details: Any? = null)

    private val engine = FlutterEngine()
    /**
     * Calls go out on the Dart end. The handler installed in init sits on the platform messenger
     * of the same engine, so each call reaches NativeCoreChannel.
     */
    private val dart = MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/native_core")

    init {
        val nativeCore = NativeCoreChannel(engine.dartExecutor.binaryMessenger)
        /**
         * The channel is registered as its own handler. Without this step every call would come
         * back as notImplemented.
         */
        nativeCore.channel.setMethodCallHandler(nativeCore)
    }

    /**
     * This blocks on the latch alone, without idling a looper. A call with no reply within ten
     * seconds fails with the method's name. reply!! is set by whichever callback opened the latch.
     */
    private fun call(method: String, arguments: Any? = null): Reply {
        val latch = CountDownLatch(1)
        var reply: Reply? = null
        dart.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(value = result); latch.countDown() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(code = errorCode, message = errorMessage, details = errorDetails); latch.countDown()
            }
            override fun notImplemented() { reply = Reply(code = "notImplemented"); latch.countDown() }
        })
        assertTrue("no reply to $method", latch.await(10, TimeUnit.SECONDS))
        return reply!!
    }

    private fun start(config: String) = call("core.nativeStart", mapOf("coreConfig" to config, "identity" to "test"))

    @After
    fun closeCore() {
        // A close with no handle ends whatever instance is running, so one test's core never
        // carries over into the next.
        call("core.nativeClose")
    }

    @Test
    fun startsOnceThenReportsAlreadyRunning() {
        // The second start with the same config returns the first handle with alreadyRunning true,
        // rather than starting a second instance.
        val first = start(CONFIG).value as Map<*, *>
        val handle = first["handle"] as Long
        assertTrue(handle > 0)
        assertEquals(false, first["alreadyRunning"])
        assertEquals(mapOf("handle" to handle, "alreadyRunning" to true), start(CONFIG).value)
    }

    @Test
    fun malformedArgumentsAreRejectedBeforeAnyWork() {
        // Each malformed call is rejected with its own message: an extra key, a NUL inside a
        // string, and a non-integer handle. An unknown method answers notImplemented. The same
        // uiMode call without the extra key then succeeds.
        assertEquals(Reply(code = "invalid_arguments", message = "unexpected arguments"),
            call("core.uiMode", mapOf("active" to true, "x" to 1)))
        assertEquals(Reply(code = "invalid_arguments", message = "unexpected arguments"),
            call("core.nativeStatus", mapOf("x" to 1)))
        assertEquals(Reply(code = "invalid_arguments", message = "strings must not contain NUL"),
            call("core.nativeStart", mapOf("coreConfig" to "{}\u0000", "identity" to "test")))
        assertEquals(Reply(code = "invalid_arguments", message = "handle must be an integer"),
            call("core.nativeClose", mapOf("handle" to 3.5)))
        assertEquals(Reply(code = "notImplemented"), call("core.other"))
        assertEquals(Reply(value = true), call("core.uiMode", mapOf("active" to true)))
    }

    @Test
    fun configTheCoreRefusesIsCoreStartFailed() {
        // A config that is not JSON fails the start with code core_start_failed and message
        // StartFailed. Afterwards no owner is recorded.
        val reply = start("not json")
        assertEquals("core_start_failed", reply.code)
        assertEquals("StartFailed", reply.message)
        // The core's last error goes along as the details.
        assertNotNull(reply.details)
        assertEquals(Reply(value = "none"), call("core.ownerKind"))
    }

    @Test
    fun closeOfTheOwnedHandleEndsIt() {
        val handle = (start(CONFIG).value as Map<*, *>)["handle"] as Long
        val status = call("core.nativeStatus").value as Map<*, *>
        assertEquals(listOf(handle, true, true), listOf(status["handle"], status["alive"], status["running"]))
        assertNotEquals("", status["snapshot"])
        // A close for another handle leaves the owned instance alone.
        assertEquals(mapOf("closed" to false, "failed" to false), call("core.nativeClose", mapOf("handle" to handle + 1)).value)
        assertEquals(Reply(value = "native"), call("core.ownerKind"))
        assertEquals(mapOf("closed" to true, "failed" to false), call("core.nativeClose", mapOf("handle" to handle)).value)
        // After a real close, the status falls back to handle 0, not alive, not running, and an
        // empty snapshot.
        assertEquals(mapOf("handle" to 0L, "alive" to false, "running" to false, "snapshot" to ""), call("core.nativeStatus").value)
        assertEquals(Reply(value = "none"), call("core.ownerKind"))
    }

    @Test
    fun aRuleSetSweepWithNoOwnerBoundEndsQuietly() {
        // A failure inside the sweep's coroutine would reach the default uncaught handler, not
        // this thread. The test therefore swaps in a handler that collects such failures and
        // restores the old one in finally.
        val uncaught = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        val pause = NativeRuleSetUpdate.pausesMs[0]
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
        // The first entry of pausesMs is zeroed for the run and restored afterwards, so the sweep
        // does not hold up the test.
        NativeRuleSetUpdate.pausesMs[0] = 0L
        try {
            NativeCoreOwner.unbind()
            NativeRuleSetUpdate.schedule(1L)
            // Joining every child of the update scope's job waits for the scheduled sweep to end
            // before the list is checked.
            runBlocking { NativeRuleSetUpdate.scope.coroutineContext[Job]!!.children.forEach { it.join() } }
        } finally {
            NativeRuleSetUpdate.pausesMs[0] = pause
            Thread.setDefaultUncaughtExceptionHandler(handler)
            // The owner is bound again, so later tests in the same process find it bound.
            NativeCoreOwner.bind()
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    private companion object {
        /**
         * The config holds one direct outbound, which the core accepts, so the start succeeds.
         */
        const val CONFIG = """{"outbounds":[{"type":"direct","tag":"direct"}]}"""
    }
}
