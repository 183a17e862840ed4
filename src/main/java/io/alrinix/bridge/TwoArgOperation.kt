/*
 * Collects unrelated two-argument operations behind one Function2 and picks the body by classId.
 * The operations are: passing a message and optional Throwable to Logs.w, writing
 * core log lines filtered by level (the core's appendCoreLog host callback), handing a core log
 * line to the platform, ordering versions in reverse and renaming files. Each branch casts the
 * untyped arguments, so a mismatched pair fails with ClassCastException; an id without a branch
 * throws.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.bg.CoreRuntime
import io.nekohasekai.sagernet.update.Semver
import java.io.File
import kotlin.jvm.functions.Function2
import moe.matsuri.nb4a.utils.CoreLog
import io.nekohasekai.sagernet.ktx.Logs

class TwoArgOperation(val classId: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Branches 0, 1 and 5 behave the same.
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
        9 -> p1 as Boolean
        else -> throw IllegalArgumentException("no operation with id $classId")
    }
}
