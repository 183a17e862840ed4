/*
 * Holds an exclusive file lock on a document directory while a task runs, so the app's processes
 * (the UI and the background service both write settings.json) never interleave their
 * read-modify-write cycles. Within one process SettingsJsonStore.lock already serialises the
 * writers; this lock adds the other processes. The lock lives on a `documents.lock` file inside the
 * directory. A thread that already holds the lock for a directory runs nested tasks directly,
 * since a second FileChannel.lock in the same process throws instead of waiting. When the lock
 * cannot be taken (the directory cannot be created, or the file system refuses locks) the failure
 * goes to the logger and the task still runs, guarded by the in-process lock alone.
 */
package io.nekohasekai.sagernet.database

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

object DocumentFileLock {

    private const val LOCK_FILE = "documents.lock"

    /** Directories whose lock the current thread holds, by canonical path. */
    private val held = ThreadLocal.withInitial { HashSet<String>() }

    /**
     * Runs [block] while holding the lock on [directory] and returns its result. An exception from
     * [block] propagates after the lock is released.
     */
    @JvmStatic
    fun <T> withLock(directory: File, logger: (String, Throwable?) -> Unit, block: () -> T): T {
        val path = directory.absoluteFile.normalize().path
        val mine = held.get()
        if (path in mine) return block()
        val channel = try {
            directory.mkdirs()
            RandomAccessFile(File(directory, LOCK_FILE), "rw").channel
        } catch (e: IOException) {
            logger("settings: cannot open the lock file in $path, writing under the process lock only", e)
            return block()
        }
        channel.use {
            val lock = try {
                it.lock()
            } catch (e: IOException) {
                logger("settings: cannot lock $path, writing under the process lock only", e)
                null
            }
            mine.add(path)
            try {
                return block()
            } finally {
                mine.remove(path)
                // Closing the channel releases the lock too; releasing first keeps the order plain.
                runCatching { lock?.release() }
            }
        }
    }
}
