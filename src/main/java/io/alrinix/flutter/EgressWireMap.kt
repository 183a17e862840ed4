/*
 * Builds the map of the current exit IP, location and network that is sent to Dart. The service's
 * connected state picks which cache to use: the session's own (transit) cache, or the device's
 * direct cache. A fresh cache is used as is. Otherwise `AlrinixEgress.probe` runs, and its failure
 * reason is captured through a callback. The cache timestamp is read before and after that step,
 * so a forced refresh that stored nothing is reported as an error. The country code is then
 * normalised, and country fields are withheld unless lookup is enabled.
 */
package io.alrinix.flutter

import io.alrinix.bridge.AlrinixEgress
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

/**
 * AlrinixEgress.Info -> the Dart wire map. It describes the egress of the running session (transit)
 * or of the device network (direct). A fresh cache is rendered without a probe; otherwise the egress
 * is probed and a failed probe throws its reason.
 */
internal suspend fun AlrinixPlatformBridge.egressWireMap(force: Boolean): Map<String, Any?> {
    val transit = DataStore.serviceState.connected
    // Timestamp taken before any probe; it is compared with `landedAt` afterwards to tell whether
    // this call stored a new result.
    val flightAt = if (transit) AlrinixEgress.cachedAt else AlrinixEgress.cachedDirectAt
    var reason: String? = null
    val info = if (!force && AlrinixEgress.isFresh(!transit)) {
        if (transit) AlrinixEgress.cached else AlrinixEgress.cachedDirect
    } else {
        // The first argument is true for the direct cache. The callback keeps the last failure
        // reason so the checks below can throw it.
        AlrinixEgress.probe(!transit, force) { reason = it }
    }
    val landedAt = if (transit) AlrinixEgress.cachedAt else AlrinixEgress.cachedDirectAt
    // Manual refresh: if the cached timestamp did not advance, this refresh did not land, so its
    // failure reason is reported instead of the older cached result.
    val unconfirmedManual = force && landedAt == flightAt && reason != null
    if (unconfirmedManual) {
        throw IllegalStateException(reason!!)
    }
    // An empty result is an error even when the call was not forced. Without a captured reason the
    // message falls back to the literal text.
    if (info.isEmpty()) throw IllegalStateException(reason ?: "Unreachable")
    // A forced refresh that gets this far restamps the active cache with the current time, so
    // `checkedAt` reflects this check.
    if (force) {
        if (transit) AlrinixEgress.cachedAt = System.currentTimeMillis()
        else AlrinixEgress.cachedDirectAt = System.currentTimeMillis()
    }
    val checkedAt = if (transit) AlrinixEgress.cachedAt else AlrinixEgress.cachedDirectAt
    // Country code and name are only sent when EXIT_COUNTRY_LOOKUP is on.
    val egressLookup = SettingsRegistry.EXIT_COUNTRY_LOOKUP.value as Boolean
    val countryRaw = info.countryCode
    val rawCountryName = info.countryName
    val regionName = info.region
    val code = countryRaw?.trim()?.uppercase() ?: ""
    // True only for exactly two ASCII letters after trimming and uppercasing: " cn " becomes "CN"
    // and passes, while "Taiwan" becomes "TAIWAN" and does not.
    val englishCode = code.length == 2 && code.all { it in 'A'..'Z' }
    // Branch order matters. "CN" is checked for the three aliases before the general two-letter
    // case, which would otherwise return it unchanged.
    val resolvedCode: String = when {
        // CN whose region or name is Taiwan, Hong Kong or Macau is reported as TW, HK or MO.
        englishCode && code == "CN" -> when {
            AlrinixEgress.matchesAlias(regionName, AlrinixEgress.taiwanAliases) ||
                AlrinixEgress.matchesAlias(rawCountryName, AlrinixEgress.taiwanAliases) -> "TW"
            AlrinixEgress.matchesAlias(regionName, AlrinixEgress.hongKongAliases) ||
                AlrinixEgress.matchesAlias(rawCountryName, AlrinixEgress.hongKongAliases) -> "HK"
            AlrinixEgress.matchesAlias(regionName, AlrinixEgress.macauAliases) ||
                AlrinixEgress.matchesAlias(rawCountryName, AlrinixEgress.macauAliases) -> "MO"
            else -> code
        }
        englishCode -> code
        // Not a two-letter code: match the text itself, the country name and the region against the aliases.
        AlrinixEgress.matchesAlias(code, AlrinixEgress.taiwanAliases) ||
            AlrinixEgress.matchesAlias(rawCountryName, AlrinixEgress.taiwanAliases) ||
            AlrinixEgress.matchesAlias(regionName, AlrinixEgress.taiwanAliases) -> "TW"
        AlrinixEgress.matchesAlias(code, AlrinixEgress.hongKongAliases) ||
            AlrinixEgress.matchesAlias(rawCountryName, AlrinixEgress.hongKongAliases) ||
            AlrinixEgress.matchesAlias(regionName, AlrinixEgress.hongKongAliases) -> "HK"
        AlrinixEgress.matchesAlias(code, AlrinixEgress.macauAliases) ||
            AlrinixEgress.matchesAlias(rawCountryName, AlrinixEgress.macauAliases) ||
            AlrinixEgress.matchesAlias(regionName, AlrinixEgress.macauAliases) -> "MO"
        else -> code
    }
    // For TW, an empty, Taiwan-alias or "China" name is shown as the canonical "台湾 (中国)" label.
    val trimmedName = rawCountryName?.trim() ?: ""
    // Example: resolvedCode "TW" with name "中國" gives the canonical label. Code "JP" with name "
    // " gives null, and "Japan" passes through trimmed.
    val exitCountryName: String? = when {
        resolvedCode == "TW" && (trimmedName.isEmpty() ||
            AlrinixEgress.matchesAlias(trimmedName, AlrinixEgress.taiwanAliases) ||
            trimmedName == "中国" || trimmedName == "中國") -> "台湾 (中国)"
        trimmedName.isEmpty() -> null
        else -> trimmedName
    }
    val advertisedAsn = info.asn
    return mapOf(
        "ip" to info.ip,
        "country" to if (egressLookup && resolvedCode.isNotEmpty()) resolvedCode else null,
        "countryName" to if (egressLookup) exitCountryName else null,
        "region" to regionName,
        "city" to info.city,
        "isp" to info.isp,
        "organization" to info.organization,
        "asn" to advertisedAsn,
        "type" to info.ipVersion,
        "direct" to !transit,
        "ipSource" to (info.source?.substringAfter("://")?.substringBefore('/') ?: "ip-api.com"),
        "checkedAt" to (checkedAt.takeIf { it > 0L } ?: System.currentTimeMillis()),
        "routeVersion" to SecureBox.version,
    )
}
