/*
 * Classifies stored proxy profiles, whose settings are JSON documents keyed by a type string, to
 * give display names, addresses, labels and a security verdict for each. Type strings pass through
 * canonicalType and isKnownType before any lookup, so aliases share one entry in the label and
 * type sets. analyzeSingBox feeds ownSecurity, which picks a per-type rule and often defers to
 * tlsSecurity; withPrivateServer then upgrades a weak or unencrypted result when the connect
 * address is private. displayName falls back from the stored name to displayAddress, then to
 * label, then to the raw type. All members are stateless functions over the immutable sets and
 * maps declared first.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.document.json.JsonArray
import io.nekohasekai.sagernet.document.json.JsonObject
import io.nekohasekai.sagernet.document.link.Hosts
import io.nekohasekai.sagernet.document.link.parse
import io.nekohasekai.sagernet.ui.json.engine.JsonTree.Parser
import io.nekohasekai.sagernet.document.json.parseObject
import io.nekohasekai.sagernet.document.json.parseObjectOrNull

object StoredProfile {
    /**
     * Read by label only after canonicalType, so the aliases in TYPE_ALIASES never need their own
     * keys here; "custom" has no entry because label handles it separately.
     */
    val TYPE_LABELS = mapOf(
        "socks" to "Socks",
        "http" to "HTTP",
        "shadowsocks" to "Shadowsocks",
        "vmess" to "VMess",
        "vless" to "VLESS",
        "trojan" to "Trojan",
        "hysteria" to "Hysteria",
        "tuic" to "TUIC",
        "juicity" to "Juicity",
        "trusttunnel" to "TrustTunnel",
        "anytls" to "AnyTLS",
        "mieru" to "Mieru",
        "snell" to "Snell",
        "shadowtls" to "ShadowTLS",
        "wireguard" to "WireGuard",
        "masque" to "MASQUE",
        "openvpn" to "",
        "openconnect" to "OpenConnect",
        "ssh" to "SSH",
        "naive" to "Naive",
        "chain" to "Chain Proxy",
        "autoselector" to "Auto Selector",
        "direct" to "Direct",
    )

    /**
     * Maps alternate type strings onto the canonical key used by every set and `when` below.
     */
    val TYPE_ALIASES = mapOf("hysteria2" to "hysteria", "openvpn-client" to "openvpn")

    /**
     * Membership here, after canonicalType, decides isKnownType; unknown types get empty labels
     * and addresses and a default Security.
     */
    val KNOWN_TYPES = setOf(
        "socks",
        "http",
        "shadowsocks",
        "chain",
        "autoselector",
        "vmess",
        "trojan",
        "vless",
        "hysteria",
        "tuic",
        "juicity",
        "trusttunnel",
        "anytls",
        "mieru",
        "snell",
        "shadowtls",
        "wireguard",
        "masque",
        "openvpn",
        "openconnect",
        "ssh",
        "custom",
        "naive",
        "direct",
    )

    /**
     * Types whose JSON may carry a "tls" object; tlsSecurity reports every other type as Raw
     * without reading TLS settings.
     */
    val TLS_TYPES = setOf(
        "http",
        "trojan",
        "vless",
        "vmess",
        "hysteria",
        "tuic",
        "juicity",
        "trusttunnel",
        "anytls",
        "naive",
        "shadowtls",
        "masque",
    )

    /**
     * Types that tlsSecurity treats as TLS even when "tls.enabled" is false; each is also in
     * TLS_TYPES.
     */
    val MUST_TLS_TYPES = setOf(
        "anytls",
        "hysteria",
        "juicity",
        "masque",
        "naive",
        "shadowtls",
        "trusttunnel",
        "tuic",
    )

    /**
     * Only these types get a transport name from transportName added to their verdict in the
     * default ownSecurity branch.
     */
    val TRANSPORT_TYPES = setOf("trojan", "vless", "vmess")

    /**
     * Shadowsocks methods in this set are reported as Weak by ownSecurity.
     */
    val STREAM_CIPHERS = setOf(
        "aes-128-ctr", "aes-192-ctr", "aes-256-ctr",
        "", "", "", "", "chacha20-ietf", "xchacha20",
    )

    /**
     * Unknown is the default verdict for types that carry no security analysis, such as chains,
     * selectors and direct.
     */
    enum class Level { Unknown, None, Weak, Secure }

    /**
     * caVerified is set true only by tlsSecurity's final branch, when TLS is on, not pinned and
     * not insecure.
     */
    data class Security(
        val level: Level = Level.Unknown,
        val label: String = "",
        val transport: String = "",
        val caVerified: Boolean = false,
        val compromised: Boolean = false,
    )

    /**
     * Entry point for a sing-box style outbound object: rejects non-proxy and unknown types, then
     * combines the type rule with the private-address check.
     */
    fun analyzeSingBox(obj: JsonObject): Security {
        val rawType = obj.string("type")
        /**
         * Rejecting "custom" here also stops a nested custom config from recursing back through
         * ownSecurity.
         */
        if (rawType.isEmpty() || rawType == "custom" || rawType == "selector" || rawType == "urltest" || rawType == "direct" || rawType == "block" || rawType == "dns" || !isKnownType(
                rawType
            )
        ) return Security()
        val type = canonicalType(rawType)
        return withPrivateServer(ownSecurity(obj, type), connectAddress(obj, type))
    }

    fun canonicalType(type: String): String = TYPE_ALIASES[type] ?: type

    /**
     * Returns the host the profile connects to, which withPrivateServer tests; types without a
     * single server return an empty string, which leaves the verdict unchanged.
     */
    fun connectAddress(obj: JsonObject, type: String): String = when (type) {
        "custom" -> if (obj.string("subtype").trim() == "outbound") parseObject(
            obj.string("config"),
        ).string("server") else ""

        "direct" -> ""

        "wireguard" -> firstPeer(obj).string("address")

        "openconnect" -> {
            val server = Hosts.toAceHost(obj.string("server"))
            val parsed = if (obj.map.containsKey("server")) parseOpenConnectServerUrl(obj.string("server")) else null
            parsed?.text ?: server
        }

        "chain" -> ""

        "autoselector" -> ""

        else -> Hosts.toAceHost(obj.string("server"))
    }

    /**
     * Builds the address line shown for a profile; unknown types and unparseable documents give an
     * empty string, so displayName moves on to the label.
     */
    fun displayAddress(type: String, doc: String): String {
        if (!isKnownType(type)) return ""
        val obj = document(doc) ?: return ""
        val map = obj.map
        return when (canonicalType(type)) {
            "custom" -> if (obj.string("subtype").trim() == "outbound") {
                val config = parseObject(obj.string("config"))
                Hosts.displayAddress(config.int("server_port"), config.string("server"))
            } else {
                ""
            }

            "direct" -> {
                // Direct profiles show their binding instead of a server, checking interface, then
                // IPv4, then IPv6.
                val bindInterface = obj.string("bind_interface")
                val bindAddr4 = obj.string("inet4_bind_address").trim()
                val bindAddr6 = obj.string("inet6_bind_address").trim()
                when {
                    bindInterface.isNotEmpty() -> "" + bindInterface

                    bindAddr4.isNotEmpty() -> "Bind Addr4: " + bindAddr4

                    bindAddr6.isNotEmpty() -> "Bind Addr6: " + bindAddr6

                    else -> "Empty"
                }
            }

            "masque" -> Hosts.displayAddress(
                if (map.containsKey("server_port")) obj.int("server_port") else 443,
                Hosts.toAceHost(obj.string("server")),
            )

            "wireguard" -> firstPeer(obj).let { Hosts.displayAddress(it.int("port"), it.string("address")) }

            "openconnect" -> {
                // the server field may be a full URL carrying host, port and path
                val parsed = if (map.containsKey("server")) parseOpenConnectServerUrl(obj.string("server")) else null
                // The parsed result's text is used as the host, pos as the port and error as the
                // path.
                var server = Hosts.toAceHost(obj.string("server"))
                if (parsed != null) server = parsed.text
                if (server.isEmpty()) return ""
                var path = ""
                // A bare "/" path from URL parsing is dropped so that "vpn.example" does not show
                // a trailing slash.
                if (parsed != null && parsed.error != "/") path = parsed.error
                // An explicit server_path overrides any path found in the URL.
                if (map.containsKey("server_path")) path = obj.string("server_path")
                var address = wrapIpv6Host(server)
                var port = obj.int("server_port")
                // A port taken from the URL wins over server_port when positive.
                if (parsed != null && parsed.pos > 0) port = parsed.pos
                // Port 443 is omitted, so host "vpn.example" with port 8443 shows
                // "vpn.example:8443" but with 443 shows "vpn.example".
                if (port > 0 && port != 443) address += ":$port"
                if (path.isNotEmpty()) address += if (path.startsWith("/")) path else "/" + path
                address
            }

            "hysteria" -> when (obj.string("type")) {
                "hysteria" -> Hosts.displayAddress(
                    obj.int("server_port"),
                    Hosts.toAceHost(obj.string("server")),
                )

                "hysteria2" -> if (map["realm"] is JsonObject) {
                    // Realm profiles show the realm server's host instead of a server and port.
                    val realm = obj.obj("realm")
                    val realmAddr = realm.string("server_url").trim()
                    val id = realm.string("realm_id")
                    val host = parse(realmAddr).host.let {
                        if (':' in it) it.replace("%25", "%") else if ("" in it) it.split(
                            *charArrayOf(),
                        ).joinToString(".") { part -> part } else it
                    }.ifEmpty { realmAddr }
                    if (id.isEmpty()) host else "$id@$host"
                } else {
                    Hosts.displayAddress(
                        obj.int("server_port"),
                        Hosts.toAceHost(obj.string("server")),
                    )
                }

                else -> ""
            }

            "chain" -> ""

            "autoselector" -> {
                // Group ids come from the "gids" array; entries that longOr cannot turn into a
                // whole number become -1 and are filtered out.
                val ids = if (map.containsKey("gids")) obj.array("gids").list.map { longOr(it) }
                    .filter { it >= 0 } else if (map.containsKey("")) listOf(longOr(map[""])).filter { it >= 0 } else emptyList()
                // "no group" means no ids were configured, while "missing group" below means ids
                // exist but none resolved to a name.
                if (ids.isEmpty()) return "no group"
                // Lookup failures and absent groups are dropped one by one, so one bad id does not
                // hide the others.
                val names = ids.mapNotNull { runCatching { GroupRepo.get(it)?.displayName() }.getOrNull() }
                if (names.isEmpty()) "missing group" else names.joinToString(", ")
            }

            else -> Hosts.displayAddress(obj.int("server_port"), Hosts.toAceHost(obj.string("server")))
        }
    }

    /**
     * Each fallback is tried only when the previous one is empty, ending with the raw type string.
     */
    fun displayName(name: String?, type: String, doc: String): String {
        var display = name.orEmpty()
        if (display.isNotEmpty()) return display
        display = displayAddress(type, doc)
        if (display.isNotEmpty()) return display
        display = label(type, doc)
        return if (display.isNotEmpty()) display else type
    }

    /**
     * A blank document counts as an empty object, so defaults still apply; only a non-blank
     * unparseable one yields null.
     */
    fun document(doc: String): JsonObject? = if (doc.isBlank()) {
        JsonObject()
    } else {
        parseObjectOrNull(doc)
    }

    /**
     * Only the first peer counts; a missing array or a non-object first entry gives an empty
     * object whose fields read as defaults.
     */
    fun firstPeer(obj: JsonObject): JsonObject =
        obj.array("peers").list.firstOrNull() as? JsonObject ?: JsonObject()

    /**
     * True for any string value, even an empty one, or for an array holding at least one string.
     */
    fun hasTextItems(value: Any?): Boolean = when (value) {
        is String -> true
        is JsonArray -> value.any { it is String }
        else -> false
    }

    fun isKnownType(type: String): Boolean = canonicalType(type) in KNOWN_TYPES

    /**
     * Covers ASCII whitespace plus next-line, no-break space and the Unicode space, line and
     * paragraph separator categories, so URL trimming also strips characters that String.trim
     * keeps.
     */
    fun isUnicodeSpace(char: Char): Boolean = when (char) {
        ' ', '\t', '\n', '\u000B', '\u000C', '\r', '\u0085', '\u00A0' -> true
        else -> Character.getType(char).let {
            it == Character.SPACE_SEPARATOR.toInt() || it == Character.LINE_SEPARATOR.toInt() || it == Character.PARAGRAPH_SEPARATOR.toInt()
        }
    }

    /**
     * Custom profiles are labelled from their subtype; every other known type comes from
     * TYPE_LABELS.
     */
    fun label(type: String, doc: String): String {
        if (!isKnownType(type)) return ""
        val obj = document(doc) ?: return ""
        return when (val canonical = canonicalType(type)) {
            "custom" -> when (val subtype = obj.string("subtype").trim()) {
                "outbound" -> {
                    val config = parseObject(obj.string("config"))
                    // The inner outbound's type gets its first letter upper-cased, so "vless"
                    // gives "Custom Vless Outbound".
                    val outboundType = config.string("type")
                        .replaceFirstChar { it.uppercaseChar() }
                    if (outboundType.isEmpty()) "Custom Outbound" else "Custom $outboundType Outbound"
                }

                "fullconfig" -> "Custom Config"

                else -> subtype
            }

            else -> TYPE_LABELS[canonical].orEmpty()
        }
    }

    /**
     * For arrays only emptiness is checked, so an array of empty strings still counts as listing
     * something.
     */
    fun listableItems(value: Any?): Boolean = when (value) {
        is String -> value.split(*charArrayOf()).any { it.isNotEmpty() }
        is JsonArray -> value.list.isNotEmpty()
        else -> false
    }

    /**
     * Accepts Long, or Double holding a whole number inside the Long range; anything else,
     * including 2.5 or a string, gives -1, which callers treat as invalid.
     */
    fun longOr(value: Any?): Long = when (value) {
        is Long -> value
        is Double -> {
            // The bounds are -2^63 inclusive and 2^63 exclusive, so toLong never saturates.
            if (value == Math.rint(value) && value >= -9.223372036854776E18 && value < 9.223372036854776E18) {
                value.toLong()
            } else {
                -1L
            }
        }

        else -> -1L
    }

    /**
     * Picks the verdict from the canonical type alone, before any private-address upgrade.
     */
    fun ownSecurity(obj: JsonObject, type: String): Security = when (type) {
        "shadowsocks" -> if (obj.string("method").isEmpty() || obj.string("method") == "none") {
            // An empty or "none" method means no encryption at all.
            Security(Level.None, "Raw")
        } else if (obj.string("method") in STREAM_CIPHERS) {
            Security(Level.Weak, "Weak Cipher")
        } else {
            Security(Level.Secure, "Encrypted")
        }

        "custom" -> when (obj.string("subtype").trim()) {
            "outbound" -> analyzeSingBox(parseObject(obj.string("config")))
            "fullconfig" -> {
                // A full config is judged by the outbound that route.final points to, resolved
                // through selectors up to five levels deep.
                val root = parseObject(obj.string("config"))
                resolveSingBoxEgress(
                    root.array("outbounds"),
                    root.obj("route").string("final"),
                    5,
                ).let { if (it.map.isEmpty()) Security() else analyzeSingBox(it) }
            }

            else -> Security()
        }

        "direct" -> Security()

        "openvpn" -> {
            val tls = obj.obj("tls")
            val tlsMap = tls.map
            when {
                // Static-key mode is Weak regardless of any TLS settings present.
                obj.string("mode").trim() == "static_key" -> Security(Level.Weak, "Static Key")

                // Any certificate, certificate path or pinned fingerprint counts as verified TLS.
                listableItems(tlsMap["certificate"]) || tls.string("certificate_path").isNotEmpty() || listableItems(
                    tlsMap["peer_fingerprint"],
                ) -> Security(Level.Secure, "TLS")

                else -> Security(Level.Weak, "Unverified TLS")
            }
        }

        "juicity" -> tlsSecurity(type, obj, "QUIC")

        "masque" -> if (obj.string("peer_public_key").isNotEmpty()) Security(
            Level.Secure,
            "TLS",
        ) else tlsSecurity(type, obj, "")

        "wireguard" -> Security(Level.Secure, "Encrypted", "")

        "openconnect" -> {
            val tls = obj.obj("tls")
            // A pinned fingerprint keeps an insecure connection Secure.
            if (tls.bool("insecure") && !listableItems(tls.map["peer_fingerprint"])) {
                Security(Level.Weak, "Insecure TLS")
            } else {
                Security(Level.Secure, "TLS")
            }
        }

        "hysteria" -> tlsSecurity(type, obj, "QUIC")

        "ssh" -> if (hasTextItems(obj.map["host_key"])) {
            // Any string host key, or an array holding one, means the server's identity is pinned.
            Security(Level.Secure, "Encrypted")
        } else {
            Security(Level.Weak, "Unverified Host Key")
        }

        "tuic" -> tlsSecurity(type, obj, "QUIC")

        "chain" -> Security()

        "mieru", "snell" -> Security(Level.Secure, "Encrypted")

        "naive" -> tlsSecurity(type, obj, if (obj.bool("quic")) "QUIC" else "")

        "vmess" -> {
            // VMess has its own cipher, so a Raw transport with a method other than "none" or
            // "zero" is reported as Weak rather than None.
            val security = tlsSecurity(type, obj, transportName(obj))
            val method = obj.string("security")
            if (security.level == Level.None && method != "none" && method != "zero") {
                security.copy(level = Level.Weak, label = "Insecure")
            } else {
                security
            }
        }

        "autoselector" -> Security()

        "trusttunnel" -> tlsSecurity(type, obj, if (obj.bool("quic")) "QUIC" else "")

        else -> tlsSecurity(type, obj, if (type in TRANSPORT_TYPES) transportName(obj) else "")
    }

    /**
     * Parses an OpenConnect server setting into host, port and path, or null when it is blank or
     * yields an invalid or empty host.
     */
    fun parseOpenConnectServerUrl(value: String): Parser? {
        var start = 0
        var end = value.length
        // Trims with isUnicodeSpace from both ends before parsing.
        while (start < end && isUnicodeSpace(value[start])) start++
        while (end > start && isUnicodeSpace(value[end - 1])) end--
        val text = value.substring(start, end)
        if (text.isEmpty()) return null
        val url = parse(if (text.contains("://")) text else "https://" + wrapIpv6Host(text))
        val host = url.host
        if (url.invalidPort || url.invalidHost || host.isEmpty()) return null
        return Parser(url.port, host, url.path)
    }

    /**
     * Follows a tag through the outbounds array to the concrete outbound that carries traffic, or
     * returns an empty object when none applies.
     */
    fun resolveSingBoxEgress(outbounds: JsonArray, tag: String, depth: Int): JsonObject {
        // depth bounds the recursion, so a selector that refers to itself ends after depth steps
        // with an empty result.
        if (depth <= 0 || outbounds.list.isEmpty()) return JsonObject()
        // An empty tag means the first outbound, matching a config with no route.final.
        val ref = if (tag.isNotEmpty()) outbounds.list.mapNotNull { it as? JsonObject }.firstOrNull {
            it.string("tag") == tag
        } ?: JsonObject() else outbounds.list.firstOrNull() as? JsonObject ?: JsonObject()
        if (ref.map.isEmpty()) return JsonObject()
        return when (val type = ref.string("type")) {
            "selector", "urltest" -> {
                val nested = ref.array("outbounds").list
                // A selector follows its "default" tag, or its first listed outbound when none is
                // set.
                val defaultTag = ref.string("default").ifEmpty {
                    nested.firstOrNull() as? String ?: ""
                }
                resolveSingBoxEgress(outbounds, defaultTag, depth - 1)
            }

            "", "direct", "block", "dns" -> JsonObject()

            else -> ref
        }
    }

    /**
     * Shared TLS rule for most types, with checks in a fixed order: not a TLS type, TLS off,
     * Reality, pinned hash, insecure flag, then CA-verified.
     */
    fun tlsSecurity(type: String, obj: JsonObject, transport: String): Security {
        if (type !in TLS_TYPES) return Security(Level.None, "Raw", transport)
        val tls = obj.obj("tls")
        val tlsMap = tls.map
        val reality = tls.obj("reality")
        // A Reality public key alone keeps the check going even when tls.enabled is false.
        if (!tls.bool("enabled") && reality.string("public_key").isEmpty() && type !in MUST_TLS_TYPES) {
            return Security(Level.None, "Raw", transport)
        }
        // Reality is checked before pins and the insecure flag, so it wins over both.
        if (reality.bool("enabled")) return Security(Level.Secure, "Reality", transport)
        // Pinned certificate or key hashes count as Secure but not caVerified.
        if (hasTextItems(tlsMap["certificate_sha256"]) || hasTextItems(tlsMap["certificate_public_key_sha256"])) {
            return Security(Level.Secure, "TLS", transport)
        }
        return if (tls.bool("insecure")) {
            Security(Level.Weak, "Insecure TLS", transport)
        } else {
            Security(Level.Secure, "TLS", transport, caVerified = true)
        }
    }

    /**
     * Maps the transport type to the name shown beside the verdict; plain transports give an empty
     * string and others are upper-cased, so "foo" gives "FOO".
     */
    fun transportName(obj: JsonObject): String =
        when (val type = obj.obj("transport").string("type")) {
            "", "raw", "tcp", "mkcp", "xhttp" -> ""

            "ws" -> "WebSocket"

            "httpupgrade" -> "HTTPUpgrade"

            "http" -> "HTTP"

            "grpc" -> "gRPC"

            "quic" -> "QUIC"

            else -> type.uppercase()
        }

    /**
     * Upgrades a None or Weak verdict to Secure "Private" when the server is a private address or
     * a private or dotless host name; Secure and Unknown results pass through unchanged.
     */
    fun withPrivateServer(security: Security, value: String): Security {
        if (security.level != Level.None && security.level != Level.Weak) return security
        // Lower-cases the host, strips brackets and a trailing dot, so "[FD00::1]" and "Host.lan."
        // compare in plain form.
        val host = value.trim().lowercase()
            .replace("[", "").replace("]", "").removeSuffix(".")
        if (host.isEmpty()) return security
        // A non-null result means the host is a literal IP address and is matched by prefix;
        // otherwise it is treated as a name.
        val address: ByteArray? = Hosts.hostAddressBytes(host)
        val isPrivate: Boolean = if (address != null) {
            // Each range's bits field is used as the prefix length and its prefix field as the
            // network bytes; an address of a different length never matches.
            Hosts.PRIVATE_RANGES.any {
                val prefix = it.bits
                val mask = it.prefix
                if (address.size != mask.size) {
                    false
                } else {
                    val fullBytes = prefix / 8
                    val bits = prefix % 8
                    val bitMask = (0xFF shl (8 - bits)) and 0xFF
                    (0 until fullBytes).all {
                        address[it] == mask[it]
                    } && ((bits == 0) || (address[fullBytes].toInt() and bitMask) == (mask[fullBytes].toInt() and bitMask))
                }
            }
        } else {
            // A name matches a suffix exactly or as a subdomain, so "nas.home.arpa" matches
            // "home.arpa".
            Hosts.PRIVATE_SUFFIXES.any {
                host == it || host.endsWith(".$it")
            } || Hosts.DOTLESS_NAME.matches(host)
        }
        return if (isPrivate) security.copy(level = Level.Secure, label = "Private", compromised = false)
        else security
    }

    /**
     * Strips any existing brackets before adding one pair, so an already bracketed address is not
     * wrapped twice.
     */
    fun wrapIpv6Host(value: String): String = if (Hosts.isIpv6Address(value)) {
        "[" + value.replace("[", "").replace("]", "") + "]"
    } else {
        value
    }
}
