/*
 * Immutable node record; data-class equality compares every field, including delay and testedAt.
 */
package io.alrinix.model

data class ProxyNode(
    val id: Long, val tag: String, val type: String,
    val delay: Int, val testedAt: Long, val isSelector: Boolean,
)
