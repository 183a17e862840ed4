/*
 * Immutable profile record pairing nullable display strings (subtitle, traffic, expiry) with
 * numeric usage, expiry and update fields.
 */
package io.alrinix.model

data class ProfileInfo(
    val id: Long, val name: String, val type: String,
    val subtitle: String?, val traffic: String?, val expiry: String?,
    val trafficUsed: Long, val trafficTotal: Long, val expiryAt: Long,
    val selected: Boolean, val url: String, val updatedAt: Long,
    val autoUpdate: Boolean, val interval: Int, val single: Boolean,
)
