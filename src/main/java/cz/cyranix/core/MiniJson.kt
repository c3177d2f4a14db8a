/*
 * Parses JSON text by recursive descent. `parse` builds a Parser, reads one value, and then
 * requires that only whitespace remains. The Parser keeps a single cursor `index`, and every
 * reader moves it past what it consumed. `value` chooses a reader from the first non-whitespace
 * character, while `obj` and `arr` call `value` back for each member inside `nested`. Parse errors
 * surface as IllegalArgumentException.
 */
package cz.cyranix.core

/**
 * Malý JSON parser bez externích závislostí.
 *
 * Vrací: null, Boolean, Long, Double, String,
 *        List<Any?>, Map<String, Any?>.
 *
 * Vnoření objektů a polí je omezeno na 32 úrovní.
 */
object MiniJson {
    fun parse(text: String): Any? {
        val parser = Parser(text)
        val v = parser.value()
        parser.skipWhitespace()
        // Trailing content fails here: for "1 2", `value` stops after 1, and the skip leaves
        // `index` at the 2.
        require(parser.index == text.length) { "JSON: text navíc" }
        return v
    }

    /**
     * Any parse failure, or a valid document that is not an object such as "[1]", yields null.
     */
    fun obj(text: String): Map<String, Any?>? =
        runCatching { parse(text) as? Map<String, Any?> }.getOrNull()

    private class Parser(private val s: String) {
        var index = 0
        fun skipWhitespace() { while (index < s.length && s[index] in " \t\r\n") index++ }

        fun value(): Any? {
            skipWhitespace()
            require(index < s.length) { "JSON: konec" }
            return when (s[index]) {
                '{' -> nested { obj() }
                '[' -> nested { arr() }
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> num()
            }
        }

        private var depth = 0
        // Depth rises before `fn` runs and drops in finally, so a thrown error leaves the count
        // balanced. The 33rd open bracket fails.
        private fun <T> nested(fn: () -> T): T {
            require(++depth <= 32) { "JSON: příliš hluboko" }
            try { return fn() } finally { depth-- }
        }

        private fun word(w: String, v: Any?): Any? {
            require(s.startsWith(w, index)) { "JSON: $w" }
            index += w.length
            return v
        }

        private fun num(): Any {
            // `find` scans forward from `index`, so a number further on could match. The next
            // check rejects a match that does not start exactly at the cursor, which also rules
            // out forms such as "+1" or ".5".
            val m = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").find(s, index)
            require(m != null && m.range.first == index) { "JSON: číslo" }
            index = m.range.last + 1
            val t = m.value
            // Only a plain integer becomes a Long. "1e2" gives 100.0, and "9223372036854775808"
            // overflows Long and falls back to Double.
            return if (m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) {
                t.toLongOrNull() ?: t.toDouble()
            } else {
                t.toDouble()
            }
        }

        private fun str(): String {
            index++
            val b = StringBuilder()
            while (index < s.length) {
                val c = s[index++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        require(index < s.length)
                        when (val e = s[index++]) {
                            '"' -> b.append('"'); '\\' -> b.append('\\'); '/' -> b.append('/')
                            'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                            'n' -> b.append('\n'); 'r' -> b.append('\r'); 't' -> b.append('\t')
                            'u' -> { require(index + 4 <= s.length); b.append(s.substring(index, index + 4).toInt(16).toChar()); index += 4 }
                            else -> b.append(e)
                        }
                    }
                    else -> b.append(c)
                }
            }
            // Reached when the input ends before a closing quote.
            throw IllegalArgumentException("JSON: neukončený text")
        }

        private fun obj(): Map<String, Any?> {
            index++
            val out = LinkedHashMap<String, Any?>()
            skipWhitespace()
            // "{}" is handled before the loop, so every pass of the loop expects a key.
            // "{\"a\":1,}" then fails at the key check.
            if (index < s.length && s[index] == '}') { index++; return out }
            while (true) {
                skipWhitespace()
                require(index < s.length && s[index] == '"') { "JSON: klíč" }
                val key = str()
                skipWhitespace()
                require(index < s.length && s[index] == ':') { "JSON: dvojtečka" }
                index++
                out[key] = value()
                skipWhitespace()
                require(index < s.length) { "JSON: konec objektu" }
                when (s[index]) { ',' -> index++; '}' -> { index++; return out }; else -> throw IllegalArgumentException("JSON: konec objektu") }
            }
        }

        private fun arr(): List<Any?> {
            index++
            val out = ArrayList<Any?>()
            skipWhitespace()
            // For "[1,]", `value` meets ']' and falls through to `num`, which rejects it.
            if (index < s.length && s[index] == ']') { index++; return out }
            while (true) {
                out += value()
                skipWhitespace()
                require(index < s.length) { "JSON: konec pole" }
                when (s[index]) { ',' -> index++; ']' -> { index++; return out }; else -> throw IllegalArgumentException("JSON: konec pole") }
            }
        }
    }
}
