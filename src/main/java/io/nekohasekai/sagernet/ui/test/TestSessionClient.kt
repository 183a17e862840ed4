/*
 * Process-wide holder of the test panel: the current TestSessionModel, the published TestUiState
 * and the job that publishes it. Every change to the model happens under [lock]; publishing copies
 * the model into [mutableState], which the bridge streams to the UI as testSession events. One
 * session runs at a time: begin answers null while another still runs. Publishing during a run
 * is coalesced through schedulePublishLocked, so a burst of results costs one snapshot.
 */
package io.nekohasekai.sagernet.ui.test

import io.alrinix.bridge.AlrinixBridgeInstall
import io.alrinix.bridge.AlrinixTestSessions
import io.alrinix.bridge.TestSessionStart
import io.nekohasekai.sagernet.bg.test.TestEngine
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

object TestSessionClient {
    /** Delay that coalesces the results arriving within it into one publish. */
    private const val PUBLISH_DELAY_MS = 250L

    val mutableState = MutableStateFlow(TestUiState())
    val lock = Any()

    @Volatile
    var model: TestSessionModel? = null

    /** The pending delayed publish, or null when none is scheduled. */
    var publishJob: Job? = null

    private var sessions = 0L

    /**
     * Opens a session and publishes it as preparing. Returns null, and publishes the BUSY failure
     * on the running session, while another session is still running.
     */
    fun begin(kind: Int, scopeLabel: String, groupId: Long, testCurrent: Boolean): TestSessionModel? =
        synchronized(lock) {
            if (model?.running == true) {
                Logs.w("test session: another session is still running")
                return null
            }
            publishJob?.cancel()
            publishJob = null
            TestSessionModel(kind, scopeLabel, groupId, testCurrent, ++sessions).also {
                model = it
                publishLocked()
            }
        }

    /**
     * Builds the session's bootstrap off the caller's thread and runs it on the test engine. A
     * failing bootstrap ends the session as UNREACHABLE with the failure logged.
     */
    fun prepare(model: TestSessionModel, bootstrap: suspend () -> UrlTestBootstrap) {
        TestEngine.scope.launch {
            val boot = runCatching { bootstrap() }.onFailure { Logs.w("test session: prepare failed", it) }.getOrNull()
            if (boot == null) {
                finish(model, TestFailure.UNREACHABLE)
            } else {
                TestEngine.run(model, boot)
            }
        }
    }

    /** Ends [model] with [failure] and publishes at once, if it is still the panel's model. */
    fun finish(model: TestSessionModel, failure: TestFailure) = synchronized(lock) {
        model.finish(failure)
        if (this.model === model) {
            publishJob?.cancel()
            publishJob = null
            publishLocked()
        }
    }

    /** Copies the model into the published state; the caller holds [lock]. */
    fun publishLocked() {
        model?.let { mutableState.value = it.snapshot() }
    }

    /** Publishes after a short delay unless a publish is already pending; the caller holds [lock]. */
    fun schedulePublishLocked() {
        if (publishJob?.isActive == true) return
        publishJob = TestEngine.scope.launch {
            delay(PUBLISH_DELAY_MS)
            synchronized(lock) {
                publishJob = null
                publishLocked()
            }
        }
    }

    /** Asks the running session to stop; its rows without a result end as aborted. */
    fun stop() {
        synchronized(lock) {
            val current = model ?: return
            if (!current.running) return
            current.cancelled = true
            current.stopping = true
            publishLocked()
        }
        TestEngine.stop()
    }

    /** Sorts the group named in args ("groupId", else the session's group) by the test results. */
    suspend fun sort(args: JSONObject): Boolean {
        val groupId = args.optLong("groupId").takeIf { it > 0 } ?: model?.groupId ?: 0L
        return AlrinixTestSessions.sortGroup(groupId)
    }

    /** Starts a session over a group when one is named, else over the given or the active profiles. */
    suspend fun start(start: TestSessionStart): Boolean {
        if (start.groupId > 0 && !start.testCurrent) {
            return AlrinixTestSessions.startGroup(start.kind, start.speedMode, start.groupId)
        }
        val ids = (start.ids as List<*>).mapNotNull { (it as? Number)?.toLong() }
        return AlrinixTestSessions.startProfiles(start.testCurrent, start.kind, start.speedMode, ids)
    }

    /** Deletes the given profiles; the deleted ones leave the panel. Answers how many went. */
    suspend fun remove(ids: List<Long>): Int = AlrinixBridgeInstall.deleteProfilesInIo(ids)
}
