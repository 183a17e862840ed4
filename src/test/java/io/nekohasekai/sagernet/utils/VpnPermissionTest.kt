/*
 * Without consent, two concurrent starts open one consent screen (marked as a deferred
 * start) and both get the answer VpnRequestActivity delivers: a refusal fails them with Denied.
 */
package io.nekohasekai.sagernet.utils

import android.content.Intent
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(application = SagerNet::class)
class VpnPermissionTest {
    @Test
    fun concurrentStartsShareOneRefusal() = runBlocking {
        // A non-null prepare intent makes VpnService.prepare report that consent is still missing.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        val net = RuntimeEnvironment.getApplication() as SagerNet
        val starts = List(2) {
            // UNDISPATCHED on Unconfined runs each start at once up to its first suspension, so
            // both are waiting for consent before the checks below. runCatching keeps any failure
            // inside the Result.
            async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { runCatching { VpnPermission.ensureGranted(net) } }
        }
        val opened = shadowOf(net).nextStartedActivity
        assertEquals(VpnRequestActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("io.alrinix.vpn.deferred_start", false))
        // No second activity was opened, so the second start joined the first one's request.
        assertNull(shadowOf(net).nextStartedActivity)

        VpnPermission.deliver(false)
        // yield gives runBlocking's loop one turn before the results are awaited.
        yield()
        // Both awaits finish only if the one refusal reached each waiting start.
        starts.forEach { assertTrue(it.await().exceptionOrNull() is VpnPermission.Denied) }
    }
}
