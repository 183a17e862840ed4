/*
 * Reader of a Throne backup, the container the UI builds through backup.container: an SQLite
 * database whose table meta(key, value) holds "format" (a whole number), "created_at" and "ui"
 * (the UI settings as JSON text), and whose table profiles holds the profile rows (see SecureBox,
 * which stages such files). read copies the backup into a file of the caller's, where SecureBox can
 * list its profiles, and returns the meta rows; anything that is not such a database fails.
 */
package io.nekohasekai.sagernet.database.backup

import android.database.sqlite.SQLiteDatabase
import io.nekohasekai.sagernet.document.json.JsonObject
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

object ThrBackup {

    /** What a backup says of itself: its format version and every meta row, values as text. */
    class Preview(val formatVersion: Long, val meta: JsonObject)

    /** The 16 bytes every SQLite database file starts with. */
    private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    /**
     * Writes [input] to [plain] (replacing it) and reads its meta table. Throws
     * IllegalArgumentException when the bytes are no SQLite database, or the database has no
     * meta table or no whole-number format.
     */
    fun read(plain: File, input: InputStream): Preview {
        plain.outputStream().use { input.copyTo(it) }
        val head = ByteArray(SQLITE_HEADER.size)
        require(plain.length() >= head.size) { "This is not a Throne backup" }
        RandomAccessFile(plain, "r").use { it.readFully(head) }
        require(head.contentEquals(SQLITE_HEADER)) { "This is not a Throne backup" }
        val meta = JsonObject()
        SQLiteDatabase.openDatabase(
            plain.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        ).use { db ->
            val hasMeta = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("meta"),
            ).use { it.moveToFirst() }
            require(hasMeta) { "This backup has no meta table" }
            db.rawQuery("SELECT key, value FROM meta", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0) ?: continue
                    meta.set(cursor.getString(1).orEmpty(), key)
                }
            }
        }
        val format = meta.string("format").trim().toLongOrNull()
            ?: throw IllegalArgumentException("This backup has no format version")
        return Preview(format, meta)
    }
}
