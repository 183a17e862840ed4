/*
 * The outbound modes the dashboard offers. The chosen one is stored as its id under the raw
 * setting key alrinix_outbound_mode; the bridge lists every id for the UI and matches the stored
 * value against them, ignoring case, falling back to Rule when nothing matches.
 */
package io.alrinix.bridge

object AlrinixMode {
    /**
     * In the UI's order: [Rule] routes by the routing rules, [Global] sends all traffic through the
     * proxy, [Direct] sends all of it around the proxy. [id] is the wire and storage name.
     */
    enum class Mode(val id: String) {
        Rule("rule"),
        Global("global"),
        Direct("direct"),
    }
}
