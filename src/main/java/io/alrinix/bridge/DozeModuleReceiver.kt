/*
 * Handles broadcasts in one of three modes chosen by classId. Mode 0 drives doze through
 * DozeModule's shared handler and delayed runnable, mode 1 stops tests, and other modes debounce
 * package-cache reloads.
 */
package io.alrinix.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.alrinix.core.CoreHost
import io.nekohasekai.sagernet.bg.test.TestEngine
import io.nekohasekai.sagernet.bg.test.TestEngineStop
import io.nekohasekai.sagernet.bg.test.TestSession
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import io.nekohasekai.sagernet.utils.PackageCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receivers selected by [classId]: 0 follows screen state for doze, 1 stops the
 * running tests, any other value reloads the package cache on package changes.
 */
class DozeModuleReceiver(val classId: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (classId) {
            0 -> {
                // Screen-on and unlock cancel any pending check and leave doze at once. Every
                // other action also cancels, then schedules a 3 s recheck only if the device is
                // already off and idle.
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                        DozeModule.handler.removeCallbacks(DozeModule.enterDoze)
                        KernelActions.setDoze(false)
                    }
                    else -> {
                        DozeModule.handler.removeCallbacks(DozeModule.enterDoze)
                        val pm = DozeModule.appPowerManager
                        if (pm != null && !pm.isInteractive && pm.isDeviceIdleMode) {
                            // The delayed runnable re-reads power state, so doze is set only if
                            // the device is still idle 3 s later.
                            DozeModule.handler.postDelayed(DozeModule.enterDoze, 3_000L)
                        } else {
                            KernelActions.setDoze(false)
                        }
                    }
                }
            }
            1 -> {
                val current: TestSession? = TestEngine.current
                if (current == null) {
                    CoreHost.call("stop_tests")
                } else {
                    // The session is marked cancelled before the stop call, and its stop work is
                    // launched afterwards.
                    current.cancelled = true
                    CoreHost.call("stop_tests")
                    TestEngine.scope.launch(
                        block = TestEngineStop(current, null, 0) as suspend CoroutineScope.() -> Unit,
                    )
                }
            }
            else -> if (intent.action != Intent.ACTION_PACKAGE_REMOVED || !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // Under the lock, any pending reload is cancelled and replaced, so a burst of
                // broadcasts leaves only the latest reload.
                synchronized(PackageCache.reloadLock) {
                    PackageCache.pendingReload?.cancel()
                    PackageCache.pendingReload = runOnIoDispatcher { PackageCache.reload() }
                }
            }
        }
    }
}
