/*
 * Provides a fixed list of link prefixes, each ending in ://, built once when the class loads.
 */
package io.nekohasekai.sagernet.group;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class SubscriptionSchemes {
    public static final List SCHEMES;

    static {
        // Entries keep the order written here. A new scheme is added by appending its full prefix,
        // including ://.
        SCHEMES = CollectionsKt.listOf(new String[]{"socks5://", "socks4://", "socks4a://", "socks://", "http://", "https://", "ss://", "vmess://", "vless://", "trojan://", "anytls://", "mierus://", "mieru://", "snell://", "hysteria://", "hysteria2://", "hy2://", "tuic://", "juicity://", "tt://", "shadowtls://", "awg://", "wg://", "wireguard://", "ssh://", "naive+https://", "naive+quic://"});
    }
}
