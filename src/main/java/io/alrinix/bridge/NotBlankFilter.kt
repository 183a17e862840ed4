/*
 * Predicate passing only strings containing some non-whitespace character.
 */
package io.alrinix.bridge

object NotBlankFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = !(it as String).isBlank()
}
