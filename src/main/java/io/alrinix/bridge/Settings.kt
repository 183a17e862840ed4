/*
 * Looks up settings by string key and resets them, tagging each setting with the Apply effect a
 * change to it needs. Every setting is one Entry in the entries table: a key, an Apply tag, a
 * getter lambda reading a DataStore property and a setter lambda that casts an untyped value to
 * that property's type. index turns the table into a by-key map the first time it is read. reset
 * finds an entry through index and reads its current value. It then removes every store row that
 * could hold the value: the snake_case name, the raw key and any legacy row from
 * RESET_ROW_ALIASES. For Clash API keys it re-ensures the secret, and it returns the entry's Apply
 * tag only if the value read afterwards differs from the one read before.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.SettingsStore

/**
 * As a Kotlin object there is one instance per process; the JVM initialises entries and the alias
 * tables when the object is first accessed, so the first reset call does not need any setup step
 * before it.
 */
object Settings {
    /**
     * Each Entry's key is used twice: as the lookup key in index and, in reset, as the source of
     * the store row names to delete (snake_case form plus raw form). Renaming a key therefore
     * changes which rows a reset removes. The setter lambdas cast an Any with `as`, so a value of
     * the wrong type throws ClassCastException. The MutableSet<String> casts check only the set
     * type, because generic element types are erased at runtime. perAppMode is the one entry whose
     * getter and setter convert: it exposes perAppMode.id as a String and turns a String back
     * through PerAppMode.fromId. The Apply values used are None, Reload, TunnelRestart and
     * AppRestart.
     */
    internal val entries: List<Entry> = listOf(
        Entry("serviceMode",                    Apply.Reload,         { DataStore.serviceMode },                       { DataStore.serviceMode = it as String }),
        Entry("rememberEnable",                 Apply.None,           { DataStore.rememberEnable },                    { DataStore.rememberEnable = it as Boolean }),
        Entry("hideFromRecentApps",             Apply.None,           { DataStore.hideFromRecentApps },                { DataStore.hideFromRecentApps = it as Boolean }),
        Entry("meteredNetwork",                 Apply.TunnelRestart,  { DataStore.meteredNetwork },                    { DataStore.meteredNetwork = it as Boolean }),
        Entry("networkChangeResetConnections",  Apply.None,           { DataStore.networkChangeResetConnections },      { DataStore.networkChangeResetConnections = it as Boolean }),
        Entry("wakeResetConnections",           Apply.None,           { DataStore.wakeResetConnections },             { DataStore.wakeResetConnections = it as Boolean }),
        Entry("skipDeleteConfirmation",         Apply.None,           { DataStore.skipDeleteConfirmation },           { DataStore.skipDeleteConfirmation = it as Boolean }),
        Entry("updateCheckAuto",                Apply.None,           { DataStore.updateCheckAuto },                  { DataStore.updateCheckAuto = it as Boolean }),
        Entry("startWithoutRuleSets",           Apply.None,           { DataStore.startWithoutRuleSets != 0L },       { DataStore.startWithoutRuleSets = if (it as Boolean) 1L else 0L }),
        Entry("showDirectSpeed",                Apply.None,           { DataStore.showDirectSpeed },                  { DataStore.showDirectSpeed = it as Boolean }),
        Entry("showGroupInNotification",        Apply.None,           { DataStore.showGroupInNotification },          { DataStore.showGroupInNotification = it as Boolean }),
        Entry("showProxySpeed",                 Apply.None,           { DataStore.showProxySpeed },                   { DataStore.showProxySpeed = it as Boolean }),
        Entry("showTrafficTotal",               Apply.None,           { DataStore.showTrafficTotal },                 { DataStore.showTrafficTotal = it as Boolean }),
        Entry("notificationTitleTemplate",      Apply.None,           { DataStore.notificationTitleTemplate },       { DataStore.notificationTitleTemplate = it as String }),
        Entry("notificationContentTemplate",    Apply.None,           { DataStore.notificationContentTemplate },     { DataStore.notificationContentTemplate = it as String }),
        Entry("notificationActions",            Apply.None,           { DataStore.notificationActions },             { DataStore.notificationActions = it as MutableSet<String> }),
        Entry("allowBetaUpdate",                Apply.None,           { DataStore.allowBetaUpdate },                  { DataStore.allowBetaUpdate = it as Boolean }),
        Entry("inboundSocksPort",               Apply.Reload,         { DataStore.inboundSocksPort },                 { DataStore.inboundSocksPort = it as Int }),
        Entry("disableMixedInbound",            Apply.Reload,         { DataStore.disableMixedInbound },              { DataStore.disableMixedInbound = it as Boolean }),
        Entry("randomInboundPort",              Apply.Reload,         { DataStore.randomInboundPort },                { DataStore.randomInboundPort = it as Boolean }),
        Entry("inboundAuth",                    Apply.Reload,         { DataStore.inboundAuth },                      { DataStore.inboundAuth = it as Boolean }),
        Entry("inboundUser",                    Apply.Reload,         { DataStore.inboundUser },                      { DataStore.inboundUser = it as String }),
        Entry("inboundPass",                    Apply.Reload,         { DataStore.inboundPass },                      { DataStore.inboundPass = it as String }),
        Entry("coreDnsInPort",                  Apply.Reload,         { DataStore.coreDnsInPort },                    { DataStore.coreDnsInPort = it as Int }),
        Entry("allowLan",                       Apply.Reload,         { DataStore.allowLan },                         { DataStore.allowLan = it as Boolean }),
        Entry("appendHttpProxy",                Apply.TunnelRestart,  { DataStore.appendHttpProxy },                  { DataStore.appendHttpProxy = it as Boolean }),
        Entry("httpProxyBypass",                Apply.TunnelRestart,  { DataStore.httpProxyBypass },                  { DataStore.httpProxyBypass = it as MutableSet<String> }),
        Entry("customInbound",                  Apply.Reload,         { DataStore.customInbound },                    { DataStore.customInbound = it as String }),
        Entry("vpnMtu",                         Apply.TunnelRestart,  { DataStore.vpnMtu },                           { DataStore.vpnMtu = it as Int }),
        Entry("vpnIpv6",                        Apply.TunnelRestart,  { DataStore.vpnIpv6 },                          { DataStore.vpnIpv6 = it as Boolean }),
        Entry("vpnTunIpv4Cidr",                 Apply.TunnelRestart,  { DataStore.vpnTunIpv4Cidr },                   { DataStore.vpnTunIpv4Cidr = it as String }),
        Entry("vpnTunIpv6Cidr",                 Apply.TunnelRestart,  { DataStore.vpnTunIpv6Cidr },                   { DataStore.vpnTunIpv6Cidr = it as String }),
        Entry("enableTunRouting",               Apply.TunnelRestart,  { DataStore.enableTunRouting },                 { DataStore.enableTunRouting = it as Boolean }),
        Entry("vpnPrivateRanges",               Apply.TunnelRestart,  { DataStore.vpnPrivateRanges },                 { DataStore.vpnPrivateRanges = it as MutableSet<String> }),
        Entry("vpnAllowBypass",                 Apply.TunnelRestart,  { DataStore.vpnAllowBypass },                   { DataStore.vpnAllowBypass = it as Boolean }),
        Entry("outboundDomainStrategy",         Apply.Reload,         { DataStore.outboundDomainStrategy },           { DataStore.outboundDomainStrategy = it as String }),
        Entry("domainStrategy",                 Apply.Reload,         { DataStore.domainStrategy },                   { DataStore.domainStrategy = it as String }),
        Entry("rulesetMirror",                  Apply.Reload,         { DataStore.rulesetMirror },                    { DataStore.rulesetMirror = it as Int }),
        Entry("adblockEnable",                  Apply.Reload,         { DataStore.adblockEnable },                    { DataStore.adblockEnable = it as Boolean }),
        Entry("enableWarp",                     Apply.Reload,         { DataStore.enableWarp },                       { DataStore.enableWarp = it as Boolean }),
        Entry("warpMode",                       Apply.Reload,         { DataStore.warpMode },                         { DataStore.warpMode = it as String }),
        Entry("warpEndpoint",                   Apply.Reload,         { DataStore.warpEndpoint },                     { DataStore.warpEndpoint = it as String }),
        Entry("warpPrivateKey",                 Apply.Reload,         { DataStore.warpPrivateKey },                   { DataStore.warpPrivateKey = it as String }),
        Entry("warpPublicKey",                  Apply.Reload,         { DataStore.warpPublicKey },                    { DataStore.warpPublicKey = it as String }),
        Entry("warpIfcAddrs",                   Apply.Reload,         { DataStore.warpIfcAddrs },                     { DataStore.warpIfcAddrs = it as MutableSet<String> }),
        Entry("warpReserved",                   Apply.Reload,         { DataStore.warpReserved },                     { DataStore.warpReserved = it as List<Int> }),
        Entry("warpMasqueEndpoint",             Apply.Reload,         { DataStore.warpMasqueEndpoint },               { DataStore.warpMasqueEndpoint = it as String }),
        Entry("warpMasquePrivateKey",           Apply.Reload,         { DataStore.warpMasquePrivateKey },             { DataStore.warpMasquePrivateKey = it as String }),
        Entry("warpMasquePeerPublicKey",        Apply.Reload,         { DataStore.warpMasquePeerPublicKey },          { DataStore.warpMasquePeerPublicKey = it as String }),
        Entry("warpMasqueSni",                  Apply.Reload,         { DataStore.warpMasqueSni },                    { DataStore.warpMasqueSni = it as String }),
        Entry("warpMasqueHttpMode",             Apply.Reload,         { DataStore.warpMasqueHttpMode },               { DataStore.warpMasqueHttpMode = it as Int }),
        Entry("warpApiHosts",                   Apply.Reload,         { DataStore.warpApiHosts },                     { DataStore.warpApiHosts = it as MutableSet<String> }),
        Entry("warpTosAccepted",                Apply.None,           { DataStore.warpTosAccepted },                  { DataStore.warpTosAccepted = it as Boolean }),
        Entry("remoteDns",                      Apply.Reload,         { DataStore.remoteDns },                        { DataStore.remoteDns = it as String }),
        Entry("remoteDnsDisableIpv6",           Apply.Reload,         { DataStore.remoteDnsDisableIpv6 },             { DataStore.remoteDnsDisableIpv6 = it as Boolean }),
        Entry("directDns",                      Apply.Reload,         { DataStore.directDns },                        { DataStore.directDns = it as String }),
        Entry("directDnsDisableIpv6",           Apply.Reload,         { DataStore.directDnsDisableIpv6 },             { DataStore.directDnsDisableIpv6 = it as Boolean }),
        Entry("dnsFinalOut",                    Apply.Reload,         { DataStore.dnsFinalOut },                      { DataStore.dnsFinalOut = it as String }),
        Entry("enableDnsRouting",               Apply.Reload,         { DataStore.enableDnsRouting },                 { DataStore.enableDnsRouting = it as Boolean }),
        Entry("fakeDns",                        Apply.Reload,         { DataStore.fakeDns },                          { DataStore.fakeDns = it as Boolean }),
        Entry("fakeipDisableIpv6",              Apply.Reload,         { DataStore.fakeipDisableIpv6 },                { DataStore.fakeipDisableIpv6 = it as Boolean }),
        Entry("dnsFakeipScoped",                Apply.Reload,         { DataStore.dnsFakeipScoped },                  { DataStore.dnsFakeipScoped = it as Boolean }),
        Entry("dnsUseHosts",                    Apply.Reload,         { DataStore.dnsUseHosts },                      { DataStore.dnsUseHosts = it as Boolean }),
        Entry("dnsPredefinedEnable",            Apply.Reload,         { DataStore.dnsPredefinedEnable },              { DataStore.dnsPredefinedEnable = it as Boolean }),
        Entry("dnsPredefinedRules",             Apply.Reload,         { DataStore.dnsPredefinedRules },               { DataStore.dnsPredefinedRules = it as MutableSet<String> }),
        Entry("dnsPersistCache",                Apply.Reload,         { DataStore.dnsPersistCache },                  { DataStore.dnsPersistCache = it as Boolean }),
        Entry("dnsReverseMapping",              Apply.Reload,         { DataStore.dnsReverseMapping },                { DataStore.dnsReverseMapping = it as Boolean }),
        Entry("dnsQueryTimeout",                Apply.Reload,         { DataStore.dnsQueryTimeout },                  { DataStore.dnsQueryTimeout = it as String }),
        Entry("dnsOptimistic",                  Apply.Reload,         { DataStore.dnsOptimistic },                    { DataStore.dnsOptimistic = it as Boolean }),
        Entry("dnsOptimisticTimeout",           Apply.Reload,         { DataStore.dnsOptimisticTimeout },             { DataStore.dnsOptimisticTimeout = it as String }),
        Entry("coreBoxUnderlyingDns",           Apply.Reload,         { DataStore.coreBoxUnderlyingDns },             { DataStore.coreBoxUnderlyingDns = it as String }),
        Entry("dnsDisableCache",                Apply.Reload,         { DataStore.dnsDisableCache },                  { DataStore.dnsDisableCache = it as Boolean }),
        Entry("dnsDisableExpire",               Apply.Reload,         { DataStore.dnsDisableExpire },                 { DataStore.dnsDisableExpire = it as Boolean }),
        Entry("dnsCacheCapacity",               Apply.Reload,         { DataStore.dnsCacheCapacity },                 { DataStore.dnsCacheCapacity = it as Int }),
        Entry("logLevel",                       Apply.Reload,         { DataStore.logLevel },                         { DataStore.logLevel = it as String }),
        Entry("logBufSize",                     Apply.AppRestart,     { DataStore.logBufSize },                       { DataStore.logBufSize = it as Int }),
        Entry("skipCert",                       Apply.Reload,         { DataStore.skipCert },                         { DataStore.skipCert = it as Boolean }),
        Entry("enableNtp",                      Apply.Reload,         { DataStore.enableNtp },                        { DataStore.enableNtp = it as Boolean }),
        Entry("ntpServerAddress",               Apply.Reload,         { DataStore.ntpServerAddress },                 { DataStore.ntpServerAddress = it as String }),
        Entry("ntpServerPort",                  Apply.Reload,         { DataStore.ntpServerPort },                    { DataStore.ntpServerPort = it as Int }),
        Entry("ntpInterval",                    Apply.Reload,         { DataStore.ntpInterval },                      { DataStore.ntpInterval = it as String }),
        Entry("ntpOutbound",                    Apply.Reload,         { DataStore.ntpOutbound },                      { DataStore.ntpOutbound = it as String }),
        Entry("useMozillaCerts",                Apply.Reload,         { DataStore.useMozillaCerts },                  { DataStore.useMozillaCerts = it as Boolean }),
        Entry("boxApiSecret",                   Apply.Reload,         { DataStore.boxApiSecret },                     { DataStore.boxApiSecret = it as String }),
        Entry("clashApiEnabled",                Apply.Reload,         { DataStore.clashApiEnabled },                  { DataStore.clashApiEnabled = it as Boolean }),
        Entry("clashApiPort",                   Apply.Reload,         { DataStore.clashApiPort },                     { DataStore.clashApiPort = it as Int }),
        Entry("clashApiListenAddr",             Apply.Reload,         { DataStore.clashApiListenAddr },               { DataStore.clashApiListenAddr = it as String }),
        Entry("clashApiSecret",                 Apply.Reload,         { DataStore.clashApiSecret },                   { DataStore.clashApiSecret = it as String }),
        Entry("boxApiEnabled",                  Apply.Reload,         { DataStore.boxApiEnabled },                    { DataStore.boxApiEnabled = it as Boolean }),
        Entry("boxApiPort",                     Apply.Reload,         { DataStore.boxApiPort },                       { DataStore.boxApiPort = it as Int }),
        Entry("testUrl",                        Apply.None,           { DataStore.testUrl },                          { DataStore.testUrl = it as String }),
        Entry("urlTestTimeoutMs",               Apply.None,           { DataStore.urlTestTimeoutMs },                 { DataStore.urlTestTimeoutMs = it as Int }),
        Entry("testConcurrent",                 Apply.None,           { DataStore.testConcurrent },                   { DataStore.testConcurrent = it as Int }),
        Entry("directTestUrl",                  Apply.None,           { DataStore.directTestUrl },                    { DataStore.directTestUrl = it as String }),
        Entry("exitCountryLookup",              Apply.None,           { DataStore.exitCountryLookup },                { DataStore.exitCountryLookup = it as Boolean }),
        Entry("exitLookupProvider",             Apply.None,           { DataStore.exitLookupProvider },               { DataStore.exitLookupProvider = it as String }),
        Entry("speedTestMode",                  Apply.None,           { DataStore.speedTestMode },                    { DataStore.speedTestMode = it as Int }),
        Entry("speedTestTimeoutMs",             Apply.None,           { DataStore.speedTestTimeoutMs },               { DataStore.speedTestTimeoutMs = it as Int }),
        Entry("simpleDlUrl",                    Apply.None,           { DataStore.simpleDlUrl },                      { DataStore.simpleDlUrl = it as String }),
        Entry("muxProtocol",                    Apply.None,           { DataStore.muxProtocol },                      { DataStore.muxProtocol = it as String }),
        Entry("muxMode",                        Apply.None,           { DataStore.muxMode },                          { DataStore.muxMode = it as String }),
        Entry("muxConcurrency",                 Apply.None,           { DataStore.muxConcurrency },                   { DataStore.muxConcurrency = it as Int }),
        Entry("muxMaxConnections",              Apply.None,           { DataStore.muxMaxConnections },                { DataStore.muxMaxConnections = it as Int }),
        Entry("muxMinStreams",                  Apply.None,           { DataStore.muxMinStreams },                    { DataStore.muxMinStreams = it as Int }),
        Entry("muxPadding",                     Apply.None,           { DataStore.muxPadding },                       { DataStore.muxPadding = it as Boolean }),
        Entry("muxBrutal",                      Apply.None,           { DataStore.muxBrutal },                        { DataStore.muxBrutal = it as Boolean }),
        Entry("muxBrutalUpMbps",                Apply.None,           { DataStore.muxBrutalUpMbps },                  { DataStore.muxBrutalUpMbps = it as Int }),
        Entry("muxBrutalDownMbps",              Apply.None,           { DataStore.muxBrutalDownMbps },                { DataStore.muxBrutalDownMbps = it as Int }),
        Entry("muxDefaultOn",                   Apply.None,           { DataStore.muxDefaultOn },                     { DataStore.muxDefaultOn = it as Boolean }),
        Entry("fragmentDefaultOn",              Apply.None,           { DataStore.fragmentDefaultOn },                { DataStore.fragmentDefaultOn = it as Boolean }),
        Entry("fragmentImplementation",         Apply.None,           { DataStore.fragmentImplementation },           { DataStore.fragmentImplementation = it as String }),
        Entry("fragmentSize",                   Apply.None,           { DataStore.fragmentSize },                     { DataStore.fragmentSize = it as String }),
        Entry("fragmentSleep",                  Apply.None,           { DataStore.fragmentSleep },                    { DataStore.fragmentSleep = it as String }),
        Entry("tlsTricksDefaultOn",             Apply.None,           { DataStore.tlsTricksDefaultOn },               { DataStore.tlsTricksDefaultOn = it as Boolean }),
        Entry("utlsFingerprint",                Apply.None,           { DataStore.utlsFingerprint },                  { DataStore.utlsFingerprint = it as String }),
        Entry("h2IdleTimeout",                  Apply.None,           { DataStore.h2IdleTimeout },                    { DataStore.h2IdleTimeout = it as String }),
        Entry("h2KeepAlivePeriod",              Apply.None,           { DataStore.h2KeepAlivePeriod },                { DataStore.h2KeepAlivePeriod = it as String }),
        Entry("h2StreamReceiveWindow",          Apply.None,           { DataStore.h2StreamReceiveWindow },            { DataStore.h2StreamReceiveWindow = it as String }),
        Entry("h2ConnectionReceiveWindow",      Apply.None,           { DataStore.h2ConnectionReceiveWindow },        { DataStore.h2ConnectionReceiveWindow = it as String }),
        Entry("h2MaxConcurrentStreams",         Apply.None,           { DataStore.h2MaxConcurrentStreams },           { DataStore.h2MaxConcurrentStreams = it as Int }),
        Entry("quicInitialPacketSize",          Apply.None,           { DataStore.quicInitialPacketSize },            { DataStore.quicInitialPacketSize = it as Int }),
        Entry("quicDisablePathMtuDiscovery",    Apply.None,           { DataStore.quicDisablePathMtuDiscovery },      { DataStore.quicDisablePathMtuDiscovery = it as Boolean }),
        Entry("userAgent",                      Apply.None,           { DataStore.userAgent },                        { DataStore.userAgent = it as String }),
        Entry("subCustomHwidParams",            Apply.None,           { DataStore.subCustomHwidParams },              { DataStore.subCustomHwidParams = it as String }),
        Entry("netUseProxy",                    Apply.None,           { DataStore.netUseProxy },                      { DataStore.netUseProxy = it as Boolean }),
        Entry("netInsecure",                    Apply.None,           { DataStore.netInsecure },                      { DataStore.netInsecure = it as Boolean }),
        Entry("subClear",                       Apply.None,           { DataStore.subClear },                         { DataStore.subClear = it as Boolean }),
        Entry("subShowChangePopup",             Apply.None,           { DataStore.subShowChangePopup },               { DataStore.subShowChangePopup = it as Boolean }),
        Entry("subSendHwid",                    Apply.None,           { DataStore.subSendHwid },                      { DataStore.subSendHwid = it as Boolean }),
        Entry("subTlsVersion",                  Apply.None,           { DataStore.subTlsVersion },                    { DataStore.subTlsVersion = it as Int }),
        Entry("subHttpVersion",                 Apply.None,           { DataStore.subHttpVersion },                   { DataStore.subHttpVersion = it as Int }),
        Entry("subRespectServerInterval",       Apply.None,           { DataStore.subRespectServerInterval },         { DataStore.subRespectServerInterval = it as Boolean }),
        Entry("allowStoppingActiveProfile",     Apply.None,           { DataStore.allowStoppingActiveProfile },       { DataStore.allowStoppingActiveProfile = it as Boolean }),
        Entry("subAutoUpdateEnabled",           Apply.None,           { DataStore.subAutoUpdateEnabled },             { DataStore.subAutoUpdateEnabled = it as Boolean }),
        Entry("subAutoUpdateMinutes",           Apply.None,           { DataStore.subAutoUpdateMinutes },             { DataStore.subAutoUpdateMinutes = it as Int }),
        Entry("perAppEnabled",                  Apply.TunnelRestart,  { DataStore.perAppEnabled },                    { DataStore.perAppEnabled = it as Boolean }),
        Entry("perAppMode",                     Apply.TunnelRestart,  { DataStore.perAppMode.id },                    { DataStore.perAppMode = PerAppMode.fromId(it as String) }),
        Entry("perAppList",                     Apply.TunnelRestart,  { DataStore.perAppList },                       { DataStore.perAppList = it as MutableSet<String> }),
        Entry("allowBypass",                    Apply.TunnelRestart,  { DataStore.allowBypass },                      { DataStore.allowBypass = it as Boolean }),
        Entry("batteryExempt",                  Apply.None,           { DataStore.batteryExempt },                    { DataStore.batteryExempt = it as Boolean }),
    )

