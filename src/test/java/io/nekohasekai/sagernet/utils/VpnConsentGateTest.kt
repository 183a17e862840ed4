/*
 * A timed-out or failed consent round is settled only if it is still the current one: a claim
 * on an earlier round leaves the newer pending request alone, the current one ends CANCELLED.
 */
package io.nekohasekai.sagernet.utils

import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class VpnConsentGateTest {
    @Test
    fun settlesOnlyTheCurrentRound() {
        val gate = VpnConsentGate()
        val current = CompletableDeferred<VpnConsentOutcome>()
        gate.pending = current
        gate.waiters = 2

        gate.completeIfCurrent(VpnConsentClaim(CompletableDeferred(), true))
        assertFalse(current.isCompleted)
        assertEquals(2, gate.waiters)

        gate.completeIfCurrent(VpnConsentClaim(current, false))
        assertEquals(VpnConsentOutcome.CANCELLED, current.getCompleted())
        assertNull(gate.pending)
    }
}
