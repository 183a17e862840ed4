/*
 * Turns bridge requests into app actions: choosing a profile, running URL tests on profiles and
 * opening links. Every selection goes through applySelection, which writes the new profile id into
 * the configuration store and returns the old one. select and mirrorSelection then post updates
 * for both profiles on the IO dispatcher and ask AlrinixBridge for a forced refresh. testNodeAwait
 * builds a TestSpec, starts a session through TestSessionClient, keeps one watcher coroutine on
 * the shared main-thread scope and waits under a timeout that grows with the number of profiles.
 * The settings documents are served here too: DNS suggestions, the settings and markers rows for a
 * backup, and their restores, which run under the settings document's write lock.
 * crashesList and crashRead serve the crash records (CrashStore); logNote adds a UI note to the
 * core log.
 *
 * The rest is the command table behind the box channel's method names. Most members hand the
 * call to the body that already does the work (the bridge's numbered call bodies, CommandBody's
 * bodies, the profile, test, log and app helpers) and add only what those lack: argument reading,
 * the mode and state switches, and the UI store's quality cache and backup restore. Members that
 * need the bridge reach it through the activity that owns it; a closed bridge fails the call.
 */
package io.alrinix.bridge

import android.content.Intent
import android.net.Uri
import io.alrinix.flutter.AlrinixActivity
import io.alrinix.flutter.AlrinixPlatformBridge
import io.alrinix.flutter.AlrinixPlatformBridgeCheckConfig
import io.alrinix.flutter.AlrinixPlatformBridgeActivityAction
import io.alrinix.flutter.AlrinixCoroutineTask
import io.alrinix.flutter.AlrinixPlatformBridgeInputAction
import io.alrinix.flutter.AlrinixPlatformBridgeSetAppendHttpProxy
import io.alrinix.flutter.AlrinixPlatformBridgeHostAction
import io.alrinix.flutter.ParsedCall
import io.alrinix.flutter.UiStore
import io.alrinix.flutter.egressWireMap
import io.alrinix.flutter.installedAppMaps
import io.alrinix.flutter.platformCallAction
import io.alrinix.flutter.shareText
import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.HostActions
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.SettingsJsonStore
import moe.matsuri.nb4a.utils.LogRedactor
import io.nekohasekai.sagernet.bg.test.TestSpec
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import io.nekohasekai.sagernet.utils.CrashStore
import moe.matsuri.nb4a.utils.CoreLog

internal object AlrinixCommands {
    /**
     * The SupervisorJob stops a failure in one launched coroutine, such as the test watcher or a
     * post-selection update, from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Counts selections, so a select launched for an older one (AlrinixProfilesSave stores a
     * node and then selects it) does nothing once a newer selection has been applied.
     */
    private val selectionEpoch = java.util.concurrent.atomic.AtomicLong()
    /**
     * Holds the single watchTestSession coroutine, and a new one is launched only when no watcher
     * is active.
     */
    private var testWatcher: Job? = null

    /**
     * Returns false for a non-positive or unknown profile id. It passes restart = false, so unlike
     * select it never broadcasts a profile switch to the running service.
     */
    suspend fun mirrorSelection(profileId: Long, groupId: Long): Boolean {
        if (profileId <= 0) return false
        val changed = withContext(Dispatchers.IO) {
            profileId.profile() ?: return@withContext false
            val previous = applySelection(profileId, restart = false) ?: return@withContext false
            if (groupId > 0 && GroupRepo.get(groupId) != null) {
                GroupRepo.setCurrent(groupId)
            }
            // A failed update notification cannot turn a selection that was already stored into a
            // false result.
            runCatching {
                ProfileManager.getProfile(previous)?.let { ProfileManager.postUpdate(it.id) }
                ProfileManager.postUpdate(profileId)
            }
            true
        }
        if (changed) AlrinixBridge.scheduleRefresh(force = true)
        return changed
    }

    private suspend fun postSelectionUpdate(profileId: Long, previous: Long) {
        withContext(Dispatchers.IO) {
            runCatching {
                ProfileManager.getProfile(previous)?.let { ProfileManager.postUpdate(it.id) }
                ProfileManager.postUpdate(profileId)
            }
        }
        AlrinixBridge.scheduleRefresh(force = true)
    }

