/*
 * Holds one shared SecureRandom and a private secret-and-persist decision record.
 */
package io.alrinix.bridge

import java.security.SecureRandom

object ControllerSecret {
    private data class Decision(
        val secret: String,
        val persist: Boolean,
    )

    private val secureRandom = SecureRandom()
}
