/*
 * Tests the foreground services as the app starts them, on its own Application: a service.start
 * from the UI in proxy mode starts ProxyService, whose runner reaches Connected once the UI's core
 * start (the native core stand-in) is marked running, and service.stop stops it; mode.set stores
 * the outbound mode; the tile and the boot receiver start the service on the quick path with the
 * config the UI last applied, or without one with the config the native core builds, and the
 * tile's start asks a listening UI to start the core; turning starting on boot on enables the boot
 * receiver; a connected service has the visible UI handle its commands, and a LAN port change alone
 * reloads it; VpnService opens no tun without consent.
 * The system's part, running the service the app asked for, is played with a ServiceController.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.service.quicksettings.Tile
import io.alrinix.bridge.AppliedConfigStore
import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.SecureBox
import io.alrinix.bridge.AppSupplier
import io.alrinix.bridge.VpnTunInterface
import io.alrinix.bridge.awaitSettledDocuments
import io.alrinix.flutter.AlrinixActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app get() = RuntimeEnvironment.getApplication() as SagerNet

    @Before
    fun profileSelectedInProxyMode() {
        File(app.filesDir, "documents").apply { mkdirs() }.resolve("profiles.json").writeText(
            """{"profiles":[{"id":1,"gid":1,"type":"socks","name":"Home","user_order":0,
               "outbound_json":"{\"type\":\"socks\",\"tag\":\"proxy\"}"}],
               "groups":[{"id":1,"name":"Local","display_order":1}]}""",
        )
        synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
        DataStore.selectedProxy = 1L
        DataStore.serviceMode = "proxy"
        ShadowVpnService.setPrepareResult(null)
    }

    /** The services this test ran; the system destroys each once it stopped itself. */
    private val ran = ArrayList<ServiceController<ProxyService>>()

    @After
    fun destroyWhatRan() {
        ran.forEach { it.destroy() }
        assertNull(BaseService.running)
    }

    private fun idleUntil(done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!done() && System.nanoTime() < deadline) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        return done()
    }

    private fun awaitState(state: BaseService.State) {
        idleUntil { DataStore.serviceState == state }
        assertEquals(state, DataStore.serviceState)
    }

    /** Plays the system: runs the service the app last asked to start; null when it asked none. */
    private fun runStartedService(): ProxyService? {
        val intent = shadowOf(app).nextStartedService ?: return null
        assertEquals(ProxyService::class.java.name, intent.component?.className)
        val controller = Robolectric.buildService(ProxyService::class.java, intent).also { ran += it }
        return controller.create().startCommand(0, 1).get()
    }

    /**
     * What the UI stores after it applied a config, which a quick start reuses; stored once the
     * app's own start has written its documents, as the UI applies after that start.
     */
    private fun uiAppliedConfig() {
        awaitSettledDocuments()
        AppliedConfigStore.store(
            AppliedConfigStore.fingerprint(),
            mapOf("coreConfig" to "{\"outbounds\":[{\"tag\":\"proxy\"}]}", "involvedProfileIds" to listOf(1L)),
        )
    }

    private fun call(channel: MethodChannel, method: String, arguments: Any?): Pair<Any?, String?> {
        var reply: Pair<Any?, String?>? = null
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result to null }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = null to "$errorCode: $errorMessage" }
            override fun notImplemented() { reply = null to "notImplemented" }
        })
        assertTrue("no reply to $method", idleUntil { reply != null })
        return reply!!
    }

    /** Listens on the event channel as Dart does; the events, in order. */
    private fun listen(engine: FlutterEngine): List<Map<*, *>> {
        val codec = StandardMethodCodec.INSTANCE
        val events = Collections.synchronizedList(ArrayList<Map<*, *>>())
        engine.dartExecutor.dartSide.setMessageHandler("io.alrinix/events") { message, _ -> events.add(codec.decodeEnvelope(message) as Map<*, *>) }
        engine.dartExecutor.dartSide.send("io.alrinix/events", codec.encodeMethodCall(MethodCall("listen", null))) { }
        return events
    }

    private fun List<Map<*, *>>.named(type: String) = synchronized(this) { filter { it["type"] == type } }

    /** The UI, listening, started ProxyService and its core, which reached Connected; its box channel and events. */
    private fun connectedWithUi(): Pair<MethodChannel, List<Map<*, *>>> {
        val engine = Robolectric.buildActivity(AlrinixActivity::class.java).setup().get().flutterEngine!!
        val events = listen(engine)
        val box = MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/box")
        call(box, "service.start", null)
        runStartedService()
        call(MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/native_core"), "core.nativeStart", mapOf("coreConfig" to "{\"outbounds\":[]}", "identity" to "ui"))
        call(box, "state.markRunning", mapOf("involvedProfileIds" to listOf(1)))
        awaitState(BaseService.State.Connected)
        return box to events
    }

    @Test
    fun proxyModeStartReachesConnectedAndStopStops() {
        val engine = Robolectric.buildActivity(AlrinixActivity::class.java).setup().get().flutterEngine!!
        val box = MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/box")
        val nativeCore = MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/native_core")
        assertEquals(null to null, call(box, "service.start", null))
        val service = runStartedService()!!
        awaitState(BaseService.State.Connecting)
        // The UI starts the core and reports it running.
        val started = call(nativeCore, "core.nativeStart", mapOf("coreConfig" to "{\"outbounds\":[]}", "identity" to "ui")).first as Map<*, *>
        assertTrue(started["handle"] as Long > 0)
        call(box, "state.markRunning", mapOf("involvedProfileIds" to listOf(1)))
        awaitState(BaseService.State.Connected)
        assertTrue(DataStore.baseService === service)
        assertNull(DataStore.vpnService)

        assertEquals(null to null, call(box, "service.stop", null))
        awaitState(BaseService.State.Stopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun modeSetStoresAKnownModeAndRefusesAnOther() {
        val engine = Robolectric.buildActivity(AlrinixActivity::class.java).setup().get().flutterEngine!!
        val box = MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/box")
        assertEquals("global" to null, call(box, "mode.set", mapOf("mode" to "global")))
        assertEquals("global", DataStore.configurationStore.getString("alrinix_outbound_mode", null))
        val (_, error) = call(box, "mode.set", mapOf("mode" to "everything"))
        assertTrue(error!!, error.contains("Unknown mode: everything"))
        assertEquals("global", DataStore.configurationStore.getString("alrinix_outbound_mode", null))
    }

    @Test
    fun tileTapStartsTheServiceAndShowsTheProfileWhenConnected() {
        uiAppliedConfig()
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(listOf("quick"), intent.getStringArrayListExtra(BaseService.EXTRA_START_REASONS))
        runStartedService()
        awaitState(BaseService.State.Connected)
        assertTrue(idleUntil { tile.qsTile.state == Tile.STATE_ACTIVE })
        assertEquals("Home", tile.qsTile.label)
    }

    @Test
    fun aQuickStartWithoutAnAppliedConfigBuildsOneAndConnects() {
        // No UI owns the profiles document (an activity an earlier test started would still own it).
        DartProfileWriter.channel = null
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        runStartedService()
        awaitState(BaseService.State.Connected)
        assertEquals(listOf("1"), DataStore.runningProfiles)
    }

    @Test
    fun tileTapWithoutAnAppliedConfigAsksTheListeningUiToStart() {
        val events = listen(Robolectric.buildActivity(AlrinixActivity::class.java).setup().get().flutterEngine!!)
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        runStartedService()
        assertTrue(idleUntil { events.named("startWanted").isNotEmpty() })
        assertEquals("quick", events.named("startWanted").single()["value"])
    }

    @Test
    fun theConnectedServiceHasTheVisibleUiHandleItsCommandsEverySecond() {
        val (_, events) = connectedWithUi()
        val before = events.named("handleUiCommand").size
        assertTrue(idleUntil { events.named("handleUiCommand").size >= before + 2 })
    }

    @Test
    fun aLanPortChangeAloneReloadsTheConnectedService() {
        val (box, events) = connectedWithUi()
        while (shadowOf(app).nextStartedService != null) Unit
        val lan = call(box, "dashboard.lan.set", mapOf("enabled" to false, "port" to 2090)).first as Map<*, *>
        assertEquals("2090-127.0.0.1", lan["stamp"])
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertTrue(idleUntil { events.named("lan").isNotEmpty() })
    }

    @Test
    fun bootStartsTheServiceWhenStartOnBootIsOn() {
        // Starting on boot is turned on from the UI: the receiver is enabled. (Robolectric delivers
        // to a manifest receiver whatever its enabled state, so the off case cannot be told apart here.)
        val engine = Robolectric.buildActivity(AlrinixActivity::class.java).setup().get().flutterEngine!!
        call(MethodChannel(engine.dartExecutor.dartSide, "io.alrinix/box"), "settings.set", mapOf("key" to "rememberEnable", "value" to true))
        val receiver = AppSupplier(1)() as ComponentName
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
        uiAppliedConfig()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(listOf("quick", "boot"), intent.getStringArrayListExtra(BaseService.EXTRA_START_REASONS))
        runStartedService()
        awaitState(BaseService.State.Connected)
    }

    @Test
    fun noTunWithoutVpnConsent() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        val vpn = Robolectric.buildService(VpnService::class.java).create().get()
        val tunJson = "{\"mtu\":1500,\"inet4Address\":[\"172.19.0.1/30\"],\"autoRoute\":true}"
        val refused = runCatching { vpn.openTunJson(tunJson, VpnTunInterface(vpn)) }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
        assertEquals("android: missing VPN permission", refused!!.message)
    }
}
