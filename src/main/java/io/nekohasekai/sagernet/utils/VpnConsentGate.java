/*
 * The lock and shared state of VpnPermission's consent round: one pending CompletableDeferred
 * request, the number of starts waiting on it, and whether its dialog reached the OS. The fields
 * are only read and written under lock.
 */
package io.nekohasekai.sagernet.utils;

import kotlinx.coroutines.CompletableDeferred;

public final class VpnConsentGate {
   public final Object lock;
   /**
    * The pending request of the current round, or null when none is in flight.
    */
   public CompletableDeferred<VpnConsentOutcome> pending;
   /**
    * The number of starts waiting on pending. It is reset to 0 when a request completes.
    */
   public int waiters;
   /**
    * True once the owner's dialog was handed to the OS; a cancelled wait then leaves pending for
    * VpnPermission.deliver.
    */
   public boolean launched;

   public VpnConsentGate() {
      // pending starts null here, so completeIfCurrent matches nothing until a deferred is stored.
      this.lock = new Object();
   }

   // Resets the gate and completes the pending request as cancelled if it is the one the claim refers to.
   public void completeIfCurrent(VpnConsentClaim claim) {
      // This path always reports CANCELLED and never GRANTED or DENIED.
      VpnConsentOutcome outcome = VpnConsentOutcome.CANCELLED;
      // Reading and clearing pending under the lock keeps two callers from both completing or
      // resetting the same request.
      synchronized (this.lock) {
         CompletableDeferred<VpnConsentOutcome> current = this.pending;
         CompletableDeferred<VpnConsentOutcome> expected = claim.getDeferred();
         // This is a reference comparison, so a claim carrying an earlier deferred leaves a newer
         // pending request untouched.
         if (current == expected) {
            this.pending = null;
            this.waiters = 0;
            this.launched = false;
            expected.complete(outcome);
         }
      }
   }
}
