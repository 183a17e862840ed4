/*
 * Groups setting keys into fixed lookup sets and supplies builders that turn a key, an apply mode,
 * a reader and a typed setter into an Entry. Each builder's write accepts an untyped value,
 * coerces it to the setter's type and forwards it. The list and int builders silently drop input
 * that cannot be converted. Readers pass through unchanged.
 */
package io.alrinix.bridge

import kotlin.math.abs

internal val UI_ONLY_KEYS = setOf(
    "fontFamily",
    "fontFollowTheme",
    "fontPath",
    "fontSize",
    "theme",
    "appTheme",
    "useSystemTheme",
    "nightTheme",
    "pureBlack",
    "amoledTheme",
    "color",
    "colorStyle",
    "systemColor",
    "fontScale",
    "logFontSize",
    "floatingNavigation",
    "liquidGlass",
    "tabAnimation",
    "appLanguage",
    "proxySort",
    "groupLayoutMode",
    "compactProfileRows",
    "compactGroupCards",
    "restoreStrategy",
)

internal val VPN_LIVE_KEYS = setOf(
    "perAppEnabled",
    "perAppMode",
    "perAppList",
    "vpnMtu",
    "vpnIpv6",
    "vpnTunIpv4Cidr",
    "vpnTunIpv6Cidr",
    "enableTunRouting",
    "vpnPrivateRanges",
    "vpnAllowBypass",
    "allowBypass",
    "appendHttpProxy",
    "httpProxyBypass",
    "meteredNetwork",
)

internal val NOTIFICATION_LIVE_KEYS = setOf(
    "notificationActions",
    "showGroupInNotification",
)

/**
 * Apply defaults to Apply.None. Only the Boolean true writes true, so "true", 1 or null all write
 * false.
 */
internal fun boolEntry(
    key: String,
    read: () -> Any,
    write: (Boolean) -> Unit,
) = Entry(
    key = key,
    apply = Apply.None,
    read = read,
    write = { write(it == true) },
)

internal fun boolEntry(
    key: String,
    apply: Apply,
    read: () -> Any,
    write: (Boolean) -> Unit,
) = Entry(
    key = key,
    apply = apply,
    read = read,
    write = { write(it == true) },
)

/**
 * Builds exactly what the second boolEntry overload builds.
 */
internal fun flagEntry(
    key: String,
    apply: Apply,
    read: () -> Any,
    write: (Boolean) -> Unit,
) = Entry(
    key = key,
    apply = apply,
    read = read,
    write = { write(it == true) },
)

// Sign of the value as the first component, its magnitude as the second
internal fun getHoursPair(hours: Int) = (hours > 0) to abs(hours)

/**
 * Input "  a\n\n b " becomes ["a", "b"]. Non-String list elements are dropped, and any other input
 * type skips the write entirely.
 */
internal fun listEntry(
    key: String,
    apply: Apply,
    read: () -> Any,
    write: (List<String>) -> Unit,
) = Entry(
    key = key,
    apply = apply,
    read = read,
    write = {
        val lines = when (it) {
            is List<*> -> it.filterIsInstance<String>()
            is String -> it.lines()
            else -> null
        }
        if (lines != null) write(lines.map { line -> line.trim() }.filter { line -> line.isNotEmpty() })
    },
)

internal fun textEntry(
    key: String,
    apply: Apply,
    read: () -> Any,
    write: (Any?) -> Unit,
) = Entry(
    key = key,
    apply = apply,
    read = read,
    write = {
        write(
            when (it) {
                // Null clears the value to an empty string rather than skipping the write.
                null -> ""
                is String -> it
                else -> it.toString()
            },
        )
    },
)

/**
 * Long and Double truncate through toInt, so 3.9 writes 3. A String such as "1.5" parses to null,
 * and nothing is written.
 */
internal fun intEntry(
    key: String,
    apply: Apply,
    read: () -> Any,
    write: (Int) -> Unit,
) = Entry(
    key = key,
    apply = apply,
    read = read,
    write = {
        val next = when (it) {
            is Int -> it
            is Long -> it.toInt()
            is Double -> it.toInt()
            is String -> it.toIntOrNull()
            else -> null
        }
        if (next != null) write(next)
    },
)