    fun urlTestSpec(scopeLabel: String, profileIds: List<Long>): TestSpec {
        // Only test through the running tunnel when the single target is the active profile
        val current = DataStore.serviceState.connected && profileIds.size == 1 &&
            profileIds[0] == ProfileManager.runningProfileId()
        // A blank setting falls back to the default URL, and the timeout has a floor of 8000 ms.
        val url = SettingsRegistry.TEST_URL.value.trim().ifEmpty { "https://cp.cloudflare.com/" }
        return TestSpec(
            0,
            profileIds.toLongArray(),
            current,
            current,
            scopeLabel,
            url,
            maxOf(DataStore.urlTestTimeoutMs, 8000)
        )
    }

    suspend fun testNodeAwait(scope: String, profileIds: ArrayList<Long>): Boolean {
        val request = withContext(Dispatchers.IO) {
            if (profileIds.isEmpty()) null
            else urlTestSpec(scope, profileIds) to DataStore.currentGroupId()
        } ?: return false
        val spec = request.first
        val mode = request.second
        // This is read before begin, so it holds the state from before this session.
        val initial = TestSessionClient.mutableState.value
        val model = TestSessionClient.begin(spec.kind, spec.scopeLabel, mode, spec.testCurrent) ?: return false
        TestSessionClient.prepare(model, startTestSession(mode, spec, model))
        if (testWatcher?.isActive != true) {
            testWatcher = AlrinixCommands.scope.launch { watchTestSession() }
        }
        // Allow one timeout per batch of concurrently tested nodes, plus a margin
        val concurrent = DataStore.testConcurrent.coerceAtLeast(1)
        // Example: 10 profiles, concurrency 4 and a 5000 ms timeout give 3 batches, each counted
        // at 8000 ms, so 24000 + 20000 = 44000 ms, which is then raised to the 45000 ms floor.
        return withTimeoutOrNull(maxOf(45_000L, ((spec.profileIds.size.coerceAtLeast(1) + concurrent - 1) / concurrent).toLong() * maxOf(spec.timeoutMs, 8_000) + 20_000L)) {
            awaitTestUi(initial)
        } != null || run {
            TestSessionClient.stop()
            delay(500L)
            AlrinixBridge.scheduleRefresh(force = true)
            false
        }
    }

