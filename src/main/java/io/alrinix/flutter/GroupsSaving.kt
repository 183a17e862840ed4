/*
 * Builds the groups text on the IO dispatcher, then passes it to saveDocument under the given file
 * name and returns that call's result.
 */
package io.alrinix.flutter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlrinixPlatformBridge.saveGroups(
    fileName: String,
    redacted: Boolean,
    profilesJson: String
): Any? {
    val content = withContext(Dispatchers.IO) {
        visibleGroupsText(redacted, profilesJson)
    }
    return saveDocument(fileName, content)
}
