/*
 * Owns the single native core instance handle and coordinates its start and close across threads.
 * start reserves a generation under stateLock and calls into the profile layer outside the lock.
 * It then publishes the handle only if no close bumped the generation meanwhile; otherwise it
 * closes the fresh handle itself. close clears the published snapshot under the lock and does the
 * native close afterwards, or, with nothing published, cancels a start in progress by bumping the
 * generation. Readers use the volatile snapshot without locking, and the companion binds and
 * unbinds one process-wide owner.
 */
package io.alrinix.bridge

import io.alrinix.core.Core
import io.nekohasekai.sagernet.bg.CoreRuntime
import java.util.concurrent.TimeUnit
import io.nekohasekai.sagernet.ktx.Logs
import org.json.JSONObject

/**
 * The alrinix-core instance slot: the single owner of the native instance handle.
 */
class NativeCoreOwner {

    // stateLock guards every write to `snapshot` and the start/close generation
    // bookkeeping. start publishes its handle inside the stateLock section that
    // also checks its generation. handle/isRunning read `snapshot` WITHOUT taking
    // the lock, so they never wait behind an engine start.
    private val stateLock = Any()

    /** One owned instance lifetime: the handle and the generation its start reserved. */
    data class OwnerSnapshot(val handle: Long, val generation: Long)

    /**
     * Null while no instance is owned; replaced as a whole, so a lock-free reader always sees a
     * handle and generation from the same lifetime.
     */
    @Volatile internal var snapshot: OwnerSnapshot? = null

    // Close-vs-start race fence: every close that ends or cancels an instance bumps
    // generationCounter, so a start that finds it changed was superseded and closes
    // its fresh handle as an orphan. All reads and writes happen under stateLock.
    private var generationCounter = 1L

    // a start is in progress; a close seen meanwhile may cancel its generation
    private var starting = false

    @Volatile internal var activeGeneration = 0L
        private set
    /**
     * The generation the current or last start reserved; close compares an expectedGeneration
     * against it to decide whether the pending start is the one to cancel.
     */
    private var reservedGeneration = 0L

    @Volatile var uiKernelActive = false

    /** Records whether the Flutter UI drives the kernel; answers the flag as it now stands. */
    fun setUiMode(active: Boolean): Boolean {
        uiKernelActive = active
        return uiKernelActive
    }

    /**
     * AlreadyRunning carries the owned handle; the Failed detail is the core's error text, or
     * empty when none applies.
     */
    sealed class StartResult {
        data class Started(val handle: Long) : StartResult()
        data class Failed(val reason: Reason, val detail: String) : StartResult()
        data class AlreadyRunning(val handle: Long) : StartResult()

        enum class Reason { InvalidArgument, KernelError, StartFailed, StartInProgress, Cancelled }
    }

    /** Observable state of the owned instance. */
    data class Status(
        val handle: Long,
        val alive: Boolean,
        val running: Boolean,
        val snapshot: String,
    )

    companion object {
        private const val TAG = "nativeCore"

        @Volatile @JvmField internal var instance: NativeCoreOwner? = null

        /** The bound owner; throws when none is bound. */
        val current: NativeCoreOwner get() = requireNotNull(instance) { "NativeCoreOwner not initialized" }

        /** The process-wide owner: the bound one, binding a fresh owner first when none is bound. */
        @JvmStatic
        fun process(): NativeCoreOwner =
            instance ?: synchronized(this) { instance ?: NativeCoreOwner().also { instance = it } }

        /** Binds a fresh owner, readable through [current]. */
        fun bind() {
            instance = NativeCoreOwner()
        }

        /** Drops the bound owner. */
        fun unbind() {
            instance = null
        }

        /**
         * Like [unbind] but only when [owner] is still the bound instance, so a replaced owner's
         * teardown cannot clear the next owner.
         */
        fun unbindIfCurrent(owner: NativeCoreOwner) {
            if (instance === owner) {
                instance = null
            }
        }
    }

    /**
     * Lock-free read that turns true only after start publishes, and false as soon as close clears
     * the snapshot, before the native close finishes.
     */
    val isRunning: Boolean get() = snapshot != null

    /** Nonzero while an instance is owned. */
    val handle: Long get() = snapshot?.handle ?: 0L

