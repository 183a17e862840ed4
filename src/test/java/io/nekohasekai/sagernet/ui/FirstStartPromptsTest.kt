/*
 * Tests the first-start battery prompt and the Wi-Fi permission flow on a plain themed activity
 * (the Flutter host is not needed for either): declining the battery prompt ends in the later
 * hint and marks the sequence shown; the Wi-Fi flow passes straight through when location access
 * and location are on, and a cancelled explanation ends the run with false and frees it.
 */
package io.nekohasekai.sagernet.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.throneflclash.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirstStartPromptsTest {
    /** An activity with the app theme, created but not started, so launchers can still register. */
    private fun created() = Robolectric.buildActivity(AppCompatActivity::class.java).also {
        it.get().setTheme(R.style.AppTheme)
        it.create()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun decliningBatteryPromptShowsLaterHint() {
        val controller = created()
        val prompts = FirstStartPrompts(controller.get())
        controller.start().resume()
        assertFalse(prompts.shown)

        prompts.askBattery()
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(prompts.shown)
        assertEquals(
            controller.get().getString(R.string.battery_optimization_later),
            ShadowToast.getTextOfLatestToast(),
        )
    }

    @Test
    fun wifiFlowEndsWithTheOutcome() {
        val controller = created()
        val flow = WifiPermissionFlow(controller.get())
        controller.start().resume()
        val outcomes = mutableListOf<Boolean>()

        flow.onDone = { outcomes += it }
        flow.next()
        latestDialog()!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false), outcomes)
        assertNull("a finished run frees the flow", flow.onDone)

        shadowOf(controller.get().application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = controller.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(location).setLocationEnabled(true)
        flow.onDone = { outcomes += it }
        flow.next()
        assertEquals(listOf(false, true), outcomes)
    }
}
