/*
 * Tests the io.alrinix/box jobs as the Flutter UI reaches them: a started AlrinixActivity, its
 * engine's Dart end calling the box channel and listening on io.alrinix/events. Covers the UI
 * session and its first events, the kernel ownership flag, the intent hand-off, paths and facts,
 * the applied-config cache, the subscriptions' foreground hold on CoreService, a reload on the
 * dashboard, subscription.schedule's answer, settings.reset in the backup's UI settings, the
 * notification state, opening a URL outside, the UI's visibility reaching the runtime cadence,
 * an IP probe, the seeded rule-set list, the logcat viewer, a stored node's share link and the
 * merge of two nodes (the native core's profileExport and profileMerge), an unknown method, and the
 * profiles document passing to a new activity's UI while the old activity is still there.
 */
package io.alrinix.flutter

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.sun.net.httpserver.HttpServer
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.NativeCoreOwner
import io.alrinix.bridge.SecureBox
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.CoreService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Each test starts its own AlrinixActivity and plays the Dart end of that activity's Flutter
 * engine. Replies and events therefore travel the engine's message channels, and they are
 * delivered only as the test idles Robolectric's main looper.
 */
@RunWith(RobolectricTestRunner::class)
class BoxChannelTest {
    /** An error reply as the Dart side sees it. */
    data class Failure(val code: String, val message: String?)

    /**
     * setup() takes the activity through create, start and resume, so its flutterEngine exists
     * before any dart() call. A null intent leaves Robolectric's default launch intent.
     */
    private fun start(intent: Intent? = null): AlrinixActivity =
        Robolectric.buildActivity(AlrinixActivity::class.java, intent).setup().get()

    /**
     * dartSide is the messenger end that stands for the Dart isolate. Sends on it reach the
     * handlers the activity registered, and handlers set on it receive what the platform sends
     * toward Dart. The !! holds only after setup() has attached the engine.
     */
    private fun AlrinixActivity.dart() = flutterEngine!!.dartExecutor.dartSide

    /** Runs the main looper until [latch] opens, for at most ten seconds. */
    private fun await(latch: CountDownLatch) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // Waiting only 5 ms on the latch between 10 ms idles lets replies posted to the main
        // looper run. Blocking on the latch alone would wait for a reply that can only be
        // delivered by idling.
        while (!latch.await(5, TimeUnit.MILLISECONDS)) {
            // The deadline is checked before each idle, so a handler that never answers fails the
            // test with this message after about ten seconds instead of hanging it.
            assertTrue("no reply within 10 s", System.nanoTime() < deadline)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
    }

