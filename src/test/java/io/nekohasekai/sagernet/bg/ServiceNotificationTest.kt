/*
 * A traffic report changes the service notification's text to the reported rate; with the
 * screen off the speed is not updated at all.
 * The notification's "stop" button (a package-scoped broadcast) stops the runner.
 */
package io.nekohasekai.sagernet.bg

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceNotificationTest {
    private val service = Robolectric.buildService(ProxyService::class.java).create().get()

    private fun text() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

    @Test
    fun speedReportUpdatesTheText() = runBlocking {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notification = ServiceNotification(service, "Home", "service-proxy", true)
        // Android's Formatter counts in thousands: 1024 B/s reads "1.02 kB/s".
        notification.postNotificationSpeedUpdate(SpeedDisplayData(1024, 0, 0, 0, 0, 0))
        assertTrue(text().orEmpty().contains("1.02 kB/s"))

        notification.onReceive(service, Intent(Intent.ACTION_SCREEN_OFF))
        notification.postNotificationSpeedUpdate(SpeedDisplayData(4096, 0, 0, 0, 0, 0))
        assertTrue(text().orEmpty().contains("1.02 kB/s"))
    }

    @Test
    fun stopButtonStopsTheRunner() {
        service.data.registerActions()
        service.sendBroadcast(Intent("stop").setPackage(service.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BaseService.State.Stopped, service.data.state)
    }
}
