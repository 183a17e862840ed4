/*
 * Extracts a bare file name from a Content-Disposition filename value by trimming quotes and any
 * directory path.
 */
package io.nekohasekai.sagernet.group

import kotlin.text.Regex

internal object SubscriptionFileName {
    // Extended (filename*) and plain filename parameters of a Content-Disposition value.
    val STAR = Regex("""(?i)(?:^|;)\s*filename\*\s*=\s*([^;]*)""")
    /**
     * filename* never matches here, because '*' is neither whitespace nor '='.
     */
    val PLAIN = Regex("""(?i)(?:^|;)\s*filename\s*=\s*([^;]*)""")

    fun clean(raw: String): String {
        var name = raw.trim().trim('"').trim()
        // Strip any directory component, coping whichever separator.
        name = name.substringAfterLast('/')
        name = name.substringAfterLast('\\')
        name = name.trim()
        return name
    }
}