    /** Calls [method] on the box channel; the reply's value, or a [Failure] for an error. */
    private fun AlrinixActivity.call(method: String, arguments: Any? = null): Any? {
        val latch = CountDownLatch(1)
        var reply: Any? = null
        // A fresh MethodChannel per call carries nothing but the name and the standard codec.
        // reply is written in the callback and read only after the latch opens. Error and
        // notImplemented are folded into Failure values, so tests can compare them with
        // assertEquals.
        MethodChannel(dart(), "io.alrinix/box").invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; latch.countDown() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Failure(errorCode, errorMessage); latch.countDown()
            }
            override fun notImplemented() { reply = Failure("notImplemented", null); latch.countDown() }
        })
        await(latch)
        return reply
    }

    /** Listens on the event channel as Dart does; the events decoded from their envelopes, in order. */
    private fun AlrinixActivity.listen(): List<Any?> {
        val codec = StandardMethodCodec.INSTANCE
        // The list is synchronized, and logcatMessages copies it under its lock, so a read never
        // races an append from the handler.
        val events = Collections.synchronizedList(ArrayList<Any?>())
        // The handler is set before "listen" is sent, so events pushed right after the
        // subscription are not lost. decodeEnvelope unwraps a success envelope into its value and
        // throws on an error envelope.
        dart().setMessageHandler("io.alrinix/events") { message, _ -> events.add(codec.decodeEnvelope(message)) }
        val latch = CountDownLatch(1)
        // "listen" is how an event channel subscription is encoded. The reply only signals that
        // the platform side took it, and the list keeps filling after this method returns.
        dart().send("io.alrinix/events", codec.encodeMethodCall(MethodCall("listen", null))) { latch.countDown() }
        await(latch)
        return events
    }

    @Test
    fun readyRepliesWithTheSettingsAndPushesDashboardAndRatesFirst() {
        val activity = start()
        val events = activity.listen()
        val reply = activity.call("ready") as Map<*, *>
        assertTrue(reply.containsKey("batteryExempt"))
        // The dashboard and rates pushes can follow the ready reply, so the looper is idled once
        // more before the first two events are read.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        val first = events.take(2).map { it as Map<*, *> }
        assertEquals(listOf("dashboard", "rates"), first.map { it["type"] })
        first.forEach { assertEquals(setOf("type", "value"), it.keys) }
        // No core runs in this test, so the first dashboard value reports Stopped.
        assertEquals("Stopped", (first[0]["value"] as Map<*, *>)["status"])
    }

    @Test
    fun aNewActivitysUiTakesTheProfilesDocumentOverFromTheOldOne() {
        // The old activity is set up first and destroyed only after the new one exists, so both
        // are alive when the new one starts.
        val old = Robolectric.buildActivity(AlrinixActivity::class.java).setup()
        val current = start()
        old.destroy()
        val asked = CountDownLatch(1)
        MethodChannel(current.dart(), "io.alrinix/profiles_doc").setMethodCallHandler { _, result ->
            asked.countDown()
            result.success(null)
        }
        // DartProfileWriter.channel is process-wide. The latch opens only if this call lands on
        // the current activity's Dart side, so the old activity's teardown must not leave the
        // channel pointing at its engine. A null result callback discards the reply.
        DartProfileWriter.channel!!.invokeMethod("document", null, null)
        await(asked)
    }

    @Test
    fun bindUiKernelAnswersWhetherAnOwnerIsBound() {
        val activity = start()
        // NativeCoreOwner is process-wide, so the test sets both states itself and leaves the
        // owner bound at the end.
        NativeCoreOwner.unbind()
        assertEquals(false, activity.call("kernel.bindUiKernel"))
        NativeCoreOwner.bind()
        assertEquals(true, activity.call("kernel.bindUiKernel"))
    }

    @Test
    fun intentTakeHandsTheViewLinkOverOnce() {
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("vless://x")))
        // The first take hands over the VIEW intent's data string. The second answers null,
        // showing the link is given out once.
        assertEquals("vless://x", activity.call("intent.take"))
        assertNull(activity.call("intent.take"))
    }

    @Test
    fun dataPathAndDiagnosticsFacts() {
        val activity = start()
        assertTrue((activity.call("data.path") as String).endsWith("/files"))
        assertEquals(Build.VERSION.SDK_INT, (activity.call("diagnostics.facts") as Map<*, *>)["sdk"])
    }

    @Test
    fun appliedConfigRoundTripsAndClears() {
        val activity = start()
        val applied = mapOf("fingerprint" to "f1", "options" to mapOf("log" to mapOf("level" to "warn")))
        // The round trip compares nested maps, so what the codec brings back must equal the stored
        // structure.
        activity.call("config.appliedSet", applied)
        assertEquals(applied, activity.call("config.appliedGet"))
        activity.call("config.appliedClear")
        assertNull(activity.call("config.appliedGet"))
    }

    @Test
    fun subscriptionForegroundReleaseTakesCoreServiceOutOfTheForeground() {
        val activity = start()
        val system = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedService pops one intent per call. Draining the intents the activity's start
        // queued leaves the next one as the intent this call starts.
        while (system.nextStartedService != null) Unit
        activity.call("subscription.foreground", mapOf("active" to true))
        val intent = system.nextStartedService
        assertEquals(CoreService::class.java.name, intent.component?.className)
        // Robolectric does not run a started service, so the test builds CoreService from the
        // captured intent and creates it. The foreground notification is asserted on that
        // instance.
        val controller = Robolectric.buildService(CoreService::class.java, intent).create()
        val service = controller.get()
        assertEquals(4, shadowOf(service).lastForegroundNotificationId)
        // Releasing the hold must reach this instance: it leaves the foreground and stops itself.
        activity.call("subscription.foreground", mapOf("active" to false))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun aReloadShowsAsASwitchOnTheDashboard() {
        val activity = start()
        val events = activity.listen()
        activity.call("ready")
        try {
            // The state hook is invoked directly, as the service would report a reload. A
            // dashboard push can lag behind the call, so the loop idles the looper until the
            // latest dashboard status reads Starting or ten seconds pass.
            BaseService.onStateChanged!!(BaseService.State.Reloading, "Home")
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            fun last() = events.map { it as Map<*, *> }.lastOrNull { it["type"] == "dashboard" }?.get("value") as Map<*, *>?
            while (last()?.get("status") != "Starting" && System.nanoTime() < deadline) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            }
            assertEquals("Starting", last()?.get("status"))
        } finally {
            // The hook state is process-wide. Returning it to Idle in finally keeps a failed
            // assertion from leaving later tests with a reloading state.
            BaseService.onStateChanged!!(BaseService.State.Idle, "")
        }
    }

    @Test
    fun subscriptionScheduleOfAnUnknownGroupAnswersNothing() {
        val activity = start()
        File(activity.filesDir, "documents").apply { mkdirs() }.resolve("profiles.json").writeText("""{"profiles":[],"groups":[]}""")
        // Clearing SecureBox.cached under its lock makes the next profiles read load the file just
        // written, not a document cached when the activity started.
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
        val reply = activity.call("profiles.platform", mapOf("op" to "subscription.schedule", "payload" to mapOf("id" to 999)))
        assertNull(reply)
    }

    @Test
    fun settingsResetDropsTheEntryTheBackupCarries() {
        val activity = start()
        activity.call("settings.set", mapOf("key" to "testConcurrent", "value" to 7))
        // The key is set, then reset. The check reads the backup's UI settings, so the reset must
        // remove the entry there too.
        activity.call("settings.reset", mapOf("keys" to listOf("testConcurrent")))
        val backupUi = (activity.call("data.documents") as Map<*, *>)["backupUi"] as Map<*, *>
        assertNull((backupUi["settings"] as Map<*, *>)["testConcurrent"])
    }

    @Test
    fun notificationStateFollowsThePermission() {
        val activity = start()
        // POST_NOTIFICATIONS is not granted at first. Adding a pair to expected replaces only
        // granted, so the second reply must differ in that key alone.
        val expected = mapOf("granted" to false, "enabled" to true, "sdk" to Build.VERSION.SDK_INT)
        assertEquals(expected, activity.call("notifications.state"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(expected + ("granted" to true), activity.call("notifications.state"))
    }

    @Test
    fun urlOpenStartsAViewOfTheUrl() {
        val activity = start()
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        // Activities already started are drained so that the next one popped is the view this call
        // starts.
        while (shadow.nextStartedActivity != null) Unit
        assertNull(activity.call("url.open", mapOf("url" to "https://example.com")))
        val started = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com", started.dataString)
    }

    /** The messages of the logcat events in [events] from index [from] on, waiting until one holds [wanted]. */
    private fun logcatMessages(events: List<Any?>, from: Int, wanted: String): List<String> {
        // Events from index from on are copied under the list's lock, and the message of every
        // entry in each logcat event is collected. The loop returns as soon as one message
        // contains wanted, or at the deadline. The caller's assertion then fails with the messages
        // as its text. Each pass idles the looper and sleeps 50 ms, so new lines can arrive and be
        // delivered.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (true) {
            val messages = synchronized(events) { events.drop(from).map { it as Map<*, *> } }
                .filter { it["type"] == "logcat" }
                .flatMap { ((it["value"] as Map<*, *>)["entries"] as List<*>).map { e -> (e as Map<*, *>)["message"] as String } }
            if (messages.any { wanted in it } || System.nanoTime() > deadline) return messages
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    @Test
    fun logcatViewerShowsTheAppsLogAndClearEmptiesIt() {
        val activity = start()
        val events = activity.listen()
        // The info line is logged and the debug line is not, because the viewer is opened with
        // level info. Messages come back as "tag: message".
        Log.i("BoxChannelTest", "before the clear")
        Log.d("BoxChannelTest", "below the level")
        activity.call("logs.logcat.visible", mapOf("visible" to true, "level" to "info"))
        val shown = logcatMessages(events, 0, "before the clear")
        assertTrue(shown.toString(), "BoxChannelTest: before the clear" in shown && shown.none { "below the level" in it })
        // mark is taken before the clear, so the second read looks only at events pushed after it.
        // None of them may repeat the line logged before the clear.
        val mark = events.size
        activity.call("logs.logcat.clear")
        Log.w("BoxChannelTest", "after the clear")
        val after = logcatMessages(events, mark, "after the clear")
        activity.call("logs.logcat.visible", mapOf("visible" to false))
        assertTrue(after.toString(), "BoxChannelTest: after the clear" in after && after.none { "before the clear" in it })
    }

    @Test
    fun uiVisibleSetsTheRuntimeCadence() {
        val activity = start()
        activity.call("ui.visible", mapOf("visible" to true))
        assertTrue(AlrinixBridge.cadence.visible)
        activity.call("ui.visible", mapOf("visible" to false))
        assertFalse(AlrinixBridge.cadence.visible)
    }

    @Test
    fun probeStartRunsOneGetOnTheOpenSession() {
        // Port 0 lets the system choose a free port. The response's declared length, 2, matches
        // the body "ok".
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ip") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("ok".toByteArray()) } }
        server.start()
        try {
            val activity = start()
            activity.call("dashboard.probe.open", mapOf("id" to "p"))
            val url = "http://127.0.0.1:${server.address.port}/ip"
            val reply = activity.call("dashboard.probe.start", mapOf("id" to "p", "url" to url, "timeoutMillis" to 5000)) as Map<*, *>
            assertEquals(listOf(200, "ok", null), listOf(reply["statusCode"], reply["body"], reply["error"]))
            // probe.get on the same id counts one started request after a single start.
            assertEquals(1, (activity.call("dashboard.probe.get", mapOf("id" to "p")) as Map<*, *>)["started"])
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun documentsSeedTheRuleSetListFromTheAsset() {
        val activity = start()
        activity.call("data.documents")
        // Reading data.documents is what seeds the file. Its text must equal the bundled asset's
        // exactly.
        val asset = activity.assets.open("routeprofiles/srslist.h").reader().use { it.readText() }
        assertEquals(asset, File(activity.filesDir, "routeprofiles/srslist.h").readText())
    }

    @Test
    fun aStoredNodeIsSharedAsALinkAndNodesMergeIntoOneConfig() {
        val activity = start()
        // Both stored nodes use the tag "A". The link is looked up by group name and tag, so it
        // comes from the vless node.
        File(activity.filesDir, "documents").apply { mkdirs() }.resolve("profiles.json").writeText(
            """{"profiles":[
               {"id":1,"gid":1,"type":"vless","name":"A","user_order":0,"outbound_json":"{\"type\":\"vless\",\"tag\":\"A\",\"uuid\":\"u\",\"server\":\"example.com\",\"server_port\":443,\"tls\":{\"enabled\":true}}"},
               {"id":2,"gid":1,"type":"trojan","name":"B","user_order":1,"outbound_json":"{\"type\":\"trojan\",\"tag\":\"A\",\"password\":\"p\",\"server\":\"example.org\",\"server_port\":443}"}],
               "groups":[{"id":1,"name":"Local","display_order":1}]}""",
        )
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
        val link = activity.call("profiles.platform", mapOf("op" to "nodeLink", "payload" to mapOf("group" to "Local", "tag" to "A")))
        assertEquals("vless://u@example.com:443?security=tls#A", link)
        // Merging nodes 1 and 2 gives two outbounds. The clash is resolved by renaming the second
        // "A" to "A-2", and one warning reports it.
        val merged = activity.call("profiles.platform", mapOf("op" to "profileMerge", "payload" to mapOf("ids" to listOf(1L, 2L)))) as Map<*, *>
        assertEquals(2, merged["outbounds"])
        assertEquals(listOf("the tag A is taken; renamed to A-2"), merged["warnings"])
    }

    @Test
    fun anUnknownMethodIsUnsupported() {
        // An unknown method comes back as an error coded unsupported, with the method name at the
        // end of its message, and not as notImplemented.
        val reply = start().call("no.such.method") as Failure
        assertEquals("unsupported", reply.code)
        assertTrue(reply.message!!, reply.message.endsWith(": no.such.method"))
    }
}
