/*
 * Each lambda takes an untyped value from the settings screen, casts it to the setting's type and
 * stores it, either through a SettingsRegistry entry's value or a DataStore property, and a null
 * or mismatched value throws at the cast before anything is written. The two API ports keep on/off
 * state and port number in one signed integer: a positive value is the enabled port and a negative
 * one the disabled port. The toggle setters flip only the sign, and the port setters keep whatever
 * sign is stored, so setting 8080 while -9091 is stored writes -8080.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

/**
 * Setters for the settings screen: each lambda writes one value to DataStore / SettingsRegistry.
 */
@Suppress("UNCHECKED_CAST")
@JvmField val warpApiHostsSetter = { v: Any? -> run { SettingsRegistry.WARP_API_HOSTS.value = v as List<String>; Unit } }

/**
 * The cast is checked only at run time: a Boolean passed where a String is expected throws
 * ClassCastException and leaves the stored value unchanged.
 */
@JvmField val coreBoxUnderlyingDnsSetter = { v: Any? -> run { SettingsRegistry.CORE_BOX_UNDERLYING_DNS.value = v as String; Unit } }

@JvmField val warpTosAcceptedSetter = { v: Any? -> run { SettingsRegistry.WARP_TOS_ACCEPTED.value = v as Boolean; Unit } }

@JvmField val dnsDisableCacheSetter = { v: Any? -> run { SettingsRegistry.DNS_DISABLE_CACHE.value = v as Boolean; Unit } }

@JvmField val ntpOutboundSetter = { v: Any? -> run { SettingsRegistry.NTP_OUTBOUND.value = v as String; Unit } }

@JvmField val dnsDisableExpireSetter = { v: Any? -> run { SettingsRegistry.DNS_DISABLE_EXPIRE.value = v as Boolean; Unit } }

@JvmField val useMozillaCertsSetter = { v: Any? -> run { SettingsRegistry.USE_MOZILLA_CERTS.value = v as Boolean; Unit } }

/**
 * The cast is to Int, not Number, so a Long or Double coming from the screen throws rather than
 * being converted.
 */
@JvmField val dnsCacheCapacitySetter = { v: Any? -> run { SettingsRegistry.DNS_CACHE_CAPACITY.value = v as Int; Unit } }

/**
 * Unlike the registry setters, this one does not assign the entry's value; it writes encode(v)
 * straight into DataStore.configurationStore under the entry's key.
 */
@JvmField
val coreBoxApiSecretSetter = run { { v: Any? -> run { DataStore.configurationStore.putString(SettingsRegistry.CORE_BOX_API_SECRET.key, SettingsRegistry.CORE_BOX_API_SECRET.encode(v as String)); Unit } } }

@JvmField val logLevelSetter = { v: Any? -> run { SettingsRegistry.LOG_LEVEL.value = v as String; Unit } }

@JvmField val updateCheckAutoSetter = { v: Any? -> run { DataStore.updateCheckAuto = v as Boolean; Unit } }

@JvmField val logBufSizeSetter = { v: Any? -> run { DataStore.logBufSize = v as Int; Unit } }

/**
 * Stored as a Long flag: only the Boolean true writes 1, and anything else, including null or the
 * string "true", writes 0, so this setter never throws.
 */
@JvmField val startWithoutRuleSetsSetter = { v: Any? -> run { DataStore.startWithoutRuleSets = if (v == true) 1L else 0L; Unit } }

// The sign of the stored port marks whether the API is enabled (positive) or disabled (negative).
@JvmField
val clashApiEnabledSetter = run { { v: Any? -> run { val port = Math.abs(DataStore.coreBoxClashApi).takeIf { it > 0 }.let { it ?: 9090 }; DataStore.coreBoxClashApi = if (v == true) port else -port; DataStore.ensureClashApiSecret(); Unit } } }

@JvmField val skipCertSetter = { v: Any? -> run { SettingsRegistry.SKIP_CERT.value = v as Boolean; Unit } }

@JvmField val enableNtpSetter = { v: Any? -> run { SettingsRegistry.ENABLE_NTP.value = v as Boolean; Unit } }

@JvmField val ntpServerAddressSetter = { v: Any? -> run { SettingsRegistry.NTP_SERVER_ADDRESS.value = v as String; Unit } }

@JvmField val ntpServerPortSetter = { v: Any? -> run { SettingsRegistry.NTP_SERVER_PORT.value = v as Int; Unit } }

@JvmField val ntpIntervalSetter = { v: Any? -> run { SettingsRegistry.NTP_INTERVAL.value = v as String; Unit } }

/**
 * Flips only the sign of the stored port: enabling a stored -9091 gives 9091, disabling 8080 gives
 * -8080, and a stored 0 becomes 9091 before the sign is applied. The clash toggle above works the
 * same way with 9090 and also calls ensureClashApiSecret after the write.
 */
@JvmField
val apiPortEnabledSetter = run { { v: Any? -> run { val port = Math.abs(DataStore.coreBoxApiPort).takeIf { it > 0 }.let { it ?: 9091 }; DataStore.coreBoxApiPort = if (v == true) port else -port; Unit } } }

// Keeps the enabled/disabled sign of the stored port.
@JvmField
val apiPortSetter = run { { v: Any? -> run { val port = v as Int; DataStore.coreBoxApiPort = if (DataStore.coreBoxApiPort <= 0) -port else port; Unit } } }

// Keeps the enabled/disabled sign of the stored port.
@JvmField
val clashApiPortSetter = run { { v: Any? -> run { val port = v as Int; DataStore.coreBoxClashApi = if (DataStore.coreBoxClashApi <= 0) -port else port; Unit } } }

@JvmField val clashListenAddrSetter = { v: Any? -> run { SettingsRegistry.CORE_BOX_CLASH_LISTEN_ADDR.value = v as String; Unit } }

/**
 * The secret is written first and ensureClashApiSecret runs afterwards, the same call the clash
 * enable toggle makes.
 */
@JvmField
val clashApiSecretSetter = run { { v: Any? -> run { SettingsRegistry.CORE_BOX_CLASH_API_SECRET.value = v as String; DataStore.ensureClashApiSecret(); Unit } } }

@JvmField val remoteDnsSetter = { v: Any? -> run { SettingsRegistry.REMOTE_DNS.value = v as String; Unit } }

@JvmField val testUrlSetter = { v: Any? -> run { SettingsRegistry.TEST_URL.value = v as String; Unit } }

/**
 * Int cast as with the other numeric setters, so the screen must hand over an Int, not a Long.
 */
@JvmField val urlTestTimeoutMsSetter = { v: Any? -> run { SettingsRegistry.URL_TEST_TIMEOUT_MS.value = v as Int; Unit } }

@JvmField val testConcurrentSetter = { v: Any? -> run { SettingsRegistry.TEST_CONCURRENT.value = v as Int; Unit } }

@JvmField val directTestUrlSetter = { v: Any? -> run { SettingsRegistry.DIRECT_TEST_URL.value = v as String; Unit } }

/**
 * Boolean cast; null throws here, unlike the rule-set flag, which treats null as false.
 */
@JvmField val exitCountryLookupSetter = { v: Any? -> run { SettingsRegistry.EXIT_COUNTRY_LOOKUP.value = v as Boolean; Unit } }
