/*
 * The steps that let the app read the name (SSID) of the connected Wi-Fi, which Android shows only
 * to apps holding location access while location is turned on. step 0 asks for
 * ACCESS_FINE_LOCATION, behind a dialog saying why; step 1 asks to turn location on when it is off.
 * Each step that is already satisfied is passed at once, so a device with both walks straight
 * through. The flow ends in finish: true once both hold, false as soon as the user declines,
 * cancels a dialog, or a screen cannot be opened.
 *
 * onDone is set by whoever starts the flow and is the "a flow is running" mark: finish clears it
 * before calling it, so the caller may start another run from inside its callback. The launchers
 * are registered at construction, as the host builds this object before it starts.
 */
package io.nekohasekai.sagernet.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.throneflclash.R

class WifiPermissionFlow(private val activity: ComponentActivity) {
    /** Called once with the outcome; non-null while a run is in progress. */
    var onDone: ((Boolean) -> Unit)? = null

    /** The step [next] runs: 0 location permission, 1 location turned on, later ones finish. */
    var step = 0

    private val permission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            step = 1
            next()
        } else {
            finish(false)
        }
    }

    // The location settings screen returns no result of its own: what counts is whether location
    // is on when the user comes back.
    private val locationSettings = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { finish(locationEnabled()) }

    /** Runs the current step; does nothing when no run is in progress (onDone unset). */
    fun next() {
        if (onDone == null) return
        when (step) {
            0 -> if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                step = 1
                next()
            } else {
                ask(R.string.wifi_permission_rationale) { permission.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
            }
            1 -> if (locationEnabled()) finish(true)
            else ask(R.string.wifi_location_off) { locationSettings.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            else -> finish(true)
        }
    }

    /** Ends the run with [granted]: clears onDone and the step first, then reports. */
    fun finish(granted: Boolean) {
        val done = onDone
        onDone = null
        step = 0
        done?.invoke(granted)
    }

    /**
     * Explains the step in a dialog; Continue runs [launch] (a launch that throws ends the run
     * with false), Not now or cancelling ends it with false.
     */
    private fun ask(message: Int, launch: () -> Unit) {
        if (activity.isFinishing) {
            finish(false)
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.wifi_permission)
            .setMessage(message)
            .setPositiveButton(R.string.wifi_permission_continue) { _, _ ->
                runCatching(launch).onFailure { finish(false) }
            }
            .setNegativeButton(R.string.not_now) { _, _ -> finish(false) }
            .setOnCancelListener(FirstStartPromptsCancelListener(2, this))
            .show()
    }

    private fun locationEnabled(): Boolean {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }
}
