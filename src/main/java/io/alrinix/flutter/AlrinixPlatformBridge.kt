/*
 * Routes each method-channel call from the Flutter UI to platform work, and streams state back as
 * named events. onMethodCall dispatches on the method name. It answers quick calls inline and
 * hands slower ones to respond or respondIo, which launch on the activity's lifecycle scope and
 * turn exceptions into invalid_argument, failed or fatal error replies. Outgoing data goes through
 * emit into EventPump lanes, which batch events to the sink set in onListen. pushState skips
 * dashboard, rates, profiles and groups that equal the last values sent, and does nothing until
 * the UI has called ready. Process-wide hooks are claimed by identity, so close releases only
 * those that still point at this bridge.
 */
package io.alrinix.flutter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.work.impl.DefaultRunnableScheduler
import io.alrinix.bridge.Apply
import io.alrinix.bridge.BridgeThreads
import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.EventPump
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.AlrinixCommands
import io.alrinix.bridge.AlrinixLogcat
import io.alrinix.bridge.AlrinixLogs
import io.alrinix.bridge.AlrinixProbeSession
import io.alrinix.bridge.AlrinixProfiles
import io.alrinix.bridge.decodeIntent
import io.alrinix.bridge.platform
import io.alrinix.bridge.relay
import io.alrinix.bridge.AlrinixTestSessions
import io.alrinix.bridge.NativeCoreOwner
import io.flutter.plugin.common.BinaryMessenger
import io.alrinix.bridge.SecureBox
import io.alrinix.bridge.Settings
import io.alrinix.bridge.UI_ONLY_KEYS
import io.alrinix.model.AlrinixUiState
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.DnsServerHistory
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.database.preference.SettingsStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.ktx.streamUri
import io.nekohasekai.sagernet.ktx.triggerFullRestart
import java.io.Closeable
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * One instance serves one activity. The gate is the messenger for both the method channel and the
 * event channel.
 */
