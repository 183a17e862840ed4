// SuspendLambda is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.nekohasekai.sagernet

import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlin.Unit

/**
 * Holds two cleanup bodies chosen by kind. 0 deletes the `custom_icon` directory, and any other
 * value prunes the update directory.
 */
internal class StartupCleanup(val net: SagerNet, continuation: Continuation<Any?>, val kind: Int)
    : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?>  {

    /**
     * Ignores the argument and copies only `net`, so every run works on the same context.
     */
    override fun create(o: Any?, continuation: Continuation<*>): Continuation<Unit> {
        return when (kind) {
            0 -> StartupCleanup(net, continuation as Continuation<Any?>, 0)
            else -> StartupCleanup(net, continuation as Continuation<Any?>, 1)
        }
    }

    /**
     * Runs a fresh copy once and always returns Unit.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val o2 = create(o as CoroutineScope, o1 as Continuation<*>) as StartupCleanup
        o2.invokeSuspend(Result.success(Unit))
        return Unit
    }
    override fun invokeSuspend(o: Result<Any?>): Any {
        o.getOrThrow()
        val unit = Unit
        val context = net
        when (kind) {
            0 -> {
                File(context.filesDir, "custom_icon").deleteRecursively()
                return unit
            }
            else -> {
                // Remove stale update files; resumable downloads are kept for up to a week.
                val updateDir = File(context.noBackupFilesDir, "update")
                val now = System.currentTimeMillis()
                // `listFiles` returns null when the directory is missing, and then nothing is
                // deleted.
                updateDir.listFiles()?.forEach { child ->
                    val resumable = child.name.endsWith(".part") ||
                        child.name.endsWith(".part.json")
                    // Non-resumable entries are always deleted. `.part` files are deleted only
                    // when older than 604,800,000 ms: one modified 8 days ago goes, one modified 2
                    // days ago stays.
                    if (!resumable || now - child.lastModified() > 7 * 24 * 60 * 60 * 1000L) {
                        child.deleteRecursively()
                    }
                }
                return unit
            }
        }
    }
}
