/*
 * The registry of typed setting descriptors: one Setting per key of the `settings` rows, with the
 * key string, the value type, how a value is written as text and the default that answers while
 * the key is absent. The process-wide SettingsStore lives here too; its defaults come from the
 * descriptors' encoded defaults, so a plain `getString(key)` on it and a typed read of a
 * descriptor agree on what an absent key means. A descriptor reads and writes through that store,
 * so every value is read from the document each time (nothing is cached in the descriptor) and a
 * write by another process is seen on the next read. Descriptors double as property delegates,
 * which is how DataStore declares its plain settings.
 *
 * Keys: settings that the core config and the subscription code read are stored under snake_case
 * keys (`vpn_mtu`, `current_group`); the Android-only ones that the settings screen owns keep
 * their camelCase names (`hideFromRecentApps`, `profileId`), as the backup's key lists and the
 * settings reset expect. Text forms: Booleans "true"/"false" (a stored "1" also reads as true, as
 * SettingsStore.getBoolean has it), numbers in decimal, lists one element per line, and the
 * notification actions as a JSON array because their reader parses JSON. A stored value that does
 * not parse reads as the default.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.database.preference.SettingsStore
import org.json.JSONArray
import kotlin.reflect.KProperty

object SettingsRegistry {

    /**
     * One stored setting. [value] (and its Java-style twins [getValue]/[setValue]) go through the
     * process store; [read] takes the store to read from, so a caller holding a store reads from
     * it. [encode] is the text a value is stored as, for callers that write a group of rows
     * themselves.
     */
    class Setting<T> internal constructor(
        val key: String,
        val default: T,
        private val toText: (T) -> String,
        private val fromText: (String) -> T?,
    ) {
        val encodedDefault: String get() = toText(default)

        fun encode(v: T): String = toText(v)

        /** The stored value, or [default] when the key is absent or its text does not parse. */
        fun read(store: SettingsStore): T = store.raw(key)?.let(fromText) ?: default

        // JVM names differ from getValue()/setValue() below, which callers also call.
        @get:JvmName("value")
        @set:JvmName("value")
        var value: T
            get() = read(store)
            set(v) = store.putString(key, toText(v))

        fun getValue(): T = value

        fun setValue(v: T) {
            value = v
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        operator fun setValue(thisRef: Any?, property: KProperty<*>, v: T) {
            value = v
        }
    }

    private val all = ArrayList<Setting<*>>()

    private fun <T> add(setting: Setting<T>) = setting.also { all += it }

    private fun bool(key: String, default: Boolean) =
        add(Setting(key, default, { if (it) "true" else "false" }, { it == "true" || it == "1" }))

    private fun int(key: String, default: Int) = add(Setting(key, default, { it.toString() }, { it.trim().toIntOrNull() }))

    private fun long(key: String, default: Long) = add(Setting(key, default, { it.toString() }, { it.trim().toLongOrNull() }))

    private fun text(key: String, default: String) = add(Setting(key, default, { it }, { it }))

    /** "" reads back as an empty list, not as [""]. */
    private fun lines(key: String, default: List<String> = emptyList()) = add(
        Setting(key, default, { it.joinToString("\n") }, { if (it.isEmpty()) emptyList() else it.split("\n") }),
    )

    /** JSON array text; text that is not an array of strings reads as the default. */
    private fun jsonList(key: String, default: List<String>) = add(
        Setting(key, default, { JSONArray(it).toString() }, { text ->
            runCatching { JSONArray(text).let { a -> List(a.length()) { a.getString(it) } } }.getOrNull()
        }),
    )

    /**
     * The store every descriptor reads and writes, and DataStore.configurationStore. An absent
     * key answers the descriptor's encoded default; a key no descriptor names answers null.
     */
    internal val store = SettingsStore { key -> byKey[key]?.encodedDefault }

    // Inbound. The address is a listen address: "127.0.0.1" keeps the inbound to this device.
    val INBOUND_ADDRESS = text("inbound_address", "127.0.0.1")

    /** Chosen: the usual local mixed-proxy port. */
    val INBOUND_SOCKS_PORT = int("inbound_socks_port", 2080)
    val INBOUND_AUTH = bool("inbound_auth", false)
    val INBOUND_USER = text("inbound_user", "")
    val INBOUND_PASS = text("inbound_pass", "")
    val DISABLE_MIXED_INBOUND = bool("disable_mixed_inbound", false)
    val RANDOM_INBOUND_PORT = bool("random_inbound_port", false)
    val CUSTOM_INBOUND = text("custom_inbound", "")

    /** Chosen: a free high port for the core's local DNS inbound. */
    val CORE_DNS_IN_PORT = int("core_dns_in_port", 6450)
    val REMEMBER_ENABLE = bool("remember_enable", false)

    // TUN. Chosen: the plain Ethernet MTU and small private tunnel networks.
    val VPN_MTU = int("vpn_mtu", 1500)
    val VPN_IPV6 = bool("vpn_ipv6", false)
    val VPN_TUN_IPV4_CIDR = text("vpn_tun_ipv4_cidr", "172.19.0.1/30")
    val VPN_TUN_IPV6_CIDR = text("vpn_tun_ipv6_cidr", "fdfe:dcba:9876::1/126")
    val ENABLE_TUN_ROUTING = bool("enable_tun_routing", false)
    val VPN_PRIVATE_RANGES = lines("vpn_private_ranges")

    /** Stored inverted: DataStore.allowBypass is its negation, so private ranges bypass by default. */
    val DISABLE_PRIVATE_RANGE_BYPASS = bool("disable_private_range_bypass", false)

    // Routing. Chosen: empty strategies leave the choice to the core.
    val OUTBOUND_DOMAIN_STRATEGY = text("outbound_domain_strategy", "")
    val DOMAIN_STRATEGY = text("domain_strategy", "")
    val RULESET_MIRROR = int("ruleset_mirror", 0)
    val ADBLOCK_ENABLE = bool("adblock_enable", false)

    // WARP: nothing is configured until the user registers.
    val ENABLE_WARP = bool("enable_warp", false)
    val WARP_MODE = text("warp_mode", "")
    val WARP_EP = text("warp_ep", "")
    val WARP_PRIVATE_KEY = text("warp_private_key", "")
    val WARP_PUBLIC_KEY = text("warp_public_key", "")
    val WARP_IFC_ADDRS = lines("warp_ifc_addrs")

    /** The three reserved bytes of the WireGuard header, as numbers, one per line. */
    val WARP_RESERVED = add(
        Setting("warp_reserved", emptyList<Int>(), { it.joinToString("\n") }, { text ->
            val parts = text.split("\n").filter { it.isNotBlank() }
            parts.mapNotNull { it.trim().toIntOrNull() }.takeIf { it.size == parts.size }
        }),
    )
    val WARP_MASQUE_EP = text("warp_masque_ep", "")
    val WARP_MASQUE_PRIVATE_KEY = text("warp_masque_private_key", "")
    val WARP_MASQUE_PEER_PUBLIC_KEY = text("warp_masque_peer_public_key", "")
    val WARP_MASQUE_SNI = text("warp_masque_sni", "")
    val WARP_MASQUE_HTTP_MODE = int("warp_masque_http_mode", 0)
    val WARP_API_HOSTS = lines("warp_api_hosts")
    val WARP_TOS_ACCEPTED = bool("warp_tos_accepted", false)

    // DNS. The servers default to the first entries of DnsServerHistory's presets.
    val REMOTE_DNS = text("remote_dns", DnsServerHistory.REMOTE_PRESETS.first())
    val REMOTE_DNS_DISABLE_IPV6 = bool("remote_dns_disable_ipv6", false)
    val REMOTE_DNS_HISTORY = lines("remote_dns_history")
    val DIRECT_DNS = text("direct_dns", DnsServerHistory.DIRECT_PRESETS.first())
    val DIRECT_DNS_DISABLE_IPV6 = bool("direct_dns_disable_ipv6", false)
    val DIRECT_DNS_HISTORY = lines("direct_dns_history")

    /** Chosen: DNS queries nothing else matches go through the proxy. */
    val DNS_FINAL_OUT = text("dns_final_out", "proxy")
    val ENABLE_DNS_ROUTING = bool("enable_dns_routing", false)
    val FAKEDNS = bool("fakedns", false)
    val FAKEIP_DISABLE_IPV6 = bool("fakeip_disable_ipv6", false)
    val DNS_FAKEIP_SCOPED = bool("dns_fakeip_scoped", false)
    val DNS_USE_HOSTS = bool("dns_use_hosts", false)
    val DNS_PREDEFINED_ENABLE = bool("dns_predefined_enable", false)
    val DNS_PREDEFINED_RULES = lines("dns_predefined_rules")
    val DNS_PERSIST_CACHE = bool("dns_persist_cache", false)
    val DNS_REVERSE_MAPPING = bool("dns_reverse_mapping", false)

    /** Chosen for the durations here and below: empty text leaves the core's own default. */
    val DNS_QUERY_TIMEOUT = text("dns_query_timeout", "")
    val DNS_OPTIMISTIC = bool("dns_optimistic", false)
    val DNS_OPTIMISTIC_TIMEOUT = text("dns_optimistic_timeout", "")

    /** Empty means the system resolver. */
    val CORE_BOX_UNDERLYING_DNS = text("core_box_underlying_dns", "")
    val DNS_DISABLE_CACHE = bool("dns_disable_cache", false)
    val DNS_DISABLE_EXPIRE = bool("dns_disable_expire", false)

    /** Chosen: the core's usual cache size. */
    val DNS_CACHE_CAPACITY = int("dns_cache_capacity", 1024)

    // Core.
    val LOG_LEVEL = text("log_level", "warn")
    val SKIP_CERT = bool("skip_cert", false)
    val ENABLE_NTP = bool("enable_ntp", false)

    /** Chosen: a public NTP pool on the standard port, synced every half hour, sent directly. */
    val NTP_SERVER_ADDRESS = text("ntp_server_address", "pool.ntp.org")
    val NTP_SERVER_PORT = int("ntp_server_port", 123)
    val NTP_INTERVAL = text("ntp_interval", "30m")
    val NTP_OUTBOUND = text("ntp_outbound", "direct")
    val USE_MOZILLA_CERTS = bool("use_mozilla_certs", false)

    /**
     * The two API ports carry on/off in the sign: positive is the enabled port, negative the
     * disabled one. Both start disabled on the ports their setters fall back to.
     */
    val CORE_BOX_CLASH_API = int("core_box_clash_api", -9090)
    val CORE_BOX_API_PORT = int("core_box_api_port", -9091)

    /** Empty until DataStore.ensureClashApiSecret generates one. */
    val CORE_BOX_CLASH_API_SECRET = text("core_box_clash_api_secret", "")
    val CORE_BOX_CLASH_LISTEN_ADDR = text("core_box_clash_listen_addr", "127.0.0.1")
    val CORE_BOX_API_SECRET = text("core_box_api_secret", "")

    // Tests. The test URL's default is the one AlrinixCommands falls back to for an empty URL.
    val TEST_URL = text("test_url", "https://cp.cloudflare.com/")

    /** Chosen: the same probe URL without the proxy. */
    val DIRECT_TEST_URL = text("direct_test_url", "https://cp.cloudflare.com/")

    /** Chosen: a few seconds per probe and a handful in parallel. */
    val URL_TEST_TIMEOUT_MS = int("url_test_timeout_ms", 3000)
    val TEST_CONCURRENT = int("test_concurrent", 5)
    val EXIT_COUNTRY_LOOKUP = bool("exit_country_lookup", true)

    /** Empty leaves the provider choice to the egress lookup. */
    val EXIT_LOOKUP_PROVIDER = text("exit_lookup_provider", "")
    val SPEED_TEST_MODE = int("speed_test_mode", 0)
    val SPEED_TEST_TIMEOUT_MS = int("speed_test_timeout_ms", 10000)

    /** Chosen: a 10 MB download from a public speed-test endpoint. */
    val SIMPLE_DL_URL = text("simple_dl_url", "https://speed.cloudflare.com/__down?bytes=10000000")

    // Outbound defaults applied to new profiles. Chosen: everything off, empty text leaves the
    // core's defaults, h2mux with the core's usual stream counts.
    val MUX_PROTOCOL = text("mux_protocol", "h2mux")
    val MUX_MODE = text("mux_mode", "")
    val MUX_CONCURRENCY = int("mux_concurrency", 8)
    val MUX_MAX_CONNECTIONS = int("mux_max_connections", 4)
    val MUX_MIN_STREAMS = int("mux_min_streams", 4)
    val MUX_PADDING = bool("mux_padding", false)
    val MUX_BRUTAL = bool("mux_brutal", false)
    val MUX_BRUTAL_UP_MBPS = int("mux_brutal_up_mbps", 0)
    val MUX_BRUTAL_DOWN_MBPS = int("mux_brutal_down_mbps", 0)
    val MUX_DEFAULT_ON = bool("mux_default_on", false)
    val FRAGMENT_DEFAULT_ON = bool("fragment_default_on", false)
    val FRAGMENT_IMPLEMENTATION = text("fragment_implementation", "")
    val FRAGMENT_SIZE = text("fragment_size", "")
    val FRAGMENT_SLEEP = text("fragment_sleep", "")
    val TLS_TRICKS_DEFAULT_ON = bool("tls_tricks_default_on", false)
    val UTLS_FINGERPRINT = text("utls_fingerprint", "")
    val H2_IDLE_TIMEOUT = text("h2_idle_timeout", "")
    val H2_KEEP_ALIVE_PERIOD = text("h2_keep_alive_period", "")
    val H2_STREAM_RECEIVE_WINDOW = text("h2_stream_receive_window", "")
    val H2_CONNECTION_RECEIVE_WINDOW = text("h2_connection_receive_window", "")
    val H2_MAX_CONCURRENT_STREAMS = int("h2_max_concurrent_streams", 0)
    val QUIC_INITIAL_PACKET_SIZE = int("quic_initial_packet_size", 0)
    val QUIC_DISABLE_PATH_MTU_DISCOVERY = bool("quic_disable_path_mtu_discovery", false)

    // Subscriptions and app network requests. An empty user agent is replaced by the app's own.
    val USER_AGENT2 = text("user_agent2", "")
    val SUB_CUSTOM_HWID_PARAMS = text("sub_custom_hwid_params", "")
    val NET_USE_PROXY = bool("net_use_proxy", false)
    val NET_INSECURE = bool("net_insecure", false)
    val SUB_CLEAR = bool("sub_clear", false)
    val SUB_SHOW_CHANGE_POPUP = bool("sub_show_change_popup", false)
    val SUB_SEND_HWID = bool("sub_send_hwid", false)

    /** Ordinals of SubTlsVersion / SubHttpVersion; 0 is automatic. */
    val SUB_TLS_VERSION = int("sub_tls_version", 0)
    val SUB_HTTP_VERSION = int("sub_http_version", 0)

    /** Chosen: honour the interval a subscription server announces. */
    val SUB_RESPECT_SERVER_INTERVAL = bool("sub_respect_server_interval", true)
    val ALLOW_STOPPING_ACTIVE_PROFILE = bool("allow_stopping_active_profile", false)

    /**
     * Minutes between automatic subscription updates, sign = enabled. Chosen: off, every six
     * hours once turned on.
     */
    val SUB_AUTO_UPDATE = int("sub_auto_update", -360)
    val ALLOW_BETA_UPDATE = bool("allow_beta_update", false)
    val SKIP_DELETE_CONFIRMATION = bool("skip_delete_confirmation", false)

    /** The group the profile list shows; 0 until GroupRepo resolves one. */
    val CURRENT_GROUP = long("current_group", 0L)

    // Android-only settings, under their camelCase names.
    /** "vpn" or "proxy"; "vpn" is what the settings writers fall back to. */
    val SERVICE_MODE = text("serviceMode", "vpn")
    val SELECTED_PROXY = long("profileId", 0L)
    val CURRENT_PROFILE = long("profileCurrent", 0L)
    val RUNNING_PROFILES = lines("runningProfiles")
    val RESUME_AFTER_UPDATE = long("resumeAfterUpdate", 0L)
    val HIDE_FROM_RECENT_APPS = bool("hideFromRecentApps", false)
    val METERED_NETWORK = bool("meteredNetwork", false)
    val NETWORK_CHANGE_RESET_CONNECTIONS = bool("networkChangeResetConnections", true)
    val WAKE_RESET_CONNECTIONS = bool("wakeResetConnections", false)
    /** Chosen default: off, so the app reaches the release feed only once the user asks it to. */
    val UPDATE_CHECK_AUTO = bool("updateCheckAuto", false)

    /** A Long flag, 0 = off, as the settings screen's rule-set writer stores it. */
    val START_WITHOUT_RULE_SETS = long("startWithoutRuleSets", 0L)
    val SHOW_DIRECT_SPEED = bool("showDirectSpeed", true)
    val SHOW_PROXY_SPEED = bool("showProxySpeed", true)
    val SHOW_TRAFFIC_TOTAL = bool("showTrafficTotal", false)
    val SHOW_GROUP_IN_NOTIFICATION = bool("showGroupInNotification", false)
    val NOTIFICATION_TITLE_PREFIX = text("notificationTitlePrefix", "")
    val NOTIFICATION_TITLE_TEMPLATE = text("notificationTitleTemplate", "")
    val NOTIFICATION_CONTENT_TEMPLATE = text("notificationContentTemplate", "")

    /** The default is ServiceNotification.DEFAULT_ACTIONS. */
    val NOTIFICATION_ACTIONS = jsonList("notificationActions", listOf("stop", "next", "switch"))
    val APPEND_HTTP_PROXY = bool("appendHttpProxy", false)
    val HTTP_PROXY_BYPASS = lines("httpProxyBypass")
    val VPN_ALLOW_BYPASS = bool("vpnAllowBypass", false)

    /** Chosen: log lines kept by the log view. */
    val LOG_BUF_SIZE = int("logBufSize", 1000)
    val PROXY_APPS = bool("proxyApps", false)

    /** Per-app mode: true bypasses the listed apps, false proxies only them. */
    val BYPASS_MODE = bool("bypassMode", false)

    /** Package names of the per-app list, one per line. */
    val INDIVIDUAL = text("individual", "")
    val BATTERY_EXEMPT = bool("batteryExempt", false)
    val NIGHT_THEME = int("nightTheme", 0)
    val APP_LANGUAGE = text("appLanguage", "")
    val DEVICE_NAME = text("deviceName", "")
    val APP_TLS_VERSION = text("appTLSVersion", "")

    val entries: List<Setting<*>> = all

    val byKey: Map<String, Setting<*>> by lazy { entries.associateBy { it.key } }
}
