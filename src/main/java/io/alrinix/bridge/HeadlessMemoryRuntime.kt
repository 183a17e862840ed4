/*
 * Memory upkeep while the core runs headless: started by the service or by the UI (markRunning),
 * the core may run for days with no screen of the app on top. setCoreRunning(true) starts one
 * release loop; every [RELEASE_INTERVAL_MS] it looks whether the UI is visible, and only when it
 * is not, it releases: the registered trim callbacks drop their caches (TRIM_MEMORY_BACKGROUND),
 * the JVM is asked to collect, the kernel to run a partial GC and the native core to hand freed
 * memory back. setCoreRunning(false) ends the loop. A visible UI is left alone: the user is
 * looking at it, and the dashboard's release action is there for that case.
 */
package io.alrinix.bridge

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

object HeadlessMemoryRuntime {

    /** Five minutes: long enough that a short trip to another app does not cost a release. */
    const val RELEASE_INTERVAL_MS = 5L * 60L * 1000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The release loop, present exactly while the core is marked running. */
    private var loop: Job? = null

    /**
     * Whether a screen of this app is on top (process importance FOREGROUND). A foreground
     * service alone (FOREGROUND_SERVICE) does not count: VpnService asks this before it opens the
     * consent screen, which Android only lets a visible app start.
     */
    val uiVisible: Boolean
        get() = runCatching {
            val state = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(state)
            state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }.getOrDefault(false)

    /**
     * Marks the core running or stopped. Repeated marks are harmless: a second true keeps the
     * loop that runs, so its interval is not restarted by every markRunning.
     */
    @Synchronized
    fun setCoreRunning(running: Boolean) {
        if (!running) {
            loop?.cancel()
            loop = null
            return
        }
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                delay(RELEASE_INTERVAL_MS)
                if (!uiVisible) release()
            }
        }
    }

    /** One headless release; each step is independent, a failing one is only logged. */
    internal fun release() {
        Logs.i("memory: releasing while the core runs without a visible UI")
        for (trim in AlrinixMemory.trims) {
            runCatching { trim(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) }.onFailure { Logs.w(it) }
        }
        runCatching { Runtime.getRuntime().gc() }
        runCatching { KernelActions.dispatch("forceGC", JSONObject().put("full", false)) }.onFailure { Logs.w(it) }
        AlrinixMemory.purgeMemory()
    }
}
