/*
 * Strict JSON (RFC 8259) parsing into JsonValue trees that remember where each value and key came
 * from, so an editor can point at the exact place of a value. Parser works over one text: it keeps
 * its cursor in pos and, when the text is not valid JSON, a message naming the offset in error.
 * Parsing never throws on bad input; it returns null and leaves the message behind.
 */
package io.nekohasekai.sagernet.ui.json.engine

object JsonTree {
    const val NULL = 1
    const val BOOL = 2
    const val NUMBER = 3
    const val STRING = 4
    const val ARRAY = 5
    const val OBJECT = 6

    /**
     * Nesting deeper than this is refused rather than parsed, so a hostile document such as
     * 100000 opening brackets ends in an error instead of a StackOverflowError.
     */
    const val MAX_DEPTH = 512

    /**
     * A parser positioned at [pos] in [text], with [error] empty until a parse fails. The three
     * fields are public state: after a failure pos is the offset where parsing stopped.
     */
    class Parser(var pos: Int, val text: String, var error: String) {
        constructor(text: String) : this(0, text, "")

        /**
         * Parses the whole text from [pos] as one JSON value. Only whitespace may follow it:
         * "{} x" fails with "unexpected content at 3".
         */
        internal fun parse(): JsonValue? {
            val value = value(0) ?: return null
            skipSpace()
            return if (pos < text.length) fail("unexpected content") else value
        }

        private fun fail(message: String): JsonValue? {
            if (error.isEmpty()) error = "$message at $pos"
            return null
        }

        private fun skipSpace() {
            while (pos < text.length && text[pos].let { it == ' ' || it == '\t' || it == '\n' || it == '\r' }) pos++
        }

        private fun value(depth: Int): JsonValue? {
            skipSpace()
            if (pos >= text.length) return fail("unexpected end of text")
            if (depth >= MAX_DEPTH) return fail("nesting too deep")
            val start = pos
            val value = when (text[pos]) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()?.let { JsonValue(STRING).apply { string = it } }
                't' -> literal("true")?.apply { bool = true }
                'f' -> literal("false")
                'n' -> literal("null")
                else -> number()
            } ?: return null
            value.span = JsonSpan(start, pos)
            return value
        }

        private fun literal(word: String): JsonValue? {
            if (!text.startsWith(word, pos)) return fail("invalid literal")
            pos += word.length
            return JsonValue(if (word == "null") NULL else BOOL)
        }

        private fun obj(depth: Int): JsonValue? {
            val value = JsonValue(OBJECT)
            pos++
            skipSpace()
            if (pos < text.length && text[pos] == '}') {
                pos++
                return value
            }
            while (true) {
                skipSpace()
                if (pos >= text.length || text[pos] != '"') return fail("expected a key")
                val keyStart = pos
                val key = string() ?: return null
                value.keys.add(key)
                value.keySpans.add(JsonSpan(keyStart, pos))
                skipSpace()
                if (pos >= text.length || text[pos] != ':') return fail("expected ':'")
                pos++
                value.members.add(value(depth + 1) ?: return null)
                skipSpace()
                when (text.getOrNull(pos)) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return value
                    }
                    else -> return fail("expected ',' or '}'")
                }
            }
        }

        private fun array(depth: Int): JsonValue? {
            val value = JsonValue(ARRAY)
            pos++
            skipSpace()
            if (pos < text.length && text[pos] == ']') {
                pos++
                return value
            }
            while (true) {
                value.elements.add(value(depth + 1) ?: return null)
                skipSpace()
                when (text.getOrNull(pos)) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return value
                    }
                    else -> return fail("expected ',' or ']'")
                }
            }
        }

        /** Reads a quoted string at pos and returns its decoded contents; raw control characters are refused. */
        private fun string(): String? {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) {
                    fail("unterminated string")
                    return null
                }
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> {
                        pos--
                        fail("control character in string")
                        return null
                    }
                    c != '\\' -> out.append(c)
                    else -> {
                        val escape = text.getOrNull(pos++)
                        when (escape) {
                            '"', '\\', '/' -> out.append(escape)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                val hex = if (pos + 4 <= text.length) text.substring(pos, pos + 4) else ""
                                val code = if (hex.length == 4 && hex.all { it.isAsciiDigit() || it.lowercaseChar() in 'a'..'f' }) hex.toInt(16) else -1
                                if (code < 0) {
                                    fail("invalid \\u escape")
                                    return null
                                }
                                out.append(code.toChar())
                                pos += 4
                            }
                            else -> {
                                pos--
                                fail("invalid escape")
                                return null
                            }
                        }
                    }
                }
            }
        }

        /** Reads -?int(.frac)?(exp)? with no leading zeros, as JSON has it: "01" and "1." fail. */
        private fun number(): JsonValue? {
            val start = pos
            if (text.getOrNull(pos) == '-') pos++
            when {
                text.getOrNull(pos) == '0' -> pos++
                text.getOrNull(pos)?.isAsciiDigit() == true -> while (text.getOrNull(pos)?.isAsciiDigit() == true) pos++
                else -> {
                    pos = start
                    return fail("unexpected character")
                }
            }
            if (text.getOrNull(pos) == '.') {
                pos++
                if (!digits()) return fail("expected a digit")
            }
            if (text.getOrNull(pos) == 'e' || text.getOrNull(pos) == 'E') {
                pos++
                if (text.getOrNull(pos) == '+' || text.getOrNull(pos) == '-') pos++
                if (!digits()) return fail("expected a digit")
            }
            return JsonValue(NUMBER).apply { number = text.substring(start, pos).toDouble() }
        }

        private fun digits(): Boolean {
            val start = pos
            while (text.getOrNull(pos)?.isAsciiDigit() == true) pos++
            return pos > start
        }

        private fun Char.isAsciiDigit() = this in '0'..'9'
    }
}
