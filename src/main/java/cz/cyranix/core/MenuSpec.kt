package cz.cyranix.core

/**
 * Per-game menu knowledge.
 *
 *  - [pause]: pause-menu labels.
 *  - [tabs]: journal / inventory tab labels.
 *  - [words]: a stand-alone word table per language code, looked up by the bare source word or
 *    phrase.
 *  - [sub]: pause-submenu labels.
 *  - [photoHeads]: photo column heads.
 *  - [photoButtons]: photo button labels.
 *  - [layout]: the menu layout.
 *
 * [cover] maps an OCR'd line onto the table entries it contains, or to nothing.
 */
class MenuSpec(
    val pause: List<String>,
    val tabs: List<String>,
    val words: Map<String, Map<String, String>> = emptyMap(),
    val sub: List<String> = emptyList(),
    val photoHeads: List<String> = emptyList(),
    val photoButtons: List<String> = emptyList(),
    val layout: MenuLayout = MenuLayout(),
) {
    // Simplified label -> original label.
    internal val pauseKeys: Map<String, String> = pause.associateBy { TextLogic.simplify(it) }
    /**
     * If two labels simplify alike, associateBy keeps the later one.
     */
    internal val subKeys: Map<String, String> = sub.associateBy { TextLogic.simplify(it) }
    internal val photoHeadKeys: Map<String, String> = photoHeads.associateBy { TextLogic.simplify(it) }
    internal val photoButtonKeys: Map<String, String> = photoButtons.associateBy { TextLogic.simplify(it) }
    internal val tabKeys: Map<String, String> = tabs.associateBy { TextLogic.simplify(it) }

    // Per-language map keyed by a stripped label signature.
    private val wordKeys: Map<String, Map<String, String>> =
        words.mapValues { (_, inner) -> inner.entries.associate { (k, v) -> key(k) to v } }

    // Reverse index for [cover]: per language, first content-token -> the (signature, translation)
    // entries to try, longest first (so the most specific phrase wins).
    private val descs: Map<String, Map<String, List<Desc>>> =
        words.mapValues { (_, inner) ->
            inner.mapNotNull { (k, v) -> sig(k).takeIf { it.size >= 4 }?.let { Desc(it, v) } }
                .groupBy { it.toks[0] }.mapValues { (_, l) -> l.sortedByDescending { it.toks.size } }
        }

    /** Stand-alone translation for one word/phrase, else null. */
    fun word(lang: Lang, item: String): String? = wordKeys[lang.code]?.get(key(item))

    private class Desc(val toks: List<String>, val tr: String)

    /**
     * "Music V01ume" becomes "musicvo1ume": lowercased, 0 read as o, then only letters and digits
     * kept.
     */
    private fun key(t: String) = t.lowercase().replace('0', 'o').filter { it.isLetterOrDigit() }

    /**
     * English tooltips often get one glyph wrong ("Right Stldck" for "Right Stick", "Music V01ume"
     * for "Music Volume"). If that normalizes to within one edit of exactly one known word/phrase,
     * return its translation.
     */
    fun near(lang: Lang, item: String): String? {
        // An exact hit always wins over fuzzy matching.
        word(lang, item)?.let { return it }
        val q = key(item)
        if (q.length < 3) return null
        val candidates = wordKeys[lang.code] ?: return null
        // One edit changes length by at most one, so the length window only prunes keys that could
        // never pass.
        val matches = candidates.entries.filter { (k, _) ->
            k.length >= 4 && k.length in (q.length - 1)..(q.length + 1) &&
                k.length <= 24 && TextLogic.levenshtein(q, k) <= 1
        }
        // Two or more near matches count as ambiguous and give null.
        return matches.singleOrNull()?.value
    }

    /**
     * Tokens of two chars or fewer are dropped, e.g. "Go to Map" gives ["map"].
     */
    private fun sig(t: String) = t.split(WS).map(::key).filter { it.length > 2 }

    /**
     * Split an OCR'd line into segments: wherever a stored entry matches, a covered segment (with
     * its translation), and in between the remaining text (with a null translation). Returns null
     * when the line holds no known phrase.
     */
    fun cover(lang: Lang, text: String): List<Pair<String, String?>>? {
        // Only entries with four or more content tokens are indexed, so shorter phrases never
        // match here.
        val map = descs[lang.code] ?: return null
        val words = text.split(WS).filter { it.isNotEmpty() }
        val toks = words.map(::key)
        // Positions of the content tokens (longer than 2 chars); phrases are matched over these.
        val idx = toks.indices.filter { toks[it].length > 2 }
        val segs = mutableListOf<Pair<String, String?>>()
        var segStart = 0
        var i = 0
        while (i < idx.size) {
            // The size check stops the comparison from running past the last content token.
            val d = map[toks[idx[i]]]?.firstOrNull { e ->
                i + e.toks.size <= idx.size && e.toks.indices.all { k -> toks[idx[i + k]] == e.toks[k] }
            }
            if (d == null) { i++; continue }
            // Pull short tokens (≤2 chars) right before the phrase into the covered segment.
            var p = idx[i]
            // Stops at segStart so words already in an earlier segment are not taken twice.
            while (p > segStart && toks[p - 1].length <= 2) p--
            flush(segStart, segs, words, toks, p)
            // This is an exclusive word index, so short tokens inside the phrase span come along.
            val end = idx[i + d.toks.size - 1] + 1
            segs += Pair(words.subList(p, end).joinToString(" "), d.tr)
            segStart = end
            i += d.toks.size
        }
        flush(segStart, segs, words, toks, words.size)
        return segs.takeIf { it.any { (_, tr) -> tr != null } }
    }

    /**
     * Words in a gap of only short tokens end up in no segment.
     */
    private fun flush(start: Int, out: MutableList<Pair<String, String?>>,
                      words: List<String>, toks: List<String>, end: Int) {
        // Skip gaps that hold no token longer than 2 chars.
        if (end > start && (start until end).any { toks[it].length > 2 })
            out += Pair(words.subList(start, end).joinToString(" "), null)
    }

    private companion object {
        val WS = Regex("\\s+")
    }
}
