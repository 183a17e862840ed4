/*
 * Turns the library's installed-app list, filtered by the refresh, system and non-internet flags,
 * into an ArrayList holding one plain map of fields per app.
 */
package io.alrinix.flutter

import io.alrinix.bridge.AlrinixApps

internal suspend fun installedAppMaps(
    refresh: Boolean,
    system: Boolean,
    nonInternet: Boolean
): ArrayList<Map<String, Any?>> =
    AlrinixApps.list(refresh, system, nonInternet).map { app ->
        mapOf<String, Any?>(
            "package" to app.packageName,
            "name" to app.name,
            "internet" to app.internet,
            "system" to app.system,
            "updatedAt" to app.updatedAt
        )
    }.toCollection(ArrayList())
