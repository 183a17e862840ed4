/*
 * Resets the shared test session while holding TestSessionClient.lock, so the model, publish job
 * and UI state change together. Also the test-session face of the bridge: the core's
 * test_session_* platform requests, the stream of testSession event maps, and the start, wait and
 * watch steps a URL-test command goes through.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.HostActions
import io.nekohasekai.sagernet.bg.test.TestSpec
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.PreferencesReference
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestSessionModel
import io.nekohasekai.sagernet.ui.test.TestUiState
import io.nekohasekai.sagernet.ui.test.UrlTestBootstrap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

object AlrinixTestSessions {
    @JvmField
    @Volatile
    var visibilitySink: ((Boolean) -> Unit)? = null

    /** The panel as testSession event maps, one per published state that changes the map. */
    val sessions: Flow<Map<String, Any?>> = TestSessionClient.mutableState
        .map { HostActions.testState() }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)

    /** Answers the core's test_session_* requests; the reply is the request's text answer. */
    @JvmStatic
    fun platformRequest(method: String, payload: String): String =
        PreferencesReference(null, 2).invoke(method, payload) as String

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

/**
 * The bootstrap of a URL test over [spec]'s profiles, built when the session runs. Ids with no
 * stored profile are dropped. A session replaced before its bootstrap ran builds nothing.
 */
internal fun startTestSession(mode: Long, spec: TestSpec, model: TestSessionModel): suspend () -> UrlTestBootstrap = {
    if (TestSessionClient.model !== model) throw CancellationException("test session replaced")
    val profiles = ProfileManager.getProfiles(spec.profileIds.toList()).filterNotNull()
    UrlTestBootstrap(spec.kind, spec.scopeLabel, mode, mode, profiles, 0, emptyList(), spec.url, spec.timeoutMs)
}

/**
 * Waits until a session newer than [initial] has ended: not running, and started later or with
 * another session number, so the state that was shown before the command never counts.
 */
internal suspend fun awaitTestUi(initial: TestUiState): TestUiState =
    TestSessionClient.mutableState.first {
        !it.running && (it.startedAt > initial.startedAt || it.session != initial.session)
    }

/**
 * Shows the test panel's stream to the UI while a command's session runs, so a test started from
 * a command is seen as one started from the panel; returns once that session has ended.
 */
internal suspend fun watchTestSession() {
    AlrinixTestSessions.visibilitySink?.invoke(true)
    TestSessionClient.mutableState.first { !it.running }
}
