/*
 * Turns user-supplied backups into preview maps for the UI. openJson unpacks a JSON envelope whose
 * "thr" field holds a base64 Throne backup. It reads that backup into a temporary database file to
 * get the metadata and profile names, and deletes the file on every path. openFile copies a file
 * or content URI into a container file, then either stages it as a backup or decodes it as profile
 * text. Both functions run on the IO dispatcher.
 */
package io.alrinix.bridge

import android.net.Uri
import android.util.Base64
import io.nekohasekai.sagernet.database.backup.ThrBackup
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Backup for the Throne/SagerNet profile store. A Throne backup (thrbackup) travels
 * together with the alrinix UI settings.
 */
internal object AlrinixBackup {

    data class GroupRow(val id: Long, val name: String, val url: String, val order: Long)

    data class StagedRows(val groups: ArrayList<GroupRow>, val gids: ArrayList<Long>)

    /**
     * Reads a JSON envelope holding a base64 Throne backup under "thr" and the UI settings
     * under "ui". Returns null when the text is not such an envelope.
     */
    suspend fun openJson(text: String): Map<String, Any?>? = withContext(Dispatchers.IO) {
        val parsed = runCatching {
            JSONObject(text)
        }.getOrNull() ?: return@withContext null
        /**
         * A missing or blank "thr" means the text is not an envelope, so the result is null rather
         * than an error.
         */
        val thr = parsed.optString("thr").takeUnless { it.isBlank() }
            ?: return@withContext null
        val wire = runCatching {
            Base64.decode(thr, Base64.DEFAULT)
        }.getOrNull() ?: return@withContext null
        /**
         * Any failure while converting "ui" gives an empty map instead of failing the whole open.
         */
        val ui: Map<String, Any?> =
            (runCatching { SecureBox.jsonToWire(parsed.optJSONObject("ui") ?: JSONObject()) }
                .getOrNull() as? Map<*, *>)
                ?.entries
                ?.associate { it.key.toString() to it.value }
                ?: emptyMap()
        val plain = File.createTempFile("alrinix-backup-preview-", ".db")
        try {
            val inspected = runCatching {
                ThrBackup.read(plain, ByteArrayInputStream(wire))
            }
            inspected.exceptionOrNull()
                ?.let { Logs.w(it) }

            // Unlike the earlier steps, an unreadable backup throws here; its cause was logged
            // just above.
            val inspectedPreview = inspected.getOrNull() ?: error("This backup cannot be read")
            // An empty "ui" map falls back to the UI settings stored in the backup metadata.
            val exportUi = ui.takeIf { it.isNotEmpty() } ?: SecureBox.uiFromMeta(inspectedPreview.meta)
            // The "thr" bytes are re-encoded with NO_WRAP, so the returned string is a single line
            // even when the input base64 was wrapped.
            mapOf(
                "format" to inspectedPreview.formatVersion,
                "createdAt" to inspectedPreview.meta.string("created_at"),
                "profiles" to SecureBox.profileNames(plain),
                "thr" to Base64.encodeToString(wire, Base64.NO_WRAP),
                "ui" to exportUi,
            )
        } finally {
            runCatching { plain.delete() }
        }
    }

    /**
     * Opens a file picked by the user: a Throne backup is staged as a container,
     * anything else is decoded as profile text.
     */
    suspend fun openFile(text: String): Map<String, Any?> = withContext(Dispatchers.IO) {
        val uri = Uri.parse(text)
        val scheme = uri.scheme

        // Schemes are compared in lower case, so "FILE" and "file" match alike; a URI without a
        // scheme is rejected.
        if (scheme == null || scheme.lowercase(Locale.ROOT) !in AlrinixImports.OPENABLE_SCHEMES) {
            throw IllegalArgumentException("This file cannot be opened from \"${scheme.orEmpty()}\"")
        }
        val raw = SecureBox.newContainerFile()
        // The staged container outlives this call, so it must not be deleted.
        var staged = false
        try {
            val input =
                app.contentResolver.openInputStream(uri) ?: error("The file could not be read")

            val copied = input.use { AlrinixImports.copyCapped(raw, it) }

            // The magic-byte check runs before the size limit below, so a container with the magic
            // bytes is staged whatever its size.
            if (SecureBox.hasMagic(raw)) {
                val backup = SecureBox.stageFileBlocking(raw)
                    ?: error("This is not a Throne backup")
                // Setting staged before returning stops the finally block from deleting the
                // container the caller now owns.
                staged = true
                return@withContext Collections.singletonMap("backup", backup)
            }
            // 16 MiB
            if (copied.toInt() > 16_777_216L) throw AlrinixImports.TooLarge("The file is too large to import")
            // A file without the magic bytes is read whole as UTF-8 and passed to the profile
            // decoder; raw is then deleted.
            AlrinixProfiles.decode(raw.readText(Charsets.UTF_8))
        } finally {
            if (!staged) {
                runCatching { raw.delete() }
            }
        }
    }
}
