/*
 * Four result holders: Unknown carries no value, and the others carry one string.
 */
package io.alrinix.bridge

internal object SecureCall {
    data class Seal(val value: String)

    object Unknown

    data class Open(val value: String)

    data class Invalid(val reason: String)
}
