/*
 * Groups suspend helpers used by the bridge. One runs a single JSON egress lookup over OkHttp,
 * records the call so it can be cancelled, and reports failures through a shared reference.
 * Another runs a block on every START and cancels it on STOP. The automatic service start picks a
 * reused or freshly built native config, or falls back to the proxy body. A wrapper makes sure a
 * channel closes after a build. The helpers share no state; callers own the call list, failure
 * reference, scope and channel they pass in.
 */
package io.alrinix.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.nekohasekai.sagernet.bg.test.LatencySweep
import io.nekohasekai.sagernet.bg.test.ProbeResult
import io.nekohasekai.sagernet.database.ProxyEntity
import com.throneflclash.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.connection.RealCall
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

object BridgeSuspendHelpers {

    // One request to an egress info endpoint. Returns the parsed Info, or null on any failure,
    // leaving the reason in `failure`.
    suspend fun fetchEgress(
        client: OkHttpClient, url: String,
        calls: MutableList<RealCall>,
        failure: AtomicReference<String?>,
        parse: (JSONObject) -> AlrinixEgress.Info,
    ): AlrinixEgress.Info? {
        return try {
            val call = client.newCall(
                Request.Builder().url(url).header("Accept", "application/json").build(),
            ) as RealCall
            // The call is added to the caller's list before it runs, so the caller can cancel it
            // while it is in flight; nothing here removes it again.
            calls += call
            // A null response returns null without writing to failure, so failure keeps whatever
            // it held before.
            val resp = AlrinixEgress.runCall(call) ?: return null
            resp.use {
                if (resp.isSuccessful) {
                    val body = resp.body?.string().orEmpty()
                    // An Info that parses as empty counts as a failure; otherwise the returned
                    // copy has source set to the url that produced it.
                    parse(JSONObject(body)).takeUnless { it.isEmpty() }?.copy(source = url)
                        ?: run { failure.set("Empty answer"); null }
                } else {
                    failure.set("HTTP ${resp.code}"); null
                }
            }
        } catch (e: Exception) {
            // Catches network errors and a JSONException from a malformed body alike; the message
            // falls back to the exception's class name when it has none.
            failure.set(e.message ?: e.javaClass.simpleName); null
        }
    }

