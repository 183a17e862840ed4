/*
 * Events pushed to the UI from outside the platform bridge. The bridge that serves the UI installs
 * its sink while attached; with no sink installed nobody listens and events are dropped.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.HostActions
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestUiState

internal object AlrinixEvents {

    /** Takes an event name and its value, as the bridge's emit does. */
    @JvmField
    @Volatile
    var sink: ((String, Any?) -> Unit)? = null

    /**
     * Sends [session] as a "testSession" event map. A state that is no longer the published one
     * is skipped, since the flattened map always describes the published state.
     */
    fun pushTestSession(session: TestUiState) {
        val target = sink ?: return
        if (session != TestSessionClient.mutableState.value) return
        target("testSession", HostActions.testState())
    }
}
