/*
 * Dispatches one bridge call by kind, reading its input from arg, which is a plain String for
 * id 0 and a MethodCall for every other id. Most branches move the work to Dispatchers.IO through
 * a helper block. Ids 3 and 4 call AlrinixProfileDuty on the caller's own context instead.
 */
package io.alrinix.flutter

import io.alrinix.bridge.AlrinixApps
import io.alrinix.bridge.AlrinixBackup
import io.alrinix.bridge.AlrinixLogcat
import io.alrinix.bridge.AlrinixProfileDuty
import io.alrinix.bridge.readCrashRecord
import io.flutter.plugin.common.MethodCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Several method-call handlers share this class; kind selects the handler and arg holds its captured value.
internal class AlrinixPlatformBridgeInputAction(
    private val arg: Any?,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> withContext(Dispatchers.IO) { AlrinixBackup.openJson(arg as String) }
        1 -> {
            val name = (arg as MethodCall).argument<String>("name") ?: ""
            // Only a single bare name gets through: blank names, either slash and any "..", as in
            // "../x" or "a..b", throw before any IO work starts.
            if (name.isBlank() || '/' in name || '\\' in name || name.contains("..")) {
                throw IllegalArgumentException("bad crash log name")
            }
            withContext(Dispatchers.IO) { readCrashRecord(name) }
        }
        2 -> {
            val arguments = (arg as MethodCall).arguments
            // When the arguments are not a map, including null, the handler gets an empty map
            // instead of failing on a cast.
            val map = arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
            withContext(Dispatchers.IO) {
                AlrinixCoroutineTask(map, null, 0).invokeSuspend(Result.success(Unit))
            }
        }
        3 -> {
            // A missing payload becomes an empty map, so the duty always gets a non-null map.
            val payload = (arg as MethodCall).argument<Map<String, Any?>>("payload") ?: emptyMap()
            AlrinixProfileDuty.invoke("revision.ticket", payload)
        }
        4 -> {
            val payload = (arg as MethodCall).argument<Map<String, Any?>>("payload") ?: emptyMap()
            AlrinixProfileDuty.invoke("revision.holds", payload)
        }
        5 -> withContext(Dispatchers.IO) { AlrinixLogcat.clear() }
        else -> AlrinixApps.process((arg as MethodCall).argument<String>("path") ?: "")
    }
}
