/*
 * Runs a background retry loop that asks the native core to update rule sets for one instance
 * handle. Each pass sleeps, checks the handle still belongs to the running owner, and issues one
 * update call. The loop stops on a clean answer, a thrown call, a non-object answer or a handle
 * change.
 */
package io.alrinix.bridge

import io.alrinix.core.CoreHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import io.nekohasekai.sagernet.ktx.Logs
import org.json.JSONObject

/**
 * Rule-set updates for the owned native instance: up to one sweep after each pause,
 * stopping early once a sweep reports no failures.
 */
object NativeRuleSetUpdate {
    /**
     * Pauses add up from the time of scheduling, so the sweeps run at most at 15 s, 75 s and 375
     * s.
     */
    internal val pausesMs = longArrayOf(15_000L, 60_000L, 300_000L)

    /**
     * SupervisorJob keeps one failed loop from cancelling other loops scheduled in this scope.
     */
    internal val scope =
        CoroutineScope(
            SupervisorJob() +
                Dispatchers.IO,
        )

    fun schedule(handle: Long) {
        scope.launch {
            for (pause in pausesMs) {
                delay(pause)
                // No bound owner ends this loop.
                val owner = NativeCoreOwner.instance ?: return@launch
                // stop once the handle no longer matches the live owner
                if (handle <= 0 || !owner.isRunning || owner.handle != handle) return@launch
                val result =
                    try {
                        CoreHost.call(
                            "instance_update_rule_sets",
                            JSONObject().put("handle", handle),
                        ) as? JSONObject
                    } catch (e: Throwable) {
                        Logs.w("nativeRuleSets: update stopped: ${e.javaClass.simpleName}")
                        return@launch
                    }
                if (result == null) {
                    Logs.w("nativeRuleSets: update answered no result; stopping")
                    return@launch
                }
                // Missing fields read as 0 and an empty string, so an answer without an error
                // counts as clean.
                val updated = result.optInt("updated")
                val error = result.optString("error")
                Logs.i(
                    "nativeRuleSets: $updated downloaded; failures: ${error.ifEmpty { "none" }}",
                )
                // a clean answer needs no next sweep
                if (error.isEmpty()) return@launch
            }
        }
    }
}
