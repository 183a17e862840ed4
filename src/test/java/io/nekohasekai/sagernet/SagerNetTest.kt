/*
 * The Application as the manifest starts it, the service helpers the UI, tile, shortcuts and boot
 * call, and the toggle widget's tap. The core start runs on its own thread and the settings
 * documents are made on the default dispatcher, so both are awaited (bounded).
 */
package io.nekohasekai.sagernet

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import com.throneflclash.R
import io.nekohasekai.sagernet.appwidget.ToggleWidgetProvider
import io.nekohasekai.sagernet.appwidget.Widgets
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SagerNetTest {
    private val app = RuntimeEnvironment.getApplication() as SagerNet

    @Test
    fun coldStartBootstrapsTheCoreAndWritesTheSettingsDocument() {
        // The core starts once per process, and an earlier test of this run may have started it:
        // forget that start and create the Application again, as a new process would.
        CoreRuntime.startup = null
        app.onCreate()
        assertTrue(CoreRuntime.startup!!.ready.await(10, TimeUnit.SECONDS))
        // The note is logged just after ready opens.
        val settings = File(app.filesDir, "documents/settings.json")
        val deadline = System.currentTimeMillis() + 10_000
        while (!(settings.isFile && bootstrapLogged()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(bootstrapLogged())
        assertTrue(settings.isFile)
    }

    private fun bootstrapLogged() =
        ShadowLog.getLogs().any { it.msg.startsWith("core: cold-start bootstrap finished") }

    @Test
    fun quickStartsCarryTheirReasonsToTheServiceOfTheMode() {
        DataStore.serviceMode = "proxy"
        SagerNet.startServiceQuick(true)
        val boot = shadowOf(app).nextStartedService
        assertEquals(ProxyService::class.java.name, boot.component?.className)
        assertEquals(listOf("quick", "boot"), boot.getStringArrayListExtra(BaseService.EXTRA_START_REASONS))

        DataStore.serviceMode = "vpn"
        SagerNet.startServiceQuick(false)
        val quick = shadowOf(app).nextStartedService
        assertEquals(VpnService::class.java.name, quick.component?.className)
        assertEquals(listOf("quick"), quick.getStringArrayListExtra(BaseService.EXTRA_START_REASONS))

        // No service runs: a reload starts nothing.
        SagerNet.reloadService()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stateChangesReachDataStoreAndTheToggleWidgetFollows() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Bound without the provider's onUpdate: Robolectric calls that outside a broadcast,
        // where goAsync() has no result to hand to Widgets.push.
        val id = 1
        widgets.bindAppWidgetId(id, ComponentName(app, ToggleWidgetProvider::class.java))

        // The mode is set first: the state change draws the widgets off this thread too, and a
        // drawing that read an earlier test's mode could land after the one below.
        DataStore.serviceMode = "proxy"
        onServiceStateChanged(BaseService.State.Stopped, "")
        assertEquals(BaseService.State.Stopped, DataStore.serviceState)
        assertNull(DataStore.baseService)
        Widgets.updateWidgets(app)
        // A stopped service: a tap makes a quick start of the mode's service.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle_root).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(ProxyService::class.java.name, start.component?.className)
        assertEquals(listOf("quick"), start.getStringArrayListExtra(BaseService.EXTRA_START_REASONS))
    }
}
