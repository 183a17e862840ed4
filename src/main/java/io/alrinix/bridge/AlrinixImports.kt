/*
 * Size guard for what the user imports: files picked or shared into the app, and backup
 * containers. OPENABLE_SCHEMES names the URI schemes files.open reads from; copyCapped copies a
 * stream into a file and stops with TooLarge past 64 MiB, the largest backup container the bridge
 * handles, so a huge or endless stream cannot fill the cache. Callers that accept less (profile
 * text: 16 MiB) check the copied length themselves and throw TooLarge with their own message.
 */
package io.alrinix.bridge

import java.io.File
import java.io.IOException
import java.io.InputStream

object AlrinixImports {

    /** Schemes a picked or shared file may come from, compared in lower case. */
    val OPENABLE_SCHEMES = setOf("content", "file")

    /** The most bytes copyCapped writes: 64 MiB. */
    const val MAX_BYTES = 64L * 1024 * 1024

    /** An import over its size limit; the message is shown to the user as is. */
    class TooLarge(message: String) : IOException(message)

    /**
     * Copies [input] into [target], replacing its content, and returns the number of bytes
     * written. Throws TooLarge as soon as more than [MAX_BYTES] arrive; the partial file is left
     * for the caller to delete.
     */
    fun copyCapped(target: File, input: InputStream): Long {
        var total = 0L
        target.outputStream().use { out ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > MAX_BYTES) throw TooLarge("The file is too large to import")
                out.write(buffer, 0, read)
            }
        }
        return total
    }
}
