/*
 * One class takes on different roles, chosen by the classId each constructor sets. Id 0 is a lock
 * guarding one pending CompletableDeferred request. Ids 1 and 2 wrap a bottom or side sheet
 * behavior and post a settle runnable to its view. Id 3 stores an event channel, a key event and a
 * responder count. The fields pending, waiters and launched hold the mutable state, and their
 * meaning depends on classId.
 */
package io.nekohasekai.sagernet.utils;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.room.RoomOpenHelper$ValidationResult;
import androidx.work.Worker$1;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import io.alrinix.bridge.EventPump$$ExternalSyntheticLambda0;
import io.flutter.embedding.android.KeyboardManager$Responder;
import io.flutter.plugin.common.EventChannel;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredImpl;

public final class VpnConsentGate {
   public final int classId;
   public final Object lock;
   /**
    * Holds the role's main object: the pending deferred for id 0, or the sheet behavior or channel
    * for the others.
    */
   public Object pending;
   /**
    * Holds the target state for ids 1 and 2 and the responder count for id 3. It is reset to 0
    * when a request completes.
    */
   public int waiters;
   /**
    * For the sheet roles, true while a settle runnable is posted and not yet known to have run.
    */
   public boolean launched;

   public VpnConsentGate() {
      this.classId = 0;
      // pending starts null here, so completeIfCurrent matches nothing until a deferred is stored.
      this.lock = new Object();
   }

   public VpnConsentGate(BottomSheetBehavior pending) {
      this.classId = 1;
      this.pending = pending;
      // The runnable receives this gate, so it can read the target state stored in waiters.
      this.lock = new Worker$1(18, this);
   }

   public VpnConsentGate(EventChannel pending, KeyEvent lock) {
      this.classId = 3;
      this.pending = pending;
      // Starts from the number of responders in the channel's messenger array.
      this.waiters = ((KeyboardManager$Responder[])pending.messenger).length;
      this.launched = false;
      this.lock = lock;
   }

   public VpnConsentGate(SideSheetBehavior pending) {
      this.classId = 2;
      this.pending = pending;
      this.lock = new EventPump$$ExternalSyntheticLambda0(1, this);
   }

   // Resets the gate and completes the pending request as cancelled if it is the one the result refers to.
   public void completeIfCurrent(RoomOpenHelper$ValidationResult result) {
      // This path always reports CANCELLED and never GRANTED or DENIED.
      VpnConsentOutcome outcome = VpnConsentOutcome.CANCELLED;
      // Reading and clearing pending under the lock keeps two callers from both completing or
      // resetting the same request.
      synchronized (this.lock) {
         CompletableDeferredImpl current = (CompletableDeferredImpl)this.pending;
         CompletableDeferred expected = (CompletableDeferred)result.expectedFoundMsg;
         // This is a reference comparison, so a result carrying an earlier deferred leaves a newer
         // pending request untouched.
         if (current == expected) {
            this.pending = null;
            this.waiters = 0;
            this.launched = false;
            ((CompletableDeferredImpl)expected).makeCompleting$kotlinx_coroutines_core(outcome);
         }
      }
   }

   /**
    * For the sheet roles, stores state in waiters and posts the runnable to the sheet's view for
    * its next animation frame. It does nothing when the view reference is missing or cleared. A
    * second call while launched is true only overwrites waiters, without posting again.
    */
   public void continueSettlingToState(int state) {
      int classId = this.classId;
      Object lock = this.lock;
      switch (classId) {
         case 1:
            BottomSheetBehavior bottomSheet = (BottomSheetBehavior)this.pending;
            Reference bottomViewRef = bottomSheet.viewRef;
            if (bottomViewRef != null && bottomViewRef.get() != null) {
               this.waiters = state;
               // Post the settle runnable only once until it has run.
               if (!this.launched) {
                  View view = (View)bottomSheet.viewRef.get();
                  Worker$1 runnable = (Worker$1)lock;
                  WeakHashMap animatorMap = ViewCompat.sViewPropertyAnimatorMap;
                  view.postOnAnimation(runnable);
                  this.launched = true;
               }
            }
            break;
         default:
            SideSheetBehavior sideSheet = (SideSheetBehavior)this.pending;
            Reference sideViewRef = sideSheet.viewRef;
            if (sideViewRef != null && sideViewRef.get() != null) {
               this.waiters = state;
               if (!this.launched) {
                  View view = (View)sideSheet.viewRef.get();
                  EventPump$$ExternalSyntheticLambda0 runnable = (EventPump$$ExternalSyntheticLambda0)lock;
                  WeakHashMap animatorMap = ViewCompat.sViewPropertyAnimatorMap;
                  view.postOnAnimation(runnable);
                  this.launched = true;
               }
            }
            break;
      }
   }
}