class AlrinixPlatformBridge(
    val activity: AlrinixActivity,
    private val gate: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler, Closeable {
    /**
     * The last activity Intent already read by takeIntent. It is compared by identity, so the same
     * Intent object is never turned into pending text twice.
     */
    @Volatile var deliveredIntent: Intent? = null
    /**
     * When true, groupsWire includes per-node items and groups are sent through emitBulk. It is
     * also half of sentCatalog, so toggling it forces the catalog lists to be rebuilt.
     */
    @Volatile var groupsVisible = false
    /**
     * When this is true at onListen, one intentAvailable event is sent and the flag is cleared.
     */
    @Volatile var intentAvailablePending = false
    /**
     * True only while dashboard.lan.set is writing the inbound address and port. A finally block
     * resets it even if the write throws.
     */
    @Volatile var lanBusy = false
    /**
     * This field and the last* fields below hold the values most recently emitted. They are
     * compared by equality so an unchanged value is not sent again.
     */
    @Volatile var lastDashboard: Map<*, *>? = null
    /**
     * The SecureBox state key with a fixed suffix. While it stays the same, pushState skips
     * rebuilding the dashboard unless forceDashboard is set.
     */
    @Volatile var lastDashboardState: String? = null
    @Volatile var lastGroups: List<*>? = null
    @Volatile var lastProfiles: List<*>? = null
    @Volatile var lastRates: Any? = null
    @Volatile var lastTestSession: Map<*, *>? = null
    /**
     * The once-per-second memory sampler started by setMemoryVisible. It is null while the memory
     * view is hidden.
     */
    var memoryJob: Job? = null
    /**
     * Text taken from the activity intent but not yet handed out. takeIntent returns it and clears
     * it, so each value is delivered once.
     */
    @Volatile var pendingIntent: String? = null
    /**
     * Loop started in onListen that calls pushState every 1000 ms.
     */
    var ratesTick: Job? = null
    /**
     * Loop started in onListen that runs watchUiService: while the UI is shown and the service
     * connected, it asks the UI every second to handle its commands.
     */
    var uiServiceJob: Job? = null
    /**
     * Gates pushState. Only the ready call sets it, so no dashboard, rates, profiles or groups
     * events leave before the UI asks for them.
     */
    @Volatile var readyServed = false
    /**
     * Set when an applied setting reports Apply.AppRestart.
     */
    @Volatile var restartPending = false
    /**
     * The pair of catalog revision and groupsVisible last used to build the profiles and groups
     * lists. A change in either part rebuilds both lists.
     */
    @Volatile var sentCatalog: Pair<Long, Boolean>? = null
    /**
     * Set by onListen and cleared by close. The EventPump callback reaches Flutter only while it
     * is non-null.
     */
    var sink: EventChannel.EventSink? = null
    /**
     * Collector of AlrinixBridge.state started by onListen. Each emission triggers an unforced
     * pushState.
     */
    var stateJob: Job? = null
    /**
     * Invoked once by close and then dropped.
     */
    var stopTrimObserver: (() -> Unit)? = null
    /**
     * Collector of AlrinixTestSessions.sessions. Only one exists at a time because
     * setTestSessionVisible cancels the previous one first.
     */
    var testSessionJob: Job? = null

    val channel = MethodChannel(gate, "io.alrinix/box")
    // The Dart side listens for the bridge's events on this channel.
    val events = EventChannel(gate, "io.alrinix/events")
    /**
     * Tied to the activity lifecycle. Once it is inactive, respond and respondIo reply cancelled
     * instead of launching.
     */
    val scope: LifecycleCoroutineScope = activity.lifecycleScope
    /**
     * At most one log emit runs at a time on this view of the Default dispatcher.
     */
    val logWireDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * emitBulk launches its large payload emits here, off the caller's thread.
     */
    val bulkWireDispatcher: CoroutineDispatcher = BridgeThreads.bulkWire
    /**
     * Each batch the pump produces goes to the current sink. When sink is null the safe call sends
     * nothing.
     */
    val eventPump = EventPump(DefaultRunnableScheduler()) { batch -> sink?.success(batch) }
    /**
     * Holds the settings and preferences maps written from the UI. settingsWire starts from its
     * settings map.
     */
    val uiStore = UiStore(activity)
    /**
     * Set by ui.visible. Becoming visible forces a full pushState.
     */
    @Volatile var uiVisible = true
    /**
     * Kept as one function reference so close can compare it by identity with
     * AlrinixTestSessions.visibilitySink.
     */
    val testSessionVisibilitySink: (Boolean) -> Unit = ::setTestSessionVisible

    // Identity token for this bridge's claim on the process-wide ffi mode.
    val kernelClaim = Any()
    /**
     * Each of these sinks is a fixed lambda instance that forwards a SecureBox callback into the
     * state lane under its event name. The fixed identity lets wifi.watch and close detach only
     * this bridge's own sink.
     */
    val wifiChangedSink = { ssid: String? -> emit(EventPump.Lane.STATE, ssid, "wifiChanged") }
    val reloadWantedSink = { reason: String? -> emit(EventPump.Lane.STATE, reason, "reloadWanted") }
    val stopWantedSink = { emit(EventPump.Lane.STATE, true, "stopWanted") }
    val startWantedSink = { reason: String? -> emit(EventPump.Lane.STATE, reason, "startWanted") }
    /**
     * Dashboard probe sessions keyed by the id the UI supplies. closeProbe removes a session and
     * cancels its calls.
     */
    val probes = ConcurrentHashMap<String, AlrinixProbeSession>()
    /**
     * With the 2000 ms default and a 25 ms poll, ensureDocumentOwnerBounded checks roughly 80
     * times before giving up.
     */
    @Volatile var ownerElectionTimeoutMs = 2000L
    val CONFIG_KEYS = setOf("name", "url", "autoUpdate", "updateIntervalMinutes", "nodes")

    /**
     * Thrown for bad or missing call arguments. It maps to the invalid_argument error code rather
     * than the generic failed.
     */
    class InvalidArgument(message: String) : Exception(message)

    /**
     * Applies each known key to its Settings entry, flags any restart, and records remoteDns and
     * directDns values in their history lists. It then merges the raw map into the UiStore
     * settings, rebuilds the full settings wire, emits it on the state lane and returns it. The
     * reply and the event therefore carry the whole settings map, not just the changed keys.
     */
    internal fun applyAndAnswerSettings(values: Map<*, *>): LinkedHashMap<String, Any?> {
        for ((rawKey, value) in values) {
            // A non-string key throws a cast exception here. Under respondIo that becomes a failed
            // error reply, and entries after it are not applied.
            val key = rawKey as String
            // Unknown keys skip every per-key step, DNS history included. They are still merged
            // into the UiStore map below.
            if (!Settings.index.containsKey(key)) continue
            val entry = Settings.index[key]
            val apply = if (entry == null) {
                null
            } else {
                entry.set(value)
                entry.apply
            }
            // One restart-level key among many is enough to set the flag.
            if (apply == Apply.AppRestart) {
                restartPending = true
            }
            // A string server is passed to DnsServerHistory.remember with the remote presets. Only
            // a non-null result replaces the stored history. The continue skips the directDns
            // check, since the key cannot match both.
            if (key == "remoteDns") {
                val server = value as? String
                if (server != null) {
                    DnsServerHistory.remember(DataStore.remoteDnsHistory, DnsServerHistory.REMOTE_PRESETS, server)
                        ?.let { DataStore.remoteDnsHistory = it }
                }
                continue
            }
            if (key == "directDns") {
                val server = value as? String
                if (server != null) {
                    DnsServerHistory.remember(DataStore.directDnsHistory, DnsServerHistory.DIRECT_PRESETS, server)
                        ?.let { DataStore.directDnsHistory = it }
                }
            }
        }
        // The map is merged as given, including keys Settings does not know and values that are
        // not strings.
        uiStore.updateMap("settings") { it.putAll(values as Map<String, Any?>) }
        // Built after the writes so the returned map and the settings event show the new values.
        val wire = settingsWire()
        emit(EventPump.Lane.STATE, wire, "settings")
        return wire
    }

    // Waits up to ownerElectionTimeoutMs for the profiles document writer to attach.
    internal suspend fun ensureDocumentOwnerBounded(): Boolean {
        // Fast path when the writer is already attached, with no delay at all.
        if (DartProfileWriter.attached()) return true
        // The deadline uses wall-clock time. The loop checks it before every 25 ms sleep and
        // returns false once it has passed.
        val deadline = System.currentTimeMillis() + ownerElectionTimeoutMs
        do {
            if (System.currentTimeMillis() >= deadline) return false
            delay(25L)
        } while (!DartProfileWriter.attached())
        return true
    }

    /**
     * Returns null if the picker is cancelled, if the resolver gives no stream (orEmpty turns that
     * into an empty string) or if the text is blank. Otherwise the trimmed text is decoded by
     * AlrinixProfiles.decodeIntent. The bytes are decoded as UTF-8 on the IO dispatcher.
     */
    internal suspend fun importFile(): Any? {
        val activity = activity
        val uri = activity.pickDocument() ?: return null
        val text = withContext(Dispatchers.IO) {
            activity.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }.orEmpty()
        }
        if (text.isBlank()) return null
        return AlrinixProfiles.decodeIntent(text.trim())
    }

    /**
     * Returns the document's raw UTF-8 text, untrimmed. It returns null when the picker is
     * cancelled or the resolver gives no stream.
     */
    internal suspend fun openBackupDocument(): Any? {
        val activity = activity
        val uri = activity.pickDocument() ?: return null
        return withContext(Dispatchers.IO) {
            activity.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
        }
    }

    /**
     * Asks the user where to save and writes the content there. The MIME type follows the
     * extension, ignoring case: "crash.LOG" becomes text/plain, and a name with no known extension
     * becomes application/octet-stream.
     */
    internal suspend fun saveDocument(name: String, content: String): Any? {
        val activity = activity
        val mime = when {
            name.endsWith(".json", ignoreCase = true) -> "application/json"
            name.endsWith(".log", ignoreCase = true) -> "text/plain"
            else -> "application/octet-stream"
        }
        // Suspends until the activity calls saveHandler with the picked Uri. Only one save dialog
        // may be pending, so a second request resolves to null at once.
        val uri = suspendCancellableCoroutine<Uri?> { cont ->
            if (activity.saveHandler != null) {
                // Another save dialog is already open.
                cont.resume(null)
            } else {
                activity.saveHandler = { picked -> cont.resume(picked) }
                // Clearing the handler on cancellation keeps a later save from being refused as
                // already open.
                cont.invokeOnCancellation { activity.saveHandler = null }
                // If the launch throws, the handler is cleared and the continuation resumes with
                // null. The caller then returns null instead of waiting for a result that will
                // never come.
                runCatching {
                    activity.createDocumentLauncher.launch(
                        Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(mime)
                            .putExtra(Intent.EXTRA_TITLE, name)
                    )
                }.onFailure {
                    activity.saveHandler = null
                    cont.resume(null)
                }
            }
        } ?: return null
        // The write runs on the IO dispatcher. The content is encoded as UTF-8 by toByteArray. The
        // Uri string is the reply.
        return withContext(Dispatchers.IO) {
            activity.contentResolver.openOutputStream(uri)?.use { it.write(content.toByteArray()) }
            uri.toString()
        }
    }

    /**
     * Cancels any previous collector first, so hiding stops updates and showing never leaves two
     * collectors running. While visible, a session is emitted only when it differs from
     * lastTestSession.
     */
    private fun setTestSessionVisible(visible: Boolean) {
        testSessionJob?.cancel()
        testSessionJob = null
        if (!visible) return
        testSessionJob = scope.launch {
            AlrinixTestSessions.sessions.collect { session ->
                if (session != lastTestSession) {
                    lastTestSession = session
                    emit(EventPump.Lane.STATE, session, "testSession")
                }
            }
        }
    }

    /**
     * Emits each test session that differs from lastTestSession, as the visible panel does, until
     * the calling coroutine is cancelled.
     */
    suspend fun collectTestSession() {
        AlrinixTestSessions.sessions.collect { session ->
            if (session != lastTestSession) {
                lastTestSession = session
                emit(EventPump.Lane.STATE, session, "testSession")
            }
        }
    }

    /**
     * Any failure, such as a missing service or a failed cast, reports false.
     */
    fun batteryExempt(): Boolean = runCatching {
        (activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(activity.packageName)
    }.getOrDefault(false)

    /**
     * Tears down in order. It detaches this bridge's hooks, cancels its jobs, closes probes, stops
     * the log feeds and unregisters both channel handlers. It then gives up process-wide claims
     * only where this bridge still holds them, and flushes the event pump before dropping the
     * sink.
     */
    override fun close() {
        if (AlrinixTestSessions.visibilitySink === testSessionVisibilitySink) {
            AlrinixTestSessions.visibilitySink = null
        }
        stopTrimObserver?.invoke()
        stopTrimObserver = null
        stateJob?.cancel()
        ratesTick?.cancel()
        uiServiceJob?.cancel()
        memoryJob?.cancel()
        testSessionJob?.cancel()
        testSessionJob = null
        // closeProbe removes each entry itself. The clear afterwards also drops any id added
        // during the loop.
        for (id in probes.keys) {
            closeProbe(id)
        }
        probes.clear()
        AlrinixLogs.job?.cancel()
        AlrinixLogs.job = null
        AlrinixLogcat.stop()
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        SubscriptionRouter.uiChannel = null
        // The UI-kernel flag is cleared only while the core is not running. A running core keeps
        // it set.
        val owner = NativeCoreOwner.instance
        if (owner != null && !owner.isRunning) {
            owner.uiKernelActive = false
        }
        // Each seam is cleared only while it still points at this bridge.
        if (SecureBox.onWifiChanged === wifiChangedSink) SecureBox.onWifiChanged = null
        if (SecureBox.onReloadWanted === reloadWantedSink) SecureBox.onReloadWanted = null
        if (SecureBox.onStopWanted === stopWantedSink) SecureBox.onStopWanted = null
        if (SecureBox.onStartWanted === startWantedSink) SecureBox.onStartWanted = null
        // Checked and cleared under the same ffiLock that driver.ready uses. A claim made since by
        // another bridge is therefore left alone.
        synchronized(SecureBox.ffiLock) {
            if (SecureBox.ffiModeOwner === kernelClaim) {
                SecureBox.ffiModeOwner = null
                SecureBox.ffiMode = false
            }
        }
        // The role check and the reset happen under one lock on DartProfileWriter. drainPending
        // receives a message naming the detach. A newer engine's UI that took the document over
        // keeps it.
        synchronized(DartProfileWriter) {
            if (DartProfileWriter.role == 3 && DartProfileWriter.uiMessenger === gate) {
                DartProfileWriter.channel = null
                DartProfileWriter.role = 1
                DartProfileWriter.drainPending("profiles_doc engine detached (UI)")
            }
        }
        synchronized(DartProfileWriter) {
            if (DartProfileWriter.uiMessenger === gate) DartProfileWriter.uiMessenger = null
        }
        // Runs and drops the stored tick callback and parks tickDelay at Long.MAX_VALUE under the
        // pump lock, the same steps onListen takes.
        synchronized(eventPump.lock) {
            eventPump.tick?.invoke()
            eventPump.tick = null
            eventPump.tickDelay = Long.MAX_VALUE
        }
        // The final drain runs while sink is still set, so queued events can still reach Flutter
        // before the sink is nulled.
        eventPump.drain(true)
        eventPump.detach()
        sink = null
    }

    /**
     * Removing the entry first makes an unknown or already-closed id a no-op. The closed flag,
     * read and set under the session's lock, makes cancelling the calls happen at most once per
     * session.
     */
    fun closeProbe(id: String) {
        val session = probes.remove(id) ?: return
        synchronized(session) {
            if (!session.closed) {
                session.closed = true
                for (call in session.calls) {
                    call.cancel()
                }
                session.calls.clear()
            }
        }
    }

    /**
     * Builds the dashboard summary. The label is chosen in this order: switching with
     * label "Stopping" gives "Stopping", any other switch gives "Starting", then connected
     * gives "Started", otherwise "Stopped". For example, connected=true with switching=true
     * gives "Starting".
     */
    fun dashboardWire(state: AlrinixUiState): Map<*, *> {
        val dashboard = state.dashboard
        val status = dashboard.status
        val statusLabel = if (status.switching && status.label == "Stopping") {
            "Stopping"
        } else if (status.switching) {
            "Starting"
        } else if (status.connected) {
            "Started"
        } else {
            "Stopped"
        }
        // Temporarily swaps the configuration store's snapshot for the persisted settings rows, so
        // serviceMode and lanWire read what is saved. The finally block restores the previous
        // snapshot even if building the map throws. A missing rows result is treated as an empty
        // map.
        val store = DataStore.configurationStore
        SettingsStore.requireMounted()
        SettingsJsonStore.ensure()
        val rows = LinkedHashMap(SettingsJsonStore.readRows("settings") ?: emptyMap())
        // Settings reads below see the persisted rows, not the live store.
        val previous = store.snapshot.get()
        store.snapshot.set(rows)
        try {
            return mapOf(
                "status" to statusLabel,
                "running" to status.connected,
                "mode" to DataStore.serviceMode,
                "profiles" to state.profiles.size,
                "groups" to dashboard.groups.size,
                "lan" to lanWire(),
            )
        } finally {
            store.snapshot.set(previous)
        }
    }

    /**
     * Queues into the pump, which batches delivery. The default lane is PRIORITY.
     */
    fun emit(lane: EventPump.Lane = EventPump.Lane.PRIORITY, value: Any?, name: String) {
        eventPump.queue(name, value, lane, false)
    }

    /**
     * A null payload is logged and dropped. Nothing is queued while the pump is detached.
     * Otherwise the emit runs on the bulk dispatcher into the state lane.
     */
    fun emitBulk(value: Any?, name: String) {
        if (value == null) {
            Logs.w("bulk event $name encoded to nothing; dropped")
            return
        }
        if (!eventPump.attached) return
        scope.launch(bulkWireDispatcher) {
            emit(EventPump.Lane.STATE, value, name)
        }
    }

    /**
     * Resets the pump under its lock, so events queued before a listener existed are discarded and
     * the counters start from zero. It then marks the pump attached. The state collector and the 1
     * s ticker are cancelled and restarted, so repeated listens never leave duplicates running.
     */
    fun onListen(sink: EventChannel.EventSink) {
        this.sink = sink
        synchronized(eventPump.lock) {
            eventPump.tick?.invoke()
            eventPump.tick = null
            eventPump.tickDelay = Long.MAX_VALUE
            for (queue in eventPump.queues) {
                queue.clear()
            }
            eventPump.enqueued.fill(0)
            eventPump.flushed.fill(0)
            eventPump.dropped.fill(0)
            eventPump.burst = 0
            eventPump.maxDepth = 0
            eventPump.attached = true
        }
        if (intentAvailablePending) {
            intentAvailablePending = false
            emit(EventPump.Lane.STATE, true, "intentAvailable")
        }
        stateJob?.cancel()
        // Every state emission pushes without forcing. An unchanged state key therefore skips the
        // dashboard rebuild.
        stateJob = scope.launch {
            AlrinixBridge.state.collect { pushState(forceRates = false, forceDashboard = false) }
        }
        ratesTick?.cancel()
        // The one-second tick also catches changes that arrive without a state emission, such as a
        // new catalog revision.
        ratesTick = scope.launch {
            while (isActive) {
                pushState(forceRates = false, forceDashboard = false)
                delay(1000L)
            }
        }
        uiServiceJob?.cancel()
        uiServiceJob = scope.launch { watchUiService(this) }
        // The running service asks a listening UI to start, reload or stop the core through this
        // bridge's sinks.
        scope.launch { AlrinixPlatformBridgeHostAction(this@AlrinixPlatformBridge, 7)() }
    }

    /**
     * The event channel's listen: a Dart listener with a sink starts the stream through
     * onListen(sink).
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (events != null) onListen(events)
    }

    /**
     * The Dart listener went away: the state collector and the ticker stop, the pump drops what is
     * queued and stops accepting events, and the sink is detached, so no event is sent after this.
     */
    override fun onCancel(arguments: Any?) {
        stateJob?.cancel()
        ratesTick?.cancel()
        uiServiceJob?.cancel()
        eventPump.detach()
        sink = null
    }

    /**
     * Registered in AlrinixMemory.trims by the activity: each trim the app receives reaches the UI
     * as a memoryTrim {level} event.
     */
    fun onTrimMemory(level: Int) {
        emit(EventPump.Lane.PRIORITY, Collections.singletonMap("level", level), "memoryTrim")
    }

    /**
     * Sends one logcat batch to the viewer as a logcat event in its wire form. Callers run it on
     * logWireDispatcher, so batches leave one at a time.
     */
    fun forwardLogBatch(batch: AlrinixLogcat.Batch) {
        emit(EventPump.Lane.STATE, AlrinixLogcat.wire(batch), "logcat")
    }

    /**
     * Validation that runs before respond or respondIo throws InvalidArgument into the outer
     * catch. Work inside a launched block is answered by respond or respondIo instead. Every
     * branch replies exactly once.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "profiles.relay" -> {
                    // A missing method name fails at once with invalid_argument, before anything
                    // is launched.
                    val method = call.argument<String>("method") ?: invalidArgument("Missing method")
                    val args = call.argument<Map<*, *>>("args") ?: emptyMap<Any?, Any?>()
                    respond(result) {
                        // Waits at most ownerElectionTimeoutMs for the profiles writer before
                        // relaying.
                        ensureDocumentOwnerBounded()
                        AlrinixProfiles.relay(method, args)
                    }
                }
                "dashboard.lan.set" -> {
                    // Only a boolean true counts. A missing or non-boolean argument reads as
                    // false, the same as in the other flag arguments below.
                    val enabled = call.argument<Any>("enabled") == true
                    val port = call.argument<Int>("port")
                    respond(result) { switchLanListener(enabled, port) }
                }
                "revision.ticket" -> respond(result) { AlrinixCommands.revisionTicket(call) }
                "config.appliedClear" -> respondIo(result) { AlrinixCommands.appliedClear() }
                "updates.install" -> respondIo(result) { AlrinixCommands.installUpdate(activity, call) }
                "apps.icon" -> respond(result) { AlrinixCommands.appIcon(call) }
                "apps.list" -> {
                    val refresh = call.argument<Any>("refresh") == true
                    val system = call.argument<Any>("system") == true
                    val nonInternet = call.argument<Any>("nonInternet") == true
                    respond(result) { AlrinixCommands.listApps(refresh, system, nonInternet) }
                }
                "kernel.bindUiKernel" -> respond(result) {
                    // The reply is true only when a NativeCoreOwner exists to be marked.
                    val owner = NativeCoreOwner.instance
                    owner?.uiKernelActive = true
                    owner != null
                }
                "share.text" -> {
                    val content = call.argument<String>("content").orEmpty()
                    respond(result) { AlrinixCommands.shareText(activity, content) }
                }
                "battery.open" -> respondIo(result) { AlrinixCommands.openBatterySettings(activity) }
                "files.pickProfile" -> respond(result) { importFile() }
                "files.open" -> {
                    val uri = call.argument<String>("uri").orEmpty()
                    respond(result) { AlrinixCommands.openFile(uri) }
                }
                "dashboard.probe.get" -> respond(result) {
                    // An unknown id replies null.
                    probes[call.argument<String>("id").orEmpty()]?.snapshot()
                }
                "dashboard.probe.start" -> respond(result) { AlrinixPlatformBridgeCallAction(3, this, call)() }
                "data.documents" -> respondIo(result) { AlrinixCommands.documents(activity) }
                "intent.take" -> result.success(takeIntent())
                "driver.ready" -> {
                    // The mode and its owner are written together under ffiLock. kernelClaim marks
                    // this bridge as owner, so close can release only its own claim.
                    val ready = call.argument<Any>("ready") == true
                    synchronized(SecureBox.ffiLock) {
                        SecureBox.ffiMode = ready
                        SecureBox.ffiModeOwner = if (ready) kernelClaim else null
                    }
                    result.success(null)
                }
                "data.applyBackupUi" -> respondIo(result) { AlrinixCommands.applyBackupUi(call) }
                "groups.visible" -> respond(result) {
                    // The flag is part of the catalog pair, so the following pushState rebuilds
                    // both lists with or without node items.
                    groupsVisible = call.argument<Any>("visible") == true
                    pushState(forceRates = false, forceDashboard = false)
                    null
                }
                "url.open" -> {
                    AlrinixCommands.openUrl(call.argument<String>("url").orEmpty())
                    result.success(null)
                }
                "settings.snapshot" -> respondIo(result) { AlrinixCommands.settingsSnapshot() }
                "wifi.watch" -> {
                    val enabled = call.argument<Any>("enabled") == true
                    // A disable clears only this bridge's own subscriber.
                    SecureBox.onWifiChanged = when {
                        enabled -> wifiChangedSink
                        SecureBox.onWifiChanged === wifiChangedSink -> null
                        else -> SecureBox.onWifiChanged
                    }
                    // With no running base service, the watch request is not forwarded.
                    DataStore.baseService?.watchWifiRules(enabled)
                    result.success(null)
                }
                "config.check" -> respond(result) { AlrinixCommands.checkConfig(this@AlrinixPlatformBridge, call) }
                "dashboard.lan.refresh" -> respondIo(result) {
                    // The refreshed LAN map is both the reply and a lan event on the state lane.
                    lanWire().also { emit(EventPump.Lane.STATE, it, "lan") }
                }
                "notifications.openSettings" -> respond(result) { AlrinixCommands.openNotificationSettings(activity) }
                "subscription.foreground" -> respond(result) { AlrinixCommands.subscriptionForeground(call) }
                "logs.logcat.visible" -> {
                    if (call.argument<Any>("visible") == true) {
                        // Logcat lines reach the UI through emitBulk, so nothing is queued while
                        // the pump is detached.
                        AlrinixLogcat.start(scope, call.argument<String>("level")) { lines -> emitBulk(lines, "logcat") }
                    } else {
                        AlrinixLogcat.stop()
                    }
                    result.success(null)
                }
                "config.prepare" -> respond(result) { AlrinixCommands.prepareConfig() }
                "mode.set" -> respondIo(result) { AlrinixCommands.setMode(call) }
                "systemProxy.set" -> {
                    val enabled = call.argument<Any>("enabled") == true
                    // SDK 29 is Android 10. The check runs on the caller's thread and answers
                    // unsupported without launching.
                    val supported = Build.VERSION.SDK_INT >= 29 && DataStore.serviceMode == "vpn"
                    if (!supported) {
                        result.error("unsupported", "The system HTTP proxy needs VPN mode and Android 10 or newer", null)
                        return
                    }
                    respondIo(result) { AlrinixCommands.setSystemProxy(enabled) }
                }
                "preferences.set" -> {
                    // A missing or non-map value is rejected before the IO work starts.
                    val map = ParsedCall.mapArgument(call) ?: invalidArgument("value must be a map")
                    respondIo(result) {
                        uiStore.updateMap("preferences") { it.putAll(map) }
                        null
                    }
                }
                "backup.container" -> respondIo(result) { AlrinixCommands.backupContainer(call) }
                "data.path" -> respondIo(result) { activity.filesDir.absolutePath }
                "revision.holds" -> respond(result) { AlrinixCommands.revisionHolds(call) }
                "notifications.state" -> respond(result) { AlrinixCommands.notificationState(activity) }
                "apps.china" -> respond(result) { AlrinixCommands.chinaApps() }
                "dashboard.probe.close" -> {
                    closeProbe(call.argument<String>("id").orEmpty())
                    result.success(null)
                }
                "dashboard.qualityCache.get" -> respondIo(result) { AlrinixCommands.qualityCacheGet(activity, call) }
                "dashboard.qualityCache.put" -> respondIo(result) { AlrinixCommands.qualityCachePut(activity, call) }
                "ready" -> respondIo(result) {
                    // The flag is set before pushState, which would otherwise return at once.
                    // Dashboard and rates are forced, and the reply carries the full settings map.
                    readyServed = true
                    pushState(forceRates = true, forceDashboard = true)
                    settingsWire()
                }
                "state.stats" -> {
                    // Missing numbers default to 0. The two remaining SpeedDisplayData fields are
                    // always 0 here.
                    val txRate = call.argument<Number>("txRate")?.toLong() ?: 0L
                    val rxRate = call.argument<Number>("rxRate")?.toLong() ?: 0L
                    val txTotal = call.argument<Number>("txTotal")?.toLong() ?: 0L
                    val rxTotal = call.argument<Number>("rxTotal")?.toLong() ?: 0L
                    val data = SpeedDisplayData(txRate, rxRate, 0L, 0L, txTotal, rxTotal)
                    val last = SubscriptionRouter.lastStats
                    // The notification is updated only when one of the four values differs from
                    // the last stats. Repeated identical reports skip the IO work.
                    if (last == null || last.txRateProxy != txRate || last.rxRateProxy != rxRate ||
                        last.txTotal != txTotal || last.rxTotal != rxTotal
                    ) {
                        SubscriptionRouter.lastStats = data
                        val service = DataStore.baseService
                        if (service != null) {
                            runOnIoDispatcher {
                                service.data.notification?.postNotificationSpeedUpdate(data)
                            }
                        }
                    }
                    result.success(null)
                }
                "dashboard.releaseMemory" -> respond(result) { AlrinixCommands.releaseMemory() }
                "service.stop" -> {
                    // The stop request is sent only when the current state allows stopping. The
                    // reply is null either way.
                    if (DataStore.serviceState.canStop) SagerNet.stopService()
                    result.success(null)
                }
                "app.restart" -> result.success(triggerFullRestart(app))
                "wifiPermissions.ensure" -> respond(result) { activity.ensureWifiPermissions() }
                "settings.set" -> {
                    val key = call.argument<String>("key") ?: invalidArgument("Missing key")
                    // UI-only keys are refused before any work is launched.
                    if (key in UI_ONLY_KEYS) {
                        invalidArgument("UI-only setting must not cross the channel: $key")
                    }
                    val value = call.argument<Any>("value")
                    respondIo(result) { answerSingleSetting(key, value) }
                }
                "apps.process" -> respondIo(result) { AlrinixCommands.appProcess(call) }
                "markers.snapshot" -> respondIo(result) { AlrinixCommands.markersSnapshot() }
                "settings.restore" -> respondIo(result) {
                    // A missing map applies nothing, but still emits and returns the full settings
                    // map.
                    applySettings(ParsedCall.mapArgument(call) ?: LinkedHashMap())
                }
                "config.appliedGet" -> respondIo(result) { AlrinixCommands.appliedGet() }
                "config.appliedSet" -> respondIo(result) { AlrinixCommands.appliedSet(call) }
                "data.refresh" -> {
                    // The cache is cleared under its lock before the refresh is scheduled, so the
                    // refresh cannot reuse the cached value.
                    synchronized(SecureBox.cacheLock) {
                        SecureBox.cached = null
                    }
                    AlrinixBridge.scheduleRefresh(true)
                    result.success(null)
                }
                "dashboard.probe.open" -> respond(result) {
                    val id = call.argument<String>("id").orEmpty()
                    probes[id] = AlrinixProbeSession.open(call)
                    id
                }
                "logs.clear" -> respond(result) {
                    AlrinixLogs.clear()
                    null
                }
                "ui.visible" -> respond(result) {
                    uiVisible = call.argument<Any>("visible") == true
                    AlrinixBridge.setUiVisible(uiVisible)
                    if (uiVisible) pushState(forceRates = true, forceDashboard = true)
                    null
                }
                "backup.open" -> respond(result) { openBackupDocument() }
                "service.start" -> respond(result) { AlrinixCommands.startService(activity) }
                "crashes.list" -> respond(result) { AlrinixCommands.crashesList() }
                "crashes.read" -> respond(result) { AlrinixCommands.crashRead(call) }
                "settings.patch" -> {
                    val map = ParsedCall.mapArgument(call) ?: invalidArgument("value must be a map")
                    // If any key is UI-only, the whole patch is refused and lists the offending
                    // keys. None of the map is applied.
                    val uiOnly = map.keys.filter { it in UI_ONLY_KEYS }
                    if (uiOnly.isNotEmpty()) {
                        invalidArgument("UI-only settings must not cross the channel: $uiOnly")
                    }
                    respondIo(result) { applySettings(map) }
                }
                "settings.reset" -> {
                    // Non-string entries in keys are dropped. The strongest effect of the resets is
                    // applied, then the settings are rebuilt, broadcast and returned.
                    val keys = call.argument<List<*>>("keys").orEmpty().filterIsInstance<String>()
                    respondIo(result) { applySettingsKeys(ArrayList(keys)) }
                }
                "markers.restore" -> respondIo(result) { AlrinixCommands.markersRestore(call) }
                "dns.suggestions" -> respondIo(result) { AlrinixCommands.dnsSuggestions() }
                "permissions.camera" -> respond(result) { activity.requestCameraPermission() }
                "profiles.platform" -> {
                    val op = call.argument<String>("op") ?: invalidArgument("Missing op")
                    val payload = call.argument<Map<*, *>>("payload") ?: emptyMap<Any?, Any?>()
                    respond(result) { AlrinixProfiles.platform(op, payload) }
                }
                "subscription.fetch" -> respond(result) { AlrinixCommands.fetchSubscription(call) }
                "dashboard.memory.visible" -> {
                    setMemoryVisible(call.argument<Any>("visible") == true)
                    result.success(null)
                }
                "updates.check" -> respond(result) { AlrinixCommands.checkUpdates(activity) }
                "document.path" -> respond(result) { AlrinixCommands.documentPath() }
                "document.save" -> {
                    val name = call.argument<String>("name").orEmpty()
                    val content = call.argument<String>("content").orEmpty()
                    val redact = call.argument<Any>("redact") == true
                    // Redaction, when asked for, is applied before the save dialog opens.
                    respond(result) { saveDocument(name, if (redact) AlrinixCommands.redact(content) else content) }
                }
                "state.setMode" -> respondIo(result) { AlrinixCommands.setStateMode(call) }
                "settings.documents.restore" -> respondIo(result) {
                    AlrinixCommands.restoreSettingsDocuments(call)
                    settingsWire()
                }
                "state.clearRunning" -> respondIo(result) { AlrinixCommands.clearRunning() }
                "groups.test" -> {
                    val tag = call.argument<String>("tag") ?: invalidArgument("Missing tag")
                    // Ids that are not numbers are dropped. The rest are widened to Long.
                    val ids = call.argument<List<*>>("profileIds").orEmpty().mapNotNull { (it as? Number)?.toLong() }
                    respond(result) { AlrinixBridge.testGroup(tag, ids) }
                }
                "config.fingerprint" -> respondIo(result) { AlrinixCommands.configFingerprint() }
                "dashboard.egress" -> respond(result) { AlrinixCommands.egress(this@AlrinixPlatformBridge, call) }
                "logs.logcat.clear" -> respond(result) { AlrinixLogcat.clear() }
                "data.profilesView" -> respondIo(result) { profilesWire(AlrinixBridge.state.value) }
                "service.reload" -> {
                    // Reload is requested only when the state allows stopping. routeMoved runs in
                    // either case.
                    if (DataStore.serviceState.canStop) SagerNet.reloadService()
                    AlrinixBridge.routeMoved()
                    result.success(null)
                }
                "settings.documents.snapshot" -> respondIo(result) { settingsWire() }
                "diagnostics.facts" -> respond(result) { AlrinixCommands.diagnosticsFacts() }
                "groups.testSession.visible" -> {
                    val visible = call.argument<Any>("visible") == true
                    // Forwarded to whichever visibility sink is registered. Nothing happens if
                    // none is.
                    AlrinixTestSessions.visibilitySink?.invoke(visible)
                    result.success(null)
                }
                "scan.qr" -> respond(result) { activity.scanQrCode() }
                "log.note" -> respondIo(result) { AlrinixCommands.logNote(call) }
                "logs.visible" -> {
                    setLogsVisible(call.argument<Any>("visible") == true)
                    result.success(null)
                }
                "state.markRunning" -> respondIo(result) { AlrinixCommands.markRunning(call) }
                else -> result.error("unsupported", "This screen is not wired to Throne yet: ${call.method}", null)
            }
        } catch (e: InvalidArgument) {
            Logs.w(e)
            result.error("invalid_argument", e.message ?: "Invalid argument", null)
        } catch (e: Exception) {
            Logs.w(e)
            result.error("failed", e.message ?: e.javaClass.simpleName, null)
        } catch (e: Throwable) {
            Logs.w(e)
            result.error("fatal", e.message ?: e.javaClass.simpleName, null)
        }
    }

    /**
     * Pushes changed state to the UI and returns early until ready has been served. Each part is
     * rebuilt only when forced or when its key changed, then emitted only if it differs from the
     * last value sent.
     */
    fun pushState(forceRates: Boolean = false, forceDashboard: Boolean = true) {
        if (!readyServed) return
        val value = AlrinixBridge.state.value
        val catalogRevision = AlrinixBridge.catalogRevision
        val stateKey = SecureBox.stateKey(value, catalogRevision) + "|0|0"
        if (forceDashboard || lastDashboardState != stateKey) {
            lastDashboardState = stateKey
            val map = dashboardWire(value)
            if (map != lastDashboard) {
                lastDashboard = map
                emit(EventPump.Lane.PRIORITY, map, "dashboard")
            }
        }
        val rates = mapOf("upload" to 0L, "download" to 0L)
        if (forceRates || rates != lastRates) {
            lastRates = rates
            emit(EventPump.Lane.PRIORITY, rates, "rates")
        }
        // The profiles and groups lists are rebuilt only when the catalog revision or
        // groupsVisible changes since the last send.
        val catalog = Pair(AlrinixBridge.catalogRevision, groupsVisible)
        if (catalog != sentCatalog) {
            sentCatalog = catalog
            val profiles = profilesWire(value)
            if (profiles != lastProfiles) {
                lastProfiles = profiles
                emit(EventPump.Lane.PRIORITY, profiles, "profiles")
            }
            val groups = groupsWire(value, groupsVisible)
            if (groups != lastGroups) {
                lastGroups = groups
                // Groups carrying node items go through emitBulk on the state lane. Item-less
                // groups go on the priority lane.
                if (groupsVisible) {
                    emitBulk(groups, "groups")
                    return
                }
                emit(EventPump.Lane.PRIORITY, groups, "groups")
            }
        }
    }

    /**
     * Runs the block on the lifecycle scope's main dispatcher and replies with its value. A thrown
     * exception becomes an invalid_argument, failed or fatal error reply, in that order of
     * matching. Once the scope is inactive it replies cancelled without running the block.
     */
    fun respond(result: MethodChannel.Result, block: suspend () -> Any?) {
        val scope = scope
        if (!scope.isActive) {
            result.error("cancelled", "Activity closed", null)
            return
        }
        scope.launch {
            try {
                result.success(block())
            } catch (e: InvalidArgument) {
                Logs.w(e)
                result.error("invalid_argument", e.message ?: "Invalid argument", null)
            } catch (e: Exception) {
                Logs.w(e)
                result.error("failed", e.message ?: e.javaClass.simpleName, null)
            } catch (e: Throwable) {
                Logs.w(e)
                result.error("fatal", e.message ?: e.javaClass.simpleName, null)
            }
        }
    }

    /**
     * Same as respond, but the block runs on the IO dispatcher and the reply is sent back on the
     * scope's dispatcher.
     */
    fun respondIo(result: MethodChannel.Result, block: suspend () -> Any?) {
        val scope = scope
        if (!scope.isActive) {
            result.error("cancelled", "Activity closed", null)
            return
        }
        scope.launch {
            try {
                result.success(withContext(Dispatchers.IO) { block() })
            } catch (e: InvalidArgument) {
                Logs.w(e)
                result.error("invalid_argument", e.message ?: "Invalid argument", null)
            } catch (e: Exception) {
                Logs.w(e)
                result.error("failed", e.message ?: e.javaClass.simpleName, null)
            } catch (e: Throwable) {
                Logs.w(e)
                result.error("fatal", e.message ?: e.javaClass.simpleName, null)
            }
        }
    }

    /**
     * Hiding cancels the log follower. Showing replaces any existing follower with a new one, so
     * at most one runs.
     */
    fun setLogsVisible(visible: Boolean) {
        if (!visible) {
            AlrinixLogs.job?.cancel()
            AlrinixLogs.job = null
            return
        }
        // Each batch is emitted on the single-threaded log dispatcher, so batches from the
        // follower never queue concurrently.
        val logsSink = { lines: Any? ->
            scope.launch(logWireDispatcher) { emit(EventPump.Lane.STATE, lines, "logs") }
            Unit
        }
        AlrinixLogs.job?.cancel()
        AlrinixLogs.job = null
        AlrinixLogs.job = scope.launch { AlrinixLogs.follow(logsSink) }
    }

    /**
     * Sends used and max heap memory every second while visible. Used is total minus free: with
     * 256 MB total and 56 MB free, used is 200 MB.
     */
    fun setMemoryVisible(visible: Boolean) {
        memoryJob?.cancel()
        memoryJob = null
        if (!visible) return
        memoryJob = scope.launch {
            while (isActive) {
                val runtime = Runtime.getRuntime()
                emit(
                    EventPump.Lane.STATE,
                    mapOf("used" to runtime.totalMemory() - runtime.freeMemory(), "max" to runtime.maxMemory()),
                    "memory",
                )
                delay(1000L)
            }
        }
    }

    /**
     * Builds the settings map in layers. UiStore settings come first, then every Settings entry
     * overwrites its bridgeKey, then fixed fields are set last. fontSize is coerced to an Int:
     * 14.5 becomes 14, and a missing or non-number value becomes 0.
     */
    fun settingsWire(): LinkedHashMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        map.putAll(uiStore.readMap("settings"))
        val store = DataStore.configurationStore
        SettingsStore.requireMounted()
        SettingsJsonStore.ensure()
        val rows = LinkedHashMap(SettingsJsonStore.readRows("settings") ?: emptyMap())
        // Same snapshot swap as in dashboardWire. Entries read the persisted rows, and the live
        // snapshot is restored in finally.
        val previous = store.snapshot.get()
        store.snapshot.set(rows)
        val values = try {
            Settings.entries.associate { it.bridgeKey to it.get() }
        } finally {
            store.snapshot.set(previous)
        }
        map.putAll(values)
        // The set-valued entries (notificationActions, perAppList...) go out as lists: the
        // channel's codec encodes lists, and refuses a Set.
        map.replaceAll { _, value -> if (value is Set<*>) value.toList() else value }
        map["fontSize"] = (map["fontSize"] as? Number)?.toInt() ?: 0
        map["perAppManaged"] = false
        map["perAppManagedList"] = emptyList<Any?>()
        map["batteryExempt"] = batteryExempt()
        return map
    }

    /**
     * Returns pending intent text once, then null until activity.intent becomes a different
     * object. A non-MAIN intent yields its data string first. Otherwise it falls back to
     * EXTRA_TEXT, then the stream Uri. For example, a MAIN intent carrying text in EXTRA_TEXT
     * returns that text.
     */
    fun takeIntent(): String? {
        if (pendingIntent == null) {
            val intent = activity.intent
            if (intent != null && intent !== deliveredIntent) {
                pendingIntent = intent.takeIf { it.action != Intent.ACTION_MAIN }?.dataString
                    ?: intent.getStringExtra(Intent.EXTRA_TEXT)
                    ?: intent.streamUri?.toString()
                deliveredIntent = intent
            }
        }
        val pending = pendingIntent
        pendingIntent = null
        return pending
    }

    companion object {
        @JvmStatic
        fun groupsWire(state: AlrinixUiState, withItems: Boolean): ArrayList<Map<String, Any?>> {
            val list = ArrayList<Map<String, Any?>>()
            for (group in state.dashboard.groups) {
                val nodes = group.nodes
                val timeouts = nodes.count { it.testedAt > 0L && it.delay <= 0 }
                val items = if (withItems) {
                    nodes.map { node ->
                        mapOf(
                            "id" to node.id.toInt(),
                            "tag" to node.tag,
                            "type" to node.type,
                            "delay" to node.delay,
                            "testedAt" to node.testedAt,
                            "isSelector" to node.isSelector,
                        )
                    }
                } else {
                    emptyList()
                }
                list.add(
                    mapOf(
                        "id" to group.id.toInt(),
                        "tag" to group.tag,
                        "type" to group.type,
                        "selected" to group.selected,
                        "selectedId" to group.selectedId.toInt(),
                        "selectable" to true,
                        "single" to group.single,
                        "nodeCount" to nodes.size,
                        "timeouts" to timeouts,
                        "items" to items,
                    )
                )
            }
            return list
        }

        @JvmStatic
        fun invalidArgument(message: String): Nothing = throw InvalidArgument(message)

        @JvmStatic
        fun lanWire(): Map<String, Any?> {
            val inboundAddress = DataStore.inboundAddress
            val lan = !inboundAddress.isBlank() && inboundAddress != "127.0.0.1" && inboundAddress != "::1"
            val port = DataStore.inboundSocksPort
            // IPv4 addresses of the interfaces that are up and not loopback.
            val addresses = runCatching {
                // Any failure while listing interfaces gives an empty list. Excluding addresses
                // that contain ':' drops IPv6.
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { Collections.list(it.inetAddresses) }
                    .filter { !it.isLoopbackAddress && it.hostAddress?.contains(':') != true }
                    .mapNotNull { it.hostAddress }
            }.getOrDefault(emptyList())
            val endpoints = if (lan && DataStore.serviceState.connected) {
                addresses.map { "$it:$port" }
            } else {
                emptyList()
            }
            val running = lan && DataStore.serviceState.connected
            // A selected group id of 0 or below becomes -1.
            val profileId = AlrinixBridge.catalog.selectedGroupId.takeIf { it > 0L } ?: -1L
            val bindings = listOf(
                mapOf(
                    "tag" to "mixed",
                    "type" to "mixed",
                    "tls" to false,
                    "authentication" to false,
                    "port" to port,
                    "endpoints" to endpoints,
                    "lan" to lan,
                )
            )
            val activeBindings = if (endpoints.isNotEmpty()) {
                listOf(
                    mapOf(
                        "tag" to "mixed",
                        "type" to "mixed",
                        "port" to port,
                        "endpoints" to endpoints,
                        "lan" to true,
                    )
                )
            } else {
                emptyList()
            }
            return mapOf(
                "addresses" to addresses,
                "canToggle" to true,
                "running" to running,
                "enabled" to lan,
                "profileId" to profileId,
                "revision" to "$port-${DataStore.inboundAddress}",
                "stamp" to "$port-${DataStore.inboundAddress}",
                "error" to null,
                "bindings" to bindings,
                "activeBindings" to activeBindings,
            )
        }

        @JvmStatic
        fun profilesWire(state: AlrinixUiState): ArrayList<Map<String, Any?>> {
            val list = ArrayList<Map<String, Any?>>()
            for (info in state.profiles) {
                list.add(
                    mapOf(
                        "id" to info.id.toInt(),
                        "name" to info.name,
                        "type" to info.type,
                        "remote" to (info.type == "subscription"),
                        "url" to info.url,
                        "traffic" to info.traffic,
                        "expiry" to info.expiry,
                        "trafficUsed" to info.trafficUsed,
                        "trafficTotal" to info.trafficTotal,
                        "expiryAt" to info.expiryAt,
                        "selected" to info.selected,
                        "updatedAt" to info.updatedAt,
                        "autoUpdate" to info.autoUpdate,
                        "interval" to info.interval,
                        "single" to info.single,
                    )
                )
            }
            return list
        }
    }
}