    /**
     * Built from entries on its first read, in practice the first reset call, and reused
     * afterwards. LazyThreadSafetyMode.NONE takes no lock while building the map. associateBy
     * keeps the last entry when two share a key, so a duplicated key in entries would make the
     * earlier one unreachable through reset.
     */
    internal val index: Map<String, Entry> by lazy(LazyThreadSafetyMode.NONE) { entries.associateBy { it.key } }

    // Legacy store keys that may still hold a setting's value; `reset`
    // removes them together with the setting's own keys.
    private val RESET_ROW_ALIASES: Map<String, String> = mapOf(
        "allowLan"                   to "inbound_address",
        "allowBypass"                to "disable_private_range_bypass",
        "userAgent"                  to "user_agent2",
        "fakeDns"                    to "fakedns",
        "warpEndpoint"               to "warp_ep",
        "warpMasqueEndpoint"         to "warp_masque_ep",
        // Per-app routing.
        "perAppEnabled"              to "proxyApps",
        "perAppMode"                 to "bypassMode",
        "perAppList"                 to "individual",
        // Subscription auto-update.
        "subAutoUpdateEnabled"       to "sub_auto_update",
        "subAutoUpdateMinutes"       to "sub_auto_update",
        // Clash API and box API rows stored under core_box_* keys.
        "clashApiEnabled"            to "core_box_clash_api",
        "clashApiPort"               to "core_box_clash_api",
        "clashApiListenAddr"         to "core_box_clash_listen_addr",
        "clashApiSecret"             to "core_box_clash_api_secret",
        "boxApiEnabled"              to "core_box_api_port",
        "boxApiPort"                 to "core_box_api_port",
        "boxApiSecret"               to "core_box_api_secret",
    )

