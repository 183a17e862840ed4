/*
 * Pretty printing of a JsonTree over its source text: two spaces a level, one member or element
 * a line, keys and members in source order (duplicates kept), "{}" and "[]" for empty ones.
 * Numbers are copied from their literal in the text, so 1.0 stays 1.0 and a 20-digit id keeps
 * every digit instead of passing through a Double.
 */
package io.nekohasekai.sagernet.ui.json.engine

import io.nekohasekai.sagernet.document.json.write as writeJson

object JsonFormatter {

    /** Appends [value], parsed from [text], at nesting depth [indent] to [builder]. */
    internal fun write(text: String, value: JsonValue, indent: Int, builder: StringBuilder) {
        when (value.type) {
            JsonTree.NULL -> builder.append("null")
            JsonTree.BOOL -> builder.append(value.bool)
            JsonTree.NUMBER -> builder.append(text, value.span.start, value.span.end)
            JsonTree.STRING -> builder.append(writeJson(value.string))
            JsonTree.ARRAY -> block(builder, '[', ']', value.elements.size, indent) { i ->
                write(text, value.elements[i], indent + 1, builder)
            }
            JsonTree.OBJECT -> block(builder, '{', '}', value.keys.size, indent) { i ->
                builder.append(writeJson(value.keys[i])).append(": ")
                write(text, value.members[i], indent + 1, builder)
            }
        }
    }

    /** Writes [count] items between [open] and [close], each on its own line one level in. */
    private inline fun block(
        builder: StringBuilder, open: Char, close: Char, count: Int, indent: Int, item: (Int) -> Unit,
    ) {
        builder.append(open)
        if (count == 0) {
            builder.append(close)
            return
        }
        for (i in 0 until count) {
            builder.append(if (i == 0) "\n" else ",\n")
            repeat(indent + 1) { builder.append("  ") }
            item(i)
        }
        builder.append('\n')
        repeat(indent) { builder.append("  ") }
        builder.append(close)
    }
}
