/*
 * Holds the suspend steps that AlrinixBridge.install runs: waiting for a wake-up, preparing config
 * batches, choosing the subscription groups that are due, clearing logs, scheduling the daily
 * update check, reloading the package cache and ending the process. Blocking work is moved onto
 * Dispatchers.IO. The steps keep no state of their own and share it only through AlrinixBridge,
 * DataStore and other singletons. killAfterStop ends the process, so no step can run after it.
 */
package io.alrinix.bridge

import android.os.Process
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.await
import androidx.work.multiprocess.RemoteWorkManager
import androidx.work.multiprocess.RemoteWorkerService
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.database.SubUserInfo
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.update.UpdateChecker
import io.nekohasekai.sagernet.update.UpdateScheduler
import io.nekohasekai.sagernet.utils.PackageCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Suspend bodies used by AlrinixBridge.install.
 */
internal class BridgeSteps {

    /** Suspends until AlrinixBridge.tickerWake delivers a wake-up. */
    internal suspend fun awaitTickerWake() {
        // Each call takes one wake-up from tickerWake, so each wake-up releases one waiting
        // caller.
        AlrinixBridge.tickerWake.receive()
    }

    /** Wired log batch, or null when there is none. */
    internal suspend fun prepareAndWire() = withContext(Dispatchers.IO) { AlrinixBridge.prepareConfigBatch() }?.let { AlrinixLogs.wire(it) }

    /**
     * The batch is built on the IO dispatcher and returned as it is, without the AlrinixLogs wiring
     * that prepareAndWire adds.
     */
    internal suspend fun prepareBatch() = withContext(Dispatchers.IO) { AlrinixBridge.prepareConfig() }

    /** Runs off the main thread; the result is always null. */
    internal suspend fun runSagerNetOnCreate(): Any? {
        withContext(Dispatchers.IO) { AlrinixBridge.sagerNetOnCreateBlock() }
        return null
    }

    /**
     * Which groups are due for an update. Below an auto-update interval of 30
     * nothing is selected.
     */
    internal suspend fun subscriptionCatchUp(): Map<String, Any?> = withContext(Dispatchers.IO) {
        val all = SecureBox.groups()
        val now = System.currentTimeMillis() / 1000
        // subAutoUpdate is the global interval in minutes, because it is multiplied by 60 to get
        // seconds further down.
        val globalMinutes = DataStore.subAutoUpdate
        val respectServer = SettingsRegistry.SUB_RESPECT_SERVER_INTERVAL.value as Boolean
        // A global value under 30 selects no group at all, even a group that sets its own
        // interval.
        val gids = if (globalMinutes < 30) {
            emptyList()
        } else {
            all.mapNotNull { g ->
                val interval = if (globalMinutes < 30 || g.url.isEmpty() || g.archive || g.skipAutoUpdate) 0L else {
                    val subOptions = g.subOptions
                    // When the stored metadata is not valid, the saved info header is parsed again
                    // so a server interval can still be used.
                    val sm = if (!g.subMetadata.valid && g.info.isNotEmpty()) SubUserInfo.parseHeader(g.info) else g.subMetadata
                    (if (subOptions.respectServerInterval ?: respectServer) sm.serverInterval else 0).takeIf { it > 0 }?.times(3600L)
                        ?: ((if (subOptions.updateInterval > 0) max(subOptions.updateInterval, 30) else globalMinutes).toLong() * 60L)
                }
                // The server interval is in hours, so 12 with respect on gives 43200 s; otherwise
                // a group interval of 10 minutes is raised to 30, giving 1800 s, and 0 falls back
                // to the global value.
                if (interval > 0) {
                    val last = g.subLastUpdate
                    // A group that has never updated (last <= 0) is due at once.
                    val dueAt = if (last <= 0L) 0L else last + interval
                    // Selection waits 60 s past the due time: with last=1000 and interval=1800 the due
                    // time is 2800, so the group is picked once now reaches 2860.
                    g.id.takeIf { dueAt == 0L || dueAt <= now - 60 }
                } else {
                    null
                }
            }
        }
        if (gids.isNotEmpty()) Logs.i("subscription: resume catch-up selected ${gids.size} due group(s)")
        // The result always has the "gids" key and holds an empty list when no group is due.
        mapOf("gids" to gids)
    }

    /** Clears the logcat reader. */
    internal suspend fun clearLogcat() {
        AlrinixLogcat.reader.clear()
    }

    /** Packages listed by ChinaApps. */
    internal suspend fun loadChinaApps() = ChinaApps.packages()

    /** Drains GroupSort's pending work. */
    internal suspend fun drainGroupSort() {
        GroupSort.drain()
    }

    /**
     * Stops the service, gives it time to wind down, then kills the process.
     */
    internal suspend fun killAfterStop() {
        SagerNet.stopService()
        // The coroutine suspends for 500 ms, then the thread blocks for 150 ms, so about 650 ms
        // pass before the kill.
        delay(500L)
        SystemClock.sleep(150L)
        Process.killProcess(Process.myPid())
    }

    /**
     * Enqueues the periodic update check when automatic checks are on,
     * cancels it otherwise.
     */
    internal suspend fun scheduleUpdate() {
        val workManager = RemoteWorkManager.getInstance(app)
        try {
            if (!DataStore.updateCheckAuto) {
                // Turning automatic checks off cancels the unique work and waits for the cancel to
                // finish.
                workManager.cancelUniqueWork(UpdateChecker.WORK_NAME).await()
            } else {
                // The request runs once a day and only on a connected network. The input data
                // names this package and RemoteWorkerService under the argument keys that
                // RemoteListenableWorker reads.
                val request = PeriodicWorkRequest.Builder(UpdateScheduler.CheckTask::class.java, 1, TimeUnit.DAYS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putString(
                                "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME",
                                app.packageName
                            )
                            .putString(
                                "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_CLASS_NAME",
                                RemoteWorkerService::class.java.name
                            )
                            .build()
                    )
                    .build()
                // KEEP leaves work already scheduled under this name as it is, so calling this
                // again does not reset the period.
                workManager.enqueueUniquePeriodicWork(
                    UpdateChecker.WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                ).await()
            }
        } catch (e: Throwable) {
            // Any failure from either branch is logged and not thrown again.
            Logs.w("UpdateScheduler: scheduling failed", e)
        }
    }

    internal suspend fun reloadPackageCache() {
        // The reload starts only after one second, and any Exception it throws is logged instead
        // of passed up.
        delay(1000L)
        try {
            PackageCache.reload()
        } catch (e: Exception) {
            Logs.w(e)
        }
    }

}
