/*
 * Filters a markdown changelog down to the entries between a fixed base version and a target, then
 * renders single lines of markdown as styled Android text. select reads the body once, gathering
 * lines under each `#### ` header and handing every finished entry to its local flush;
 * appendInline is a separate builder extension driven by the inline regex, and its links click
 * through LinkSpan.
 */
package io.nekohasekai.sagernet.update

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.launchCustomTab
import io.nekohasekai.sagernet.update.Semver.compare
import io.nekohasekai.sagernet.update.Semver.parse

/** Picks and renders the release notes entries of a `CHANGELOG.md` body: only the entries
 * strictly newer than the installed 4.19.0 up to the target version are kept, and `-pre`
 * entries only when the target itself is a pre-release. */
abstract class ReleaseNotes {

    companion object {

        /** Entries (`#### x.y.z`/pre) strictly newer than 4.19.0 and up to [latest], in
         * file order, joined by a blank line; empty when [latest] cannot be parsed. */
        fun select(body: String, latest: String): String {
            val prev = parse(SagerNet.appVersionNameForDisplay) ?: return ""
            val cur = parse(latest) ?: return ""
            val pre = cur.pre.isNotEmpty()
            val out = ArrayList<String>()
            // Null until the first header, so any lines before it are never emitted.
            var block: String? = null
            val lines = ArrayList<String>()

            // Emits the collected entry when its version is in range and its body is not empty.
            fun flush() {
                val raw = block ?: return
                val e = parse(raw)
                if (e != null) {
                    val text = lines.joinToString("\n").trim()
                    // Entries equal to the base version or above the target are dropped, and an
                    // entry with a pre part survives only when the target has one too.
                    if (text.isNotEmpty() && compare(e, prev) > 0 && compare(e, cur) <= 0
                        && (e.pre.isEmpty() || pre)) out.add("#### $raw\n\n$text")
                }
            }
            for (l in body.lines()) {
                // Stripping the carriage return lets CRLF files match headers and bodies the same
                // way.
                val line = l.removeSuffix("\r")
                if (line.startsWith("#### ")) {
                    flush()
                    block = line.substring(5).trim()
                    lines.clear()
                } else lines.add(line)
            }
            // The last entry has no following header to trigger its flush.
            flush()
            return out.joinToString("\n\n")
        }

        /** Appends [line], rendering `**bold**`, `` `code` `` and `[label](url)` markup. */
        fun SpannableStringBuilder.appendInline(line: String) {
            var at = 0
            for (m in inline.findAll(line)) {
                append(line, at, m.range.first)
                // Text between matches is copied unstyled; at then skips past the match.
                at = m.range.last + 1
                val start = length
                val (bold, code, label, url) = m.destructured
                when {
                    bold.isNotEmpty() -> {
                        // Recursion lets code or links inside bold get their own spans, while
                        // start covers the whole bold output.
                        appendInline(bold)
                        setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    code.isNotEmpty() -> {
                        append(code)
                        setSpan(TypefaceSpan("monospace"), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    else -> {
                        // Each regex branch needs a non-empty group, so this branch is always the
                        // link.
                        append(label)
                        setSpan(LinkSpan(url), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            append(line, at, line.length)
        }

        val atxHeading = Regex("^#{1,6}\\s+")
        /**
         * Group order matches the destructuring order in appendInline.
         */
        val inline = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^\\]]+)]\\((https?://[^)\\s]+)\\)")
    }

    class LinkSpan(val url: String) : ClickableSpan() {
        override fun onClick(widget: View) = widget.context.launchCustomTab(url)
    }
}
