/*
 * Tests the app's entry components on its own Application: the launcher's enable shortcut starts
 * the service only for a trusted caller, and the Flutter host's first start on Android 13+ asks
 * for the notification permission.
 */
package io.nekohasekai.sagernet.ui

import android.Manifest
import android.content.Intent
import io.alrinix.flutter.AlrinixActivity
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    /**
     * The getter reads the Application again on each use, so it always belongs to the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun enableShortcutStartsOnlyForATrustedCaller() {
        // With the service mode set to proxy, the trusted launch below is expected to start
        // ProxyService.
        DataStore.serviceMode = "proxy"
        // Each launch names the caller and also gives it the launching uid, so the uid check
        // agrees with the package. The shortcut activity must finish whether the caller is trusted
        // or not.
        fun launch(caller: String) {
            val controller = Robolectric.buildActivity(QuickEnableShortcut::class.java, Intent(Intent.ACTION_CREATE_SHORTCUT))
            shadowOf(controller.get()).setCallingPackage(caller)
            shadowOf(app.packageManager).setPackagesForUid(controller.get().launchedFromUid, caller)
            controller.create()
            assertTrue(controller.get().isFinishing)
        }
        launch("com.example.other")
        // A caller outside the app starts no service at all.
        assertNull(shadowOf(app).nextStartedService)
        launch(app.packageName)
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun freshHostStartAsksForNotifications() {
        // setup() drives the activity through create, start and resume. That first start is
        // expected to request POST_NOTIFICATIONS and nothing else.
        val activity = Robolectric.buildActivity(AlrinixActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
    }
}
