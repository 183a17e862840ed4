/*
 * Hosts the Flutter UI and wires its platform channels, first-start prompts and several one-shot
 * Android result flows. configureFlutterEngine builds the bridge, native-core and secure channel
 * handlers. It also claims the shared profiles document for the UI messenger and registers a
 * memory-trim forwarder, and cleanUpFlutterEngine detaches those handlers again. The QR, camera
 * and document launchers each invoke one pending callback field once and then clear it, while
 * document picking and the Wi-Fi flow refuse a second request made while one is pending, answering
 * null or false. The hide-from-recents setting is applied on resume and whenever the stored
 * preference changes.
 */
package io.alrinix.flutter

import android.Manifest
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.throneflclash.R
import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.DocumentOwnerGate
import io.alrinix.bridge.EventPump
import io.alrinix.bridge.AlrinixMemory
import io.alrinix.bridge.AlrinixTestSessions
import io.alrinix.bridge.SecureBox
import io.alrinix.bridge.SecureChannel
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.FirstStartPrompts
import io.nekohasekai.sagernet.ui.WifiPermissionFlow
import io.nekohasekai.sagernet.utils.CrashHandler
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AlrinixActivity : FlutterFragmentActivity(), OnPreferenceDataStoreChangeListener {
    private val firstStart = FirstStartPrompts(this)

    // Drives the Wi-Fi permission prompts; only one flow runs at a time.
    private val wifiFlow = WifiPermissionFlow(this)
    internal var wifiWaiting = false /* one in-flight Wi-Fi permission flow */

    /**
     * Runs the Wi-Fi permission flow and returns whether everything was
     * granted; returns false right away if a flow is already running.
     */
    suspend fun ensureWifiPermissions(): Boolean {
        // The flag is set before suspending and cleared by onDone or the catch, so a second caller
        // arriving while the first waits gets false at once instead of sharing the result.
        if (wifiWaiting) return false
        wifiWaiting = true
        return try {
            // onDone is built before the check so both the refusal branch and flow completion
            // reset wifiWaiting and resume once; the isActive test skips resuming a continuation
            // that was already cancelled.
            suspendCancellableCoroutine { cont ->
                val onDone: (Boolean) -> Unit = { allGranted ->
                    wifiWaiting = false
                    if (cont.isActive) cont.resume(allGranted)
                }
                // Another caller may own the flow; refuse rather than
                // overwrite its callback.
                if (wifiFlow.onDone != null) {
                    // Resolves synchronously with false, which also clears wifiWaiting, without
                    // touching the running flow's callback.
                    onDone(false)
                } else {
                    wifiFlow.onDone = onDone
                    // Resetting step to 0 makes each run walk the prompts from the beginning.
                    wifiFlow.step = 0
                    wifiFlow.next()
                }
            }
        } catch (t: Throwable) {
            // Covers cancellation too: suspendCancellableCoroutine throws CancellationException
            // when the caller is cancelled, and without this reset the flag would stay true and
            // every later call would return false.
            wifiWaiting = false
            throw t
        }
    }

    // Set in configureFlutterEngine, cleared in cleanUpFlutterEngine.
    internal var bridge: AlrinixPlatformBridge? = null
    private var secure: SecureChannel? = null
    private var nativeCore: NativeCoreChannel? = null

    /** Pending QR scan result callback. */
    var qrScanHandler: ((String?) -> Unit)? = null
    /**
     * Launchers are registered as field initializers because registration must happen before the
     * Activity starts. On RESULT_OK the "SCAN_RESULT" string extra is passed on; any other result
     * code, including a cancelled scan, passes null.
     */
    val qrScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        qrScanHandler?.invoke(
            if (result.resultCode == RESULT_OK)
                result.data?.getStringExtra("SCAN_RESULT")
            else null
        )
        // Cleared after invoking so a later result with no new handler is dropped rather than
        // delivered to a stale callback.
        qrScanHandler = null
    }

    // Document picker callbacks: one pending request each, cleared once the
    // result arrives or the waiting coroutine is cancelled.
    var openHandler: ((Uri?) -> Unit)? = null
    var saveHandler: ((Uri?) -> Unit)? = null

    /**
     * Delivers the picked document's Uri, or null when the picker is cancelled.
     */
    val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        openHandler?.invoke(
            if (result.resultCode == RESULT_OK) result.data?.data else null
        )
        openHandler = null
    }

    /**
     * Same pattern as the open launcher, but delivering to saveHandler.
     */
    val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        saveHandler?.invoke(
            if (result.resultCode == RESULT_OK) result.data?.data else null
        )
        saveHandler = null
    }

    /**
     * Suspends until the picker returns; a request made while openHandler is still set resumes
     * with null at once rather than replacing the first caller's callback.
     */
    suspend fun pickDocument(): Uri? = suspendCancellableCoroutine { cont ->
        if (openHandler != null) cont.resume(null)
        else {
            openHandler = { uri ->
                if (cont.isActive) cont.resume(uri)
            }
            // Clearing on cancellation lets a later pickDocument call proceed instead of being
            // refused because a dead handler is still set.
            cont.invokeOnCancellation { openHandler = null }
            try {
                openDocumentLauncher.launch(
                    Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                )
            } catch (t: Throwable) {
                // If launch throws, for example when no app handles ACTION_OPEN_DOCUMENT, the
                // handler is dropped and the caller gets null instead of waiting forever.
                openHandler = null
                cont.resume(null)
            }
        }
    }

    // Last task found for this Activity; reused as a fallback when the
    // lookup fails.
    private var recentsTask: ActivityManager.AppTask? = null

    /** Pending camera-permission result callback. */
    var cameraHandler: ((Boolean) -> Unit)? = null
    /**
     * Passes the granted flag to cameraHandler once, then clears it.
     */
    val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        cameraHandler?.invoke(granted)
        cameraHandler = null
    }

    /**
     * Answers whether the camera may be used, asking for it when it is not granted yet. A request
     * made while another is pending answers false at once instead of replacing the first caller's
     * callback; a launch that throws answers false too.
     */
    suspend fun requestCameraPermission(): Boolean =
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else if (cameraHandler != null) {
                false
            } else suspendCancellableCoroutine<Boolean> { cont ->
                cameraHandler = { granted -> if (cont.isActive) cont.resume(granted) }
                cont.invokeOnCancellation { cameraHandler = null }

                try {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                } catch (_: Throwable) {
                    cameraHandler = null
                    if (cont.isActive) cont.resume(false)
                }
            }

    /**
     * Opens the scan screen and answers its SCAN_RESULT text, or null when it was cancelled, could
     * not open, or another scan is already on screen.
     */
    suspend fun scanQrCode(): String? =
            suspendCancellableCoroutine<String?> { cont ->
                // A scanner already open: never stack a second — finish the
                // newcomer empty instead.
                if (qrScanHandler != null) {
                    cont.resume(null)
                } else {
                    qrScanHandler = { result -> if (cont.isActive) cont.resume(result) }
                    cont.invokeOnCancellation { qrScanHandler = null }

                    try {
                        qrScanLauncher.launch(Intent(this, AlrinixQrScanActivity::class.java))
                    } catch (_: Throwable) {
                        qrScanHandler = null
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }

    /**
     * Finds this Activity's own task among appTasks by matching taskId and caches any hit in
     * recentsTask. If the lookup throws or finds no match, the cached task is used, and with none
     * cached nothing happens. Example: taskId 42 with tasks 17 and 42 listed picks task 42 and
     * saves it.
     */
    fun applyHideFromRecentApps(hide: Boolean) {
        val myTaskId = taskId
        val task = try {
            // A failing task lookup must never crash the Activity.
            getSystemService(ActivityManager::class.java).appTasks.firstOrNull {
                it.taskInfo?.taskId == myTaskId
            }?.also { recentsTask = it }
        } catch (t: Throwable) {
            null
        } ?: recentsTask
        // Failures of setExcludeFromRecents are logged, not thrown, so neither a preference change
        // nor onResume fails on this call.
        if (task != null) {
            runCatching { task.setExcludeFromRecents(hide) }
                .onFailure { Logs.w("Failed to set excludeFromRecents: ${it.message}") }
        }
    }

    // Also called when a cached engine is re-attached without onCreate, so all
    // channel handlers are wired here.
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Registers the generated plugins unless the engine came from the host.
        super.configureFlutterEngine(flutterEngine)

        // This one messenger backs the bridge channels, the profiles document channel and the
        // subscription channel.
        val uiMessenger = flutterEngine.dartExecutor.binaryMessenger

        val bridge = AlrinixPlatformBridge(this, uiMessenger)
        bridge.channel.setMethodCallHandler(bridge)
        bridge.events.setStreamHandler(bridge)

        // Make the UI the owner of the profiles document.
        val previous = DartProfileWriter.uiMessenger
        DartProfileWriter.uiMessenger = uiMessenger
        // Runs under the DartProfileWriter lock so the role check, pending drain and channel swap
        // happen as one step for all code synchronising on it. If role is already 3 with a channel
        // set, the UI counts as owner and nothing is drained or replaced.
        // That holds only for this engine's messenger (a cached engine re-attached): a new
        // engine's UI takes the channel over from the old one's.
        val owner = synchronized(DartProfileWriter) {
            if (DartProfileWriter.role == 3 && DartProfileWriter.channel != null && previous === uiMessenger) {
                true
            } else {
                val messenger = DartProfileWriter.uiMessenger
                if (messenger != null) {
                    // Pending work is drained, with this reason string, before the channel is
                    // replaced.
                    DartProfileWriter.drainPending("profiles document owner changed to ui")
                    DartProfileWriter.channel = MethodChannel(messenger, "io.alrinix/profiles_doc")
                    DartProfileWriter.role = 3
                    // SecureBox.cached is cleared under its own lock, nested inside the
                    // DartProfileWriter lock, so a value cached before the owner changed is not
                    // reused.
                    synchronized(SecureBox.cacheLock) {
                        SecureBox.cached = null
                    }
                    true
                } else {
                    false
                }
            }
        }
        // ensure answers true only when ownership holds; otherwise it is left unchanged and
        // only a warning is logged.
        if (owner) {
            // The UI already owns the document; nothing left to ensure.
            DocumentOwnerGate.ensure = { true }
        } else {
            Logs.w("uiBridge: the profiles document owner election failed (no messenger?)")
        }

        // Overwritten on every engine configuration, so only the latest engine's messenger
        // receives these calls.
        SubscriptionRouter.uiChannel = MethodChannel(uiMessenger, "io.alrinix/ui_subscriptions")
        AlrinixTestSessions.visibilitySink = bridge.testSessionVisibilitySink

        // Forward memory trims to the bridge until it is closed.
        val trim: (Int) -> Unit = bridge::onTrimMemory
        // The same trim instance is added here and removed by stopTrimObserver, so exactly this
        // registration is taken out of trims.
        AlrinixMemory.trims.add(trim)
        bridge.stopTrimObserver = { AlrinixMemory.trims.remove(trim) }
        this.bridge = bridge

        // Keeping the instance in secure lets cleanUpFlutterEngine detach it and shut down its
        // executor.
        val secureHost = SecureChannel(flutterEngine.dartExecutor.binaryMessenger)
        secureHost.channel.setMethodCallHandler(secureHost)
        this.secure = secureHost

        val nativeCore = NativeCoreChannel(flutterEngine.dartExecutor.binaryMessenger)
        nativeCore.channel.setMethodCallHandler(nativeCore)
        this.nativeCore = nativeCore

        // Resets the CrashHandler restart counter to zero each time an engine is configured.
        CrashHandler.restarts.set(0L)
    }

    // Detaches every channel wired in configureFlutterEngine.
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Handlers are set to null so the engine's channels stop routing calls here; shutdownNow
        // interrupts running tasks and drops queued ones. Nulling each field makes a repeated
        // cleanup do nothing.
        secure?.let {
            it.channel.setMethodCallHandler(null)
            it.executor.shutdownNow()
        }
        secure = null
        nativeCore?.channel?.setMethodCallHandler(null)
        nativeCore = null
        bridge?.close()
        bridge = null
    }

    /**
     * Only the key-down is consumed on TV; the key-up, and every key off TV, goes to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // On TV, the media play/pause key starts or stops the service.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (SagerNet.isTv) {
                // A running service is stopped; otherwise a start needs a selected profile id
                // above zero, and with none only a warning is logged. Every TV branch returns
                // true, consuming the key.
                if (DataStore.serviceState.canStop) SagerNet.stopService()
                else if (DataStore.selectedProxy <= 0L)
                    Logs.w("alrinix: start asked with no profile selected")
                else SagerNet.startChosenService(null)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataStore.configurationStore.registerChangeListener(this)
        // savedInstanceState is null only on a fresh creation, so the prompts and the
        // intent-driven Wi-Fi flow do not rerun when the Activity is recreated, for example after
        // rotation.
        if (savedInstanceState == null) {
            // First start: ask for notifications (Android 13+, not on TV),
            // otherwise go straight to askBattery.
            if (!firstStart.shown) {
                // Every path that does not launch the notification request ends in askBattery, so
                // the battery prompt is reached whether notifications are granted, not needed,
                // declined or impossible to request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!SagerNet.isTv &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // When a rationale is due, a dialog explains first; continue launches the
                        // request, while not now or cancelling the dialog goes on to askBattery.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                            MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.notification_permission)
                                .setMessage(R.string.notification_permission_rationale)
                                .setPositiveButton(R.string.wifi_permission_continue) { _, _ ->
                                    try {
                                        firstStart.notificationPermission
                                            .launch(Manifest.permission.POST_NOTIFICATIONS)
                                    } catch (e: ActivityNotFoundException) {
                                        firstStart.askBattery()
                                    }
                                }
                                .setNegativeButton(R.string.not_now) { _, _ ->
                                    firstStart.askBattery()
                                }
                                .setOnCancelListener { firstStart.askBattery() }
                                .create()
                                .show()
                        } else {
                            // An ActivityNotFoundException from launch falls back to askBattery so
                            // the first-start sequence still continues.
                            try {
                                firstStart.notificationPermission
                                    .launch(Manifest.permission.POST_NOTIFICATIONS)
                            } catch (e: ActivityNotFoundException) {
                                firstStart.askBattery()
                            }
                        }
                    } else {
                        firstStart.askBattery()
                    }
                } else {
                    firstStart.askBattery()
                }
            }

            // Opened to run the Wi-Fi permission flow.
            if (intent?.getBooleanExtra("wifiPermissionFlow", false) == true && !wifiWaiting) {
                // Same guard as ensureWifiPermissions but with no waiting caller: onDone only
                // clears wifiWaiting. If another flow already owns wifiFlow.onDone, the flag is
                // reset and the extra is ignored.
                wifiWaiting = true
                val onDone: (Boolean) -> Unit = { wifiWaiting = false }
                if (wifiFlow.onDone != null) {
                    wifiWaiting = false
                } else {
                    wifiFlow.onDone = onDone
                    wifiFlow.step = 0
                    wifiFlow.next()
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no preference change reaches an Activity being
        // torn down.
        DataStore.configurationStore.unregisterChangeListener(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Plugins read Activity.getIntent(), so keep it in sync.
        setIntent(intent)

        // Repeats the onCreate Wi-Fi handling for intents delivered to the running Activity.
        if (intent.getBooleanExtra("wifiPermissionFlow", false) && !wifiWaiting) {
            wifiWaiting = true
            val onDone: (Boolean) -> Unit = { wifiWaiting = false }
            if (wifiFlow.onDone != null) {
                wifiWaiting = false
            } else {
                wifiFlow.onDone = onDone
                wifiFlow.step = 0
                wifiFlow.next()
            }
        }

        // Tell Dart a new intent is available; if no sink is attached yet the
        // bridge remembers it for later.
        val bridge = bridge
        if (bridge != null) {
            // With no sink, the pending flag records the intent and the method returns; the event
            // goes out on the STATE lane only once a sink exists. With no bridge at all, nothing
            // is recorded.
            if (bridge.sink == null) {
                bridge.intentAvailablePending = true
                return
            }
            bridge.emit(EventPump.Lane.STATE, true, "intentAvailable")
        }
    }

    override fun onPreferenceDataStoreChanged(key: String) {
        // Only the hideFromRecentApps key reacts; other keys are ignored.
        if (key == "hideFromRecentApps") applyHideFromRecentApps(DataStore.hideFromRecentApps)
    }

    override fun onResume() {
        // Applying on every resume also retries after an earlier failure, since failures are only
        // logged.
        super.onResume()
        // Re-apply on every foreground.
        applyHideFromRecentApps(DataStore.hideFromRecentApps)
    }
}
