/*
 * Replaces a document file in one step: the payload is written to a temporary file beside the
 * target, flushed to the disk, then renamed over the target. A reader therefore sees either the
 * old document or the whole new one, never a half-written file, even when the process dies in the
 * middle of a write. Any failure deletes the temporary file, leaves the target as it was, and
 * propagates to the caller.
 */
package io.alrinix.bridge

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

object DocumentAtomicWrite {

    /**
     * Seeds [path] with [text] (a bundled asset's content) unless the file already holds exactly
     * that text, so an unchanged asset costs one read and no write. A null [text], an asset that
     * could not be read, leaves the file as it is.
     */
    @JvmStatic
    fun seedIfChanged(path: File, text: String?) {
        if (text == null) return
        if (path.isFile && path.readText(Charsets.UTF_8) == text) return
        writePayload(path, text)
    }

    /** Writes [text] as UTF-8. */
    @JvmStatic
    fun writePayload(path: File, text: String) =
        writePayload(path) { it.write(text.toByteArray(Charsets.UTF_8)) }

    /**
     * Lets [payload] fill the new content of [path]; the parent directory is created when missing.
     * The temporary file has a unique name, so two concurrent writers of one path do not share a
     * temporary file; the last rename wins.
     */
    @JvmStatic
    fun writePayload(path: File, payload: (OutputStream) -> Unit) {
        val parent = path.absoluteFile.parentFile
        parent.mkdirs()
        val temp = File.createTempFile(".${path.name}.", ".tmp", parent)
        try {
            FileOutputStream(temp).use { out ->
                payload(out)
                out.flush()
                // Without the sync a crash after the rename could leave a renamed but empty file.
                out.fd.sync()
            }
            if (!temp.renameTo(path)) throw IOException("cannot replace $path")
        } catch (e: Throwable) {
            temp.delete()
            throw e
        }
    }
}
