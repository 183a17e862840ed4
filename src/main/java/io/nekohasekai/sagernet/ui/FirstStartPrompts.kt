/*
 * The prompts the Flutter host shows once, on its first start: the notification permission (the
 * host asks for it itself, through notificationPermission) and then the battery-optimisation
 * exemption (askBattery). Whatever the answer to the first, the second follows; declining or
 * leaving the battery prompt, or coming back from its settings screen still optimised, ends in a
 * short hint that the exemption can be given later (showLaterHint). Once the sequence reached the
 * battery step, shown stays true and the host skips it on later starts.
 *
 * The launchers are registered when the host is constructed, as AndroidX requires registration
 * before the activity starts; the dialog buttons and results are the FirstStartPrompts* listener
 * classes beside this file.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.throneflclash.R

class FirstStartPrompts(@JvmField val activity: ComponentActivity) {
    /** Asks for POST_NOTIFICATIONS; any answer continues to [askBattery]. */
    @JvmField
    val notificationPermission: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        callback(FirstStartPromptsActivityResultCallback(this, 0)),
    )

    /** Opens the exemption request; on return a still-optimised app gets [showLaterHint]. */
    @JvmField
    val batterySettings: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        callback(FirstStartPromptsActivityResultCallback(this, 1)),
    )

    /**
     * Whether the first-start sequence already reached the battery step. Read from the
     * preferences on each use: the host builds this object before it has a context to read them.
     */
    val shown: Boolean
        get() = prefs().getBoolean(KEY_SHOWN, false)

    /**
     * Last step of the sequence: asks for the battery-optimisation exemption unless the app has
     * it (or the system has no such optimisation, before Android 6). A host already finishing
     * shows no dialog.
     */
    fun askBattery() {
        prefs().edit().putBoolean(KEY_SHOWN, true).apply()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isExempt() || activity.isFinishing) return
        val request = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.fromParts("package", activity.packageName, null),
        )
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.battery_optimization)
            .setMessage(R.string.battery_optimization_rationale)
            .setPositiveButton(R.string.wifi_permission_continue, FirstStartPromptsIntentClickListener(this, request))
            .setNegativeButton(R.string.not_now, FirstStartPromptsClickListener(this, 2))
            .setOnCancelListener(FirstStartPromptsCancelListener(1, this))
            .show()
    }

    /** Tells the user where the exemption can be given later. */
    fun showLaterHint() {
        Toast.makeText(activity, R.string.battery_optimization_later, Toast.LENGTH_LONG).show()
    }

    private fun isExempt(): Boolean {
        val power = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return power.isIgnoringBatteryOptimizations(activity.packageName)
    }

    private fun prefs() = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "first_start"
        const val KEY_SHOWN = "shown"

        /** The Java callback serves both result types (by classId), so it is declared raw. */
        @Suppress("UNCHECKED_CAST")
        fun <O> callback(raw: FirstStartPromptsActivityResultCallback) = raw as ActivityResultCallback<O>
    }
}
