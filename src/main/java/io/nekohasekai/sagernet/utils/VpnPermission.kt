/*
 * Makes concurrent starts share one VPN consent dialog and one answer. ensureGranted returns at
 * once when VpnService.prepare reports consent is held. Otherwise it claims the shared deferred
 * under the gate lock: the first claimant launches VpnRequestActivity, and later claimants join
 * the same deferred. Every start awaits that deferred, which deliver completes and clears.
 * Timeouts, cancellations and launch failures each settle the round under the same lock, and a
 * grant is checked again with prepare before returning.
 */
package io.nekohasekai.sagernet.utils

import android.content.Intent
import android.net.VpnService
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import io.nekohasekai.sagernet.ktx.Logs

/**
 * Ensures `VpnService.prepare` consent was granted, opening the consent dialog through [VpnRequestActivity] when it is missing. Re-checks readiness after the user accepts; throws [Denied] on a non-grant so callers can surface it.
 */
object VpnPermission {
    /** Thrown when consent was denied. */
    class Denied(message: String) : IllegalStateException(message)

    // Consent funnel. Only the start that creates the pending request opens the dialog; every concurrent start joins the same deferred. The gate lock makes the pending/launched/waiters transitions atomic. `launched` records that the owner's dialog was handed to the OS; while it is set, a cancelled wait leaves the pending request in place for [deliver] to resolve.
    private val gate = VpnConsentGate()

    /**
     * Resolves every start waiting on the in-flight consent request with [granted]. Does nothing when no request is pending.
     */
    fun deliver(granted: Boolean) {
        val outcome = if (granted) VpnConsentOutcome.GRANTED else VpnConsentOutcome.DENIED
        synchronized(gate.lock) {
            // A repeated deliver, or one that arrives after the gate was cleared, finds pending
            // null and changes nothing.
            val current = gate.pending ?: return
            // The gate is cleared before the deferred is completed, so a start that arrives
            // afterwards creates a fresh request instead of joining the finished one.
            gate.pending = null
            gate.waiters = 0
            gate.launched = false
            current.complete(outcome)
        }
    }

    /**
     * Guarantees VPN consent is granted, opening the consent dialog when it is missing. Returns once granted; throws [Denied] on denial or if the dialog is not answered in time. When consent is already held this returns immediately without opening any UI.
     */
    suspend fun ensureGranted(net: SagerNet) {
        // Never opens any UI when consent is already held.
        if (VpnService.prepare(net) == null) return
        // The claim records the shared deferred and whether this start owns the dialog.
        val claim = synchronized(gate.lock) {
            val existing = gate.pending
            if (existing != null) {
                // A joiner only increments the waiter count and never launches a second dialog.
                gate.waiters += 1
                VpnConsentClaim(existing, false)
            } else {
                val fresh = CompletableDeferred<VpnConsentOutcome>()
                gate.pending = fresh
                // The owner counts itself as the first waiter, so if it is the only waiter and is
                // cancelled, the count drops to zero.
                gate.waiters = 1
                gate.launched = false
                VpnConsentClaim(fresh, true)
            }
        }
        if (claim.isOwner) {
            Logs.i("vpn: waiting for the consent dialog before starting the service")
            val intent = Intent(net, VpnRequestActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("io.alrinix.vpn.deferred_start", true)
            try {
                net.startActivity(intent)
                // Mark the dialog as launched, unless the request was already resolved in the meantime.
                synchronized(gate.lock) {
                    // This is an identity check. If the round was resolved and possibly replaced
                    // after startActivity, launched must not be set on a request this start does
                    // not own.
                    if (gate.pending === claim.deferred) {
                        gate.launched = true
                    }
                }
            } catch (e: Exception) {
                Logs.w("vpn: consent dialog could not open: " + e.message)
                gate.completeIfCurrent(claim)
            }
        } else {
            Logs.i("vpn: joining the consent dialog another start already opened")
        }

        // Waits up to five minutes for the answer; `null` means the wait timed out.
        val outcome = try {
            withTimeoutOrNull(300_000L) {
                claim.deferred.await()
            }
        } catch (e: CancellationException) {
            // Withdraw from the round. The last waiter out retires the pending request when the dialog never reached the OS.
            synchronized(gate.lock) {
                if (gate.pending === claim.deferred) {
                    if (gate.waiters > 0) gate.waiters -= 1
                    // For example, with an owner and one joiner whose dialog never launched,
                    // waiters goes 2 to 1 to 0 as both are cancelled, and the second cancellation
                    // clears pending. If the dialog was launched, pending stays for deliver.
                    if (gate.waiters == 0 && !gate.launched) {
                        gate.pending = null
                        gate.launched = false
                    }
                }
            }
            throw e
        }
        // Timed out: resolve this round so a later start cannot join a stale request.
        if (outcome == null) {
            gate.completeIfCurrent(claim)
        }
        // Both DENIED and a timed-out null reach this point, and the message tells them apart.
        if (outcome != VpnConsentOutcome.GRANTED) {
            throw Denied(
                if (outcome == VpnConsentOutcome.DENIED) "VPN permission denied"
                else "VPN permission denied: the consent dialog was not answered",
            )
        }
        // A grant landed; re-check that the system really holds consent now.
        if (VpnService.prepare(net) != null) {
            throw Denied("VPN permission denied")
        }
    }
}
