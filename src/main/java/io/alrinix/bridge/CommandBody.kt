/*
 * Implements a family of suspend lambdas in one class, and classId chooses which body runs. A call
 * to invoke goes through create, which makes a copy with the same body bound to the caller's
 * continuation. It then runs invokeSuspend at once with a successful Unit result. The bodies build
 * maps of DNS suggestions, device details, directory data, settings and marker rows, read or clear
 * applied-config preferences, or reset the running state. For bodies 0, 9 and the fallback, invoke
 * returns a fixed value and drops whatever invokeSuspend produced.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package io.alrinix.bridge

import android.os.Build
import android.os.Handler
import android.os.Looper
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.DnsServerHistory
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import java.io.File
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

/**
 * Suspend lambdas behind the bridge's channel handlers, selected by [classId].
 */
internal class CommandBody(arity: Int, completion: Continuation<Any?>?, val classId: Int) :
    SuspendLambda(arity, completion), Function1<Any?, Any?> {

    /**
     * Any classId outside 0 to 9 becomes 10, so an instance with classId 42 yields a copy that
     * runs the fallback reset body.
     */
    override fun create(completion: Continuation<*>): Continuation<Unit> {
        val caller = completion as Continuation<Any?>
        when (classId) {
            0 -> return CommandBody(1, caller, 0) as Continuation<Unit>
            1 -> return CommandBody(1, caller, 1) as Continuation<Unit>
            2 -> return CommandBody(1, caller, 2) as Continuation<Unit>
            3 -> return CommandBody(1, caller, 3) as Continuation<Unit>
            4 -> return CommandBody(1, caller, 4) as Continuation<Unit>
            5 -> return CommandBody(1, caller, 5) as Continuation<Unit>
            6 -> return CommandBody(1, caller, 6) as Continuation<Unit>
            7 -> return CommandBody(1, caller, 7) as Continuation<Unit>
            8 -> return CommandBody(1, caller, 8) as Continuation<Unit>
            9 -> return CommandBody(1, caller, 9) as Continuation<Unit>
            else -> return CommandBody(1, caller, 10) as Continuation<Unit>
        }
    }

    /**
     * The argument is cast to the caller's continuation, and a fresh copy runs on each call,
     * leaving this instance untouched.
     */
    override fun invoke(continuation: Any?): Any? {
        val it = continuation as Continuation<Any?>
        when (classId) {
            0 -> {
                (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
                // Whatever body 0 produced is dropped, so invoke answers false here.
                return false
            }
            1 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            2 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            3 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            4 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            5 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            6 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            7 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            8 -> return (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
            9 -> {
                (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
                return null
            }
            else -> {
                (create(it) as CommandBody).invokeSuspend(Result.success(Unit))
                return null
            }
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows when a failure result is passed in; invoke only ever passes success.
        result.getOrThrow()
        when (classId) {
            0 -> return false
            1 -> {
                return DartProfileWriter.attached()
            }
            // Each history list is merged with its preset list by
            // DnsServerHistory.suggestions, giving one map with remote and direct keys.
            2 -> {
                return mapOf(
                    "remote" to DnsServerHistory.suggestions(
                        SettingsRegistry.REMOTE_DNS_HISTORY.getValue(),
                        DnsServerHistory.REMOTE_PRESETS,
                    ),
                    "direct" to DnsServerHistory.suggestions(
                        SettingsRegistry.DIRECT_DNS_HISTORY.getValue(),
                        DnsServerHistory.DIRECT_PRESETS,
                    ),
                )
            }
            3 -> {
                // Throws when SecureBox has no directory, so callers get an exception here rather
                // than a null result.
                val directory: File = SecureBox.directory
                    ?: throw IllegalStateException("documents directory is not mounted")
                return mapOf(
                    "directory" to directory.getAbsolutePath(),
                    "defaultGroupName" to GroupRepo.defaultGroupName(),
                )
            }
            4 -> {
                val versionCode: Int = 201999
                val flavor: String = "oss"
                val manufacturer: String = android.os.Build.MANUFACTURER
                val model: String = android.os.Build.MODEL
                val sdk: Int = android.os.Build.VERSION.SDK_INT
                // Falls back to an empty string when the device reports no supported ABI.
                val abi: String = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: ""
                // This is null when no fingerprint was stored or after body 9 removed it, while
                // configFingerprint beside it is computed fresh.
                val fingerprint: String? = AppliedConfigStore.prefs().getString("kernel_applied_fingerprint", null)
                return mapOf(
                    "versionCode" to versionCode,
                    "flavor" to flavor,
                    "manufacturer" to manufacturer,
                    "model" to model,
                    "sdk" to sdk,
                    "abi" to abi,
                    "appliedFingerprint" to fingerprint,
                    "configFingerprint" to AppliedConfigStore.fingerprint(),
                )
            }
            5 -> {
                // Both are called before any rows are read, and their results are discarded.
                AlrinixRoomSnapshot.documents()
                SettingsJsonStore.ensure()
                // A null read yields an empty row list, and LinkedHashMap keeps the order of the
                // returned map; a stored pair a to 1 becomes one wire-processed map with key a and
                // value 1.
                val settings = LinkedHashMap(SettingsJsonStore.readRows("settings") ?: emptyMap<String, String>())
                return Collections.singletonMap(
                    "rows",
                    settings.map { (key, value) -> mapOf("key" to key, "value" to value) }
                        .map { AlrinixRoomSnapshot.wire(it) },
                )
            }
            6 -> {
                AlrinixRoomSnapshot.documents()
                SettingsJsonStore.ensure()
                // Markers whose stored value is not a number are skipped.
                val markers = (SettingsJsonStore.readRows("markers") ?: emptyMap<String, String>()).entries
                    .mapNotNull { (key, value) -> value.toLongOrNull()?.let { key to it } }
                    .toMap(LinkedHashMap())
                // Stored markers x to 42 and y to abc yield one row: key x, with marked_at 42 as a
                // Long.
                return Collections.singletonMap(
                    "rows",
                    markers.map { (key, markedAt) -> mapOf("key" to key, "marked_at" to markedAt) }
                        .map { AlrinixRoomSnapshot.wire(it) },
                )
            }
            7 -> return AppliedConfigStore.fingerprint()
            8 -> {
                val fingerprint: String? = AppliedConfigStore.prefs().getString("kernel_applied_fingerprint", null)
                val options: Map<String, Any?>? = AppliedConfigStore.appliedOptions()
                // Both values must be present; a missing fingerprint or missing options gives
                // null, never a partial map.
                if (fingerprint == null || options == null) return null
                return mapOf(
                    "fingerprint" to fingerprint,
                    "options" to options,
                )
            }
            9 -> {
                // SharedPreferences apply makes the removal visible in memory at once, while the
                // disk write may finish later.
                AppliedConfigStore.prefs().edit()
                    .remove("kernel_applied_fingerprint")
                    .remove("kernel_applied_options")
                    .apply()
                return null
            }
            else -> {
                // State is reset before the main-thread work is scheduled, so it is already
                // cleared when that block runs.
                DataStore.runningProfiles = emptyList()
                HeadlessMemoryRuntime.setCoreRunning(false)
                val block: AppSupplier = AppSupplier(16)
                val mainLooper: Looper? = Looper.getMainLooper()
                // Off the main thread the block is wrapped and posted to the main looper; on the
                // main thread, or with no main looper, it runs inline.
                if (mainLooper != null && Looper.myLooper() != mainLooper) {
                    Handler(mainLooper).post { block.invoke() }
                } else {
                    block.invoke()
                }
                return null
            }
        }
    }
}