    // Resetting any of these makes sure a Clash API secret exists again.
    private val CONTROLLER_KEYS: Set<String> = setOf(
        "clashApiEnabled", "clashApiPort", "clashApiSecret",
    )

    /**
     * Delete all on-disk keys that could shadow the default for [key], and
     * return the apply-effect the caller should propagate.
     * Returns `null` when `key` is not in the descriptor list.
     *
     * A setting may be stored under several keys in the store; reset wipes
     * every one of them.
     */
    fun reset(key: String): Apply? {
        // An unknown key returns null before anything else happens. No store row is removed and no
        // secret is ensured, so reset("noSuchKey") has no side effects beyond building index on
        // first use.
        val entry = index[key] ?: return null
        // The value is read before any row is removed so it can be compared with the value read
        // afterwards. Moving this line below the removal loop would make both reads see the same
        // state, and reset would then always return Apply.None.
        val oldValue = entry.get()
        // Rows are deleted directly on the configuration store instead of going through entry's
        // setter, so reset writes no value of its own. The value afterwards is whatever
        // DataStore's getter yields once the rows are gone.
        val configurationStore: SettingsStore = DataStore.configurationStore
        // A LinkedHashSet keeps insertion order and drops duplicate names, so each row name is
        // removed once even when two derivations produce the same string. For "allowLan" the set
        // ends up as "allow_lan", "allowLan", "inbound_address".
        val aliases = linkedSetOf<String>()
        // snake_case form first, then the raw key and any legacy alias.
        aliases += buildString(key.length + 4) {
            // Converts camelCase to snake_case one character at a time. "vpnTunIpv4Cidr" becomes
            // "vpn_tun_ipv4_cidr" and "h2IdleTimeout" becomes "h2_idle_timeout". The capacity
            // key.length + 4 is only an initial size; the builder grows if a key has more than
            // four uppercase letters.
            for (c in key) {
                // isUpperCase follows Unicode, so digits and other non-letters fall through to the
                // plain append unchanged. A key starting with an uppercase letter would get a
                // leading underscore; none of the keys in entries do.
                if (c.isUpperCase()) {
                    // Each uppercase letter starts a new word, so an underscore goes in front of
                    // it. The letter "L" in "allowLan" gives "_l".
                    append('_')
                    // The letter itself is appended lowercased, so "Ipv6" within "vpnIpv6" becomes
                    // "_ipv6".
                    append(c.lowercaseChar())
                } else {
                    // Lowercase letters and digits are copied as they are, which keeps "4" in
                    // "ipv4" and "2" in "h2" in place.
                    append(c)
                }
            }
        }
        // The raw camelCase key is removed too, because the value may be stored under that exact
        // name. For a key with no uppercase letters the snake_case form equals the key, and the
        // set holds a single copy.
        aliases += key
        // RESET_ROW_ALIASES holds at most one legacy row per key, but several keys share a row.
        // For example, subAutoUpdateEnabled and subAutoUpdateMinutes both map to
        // "sub_auto_update", and clashApiEnabled and clashApiPort both map to
        // "core_box_clash_api". Resetting either key of such a pair therefore also deletes the row
        // behind the other one, yet only the requested key's Apply is returned.
        RESET_ROW_ALIASES[key]?.let { aliases += it }
        // Every name in the set is removed, whichever of them actually held a value, because reset
        // does not probe which row is in use. Removal follows insertion order: snake_case, raw
        // key, then legacy alias.
        for (alias in aliases) {
            // Removal goes through the SettingsStore instance fetched once above, so all names are
            // removed from the same store object.
            configurationStore.remove(alias)
        }
        // This runs after the rows are removed and before newValue is read. A secret created here
        // is therefore part of the comparison: resetting clashApiSecret returns Apply.Reload
        // whenever the secret present afterwards differs from the old one.
        if (key in CONTROLLER_KEYS) {
            // clashApiListenAddr, boxApiEnabled, boxApiPort and boxApiSecret are not in
            // CONTROLLER_KEYS, so resetting them skips this call. That holds even though their
            // legacy rows are also core_box_* names.
            DataStore.ensureClashApiSecret()
        }
        // newValue is compared with == to oldValue, so sets compare by their elements regardless
        // of order, and Ints and Strings compare by value. Resetting logBufSize when its value
        // actually changes returns Apply.AppRestart. If the value read back equals the old one,
        // the result is Apply.None. An entry tagged Apply.None returns None either way.
        val newValue = entry.get()
        // Value unchanged, so nothing needs to be applied.
        return if (oldValue == newValue) Apply.None else entry.apply
    }

}
