package cz.cyranix.core

/**
 * Oprava rodu v přeložené replice (čeština/slovenština). Stroj překládá „I was tired“ obvykle
 * v mužském rodu; tady se tvary kolem pomocného slovesa přepíšou na rod mluvčího (1. osoba),
 * oslovené postavy (2. osoba, rozkaz) a jmenované postavy (3. osoba) podle [Cast].
 */
abstract class GenderRules(private val words: GenderWords) {

    /** Nepravidelné krátké tvary mužský → ženský. */
    protected val short: Map<String, String> = words.short

    /** Tytéž tvary ženský → mužský. */
    protected val shortF: Map<String, String> = words.short.entries.associate { it.value to it.key }

    /** [w] (malými písmeny) v rodu [g], beze změny když už v něm je, jinak null. */
    abstract fun form(w: String, g: Gender, adjectiveOnly: Boolean): String?

    private class Tok(val start: Int, val end: Int, val text: String, val low: String, val clause: Int)

    /**
     * Přepíše [translated]: [speaker] dává rod 1. osoby, oslovení v anglickém [source] rod 2. osoby
     * a jména z [cast] v textu rod 3. osoby. Bez známého rodu vrací text beze změny.
     */
    fun fix(cast: Cast, source: String, translated: String, speaker: String?): String {
        if (cast.isEmpty() || translated.isBlank()) return translated
        val me = cast.genderOf(speaker)
        val you = cast.addressee(source)
        val toks = tokens(translated)
        val out = arrayOfNulls<String>(toks.size)

        for ((i, t) in toks.withIndex()) {
            val w = t.low
            val first = w in words.aux1
            val second = w in words.aux2
            if (!first && !second) continue
            val g = (if (first) me else you) ?: continue
            if (toks.any { it.clause == t.clause && it.low in words.aux12Extra }) continue
            // Slovo, které bývá i zvratné zájmeno, platí jen bez jiného určitého slovesa ve větě.
            if (w in words.aux2Doubtful && toks.any {
                    it !== t && it.clause == t.clause && (it.low in words.aux1 ||
                        (it.low in words.link3 && it.low !in words.been) ||
                        (it.low in words.aux2 && it.low !in words.aux2Doubtful))
                }) continue
            // …a jen když anglický originál tu osobu opravdu má.
            if (w in words.notAux12 && !(if (first) FIRST_EN else SECOND_EN).containsMatchIn(source)) continue
            if (w in words.imperative) {
                forward(toks, i + 1, g, true, words.fillers, out)
            } else {
                backward(toks, i - 1, g, out)
                forward(toks, i + 1, g, false, words.fillers, out)
            }
        }

        // 3. osoba: jméno, pak sponové sloveso nebo rovnou příčestí či přídavné jméno.
        for ((_, end, g) in cast.mentions(translated)) {
            val name = toks.indexOfLast { it.start < end }
            val from = name + 1
            if (name < 0 || from >= toks.size || toks[from].clause != toks[name].clause) continue
            forward(toks, from, g, false, words.fillers + words.fillers3Extra, out, third = true)
        }

        if (out.all { it == null }) return translated
        val sb = StringBuilder()
        var pos = 0
        for ((i, t) in toks.withIndex()) {
            val r = out[i] ?: continue
            sb.append(translated, pos, t.start).append(sameCase(t.text, r))
            pos = t.end
        }
        return sb.append(translated, pos, translated.length).toString()
    }

    // Jde od [from] dopředu: přeskočí výplňová slova, převede první rodové slovo; za sponou
    // (byl, je, bude…) pokračuje k přídavnému jménu.
    private fun forward(
        toks: List<Tok>, from: Int, g: Gender, adjectiveOnly: Boolean, fillers: Set<String>,
        out: Array<String?>, third: Boolean = false,
    ) {
        var adj = adjectiveOnly
        var done = false
        var i = from
        while (i < toks.size && toks[i].clause == toks[from].clause) {
            val w = toks[i].low
            val link = !done && (if (third) w in words.link3 else w in words.been)
            if (!link && w in words.alone) {
                convert(toks, i, g, false, out)
            } else if (link) {
                convert(toks, i, g, false, out)
                adj = true
            } else if (w !in fillers) {
                // Po převedeném slově se hledá už jen „sám“ („zvládl jsem to sám“).
                if (done || w in words.clause || w in words.subord || w in words.male) return
                convert(toks, i, g, adj, out)
                done = true
            }
            i++
        }
    }

    // Příčestí nebo krátký tvar těsně před pomocným slovesem („Byl jsem“, „Rád bych“).
    private fun backward(toks: List<Tok>, from: Int, g: Gender, out: Array<String?>) {
        var i = from
        while (i >= 0 && toks[i].clause == toks[from + 1].clause) {
            val w = toks[i].low
            if (w in words.alone || w !in words.fillers) {
                if (w !in words.clause && w !in words.subord && w !in words.male) convert(toks, i, g, false, out)
                return
            }
            i--
        }
    }

    private fun convert(toks: List<Tok>, i: Int, g: Gender, adjectiveOnly: Boolean, out: Array<String?>) {
        if (out[i] != null) return
        val w = toks[i].low
        if (w in words.notPart) return
        val f = form(w, g, adjectiveOnly) ?: return
        if (f != w) out[i] = f
    }

    // Slova textu; každé interpunkční znaménko mezi nimi začíná novou větu.
    private fun tokens(text: String): List<Tok> {
        var clause = 0
        var pos = 0
        return WORD.findAll(text).map { m ->
            if (text.substring(pos, m.range.first).any { it in BREAKS }) clause++
            pos = m.range.last + 1
            Tok(m.range.first, pos, m.value, m.value.lowercase(), clause)
        }.toList()
    }

    private fun sameCase(orig: String, w: String): String = when {
        orig.length > 1 && orig.all { !it.isLetter() || it.isUpperCase() } -> w.uppercase()
        orig[0].isUpperCase() -> w.replaceFirstChar { it.uppercaseChar() }
        else -> w
    }

    companion object {
        private val WORD = Regex("\\p{L}+")
        private const val BREAKS = ",.;:!?…–—()\"„“”«»\n"
        private val FIRST_EN = Regex("\\b(I|[Mm]e|[Mm]y|[Mm]yself)\\b")
        private val SECOND_EN = Regex("\\b(you|your|yourself)\\b", RegexOption.IGNORE_CASE)
    }
}
