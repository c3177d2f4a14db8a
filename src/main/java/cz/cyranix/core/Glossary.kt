package cz.cyranix.core

/**
 * Glossary: protects names/terms before translation, fixes name genders (cs/sk) and holds a
 * curated sentence bank.
 *
 * [cast] is structured gender data (cs/sk) — the gender correctors read it.
 */
class Glossary(
    names: Collection<String> = emptyList(),
    terms: Map<String, String> = emptyMap(),
    sentences: Map<String, String> = emptyMap(),
    val cast: Cast = Cast.EMPTY,
    userTerms: Collection<String> = emptyList(),
) {
    /**
     * Names shorter than two characters are dropped, and duplicates are kept only once.
     */
    private val nameList = names.map { it.trim() }.filter { it.length >= 2 }.distinct()
    private val termMap: Map<String, String> = terms.entries
        .map { it.key.trim().lowercase() to it.value.trim() }
        .filter { it.first.length >= 2 && it.second.isNotEmpty() }
        .toMap()
    /**
     * Keys go through the same TextLogic.simplify as the lookup in sentence(), so both sides must
     * keep using it.
     */
    private val sentenceMap: Map<String, String> = sentences.entries
        .map { TextLogic.simplify(it.key) to it.value.trim() }
        .filter { it.first.isNotEmpty() && it.second.isNotEmpty() }
        .toMap()
    // Lowercased keys from the user's own list: a name that is also a term only takes the
    // term's translation when the user listed it.
    private val userKeys = userTerms.map { it.trim().lowercase() }.toHashSet()

    val size: Int
        get() = nameList.size + termMap.size + sentenceMap.size

    fun genders(lang: Lang, source: String, translated: String, speaker: String?, english: Boolean = true): String =
        when (lang) {
            // A source that isn't English is passed on as "", so the corrector works from the
            // translation alone.
            Lang.CS -> CzechGender.fix(cast, if (english) source else "", translated, speaker)
            Lang.SK -> SlovakGender.fix(cast, if (english) source else "", translated, speaker)
            else -> translated
        }

    // One alternation of the regex-escaped names and case-insensitive term keys, longest first,
    // followed by a street-name pattern. A name/term must be its own token (the look-around) so
    // it never matches inside a longer word.
    private val rx: Regex? = run {
        // Sorting puts longer patterns first, so "New York City" is tried before "New York". The
        // sort uses the pattern string, so a term counts five extra characters for its "(?i:" and
        // ")" wrapper.
        val alt = (nameList.map { literal(it) } + termMap.keys.map { "(?i:" + literal(it) + ")" })
            .sortedByDescending { it.length } + STREET
        // Group 1 captures the character before the match, which the replacement writes back as
        // pre.
        Regex("(^|[^A-Za-z'\\-])(" + alt.joinToString("|") + ")(?![A-Za-z\\-])")
    }

    /** Escapes regex metacharacters in [s]. */
    private fun literal(s: String): String = REGEX_SPECIAL.replace(s) { "\\" + it.value }

    /** The curated sentence for [text], or null. */
    fun sentence(text: String): String? = sentenceMap[TextLogic.simplify(text)]

    /** Replaces names/terms with numbered "[n]" placeholders (terms take their translation);
     *  [english] standardizes the text first. */
    fun prepare(text: String, english: Boolean = true): OfflinePrep.Prepared {
        val t = if (english) OfflinePrep.standardize(text) else text
        val r = rx ?: return OfflinePrep.Prepared(t, t, emptyList())
        val names = mutableListOf<String>()
        val protectedText = r.replace(t) { m ->
            val pre = m.groupValues[1]
            var name = m.groupValues[2]
            // Terms match case-insensitively, so the lookup key is lowercased the same way as
            // termMap's keys.
            termMap[name.lowercase()]?.let {
                // A name keeps its own surface unless the user's list also has it.
                val keepName = name in nameList && name.lowercase() !in userKeys
                if (!keepName) name = it
            }
            // A repeated name reuses its first number. For example, "Anna met Bob, Anna left"
            // becomes "[1] met [2], [1] left" with names [Anna, Bob].
            var idx = names.indexOf(name)
            if (idx < 0) { names.add(name); idx = names.size - 1 }
            "$pre[${idx + 1}]"
        }
        return OfflinePrep.Prepared(t, protectedText, names)
    }

    /** Translate with the sentence bank (curated, skips the engine) + name protection. */
    fun translate(text: String, translator: (String) -> String): String {
        // A curated sentence is returned as is, and the translator is never called.
        sentence(text)?.let { return it }
        val prep = prepare(text)
        if (prep.names.isNotEmpty()) {
            translator(prep.protectedText)?.let { out -> OfflinePrep.finish(prep, out)?.let { return it } }
        }
        // This also runs when finish gives null, so the translator can be called twice.
        return translator(prep.plain)
    }

    companion object {
        // Street-name protection (e.g. “49th Street”). A NEGATIVE look-ahead rejects common
        // capitalized leading words ("The Great Street" would otherwise match).
        private const val STREET =
            "(?:(?!(?:The|A|An|Take|Go|On|At|To|In|Down|Up|Our|My|Your|His|Her|Their|This|That|No|Hit|Get|Head|Meet|Off|Cross|Across|Turn|Back|Into|Onto|Near|Past|From|Via)\\b)" +
            "(?:[A-Z][A-Za-z'\\-]+|\\d+(?:st|nd|rd|th)?) ){1,3}" +
            "(?:Street|St|Avenue|Ave|Boulevard|Blvd|Drive|Road|Rd|Lane|Highway|Hwy|Parkway|Causeway|Expressway|Freeway|Court)"

        private val REGEX_SPECIAL = Regex("[\\\\^$.|?*+()\\[\\]{}]")

        /** The user list persists as "surface\ttranslation" lines. */
        fun parseUser(data: String?): LinkedHashMap<String, String> {
            val out = LinkedHashMap<String, String>()
            (data ?: "").split('\n').forEach { line ->
                val tab = line.indexOf('\t')
                // This skips lines with no tab and lines with an empty surface.
                if (tab <= 0) return@forEach
                val s = line.substring(0, tab).trim()
                val t = line.substring(tab + 1).trim()
                // A repeated surface overwrites the value but keeps its first position.
                if (s.isNotEmpty() && t.isNotEmpty()) out[s] = t
            }
            return out
        }

        /**
         * Tabs and newlines become spaces so that parseUser reads back one entry per line.
         */
        fun serializeUser(m: Map<String, String>): String =
            m.entries.joinToString("\n") { "${it.key.replace('\t', ' ').replace('\n', ' ')}\t" +
                "${it.value.replace('\t', ' ').replace('\n', ' ')}" }

        /** Whether [english] reads as a full sentence: it ends with sentence punctuation or has
         *  more than three words. */
        fun isSentence(english: String): Boolean {
            val t = english.trim()
            return t.isNotEmpty() && (t.last() in ".!?…" || t.split(Regex("\\s+")).size > 3)
        }
    }
}
