/*
 * One start's place in a VPN consent round: the shared deferred it awaits, and whether this start
 * created the round and so opens the dialog (the owner) or joined one already open.
 */
package io.nekohasekai.sagernet.utils

import kotlinx.coroutines.CompletableDeferred

class VpnConsentClaim(
    /** Compared by identity with VpnConsentGate.pending to tell the current round from a stale one. */
    val deferred: CompletableDeferred<VpnConsentOutcome>,
    val isOwner: Boolean,
)
