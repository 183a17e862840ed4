/*
 * Runs AlrinixProfiles.applyNodeLink with this bridge, port and flag on the IO dispatcher,
 * returning its result.
 */
package io.alrinix.flutter

import io.alrinix.bridge.AlrinixProfiles
import io.alrinix.bridge.applyNodeLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AlrinixPlatformBridge.switchLanListener(enabled: Boolean, port: Int?): Any? =
    withContext(Dispatchers.IO) { AlrinixProfiles.applyNodeLink(this@switchLanListener, port, enabled) }
