/*
 * Coroutine-side helpers for the service and activity. They set the quick-settings tile from the
 * service state and write state lines to the core log. They also read an imported document into a
 * string with a 16 MiB cap, and run an action whose failure is reported before a value is
 * returned.
 */
package io.alrinix.bridge

import android.net.Uri
import android.service.quicksettings.Tile
import com.throneflclash.R
import io.alrinix.flutter.AlrinixActivity
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.TileService
import moe.matsuri.nb4a.utils.CoreLog
import java.io.ByteArrayOutputStream

internal class ServiceSteps {
    suspend fun updateTile(service: TileService, state: BaseService.State, label: String?) {
        val tile = service.qsTile ?: return
        tile.label = null
        tile.icon = service.tileIcon
        val connected = state == BaseService.State.Connected
        // Connected shows active, Stopping alone shows unavailable, and every other state shows
        // inactive.
        tile.state = when {
            connected -> Tile.STATE_ACTIVE
            state != BaseService.State.Stopping -> Tile.STATE_INACTIVE
            else -> Tile.STATE_UNAVAILABLE
        }
        if (connected) {
            tile.label = label
        }
        // The label was cleared above, so a disconnected tile, or a connected one with a null
        // label, falls back to the app name.
        tile.label = tile.label ?: service.getString(R.string.app_name)
        tile.updateTile()
    }

    suspend fun logState(state: BaseService.State, msg: String?) {
        try {
            val suffix = if (msg.isNullOrEmpty()) "" else " ($msg)"
            // Any logging failure is swallowed, so a state change is never interrupted by the log.
            CoreLog.write("[service] state -> $state$suffix")
        } catch (_: Throwable) {
        }
    }

    // Reads the whole document as UTF-8; only an oversized file is reported, other failures give "".
    suspend fun readImport(activity: AlrinixActivity, uri: Uri): String {
        val text = runCatching {
            activity.contentResolver.openInputStream(uri)?.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // The check runs before writing, so the total may reach exactly 16777216 bytes
                    // but not pass it: 16777000 held plus a 65536-byte read throws.
                    if (out.size() + read > 16777216L) {
                        throw AlrinixImports.TooLarge("The file is too large to import")
                    }
                    out.write(buffer, 0, read)
                }
                String(out.toByteArray(), Charsets.UTF_8)
            }
        }
        val error = text.exceptionOrNull()
        if (error is AlrinixImports.TooLarge) {
            throw error
        }
        return text.getOrNull() ?: ""
    }

    suspend fun <T> runCatchingThen(
        onRun: () -> Unit,
        onError: (Throwable) -> Unit,
        obtain: () -> T,
    ): T {
        // A failure in onRun goes to onError instead of propagating, and obtain runs either way;
        // anything thrown by onError or obtain reaches the caller.
        try {
            onRun()
        } catch (e: Throwable) {
            onError(e)
        }
        return obtain()
    }
}
