/*
 * Extension functions on AlrinixPlatformBridge that open an Android share chooser from the bridge's
 * activity or pass profile test and duty requests to the bridge library unchanged.
 */
package io.alrinix.flutter

import android.content.Intent
import io.alrinix.bridge.AlrinixCommands
import io.alrinix.bridge.AlrinixProfileDuty
import timber.log.Timber

internal suspend fun AlrinixPlatformBridge.shareText(text: String): Boolean {
    if (text.isBlank()) return false
    // Blank text and any exception thrown while starting the chooser both give false; exceptions
    // are logged, not rethrown.
    return runCatching {
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                null
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    }.onFailure { error ->
        Timber.w(error)
    }.getOrDefault(false)
}

internal suspend fun AlrinixPlatformBridge.testNodeAwait(id: String, profileIds: ArrayList<Long>) =
    AlrinixCommands.testNodeAwait(id, profileIds)

internal suspend fun AlrinixPlatformBridge.profileDuty(id: String, args: Map<String, Any?>) =
    AlrinixProfileDuty(id, args)
