/*
 * Stands in for the native core's actions, the requests the project sends through Core.runAction
 * (NativeCore.runAction hands every one but setDoze to run here). Each takes the request's data
 * object and returns the reply's data object, or throws with the reason the caller shows:
 *  - profileImport turns share links (one a line, or a base64 block of them) of the schemes the app
 *    recognises (SubscriptionSchemes), or the outbounds of a whole config, into stored nodes in
 *    the sing-box outbound form StoredProfile reads; profileExport turns a node back into a link;
 *    profileNormalize re-serializes a node of a known type; profileNewOutbound gives an empty node
 *    of a type; profileMerge puts several nodes into one config, renaming clashing tags;
 *  - configBuild builds the config of the profile that profile_selection.json selects, with the
 *    inbounds the settings ask for, from the app's documents (filesDir/documents), as the engine
 *    reads them;
 *  - autoSelectorAction, closeConnections and forceGC act on the running instances and the heap;
 *    startBoxApi serves the box API (version and the running outbounds) on a loopback port.
 * The stand-in routes no traffic, so a running instance holds no connection for
 * closeConnections to close and an auto selector has no pick to pin: those answer for the running
 * instances the action reached.
 */
package io.alrinix.core.stub

import com.sun.net.httpserver.HttpServer
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.StoredProfile
import io.nekohasekai.sagernet.document.link.parse
import io.nekohasekai.sagernet.group.SubscriptionSchemes
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

object CoreActions {
    /** The box API server startBoxApi runs, replaced when asked for another port. */
    @Volatile private var boxApi: HttpServer? = null

    /** Runs [method] on [data]; [running] lists the configs of the instances alive now. */
    fun run(method: String, data: JSONObject, running: () -> List<JSONObject>): JSONObject = when (method) {
        "profileImport" -> profileImport(data.optString("text"), data.optBoolean("partial"))
        "profileExport" -> profileExport(JSONObject(data.optString("json")))
        "profileNormalize" -> profileNormalize(data.optString("json"), data.optString("format"))
        "profileNewOutbound" -> newOutbound(data.optString("type"))
        "profileMerge" -> profileMerge(data.optJSONArray("profiles") ?: JSONArray())
        "configBuild" -> configBuild()
        "autoSelectorAction" -> autoSelectorAction(data.optString("action"), data.optLong("memberId", -1L), running())
        "closeConnections" -> {
            val instances = running().size
            require(instances > 0) { "no running instance" }
            JSONObject().put("instances", instances)
        }
        "forceGC" -> forceGC(data.optBoolean("full"))
        "startBoxApi" -> startBoxApi(data.getInt("port"), data.optString("secret"), running)
        else -> throw IllegalArgumentException("unknown method: $method")
    }

    // ----- Share links ------------------------------------------------------

    /** The node type a link scheme carries: "hy2://" is a hysteria2 node, "ss://" shadowsocks. */
    private fun typeOf(scheme: String): String = when (scheme) {
        "socks5", "socks4", "socks4a" -> "socks"
        "https" -> "http"
        "ss" -> "shadowsocks"
        "mierus" -> "mieru"
        "hy2" -> "hysteria2"
        "tt" -> "trusttunnel"
        "awg", "wg" -> "wireguard"
        "naive+https", "naive+quic" -> "naive"
        else -> scheme
    }

    /** The scheme a node is shared under, or null for a type that has no link. */
    private fun schemeOf(node: JSONObject, tls: Boolean): String? = when (val type = node.optString("type")) {
        "socks" -> when (node.optString("version")) {
            "4" -> "socks4"
            "4a" -> "socks4a"
            else -> "socks5"
        }
        "http" -> if (tls) "https" else "http"
        "shadowsocks" -> "ss"
        "trusttunnel" -> "tt"
        "wireguard" -> "wg"
        "naive" -> if (node.optBoolean("quic")) "naive+quic" else "naive+https"
        else -> type.takeIf { "$it://" in SubscriptionSchemes.SCHEMES }
    }

