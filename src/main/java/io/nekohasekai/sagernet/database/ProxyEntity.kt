/*
 * One stored proxy profile, a row of the profiles document that the Dart side owns. Every
 * property matches one key of the row that DartProfileWriter.profileRow sends (id, gid, type,
 * name, outbound_json, user_order, latency, latency_at, dl_speed, ul_speed, test_country, ip_out,
 * traffic_dl, traffic_up, test_error), and each constructor default is what a row without that
 * key means: not stored yet (id 0), untested (latency 0, empty speeds, null country, address and
 * error) and no traffic. New profiles are built as ProxyEntity(groupId, type, name, outboundJson)
 * and get their id and order from the document owner; rows read back pass the rest by name.
 */
package io.nekohasekai.sagernet.database

class ProxyEntity(
    /** The group the profile belongs to; a field for the Java notification code. */
    @JvmField var groupId: Long = 0L,
    /** Outbound type, such as "vless" or "hysteria2" (StoredProfile knows the labels). */
    var type: String = "",
    /** The user's name for the profile; null or empty means it is shown by address or type. */
    var name: String? = null,
    /** The outbound's own JSON document, empty until one is stored. */
    var outboundJson: String = "",
    /** Document id; 0 before the owner assigned one, negative while a write is in flight. */
    var id: Long = 0L,
    /** Position in the group: a new profile goes after the group's current members. */
    var userOrder: Long = 0L,
    latency: Int = 0,
    latencyAt: Long = 0L,
    /** Bytes sent through this profile. */
    val tx: Long = 0L,
    /** Bytes received through this profile. */
    val rx: Long = 0L,
    /** Last measured download speed as shown, e.g. "12.5 Mbps", or "N/A" after a failed test. */
    var dlSpeed: String = "",
    /** Last measured upload speed, in the same form as [dlSpeed]. */
    var ulSpeed: String = "",
    /** Country of the exit address seen by the last test; null when unknown. */
    var testCountry: String? = null,
    /** Exit address seen by the last test; null when unknown. */
    var ipOut: String? = null,
    /** Why the last test failed; null after a successful one. */
    var testError: String? = null,
) {

    /**
     * Last latency in milliseconds: 0 means never tested, a negative value is an error result
     * (-1 after a failed test).
     */
    var latency: Int = latency
        private set

    /** When [latency] was recorded, in epoch milliseconds; 0 when it never was. */
    var latencyAt: Long = latencyAt
        private set

    /** Records a test result: the latency and the moment it was measured change together. */
    fun recordLatency(latency: Int) {
        this.latency = latency
        latencyAt = System.currentTimeMillis()
    }

    /** The name shown for this profile: its own, or one made from its type and outbound (StoredProfile's rule). */
    fun displayName(): String = StoredProfile.displayName(name, type, outboundJson)
}
