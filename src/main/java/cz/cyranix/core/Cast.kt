package cz.cyranix.core

/**
 * A set of possible speakers with their grammatical gender, looked up by name.
 */
class Cast(characters: List<GameCharacter>) {

    private val byKey: Map<String, Gender>
    private val names: Map<String, Gender>
    private val nameRx: Regex?
    private val vocStart: Regex?
    private val vocEnd: Regex?

    init {
        val m = HashMap<String, Gender?>()
        val raw = HashMap<String, Gender?>()
        for (c in characters) {
            for (n in c.allNames) {
                put(m, TextLogic.simplify(n), c.gender)
                put(raw, n, c.gender)
            }
        }
        // The head word of a multi-word name also stands for the character; the first
        // character to claim a head word keeps it.
        for (c in characters) for (n in c.allNames) {
            val word = TextLogic.simplify(n).substringBefore(' ')
            if (word.length >= 3 && word != TextLogic.simplify(n) && word !in m) {
                m.putIfAbsent(word, c.gender)
            }
        }
        byKey = m.filterValues { it != null }.mapValues { it.value!! }
        names = raw.filterValues { it != null }.mapValues { it.value!! }
        val alt = names.keys.filter { it.length >= 2 }
            .takeUnless { it.isEmpty() }
            ?.sortedByDescending { it.length }
            ?.joinToString("|") { Regex.escape(it) }
        nameRx = alt?.let(::Regex)
        vocStart = nameRx?.let { Regex("""^\s*(?:(?:hey|oh|yo|listen|look|come on|okay|ok|well|damn|man)[,!]?\s+)?(""" + it.pattern + """)\s*[,!?]""", RegexOption.IGNORE_CASE) }
        vocEnd = nameRx?.let { Regex(""",\s*(""" + it.pattern + """)\s*[.!?…]*\s*$""", RegexOption.IGNORE_CASE) }
    }

    private fun put(m: HashMap<String, Gender?>, k: String, g: Gender) {
        if (k.isEmpty()) return
        m[k] = if (m.containsKey(k) && m[k] != g) null else g  // keep the name, mark the clash
    }

    fun isEmpty() = byKey.isEmpty()

    fun genderOf(name: String?): Gender? = name?.let { byKey[TextLogic.simplify(it)] }

    /** Gender of the character addressed by name, looked for first at the start of
     *  the line and then by the closing pattern. */
    fun addressee(source: String): Gender? {
        val m = vocStart?.find(source) ?: vocEnd?.find(source) ?: return null
        return genderOf(m.groupValues[1])
    }

    /** Name mentions in reading order with their start, end and gender. */
    fun mentions(text: String): List<Triple<Int, Int, Gender>> {
        val rx = nameRx ?: return emptyList()
        // a name glued to other letters is part of another word, not a mention
        return rx.findAll(text).mapNotNull {
            val l = if (it.range.first > 0) text[it.range.first - 1] else ' '
            val r = if (it.range.last + 1 < text.length) text[it.range.last + 1] else ' '
            if (l.isLetter() || r.isLetter()) null
            else Triple(it.range.first, it.range.last + 1, names[it.value] ?: return@mapNotNull null)
        }.toList()
    }

    companion object {
        val EMPTY = Cast(emptyList())
    }
}
