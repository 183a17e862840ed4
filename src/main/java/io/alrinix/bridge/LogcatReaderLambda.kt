/*
 * Collects unrelated two-argument operations behind one Function2 and picks the body by classId.
 * The operations are: passing a message and optional Throwable to Logs.w, writing
 * core log lines filtered by level, merging coroutine contexts, ordering versions in reverse,
 * renaming files and joining strings. Each branch casts the untyped arguments, so a mismatched
 * pair fails with ClassCastException. The file-level suppression gives access to internal
 * coroutine types such as CombinedContext.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.alrinix.bridge

import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.update.Semver
import java.io.File
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.internal.ThreadState
import moe.matsuri.nb4a.utils.CoreLog
import io.nekohasekai.sagernet.ktx.Logs

class LogcatReaderLambda(val classId: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Branches 0, 1 and 5 behave the same; ids without a branch return p1 as a nullable
     * ThreadState.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (classId) {
        1 -> {
            val message = p1 as String
            val error = p2 as Throwable?
            if (error != null) Logs.w(message, error) else Logs.w(message)
            Unit
        }
        5 -> {
            val message = p1 as String
            val error = p2 as Throwable?
            if (error != null) Logs.w(message, error) else Logs.w(message)
            Unit
        }
        3 -> {
            AlrinixCorePlatform.onCoreLog(p1 as Long, p2 as String)
            ""
        }
        9 -> p1 as Boolean
        // Counts thread context elements; a count of zero yields the element itself
        12 -> if (p2 !is ThreadContextElement<*>) p1
        else (p1 as? Int ?: 1).let { if (it == 0) p2 else it + 1 }
        // Returns p1 when it is non-null; otherwise returns p2 only if p2 is a thread context
        // element, and null if not.
        13 -> (p1 as ThreadContextElement<*>?) ?: (p2 as? ThreadContextElement<*>)
        // Adds an element while keeping the continuation interceptor last
        8 -> {
            val element = p2 as CoroutineContext.Element
            val removed = (p1 as CoroutineContext).minusKey(element.key)
            if (removed === EmptyCoroutineContext) element else {
                val interceptor = removed[ContinuationInterceptor]
                if (interceptor == null) CombinedContext(removed, element) else {
                    val left = removed.minusKey(ContinuationInterceptor)
                    if (left === EmptyCoroutineContext) CombinedContext(element, interceptor) else
                        CombinedContext(CombinedContext(left, element), interceptor)
                }
            }
        }
        11 -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
        10 -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
        // The arguments are swapped, so sorting with this puts higher versions first.
        6 -> compareValues((p2 as Pair<*, *>).second as Semver.Version, (p1 as Pair<*, *>).second as Semver.Version)
        2 -> run {
            val level = p1 as Int
            val line = p2 as String
            // With logLevel 3, levels 0 to 3 are written and 4 or above are dropped; level 4 has
            // no name of its own and prints as Info.
            if (level <= CoreRuntime.logLevel) {
                val name = when (level) {
                    0 -> "Panic"
                    1 -> "Fatal"
                    2 -> "Error"
                    3 -> "Warning"
                    5 -> "Debug"
                    6 -> "Trace"
                    else -> "Info"
                }
                CoreLog.write("[$name] $line")
            }
        }
        0 -> {
            val message = p1 as String
            val error = p2 as Throwable?
            if (error != null) Logs.w(message, error) else Logs.w(message)
            Unit
        }
        4 -> (p1 as File).renameTo(p2 as File)
        7 -> {
            val acc = p1 as String
            val element = p2 as CoroutineContext.Element
            // Folding A and then B from an empty string gives "A, B", with no leading separator.
            if (acc.isEmpty()) element.toString() else acc + ", " + element
        }
        else -> p1 as ThreadState?
    }
}
