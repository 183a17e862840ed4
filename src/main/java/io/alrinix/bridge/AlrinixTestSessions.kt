/*
 * Resets the shared test session while holding TestSessionClient.lock, so the model, publish job
 * and UI state change together.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestUiState

object AlrinixTestSessions {
    @JvmField
    @Volatile
    var visibilitySink: ((Boolean) -> Unit)? = null

    @JvmStatic
    fun dismiss() {
        synchronized(TestSessionClient.lock) {
            val current = TestSessionClient.model
            // A running session is never dismissed, and a null model still resets state.
            if (current == null || !current.running) {
                TestSessionClient.model = null
                TestSessionClient.publishJob?.cancel()
                TestSessionClient.publishJob = null
                TestSessionClient.mutableState.value = TestUiState()
            }
        }
    }
}
