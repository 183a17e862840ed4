/*
 * Initializes the app once per process and acts on its role. Any other process only gets the
 * settings directory and the crash handler. The main and ":bg" processes also load Flutter,
 * install doze detection and start the core once. Only the main process applies theme, locale,
 * update checks, bridge restore and the optional box API. The companion's lazy system services and
 * intents read the instance set in attachBaseContext, so they fail if read before it. Memory
 * callbacks first run every registered trim callback, then escalate to purges and kernel GC
 * requests by trim level.
 *
 * The companion also starts and stops the two foreground services: the stored mode picks the
 * class (VpnService for "vpn", ProxyService otherwise), a start intent carries the reasons of an
 * automatic start, and a start that reaches a running service reloads it. The services run in the
 * main process, which hands BaseService the app's handler of their state changes: DataStore's
 * service fields follow the running service, then SagerNetSuspendLambda's state body updates the
 * UI. CoreRuntime.prepare and startBoxApi, the startup steps after the core start, are written
 * here as extensions because their bodies are the Application's.
 */
package io.nekohasekai.sagernet

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.UserManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.os.LocaleListCompat
import androidx.work.Configuration.Provider
import com.throneflclash.R
import io.alrinix.bridge.CoreStartup
import io.alrinix.bridge.DozeModule
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.AlrinixMemory
import io.alrinix.bridge.AlrinixRoomSnapshot
import io.alrinix.bridge.KernelActions
import io.alrinix.bridge.SecureBox
import io.alrinix.bridge.AppSupplier
import io.alrinix.flutter.AlrinixActivity
import io.flutter.FlutterInjector
import io.nekohasekai.sagernet.appwidget.Widgets
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingValidators
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.registerReceiver
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.update.UpdateManager
import io.nekohasekai.sagernet.utils.CrashHandler
import io.nekohasekai.sagernet.utils.Theme
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import moe.matsuri.nb4a.utils.JavaUtil
import org.json.JSONObject

