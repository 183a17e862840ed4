/*
 * Receives the result of the self-update's PackageInstaller session (UpdateInstaller.install
 * commits it with an explicit io.nekohasekai.sagernet.update.INSTALL_STATUS PendingIntent).
 * STATUS_PENDING_USER_ACTION carries the system's confirmation screen in EXTRA_INTENT, which is
 * opened; on success the app is replaced (and this process ends); any other status is a failure,
 * which ends the install in UpdateManager with the installer's message.
 */
package io.nekohasekai.sagernet.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import io.nekohasekai.sagernet.ktx.Logs

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "io.nekohasekai.sagernet.update.INSTALL_STATUS") return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    fail("the installer asked for confirmation without a screen to show")
                    return
                }
                runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { fail("the install confirmation could not open: ${it.message}") }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Logs.i("update: installed")
                UpdateManager.installingOffer = null
            }
            // STATUS_FAILURE_ABORTED is also what a refused confirmation gives.
            else -> fail(message?.takeIf { it.isNotBlank() } ?: "install failed (status $status)")
        }
    }

    private fun fail(message: String) {
        Logs.w("update: $message")
        val offer = UpdateManager.installingOffer ?: return
        UpdateManager.installingOffer = null
        UpdateManager.fail(offer, message)
    }
}
