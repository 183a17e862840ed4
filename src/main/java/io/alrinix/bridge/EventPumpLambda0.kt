/*
 * Packs several unrelated runnables into one class. `run` casts `receiver` to the type chosen by
 * `classId` and performs that case's action. Case 0 repeats the EventPump drain runnable: it
 * clears the scheduled tick under the pump's lock and then runs a partial drain. The other cases
 * drive end-icon and radial-layout updates, a core action, a serial task
 * queue, a font-manager prefetch and frame finishing.
 */
package io.alrinix.bridge

import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.DropdownMenuEndIconDelegate
import com.google.android.material.timepicker.RadialViewGroup
import io.alrinix.core.Core
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.loader.`FlutterLoader$1`
import io.flutter.plugin.platform.PlatformViewsController
import io.nekohasekai.sagernet.bg.CoreRuntime
import java.util.concurrent.TimeUnit

internal class EventPumpLambda0(private val classId: Int, private val receiver: Any) : Runnable {
    override fun run() {
        // Any `classId` outside 0 to 7 falls to the last branch, which casts `receiver` to
        // PlatformViewsController.
        when (classId) {
            0 -> {
                val pump = receiver as EventPump
                synchronized(pump.lock) {
                    pump.tick = null
                    pump.tickDelay = Long.MAX_VALUE
                }
                pump.drain(full = false)
            }
            2 -> {
                (receiver as ClearTextEndIconDelegate).animateIcon(true)
            }
            3 -> {
                val delegate = receiver as DropdownMenuEndIconDelegate
                val isPopupShowing = delegate.autoCompleteTextView.isPopupShowing
                delegate.setEndIconChecked(isPopupShowing)
                // The end icon's checked state and `dropdownPopupDirty` both follow whether the
                // popup is showing at the moment this runs.
                delegate.dropdownPopupDirty = isPopupShowing
            }
            4 -> {
                (receiver as RadialViewGroup).updateLayoutParams()
            }
            5 -> {
                val action = receiver as String
                // Off the startup thread, wait up to 10 s for a dispatched core startup to finish.
                val startup = CoreRuntime.startup
                // The startup thread skips the wait, since it would be waiting on its own work.
                // Other threads wait only when a startup has been dispatched, and they read that
                // flag under the startup lock.
                if (startup != null && startup.startupThread.get() != true) {
                    val dispatched = synchronized(startup.lock) { startup.dispatched }
                    if (dispatched) {
                        try {
                            startup.ready.await(10000L, TimeUnit.MILLISECONDS)
                        } catch (e: InterruptedException) {
                            // The interrupt status is restored rather than swallowed, and
                            // execution still continues to the action.
                            Thread.currentThread().interrupt()
                        }
                    }
                }
                // After a timeout or an interrupt, the action still runs if the core is loaded.
                // Any failure it throws is discarded.
                if (KernelActions.coreLoaded) runCatching { Core.runAction(action) }
            }
            6 -> {
                val taskQueue = receiver as DartMessenger.SerialTaskQueue
                val executor = taskQueue.executor
                val queue = taskQueue.queue
                val isRunning = taskQueue.isRunning
                // `compareAndSet` lets only one thread run a task at a time. A thread that loses
                // the race returns without taking anything.
                if (isRunning.compareAndSet(false, true)) {
                    try {
                        val r = queue.poll() as Runnable?
                        r?.run()
                    } finally {
                        isRunning.set(false)
                        // Each pass runs one task. The pass clears the flag first and then reposts
                        // itself while tasks remain, so the next pass can claim the flag.
                        if (!queue.isEmpty()) {
                            executor.execute(EventPumpLambda0(6, taskQueue))
                        }
                    }
                }
            }
            7 -> {
                (receiver as `FlutterLoader$1`).`this$0`.flutterJNI.prefetchDefaultFontManager()
            }
            else -> {
                (receiver as PlatformViewsController).finishFrame(false)
            }
        }
    }
}
