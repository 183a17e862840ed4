/*
 * Keeps one observable UI state for the screens and rebuilds it from the service state, the stored
 * outbound mode and a freshly prepared catalog. scheduleRefresh decides under the debouncer's lock
 * whether to start a delayed runner, and that runner calls refreshNow. refreshNow replaces the
 * catalog, bumps the revision, rewrites the dashboard and finishes through publishRuntime.
 * publishRuntime can also be called on its own to refresh only status and memory. setUiVisible and
 * routeMoved wake the ticker and prewarm egress probing. The Application's start runs restore (the
 * bridge listens to group and profile changes), sync (the first catalog) and warmUp (the runtime
 * ticker), in any order. Each flag of scheduleRefresh says what its caller changed: see there.
 */
package io.alrinix.bridge

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import io.alrinix.model.DashboardState
import io.alrinix.model.AlrinixStatus
import io.alrinix.model.AlrinixUiState
import io.alrinix.model.MemoryInfo
import io.alrinix.model.Traffic
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.prepare
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Adapts upstream service and catalog state into [AlrinixUiState] for the
 * UI screens. Catalog refreshes are debounced into one trailing reload.
 */
object AlrinixBridge : GroupRepo.Listener, ProfileManager.Listener {

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the others. Main.immediate
     * runs work at once when the caller is already on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Before the first refresh, the state shows a stopped service with an empty label, the three
     * default mode names with "rule" active, and no groups, profiles or nodes.
     */
    private val _state = MutableStateFlow(
        AlrinixUiState(
            DashboardState(
                AlrinixStatus(
                    connected = false,
                    switching = false,
                    label = "",
                    uptimeSinceElapsed = null,
                ),
                Traffic(),
                listOf("rule", "global", "direct"),
                "rule",
                null,
                emptyList(),
                null,
            ),
            emptyList(),
            0,
        ),
    )
    val state: StateFlow<AlrinixUiState> = _state.asStateFlow()

    /** Incremented whenever the cached catalog is replaced by [refreshNow]. */
    @Volatile
    var catalogRevision: Long = 0
        private set

    /** The most recently prepared catalog. */
    @Volatile
    internal var catalog: AlrinixCatalog.Catalog = AlrinixCatalog.Catalog()

    /** Anchor of the connected timer; set by the service-state handler and by [restore]. */
    @Volatile
    var connectedAt: Long? = null

    /** Whether the bridge is installed; gates ticker wake-ups and egress prewarming. */
    @Volatile
    var installed = false
        private set

    @Volatile
    var lowRam = false

    /** Runtime cadence; tracks whether the UI is visible. */
    val cadence = RuntimeCadence().apply { visible = false }

    /**
     * Because the channel is conflated, many wake-ups sent before the ticker receives collapse
     * into one. trySend never suspends the caller.
     */
    internal val tickerWake = Channel<Unit>(Channel.CONFLATED)

    fun setUiVisible(visible: Boolean) {
        // An unchanged visibility returns early, so repeated calls never send extra wake-ups or
        // repeat the prewarm.
        if (cadence.visible == visible) return
        cadence.visible = visible
        if (visible && installed) {
            tickerWake.trySend(Unit)
            // The probe goes directly while the service is not connected.
            AlrinixEgress.prewarm(direct = !DataStore.serviceState.connected)
        }
    }

    /** Coalesces refresh bursts into one trailing reload. */
    internal val refreshDebouncer = RefreshDebouncer(scope, onRefresh = {
        refreshNow()
    })

