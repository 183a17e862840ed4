/*
 * Immutable run status; startedAt may be null and remote defaults to false.
 */
package io.alrinix.model

data class AlrinixStatus(
    val running: Boolean, val transitioning: Boolean, val statusText: String,
    val startedAt: Long?, val remote: Boolean = false,
)
