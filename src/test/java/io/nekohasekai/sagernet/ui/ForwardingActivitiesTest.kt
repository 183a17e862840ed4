/*
 * Tests the activities that only hand over to the Flutter host: a shared text reaches it as
 * EXTRA_TEXT (the stream of the same share is dropped), a VIEW link as VIEW with its data, and the
 * switch dialog brings the host to the front; each finishes itself.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import io.alrinix.flutter.AlrinixActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForwardingActivitiesTest {
    private fun forwarded(incoming: Intent): Intent {
        val activity = Robolectric.buildActivity(MainActivity::class.java, incoming).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.also {
            assertEquals(AlrinixActivity::class.java.name, it.component?.className)
        }
    }

    @Test
    fun sharedTextWinsOverItsStream() {
        val out = forwarded(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "vless://x")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://a/b"))
        )
        assertEquals("vless://x", out.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(out.action)
    }

    @Test
    fun viewLinkStaysAView() {
        val out = forwarded(Intent(Intent.ACTION_VIEW, Uri.parse("vless://x")))
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("vless://x", out.dataString)
    }

    @Test
    fun switchBringsTheHostForward() {
        val activity = Robolectric.buildActivity(SwitchActivity::class.java).setup().get()
        val out = shadowOf(activity).nextStartedActivity
        assertEquals(AlrinixActivity::class.java.name, out.component?.className)
        assertTrue(out.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertTrue(activity.isFinishing)
    }
}
