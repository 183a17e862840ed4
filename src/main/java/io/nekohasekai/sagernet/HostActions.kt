/*
 * Bundles one-shot actions for a host layer and returns plain maps, lists or bridge result
 * objects, so app types never cross that boundary. testState flattens the current
 * test-session snapshot into nested maps, turning enums into string codes, and checkForUpdate
 * flattens an update-check result the same way. The remaining actions delegate to the dashboard
 * installer, auto selector, memory trimmers and native core owner.
 */
package io.nekohasekai.sagernet

import android.content.ComponentCallbacks2
import com.throneflclash.R
import io.alrinix.bridge.AlrinixMemory
import io.alrinix.bridge.NativeCoreOwner
import io.nekohasekai.sagernet.bg.autoselector.AutoSelectorRuntime
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.test.LatencyHistogram
import io.nekohasekai.sagernet.ui.test.RowPhase
import io.nekohasekai.sagernet.ui.test.TestFailure
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.update.UpdateChecker
import java.io.File

object HostActions {

    fun installDashboard() {
        io.alrinix.bridge.AlrinixBridge.install()
    }

    fun collectMap(map: Map<*, *>): Nothing? = null

    /**
     * The bridge is asked to recheck with profile id -1. When it returns false, a not-running
     * notice and its timestamp are written together under the AutoSelectorRuntime monitor, so a
     * reader holding that lock never sees one without the other.
     */
    fun recheckAutoSelector() {
        if (!io.alrinix.bridge.AlrinixProfileActions.autoSelectorAction(-1L, "recheck")) {
            synchronized(AutoSelectorRuntime.INSTANCE) {
                AutoSelectorRuntime.notice =
                    app.getString(R.string.autosel_notice_not_running)
                AutoSelectorRuntime.noticeAtMs = System.currentTimeMillis()
            }
        }
    }

    /**
     * Each registered trim callback runs in its own runCatching with TRIM_MEMORY_COMPLETE, so one
     * that throws does not stop the rest. Only after all of them does it request a GC and purge.
     */
    fun trimMemory() {
        AlrinixMemory.trims.forEach {
            runCatching { it(ComponentCallbacks2.TRIM_MEMORY_COMPLETE) }
        }
        runCatching { Runtime.getRuntime().gc() }
        AlrinixMemory.purgeMemory()
    }

