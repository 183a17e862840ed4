/*
 * Receives calls on the native-core method channel and checks each call's arguments on the calling
 * thread, turning it into a ParsedCall. It then either replies at once or passes the work to one
 * shared worker thread. Start, status and close run on that worker, so they never overlap with
 * each other. Handle, owner kind and UI mode are answered directly from the owner's current state.
 * Status reads the owner's snapshot and asks Core for liveness and status text, first waiting for
 * any core startup that has been dispatched. Failures reply with an error code and a short reason
 * or exception class name, never the exception message.
 */
package io.alrinix.flutter

import io.alrinix.bridge.NativeCoreOwner
import io.alrinix.core.Core
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.ktx.Logs
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Handler for the `io.alrinix/native_core` MethodChannel.
 */
class NativeCoreChannel(gate: BinaryMessenger) : MethodChannel.MethodCallHandler {
    val owner: NativeCoreOwner = NativeCoreOwner.process()
    val channel = MethodChannel(gate, "io.alrinix/native_core")

    /**
     * Parsing is a single when expression: a method-name filter first, then one branch per method.
     * Each branch either builds the typed call or an Invalid carrying the text that becomes the
     * error message.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        val arguments = call.arguments
        // Parse and validate on the calling thread, so a malformed call
        // is rejected before anything reaches the executor.
        val parsed: ParsedCall = when {
            // Any name outside this set gets notImplemented, whatever its arguments are.
            method !in setOf(
                "core.nativeStart",
                "core.nativeStatus",
                "core.nativeClose",
                "core.nativeHandle",
                "core.ownerKind",
                "core.uiMode",
            ) -> ParsedCall.Unknown
            // The map must hold exactly one entry, a Boolean "active". For example, {"active":
            // true, "x": 1} passes the Boolean check but has size 2, so it is rejected as
            // unexpected arguments.
            method == "core.uiMode" -> {
                val map = arguments as? Map<*, *>
                if (map == null) {
                    ParsedCall.Invalid("arguments must be a map")
                } else {
                    val active = map["active"] as? Boolean
                    when {
                        active == null ->
                            ParsedCall.Invalid("active must be a boolean")
                        map.size != 1 ->
                            ParsedCall.Invalid("unexpected arguments")
                        else -> ParsedCall.SetUiMode(active)
                    }
                }
            }
            // Close accepts no arguments, an empty map, or a map whose only key is "handle". The
            // first two build Close() without a handle.
            method == "core.nativeClose" -> {
                if (arguments == null) {
                    ParsedCall.Close()
                } else {
                    val map = arguments as? Map<*, *>
                    when {
                        map == null ->
                            ParsedCall.Invalid("arguments must be a map")
                        map.isEmpty() ->
                            ParsedCall.Close()
                        map.size == 1 && map.containsKey("handle") -> {
                            val number = map["handle"] as? Number
                            if (number == null) {
                                ParsedCall.Invalid("handle must be a number")
                            } else {
                                // Any Number is accepted, but it must be a whole positive value.
                                // For 3.5, toLong gives 3 and 3.0 != 3.5, so it is rejected as not
                                // an integer. 7 becomes 7L, while 0 or -2 fail the positive check.
                                val handle = number.toLong()
                                when {
                                    number.toDouble() != handle.toDouble() ->
                                        ParsedCall.Invalid("handle must be an integer")
                                    handle <= 0L ->
                                        ParsedCall.Invalid("handle must be a positive handle")
                                    else -> ParsedCall.Close(handle)
                                }
                            }
                        }
                        else -> ParsedCall.Invalid("unexpected arguments")
                    }
                }
            }
            // Status, handle and owner kind take no arguments: null or an empty map is accepted,
            // and anything else is rejected.
            method != "core.nativeStart" -> when {
                arguments != null && arguments !is Map<*, *> ->
                    ParsedCall.Invalid("arguments must be a map")
                arguments != null && (arguments as Map<*, *>).isNotEmpty() ->
                    ParsedCall.Invalid("unexpected arguments")
                method == "core.nativeStatus" -> ParsedCall.Status
                method == "core.nativeHandle" -> ParsedCall.Handle
                method == "core.ownerKind" -> ParsedCall.OwnerKind
                else -> ParsedCall.Close()
            }
            else -> {
                // Unlike the other methods, start does not reject extra keys; only coreConfig and
                // identity are read.
                val map = arguments as? Map<*, *>
                if (map == null) {
                    ParsedCall.Invalid("arguments must be a map")
                } else {
                    val coreConfig = map["coreConfig"] as? String
                    val identity = map["identity"] as? String
                    when {
                        coreConfig == null ->
                            ParsedCall.Invalid("coreConfig must be a string")
                        identity == null ->
                            ParsedCall.Invalid("identity must be a string")
                        // The checks run in order, so a missing or non-string value is reported
                        // before emptiness. Emptiness is reported before the limits of 4,000,000
                        // characters for coreConfig and 256 for identity, and the limits before
                        // the NUL check.
                        coreConfig.isEmpty() || identity.isEmpty() ->
                            ParsedCall.Invalid("coreConfig and identity must not be empty")
                        coreConfig.length > 4_000_000 ->
                            ParsedCall.Invalid("coreConfig is too large")
                        identity.length > 256 ->
                            ParsedCall.Invalid("identity is too large")
                        '\u0000' in coreConfig || '\u0000' in identity ->
                            ParsedCall.Invalid("strings must not contain NUL")
                        else -> ParsedCall.Start(
                            coreConfig,
                            identity,
                        )
                    }
                }
            }
        }
        // Unknown and invalid calls reply right away, and no work is queued for them.
        when (parsed) {
            is ParsedCall.Unknown -> result.notImplemented()
            is ParsedCall.Invalid ->
                result.error("invalid_arguments", parsed.reason, null)
            is ParsedCall.Start -> runAsync { start(result, parsed) }
            is ParsedCall.Status -> runAsync {
                respond(result) {
                    val status = status()
                    mapOf(
                        "handle" to status.handle,
                        "alive" to status.alive,
                        "running" to status.running,
                        "snapshot" to status.snapshot,
                    )
                }
            }
            is ParsedCall.Handle -> respond(result) {
                // Reads the owner's snapshot without the worker; 0 stands in for the handle when
                // no snapshot exists.
                mapOf(
                    "handle" to (owner.snapshot?.handle ?: 0L),
                    "ok" to true,
                )
            }
            is ParsedCall.OwnerKind -> respond(result) { ownerKind() }
            is ParsedCall.SetUiMode -> respond(result) { owner.setUiMode(parsed.active) }
            is ParsedCall.Close -> runAsync {
                // Close runs on the worker, so it is ordered after any start or status request
                // queued earlier. The result goes back as a map, the form the codec carries.
                respond(result) {
                    val closed = owner.close(expectedHandle = parsed.expectedHandle)
                    mapOf("closed" to closed.closed, "failed" to closed.failed)
                }
            }
        }
    }

    /**
     * Runs on the worker and always replies once: through the catch, or through one of the three
     * result kinds.
     */
    private fun start(result: MethodChannel.Result, start: ParsedCall.Start) {
        val r = try {
            owner.start(start.coreConfig, start.identity)
        } catch (e: Throwable) {
            // Only the exception's class name is logged, and the reply carries the fixed text
            // "start failed" with no details.
            Logs.w("nativeCore: start failed: ${e.javaClass.simpleName}")
            result.error("core_error", "start failed", null)
            return
        }
        when (r) {
            is NativeCoreOwner.StartResult.Started -> result.success(
                mapOf(
                    "handle" to r.handle,
                    "alreadyRunning" to false,
                ),
            )
            is NativeCoreOwner.StartResult.AlreadyRunning -> result.success(
                mapOf(
                    "handle" to r.handle,
                    "alreadyRunning" to true,
                ),
            )
            is NativeCoreOwner.StartResult.Failed -> {
                // Maps the failure code to a channel error code and reason name. Code 1 is the
                // only one reported as invalid_arguments; codes 2 to 5 all share core_start_failed
                // and differ only in the reason. The code is the Reason's place in its enum, from 1.
                val (code, reason) = when (r.reason.ordinal + 1) {
                    1 -> "invalid_arguments" to "InvalidArgument"
                    2 -> "core_start_failed" to "KernelError"
                    3 -> "core_start_failed" to "StartFailed"
                    4 -> "core_start_failed" to "StartInProgress"
                    5 -> "core_start_failed" to "Cancelled"
                    else -> throw NullPointerException()
                }
                // An empty detail string is sent as null details.
                result.error(code, reason, r.detail.ifEmpty { null })
            }
        }
    }