    // Waits, bounded to 10 s, for a dispatched core startup to finish; the startup
    // thread itself never waits.
    private fun awaitCoreStartup() {
        val startup = CoreRuntime.startup ?: return
        if (startup.startupThread.get() == true) return
        // No startup, a call from the startup thread, or a startup that was never dispatched all
        // return at once; dispatched is read under startup.lock.
        val dispatched = synchronized(startup.lock) { startup.dispatched }
        if (!dispatched) return
        try {
            startup.ready.await(10_000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers can still see the interruption; the method
            // then returns as if the wait had ended.
            Thread.currentThread().interrupt()
        }
    }

    /** Starts the native instance unless one is already owned or starting. */
    fun start(
        config: String,
        options: String,
    ): StartResult {
        // Quick check before argument validation, so a running or starting owner is reported ahead
        // of InvalidArgument.
        synchronized(stateLock) {
            snapshot?.let { return StartResult.AlreadyRunning(it.handle) }
            if (starting) return StartResult.Failed(StartResult.Reason.StartInProgress, "")
        }
        if (config.isEmpty() || options.isEmpty()) return StartResult.Failed(StartResult.Reason.InvalidArgument, "")

        val generation: Long
        val capture: Long
        synchronized(stateLock) {
            // Checked again because another start or close may have run between the two locked
            // sections.
            snapshot?.let { return StartResult.AlreadyRunning(it.handle) }
            if (starting) return StartResult.Failed(StartResult.Reason.StartInProgress, "")
            // Example: with generationCounter at 1 this start reserves 1; a close during
            // startInstance raises the counter to 2, so the later check sees 2 != 1 and treats the
            // new handle as an orphan.
            reservedGeneration = generationCounter
            generation = generationCounter
            starting = true
            activeGeneration = generation
            capture = generation
        }

        val blockingHandle =
            try {
                AlrinixProfiles.startInstance(config)
            } catch (t: Throwable) {
                // a throwing start is a kernel error, reported with the core's last error
                Logs.w("$TAG: startInstance failed: ${t.javaClass.simpleName}")
                // starting must be cleared on every exit path, or every later start would fail
                // with StartInProgress.
                synchronized(stateLock) { starting = false }
                return StartResult.Failed(
                    StartResult.Reason.KernelError,
                    runCatching {
                        // Waits for a dispatched core startup first, so lastError is read after
                        // startup settles; any failure here yields an empty detail.
                        awaitCoreStartup()
                        Core.lastError()
                    }.getOrDefault(""),
                )
            }
        // A zero handle means the profile layer refused the config without throwing; its last
        // error becomes the detail.
        if (blockingHandle == 0L) {
            val detail = runCatching { AlrinixProfiles.lastError() }.getOrDefault("")
            Logs.w("$TAG: startInstance rejected the config")
            synchronized(stateLock) { starting = false }
            return StartResult.Failed(StartResult.Reason.StartFailed, detail)
        }

        // a close bumped generationCounter while this start ran: the new handle is
        // an orphan and must be closed instead of published
        val cancelled =
            synchronized(stateLock) {
                starting = false
                val cancelled = generationCounter != capture
                // publish inside this section so a later close sees the handle
                if (!cancelled) snapshot = OwnerSnapshot(blockingHandle, capture)
                cancelled
            }
        if (cancelled) {
            Logs.w("$TAG: start superseded by a concurrent close; closing the orphan handle")
            // A failing orphan close is only reported; the caller still gets Cancelled.
            val closed = runCatching { AlrinixProfiles.closeInstance(blockingHandle) }
            closed.exceptionOrNull()?.let { Logs.w("$TAG: orphan close failed: ${it.javaClass.simpleName}") }
            return StartResult.Failed(StartResult.Reason.Cancelled, "")
        }

        // re-apply the last wanted doze setting to the new instance
        KernelActions.dozeWanted?.let { wanted ->
            KernelActions.dispatch("setDoze", JSONObject().put("enabled", wanted))
        }

        // Returned only after the handle is published, so handle and isRunning already reflect it.
        return StartResult.Started(blockingHandle)
    }

    /**
     * closed is true once an owned instance was taken out of the snapshot, even if the native
     * close then threw; failed marks that case.
     */
    data class CloseResult(
        val closed: Boolean,
        val failed: Boolean,
    )

    /**
     * Closes the owned instance. A non-null [expectedGeneration] closes only the instance
     * started under that generation and, with no instance owned, cancels a start in progress
     * only when it reserved that generation; without it, any start in progress is cancelled.
     * [expectedHandle], when nonzero, additionally requires the owned handle to match and
     * never cancels a pending start.
     */
    fun close(
        expectedGeneration: Long? = null,
        expectedHandle: Long = 0L,
    ): CloseResult {
        val handle: Long
        synchronized(stateLock) {
            val current = snapshot
            if (current == null) {
                // A handle-bound close never cancels a pending start, because no handle exists yet
                // to match.
                if (expectedHandle != 0L) return CloseResult(closed = false, failed = false)
                // Bumping the counter is the whole cancellation: the running start notices it when
                // it tries to publish, and closes its own handle.
                if (starting && (expectedGeneration == null || expectedGeneration == reservedGeneration)) {
                    generationCounter += 1
                    activeGeneration = generationCounter
                }
                return CloseResult(closed = false, failed = false)
            }
            // A mismatched handle or generation leaves the owned instance untouched, so a stale
            // caller cannot close a newer instance.
            if (expectedHandle != 0L && expectedHandle != current.handle) return CloseResult(closed = false, failed = false)
            if (expectedGeneration != null && expectedGeneration != current.generation) {
                return CloseResult(closed = false, failed = false)
            }
            // The snapshot is cleared and the counter bumped before the native close, so readers
            // stop seeing the handle and a new start may begin while this close is still running.
            snapshot = null
            generationCounter += 1
            activeGeneration = generationCounter
            handle = current.handle
        }
        val closed =
            runCatching {
                // Waits for a dispatched core startup before the native close; exceptions from
                // either step are captured rather than thrown.
                awaitCoreStartup()
                Core.closeInstance(handle)
            }
        closed.exceptionOrNull()?.let { Logs.w("$TAG: closeInstance failed: ${it.javaClass.simpleName}") }
        return CloseResult(closed = true, failed = closed.isFailure)
    }
}
