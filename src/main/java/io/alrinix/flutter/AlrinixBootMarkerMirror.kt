/*
 * Holds two callbacks bound to a AlrinixActivity. The first keeps a file under the app's files
 * directory in step with a value it receives. The second ignores its Boolean and always clears the
 * activity's Wi-Fi wait flag.
 */
package io.alrinix.flutter

import io.alrinix.bridge.DocumentAtomicWrite
import io.nekohasekai.sagernet.ktx.Logs

/**
 * Mirrors the boot marker into `documents/boot_guard.json`: a String value is written atomically,
 * any other value removes the file. A failure is logged.
 */
class AlrinixBootMarkerMirror(
  private val activity: AlrinixActivity,
) : (Any?) -> Unit {
  override fun invoke(value: Any?) {
      val bootMarker = java.io.File(activity.filesDir, "documents").let {
          java.io.File(it, "boot_guard.json")
      }
      if (value !is String) {
          val mirrored = runCatching {
              // A file that is already absent counts as mirrored, as does a successful delete. A
              // false delete or a thrown exception logs the warning.
              !bootMarker.exists() || bootMarker.delete()
          }.getOrDefault(false)
          if (!mirrored) {
              Logs.w("preferences: could not mirror the boot marker")
          }
          return
      }
      val mirrored = runCatching {
          // The UTF-8 bytes of the string form the whole payload. Any exception from the write
          // turns the result into false and logs the warning.
          DocumentAtomicWrite.writePayload(bootMarker) { stream ->
              stream.write(value.toByteArray(Charsets.UTF_8))
          }
          true
      }.getOrDefault(false)
      if (!mirrored) {
          Logs.w("preferences: could not mirror the boot marker")
      }
  }
}

/** Clears the activity's Wi-Fi wait flag once the awaited result arrives. */
class AlrinixActivityWifiWaitingReset(
  private val activity: AlrinixActivity,
) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    activity.wifiWaiting = false
  }
}
