/*
 * The text side of the document model. parseObject and parseObjectOrNull read JSON text into a
 * JsonObject, write prints any value back as compact JSON, fromOrgJsonValue carries a value
 * parsed by org.json over, and normalize is the one gate every value passes on its way into a
 * JsonObject or JsonArray. Inside a tree, whole-number literals are Long, other numbers Double,
 * null is JsonNull.INSTANCE, and strings, booleans, objects and arrays stand as themselves, so
 * typed reads only ever meet those kinds.
 */
package io.nekohasekai.sagernet.document.json

import io.nekohasekai.sagernet.ui.json.engine.JsonTree
import io.nekohasekai.sagernet.ui.json.engine.JsonValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object written in [text], or null when the text is not valid JSON or holds another kind of
 * value: "[1]" and "{" both give null. Parsing is strict (RFC 8259); for a key given twice the
 * later value wins.
 */
fun parseObjectOrNull(text: String): JsonObject? {
    val root = JsonTree.Parser(text).parse() ?: return null
    return if (root.type == JsonTree.OBJECT) fromTree(text, root) as JsonObject else null
}

/**
 * As [parseObjectOrNull], but text that is not a JSON object gives an empty object, in line with
 * the model's typed reads: a custom profile whose "config" is blank or broken reads as having no
 * keys rather than failing the whole row.
 */
fun parseObject(text: String): JsonObject = parseObjectOrNull(text) ?: JsonObject()

/**
 * Converts a tree from [JsonTree.Parser] over [text]. A number keeps its literal's kind: "7"
 * becomes the Long 7 and "7.0" the Double 7.0; an integer literal too large for a Long,
 * such as 99999999999999999999, falls back to its Double value.
 */
private fun fromTree(text: String, value: JsonValue): Any? = when (value.type) {
    JsonTree.OBJECT -> JsonObject().apply {
        for (i in value.keys.indices) set(fromTree(text, value.members[i]), value.keys[i])
    }
    JsonTree.ARRAY -> JsonArray().apply { for (element in value.elements) add(fromTree(text, element)) }
    JsonTree.STRING -> value.string
    JsonTree.NUMBER -> {
        val literal = text.substring(value.span.start, value.span.end)
        if (literal.any { it == '.' || it == 'e' || it == 'E' }) value.number else literal.toLongOrNull() ?: value.number
    }
    JsonTree.BOOL -> value.bool
    else -> JsonNull.INSTANCE
}

/**
 * Carries a value produced by org.json (JSONTokener.nextValue, JSONObject.get) into the document
 * model: JSONObject and JSONArray become JsonObject and JsonArray in their own order,
 * JSONObject.NULL becomes JsonNull, and numbers and strings pass through [normalize].
 */
fun fromOrgJsonValue(value: Any?): Any? = when (value) {
    is JSONObject -> JsonObject().apply {
        for (key in value.keys()) set(fromOrgJsonValue(value.opt(key)), key)
    }
    is JSONArray -> JsonArray().apply { for (i in 0 until value.length()) add(fromOrgJsonValue(value.opt(i))) }
    JSONObject.NULL -> JsonNull.INSTANCE
    else -> normalize(value)
}

/**
 * The form a value takes inside a tree. Every integral number becomes a Long and every other
 * number a Double, so an Int 443 set by one caller equals the 443 parsed from text; null becomes
 * JsonNull. Values JSON cannot hold fail: NaN, the infinities and objects of other classes throw
 * IllegalArgumentException.
 */
internal fun normalize(value: Any?): Any? = when (value) {
    null -> JsonNull.INSTANCE
    is String, is Boolean, is JsonObject, is JsonArray, is JsonNull -> value
    is Long -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Double, is Float -> (value as Number).toDouble().also {
        require(it.isFinite()) { "JSON cannot hold the number $it" }
    }
    is CharSequence -> value.toString()
    else -> throw IllegalArgumentException("not a JSON value: ${value.javaClass.name}")
}

/**
 * Compact JSON text of [value] (no spaces), keys in insertion order; the value goes through
 * [normalize] first, so write(null) is "null". Strings escape the quote, the backslash and the
 * control characters, e.g. a tab as \t and U+0001 as \u0001; other characters are written as they are.
 */
fun write(value: Any?): String = StringBuilder().also { writeTo(it, normalize(value)) }.toString()

private fun writeTo(out: StringBuilder, value: Any?) {
    when (value) {
        is JsonObject -> {
            out.append('{')
            var first = true
            for ((key, member) in value.map) {
                if (!first) out.append(',')
                first = false
                writeString(out, key)
                out.append(':')
                writeTo(out, member)
            }
            out.append('}')
        }
        is JsonArray -> {
            out.append('[')
            value.list.forEachIndexed { i, element ->
                if (i > 0) out.append(',')
                writeTo(out, element)
            }
            out.append(']')
        }
        is String -> writeString(out, value)
        else -> out.append(value.toString())
    }
}

private fun writeString(out: StringBuilder, text: String) {
    out.append('"')
    for (c in text) {
        when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
        }
    }
    out.append('"')
}
