/*
 * Removes lock files that have gone stale. The lock is first renamed aside under a random suffix,
 * and then the renamed copy's age is checked again before it is deleted.
 */
package io.alrinix.bridge

import java.io.File
import java.util.UUID

/**
 * Helpers for clearing out lock files that have not been touched for a while.
 */
object SelectionDocumentLock {
    /**
     * A lock counts as stale only when it is more than 10000 ms old. Exactly 10000 ms still counts
     * as fresh.
     */
    private const val STALE_LOCK_AGE_MS = 10_000L

    @JvmField
    val sleep: (Long) -> Unit = Thread::sleep

    /** Moves a lock file to a new name so it can be reaped; returns whether the move succeeded. */
    @JvmField
    val takeForReap: (File, File) -> Boolean = { from, to -> from.renameTo(to) }

    /**
     * Reaps [file] if its last modification is older than the stale age. If the taken file turns out
     * to have been touched again in the meantime, the lock file is recreated before the taken copy is deleted.
     */
    @JvmStatic
    fun reapIfStale(file: File) {
        val lastModified = file.lastModified()
        // lastModified gives 0 for a missing file, so such a file is never reaped. A lock modified
        // 12000 ms ago is reaped, while one modified 8000 ms ago is kept.
        if (lastModified > 0L && System.currentTimeMillis() - lastModified > STALE_LOCK_AGE_MS) {
            val parentFile = file.parentFile
            if (parentFile != null) {
                // The random suffix gives each caller its own target name, and only a caller whose
                // rename succeeds goes on.
                val taken = File(parentFile, file.name + ".stale-" + UUID.randomUUID())
                if (takeForReap(file, taken)) {
                    val takenModified = taken.lastModified()
                    // A fresh copy means the lock was touched again before the rename. An empty
                    // lock file is recreated before the copy is deleted, and errors from either
                    // step are ignored.
                    if (takenModified > 0L && System.currentTimeMillis() - takenModified <= STALE_LOCK_AGE_MS) {
                        try {
                            file.createNewFile()
                        } catch (ignored: Throwable) {
                        }
                        try {
                            taken.delete()
                        } catch (ignored: Throwable) {
                        }
                    } else {
                        try {
                            taken.delete()
                        } catch (ignored: Throwable) {
                        }
                    }
                }
            }
        }
    }
}
