/*
 * Runs one of two jobs chosen by id. Id 0 parses content as a JSON call and checks its arguments
 * as a configuration object, throwing IllegalStateException at the first problem and returning
 * null when all checks pass. Any other id treats content as the path of a downloaded update. It
 * requires the file to be non-empty and inside the no-backup update directory, checks again for an
 * installable offer and verifies the file against it. It then starts installation while holding a
 * lock on UpdateManager and returns a map with started and version.
 */
package io.alrinix.flutter

import androidx.core.app.NotificationManagerCompat
import com.throneflclash.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.verify
import io.nekohasekai.sagernet.ui.json.engine.JsonTree
import io.nekohasekai.sagernet.update.UpdateChecker
import io.nekohasekai.sagernet.update.UpdateInstaller
import io.nekohasekai.sagernet.update.UpdateManager
import io.nekohasekai.sagernet.update.UpdateManager.State
import io.nekohasekai.sagernet.update.UpdateScheduler
import java.io.File
import java.io.IOException

class AlrinixPlatformBridgeCheckConfig(
    private val content: String?,
    private val bridge: AlrinixPlatformBridge,
    private val id: Int
) {
  operator fun invoke(): Any? {
    when (this.id) {
      0 -> {
        val call = JsonTree.Parser(content.orEmpty())
        val arguments = call.parse()
        if (arguments == null) {
          // The error message is the parser's when that is not blank, otherwise a generic
          // invalid-JSON message.
          error((call.error.takeIf(CharSequence::isNotBlank) ?: "Not valid JSON").toString())
        }
        // JsonValue types: 2 boolean, 3 number, 4 string, 5 array, 6 object.
        if (arguments.type != 6) error("The configuration must be a JSON object")
        // Unknown keys are checked before member types, so an unknown key is reported ahead of any
        // type error.
        arguments.keys.forEach { key ->
          if (key !in bridge.CONFIG_KEYS) {
            error(
                "\"$key\" is not part of the configuration; DNS, routing rules and log settings are app settings"
                    .toString())
          }
        }
        // A member is checked only when present, because takeUnless yields non-null only on a type
        // mismatch; for example "name": 5 fails, while leaving out name passes.
        if (arguments.member("name")?.run { takeUnless { type == 4 } } != null) error("\"name\" must be a string".toString())
                if (arguments.member("url")?.run { takeUnless { type == 4 } } != null) error("\"url\" must be a string".toString())
                if (arguments.member("autoUpdate")?.run { takeUnless { type == 2 } } != null) error(
            "\"autoUpdate\" must be true or false".toString())
            if (arguments.member("updateIntervalMinutes")?.run { takeUnless { type == 3 } } != null) error(
                "\"updateIntervalMinutes\" must be a number".toString())
                if (arguments.member("nodes")?.run { takeUnless { type == 5 } } != null) error("\"nodes\" must be an array".toString())
                return null
      }
      else -> {
        val updates = File(app.noBackupFilesDir, "update")
        if (content == null) throw AlrinixPlatformBridge.InvalidArgument("Missing path")
        val file = File(content)
        if (file.path.isEmpty()) throw IOException("no update file was given")
        val inside = runCatching {
          // The trailing separator keeps a sibling such as update2/x from matching the prefix.
          // Canonical paths resolve dot segments and links, and any failure counts as outside.
          file.canonicalFile.path.startsWith("${updates.canonicalFile.path}${File.separator}")
        }.getOrDefault(false)
        if (!inside) throw SecurityException("the update file is outside the update directory")
        if (!file.isFile || file.length() == 0L) throw IOException("the downloaded update file is missing or empty")
        val result = UpdateChecker.check(app, false)
        if (result is UpdateChecker.Result.Available) {
          val offer = result.offer.takeIf { it.installable }
          if (offer == null) error(app.getString(R.string.update_reason_no_manifest).toString())
          verify(app, file, offer)
          synchronized(UpdateManager) {
            // The busy check and the switch to Installing share one synchronized block, so two
            // callers cannot both start an install.
            if (UpdateManager._state.value.busy || UpdateManager._state.value is State.Installing) error("another update is already in progress".toString())
            UpdateManager._state.value = State.Installing(offer)
            UpdateManager.installingOffer = offer
            // When the service is running, the selected proxy is copied to resumeAfterUpdate.
            if (UpdateManager.isServiceRunning) DataStore.resumeAfterUpdate = DataStore.selectedProxy
            // Dismiss the pending update notification.
            NotificationManagerCompat.from(app).cancel(UpdateScheduler.NOTIFICATION_ID)
            // If the install fails, the installing offer is cleared and the failure is recorded
            // before the error is rethrown.
            try { UpdateInstaller.install(app, file) } catch (error: Exception) {
              UpdateManager.installingOffer = null
              UpdateManager.fail(offer, error.readableMessage)
              throw error
            }
          }
          return mapOf("started" to true, "version" to offer.versionName)
        }
        if (result is UpdateChecker.Result.UpToDate) error(app.getString(R.string.update_up_to_date).toString())
        if (result is UpdateChecker.Result.Failed) error(result.message.toString())
        // Any other result type ends in a generic error.
        error("unreachable")
      }
      }
  }
}
