/*
 * Describes an egress: a tunnel route (port, host, credentials) and an Info record of lookup
 * details about an IP, which can take its location from another Info.
 */
package io.alrinix.bridge

class AlrinixEgress {

    data class TunnelRoute(
        val port: Int,
        val host: String,
        val user: String,
        val password: String
    )

    data class Info(
        val ip: String? = null,
        val country: String? = null,
        val countryName: String? = null,
        val region: String? = null,
        val city: String? = null,
        val isp: String? = null,
        val organization: String? = null,
        val asn: String? = null,
        val type: String? = null,
        val source: String? = null
    ) {
        /**
         * An Info counts as empty when ip is null or blank, whatever its other fields hold.
         */
        fun isEmpty() = ip.isNullOrBlank()

        internal fun withLocationFrom(other: Info?): Info {
            if (other == null) return this
            // Without a non-blank country in other, nothing is merged and this is returned
            // unchanged.
            val otherCountry = other.country?.trim()?.takeIf { it.isNotEmpty() } ?: return this
            // If this Info has no country, countryChanged is false, so its own details may stay;
            // for example, "de" against "DE" is no change.
            val countryChanged = country?.let { !otherCountry.equals(it, ignoreCase = true) } ?: false

            // Own location details only stay when they belong to the same country.
            fun keepOrDrop(value: String?) = if (countryChanged) null else value?.trim()?.takeIf { it.isNotEmpty() }

            // Other's non-blank names win, type keeps its own value before other's, and ip, isp,
            // organization, asn and source stay as they are.
            return copy(
                country = otherCountry,
                countryName = other.countryName?.trim()?.takeIf { it.isNotEmpty() } ?: keepOrDrop(countryName),
                region = other.region?.trim()?.takeIf { it.isNotEmpty() } ?: keepOrDrop(region),
                city = other.city?.trim()?.takeIf { it.isNotEmpty() } ?: keepOrDrop(city),
                type = type ?: other.type
            )
        }
    }
}
