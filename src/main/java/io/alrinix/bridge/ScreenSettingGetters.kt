/*
 * Each lambda reads one setting back for the settings screen, mostly from a SettingsRegistry
 * entry's value and otherwise from a DataStore property, in step with the setters beside it.
 * Values stored in encoded form, such as the Long rule-set flag or the signed API ports, are
 * turned back into the Boolean and port number the screen shows. For each API port, the enabled
 * getter and the port getter split one stored integer between them.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

@JvmField val warpTosAcceptedGetter = { SettingsRegistry.WARP_TOS_ACCEPTED.value }

@JvmField val coreBoxUnderlyingDnsGetter = { SettingsRegistry.CORE_BOX_UNDERLYING_DNS.value }

@JvmField val dnsDisableCacheGetter = { SettingsRegistry.DNS_DISABLE_CACHE.value }

@JvmField val dnsDisableExpireGetter = { SettingsRegistry.DNS_DISABLE_EXPIRE.value }

@JvmField val dnsCacheCapacityGetter = { SettingsRegistry.DNS_CACHE_CAPACITY.value }

@JvmField val logLevelGetter = { SettingsRegistry.LOG_LEVEL.value }

@JvmField val updateCheckAutoGetter = { DataStore.updateCheckAuto }

@JvmField val logBufSizeGetter = { DataStore.logBufSize }

@JvmField val skipCertGetter = { SettingsRegistry.SKIP_CERT.value }

@JvmField val enableNtpGetter = { SettingsRegistry.ENABLE_NTP.value }

@JvmField val ntpServerAddressGetter = { SettingsRegistry.NTP_SERVER_ADDRESS.value }

@JvmField val ntpServerPortGetter = { SettingsRegistry.NTP_SERVER_PORT.value }

@JvmField val ntpIntervalGetter = { SettingsRegistry.NTP_INTERVAL.value }

@JvmField val ntpOutboundGetter = { SettingsRegistry.NTP_OUTBOUND.value }

@JvmField val useMozillaCertsGetter = { SettingsRegistry.USE_MOZILLA_CERTS.value }

@JvmField val coreBoxApiSecretGetter = { DataStore.coreBoxApiSecret }

/**
 * A stored 0 counts as disabled, just as the port setters treat any non-positive value as off.
 */
@JvmField val clashApiEnabledGetter = { DataStore.coreBoxClashApi > 0 }

/**
 * Any non-zero Long reads as true, not only the 1 the setter writes.
 */
@JvmField val startWithoutRuleSetsGetter = { DataStore.startWithoutRuleSets != 0L }

/**
 * Drops the enabled sign and falls back to 9090 only for a stored 0: -8080 reads as 8080, and 0
 * reads as 9090.
 */
@JvmField val clashApiPortGetter = { Math.abs(DataStore.coreBoxClashApi).takeIf { it > 0 }.let { it ?: 9090} }

@JvmField val remoteDnsGetter = { SettingsRegistry.REMOTE_DNS.value }

@JvmField val clashListenAddrGetter = { SettingsRegistry.CORE_BOX_CLASH_LISTEN_ADDR.value }

@JvmField val clashApiSecretGetter = { SettingsRegistry.CORE_BOX_CLASH_API_SECRET.value }

/**
 * Only a strictly positive stored port counts as enabled.
 */
@JvmField val apiPortEnabledGetter = { DataStore.coreBoxApiPort > 0 }

/**
 * Same decoding as the clash port with 9091 as the default; together with apiPortEnabledGetter, a
 * stored -9091 shows as disabled on port 9091.
 */
@JvmField val apiPortGetter = { Math.abs(DataStore.coreBoxApiPort).takeIf { it > 0 }.let { it ?: 9091} }

@JvmField val testUrlGetter = { SettingsRegistry.TEST_URL.value }

@JvmField val urlTestTimeoutMsGetter = { DataStore.urlTestTimeoutMs }

@JvmField val testConcurrentGetter = { DataStore.testConcurrent }

@JvmField val directTestUrlGetter = { SettingsRegistry.DIRECT_TEST_URL.value }

@JvmField val exitCountryLookupGetter = { SettingsRegistry.EXIT_COUNTRY_LOOKUP.value }

@JvmField val showDirectSpeedGetter = { DataStore.showDirectSpeed }