    fun openUrl(url: String) {
        if (url.isBlank()) return
        runCatching {
            app.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure(Logs::w)
    }

    /**
     * Returns the previously selected id, or null for a non-positive id. The switch broadcast is
     * sent only when restart is true, the service can be stopped and the id has actually changed.
     * With autoReconnect the reply is instead this selection's epoch, for select(profileId, epoch).
     */
    fun applySelection(profileId: Long, restart: Boolean = false, autoReconnect: Boolean = false): Long? {
        if (profileId <= 0) return null
        val old = DataStore.selectedProxy
        val epoch = selectionEpoch.incrementAndGet()
        DataStore.configurationStore.putAllAndNotify(linkedMapOf("profileId" to profileId.toString(), "profileCurrent" to profileId.toString()))
        if (restart && DataStore.serviceState.canStop && old != profileId) {
            // Ask the running service to switch to the newly selected profile
            app.sendBroadcast(
                Intent("io.nekohasekai.sagernet.SWITCH_PROFILE")
                    .setPackage(app.packageName)
                    .putExtra("profileId", profileId)
            )
        }
        if (autoReconnect) {
            // The stored node was selected; reconnect a running service to it.
            if (DataStore.serviceState.canStop && old != profileId) SagerNet.reloadService()
            return epoch
        }
        return old
    }

    /** The follow-up of applySelection(autoReconnect = true), skipped if a newer one came since. */
    suspend fun select(profileId: Long, epoch: Long) {
        if (selectionEpoch.get() != epoch) return
        postSelectionUpdate(profileId, 0L)
    }

    /**
     * The update runs in a coroutine on the shared scope, so this call returns at once.
     */
    fun select(profileId: Long) {
        val previous = applySelection(profileId, restart = true) ?: return
        scope.launch { postSelectionUpdate(profileId, previous) }
    }

    // ---- the box channel's command table ----

    /** The bridge of [activity]; the calls that need it fail once the engine is cleaned up. */
    private fun bridgeOf(activity: AlrinixActivity): AlrinixPlatformBridge =
        activity.bridge ?: error("The screen is closed")

    /** Runs one of CommandBody's bodies, none of which suspends. */
    private fun ensure(classId: Int): Any? = CommandBody(1, null, classId).invokeSuspend(Result.success(Unit))

    /** Deletes the node profiles listed under "nodes"; returns how many were deleted. */
    suspend fun clearNodes(args: Map<String, Any?>): Int =
        AlrinixBridgeInstall.deleteProfiles((args["nodes"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toLong() })

    /** The core log as one batch; type "reset" truncates the log first. */
    fun startLogs(type: String): Map<String, Any?> =
        AlrinixLogs.wire(if (type == "reset") AlrinixLogs.clear() else AlrinixLogs.snapshot())

    fun decodeIntentText(text: String): Any? = AlrinixProfiles.decodeIntent(text.trim())

    suspend fun sortTests(groupId: Long): Boolean = AlrinixTestSessions.sortGroup(groupId)

    fun nodeInfo(id: Long): Map<String, Any?> = AlrinixProfiles.nodeInfo(id)

    suspend fun revisionTicket(call: MethodCall): Any? = AlrinixPlatformBridgeInputAction(call, 3)()

    suspend fun revisionHolds(call: MethodCall): Any? = AlrinixPlatformBridgeInputAction(call, 4)()

    fun appliedClear(): Any? = ensure(9)

    fun appliedGet(): Any? = ensure(8)

    fun appliedSet(call: MethodCall): Any? = platformCallAction(call, 4)

    fun configFingerprint(): Any? = ensure(7)

    /** Installs the downloaded update named by "path" (the update directory's own checks apply). */
    fun installUpdate(activity: AlrinixActivity, call: MethodCall): Any? =
        AlrinixPlatformBridgeCheckConfig(call.argument<String>("path"), bridgeOf(activity), 1)()

    suspend fun checkUpdates(activity: AlrinixActivity): Any? =
        withContext(Dispatchers.IO) { HostActions.checkForUpdate() }

    suspend fun appIcon(call: MethodCall): ByteArray? = AlrinixApps.icon(call.argument<String>("package").orEmpty())

    suspend fun listApps(refresh: Boolean, system: Boolean, nonInternet: Boolean): Any? =
        installedAppMaps(refresh, system, nonInternet)

    suspend fun appProcess(call: MethodCall): Any? = AlrinixPlatformBridgeInputAction(call, 6)()

    suspend fun chinaApps(): List<String> = ChinaApps.packages().sorted()

    suspend fun shareText(activity: AlrinixActivity, content: String): Boolean = bridgeOf(activity).shareText(content)

    suspend fun openBatterySettings(activity: AlrinixActivity): Any? = AlrinixPlatformBridgeHostAction(bridgeOf(activity), 8)()

    suspend fun openNotificationSettings(activity: AlrinixActivity): Any? = AlrinixPlatformBridgeHostAction(bridgeOf(activity), 1)()

    suspend fun notificationState(activity: AlrinixActivity): Any? = AlrinixPlatformBridgeHostAction(bridgeOf(activity), 9)()

    suspend fun documents(activity: AlrinixActivity): Any? = AlrinixPlatformBridgeHostAction(bridgeOf(activity), 3)()

    suspend fun startService(activity: AlrinixActivity): Any? = AlrinixPlatformBridgeActivityAction(0, bridgeOf(activity))()

    suspend fun openFile(uri: String): Map<String, Any?> = AlrinixBackup.openFile(uri)

    /**
     * Puts a backup's UI documents ("backupUi": preferences, settings, quality) back into the UI
     * store; replies {note, restored}.
     */
    fun applyBackupUi(call: MethodCall): Map<String, Any?> {
        val backupUi = call.argument<Map<*, *>>("backupUi") ?: ParsedCall.mapArgument(call)
        val result = UiStore(app).restore(backupUi)
        return mapOf("note" to result.note, "restored" to result.restored)
    }

    suspend fun checkConfig(bridge: AlrinixPlatformBridge, call: MethodCall): Any? =
        withContext(Dispatchers.IO) { AlrinixPlatformBridgeCheckConfig(call.argument<String>("content"), bridge, 0)() }

    fun subscriptionForeground(call: MethodCall): Any? = platformCallAction(call, 0)

    suspend fun prepareConfig(): Any? = withContext(Dispatchers.IO) { AlrinixBridge.prepareConfig() }

    suspend fun setSystemProxy(enabled: Boolean): Map<String, Any?> = AlrinixPlatformBridgeSetAppendHttpProxy(enabled)()

    fun backupContainer(call: MethodCall): Any? = platformCallAction(call, 1)

    /** The cached IP-quality entry under "key", or null. */
    fun qualityCacheGet(activity: AlrinixActivity, call: MethodCall): Any? =
        UiStore(activity).readMap("ipQuality")[call.argument<String>("key").orEmpty()]

    /** Stores "value" under "key" in the IP-quality cache; a null value removes the entry. */
    fun qualityCachePut(activity: AlrinixActivity, call: MethodCall): Any? {
        val key = call.argument<String>("key") ?: throw IllegalArgumentException("Missing key")
        val value = call.argument<Any>("value")
        UiStore(activity).updateMap("ipQuality") { if (value == null) it.remove(key) else it[key] = value }
        return null
    }

    fun releaseMemory(): Any? {
        HostActions.trimMemory()
        return null
    }

    suspend fun fetchSubscription(call: MethodCall): Any? = withContext(Dispatchers.IO) {
        AlrinixCoroutineTask(call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>(), null, 0)
            .invokeSuspend(Result.success(Unit))
    }

    fun documentPath(): Any? = ensure(3)

    fun diagnosticsFacts(): Any? = ensure(4)

    fun redact(content: String): String = LogRedactor(true).redact(content)

    suspend fun egress(bridge: AlrinixPlatformBridge, call: MethodCall): Any? =
        bridge.egressWireMap(call.argument<Any>("force") == true)

    fun markRunning(call: MethodCall): Any? = platformCallAction(call, 5)

    fun clearRunning(): Any? = ensure(10)

    /** {name, content} of the record named by "name"; a name with a path in it is refused. */
    fun crashRead(call: MethodCall): Map<String, Any?> = readCrashRecord(call.argument<String>("name") ?: "")

    /**
     * Prunes the crash store before listing it. Only regular files are kept, ordered by
     * File.compareTo, which compares pathnames. A null from listFiles, as for a missing directory
     * or an I/O error, gives an empty list. Each entry holds the name, the length in bytes and the
     * last-modified time in epoch milliseconds.
     */
    fun crashesList(): List<Map<String, Any>> {
        CrashStore.prune()
        val files = CrashStore.storage().listFiles { file ->
            file.isFile
        }?.sortedArray()?.toList() ?: emptyList()
        return files.map { file ->
            mapOf("name" to file.name, "size" to file.length(), "time" to file.lastModified())
        }
    }

    /** dns.suggestions: {remote, direct}, each the user's own history first, then the presets. */
    suspend fun dnsSuggestions(): Any? = (CommandBody(1, null, 2) as suspend () -> Any?)()

    fun logNote(call: MethodCall): Any? {
        val text = call.argument<String>("text") ?: ""
        // Empty text is skipped, and a failing log write is only reported as a warning, so the
        // call still returns null.
        if (text.isNotEmpty()) {
            runCatching { CoreLog.write("[lifecycle] $text") }.onFailure { Logs.w(it) }
        }
        return null
    }

    /**
     * markers.restore: replaces the markers document with the given rows, {rows: staged table or
     * list of {key, marked_at}}. Returns null.
     */
    fun markersRestore(call: MethodCall): Any? {
        val map = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        AlrinixRoomSnapshot.documents()
        val rows = stagedRows(map["rows"])
        AlrinixRoomSnapshot.documents()
        // If two rows share a key, the later row's value wins.
        val marks = rows.associate { row ->
            AlrinixRoomSnapshot.text(row["key"]) to AlrinixRoomSnapshot.num(row["marked_at"])
        }
        // With no store directory the marks are dropped without error.
        if (SettingsJsonStore.directory != null) {
            SettingsJsonStore.withWriteLock { SettingsJsonStore.writeMarks(marks) }
        }
        return null
    }

    /** markers.snapshot: {rows: [{key, marked_at}]}, the stored markers for a backup. */
    suspend fun markersSnapshot(): Any? = (CommandBody(1, null, 6) as suspend () -> Any?)()

    /**
     * settings.documents.restore: merges a backup's settings rows into this device's settings
     * document. `rows` carries them in either shape markers.restore takes ({key, value} rows);
     * without it only the selection cursors are re-pointed. SettingsMerge keeps this device's
     * device-local and security-sensitive values and a loopback inbound. `groupIds`/`profileIds`
     * list the rows this device holds after the restore, so no selection cursor dangles;
     * `includeAndroidOnly`, `pickRememberedId` and `useRememberedId` are the merge's switches.
     * The read and the write run under one write lock, so no other write lands between them.
     * Returns the notices about kept or overridden values, which are logged as well.
     */
    fun restoreSettingsDocuments(call: MethodCall): List<String> {
        val map = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        AlrinixRoomSnapshot.documents()
        val incoming = map["rows"]?.let { raw ->
            stagedRows(raw).associate { AlrinixRoomSnapshot.text(it["key"]) to AlrinixRoomSnapshot.text(it["value"]) }
        }
        val notices = ArrayList<String>()
        val merge = SettingsMerge(
            incoming,
            AlrinixRoomSnapshot.bool(map["includeAndroidOnly"]),
            notices,
            AlrinixRoomSnapshot.restoredIds(map["groupIds"]),
            AlrinixRoomSnapshot.restoredIds(map["profileIds"])?.toSet(),
            AlrinixRoomSnapshot.bool(map["pickRememberedId"]),
            AlrinixRoomSnapshot.bool(map["useRememberedId"]),
        )
        SettingsJsonStore.withWriteLock {
            SettingsJsonStore.ensureLocked()
            val current = LinkedHashMap(SettingsJsonStore.readRows("settings") ?: emptyMap())
            SettingsJsonStore.writeRows("settings", merge(current) as Map<*, *>)
        }
        notices.forEach { Logs.i("settings restore: $it") }
        return notices
    }

    /**
     * mode.set {mode}: stores the outbound mode under alrinix_outbound_mode, where the bridge reads
     * it, and refreshes the dashboard at once. The id is matched ignoring case; an unknown one is
     * refused, so the store only ever holds a Mode id. Replies with the stored id.
     */
    fun setMode(call: MethodCall): String {
        val wanted = call.argument<String>("mode").orEmpty()
        val mode = AlrinixMode.Mode.entries.firstOrNull { it.id.equals(wanted, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown mode: $wanted")
        DataStore.configurationStore.putString("alrinix_outbound_mode", mode.id)
        AlrinixBridge.scheduleRefresh(force = true)
        return mode.id
    }

    /**
     * state.setMode {mode}: how the service runs, "vpn" (the TUN interface) or "proxy" (only the
     * local inbound); it takes effect on the next start. Replies with the stored mode.
     */
    fun setStateMode(call: MethodCall): String {
        val wanted = call.argument<String>("mode").orEmpty().lowercase()
        require(wanted == "vpn" || wanted == "proxy") { "Unknown service mode: $wanted" }
        DataStore.serviceMode = wanted
        AlrinixBridge.scheduleRefresh(force = true)
        return wanted
    }

    /** settings.snapshot: {rows: [{key, value}]}, the stored settings rows for a backup. */
    suspend fun settingsSnapshot(): Any? = (CommandBody(1, null, 5) as suspend () -> Any?)()

    // Rows arrive either as a staged table ({columns, rows}) or as a list of row maps.
    private fun stagedRows(raw: Any?): List<Map<*, *>> = when (raw) {
        is Map<*, *> -> if (raw.isEmpty()) {
            emptyList()
        } else {
            // Example: columns ["key","marked_at"] with rows [["a",5]] gives [{key=a,
            // marked_at=5}].
            val columns = (raw["columns"] as? List<*> ?: throw IllegalStateException("staged table has no columns"))
                .map { it.toString() }
            val values = raw["rows"] as? List<*> ?: throw IllegalStateException("staged table has no rows")
            values.mapIndexed { index, row ->
                val cells = row as? List<*> ?: error("staged row $index is not a list")
                // One malformed row aborts the whole call before any mark is written.
                if (cells.size != columns.size) {
                    error("staged row $index has ${cells.size} values for ${columns.size} columns")
                }
                // LinkedHashMap keeps the column order of the staged table.
                val entry = LinkedHashMap<String, Any?>(columns.size * 2)
                columns.forEachIndexed { column, name -> entry[name] = cells[column] }
                entry
            }
        }
        is List<*> -> raw.filterIsInstance<Map<*, *>>()
        else -> emptyList()
    }
}

/** The stored profile with this id, or null when there is none. */
private fun Long.profile() = ProfileManager.getProfile(this)
