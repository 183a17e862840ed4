/*
 * The typed settings facade and the live service handles. Plain settings are properties delegated
 * to their SettingsRegistry descriptors, so each read goes to the settings document through
 * configurationStore (the registry's process store) and each write lands there at once; nothing is
 * cached here, and a read inside SettingsStore.read sees that call's snapshot. Computed settings
 * share one stored row: the two API ports carry on/off in the sign of the port, the subscription
 * interval likewise, LAN access is the inbound's listen address, the per-app settings are the older
 * proxyApps/bypassMode/individual rows, and allowBypass is the negation of
 * disable_private_range_bypass. The service handles are plain volatile fields that the running
 * service sets and clears; Java reads them as static fields.
 */
package io.nekohasekai.sagernet.database

import io.alrinix.bridge.PerAppMode
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.SettingsRegistry as R
import io.nekohasekai.sagernet.database.preference.SettingsStore
import java.security.SecureRandom
import kotlin.math.abs
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object DataStore {

    val configurationStore: SettingsStore get() = R.store

    /** The running service, or null while none runs; the service sets it. */
    @Volatile
    @JvmField
    var baseService: BaseService.Interface? = null

    /** The running VPN service, or null outside VPN mode; the VPN service sets it. */
    @Volatile
    @JvmField
    var vpnService: VpnService? = null

    /** The state the service last reported; Idle while none runs. */
    @Volatile
    @JvmField
    var serviceState: BaseService.State = BaseService.State.Idle

    /** A list setting seen as a set: element order is kept, duplicates drop. */
    private fun R.Setting<List<String>>.asSet() = object : ReadWriteProperty<Any?, MutableSet<String>> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): MutableSet<String> = LinkedHashSet(value)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: MutableSet<String>) {
            this@asSet.value = value.toList()
        }
    }

    // Service, selection and notification.
    var serviceMode by R.SERVICE_MODE
    var selectedProxy by R.SELECTED_PROXY
    val currentProfile by R.CURRENT_PROFILE
    var runningProfiles by R.RUNNING_PROFILES
    var resumeAfterUpdate by R.RESUME_AFTER_UPDATE
    var rememberEnable by R.REMEMBER_ENABLE
    var hideFromRecentApps by R.HIDE_FROM_RECENT_APPS
    var meteredNetwork by R.METERED_NETWORK
    var networkChangeResetConnections by R.NETWORK_CHANGE_RESET_CONNECTIONS
    var wakeResetConnections by R.WAKE_RESET_CONNECTIONS
    var skipDeleteConfirmation by R.SKIP_DELETE_CONFIRMATION
    var updateCheckAuto by R.UPDATE_CHECK_AUTO
    var allowBetaUpdate by R.ALLOW_BETA_UPDATE
    var startWithoutRuleSets by R.START_WITHOUT_RULE_SETS
    var showDirectSpeed by R.SHOW_DIRECT_SPEED
    var showProxySpeed by R.SHOW_PROXY_SPEED
    var showTrafficTotal by R.SHOW_TRAFFIC_TOTAL
    var showGroupInNotification by R.SHOW_GROUP_IN_NOTIFICATION
    val notificationTitlePrefix by R.NOTIFICATION_TITLE_PREFIX
    var notificationTitleTemplate by R.NOTIFICATION_TITLE_TEMPLATE
    var notificationContentTemplate by R.NOTIFICATION_CONTENT_TEMPLATE
    var notificationActions by R.NOTIFICATION_ACTIONS.asSet()
    var batteryExempt by R.BATTERY_EXEMPT
    var nightTheme by R.NIGHT_THEME
    val appLanguage by R.APP_LANGUAGE
    val deviceName by R.DEVICE_NAME
    val appTLSVersion by R.APP_TLS_VERSION
    var logBufSize by R.LOG_BUF_SIZE
    var logLevel by R.LOG_LEVEL

    // Inbound.
    var inboundAddress by R.INBOUND_ADDRESS
    var inboundSocksPort by R.INBOUND_SOCKS_PORT
    var inboundAuth by R.INBOUND_AUTH
    var inboundUser by R.INBOUND_USER
    var inboundPass by R.INBOUND_PASS
    var disableMixedInbound by R.DISABLE_MIXED_INBOUND
    var randomInboundPort by R.RANDOM_INBOUND_PORT
    var customInbound by R.CUSTOM_INBOUND
    var coreDnsInPort by R.CORE_DNS_IN_PORT

    /** Any listen address other than loopback lets other devices connect; "::" listens on all. */
    var allowLan: Boolean
        get() = inboundAddress != "127.0.0.1"
        set(v) {
            inboundAddress = if (v) "::" else "127.0.0.1"
        }

    /**
     * In proxy mode the mixed inbound is the only way into the core, so the "disable mixed
     * inbound" switch takes effect only in VPN mode.
     */
    val mixedInboundDisabled: Boolean get() = disableMixedInbound && serviceMode == "vpn"

    // VPN.
    var appendHttpProxy by R.APPEND_HTTP_PROXY
    var httpProxyBypass by R.HTTP_PROXY_BYPASS.asSet()
    var vpnMtu by R.VPN_MTU
    var vpnIpv6 by R.VPN_IPV6
    var vpnTunIpv4Cidr by R.VPN_TUN_IPV4_CIDR
    var vpnTunIpv6Cidr by R.VPN_TUN_IPV6_CIDR
    var enableTunRouting by R.ENABLE_TUN_ROUTING
    var vpnPrivateRanges by R.VPN_PRIVATE_RANGES.asSet()
    var vpnAllowBypass by R.VPN_ALLOW_BYPASS

    var allowBypass: Boolean
        get() = !R.DISABLE_PRIVATE_RANGE_BYPASS.value
        set(v) {
            R.DISABLE_PRIVATE_RANGE_BYPASS.value = !v
        }

    // Per-app routing, kept in the older rows.
    var proxyApps by R.PROXY_APPS
    var bypass by R.BYPASS_MODE
    var individual by R.INDIVIDUAL

    var perAppEnabled: Boolean
        get() = proxyApps
        set(v) {
            proxyApps = v
        }

    var perAppMode: PerAppMode
        get() = if (bypass) PerAppMode.Bypass else PerAppMode.Proxy
        set(v) {
            bypass = v == PerAppMode.Bypass
        }

    /** The package names of [individual], one per line; blank lines drop. */
    var perAppList: MutableSet<String>
        get() = individual.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toCollection(LinkedHashSet())
        set(v) {
            individual = v.joinToString("\n")
        }

    // Routing and WARP.
    var outboundDomainStrategy by R.OUTBOUND_DOMAIN_STRATEGY
    var domainStrategy by R.DOMAIN_STRATEGY
    var rulesetMirror by R.RULESET_MIRROR
    var adblockEnable by R.ADBLOCK_ENABLE
    var enableWarp by R.ENABLE_WARP
    var warpMode by R.WARP_MODE
    var warpEndpoint by R.WARP_EP
    var warpPrivateKey by R.WARP_PRIVATE_KEY
    var warpPublicKey by R.WARP_PUBLIC_KEY
    var warpIfcAddrs by R.WARP_IFC_ADDRS.asSet()
    var warpReserved by R.WARP_RESERVED
    var warpMasqueEndpoint by R.WARP_MASQUE_EP
    var warpMasquePrivateKey by R.WARP_MASQUE_PRIVATE_KEY
    var warpMasquePeerPublicKey by R.WARP_MASQUE_PEER_PUBLIC_KEY
    var warpMasqueSni by R.WARP_MASQUE_SNI
    var warpMasqueHttpMode by R.WARP_MASQUE_HTTP_MODE
    var warpApiHosts by R.WARP_API_HOSTS.asSet()
    var warpTosAccepted by R.WARP_TOS_ACCEPTED

    // DNS.
    var remoteDns by R.REMOTE_DNS
    var remoteDnsDisableIpv6 by R.REMOTE_DNS_DISABLE_IPV6
    val remoteDnsDisableIPv6: Boolean get() = remoteDnsDisableIpv6
    var remoteDnsHistory by R.REMOTE_DNS_HISTORY
    var directDns by R.DIRECT_DNS
    var directDnsDisableIpv6 by R.DIRECT_DNS_DISABLE_IPV6
    var directDnsHistory by R.DIRECT_DNS_HISTORY
    var dnsFinalOut by R.DNS_FINAL_OUT
    var enableDnsRouting by R.ENABLE_DNS_ROUTING
    var fakeDns by R.FAKEDNS
    var fakeipDisableIpv6 by R.FAKEIP_DISABLE_IPV6
    var dnsFakeipScoped by R.DNS_FAKEIP_SCOPED
    var dnsUseHosts by R.DNS_USE_HOSTS
    var dnsPredefinedEnable by R.DNS_PREDEFINED_ENABLE
    var dnsPredefinedRules by R.DNS_PREDEFINED_RULES.asSet()
    var dnsPersistCache by R.DNS_PERSIST_CACHE
    var dnsReverseMapping by R.DNS_REVERSE_MAPPING
    var dnsQueryTimeout by R.DNS_QUERY_TIMEOUT
    var dnsOptimistic by R.DNS_OPTIMISTIC
    var dnsOptimisticTimeout by R.DNS_OPTIMISTIC_TIMEOUT
    var coreBoxUnderlyingDns by R.CORE_BOX_UNDERLYING_DNS
    var dnsDisableCache by R.DNS_DISABLE_CACHE
    var dnsDisableExpire by R.DNS_DISABLE_EXPIRE
    var dnsCacheCapacity by R.DNS_CACHE_CAPACITY

    // Core.
    var skipCert by R.SKIP_CERT
    var enableNtp by R.ENABLE_NTP
    var ntpServerAddress by R.NTP_SERVER_ADDRESS
    var ntpServerPort by R.NTP_SERVER_PORT
    var ntpInterval by R.NTP_INTERVAL
    var ntpOutbound by R.NTP_OUTBOUND
    var useMozillaCerts by R.USE_MOZILLA_CERTS

    // The core's APIs: a positive port is enabled, a negative one is the disabled port.
    var coreBoxApiPort by R.CORE_BOX_API_PORT
    var coreBoxClashApi by R.CORE_BOX_CLASH_API
    val coreBoxApiSecret by R.CORE_BOX_API_SECRET
    var boxApiSecret by R.CORE_BOX_API_SECRET
    var clashApiListenAddr by R.CORE_BOX_CLASH_LISTEN_ADDR
    var clashApiSecret by R.CORE_BOX_CLASH_API_SECRET

    /** The magnitude of a signed port, or [fallback] for a stored 0. */
    private fun portOf(signed: Int, fallback: Int) = abs(signed).takeIf { it > 0 } ?: fallback

    var clashApiEnabled: Boolean
        get() = coreBoxClashApi > 0
        set(v) {
            val port = portOf(coreBoxClashApi, 9090)
            coreBoxClashApi = if (v) port else -port
        }

    /** Setting the port keeps the stored on/off sign. */
    var clashApiPort: Int
        get() = portOf(coreBoxClashApi, 9090)
        set(port) {
            coreBoxClashApi = if (coreBoxClashApi <= 0) -port else port
        }

    var boxApiEnabled: Boolean
        get() = coreBoxApiPort > 0
        set(v) {
            val port = portOf(coreBoxApiPort, 9091)
            coreBoxApiPort = if (v) port else -port
        }

    var boxApiPort: Int
        get() = portOf(coreBoxApiPort, 9091)
        set(port) {
            coreBoxApiPort = if (coreBoxApiPort <= 0) -port else port
        }

    private val random = SecureRandom()

    /**
     * Gives the Clash API a random 32-hex-digit secret when it has none (blank counts as none), so
     * the controller is never open without one; an existing secret stays. Synchronized so two
     * callers in this process do not write two different secrets.
     */
    @Synchronized
    fun ensureClashApiSecret() {
        if (clashApiSecret.isNotBlank()) return
        val bytes = ByteArray(16).also(random::nextBytes)
        clashApiSecret = bytes.joinToString("") { "%02x".format(it) }
    }

    // Tests.
    var testUrl by R.TEST_URL
    var urlTestTimeoutMs by R.URL_TEST_TIMEOUT_MS
    var testConcurrent by R.TEST_CONCURRENT
    var directTestUrl by R.DIRECT_TEST_URL
    var exitCountryLookup by R.EXIT_COUNTRY_LOOKUP
    var exitLookupProvider by R.EXIT_LOOKUP_PROVIDER
    var speedTestMode by R.SPEED_TEST_MODE
    var speedTestTimeoutMs by R.SPEED_TEST_TIMEOUT_MS
    var simpleDlUrl by R.SIMPLE_DL_URL

    // Outbound defaults.
    var muxProtocol by R.MUX_PROTOCOL
    var muxMode by R.MUX_MODE
    var muxConcurrency by R.MUX_CONCURRENCY
    var muxMaxConnections by R.MUX_MAX_CONNECTIONS
    var muxMinStreams by R.MUX_MIN_STREAMS
    var muxPadding by R.MUX_PADDING
    var muxBrutal by R.MUX_BRUTAL
    var muxBrutalUpMbps by R.MUX_BRUTAL_UP_MBPS
    var muxBrutalDownMbps by R.MUX_BRUTAL_DOWN_MBPS
    var muxDefaultOn by R.MUX_DEFAULT_ON
    var fragmentDefaultOn by R.FRAGMENT_DEFAULT_ON
    var fragmentImplementation by R.FRAGMENT_IMPLEMENTATION
    var fragmentSize by R.FRAGMENT_SIZE
    var fragmentSleep by R.FRAGMENT_SLEEP
    var tlsTricksDefaultOn by R.TLS_TRICKS_DEFAULT_ON
    var utlsFingerprint by R.UTLS_FINGERPRINT
    var h2IdleTimeout by R.H2_IDLE_TIMEOUT
    var h2KeepAlivePeriod by R.H2_KEEP_ALIVE_PERIOD
    var h2StreamReceiveWindow by R.H2_STREAM_RECEIVE_WINDOW
    var h2ConnectionReceiveWindow by R.H2_CONNECTION_RECEIVE_WINDOW
    var h2MaxConcurrentStreams by R.H2_MAX_CONCURRENT_STREAMS
    var quicInitialPacketSize by R.QUIC_INITIAL_PACKET_SIZE
    var quicDisablePathMtuDiscovery by R.QUIC_DISABLE_PATH_MTU_DISCOVERY

    // Subscriptions and app network requests.
    var userAgent by R.USER_AGENT2
    var subCustomHwidParams by R.SUB_CUSTOM_HWID_PARAMS
    var netUseProxy by R.NET_USE_PROXY
    var netInsecure by R.NET_INSECURE
    var subClear by R.SUB_CLEAR
    var subShowChangePopup by R.SUB_SHOW_CHANGE_POPUP
    var subSendHwid by R.SUB_SEND_HWID
    var subTlsVersion by R.SUB_TLS_VERSION
    var subHttpVersion by R.SUB_HTTP_VERSION
    var subRespectServerInterval by R.SUB_RESPECT_SERVER_INTERVAL
    var allowStoppingActiveProfile by R.ALLOW_STOPPING_ACTIVE_PROFILE

    /** Minutes between automatic subscription updates; positive = enabled. */
    val subAutoUpdate by R.SUB_AUTO_UPDATE

    /** Turning on keeps the stored interval, raised to the 30-minute floor. */
    var subAutoUpdateEnabled: Boolean
        get() = subAutoUpdate > 0
        set(v) {
            val minutes = abs(subAutoUpdate).coerceAtLeast(30)
            R.SUB_AUTO_UPDATE.value = if (v) minutes else -minutes
        }

    /** Clamped to 30 minutes..one year; the stored on/off sign stays. */
    var subAutoUpdateMinutes: Int
        get() = abs(subAutoUpdate).coerceAtLeast(30)
        set(v) {
            val minutes = v.coerceIn(30, 24 * 60 * 365)
            R.SUB_AUTO_UPDATE.value = if (subAutoUpdate <= 0) -minutes else minutes
        }

    /** The stored current group id, 0 when none was chosen; GroupRepo.currentId resolves one. */
    fun currentGroupId(): Long = R.CURRENT_GROUP.read(configurationStore)
}
