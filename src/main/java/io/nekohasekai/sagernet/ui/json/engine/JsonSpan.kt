/*
 * A half-open range [start, end) of character offsets into the source text of a parsed JSON
 * document. A string's span covers its quotes and a number's span covers its literal, so
 * text.substring(start, end) gives back exactly what was written.
 */
package io.nekohasekai.sagernet.ui.json.engine

data class JsonSpan(val start: Int, val end: Int)
