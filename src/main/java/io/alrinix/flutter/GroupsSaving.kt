/*
 * Builds the groups text on the IO dispatcher (the profiles JSON, each line redacted when asked),
 * then passes it to saveDocument under the given file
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
        AlrinixPlatformBridgeRedactLines(redacted, profilesJson).invoke(this)
    }
    return saveDocument(fileName, content)
}
