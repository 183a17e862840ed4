// SuspendLambda and LifecycleCoroutineScopeImpl are internal to their libraries.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.nekohasekai.sagernet

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.AlrinixCommands
import io.alrinix.bridge.AlrinixEgress
import io.alrinix.bridge.AlrinixLogcat.Batch
import io.alrinix.bridge.SecureBox
import io.alrinix.flutter.AlrinixPlatformBridge
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SettingsJsonStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.recreate
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.TestSessionModel
import io.nekohasekai.sagernet.ui.test.TestUiState
import io.nekohasekai.sagernet.utils.PackageCache
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import kotlin.Pair
import kotlin.Unit

/**
 * Holds eight separate coroutine bodies in one SuspendLambda and picks one by kind, so
 * `create`, `invoke` and `invokeSuspend` all switch on that same value. Each instance runs its
 * body once.
 */
internal class SagerNetSuspendLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Selects the body. Values 0 to 7 have their own branches, and any other value runs the final
     * else branch, which `create` rebuilds with 8.
     */
    val kind: Int
    /**
     * Holds a captured value whose type depends on kind, such as SagerNet for 0, a scope impl
     * for 1, a profile name for 2 or a TestSessionModel for 8.
     */
    val thisValue: Any?
    var first: Any? = null
    /**
     * Used only for kind 6: `o` is the channel result and `o1` is the value it will receive.
     */
    constructor(o: MethodChannel.Result, o1: Any?, continuation: Continuation<*>)  : super(2, continuation as Continuation<Any?>) {
        this.kind = 6
        this.thisValue = o
        this.first = o1
    }
    /**
     * The order is swapped here: `o` goes to `first` and `o1` to `thisValue`. `create` passes
     * (first, thisValue) back in, so the roles stay the same in the copy.
     */
    constructor(o: Any?, o1: Any?, continuation: Continuation<*>, i: Int)  : super(2, continuation as Continuation<Any?>) {
        this.kind = i
        this.first = o
        this.thisValue = o1
    }
    /**
     * `first` stays null here unless `create` sets it afterwards.
     */
    constructor(o: Any?, continuation: Continuation<*>, i: Int)  : super(2, continuation as Continuation<Any?>) {
        this.kind = i
        this.thisValue = o
    }

    /**
     * Makes a fresh instance for each run. For 0, 1, 3 and 7 the argument `o` becomes `first`. The
     * other kinds ignore `o` and copy both captured fields.
     */
    override fun create(o: Any?, continuation: Continuation<*>): Continuation<Unit> {
        return when (kind) {
            0 -> { val o1 = SagerNetSuspendLambda(thisValue, continuation, 0); o1.first = o; o1 }
            1 -> { val o1 = SagerNetSuspendLambda(thisValue, continuation, 1); o1.first = o; o1 }
            2 -> SagerNetSuspendLambda(first, thisValue, continuation, 2)
            3 -> { val o1 = SagerNetSuspendLambda(thisValue, continuation, 3); o1.first = o; o1 }
            4 -> SagerNetSuspendLambda(first, thisValue, continuation, 4)
            5 -> SagerNetSuspendLambda(first, thisValue, continuation, 5)
            6 -> SagerNetSuspendLambda(thisValue as MethodChannel.Result, first, continuation)
            7 -> { val o1 = SagerNetSuspendLambda(thisValue, continuation, 7); o1.first = o; o1 }
            else -> SagerNetSuspendLambda(first, thisValue, continuation, 8)
        }
    }

    /**
     * Creates a copy and runs its body once with a successful Unit. The bodies call no suspend
     * function directly, so they finish in this call. For 0, 1, 2, 5, 6 and 8 the body's result is
     * dropped and Unit is returned. For 3, 4 and 7 the body's Boolean, Pair or null is returned.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return when (kind) {
            0, 1, 2, 5, 6, 8 -> {
                val o2 = (create(o as CoroutineScope, o1 as Continuation<*>) as SagerNetSuspendLambda)
                val unit = Unit
                o2.invokeSuspend(Result.success(unit))
                unit
            }
            3 -> (create(o as TestUiState, o1 as Continuation<*>) as SagerNetSuspendLambda).invokeSuspend(Result.success(Unit))
            4 -> (create(o as CoroutineScope, o1 as Continuation<*>) as SagerNetSuspendLambda).invokeSuspend(Result.success(Unit))
            else -> (create(o as Set<*>, o1 as Continuation<*>) as SagerNetSuspendLambda).invokeSuspend(Result.success(Unit))
        }
    }

    /**
     * `getOrThrow` rethrows a failed resume result before any body runs.
     */
    override fun invokeSuspend(o: Result<Any?>): Any? {
        o.getOrThrow()
        when (kind) {
            0 -> {
                SettingsJsonStore.ensure()

                // If repairing the secret fails, only a warning is logged and startup continues.
                val result = runCatching {
                    DataStore.ensureClashApiSecret()
                }
                result.exceptionOrNull()?.let {
                    Logs.w("settings: clash api secret repair skipped: ${it.message}")
                }

                val net = thisValue as SagerNet
                // The cache is prewarmed only when registration has left no current snapshot.
                PackageCache.register()
                if (PackageCache.current == null) PackageCache.prewarm()

                // A background process uses its own directory name, so with process "bg" the path
                // becomes "app_webview_bg".
                val webView = if (net.isBgProcess) "app_webview_${net.process}" else "app_webview"
                // Any failure while recreating these entries is logged and swallowed so the rest
                // of startup is not aborted.
                try {
                    File(net.filesDir.parentFile, webView).let { webViewDir ->
                        File(webViewDir, "BrowserMetrics").recreate(true)
                        val metricsFile = File(webViewDir, "BrowserMetrics-spare.pma")
                        metricsFile.recreate(false)
                    }
                } catch (e: Exception) {
                    Logs.e(e)
                }
                return Unit
            }
            // Registers the scope as a lifecycle observer only if the lifecycle is at least
            // INITIALIZED. A DESTROYED lifecycle ranks below INITIALIZED, so in that case the
            // scope's coroutines are cancelled instead.
            1 -> {
                val scope = first as CoroutineScope
                val impl = thisValue as LifecycleCoroutineScopeImpl
                val lifecycle = impl.lifecycle
                if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
                    lifecycle.addObserver(impl)
                } else {
                    scope.coroutineContext.cancel()
                }
                return Unit
            }
            2 -> {
                val scope = AlrinixBridge.scope
                val state = first as BaseService.State
                val profileName = thisValue as String
                // The shared state handler runs on IO. The egress and timestamp updates below
                // happen at once on the calling thread, without waiting for it.
                scope.launch(Dispatchers.IO) {
                    onServiceStateBody(state, profileName)
                }
                when (state) {
                    BaseService.State.Connected -> {
                        // Only the first Connected sets the timestamp. A repeated Connected keeps
                        // the earlier time until Stopped or Idle clears it.
                        if (AlrinixBridge.connectedAt == null) {
                            AlrinixBridge.connectedAt = System.currentTimeMillis()
                        }
                        // Warm egress now.
                        AlrinixEgress.prewarm(false)
                    }
                    BaseService.State.Stopped -> {
                        AlrinixBridge.connectedAt = null
                        AlrinixEgress.invalidate()
                    }
                    // These transitional states drop the egress but keep `connectedAt`.
                    BaseService.State.Connecting,
                    BaseService.State.Stopping -> AlrinixEgress.invalidate()
                    BaseService.State.Idle -> {
                        AlrinixBridge.connectedAt = null
                        AlrinixEgress.invalidate()
                    }
                    // Reloading: egress unchanged.
                    BaseService.State.Reloading -> Unit
                }
                // Refresh immediately on every service state change.
                AlrinixBridge.scheduleRefresh(instantTest = true)
                return Unit
            }
            // Returns true once a run is no longer running and is new. For example, previous
            // startedAt 100 and new startedAt 200 with running false gives true. A changed session
            // with the same start time also gives true.
            3 -> {
                val state = first as TestUiState
                val previous = thisValue as TestUiState
                return !state.running && (state.startedAt > previous.startedAt || state.session != previous.session)
            }
            // Builds a (spec, group id) pair for a name. Explicit ids win: [3, 3, 5] becomes [3,
            // 5], with group id 0.
            4 -> {
                val s = thisValue as String
                val collection = first as List<Long>
                if (!collection.isEmpty()) {
                    return Pair(AlrinixCommands.urlTestSpec(s, collection.distinct()), 0L)
                }
                // A group whose name matches but has no members returns null at once, without
                // going on to the profile search.
                val groups = SecureBox.groups()
                val group = groups.find { it.displayName() == s }
                if (group != null) {
                    val ids = SecureBox.memberIds(group.id)
                    if (ids.isEmpty()) return null
                    return Pair(AlrinixCommands.urlTestSpec(group.displayName(), ids), group.id)
                }
                // Goes through every non-empty group in order and takes the first profile with
                // that display name. The spec covers only that profile, paired with its own
                // groupId.
                val profile = groups.asSequence()
                    .map { SecureBox.members(it.id) }
                    .filter { it.isNotEmpty() }
                    .flatMap { it.asSequence() }
                    .find { it.displayName() == s }
                if (profile != null) {
                    val id = profile.id
                    return Pair(AlrinixCommands.urlTestSpec(profile.displayName(), listOf(id)), profile.groupId)
                }
                return null
            }
            // Sends the whole batch as one "logcat" event. Each entry becomes a map, and the reset
            // flag and firstId go with the list.
            5 -> {
                val bridge = first as AlrinixPlatformBridge
                val batch = thisValue as Batch
                val entryMaps = batch.entries.map { e ->
                    mapOf(
                        "id" to e.id,
                        "level" to e.level,
                        "message" to e.message,
                        "receivedAt" to e.receivedAt,
                    )
                }
                bridge.emitBulk(
                    mapOf(
                        "entries" to entryMaps,
                        "reset" to batch.reset,
                        "firstId" to batch.firstId,
                    ),
                    "logcat",
                )
                return Unit
            }
            6 -> {
                val systemChannel = thisValue as MethodChannel.Result
                systemChannel.success(first)
                return Unit
            }
            // True when no element of `thisValue` is in `first`. An empty `thisValue` gives true.
            7 -> {
                val set = first as Set<String>
                val collection = thisValue as Set<String>
                return collection.none { it in set }
            }
            else -> {
                // Resolve names outside the lock; only the model update runs under it.
                val ids = first as ArrayList<Long>
                // A blank or null profile name falls back to `displayName()`. If the lookup
                // throws, an empty map is used, so every id still gets a name below.
                val decoded = try {
                    ProfileManager.getProfiles(ids)
                        .associate { it.id to (it.name?.takeIf(String::isNotBlank) ?: it.displayName()) }
                } catch (e: Exception) {
                    Logs.w(e)
                    emptyMap()
                }
                synchronized(TestSessionClient.lock) {
                    // Ids with no decoded name map to an empty string rather than being left out.
                    val names = ids.associateWith { decoded[it].orEmpty() }
                    val model = thisValue as TestSessionModel
                    model.names.putAll(names)
                    model.rankingDirty = true
                    // The live entry's name is filled only while it is still empty, so a name
                    // already set is kept.
                    model.live?.takeIf { it.name.isEmpty() }?.let { it.name = model.names[it.profileId].orEmpty() }
                    // Publishing is scheduled only if this model is still the current one. A
                    // replaced model still gets its names but causes no publish.
                    if (TestSessionClient.model === model) TestSessionClient.schedulePublishLocked()
                }
                return Unit
            }
        }
    }
}
