/*
 * Forwards commands from the native side to the Dart UI engine over a MethodChannel, suspending
 * until Flutter replies, and brings up the proxy or VPN service. awaitUi wraps awaitUiOnce in a
 * retry loop. awaitUiOnce hops to the main thread through runOnMain, checks that the channel is
 * still uiChannel, invokes the method, and turns the Result callbacks into a resumed or failed
 * coroutine. A ReplyGate lets only one of cancellation, owner change, reply or thrown error resume
 * it. startServiceAndAwaitTun asks for VPN consent first, starts a service only when needed, and
 * then polls for the VpnService.
 */
package io.alrinix.flutter

import android.os.Handler
import android.os.Looper
import io.alrinix.bridge.ReplyGate
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.utils.VpnPermission
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/** Routes wire commands to whichever Flutter engine owns the UI channel,
 *  and tracks the live UI owner and the last-known traffic snapshot.
 *  `runOnMain` is replaceable so calls can be driven without a real main looper.
 */
object SubscriptionRouter {
    /**
     * Compared by reference in awaitUiOnce, so replacing it fails calls still queued against the
     * old channel with "owner changed". While it is null, dispatchSuspend fails at once.
     */
    @Volatile
    var uiChannel: MethodChannel? = null

    /** Last traffic snapshot observed by this process. */
    @Volatile
    var lastStats: SpeedDisplayData? = null

    /**
     * The channel call in awaitUiOnce runs inside this block, so a replacement decides which
     * thread invokeMethod runs on.
     */
    @Volatile
    var runOnMain: (() -> Unit) -> Unit = { block ->
        Handler(Looper.getMainLooper()).post { block() }
    }

    /** Invokes `action` on the UI channel. The Dart handler may not be
     *  installed yet, so that failure is retried up to 20 times, 100ms apart. */
    suspend fun awaitUi(
        channel: MethodChannel, action: String, args: Map<String, Any?>?, awaitReply: Boolean
    ): Any? {
        // The 20th failure is rethrown after 19 waits of 100ms, which is about 1.9s of delay in
        // total.
        var attempt = 0
        while (true) {
            try {
                return awaitUiOnce(channel, action, args, awaitReply)
            } catch (e: IllegalStateException) {
                // This matches only the message built in the notImplemented branch. Owner-changed
                // errors, Dart error replies and other exceptions propagate on the first try.
                if (e.message?.contains("handler is not installed") != true) throw e
                attempt++
                if (attempt >= 20) throw e
                // delay is cancellable, so cancelling the caller also ends the retry loop.
                delay(100)
            }
        }
    }

    private suspend fun awaitUiOnce(
        channel: MethodChannel, action: String, args: Map<String, Any?>?, awaitReply: Boolean
    ): Any? {
        return suspendCancellableCoroutine<Any?> { cont ->
            val gate = ReplyGate()
            // Claiming on cancellation makes any later reply's claim() return false, so a
            // cancelled continuation is never resumed.
            cont.invokeOnCancellation { gate.claim() }
            runOnMain post@{
                // If the coroutine was cancelled while this runnable sat
                // queued, do not post to Flutter.
                if (!cont.isActive) {
                    gate.claim()
                    return@post
                }
                // Another owner took over the UI channel since this call was
                // queued. Exactly one path claims the gate: this owner-changed
                // branch or the reply callbacks below.
                if (channel !== uiChannel) {
                    if (gate.claim()) {
                        cont.resumeWithException(
                            IllegalStateException("$action owner changed")
                        )
                    }
                    return@post
                }
                // This catches exceptions thrown synchronously by invokeMethod. A callback may
                // already have claimed the gate, so the failure resumes only if claim() still
                // succeeds.
                val failure = runCatching {
                    channel.invokeMethod(action, args, object : MethodChannel.Result {
                        override fun success(result: Any?) {
                            if (gate.claim()) {
                                // When awaitReply is false, the caller gets null even if Dart
                                // returned a value.
                                cont.resume(if (awaitReply) result else null)
                            }
                        }

                        override fun error(
                            errorCode: String, errorMessage: String?, errorDetails: Any?
                        ) {
                            if (gate.claim()) {
                                cont.resumeWithException(
                                    IllegalStateException(
                                        "$action: $errorCode ${errorMessage ?: ""}"
                                    )
                                )
                            }
                        }

                        override fun notImplemented() {
                            if (gate.claim()) {
                                cont.resumeWithException(
                                    IllegalStateException("$action handler is not installed")
                                )
                            }
                        }
                    })
                }.exceptionOrNull()
                if (failure != null && gate.claim()) {
                    cont.resumeWithException(failure)
                }
            }
        }
    }

    /** Requests VPN consent; a denial is only fatal in VPN mode. */
    suspend fun awaitVpnPermission() {
        try {
            VpnPermission.ensureGranted(SagerNet.application)
        } catch (denied: VpnPermission.Denied) {
            // Outside VPN mode a denial is swallowed, and startup goes on without consent.
            if (DataStore.serviceMode == "vpn") throw denied
        }
    }

    /** Reply-less dispatch of an action to the UI engine; any reply value is
     *  discarded. */
    suspend fun dispatchSuspend(action: String, args: Map<String, Any?>?) {
        // The channel is read once, so the reference passed on is the one later compared against
        // uiChannel.
        val channel = uiChannel
            ?: error("$action needs the UI engine, which is not attached")
        Logs.i("subscription: $action routed to the UI engine queue")
        awaitUi(channel, action, args, false)
    }

    /** Starts the chosen service unless the service matching the current mode
     *  is already running, then in VPN mode waits up to 8s for the
     *  VpnService to come up. */
    suspend fun startServiceAndAwaitTun(list: List<String>) {
        if (DataStore.serviceMode == "vpn") awaitVpnPermission()
        // When serviceState reports canStop, a start happens only if the running base service's
        // class differs from the one the mode expects. For example, mode "vpn" with a running
        // ProxyService restarts the service. If baseService is null or the mode is neither value,
        // nothing starts.
        if (DataStore.serviceState.canStop) {
            val bg = DataStore.baseService
            var needStart = false
            if (bg != null) {
                val mode = DataStore.serviceMode
                if (mode == "vpn" || mode == "proxy") {
                    val expected = when (mode) {
                        "proxy" -> ProxyService::class.java
                        "vpn" -> VpnService::class.java
                        else -> throw UnknownError("unknown service mode: $mode")
                    }
                    needStart = bg.javaClass != expected
                }
            }
            if (needStart) {
                SagerNet.startChosenService(list)
            }
        } else SagerNet.startChosenService(list)
        if (DataStore.serviceMode != "vpn") return
        // The loop polls every 10ms, about 800 times at most. Past the 8s deadline, check throws
        // an IllegalStateException.
        val deadline = System.currentTimeMillis() + 8_000
        while (DataStore.vpnService == null) {
            check(System.currentTimeMillis() <= deadline) { "VpnService did not start within 8s" }
            delay(10)
        }
    }
}
