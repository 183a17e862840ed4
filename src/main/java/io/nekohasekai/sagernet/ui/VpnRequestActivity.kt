/*
 * The VPN consent screen: a translucent activity that shows the system's VPN consent dialog and
 * hands the answer to VpnPermission.deliver, which releases every start waiting on it. It is
 * opened two ways. VpnPermission.ensureGranted opens it with io.alrinix.vpn.deferred_start=true:
 * that start waits for the answer and goes on by itself. VpnService.onStartCommand opens it (or
 * its notification does) when a start found no consent; that start has already stopped, so on a
 * grant this activity starts the VPN service again. Consent that is already held counts as a
 * grant without any dialog.
 */
package io.nekohasekai.sagernet.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.VpnService as SystemVpnService
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.utils.VpnPermission

class VpnRequestActivity : ComponentActivity() {

    companion object {
        const val EXTRA_DEFERRED_START = "io.alrinix.vpn.deferred_start"
    }

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        finishWith(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the dialog launched by the first instance is still open, and its
        // result is delivered to this one.
        if (savedInstanceState != null) return
        val request = SystemVpnService.prepare(this)
        if (request == null) {
            finishWith(true)
            return
        }
        try {
            consent.launch(request)
        } catch (e: ActivityNotFoundException) {
            // Some builds ship without the consent dialog; no answer will ever come.
            Logs.w("vpn: consent dialog missing: ${e.message}")
            finishWith(false)
        }
    }

    private fun finishWith(granted: Boolean) {
        Logs.i("vpn: consent " + if (granted) "granted" else "refused")
        VpnPermission.deliver(granted)
        if (granted && !intent.getBooleanExtra(EXTRA_DEFERRED_START, false)) {
            runCatching {
                ContextCompat.startForegroundService(this, Intent(this, VpnService::class.java))
            }.onFailure { Logs.w("vpn: service restart after consent failed: ${it.message}") }
        }
        finish()
    }
}
