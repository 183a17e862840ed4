/*
 * The app's self-update state in the main process. _state says what the update machinery is doing:
 * Idle, Checking (busy: an install is refused meanwhile), Available with the offer found, Installing
 * the offer whose file went to the installer, or Failed with the installer's or verifier's message.
 * updates.install moves it to Installing under this object's lock and records installingOffer; the
 * install status (UpdateReceiver) or the install call's own failure ends it through fail.
 *
 * check runs once at every start of the main process, in scope. First it resumes the service that
 * ran before an update: the install stores the selected profile in resumeAfterUpdate when the
 * service was running, and the new process, started after the app was replaced, starts it again;
 * a failed install clears the mark, so a later start resumes nothing. Then, when automatic checks
 * are on, it checks for an update (the answer is cached for the UI's own check).
 */
package io.nekohasekai.sagernet.update

import android.content.Context
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

object UpdateManager {

    sealed class State(val busy: Boolean = false) {
        object Idle : State()
        object Checking : State(busy = true)
        class Available(val offer: UpdateChecker.Offer) : State()
        class Installing(val offer: UpdateChecker.Offer) : State()
        class Failed(val offer: UpdateChecker.Offer, val message: String) : State()
    }

    /** Update work outlives any screen; one failed job does not cancel the others. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Written under this object's lock, so a test-and-set such as the install's is atomic. */
    val _state = MutableStateFlow<State>(State.Idle)

    /** The offer handed to the installer, until its install status arrives. */
    @Volatile
    var installingOffer: UpdateChecker.Offer? = null

    /** Whether the proxy service runs, so that it is resumed once the update is installed. */
    val isServiceRunning: Boolean get() = DataStore.serviceState.started

    /** Blocking; runs on [scope]. */
    fun check(context: Context) {
        resumeAfterUpdate()
        if (!DataStore.updateCheckAuto) return
        synchronized(this) {
            // A check or an install already under way is left to finish.
            if (_state.value !== State.Idle) return
            _state.value = State.Checking
        }
        val result = UpdateChecker.check(context, false)
        if (result is UpdateChecker.Result.Failed) Logs.w("update: check failed: ${result.message}")
        synchronized(this) {
            if (_state.value === State.Checking) {
                _state.value = if (result is UpdateChecker.Result.Available) State.Available(result.offer) else State.Idle
            }
        }
    }

    /** Ends the install of [offer] with [message]; the service is not resumed after it. */
    fun fail(offer: UpdateChecker.Offer, message: String) {
        Logs.w("update: installing ${offer.versionName} failed: $message")
        DataStore.resumeAfterUpdate = 0L
        synchronized(this) { _state.value = State.Failed(offer, message) }
    }

    private fun resumeAfterUpdate() {
        val profile = DataStore.resumeAfterUpdate
        if (profile == 0L) return
        DataStore.resumeAfterUpdate = 0L
        // The user may have picked another profile or started the service in the meantime.
        if (DataStore.selectedProxy != profile || isServiceRunning) return
        Logs.i("update: resuming the service that ran before the update")
        SagerNet.startServiceQuick(false)
    }
}
