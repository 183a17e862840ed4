/*
 * Version numbers of the app's releases, read and ordered the way Semantic Versioning 2.0 orders
 * them. A Version holds its core parts (4, 19, 0) and its pre-release parts ("pre", "2") as given
 * by parse; compare, and compareTo through it, rank a pre-release below its release, so
 * 4.20.0-pre < 4.20.0 < 4.20.1.
 */
package io.nekohasekai.sagernet.update

object Semver {
    /** A parsed version: [core] numbers and [pre]-release identifiers, empty for a release. */
    class Version(val core: ArrayList<Int>, val pre: List<String>) : Comparable<Version> {
        override fun compareTo(other: Version): Int = compare(this, other)

        override fun toString(): String = core.joinToString(".") + if (pre.isEmpty()) "" else "-" + pre.joinToString(".")
    }

    private val FORM = Regex("[vV]?([0-9]+(?:\\.[0-9]+)*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?(?:\\+[0-9A-Za-z.-]+)?")

    /**
     * Reads "4.19.0", a tag such as "v4.20.0-pre.2", or a short "4.20"; build metadata after '+'
     * is dropped. Anything else, or a part too large for an Int, gives null.
     */
    fun parse(text: String): Version? {
        val match = FORM.matchEntire(text.trim()) ?: return null
        val core = match.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
        val pre = match.groupValues[2].takeIf { it.isNotEmpty() }?.split('.').orEmpty()
        return Version(ArrayList(core), pre)
    }

    /**
     * Orders [a] against [b]: core parts as numbers, a missing part counting as 0 (4.20 equals
     * 4.20.0); then a release above any of its pre-releases; then pre-release identifiers in turn,
     * numeric ones as numbers and below textual ones ("pre.2" < "pre.10" < "pre.a"), and a
     * shorter list first when it is a prefix of the other.
     */
    fun compare(a: Version, b: Version): Int {
        for (i in 0 until maxOf(a.core.size, b.core.size)) {
            val diff = a.core.getOrElse(i) { 0 }.compareTo(b.core.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        if (a.pre.isEmpty() || b.pre.isEmpty()) return b.pre.size.coerceAtMost(1) - a.pre.size.coerceAtMost(1)
        for (i in 0 until minOf(a.pre.size, b.pre.size)) {
            val x = a.pre[i]
            val y = b.pre[i]
            val xNumeric = x.all { it in '0'..'9' }
            val yNumeric = y.all { it in '0'..'9' }
            val diff = when {
                xNumeric && yNumeric -> x.trimStart('0').length.compareTo(y.trimStart('0').length)
                    .takeIf { it != 0 } ?: x.trimStart('0').compareTo(y.trimStart('0'))
                xNumeric -> -1
                yNumeric -> 1
                else -> x.compareTo(y)
            }
            if (diff != 0) return diff
        }
        return a.pre.size.compareTo(b.pre.size)
    }
}
