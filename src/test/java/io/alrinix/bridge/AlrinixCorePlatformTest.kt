/*
 * Exercises AlrinixCorePlatform.platformRequest, the string entry point the core calls, under
 * Robolectric: fixed answers and error texts, the default-interface monitor driven through shadow
 * ConnectivityManager callbacks, and test sessions run against a local HttpServer. The session
 * tests share setup: twoProfiles writes a two-profile document, points the test, download and
 * exit-lookup URLs at the server and installs a Dart owner on io.alrinix/profiles_doc that records
 * profile patches. session() starts a request and polls TestSessionClient until a newer session
 * stops running. hits and patches record what reached the server and the owner, and
 * stopServerAndOwner stops the server and drops the channel after each test.
 */
package io.alrinix.bridge

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import io.alrinix.core.Core
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The core's platform requests always answer a string, and the default-interface monitor
 * reports the current network's interface; also the test sessions they start.
 */
@RunWith(RobolectricTestRunner::class)
class AlrinixCorePlatformTest {
    @Test
    fun answersKnownUnknownAndFailingRequests() {
        // The auto-detect query answers the literal "true", and an unrecognised method comes back
        // as text naming it rather than as an exception.
        assertEquals("true", AlrinixCorePlatform.platformRequest("use_platform_auto_detect_interface_control", ""))
        assertEquals("unknown platform_request method: nope", AlrinixCorePlatform.platformRequest("nope", ""))
        // No VpnService runs: open_tun reports -1 instead of throwing.
        assertEquals("-1", AlrinixCorePlatform.platformRequest("open_tun", "{\"options\":1}"))
        // A malformed DNS message (one Base64 character ends no quantum; Android skips mere
        // non-alphabet characters) fails into the redacted failure text.
        val failed = AlrinixCorePlatform.platformRequest("dns_exchange", "{\"ctx\":1,\"message\":\"A\"}")
        // The answer doubles as the assertion message, so a failure shows it whole; only the
        // prefix and the exception's class name are fixed, and the detail between them is left
        // free.
        assertTrue(failed, failed.startsWith("platform_request failed: dns_exchange: ") && failed.endsWith("(IllegalArgumentException)"))
    }

    @Test
    fun aNetworkLostAfterAnotherBecameCurrentLeavesTheInterface() {
        // The monitor reports into a core instance, and the status JSON's defaultInterface field
        // is what the assertions read, polled because the callback's effect may land on another
        // thread.
        val handle = Core.startInstance("""{"outbounds":[]}""")
        val reported = { JSONObject(Core.instanceStatus(handle)).getString("defaultInterface") }
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        AlrinixCorePlatform.platformRequest("start_default_interface_monitor", "{\"listener\":$handle}")
        try {
            // The newest registered network callback is taken as the monitor's.
            val callback = shadowOf(connectivity).networkCallbacks.last()
            val old = ShadowNetwork.newInstance(100)
            val current = ShadowNetwork.newInstance(101)
            // Only network 101 gets link properties, so network 100 has no interface name to
            // resolve.
            shadowOf(connectivity).setLinkProperties(current, LinkProperties().apply { interfaceName = "lo" })
            val validated = ShadowNetworkCapabilities.newInstance()
            shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // A validated capability change on the current network makes the monitor report its
            // interface; the loop waits up to 5 s, checking every 10 ms, for "lo".
            callback.onCapabilitiesChanged(current, validated)
            val deadline = System.currentTimeMillis() + 5_000
            while (reported() != "lo" && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals("lo", reported())
            // The old network's loss, which cannot be resolved any more, comes after the switch.
            callback.onLost(old)
            // A fixed 300 ms pause gives any reaction to onLost time to reach the status before it
            // is checked again.
            Thread.sleep(300)
            assertEquals("lo", reported())
        } finally {
            // Closing the monitor and the instance in finally keeps the callback and the handle
            // from outliving a failed assertion.
            AlrinixCorePlatform.platformRequest("close_default_interface_monitor", "{\"listener\":$handle}")
            Core.closeInstance(handle)
        }
    }

    /** Requests per path to the server below. */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * On 127.0.0.1: /204 answers at once, /down sends 256 KiB in pieces 80 ms apart (so a download
     * is seen running), /ip answers the exit as an ip provider does, with the address it saw.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every request is counted under its path before it is answered, and its body is read to
        // the end first.
        createContext("/") { exchange ->
            hits.getOrPut(exchange.requestURI.path) { AtomicInteger() }.incrementAndGet()
            exchange.requestBody.readBytes()
            when (exchange.requestURI.path) {
                "/down" -> {
                    // The declared length 8 × 32768 = 262144 bytes (256 KiB) matches the eight
                    // chunks written; with an 80 ms sleep after each flush, one download lasts at
                    // least 640 ms.
                    exchange.sendResponseHeaders(200, 8 * 32768L)
                    repeat(8) { exchange.responseBody.write(ByteArray(32768)); exchange.responseBody.flush(); Thread.sleep(80) }
                }
                "/ip" -> {
                    val body = "{\"ip\":\"${exchange.remoteAddress.address.hostAddress}\",\"country_code\":\"NL\"}".toByteArray()
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                else -> exchange.sendResponseHeaders(204, -1)
            }
            exchange.close()
        }
        // Port 0 lets the system choose a free port, which base reads back from the started
        // server.
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /** The profile patches the profiles document owner was sent, by profile id. */
    private val patches = Collections.synchronizedList(ArrayList<Pair<String, Map<*, *>>>())

    @After
    fun stopServerAndOwner() {
        // stop(0) shuts the server without delay, and clearing the channel leaves no owner behind
        // for the next test.
        server.stop(0)
        DartProfileWriter.channel = null
    }

    /** Two socks profiles in the profiles document, an owner that takes writes, tests aimed at [server]. */
    private fun twoProfiles() {
        // The escaped quotes keep the socks outbound as a JSON string value inside outbound_json.
        val outbound = "{\\\"type\\\":\\\"socks\\\",\\\"server\\\":\\\"127.0.0.1\\\",\\\"server_port\\\":1080}"
        File(RuntimeEnvironment.getApplication().filesDir, "documents").apply { mkdirs() }.resolve("profiles.json").writeText(
            """{"profiles":[{"id":1,"gid":1,"type":"socks","name":"A","outbound_json":"$outbound"},
               {"id":2,"gid":1,"type":"socks","name":"B","outbound_json":"$outbound"}],
               "groups":[{"id":1,"name":"Local","display_order":1}]}""",
        )
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
        val engine = FlutterEngine()
        // The owner reads profilePatches from the envelope's arguments, records each id with its
        // fields, and answers an empty map to every call.
        MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/profiles_doc").setMethodCallHandler { call, result ->
            val arguments = (call.arguments as Map<*, *>)["arguments"] as Map<*, *>
            (arguments["profilePatches"] as? Map<*, *>)?.forEach { (id, fields) -> patches += id as String to fields as Map<*, *> }
            result.success(emptyMap<String, Any>())
        }
        DartProfileWriter.isMainThread = { true }
        DartProfileWriter.channel = MethodChannel(engine.dartExecutor.binaryMessenger, "io.alrinix/profiles_doc")
        // All three URLs point at the local server, so hits counts exactly the requests a session
        // makes.
        SettingsRegistry.TEST_URL.value = "$base/204"
        SettingsRegistry.SIMPLE_DL_URL.value = "$base/down"
        SettingsRegistry.EXIT_LOOKUP_PROVIDER.value = "$base/ip"
    }

    /** Starts a session as the core does and waits for it to end. */
    private fun session(request: String): TestUiState {
        // The session number before the start is the baseline; a state with a larger number that
        // is no longer running means this request's session ended, checked every 20 ms for up to
        // 20 s.
        val before = TestSessionClient.mutableState.value.session
        assertEquals("true", AlrinixCorePlatform.platformRequest("test_session_start", request))
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val state = TestSessionClient.mutableState.value
            if (state.session > before && !state.running) return state
            Thread.sleep(20)
        }
        throw AssertionError("session $request did not end")
    }

