/*
 * Checks the JSON document layer end to end. parseObject reads strict JSON, keeping integers as
 * Long and fractions or out-of-range numbers as Double, with a later duplicate key replacing the
 * earlier one. Malformed text gives null from parseObjectOrNull and an empty object from
 * parseObject. JsonTree.Parser reports the offset where it stopped and the spans of the root and
 * its keys. Writing normalizes numbers and escapes control characters, and values read by org.json
 * are carried into the same types.
 */
package io.nekohasekai.sagernet.document.json

import io.nekohasekai.sagernet.ui.json.engine.JsonSpan
import io.nekohasekai.sagernet.ui.json.engine.JsonTree
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonTextTest {
    @Test
    fun parsesStrictlyAndKeepsNumberKinds() {
        // "c" is beyond the Long range, so it becomes the Double 1e20. The second "a" replaces the
        // first, and -2e1 reads as the Double -20.0.
        val doc = parseObject("""{"a":1,"b":1.0,"c":99999999999999999999,"s":"x\u0041\n","n":null,"a":-2e1}""")
        assertEquals(-20.0, doc.map["a"])
        assertEquals(1.0, doc.map["b"])
        assertEquals(1e20, doc.map["c"])
        assertEquals("xA\n", doc.string("s"))
        assertEquals(JsonNull.INSTANCE, doc.map["n"])
        assertEquals(1L, parseObject("""{"k":[1]}""").array("k").list[0])
        // Each case breaks one rule: empty text, a top-level array, an unclosed or trailing brace,
        // single quotes, a leading zero, a bare dot, a raw tab inside a string, a cut-off literal.
        for (bad in listOf("", "[1]", "{", "{} x", "{'a':1}", "{\"a\":01}", "{\"a\":1.}", "{\"a\":\"\t\"}", "{\"a\":tru}")) {
            assertNull(bad, parseObjectOrNull(bad))
            assertEquals(bad, 0, parseObject(bad).size)
        }
        assertNull(parseObjectOrNull("[".repeat(JsonTree.MAX_DEPTH + 1)))
    }

    @Test
    fun parserReportsWhereItStoppedAndSpans() {
        val parser = JsonTree.Parser("""{"a": [true, nul]}""")
        assertNull(parser.parse())
        // Offset 13 is where "nul" begins: the brace is at 0, the bracket at 6, "true," runs from
        // 7 to 11 and a space sits at 12.
        assertEquals("invalid literal at 13", parser.error)
        val root = JsonTree.Parser(""" {"k" : "v", "k": 2.5} """).parse()!!
        // Spans use an exclusive end: the root runs from the brace at 1 to 22, just past the
        // closing brace at 21, so the outer spaces are left out.
        assertEquals(JsonSpan(1, 22), root.span)
        assertEquals(listOf(JsonSpan(2, 5), JsonSpan(13, 16)), root.keySpans)
        assertEquals(2.5, root.member("k")!!.number, 0.0)
    }

    @Test
    fun writeNormalizesAndEscapes() {
        val obj = JsonObject()
        obj.set(443, "port")
        obj.set("q\"\\\t\u0001é", "s")
        obj.set(null, "n")
        obj.set(JsonArray().apply { add(1.5f); add(true) }, "list")
        assertEquals("""{"port":443,"s":"q\"\\\t\u0001é","n":null,"list":[1.5,true]}""", obj.toString())
        assertEquals(obj, parseObject(write(obj)))
        assertEquals(443L, parseObject(write(obj)).integer("port"))
        for (bad in listOf(Double.NaN, Any())) {
            assertTrue(runCatching { obj.set(bad, "x") }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun carriesOrgJsonValuesOver() {
        val value = fromOrgJsonValue(JSONTokener("""{"b":[1,"x",null],"a":{"c":2.5}}""").nextValue()) as JsonObject
        assertEquals("""{"b":[1,"x",null],"a":{"c":2.5}}""", write(value))
        // strings() turns the non-string elements, the number 1 and null, into "".
        assertEquals(listOf("", "x", ""), value.array("b").strings())
    }
}