    /**
     * Without a snapshot the status is handle 0, not alive, not running, with empty text. With a
     * snapshot, running is always true, and each Core query waits for startup separately. A query
     * that throws gives false or "" instead of failing the call.
     */
    private fun status(): NativeCoreOwner.Status = owner.snapshot?.let { current ->
        NativeCoreOwner.Status(
            current.handle,
            runCatching {
                awaitCoreStartup()
                Core.instanceAlive(current.handle)
            }.getOrDefault(false),
            true,
            runCatching {
                awaitCoreStartup()
                Core.instanceStatus(current.handle)
            }.getOrDefault(""),
        )
    } ?: NativeCoreOwner.Status(0L, false, false, "")

    /**
     * Answered from the owner's isRunning flag alone, with no Core query.
     */
    private fun ownerKind() = if (owner.isRunning) "native" else "none"

    companion object {
        // Start, status and close run serialized on this single worker.
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "native-core")
        }

        /**
         * Runs [block] and replies with its value, or with a `core_error`
         * carrying only the exception's class name.
         */
        @JvmStatic
        fun respond(result: MethodChannel.Result, block: () -> Any?) {
            // Exactly one of success or error is sent. If the block throws, the error message is
            // the exception's class name.
            runCatching(block)
                .onSuccess { result.success(it) }
                .onFailure { e ->
                    Logs.w("nativeCore: channel failed: ${e.javaClass.simpleName}")
                    result.error("core_error", e.javaClass.simpleName, null)
                }
        }

        /**
         * Exceptions are only logged here, so a block that must reply has to do so itself. start
         * and respond always do.
         */
        private fun runAsync(block: () -> Unit) {
            executor.execute {
                runCatching(block).onFailure { e ->
                    Logs.w("nativeCore: async channel block failed: ${e.javaClass.simpleName}")
                }
            }
        }

        // Waits up to ten seconds for a dispatched core startup to finish,
        // unless called from the startup thread itself.
        private fun awaitCoreStartup() {
            // Nothing is awaited when no startup record exists.
            val startup = CoreRuntime.startup ?: return
            if (startup.startupThread.get() == true) return
            // dispatched is read under the startup lock; if startup was never dispatched, there is
            // nothing to wait for.
            synchronized(startup.lock) {
                if (!startup.dispatched) return
            }
            try {
                // The boolean result of await is ignored, so after the timeout the caller goes on
                // and queries Core anyway.
                startup.ready.await(10_000L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the caller can still see the interruption; the
                // query then proceeds without waiting.
                Thread.currentThread().interrupt()
            }
        }
    }
}