    // Runs `block` in `scope` while the lifecycle is at least STARTED, cancelling it on STOP,
    // and returns once the lifecycle is destroyed.
    suspend fun watchLifecycle(
        lifecycle: Lifecycle,
        scope: CoroutineScope,
        block: suspend CoroutineScope.() -> Unit,
    ) {
        // Returning at once avoids registering an observer that would never see ON_DESTROY and so
        // would never resume.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        var launched: Job? = null
        var observer: LifecycleEventObserver? = null
        try {
            suspendCancellableCoroutine<Unit> { cont ->
                val mutex = Mutex()
                observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        // addObserver replays events up to the current state, so a lifecycle that
                        // is already STARTED launches the block immediately.
                        Lifecycle.Event.ON_START -> launched = scope.launch {
                            mutex.withLock { coroutineScope { block() } }
                        }
                        Lifecycle.Event.ON_STOP -> {
                            launched?.cancel()
                            launched = null
                        }
                        // Resuming ends the wait; the finally block then cancels any running block
                        // and removes the observer.
                        Lifecycle.Event.ON_DESTROY -> cont.resume(Unit)
                        else -> {}
                    }
                }.also(lifecycle::addObserver)
            }
        } finally {
            // Also runs when the caller itself is cancelled, so no launched block outlives this
            // call.
            launched?.cancel()
            observer?.let(lifecycle::removeObserver)
        }
    }

    // Automatic start: reuses the last applied native config when its fingerprint still matches,
    // otherwise builds one; without a native config the proxy body is started instead.
    suspend fun automaticStart(
        scope: CoroutineScope,
        reasons: List<String>,
        data: BaseService.Data,
        service: BaseService.Interface,
        context: Context,
    ) {
        try {
            // Only these reasons try the native path; any other start goes straight to the proxy
            // body below.
            if (data.stickyRestart || data.alwaysOnStart || "quick" in reasons ||
                "boot" in reasons || "prewarm" in reasons
            ) {
                val fingerprint = AppliedConfigStore.fingerprint()
                val applied = AppliedConfigStore.prefs().getString("kernel_applied_fingerprint", null)
                // Reuse needs a non-empty stored fingerprint equal to the current one. If the two
                // differ, reused is null and a fresh build runs on the IO dispatcher.
                val reused = if (!applied.isNullOrEmpty() && applied == fingerprint) {
                    AppliedConfigStore.appliedOptions()?.let { AlrinixProfiles.from(applied, it) }
                } else {
                    null
                }
                val accepted = reused ?: withContext(Dispatchers.IO) { NativeConfigBuild.build() }
                if (accepted == null) {
                    // Without a native config, the proxy body starts and the UI handoff is awaited
                    // instead of the core.
                    service.startProxyBody()
                    service.awaitUiHandoffOrFail()
                    return
                }
                when (val result = NativeCoreOwner.process().start(accepted.coreConfig, accepted.identity)) {
                    is NativeCoreOwner.StartResult.Started, is NativeCoreOwner.StartResult.AlreadyRunning -> {
                        // A new start and an already running core both count as success and record
                        // the involved profiles as running.
                        DataStore.runningProfiles = (accepted.involvedProfileIds as List<*>).map { it.toString() }
                        HeadlessMemoryRuntime.setCoreRunning(true)
                        val notifyStarted: () -> Unit = { io.nekohasekai.sagernet.bg.KernelRunningState.apply(true) }
                        // Deliver the notification on the main thread.
                        val mainLooper = Looper.getMainLooper()
                        // From a background thread the notification is posted to the main looper;
                        // on the main thread it runs inline.
                        if (mainLooper != null && Looper.myLooper() != mainLooper) {
                            Handler(mainLooper).post { notifyStarted() }
                        } else {
                            notifyStarted()
                        }
                        if (accepted.deferRuleSets) {
                            // Rule-set updates are scheduled against the handle of whichever core
                            // instance is now running.
                            val handle = when (result) {
                                is NativeCoreOwner.StartResult.Started -> result.handle
                                is NativeCoreOwner.StartResult.AlreadyRunning -> result.handle
                                else -> 0L
                            }
                            NativeRuleSetUpdate.schedule(handle)
                        }
                    }
                    is NativeCoreOwner.StartResult.Failed -> {
                        Logs.w("service: native automatic start failed; stopping")
                        service.failRunner(
                            context.getString(R.string.service_failed) + ": native core start failed",
                        )
                        // Returning skips the proxy-body start below.
                        return
                    }
                }
            }
            service.startProxyBody()
            service.awaitCoreOrFail()
        } catch (e: CancellationException) {
        } catch (e: Throwable) {
            // Any error other than cancellation is logged and becomes a runner failure with a
            // readable message. Cancellation is caught silently above, so it never reports a
            // failure.
            Logs.w(e)
            service.failRunner(context.getString(R.string.service_failed) + " " + e.readableMessage)
        } finally {
            // Clears connectingJob only while it still points at this coroutine's job, so a newer
            // connection started meanwhile keeps its reference.
            if (data.connectingJob == scope.coroutineContext[Job]) {
                data.connectingJob = null
            }
        }
    }

    // Runs the build and always closes `channel` afterwards so its consumers finish.
    suspend fun drainChannel(
        owner: LatencySweep,
        actions: List<Long>,
        targets: List<ProxyEntity>,
        channel: Channel<ProbeResult>,
        semaphore: Semaphore,
    ) {
        try {
            owner.runBuild(actions, targets, channel, semaphore)
        } finally {
            // Closing with a null cause ends consumers normally even when runBuild throws; the
            // exception still reaches the caller.
            channel.close(null)
        }
    }
}
