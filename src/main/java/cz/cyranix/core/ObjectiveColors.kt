package cz.cyranix.core

/**
 * Obarvení JEDNOHO celistvého objective textu – sousední slova stejného
 * kvantovaného odstínu se slučují do běhů, které se pak dohledávají v textu.
 */
object ObjectiveColors {
    data class Run(val text: String, val color: Int)

    /** Slova (a barva, null = bez barvy) → běhy slov stejného kvantovaného odstínu. */
    fun runs(words: List<String>, colors: List<Int?>): List<Run> {
        val out = ArrayList<Run>()
        var curColor: Int? = null
        val curText = StringBuilder()
        fun flush() {
            val c = curColor
            val t = curText.toString().trim()
            // Běh bez alfanumerického obsahu (jen interpunkce) se zahazuje.
            if (c != null && t.any { it.isLetterOrDigit() }) out.add(Run(t, c))
            curText.setLength(0)
        }
        for (i in words.indices) {
            // Words without a colour give q = null. They append nothing, but they still end the
            // current run.
            val q = colors.getOrNull(i)?.let { NameColor.nearest(it) }
            if (q != curColor) {
                flush()
                curColor = q
            }
            if (q != null) curText.append(words[i]).append(' ')
        }
        flush()
        return out
    }

    /** Jádro slova bez obklopující interpunkce („slovo," → „slovo") pro hledání v textu.
     *  Vnitřní `'`/`-` zůstávají. */
    fun core(s: String): String {
        val t = s.trim()
        var a = 0
        // With no letter or digit, a moves past b and the result is empty. For example, "--" gives
        // "".
        var b = t.length - 1
        while (a <= b && !t[a].isLetterOrDigit()) a++
        while (b >= a && !t[b].isLetterOrDigit()) b--
        return t.substring(a, b + 1)
    }

    /** Najde needle (celé/jádro slova, bez ohledu na velikost písmen) v textu, NE uvnitř
     *  delšího slova; za nálezem povolí nejvýš 3 písmena koncovky. Rozsahy v taken se
     *  přeskakují; jinak se zkusí hledání podle kmene. null = není tam. */
    fun locate(text: String, needle: String, taken: List<IntRange> = emptyList()): IntRange? {
        val core = this.core(needle)
        for (key in listOf(needle.trim(), core).distinct()) {
            // Keys with fewer than two letters or digits are skipped, so single characters are
            // never searched for.
            if (key.count { it.isLetterOrDigit() } < 2) continue
            var start = 0
            while (true) {
                val i = text.indexOf(key, start, ignoreCase = true)
                if (i < 0) break
                // The next search starts one character later, so overlapping occurrences are tried
                // too.
                start = i + 1
                // The left word boundary is checked only when the key starts with a letter or
                // digit.
                val okL = !(i > 0 && text[i - 1].isLetterOrDigit() && key[0].isLetterOrDigit())
                var e = i + key.length
                var tail = 0
                // Ending letters are added only after a key ending in a letter or digit. More than
                // three rejects this occurrence.
                while (e < text.length && text[e].isLetter()
                    && key.last().isLetterOrDigit()) { e++; tail++ }
                // The span is rejected if it overlaps any taken range; both ends are inclusive.
                if (okL && tail <= 3 && taken.none { it.first <= e - 1 && i <= it.last })
                    return i until e
            }
        }
        return locateStem(text, needle, taken)
    }

    /** Záložní hledání podle kmene: slovům o délce ≥ 4 končícím samohláskou se koncovka
     *  odřízne a za každým slovem se povolí až 3 písmena; rozsahy v taken se přeskakují. */
    private fun locateStem(text: String, needle: String, taken: List<IntRange>): IntRange? {
        val comps = Regex("\\s+").split(core(needle)).filter(String::isNotEmpty)
        if (comps.isEmpty() || comps.none { it.length >= 4 && it.last()
                .lowercaseChar().let(ENDINGS::contains) }) return null
        // Example: "velká mise" becomes the pattern velk\p{L}{0,3}\s+mis\p{L}{0,3}.
        val pat = comps.joinToString("\\s+") {
            Regex.escape(if (it.length >= 4 && it.last().lowercaseChar().let(ENDINGS::contains)) it.dropLast(1) else it) +
                    "\\p{L}{0,3}" }
        for (m in Regex("(?<![\\p{L}\\p{N}])$pat(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE).findAll(text))
            if (taken.none { it.first <= m.range.last && m.range.first <= it.last })
                return m.range
        return null
    }
    private const val ENDINGS = "aeiouyáéíóúůýě"

    /** Nalezené rozsahy (řazené podle začátku) → části celistvého textu s barvou;
     *  překrývající se nebo přesahující rozsahy se přeskočí. null, nemá-li žádná
     *  část barvu. */
    fun parts(text: String, spans: List<Pair<IntRange, Int>>): List<ObjectivePart>? {
        if (spans.isEmpty()) return null
        val out = ArrayList<ObjectivePart>()
        var prev = 0
        for ((r, c) in spans.sortedBy { it.first.first }) {
            // prev is the exclusive end of the last emitted part. Ranges starting before it or
            // ending past the text are dropped.
            if (r.first < prev || r.last >= text.length) continue
            if (r.first > prev) out.add(ObjectivePart(text.substring(prev, r.first), null))
            out.add(ObjectivePart(text.substring(r.first, r.last + 1), c))
            prev = r.last + 1
        }
        if (prev < text.length) out.add(ObjectivePart(text.substring(prev), null))
        return if (out.any { it.color != null }) out else null
    }
}
