/*
 * The runner shared by the two foreground services (VpnService, ProxyService). State is the
 * service's life cycle as the rest of the app reads it (DataStore.serviceState). Interface is what
 * a service implements: its Data, its notification, and the runner's default bodies for start,
 * reload, stop and failure, which the services call from onStartCommand, onRevoke and onDestroy.
 * Data holds one service instance's runner state and turns every state change into a log line,
 * a tile update, a notification update and a call of the app's state handler.
 *
 * A start runs in one coroutine, data.connectingJob: it resolves the selected profile, then
 * BridgeSuspendHelpers.automaticStart picks the kernel path and calls back startProxyBody and
 * awaitCoreOrFail (or awaitUiHandoffOrFail when the UI has to start the kernel). A start intent
 * that reaches a service which is already started is a reload: the kernel is killed and started
 * again, state Reloading in between. Only the service registered in [running] reports its states
 * to the app, so a service that is refused (no VPN consent, wrong mode) and stops at once cannot
 * overwrite the state of the one that runs.
 *
 * The runner also receives the notification's action broadcasts ("stop", "next", "previous",
 * "switch", "reset") and io.nekohasekai.sagernet.SWITCH_PROFILE{profileId}, which
 * AlrinixCommands.applySelection sends when the selection changes while the service runs.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.throneflclash.R

import io.alrinix.bridge.AlrinixCommands
import io.alrinix.bridge.AlrinixCorePlatform
import io.alrinix.bridge.BridgeSuspendHelpers
import io.alrinix.bridge.HeadlessMemoryRuntime
import io.alrinix.bridge.ServiceSteps
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.ui.SwitchActivity
import io.nekohasekai.sagernet.utils.WifiStateAccess

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BaseService {

    /**
     * Extra of a start intent: the reasons of an automatic start ("quick", "boot", "prewarm"), a
     * string array list. automaticStart reuses the last applied native config only for these
     * reasons (or a sticky or always-on restart).
     */
    const val EXTRA_START_REASONS = "io.nekohasekai.sagernet.bg.START_REASONS"

    /** Sent by AlrinixCommands.applySelection with a Long extra "profileId". */
    const val ACTION_SWITCH_PROFILE = "io.nekohasekai.sagernet.SWITCH_PROFILE"

    /** How long a started kernel has to report running (KernelRunningState.apply(true)). */
    private const val CORE_START_TIMEOUT_MS = 30_000L

    /** How long the UI has to start its kernel once asked; it may first have to build a config. */
    private const val UI_HANDOFF_TIMEOUT_MS = 60_000L

    /**
     * The service whose runner is in charge, from its start until it is destroyed. This is what
     * DataStore.baseService, serviceState and vpnService read.
     */
    @Volatile
    var running: Interface? = null

    /**
     * The app's handler of each state change of the running service, called with the state and
     * the running profile's title (for example to stamp the connect time and refresh the UI).
     * SagerNet's onCreate sets it; it is called on the thread that changed the state.
     */
    @Volatile
    var onStateChanged: ((State, String) -> Unit)? = null

    /**
     * canStop: a stop (or reload) request is accepted. started: the runner owns a kernel start,
     * so the selected profile counts as running. connected: the kernel reported running.
     */
    enum class State(
        val canStop: Boolean = false,
        val started: Boolean = false,
        val connected: Boolean = false,
    ) {
        /** No start since the service was created. */
        Idle,
        Connecting(canStop = true, started = true),
        Connected(canStop = true, started = true, connected = true),
        /** The kernel is being torn down; further stop requests are ignored. */
        Stopping,
        Stopped,
        /** The kernel is restarted for a new profile or settings; the service keeps running. */
        Reloading(canStop = true, started = true),
    }

    /**
     * The runner state of one service instance. Fields are written from the main thread and the
     * runner's coroutines, so they are volatile; [state] and [kernelRunning] are plain fields
     * because Java (KernelRunningState) reads and writes them directly.
     */
    class Data(internal val service: Interface) {

        /** Written only through [changeState]. */
        @JvmField
        @Volatile
        var state = State.Idle

        /** Set by KernelRunningState.apply when the kernel reports it runs or stopped. */
        @JvmField
        @Volatile
        var kernelRunning = false

        /** The coroutine of the start or reload in flight; a newer one supersedes it. */
        @Volatile
        var connectingJob: Job? = null

        @Volatile
        var notification: ServiceNotification? = null

        /** The profile this runner started, 0 before a start resolved one. */
        @Volatile
        var runningProfileId = 0L

        /** Title of the running profile, as shown in the notification and on the tile. */
        @Volatile
        var profileName = ""
            internal set

        /** The last start came from the system re-creating a START_STICKY service (null intent). */
        @Volatile
        var stickyRestart = false
            internal set

        /** The last start came from the system's always-on VPN (action android.net.VpnService). */
        @Volatile
        var alwaysOnStart = false
            internal set

        /** The reasons of the last start, from [EXTRA_START_REASONS]. */
        @Volatile
        internal var reasons: List<String> = emptyList()

        /** The UI was asked to start the kernel, so a stop asks the UI to stop it again. */
        @Volatile
        internal var uiHandoff = false

        /** The runner's coroutines; cancelled when the service is destroyed. */
        internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        private val context get() = service as Context

        /**
         * Moves to [s]. For the running service this writes a line to the core log, updates the
         * tile, posts the connect time on the notification when connected, and calls the app's
         * handler. [msg] (a failure reason) only goes to the log.
         */
        fun changeState(s: State, msg: String? = null) {
            val previous = synchronized(this) {
                val previous = state
                state = s
                previous
            }
            if (previous == s && msg == null) return
            Logs.i("service: state $previous -> $s" + if (msg.isNullOrEmpty()) "" else " ($msg)")
            // A service that never became the running one (refused before its start) has nothing
            // to report: the app's state is the running service's.
            if (running !== service) return
            val title = profileName
            runOnIoDispatcher { ServiceSteps().logState(s, msg) }
            TileService.stateChanged(context, s, title)
            if (s == State.Connected) {
                notification?.let { scope.launch { it.postConnected() } }
            }
            runCatching { onStateChanged?.invoke(s, title) }.onFailure { Logs.w(it) }
        }

        /**
         * Launches a start (or, when [reload], a restart) as the new connectingJob. The job is
         * created lazily and stored before it runs, so automaticStart's final check that it is
         * still the connectingJob holds even when it finishes at once.
         */
        internal fun launchStart(reload: Boolean) {
            connectingJob?.cancel()
            changeState(if (reload) State.Reloading else State.Connecting)
            val job = scope.launch(start = CoroutineStart.LAZY) {
                if (reload) {
                    service.killProcesses()?.let { Logs.w("service: reload cleanup failed: ${it.message}") }
                }
                kernelRunning = false
                uiHandoff = false
                val profile = withContext(Dispatchers.IO) { ProfileManager.getProfile(DataStore.selectedProxy) }
                if (profile == null) {
                    Logs.w("service: no profile selected")
                    service.onNoProfile()
                    service.stopRunner(null)
                    return@launch
                }
                runningProfileId = profile.id
                profileName = withContext(Dispatchers.IO) { KernelRunningState.genTitle(profile) }
                notification?.postNotificationTitle(profileName)
                BridgeSuspendHelpers.automaticStart(this, reasons, this@Data, service, context)
            }
            connectingJob = job
            job.start()
        }

        /**
         * Steps through the profiles of the running profile's group, [step] 1 for next and -1
         * for previous, wrapping at both ends. Selecting through AlrinixCommands stores the
         * choice and sends SWITCH_PROFILE, which reloads this runner.
         */
        private suspend fun cycleProfile(step: Int) {
            val switchTo = withContext(Dispatchers.IO) {
                val current = runningProfileId.takeIf { it > 0L } ?: DataStore.selectedProxy
                val profile = ProfileManager.getProfile(current) ?: return@withContext null
                val ids = SecureBox.memberIds(profile.groupId)
                if (ids.size < 2) return@withContext null
                val index = ids.indexOf(current)
                // A profile no longer in its group starts the walk at the first member.
                if (index < 0) ids[0] else ids[(index + step + ids.size) % ids.size]
            } ?: return
            AlrinixCommands.select(switchTo)
        }

        /** The notification's buttons and the profile-switch broadcast. */
        private val actions = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "stop" -> service.stopRunner(null)
                    "next" -> scope.launch { cycleProfile(1) }
                    "previous" -> scope.launch { cycleProfile(-1) }
                    "switch" -> runCatching {
                        context.startActivity(
                            Intent(context, SwitchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }.onFailure { Logs.w("service: profile switcher could not open: ${it.message}") }
                    "reset" -> runOnIoDispatcher {
                        runCatching { AlrinixCorePlatform.closeConnections() }.onFailure { Logs.w(it) }
                    }
                    ACTION_SWITCH_PROFILE -> {
                        val profileId = intent.getLongExtra("profileId", 0L)
                        // The selection is already stored; only a different profile needs the
                        // kernel restarted.
                        if (profileId > 0L && profileId != runningProfileId && state.canStop) {
                            launchStart(reload = true)
                        }
                    }
                }
            }
        }

        @Volatile
        private var actionsRegistered = false

        /** Registered once per runner start; only this app's own broadcasts reach it. */
        internal fun registerActions() {
            if (actionsRegistered) return
            val filter = IntentFilter().apply {
                ServiceNotification.ACTION_ORDER.forEach(::addAction)
                addAction(ACTION_SWITCH_PROFILE)
            }
            ContextCompat.registerReceiver(context, actions, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            actionsRegistered = true
        }

        internal fun unregisterActions() {
            if (!actionsRegistered) return
            actionsRegistered = false
            runCatching { context.unregisterReceiver(actions) }.onFailure { Logs.w(it) }
        }

        @Volatile
        private var wifiMonitor: WifiStateAccess.Monitor? = null

        /**
         * Reports the SSID of the current Wi-Fi network (null when off Wi-Fi or unreadable)
         * through SecureBox.onWifiChanged, once per change, while [enabled].
         */
        internal fun watchWifi(enabled: Boolean) {
            synchronized(this) {
                wifiMonitor?.stop()
                wifiMonitor = null
                if (!enabled) return
                wifiMonitor = WifiStateAccess.Monitor(context) { ssid ->
                    runCatching { SecureBox.onWifiChanged?.invoke(ssid) }.onFailure { Logs.w(it) }
                }.also { it.start() }
            }
        }

        internal fun toast(message: String) {
            Handler(Looper.getMainLooper()).post {
                runCatching { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    interface Interface {
        val data: Data

        fun createNotification(profileName: String): ServiceNotification

        /**
         * Releases what the runner's kernel path holds in common: a kernel the UI started on the
         * runner's behalf is asked to stop (only on a real stop: a reload asks the UI to restart
         * instead), and the running-profile marks are cleared. Services close their own native
         * core (and tun) first and then call this. Returns the failure instead of throwing.
         */
        suspend fun killProcesses(): Throwable? = runCatching {
            val data = data
            if (data.uiHandoff && data.state == State.Stopping) {
                SecureBox.onStopWanted?.invoke()
                data.uiHandoff = false
            }
            data.kernelRunning = false
            withContext(Dispatchers.IO) { DataStore.runningProfiles = emptyList() }
            HeadlessMemoryRuntime.setCoreRunning(false)
        }.exceptionOrNull()

        /** Called when a start finds no selected profile, just before the runner stops. */
        fun onNoProfile() {
            data.toast((this as Context).getString(R.string.always_on_vpn_no_profile_text))
        }

        /**
         * The runner's part of Service.onStartCommand (the service returns its own start mode).
         * A first start registers this service as the running one, shows the notification
         * (startForeground has to follow a foreground start within seconds, before any kernel
         * work) and launches the start; a start while started reloads. A start while stopping is
         * dropped: the stop finishes first, and the caller may start again afterwards.
         */
        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val data = data
            val service = this as Service
            data.stickyRestart = intent == null
            data.alwaysOnStart = intent?.action == android.net.VpnService.SERVICE_INTERFACE
            data.reasons = intent?.getStringArrayListExtra(EXTRA_START_REASONS).orEmpty()
            when {
                data.state.canStop -> data.launchStart(reload = true)
                data.state == State.Stopping -> Logs.w("service: start ignored while stopping")
                else -> {
                    running = this
                    if (data.notification == null) {
                        data.notification = createNotification(
                            data.profileName.ifEmpty { service.getString(R.string.app_name) }
                        )
                    }
                    data.launchStart(reload = false)
                }
            }
            return Service.START_STICKY
        }

        /**
         * Stops the runner: cancels a start in flight, kills the kernel (only if this runner had
         * started one: a refused service must not close the core of the one that runs), removes
         * the notification and stops the service. [msg] is the failure reason, if any.
         */
        fun stopRunner(msg: String? = null) {
            val data = data
            val service = this as Service
            if (data.state == State.Stopping) return
            val started = data.state.started
            data.connectingJob?.cancel()
            data.connectingJob = null
            data.changeState(State.Stopping, msg)
            data.scope.launch {
                data.unregisterActions()
                data.watchWifi(false)
                if (started) {
                    killProcesses()?.let { Logs.w("service: stop cleanup failed: ${it.message}") }
                }
                runCatching { data.notification?.destroy() }.onFailure { Logs.w(it) }
                data.notification = null
                data.runningProfileId = 0L
                data.changeState(State.Stopped, msg)
                service.stopSelf()
            }
        }

        /** Stops the runner after a failure, showing [msg] to the user. */
        fun failRunner(msg: String) {
            Logs.w("service: $msg")
            data.toast(msg)
            stopRunner(msg)
        }

        /**
         * The service side of a start once automaticStart chose the kernel path: the
         * notification's actions and the profile-switch broadcast are received from here on, and
         * a Wi-Fi watch the UI asked for before the start is taken up.
         */
        suspend fun startProxyBody() {
            val data = data
            withContext(Dispatchers.Main.immediate) {
                data.registerActions()
                if (SecureBox.onWifiChanged != null) data.watchWifi(true)
            }
        }

        /**
         * No native config could be built, so the UI starts the kernel: it is asked to start (or,
         * during a reload, to reload) and the runner waits for the kernel to report running.
         * Without a UI to ask, the start fails.
         */
        suspend fun awaitUiHandoffOrFail() {
            val data = data
            val reason = data.reasons.joinToString(",").ifEmpty { null }
            val startWanted = SecureBox.onStartWanted
            val reloadWanted = SecureBox.onReloadWanted
            val channel = when {
                data.state == State.Reloading && reloadWanted != null -> KernelStartWatchdog.HandoffChannel.RELOAD
                startWanted != null -> KernelStartWatchdog.HandoffChannel.START
                else -> KernelStartWatchdog.HandoffChannel.NONE
            }
            when (channel) {
                KernelStartWatchdog.HandoffChannel.RELOAD -> reloadWanted?.invoke(reason)
                KernelStartWatchdog.HandoffChannel.START -> startWanted?.invoke(reason)
                KernelStartWatchdog.HandoffChannel.NONE -> {
                    failRunner((this as Context).getString(R.string.service_failed) + ": no native config and no UI to start the core")
                    return
                }
            }
            data.uiHandoff = true
            awaitKernel(UI_HANDOFF_TIMEOUT_MS)
        }

        /** The kernel was started; wait for it to report running, failing the runner on timeout. */
        suspend fun awaitCoreOrFail() = awaitKernel(CORE_START_TIMEOUT_MS)

        /**
         * Runs the start watchdog for the current connectingJob. Running moves a Connecting or
         * Reloading runner to Connected (KernelRunningState does so itself only from Connecting);
         * a stop or a newer start ends the wait quietly.
         */
        private suspend fun awaitKernel(timeoutMs: Long) {
            val data = data
            val job = coroutineContext[Job]
            val outcome = CoreRuntime.await(
                running = { data.kernelRunning || data.state == State.Connected },
                stopped = { !data.state.started },
                timeoutMs = timeoutMs,
                superseded = { data.connectingJob !== job },
            )
            when (outcome) {
                KernelStartWatchdog.Outcome.RUNNING -> withContext(Dispatchers.Main.immediate) {
                    if (data.state == State.Connecting || data.state == State.Reloading) {
                        data.changeState(State.Connected)
                    }
                }
                KernelStartWatchdog.Outcome.TIMED_OUT -> failRunner(
                    (this as Context).getString(R.string.service_failed) + ": the core did not start within ${timeoutMs / 1000} s"
                )
                else -> Logs.i("service: start watch ended: $outcome")
            }
        }

        /** Applies changed notification settings (title template, actions) to the notification. */
        fun applyNotificationSettings() {
            val data = data
            val notification = data.notification ?: return
            data.scope.launch { notification.refresh(data.profileName) }
        }

        /** Starts or stops reporting the current Wi-Fi SSID to the UI (SecureBox.onWifiChanged). */
        fun watchWifiRules(enabled: Boolean) = data.watchWifi(enabled)

        /**
         * First step of the service's onDestroy: whatever way the service ends (stopRunner, a
         * revoke, the system), the runner lets go of its receivers and coroutines, reports
         * Stopped if no stop did, and stops being the running service.
         */
        fun teardownAfterDestroy() {
            val data = data
            data.connectingJob?.cancel()
            data.connectingJob = null
            data.unregisterActions()
            data.watchWifi(false)
            if (data.state != State.Stopped && data.state != State.Idle) data.changeState(State.Stopped)
            data.scope.cancel()
            if (running === this) running = null
        }
    }
}