    /** Reloads the catalog and republishes it together with the active outbound mode. */
    internal suspend fun refreshNow() {
        // The catalog is written before the revision, and both are volatile. A reader who sees the
        // new revision therefore also sees the new catalog.
        if (sortPending) {
            // A node edit may have moved it in its group: let the queued repositions land first.
            sortPending = false
            GroupSort.drain()
        }
        val prepared = withContext(Dispatchers.IO) { ConfigPrepare.catalog() }
        catalog = prepared
        catalogRevision += 1
        // The stored outbound mode is compared with each mode id, ignoring case. If nothing is
        // stored or nothing matches, the active mode falls back to Rule.
        _state.update {
            it.copy(
                dashboard = it.dashboard.copy(
                    modes = AlrinixMode.Mode.entries.map(AlrinixMode.Mode::id),
                    activeMode = (
                        AlrinixMode.Mode.entries.firstOrNull { mode ->
                            mode.id.equals(
                                DataStore.configurationStore.raw("alrinix_outbound_mode"),
                                ignoreCase = true,
                            )
                        } ?: AlrinixMode.Mode.Rule
                    ).id,
                    current = prepared.current,
                    groups = prepared.groups,
                ),
                profiles = prepared.profiles,
                totalNodes = prepared.totalNodes,
            )
        }
        // Finishing with publishRuntime means a refresh also brings status and memory up to date.
        publishRuntime()
    }

    /** Republish runtime-owned dashboard fields (status pushes, memory). */
    fun publishRuntime() {
        val rt = Runtime.getRuntime()
        // Used heap is allocated minus free memory. For example, 64 MB total with 20 MB free gives
        // 44 MB used.
        val used = rt.totalMemory() - rt.freeMemory()
        val anchor = connectedAt
        _state.update {
            // Read inside the update: the runtime loop's publish retries when the state handler's
            // publish landed first, so a state read before that one cannot overwrite it.
            val ds = DataStore.serviceState
            it.copy(
                dashboard = it.dashboard.copy(
                    status = AlrinixStatus(
                        connected = ds.connected,
                        switching = ds == BaseService.State.Connecting ||
                            ds == BaseService.State.Reloading ||
                            ds == BaseService.State.Stopping,
                        label = when (ds) {
                            BaseService.State.Connecting -> "Connecting"
                            BaseService.State.Connected -> "Running"
                            BaseService.State.Stopping -> "Stopping"
                            else -> "Not running"
                        },
                        uptimeSinceElapsed = anchor,
                    ),
                    memory = MemoryInfo(used, rt.maxMemory()),
                ),
            )
        }
    }

    /**
     * The live route identity changed: advance the [SecureBox] request
     * version and expire prepared egress routes, then prewarm probing
     * according to whether the service is connected.
     */
    fun routeMoved() {
        // The version is incremented under SecureBox.lock, so it cannot interleave with other code
        // holding that lock.
        synchronized(SecureBox.lock) { SecureBox.version += 1 }
        AlrinixEgress.invalidate()
        AlrinixEgress.prewarm(direct = !DataStore.serviceState.connected)
    }

    /** Set by a groupOrderChanged request; the next [refreshNow] drains GroupSort first. */
    @Volatile
    private var sortPending = false

    /**
     * Schedules one trailing refresh. [instantTest] skips the debounce delay (a pull to refresh, a
     * new node, a service state change). [force] says the catalog is known stale (a selection, a
     * deletion, a test that ended): the parsed document is dropped and the refresh runs at once.
     * [remote] says a save went to the document's owner, whose write lands after the reply: the
     * parse is dropped and the delay kept, so the save and the owner's write become one reload.
     * [groupOrderChanged] says a node edit may reorder its group: the refresh waits for the
     * pending repositions.
     */
    fun scheduleRefresh(
        instantTest: Boolean = false,
        force: Boolean = false,
        remote: Boolean = false,
        groupOrderChanged: Boolean = false,
    ) {
        if (force || remote) synchronized(SecureBox.cacheLock) { SecureBox.cached = null }
        if (groupOrderChanged) sortPending = true
        // A normal request waits 150 ms, while instantTest runs after 0 ms. A runner already in
        // flight only gets marked dirty, so one runner is launched at a time.
        refreshDebouncer.request(if (instantTest || force) 0L else 150L)
    }

