/*
 * Immutable run status: connected while the service runs, switching while it starts or stops, the
 * label the dashboard shows for that state, and the anchor of the connected timer, which is null
 * while not connected; remote defaults to false.
 */
package io.alrinix.model

data class AlrinixStatus(
    val connected: Boolean, val switching: Boolean, val label: String,
    val uptimeSinceElapsed: Long?, val remote: Boolean = false,
)