    /** The node fields a link's user info holds, split at the first ':' when there are two. */
    private fun credentialKeys(type: String): List<String> = when (type) {
        "socks", "http", "naive", "ssh", "mieru", "trusttunnel" -> listOf("username", "password")
        "shadowsocks" -> listOf("method", "password")
        "tuic", "juicity" -> listOf("uuid", "password")
        "vless", "vmess" -> listOf("uuid")
        "snell" -> listOf("psk")
        "hysteria" -> listOf("auth_str")
        "wireguard" -> listOf("private_key")
        else -> listOf("password")
    }

    /** Percent-decoding that keeps '+', which a password or key may hold. */
    private fun unescape(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

    private fun escape(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /** Base64 in either alphabet, padded or not, as links and subscriptions carry it. */
    private fun decode64(text: String): String =
        String(Base64.getDecoder().decode(text.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')), Charsets.UTF_8)

    /**
     * A document as the user reads it: org.json writes "/" as "\/", which the editor would show
     * ("\/ws"); an escaped backslash before a slash stays escaped ("\\\/" becomes "\\/").
     */
    private fun text(document: JSONObject): String = document.toString().replace("\\/", "/")

    private fun isLink(line: String) = SubscriptionSchemes.SCHEMES.any { line.startsWith(it as String, ignoreCase = true) }

    /**
     * The node a share link describes, from its own parts: the user info holds the credentials,
     * host and port the server, the query the TLS, transport and type options, the fragment the
     * name. A vmess link may instead carry base64 JSON, and an ss link a base64 body.
     */
    private fun nodeOf(line: String): JSONObject {
        require(isLink(line)) { "not a share link of a known scheme" }
        val scheme = line.substringBefore("://").lowercase()
        val body = line.substringAfter("://")
        val beforeName = body.substringBefore('#')
        if (scheme == "vmess" && '@' !in beforeName) return vmessNode(JSONObject(decode64(beforeName)))
        if (scheme == "ss" && '@' !in beforeName) return nodeOf("ss://" + decode64(beforeName) + body.substring(beforeName.length))
        val link = parse(line)
        require(link.host.isNotEmpty() && !link.invalidHost && link.port > 0) { "$scheme link without a server and port" }
        val authority = body.substringBefore('/').substringBefore('?').substringBefore('#')
        var user = unescape(authority.substringBeforeLast('@', ""))
        if (scheme == "ss" && ':' !in user) user = decode64(user)
        val query = beforeName.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to unescape(it.substringAfter('=')) }
        return node(scheme, user, link.host, link.port, query, unescape(body.substringAfter('#', "")))
    }

    /** A vmess link's base64 JSON (v, ps, add, port, id, net, host, path, tls, sni, ...). */
    private fun vmessNode(v: JSONObject): JSONObject {
        val query = mapOf(
            "security" to v.optString("tls"), "sni" to v.optString("sni"), "alpn" to v.optString("alpn"),
            "fp" to v.optString("fp"), "type" to v.optString("net"), "host" to v.optString("host"),
            "path" to v.optString("path"), "serviceName" to v.optString("path"), "encryption" to v.optString("scy"),
        ).filterValues { it.isNotEmpty() }
        return node("vmess", v.optString("id"), v.optString("add"), v.optString("port").toInt(), query, v.optString("ps"))
    }

    private fun node(scheme: String, user: String, host: String, port: Int, q: Map<String, String>, name: String): JSONObject {
        val type = typeOf(scheme)
        val node = JSONObject().put("type", type)
        if (name.isNotEmpty()) node.put("tag", name)
        val keys = credentialKeys(type)
        val values = if (keys.size == 1) listOf(user) else listOf(user.substringBefore(':'), user.substringAfter(':', ""))
        keys.zip(values).filter { it.second.isNotEmpty() }.forEach { node.put(it.first, it.second) }
        if (type == "wireguard") {
            val peer = JSONObject().put("address", host).put("port", port).put("public_key", q["publickey"].orEmpty())
                .put("allowed_ips", JSONArray(listOf("0.0.0.0/0", "::/0")))
            q["presharedkey"]?.let { peer.put("pre_shared_key", it) }
            node.put("address", JSONArray(q["address"].orEmpty().split(',').filter { it.isNotEmpty() })).put("peers", JSONArray().put(peer))
        } else {
            node.put("server", host).put("server_port", port)
        }
        val security = q["security"].orEmpty()
        val tls = type in StoredProfile.MUST_TLS_TYPES || scheme == "https" || security == "tls" || security == "reality" ||
            (type == "trojan" && security != "none")
        if (tls) node.put("tls", JSONObject().put("enabled", true).apply {
            (q["sni"] ?: q["peer"])?.let { put("server_name", it) }
            if (q["insecure"] == "1" || q["allowInsecure"] == "1") put("insecure", true)
            q["alpn"]?.let { put("alpn", JSONArray(it.split(','))) }
            q["fp"]?.let { put("utls", JSONObject().put("enabled", true).put("fingerprint", it)) }
            if (security == "reality") put("reality", JSONObject().put("enabled", true).put("public_key", q["pbk"].orEmpty()).put("short_id", q["sid"].orEmpty()))
        })
        val net = q["type"].orEmpty()
        if (type in StoredProfile.TRANSPORT_TYPES && net in setOf("ws", "grpc", "http", "httpupgrade")) node.put("transport", JSONObject().put("type", net).apply {
            q["path"]?.takeIf { net != "grpc" }?.let { put("path", it) }
            q["serviceName"]?.takeIf { net == "grpc" }?.let { put("service_name", it) }
            q["host"]?.let { if (net == "ws") put("headers", JSONObject().put("Host", it)) else put("host", if (net == "http") JSONArray().put(it) else it) }
        })
        q["flow"]?.let { node.put("flow", it) }
        if (type == "vmess") q["encryption"]?.let { node.put("security", it) }
        if (type == "hysteria2") q["obfs"]?.let { node.put("obfs", JSONObject().put("type", it).put("password", q["obfs-password"].orEmpty())) }
        when (scheme) {
            "socks4" -> node.put("version", "4")
            "socks4a" -> node.put("version", "4a")
            "socks", "socks5" -> node.put("version", "5")
            "naive+quic" -> node.put("quic", true)
        }
        return node
    }

    /** The share link of [node], the reverse of [nodeOf]; null for a type that has none. */
    private fun linkOf(node: JSONObject): String? {
        val type = node.optString("type")
        val tls = node.optJSONObject("tls")?.takeIf { it.optBoolean("enabled") }
        val scheme = schemeOf(node, tls != null) ?: return null
        val values = credentialKeys(type).map { node.optString(it) }
        val user = if (type == "shadowsocks") {
            Base64.getUrlEncoder().withoutPadding().encodeToString(values.joinToString(":").toByteArray())
        } else {
            values.dropLastWhile { it.isEmpty() }.joinToString(":") { escape(it) }
        }
        val peer = node.optJSONArray("peers")?.optJSONObject(0)
        val server = if (type == "wireguard") peer?.optString("address").orEmpty() else node.optString("server")
        val port = if (type == "wireguard") peer?.optInt("port") ?: 0 else node.optInt("server_port")
        require(server.isNotEmpty() && port > 0) { "the node has no server to link to" }
        val q = LinkedHashMap<String, String>()
        val reality = tls?.optJSONObject("reality")?.takeIf { it.optBoolean("enabled") }
        if (type in StoredProfile.TRANSPORT_TYPES) q["security"] = if (reality != null) "reality" else if (tls != null) "tls" else "none"
        tls?.optString("server_name")?.ifEmpty { null }?.let { q["sni"] = it }
        if (tls?.optBoolean("insecure") == true) q["insecure"] = "1"
        tls?.optJSONArray("alpn")?.let { alpn -> q["alpn"] = (0 until alpn.length()).joinToString(",") { alpn.optString(it) } }
        tls?.optJSONObject("utls")?.optString("fingerprint")?.ifEmpty { null }?.let { q["fp"] = it }
        reality?.let { q["pbk"] = it.optString("public_key"); q["sid"] = it.optString("short_id") }
        node.optJSONObject("transport")?.let { transport ->
            val net = transport.optString("type")
            q["type"] = net
            transport.optString("path").ifEmpty { null }?.let { q["path"] = it }
            transport.optString("service_name").ifEmpty { null }?.let { q["serviceName"] = it }
            val host = transport.optJSONObject("headers")?.optString("Host")
                ?: transport.optJSONArray("host")?.optString(0) ?: transport.optString("host")
            host.ifEmpty { null }?.let { q["host"] = it }
        }
        node.optString("flow").ifEmpty { null }?.let { q["flow"] = it }
        if (type == "vmess") node.optString("security").ifEmpty { null }?.let { q["encryption"] = it }
        node.optJSONObject("obfs")?.let { q["obfs"] = it.optString("type"); q["obfs-password"] = it.optString("password") }
        if (type == "wireguard") {
            q["publickey"] = peer?.optString("public_key").orEmpty()
            peer?.optString("pre_shared_key")?.ifEmpty { null }?.let { q["presharedkey"] = it }
            node.optJSONArray("address")?.let { a -> q["address"] = (0 until a.length()).joinToString(",") { a.optString(it) } }
        }
        return buildString {
            append(scheme).append("://")
            if (user.isNotEmpty()) append(user).append('@')
            append(StoredProfile.wrapIpv6Host(server)).append(':').append(port)
            if (q.isNotEmpty()) append('?').append(q.entries.joinToString("&") { "${it.key}=${escape(it.value)}" })
            node.optString("tag").ifEmpty { null }?.let { append('#').append(escape(it)) }
        }
    }

    // ----- Profile actions --------------------------------------------------

    /**
     * {supported, nodes: [{type, name, json}], skipped, messages, reason}: every non-blank line
     * is a node or is skipped with its reason; text with no link at all is tried as base64, and a
     * JSON config gives its outbounds and endpoints of known types. Without [partial] one skipped
     * line refuses the whole text.
     */
    private fun profileImport(text: String, partial: Boolean): JSONObject {
        val nodes = JSONArray()
        val messages = JSONArray()
        val config = runCatching { JSONObject(text.trim()) }.getOrNull()
        val found = if (config != null) {
            listOf("outbounds", "endpoints").flatMap { key ->
                val array = config.optJSONArray(key) ?: JSONArray()
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            }.map { outbound ->
                runCatching {
                    outbound.also { require(StoredProfile.isKnownType(it.optString("type"))) { "${it.optString("tag")}: not a proxy node" } }
                }
            }
        } else {
            var lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.isNotEmpty() && lines.none(::isLink)) {
                runCatching { decode64(text).lines().map { it.trim() }.filter { it.isNotEmpty() } }.getOrNull()
                    ?.takeIf { it.any(::isLink) }?.let { lines = it }
            }
            lines.map { line -> runCatching { nodeOf(line) }.recoverCatching { throw IllegalArgumentException("${line.take(40)}: ${it.message}") } }
        }
        found.forEach { result ->
            result.onSuccess { nodes.put(JSONObject().put("type", it.optString("type")).put("name", it.optString("tag")).put("json", text(it))) }
                .onFailure { messages.put(it.message) }
        }
        val skipped = messages.length()
        return JSONObject()
            .put("supported", nodes.length() > 0 && (partial || skipped == 0))
            .put("nodes", nodes)
            .put("skipped", skipped)
            .put("messages", messages)
            .put("reason", if (skipped > 0) messages.getString(0) else "")
    }

    /** {supported, type, name, displayType, json, link}; refused for a type that has no link. */
    private fun profileExport(node: JSONObject): JSONObject {
        val link = linkOf(node) ?: return JSONObject().put("supported", false)
        val type = node.optString("type")
        return JSONObject()
            .put("supported", true)
            .put("type", type)
            .put("name", node.optString("tag"))
            .put("displayType", StoredProfile.label(type, node.toString()))
            .put("json", text(node))
            .put("link", link)
    }

    /**
     * {supported, json, reason}: a node of a known type, compact; "stored-strip" also drops the
     * members that are null, which the stored form cannot hold.
     */
    private fun profileNormalize(json: String, format: String): JSONObject {
        val reply = JSONObject().put("supported", false)
        val node = runCatching { JSONObject(json) }.getOrNull() ?: return reply.put("reason", "the stored document is not a JSON object")
        val type = node.optString("type")
        if (!StoredProfile.isKnownType(type)) return reply.put("reason", "Unsupported proxy type: ${type.ifBlank { "none" }}")
        if (format !in setOf("stored", "stored-strip")) return reply.put("reason", "unknown stored format: $format")
        if (format == "stored-strip") node.keys().asSequence().toList().filter { node.isNull(it) }.forEach { node.remove(it) }
        return reply.put("supported", true).put("json", text(node))
    }

    /** {json}: an empty node of [type]; the types that always use TLS start with it enabled. */
    private fun newOutbound(type: String): JSONObject {
        require(StoredProfile.isKnownType(type)) { "Unsupported proxy type: $type" }
        val node = JSONObject().put("type", type)
        if (StoredProfile.canonicalType(type) in StoredProfile.MUST_TLS_TYPES) node.put("tls", JSONObject().put("enabled", true))
        return JSONObject().put("json", text(node))
    }

    /**
     * {json, warnings, outbounds, rules}: one config holding each node as an outbound (a custom
     * node its own outbound, or its whole config's outbounds and route rules), the first one
     * final. A tag already taken gets a number, with a warning.
     */
    private fun profileMerge(documents: JSONArray): JSONObject {
        val outbounds = JSONArray()
        val rules = JSONArray()
        val warnings = JSONArray()
        val tags = HashSet<String>()
        for (i in 0 until documents.length()) {
            val node = runCatching { JSONObject(documents.getString(i)) }.getOrNull()
            if (node == null) {
                warnings.put("profile ${i + 1} is not a JSON object and was left out")
                continue
            }
            val custom = if (node.optString("type") == "custom") runCatching { JSONObject(node.optString("config")) }.getOrNull() else null
            val members = if (custom != null && node.optString("subtype").trim() == "fullconfig") {
                val route = custom.optJSONObject("route")?.optJSONArray("rules") ?: JSONArray()
                (0 until route.length()).forEach { rules.put(route.get(it)) }
                val array = custom.optJSONArray("outbounds") ?: JSONArray()
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            } else {
                listOf(custom ?: node)
            }
            for (outbound in members) {
                val base = outbound.optString("tag").ifEmpty { "${outbound.optString("type")}-${i + 1}" }
                var tag = base
                var n = 1
                while (!tags.add(tag)) tag = "$base-${++n}"
                if (tag != base) warnings.put("the tag $base is taken; renamed to $tag")
                outbounds.put(outbound.put("tag", tag))
            }
        }
        if (outbounds.length() == 0) return JSONObject().put("supported", false).put("reason", "no profile to merge")
        val route = JSONObject().put("rules", rules).put("final", outbounds.getJSONObject(0).getString("tag"))
        return JSONObject()
            .put("json", text(JSONObject().put("outbounds", outbounds).put("route", route)))
            .put("warnings", warnings)
            .put("outbounds", outbounds.length())
            .put("rules", rules.length())
    }

    // ----- The config and the running core ----------------------------------

    /**
     * {coreConfig, involvedProfileIds}: the selected profile's outbound, tagged "profile-<id>"
     * as in the test configs and final, behind a mixed inbound on the inbound address and port
     * (unless it is disabled) and, in VPN mode, a tun inbound from the VPN settings.
     */
    private fun configBuild(): JSONObject {
        val app = android.app.ActivityThread.currentApplication()
            ?: throw IllegalStateException("no application to read the documents from")
        val documents = File(app.filesDir, "documents")
        val selected = JSONObject(File(documents, "profile_selection.json").readText()).optLong("selectedProfileId")
        val rows = JSONObject(File(documents, "profiles.json").readText()).optJSONArray("profiles") ?: JSONArray()
        val row = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.firstOrNull { it.optLong("id") == selected }
            ?: throw IllegalStateException("profile $selected not found")
        val tag = "profile-$selected"
        val outbound = runCatching { JSONObject(row.optString("outbound_json")) }.getOrNull()?.put("tag", tag)
            ?: throw IllegalStateException("profile $selected has no outbound")
        val inbounds = JSONArray()
        if (!DataStore.mixedInboundDisabled) {
            val mixed = JSONObject().put("type", "mixed").put("tag", "mixed")
                .put("listen", DataStore.inboundAddress).put("listen_port", DataStore.inboundSocksPort)
            if (DataStore.inboundAuth) {
                mixed.put("users", JSONArray().put(JSONObject().put("username", DataStore.inboundUser).put("password", DataStore.inboundPass)))
            }
            inbounds.put(mixed)
        }
        if (DataStore.serviceMode == "vpn") {
            val addresses = listOfNotNull(DataStore.vpnTunIpv4Cidr, DataStore.vpnTunIpv6Cidr.takeIf { DataStore.vpnIpv6 })
            val tun = JSONObject().put("type", "tun").put("tag", "tun").put("mtu", DataStore.vpnMtu)
                .put("auto_route", true).put("address", JSONArray(addresses))
            if (DataStore.perAppEnabled) tun.put(if (DataStore.bypass) "exclude_package" else "include_package", JSONArray(DataStore.perAppList))
            if (DataStore.appendHttpProxy && !DataStore.mixedInboundDisabled) {
                tun.put("platform", JSONObject().put("http_proxy", JSONObject().put("enabled", true).put("server", "127.0.0.1")
                    .put("server_port", DataStore.inboundSocksPort).put("bypass_domain", JSONArray(DataStore.httpProxyBypass))))
            }
            inbounds.put(tun)
        }
        val config = JSONObject()
            .put("inbounds", inbounds)
            .put("outbounds", JSONArray().put(outbound))
            .put("route", JSONObject().put("final", tag))
        return JSONObject().put("coreConfig", config.toString()).put("involvedProfileIds", JSONArray().put(selected))
    }

    private fun outbounds(config: JSONObject): List<JSONObject> {
        val array = config.optJSONArray("outbounds") ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * {ok, selectors}: whether a running instance holds the auto selector of profile [memberId]
     * (any auto selector for -1), which the action then reaches.
     */
    private fun autoSelectorAction(action: String, memberId: Long, running: List<JSONObject>): JSONObject {
        require(action in setOf("recheck", "pin", "status")) { "unknown auto selector action: $action" }
        val selectors = running.flatMap(::outbounds).count {
            it.optString("type") == "autoselector" && (memberId < 0 || it.optString("tag") == "profile-$memberId")
        }
        return JSONObject().put("ok", selectors > 0).put("selectors", selectors)
    }

    /** {freed}: the heap bytes a collection freed; a full one also purges finished test runs. */
    private fun forceGC(full: Boolean): JSONObject {
        val runtime = Runtime.getRuntime()
        val used = { runtime.totalMemory() - runtime.freeMemory() }
        val before = used()
        if (full) NativeCore.nativePurgeMemory() else runtime.gc()
        return JSONObject().put("freed", (before - used()).coerceAtLeast(0L))
    }

    /**
     * {port}: serves the box API on 127.0.0.1:[port]: GET /version and /proxies (the running
     * outbounds by tag), each asking for "Authorization: Bearer [secret]" when a secret is set.
     */
    @Synchronized
    private fun startBoxApi(port: Int, secret: String, running: () -> List<JSONObject>): JSONObject {
        boxApi?.let { if (it.address.port == port) return JSONObject().put("port", port) else it.stop(0) }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val (status, body) = when {
                secret.isNotEmpty() && exchange.requestHeaders.getFirst("Authorization") != "Bearer $secret" ->
                    401 to JSONObject().put("message", "Unauthorized")
                exchange.requestURI.path == "/version" ->
                    200 to JSONObject().put("version", JSONObject(NativeCore.hostCall("{\"method\":\"version\"}")).opt("data"))
                exchange.requestURI.path == "/proxies" -> 200 to JSONObject().put("proxies", JSONObject().apply {
                    running().flatMap(::outbounds).forEach { put(it.optString("tag"), JSONObject().put("name", it.optString("tag")).put("type", it.optString("type"))) }
                })
                else -> 404 to JSONObject().put("message", "Not Found")
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        boxApi = server
        return JSONObject().put("port", port)
    }
}
