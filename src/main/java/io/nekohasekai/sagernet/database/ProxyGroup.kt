/*
 * One stored proxy group, a row of the profiles document that the Dart side owns (the UI's own
 * group shape is io.alrinix.model.ProxyGroup). Every property matches one key of the row that
 * DartProfileWriter.groupRow sends, and each default is what a row without that key means: a
 * plain local group with no subscription, no metadata and the first sort of each kind. It is a
 * data class so an edit can be compared with a copy taken before it; the copy is shallow, so
 * subOptions is shared with the original. SubOptions holds the subscription's own options as the
 * JSON object the document stores in sub_options_json, keeping keys this side does not read.
 */
package io.nekohasekai.sagernet.database

import org.json.JSONException
import org.json.JSONObject
import java.net.URI

data class ProxyGroup(
    /** Document id; 0 before the owner assigned one, negative while a write is in flight. */
    var id: Long = 0L,
    var name: String = "",
    /** Subscription URL; empty for a local group. */
    var url: String = "",
    /** Subscription header text of the last update, read again by SubUserInfo.parseHeader. */
    var info: String = "",
    val archive: Boolean = false,
    var skipAutoUpdate: Boolean = false,
    /** Last successful subscription update, in epoch seconds; 0 when never updated. */
    var subLastUpdate: Long = 0L,
    val frontProxyId: Long = 0L,
    val landingProxyId: Long = 0L,
    val columnWidthJson: String = "",
    val scrollLastProfile: Long = 0L,
    val autoClearUnavailable: Boolean = false,
    /** TestBy.value of the test result the group sorts by. */
    var testSortBy: Int = 0,
    /** TrafficBy.value of the traffic figure the group sorts by. */
    val trafficSortBy: Int = 0,
    val testItemsToShow: Int = 0,
    /** TypeBy.value: sort by type or by security. */
    val typeSortBy: Int = 0,
    val subOptions: SubOptions = SubOptions(),
    var subMetadata: SubUserInfo = SubUserInfo(),
    val sortMethod: Int = 0,
    val sortDescending: Boolean = false,
    /** Groups are listed by ascending display order; a new one goes after the last. */
    var displayOrder: Long = 0L,
    val routeId: Long = 0L,
    val importSubRoute: Boolean = false,
    /** The shared group that single imported nodes go to. */
    var single: Boolean = false,
) {

    /** A group is a subscription when it has a URL to update from. */
    fun isSubscription(): Boolean = url.isNotBlank()

    /**
     * The name, or for an unnamed subscription its URL's host without "www.", or "Group 7" by id.
     */
    fun displayName(): String = name.ifBlank {
        val host = if (isSubscription()) runCatching { URI(url.trim()).host }.getOrNull() else null
        host?.trim()?.removePrefix("www.")?.takeIf { it.isNotEmpty() } ?: "Group $id"
    }

    /**
     * Options of one subscription, over the stored JSON object. Equal when their JSON is equal.
     */
    class SubOptions(private val json: JSONObject = JSONObject()) {

        /** Minutes between automatic updates; 0 follows the global setting. */
        var updateInterval: Int
            get() = json.optInt("updateInterval", 0)
            set(value) {
                json.put("updateInterval", value)
            }

        /** Whether to follow the interval the server suggests; null follows the global setting. */
        val respectServerInterval: Boolean?
            get() = json.opt("respectServerInterval") as? Boolean

        /** User agent for this subscription's requests; empty follows the global setting. */
        val userAgent: String
            get() = json.optString("userAgent", "")

        fun toJsonString(): String = json.toString()

        override fun equals(other: Any?): Boolean = other is SubOptions && other.toJsonString() == toJsonString()

        override fun hashCode(): Int = toJsonString().hashCode()

        companion object {
            /** Reads stored options; null, blank or malformed JSON gives the defaults. */
            fun parse(text: String?): SubOptions {
                if (text.isNullOrBlank()) return SubOptions()
                return try {
                    SubOptions(JSONObject(text))
                } catch (e: JSONException) {
                    SubOptions()
                }
            }
        }
    }
}
