/*
 * What the "type" sort of a group compares: the protocol label (BY_TYPE) or the security rating
 * (BY_SECURITY). [value] is what a group stores in its typeSortBy field; a stored value that
 * matches no entry is read as BY_TYPE.
 */
package io.nekohasekai.sagernet.database

enum class TypeBy(val value: Int) {
    BY_TYPE(0),
    BY_SECURITY(1),
}