class SagerNet : Application(),
    Provider {

    /**
     * The role flags come from the process name, so each process that creates this Application
     * computes its own values.
     */
    val process: String = JavaUtil.getProcessName()
    val isMainProcess = process == "com.throneflclash"
    /**
     * Matches any process whose name ends in ":bg", whatever package prefix comes before it.
     */
    val isBgProcess = process.endsWith(":bg")

    /**
     * A fresh default WorkManager configuration is built on every read; it has no custom executors
     * or factories.
     */
    override fun getWorkManagerConfiguration(): androidx.work.Configuration =
        androidx.work.Configuration.Builder().build()

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // Set before onCreate, so companion members such as isTv, clipboard and configureIntent
        // can resolve once startup code runs.
        application = this
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Calls updateNotificationChannels again on every configuration change, such as a locale
        // or night-mode switch.
        updateNotificationChannels()
    }

    override fun onCreate() {
        super.onCreate()

        // Settings documents live in the app's files dir; drop any caches read before it was set.
        SettingsJsonStore.directory = File(filesDir, "documents")
        // Clearing both caches under the store's lock stops another thread from keeping data read
        // from the old directory.
        synchronized(SettingsJsonStore.lock) {
            SettingsJsonStore.settingsCache = null
            SettingsJsonStore.markersCache = null
        }
        // Installed in every process, before any role check, so crashes during the startup below
        // are also handled.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.INSTANCE)

        if (isMainProcess || isBgProcess) {
            FlutterInjector.instance().flutterLoader()
                .startInitialization(this)

            // Follow screen and device-idle broadcasts to detect doze.
            synchronized(DozeModule) {
                // The installed flag, checked under the DozeModule monitor, makes sure the
                // receiver is registered at most once per process.
                if (!DozeModule.installed) {
                    DozeModule.installed = true
                    val pm = getSystemService(PowerManager::class.java)
                    if (pm == null) {
                        Logs.w("doze: no PowerManager; doze detection disabled")
                    } else {
                        DozeModule.appPowerManager = pm
                        val dozeFilter = IntentFilter().apply {
                            addAction(Intent.ACTION_SCREEN_OFF)
                            addAction(Intent.ACTION_SCREEN_ON)
                            addAction(Intent.ACTION_USER_PRESENT)
                            addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                        }
                        try {
                            registerReceiver(
                                applicationContext,
                                DozeModule.receiver,
                                dozeFilter,
                            )
                            // Already idle with the screen off: enter doze after a short delay.
                            val handler = DozeModule.handler
                            val enterDoze = DozeModule.enterDoze
                            // Any pending enterDoze post is removed first, so this startup check
                            // never leaves two queued at once.
                            handler.removeCallbacks(enterDoze)
                            val powerManager = DozeModule.appPowerManager
                            if (powerManager != null) {
                                val interactive = powerManager.isInteractive
                                val deviceIdleMode = powerManager.isDeviceIdleMode
                                // Only screen off and device idle together schedule doze, after
                                // 3000 ms; for example, screen off but not idle clears doze at
                                // once.
                                if (!interactive && deviceIdleMode) {
                                    handler.postDelayed(enterDoze, 3_000L)
                                } else {
                                    KernelActions.setDoze(false)
                                }
                            } else {
                                KernelActions.setDoze(false)
                            }
                        } catch (e: Exception) {
                            // A failed registration is only logged, so startup goes on without
                            // doze detection.
                            Logs.w(e)
                        }
                    }
                }
            }

            // Start the core once per process.
            synchronized(CoreRuntime) {
                // The core is created and started once per process. Its callbacks install the
                // platform (the throne library and Core.setPlatform), report whether the config URL
                // is empty, and log info or warnings, each wrapped in runCatching.
                if (CoreRuntime.startup == null) {
                    CoreRuntime.startup = CoreStartup(
                        { AppSupplier(15)() },
                        { DataStore.configurationStore.getString("configUrl", "").isNullOrEmpty() },
                        { message: String -> runCatching { Logs.i(message) } },
                        { message: String -> runCatching { Logs.w(message) } },
                    ).also { it.start() }
                }
            }

            if (isMainProcess) {
                // SecureBox is installed only in the main process.
                SecureBox.install(this)
                // The services run in this process, so their state changes reach the app here.
                BaseService.onStateChanged = ::onServiceStateChanged
                registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityStarted(activity: Activity) {}
                    override fun onActivityResumed(activity: Activity) {}
                    override fun onActivityPaused(activity: Activity) {}
                    override fun onActivityStopped(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                    override fun onActivityDestroyed(activity: Activity) {}
                })
            }

            if (isMainProcess || isBgProcess) {
                updateNotificationChannels()

                val applicationContext = applicationContext
                // The context is copied to a local first, and the widgets are refreshed on the
                // default dispatcher, so onCreate does not wait for them.
                runOnDefaultDispatcher {
                    Widgets.updateWidgets(applicationContext)
                }
            }

            JavaUtil.handleWebviewDir(this)

            runOnDefaultDispatcher {
                // Preparation is launched after the core start above, but it runs asynchronously,
                // so it is not ordered against that start.
                CoreRuntime.prepare(this@SagerNet)
            }

        }

        if (isMainProcess) {
            // The theme, AMOLED overlay and night mode are applied in the Application before any
            // activity is created.
            setTheme(Theme.getTheme())
            Theme.applyAmoledOverlay(this)
            Theme.applyNightTheme()
            // Re-apply the persisted per-app language.
            DataStore.appLanguage.let { tag ->
                val locales = if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList()
                else LocaleListCompat.forLanguageTags(tag)
                // An empty stored tag passes an empty locale list, so the system language applies;
                // otherwise the tag list is parsed, for example "de" yields German.
                AppCompatDelegate.setApplicationLocales(locales)
            }
            UpdateManager.scope.launch { UpdateManager.check(this@SagerNet) }
            // Restore, sync and warm-up are three separate launches, so nothing guarantees the
            // order in which they finish.
            runOnDefaultDispatcher { AlrinixBridge.restore() }
            runOnDefaultDispatcher { AlrinixBridge.sync() }
            runOnDefaultDispatcher { AlrinixBridge.warmUp(this@SagerNet) }

            // Any port above 0 starts the box API, for example 9090; 0 or a negative port skips
            // it.
            if (DataStore.coreBoxApiPort > 0) {
                runOnDefaultDispatcher {
                    CoreRuntime.startBoxApi(DataStore.coreBoxApiPort)
                }
            }

            // Runs on the main thread during onCreate, with the application context.
            Widgets.watchSelection(applicationContext)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()

        // Each step is independent: a failed gc request is swallowed so the purge and the kernel
        // full GC still run.
        runCatching { Runtime.getRuntime().gc() }

        AlrinixMemory.purgeMemory()
        KernelActions.dispatch(
            "forceGC",
            JSONObject().put("full", true),
        )
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Each callback is wrapped in runCatching, so one that throws neither stops the others nor
        // the escalation below.
        for (cb in AlrinixMemory.trims) {
            runCatching { cb.invoke(level) }
        }

        when {

            // At level TRIM_MEMORY_COMPLETE or above it purges and asks for a full GC; levels 60
            // up to below that only ask for a partial GC; lower levels stop after the callbacks.
            level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                runCatching { Runtime.getRuntime().gc() }
                AlrinixMemory.purgeMemory()
                KernelActions.dispatch(
                    "forceGC",
                    JSONObject().put("full", true),
                )
            }

            level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE -> {
                runCatching { Runtime.getRuntime().gc() }
                KernelActions.dispatch(
                    "forceGC",
                    JSONObject().put("full", false),
                )
            }
        }
    }

    /**
     * Creates the notification channels the app posts on, or renames them after a locale change
     * (creating an existing channel only updates its name): the foreground notifications of
     * VpnService ("service-vpn") and ProxyService ("service-proxy"), the core's foreground holder
     * ("service-core") and the prompts Theme.post shows ("platform"). Channels exist from API 26.
     */
    fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT < 26) return
        notification.createNotificationChannels(
            listOf(
                NotificationChannel("service-vpn", getString(R.string.channel_service_vpn), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-proxy", getString(R.string.channel_service_proxy), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-core", getString(R.string.channel_service_core), NotificationManager.IMPORTANCE_LOW),
                // Prompts ask the user to act (VPN consent), so they may make a sound.
                NotificationChannel("platform", getString(R.string.channel_platform), NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
    }

    companion object {

        /**
         * Assigned in attachBaseContext; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: SagerNet

        /**
         * SagerNetLambda id 3 writes this value, and null is allowed.
         */
        var underlyingNetwork: Network? = null

        @JvmStatic
        val isTv by lazy { uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION }

        /**
         * Uses request code 0 and the same intent every time, so calls match the same
         * PendingIntent. The reorder flag brings an existing AlrinixActivity to the front instead
         * of stacking a new one.
         */
        val configureIntent: (Context) -> PendingIntent by lazy {
            { context: Context ->
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(application, AlrinixActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_IMMUTABLE,
                )
            }
        }
        /**
         * Each service is looked up on first use, and the !! throws if the system returns none.
         */
        val clipboard by lazy { application.getSystemService<ClipboardManager>()!! }
        @JvmStatic
        val connectivity by lazy { application.getSystemService<ConnectivityManager>()!! }
        val notification by lazy { application.getSystemService<NotificationManager>()!! }
        val user by lazy { application.getSystemService<UserManager>()!! }
        internal val uiMode by lazy { application.getSystemService<UiModeManager>()!! }
        internal val power by lazy { application.getSystemService<PowerManager>()!! }
        val wifiManager by lazy { application.getSystemService<WifiManager>()!! }

        @Volatile
        var pendingEngineArgs: List<String> = emptyList()

        const val appVersionNameForDisplay = "4.19.0"

        /**
         * Starts the service of the stored mode as a foreground service. [reasons] go in the start
         * intent under BaseService.EXTRA_START_REASONS: an automatic start names them ("quick",
         * "boot"), which lets the service reuse the last applied native config. A start that
         * reaches a running service reloads it.
         */
        @JvmStatic
        @JvmOverloads
        fun startChosenService(reasons: List<String>? = null) {
            val service = if (DataStore.serviceMode == "vpn") VpnService::class.java else ProxyService::class.java
            val intent = Intent(application, service)
            if (!reasons.isNullOrEmpty()) {
                intent.putStringArrayListExtra(BaseService.EXTRA_START_REASONS, ArrayList(reasons))
            }
            ContextCompat.startForegroundService(application, intent)
        }

        /**
         * The start of the launcher shortcut, the tile and the widget ("quick"); [boot] marks the
         * start after the device booted as well ("quick", "boot").
         */
        @JvmStatic
        fun startServiceQuick(boot: Boolean) =
            startChosenService(if (boot) listOf("quick", "boot") else listOf("quick"))

        /** Stops the running service through its runner (kernel, notification, service); none running, nothing. */
        @JvmStatic
        fun stopService() {
            BaseService.running?.stopRunner()
        }

        /**
         * Restarts the kernel of the running service with the current profile and settings: its own
         * class gets a new start intent, which the runner takes as a reload. None running, nothing.
         */
        @JvmStatic
        fun reloadService() {
            val running = BaseService.running ?: return
            ContextCompat.startForegroundService(application, Intent(application, running.javaClass))
        }

        /**
         * Stops the service the stored mode does not run, so VpnService and ProxyService never run
         * together; each calls this as it takes a start.
         */
        @JvmStatic
        fun stopOtherService() {
            val other = if (DataStore.serviceMode == "vpn") ProxyService::class.java else VpnService::class.java
            application.stopService(Intent(application, other))
        }

        /**
         * Begins a backup export: the settings document must be mounted (the backup carries it),
         * and a new empty container under the cache is made, whose path is returned. The UI fills
         * it through backup.container and saves it where the user picks. Touches the disk, so
         * callers run it on the IO dispatcher.
         */
        @JvmStatic
        fun exportBackup(): String {
            AlrinixRoomSnapshot.documents()
            return SecureBox.newContainerFile().absolutePath
        }

    }

}

/**
 * The completion handed to the SagerNetSuspendLambda and StartupCleanup bodies run below. None of
 * those bodies suspends, so it is never resumed: a body returns its result, or throws, to the
 * caller.
 */
private val onCreateCompletion = Continuation<Any?>(EmptyCoroutineContext) { it.getOrThrow() }

/**
 * The app's handler of each state change of the running service (BaseService.onStateChanged),
 * called on the thread that changed the state. DataStore's service fields follow first, so whoever
 * the change wakes reads it there (a stopped or idle service no longer counts as running); then
 * SagerNetSuspendLambda's state body stamps the connect time, drops or warms the egress, refreshes
 * the UI and launches onServiceStateBody on IO.
 */
internal fun onServiceStateChanged(state: BaseService.State, profileName: String) {
    val running = BaseService.running.takeIf { state != BaseService.State.Stopped && state != BaseService.State.Idle }
    DataStore.baseService = running
    DataStore.vpnService = running as? VpnService
    DataStore.serviceState = state
    SagerNetSuspendLambda(state, profileName, onCreateCompletion, 2)
        .invoke(CoroutineScope(EmptyCoroutineContext), onCreateCompletion)
}

/**
 * The part of the state handler that touches the disk, run on IO: the widgets redraw with the new
 * state and the running profile's title.
 */
internal fun onServiceStateBody(state: BaseService.State, profileName: String) {
    Widgets.render(SagerNet.application, state, profileName)
}

/**
 * Startup work of the main and ":bg" processes after the core start, each step on its own so a
 * failed one is only logged: the settings documents are made sure of (and the clash API secret
 * repaired), the package cache registered and the webview's metrics files reset
 * (SagerNetSuspendLambda body 0), then the custom icon folder goes and the update folder is pruned
 * (StartupCleanup bodies 0 and 1).
 */
internal suspend fun CoreRuntime.prepare(app: SagerNet) = coroutineScope {
    val bodies = listOf(
        SagerNetSuspendLambda(app, onCreateCompletion, 0),
        StartupCleanup(app, onCreateCompletion, 0),
        StartupCleanup(app, onCreateCompletion, 1),
    )
    for (body in bodies) {
        runCatching { body.invoke(this, onCreateCompletion) }.onFailure { Logs.w(it) }
    }
}

/**
 * Asks the running core to serve its box API on [port], guarded by the stored secret. The request
 * is a kernel action, so it is dropped when no core library is loaded.
 */
internal fun CoreRuntime.startBoxApi(port: Int) {
    KernelActions.dispatch(
        "startBoxApi",
        JSONObject().put("port", port).put("secret", DataStore.coreBoxApiSecret),
    )
}