    @Test
    fun speedTestSessionShowsLiveSpeedAndSavesWhatTheCoreMeasured() {
        twoProfiles()
        val events = Collections.synchronizedList(ArrayList<Map<String, Any?>>())
        // Events are collected in parallel on Dispatchers.Default, so unfinished download stages
        // can still be inspected after the session ends.
        val watch = CoroutineScope(Dispatchers.Default).apply { launch { AlrinixTestSessions.sessions.collect { events += it } } }
        try {
            // speedMode 3: a plain download of the simple download URL.
            assertEquals(2, session("{\"kind\":2,\"speedMode\":3,\"ids\":[1,2]}").ok)
            // Each of the two profiles downloads /down once.
            assertEquals(2, hits["/down"]?.get())
            // Only unfinished download-stage speed events count, and at least one must carry a
            // dlBps above zero, which the 80 ms pacing gives time to appear.
            val live = events.mapNotNull { it["speed"] as? Map<*, *> }.filter { it["finished"] == false && it["stage"] == "download" }
            assertTrue("no live download in $events", live.any { (it["dlBps"] as Double) > 0 })
            for (id in listOf("1", "2")) {
                // Each profile receives exactly one patch, whose dl_speed reads like "12.3 Mbps"
                // with a positive number before the space.
                val speed = patches.single { it.first == id }.second["dl_speed"] as String
                assertTrue(speed, speed.endsWith(" Mbps") && speed.substringBefore(' ').toDouble() > 0)
            }
        } finally {
            watch.cancel()
        }
        // speedMode 4 asks the country alone: no transfer, no URL test, one lookup per profile.
        patches.clear()
        // Clearing both records makes the second session's counts stand alone.
        hits.clear()
        val country = session("{\"kind\":2,\"speedMode\":4,\"ids\":[1,2]}")
        // Only /ip is requested, twice; /204 and /down do not appear in the map at all.
        assertEquals(mapOf("/ip" to 2), hits.mapValues { it.value.get() })
        // Both profiles answer NL, so the countries summary holds one entry with count 2.
        assertEquals(listOf("NL" to 2), country.countries.map { it.code to it.count })
        for (id in listOf("1", "2")) {
            val fields = patches.single { it.first == id }.second
            assertEquals("NL", fields["test_country"])
            assertEquals("127.0.0.1", fields["ip_out"])
        }
    }

    @Test
    fun urlTestProbesEachProfileOnce() {
        twoProfiles()
        // kind 0 with two ids ends with two successes and exactly two /204 requests, one per
        // profile.
        assertEquals(2, session("{\"kind\":0,\"ids\":[1,2]}").ok)
        assertEquals(2, hits["/204"]?.get())
    }
}
