/*
 * Character checks of the editors' input validation. They are ASCII-only on purpose: a URL
 * scheme such as "https" or "naive+quic" may hold only ASCII letters, digits, '+', '-' and '.',
 * so a Unicode letter such as 'é', which Char.isLetterOrDigit accepts, must fail here.
 */
package io.nekohasekai.sagernet.validation

object Validation {

    /** True for 'a'..'z', 'A'..'Z' and '0'..'9' only. */
    fun asciiAlnum(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9'
}
