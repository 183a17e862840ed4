/*
 * Resets the shared test session while holding TestSessionClient.lock, so the model, publish job
 * and UI state change together. Also the test-session face of the bridge: the core's
 * test_session_* platform requests, the stream of testSession event maps, and the start, wait and
 * watch steps a URL-test command goes through.
 *
 * Private suspend helpers act on test-session results: sorting a group by latency or by measured
 * speed, deleting a group or profile and then forcing a bridge refresh, stopping a network
 * listener, and delaying a publish. The sort reads kind and speed mode from TestSessionClient's
 * current UI state.
 *
 * Starts a test over one group's active profiles. A null from TestSessionClient.begin yields
 * false; otherwise prepare receives a block building the bootstrap, with the group id passed for
 * both id slots.
 *
 * Starts a test either over all active profiles, labelled with the localized current-scope string,
 * or over an explicit id list; both paths return false when TestSessionClient.begin yields null
 * and true once prepare is called.
 */
package io.alrinix.bridge

import com.throneflclash.R
import io.nekohasekai.sagernet.HostActions
import io.nekohasekai.sagernet.bg.test.TestSpec
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.GroupSortAction
import io.nekohasekai.sagernet.database.GroupSortMethod
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.TestBy
import io.nekohasekai.sagernet.ktx.PreferencesReference
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestSessionModel
import io.nekohasekai.sagernet.ui.test.TestUiState
import io.nekohasekai.sagernet.ui.test.UrlTestBootstrap
import io.nekohasekai.sagernet.utils.DefaultNetworkListener
import io.nekohasekai.sagernet.utils.NetworkListenerCore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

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

    internal suspend fun sortGroup(groupId: Long): Boolean {
        val state = TestSessionClient.mutableState.value
        // Non-positive ids are rejected before any sort.
        if (groupId <= 0) return false
        // Kind 2 is the speed test; its speed mode 4 only measures latency.
        if (state.kind != 2 || state.speedMode == 4) {
            return GroupSort.sortProfiles(
                groupId,
                GroupSortAction(GroupSortMethod.BY_LATENCY, false),
            )
        }
        // Speed mode 2 picks upload speed, and any other non-latency mode picks download speed.
        val uploadSpeed = state.speedMode == 2
        GroupRepo.get(groupId)?.let { group ->
            val before = group.copy()
            group.testSortBy = if (uploadSpeed) {
                TestBy.UL_SPEED.value
            } else {
                TestBy.DL_SPEED.value
            }
            // The copy comparison skips the database write when testSortBy already matches.
            if (group != before) {
                withContext(Dispatchers.IO) { GroupManager.updateGroup(group) }
            }
        }
        return GroupSort.sortProfiles(
            groupId,
            GroupSortAction(GroupSortMethod.BY_TEST_RESULT, true),
        )
    }

    private suspend fun deleteGroupAndRefresh(groupId: Long) {
        withContext(Dispatchers.IO) { GroupManager.deleteGroup(groupId) }
        // The refresh is forced only after the IO deletion returns.
        AlrinixBridge.scheduleRefresh(force = true)
    }

    private suspend fun stopNetworkListener(groupId: Long) {
        DefaultNetworkListener.networkActor.send(NetworkListenerCore.Message.Stop(groupId))
    }

    private suspend fun deleteProfileAndRefresh(profileId: Long) {
        // Throws IllegalStateException with the id when the profile is missing, before anything is
        // deleted.
        val profile = checkNotNull(ProfileManager.getProfile(profileId)) { "No proxy with id $profileId" }
        ProfileManager.deleteProfile(profile.groupId, profileId)
        AlrinixProfiles.pruneEmptyNodeContainer()
        AlrinixBridge.scheduleRefresh(force = true)
    }

    private suspend fun delayFor(delayMillis: Long) {
        delay(delayMillis)
    }

    private suspend fun publishAfterDelay(delayMillis: Long) {
        delay(delayMillis)
        synchronized(TestSessionClient.lock) {
            // Clearing publishJob before publishLocked marks the delayed job as finished, so a later
            // dismiss finds no job to cancel.
            TestSessionClient.publishJob = null
            TestSessionClient.publishLocked()
        }
    }

    internal suspend fun startGroup(
        kind: Int,
        speedMode: Int,
        groupId: Long,
    ): Boolean {
        val model = TestSessionClient.begin(kind, "", groupId, false) ?: return false
        TestSessionClient.prepare(model) {
            val profiles = ProfileManager.getActiveProfilesInGroup(groupId)
            UrlTestBootstrap(kind, "", groupId, groupId, profiles, speedMode, emptyList())
        }
        return true
    }

    internal suspend fun startProfiles(
        testCurrent: Boolean,
        kind: Int,
        speedMode: Int,
        profileIds: List<Long>?,
    ): Boolean {
        return if (testCurrent) {
            val scopeLabel = app.getString(R.string.test_panel_scope_current)
            val model = TestSessionClient.begin(kind, scopeLabel, 0, true) ?: return false
            TestSessionClient.prepare(model) {
                // A null active-profile list becomes an empty one.
                val profiles = ProfileManager.getActiveProfiles() ?: emptyList()
                UrlTestBootstrap(kind, scopeLabel, 0, 0, profiles, speedMode, listOf())
            }
            true
        } else {
            val model = TestSessionClient.begin(kind, "", 0, false) ?: return false
            TestSessionClient.prepare(model) {
                // A null id list tests nothing, and ids with no stored profile are dropped.
                val profiles = profileIds.orEmpty().mapNotNull(ProfileManager::getProfile)
                UrlTestBootstrap(kind, "", 0, 0, profiles, speedMode, listOf())
            }
            true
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