    fun testState(): Map<String, Any?> {
        val s = TestSessionClient.mutableState.value
        // Counts finished items that neither passed nor failed, floored at zero: done 10, ok 6 and
        // failed 3 give 1.
        val aborted = (s.done - s.ok - s.failed).coerceAtLeast(0)
        // With total 12 and done 10 this gives 2; a done count above total is clamped to 0.
        val pending = (s.total - s.done).coerceAtLeast(0)
        // The when is exhaustive, so a new TestFailure constant will not compile until it is given
        // a code here.
        val failureCode = when (s.failure) {
            TestFailure.NONE -> "NONE"
            TestFailure.EMPTY -> "EMPTY"
            TestFailure.BUSY -> "BUSY"
            TestFailure.UNREACHABLE -> "UNREACHABLE"
            TestFailure.CORE_DIED -> "CORE_DIED"
        }
        // Rows are keyed by profile id. A row's aborted flag uses the same rule as the session
        // count: DONE with neither ok nor failed.
        val rows = s.rows.map { (id, r) ->
            mapOf(
                "id" to id,
                "phase" to when (r.phase) {
                    RowPhase.QUEUED -> "QUEUED"
                    RowPhase.TESTING -> "TESTING"
                    RowPhase.DONE -> "DONE"
                },
                "latency" to r.latency,
                "error" to r.error,
                "dlSpeed" to r.dlSpeed,
                "ulSpeed" to r.ulSpeed,
                "country" to r.country,
                "ip" to r.ip,
                "ok" to r.ok,
                "failed" to r.failed,
                "aborted" to (r.phase == RowPhase.DONE && !r.ok && !r.failed),
            )
        }
        // Edges come from the shared LatencyHistogram constant, while the counts come from this
        // session's snapshot.
        val histogram = mapOf(
            "edges" to LatencyHistogram.EDGES.toList(),
            "bins" to s.histogram.bins,
            "failed" to s.histogram.failed,
            "connectOnly" to s.histogram.connectOnly,
        )
        val ranking = s.ranking.map {
            mapOf(
                "profileId" to it.profileId,
                "name" to it.name,
                "latency" to it.latency,
                "dlSpeed" to it.dlSpeed,
                "ulSpeed" to it.ulSpeed,
                "country" to it.country,
            )
        }
        // Each country becomes a two-element list of code and count.
        val countries = s.countries.map { listOf(it.code, it.count) }
        // Null when no live speed test exists. The error is taken from the row of the same profile
        // and is an empty string when that row is missing or has no error. Samples become lists of
        // time, bps and upload.
        val speed = s.speed?.let { live ->
            mapOf(
                "profileId" to live.profileId,
                "name" to live.name,
                "stage" to live.stage,
                "dlBps" to live.dlBps,
                "ulBps" to live.ulBps,
                "dlBytes" to live.dlBytes,
                "ulBytes" to live.ulBytes,
                "pingMs" to live.pingMs,
                "server" to live.server,
                "serverCountry" to live.serverCountry,
                "finished" to live.finished,
                "error" to (s.rows[live.profileId]?.error ?: ""),
                "cancelled" to (live.stage == "cancelled"),
                "samples" to live.samples.map { listOf(it.t, it.bps, it.upload) },
            )
        }
        val progress = s.testingProgress
        val testingProgress = progress?.let {
            mapOf(
                "from" to it.from,
                "to" to it.to,
                "since" to it.since,
                "durationMs" to it.durationMs,
            )
        }
        return mapOf(
            "kind" to s.kind,
            "scopeLabel" to s.scopeLabel,
            "running" to s.running,
            "cancelled" to s.cancelled,
            "total" to s.total,
            "done" to s.done,
            "ok" to s.ok,
            "failed" to s.failed,
            "aborted" to aborted,
            "pending" to pending,
            "testing" to s.testing,
            "preparing" to s.preparing,
            "stopping" to s.stopping,
            "failure" to failureCode,
            "groupId" to s.groupId,
            "testCurrent" to s.testCurrent,
            "speedMode" to s.speedMode,
            // speed test (kind 2) running in per-country mode (speedMode 4)
            "countryMode" to (s.kind == 2 && s.speedMode == 4),
            "startedAt" to s.startedAt,
            "finishedAt" to s.finishedAt,
            "rows" to rows,
            "histogram" to histogram,
            "ranking" to ranking,
            "rankable" to s.rankable,
            "countries" to countries,
            "distinctIps" to s.distinctIps,
            "speed" to speed,
            "testingProgress" to testingProgress,
            "removed" to s.removed.toList(),
        )
    }

    /**
     * Blocks on UpdateChecker.check. UpToDate and Failed differ only in hasMetadata. For
     * Available, a missing apk or expected entry gives null values rather than omitted keys.
     * updateDir is always the update folder under noBackupFilesDir.
     */
    fun checkForUpdate(): Map<String, Any?> {
        return when (val result = UpdateChecker.check(
            app,
            true
        )) {
            is UpdateChecker.Result.UpToDate -> mapOf(
                "available" to false,
                "version" to SagerNet.appVersionNameForDisplay,
                "hasMetadata" to true
            )

            is UpdateChecker.Result.Available -> {
                val offer = result.offer
                val metadata = offer.expected
                val asset = offer.apk
                mapOf(
                    "available" to true,
                    "version" to offer.versionName,
                    "notes" to offer.notes,
                    "notesZh" to offer.notesZh,
                    "hasMetadata" to true,
                    "downloadUrl" to asset?.url,
                    "url" to offer.release.htmlUrl,
                    "sha256" to metadata?.sha256,
                    "size" to metadata?.size,
                    "apkName" to metadata?.apkName,
                    "abi" to offer.abi,
                    "updateDir" to (File(
                        app.noBackupFilesDir,
                        "update"
                    ).absolutePath),
                )
            }

            is UpdateChecker.Result.Failed -> mapOf(
                "available" to false,
                "version" to SagerNet.appVersionNameForDisplay,
                "hasMetadata" to false
            )
        }
    }

    /**
     * Closes the generation that is active on the current owner, passing 0 when the owner has none
     * set. With no owner at all, nothing is closed and CloseResult(false, false) is returned.
     */
    fun closeNativeCore(): NativeCoreOwner.CloseResult {
        val owner = NativeCoreOwner.instance
        val generation = owner?.activeGeneration ?: 0L
        return owner?.close(generation)
            ?: NativeCoreOwner.CloseResult(false, false)
    }
}