    /**
     * Main-process start: listens to group and profile changes (once, however often it is called)
     * and takes up a service that was already connected, so the first push shows it running.
     */
    fun restore() {
        GroupRepo.listeners.addIfAbsent(this)
        synchronized(ProfileManager.listeners) {
            if (this !in ProfileManager.listeners) ProfileManager.listeners.add(this)
        }
        if (DataStore.serviceState.connected && connectedAt == null) {
            connectedAt = System.currentTimeMillis()
        }
        publishRuntime()
    }

    /** Reads the profiles document again and rebuilds the catalog at once. */
    fun sync() = scheduleRefresh(force = true)

    /** Learns whether the device is low on RAM (it slows the ticker), then [install]s. */
    fun warmUp(context: Context) {
        lowRam = SecureBox.lowRamCached
            ?: (context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true)
                .also { SecureBox.lowRamCached = it }
        install()
    }

    /**
     * Starts the runtime ticker once per process: status and memory are republished on the
     * cadence of AlrinixBridgeInstall.runRuntimeLoop, and at once on each [tickerWake].
     * The daily update check is scheduled or cancelled as updateCheckAuto says, now and on each
     * change, and the boot receiver is enabled only while rememberEnable is on.
     */
    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        scope.launch(Dispatchers.IO) { BridgeSteps().scheduleUpdate() }
        // The store tells of every write, whichever path made it (the UI, a reset, a restore).
        DataStore.configurationStore.registerChangeListener { key ->
            when (key) {
                SettingsRegistry.UPDATE_CHECK_AUTO.key -> scope.launch(Dispatchers.IO) { BridgeSteps().scheduleUpdate() }
                SettingsRegistry.REMEMBER_ENABLE.key -> app.packageManager.setComponentEnabledSetting(
                    AppSupplier(1)() as ComponentName,
                    if (DataStore.rememberEnable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
        scope.launch(Dispatchers.Default) { AlrinixBridgeInstall.runRuntimeLoop(this) }
        scope.launch {
            while (isActive) {
                tickerWake.receive()
                runCatching { publishRuntime() }.onFailure { Logs.w(it) }
            }
        }
    }

    /** The config.prepare answer (see [ConfigPrepare.prepare]), read off the main thread. */
    suspend fun prepareConfig(): Map<String, Any?> = withContext(Dispatchers.IO) { ConfigPrepare.prepare() }

    /**
     * Prepares the config as config.prepare does, then returns the core log as one batch so the
     * lines the check left can be shown with it; null when the log holds no entries.
     */
    internal fun prepareConfigBatch(): AlrinixLogs.Batch? {
        ConfigPrepare.prepare()
        return AlrinixLogs.snapshot().takeIf { it.entries.isNotEmpty() }
    }

    /** The Application's off-main startup steps (see [CoreRuntime.prepare]) for the running app. */
    suspend fun sagerNetOnCreateBlock() = CoreRuntime.prepare(SagerNet.application)

    /** URL-tests [profileIds] of the group [tag]; true once the session finished in time. */
    suspend fun testGroup(tag: String, profileIds: List<Long>): Boolean =
        AlrinixCommands.testNodeAwait(tag, ArrayList(profileIds))

    // A deletion or a reloaded group forces the refresh; other changes are debounced.
    override suspend fun groupAdd(group: ProxyGroup) = scheduleRefresh()
    override suspend fun groupUpdated(group: ProxyGroup) = scheduleRefresh()
    override suspend fun groupRemoved(groupId: Long) = scheduleRefresh(force = true)
    override suspend fun postReloadGroup(groupId: Long) = scheduleRefresh(force = true)
    override suspend fun onAdd(profile: ProxyEntity) = scheduleRefresh()
    override suspend fun onUpdated(profile: ProxyEntity) = scheduleRefresh()
    override suspend fun onRemoved(groupId: Long, profileId: Long) = scheduleRefresh(force = true)
}
