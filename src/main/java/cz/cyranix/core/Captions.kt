package cz.cyranix.core

/**
 * Recognises bracketed captions in text, splits them out and re-wraps their translations.
 */
object Captions {
    private val NOTE = Regex("[♪♫]")
    private val OCR_NOTE = Regex("(?<!\\S)[J#](?!\\S)")
    private val BRACKET = Regex("\\[([^\\[\\]]*)\\]")

    /** Does `inner` (the text inside brackets) read as a real caption? */
    fun isInner(inner: String): Boolean {
        val t = inner.trim()
        if (t.isEmpty()) return false
        if (NOTE.containsMatchIn(t) || OCR_NOTE.containsMatchIn(t)) {
            val letters = t.count { it.isLetter() }
            return letters >= 2 || t.length <= 3
        }
        // captions are sentence-case: the first letter must be lowercase
        val first = t.firstOrNull { it.isLetter() } ?: return false
        if (!first.isLowerCase()) return false
        if (t.count { it.isLetter() } < 3) return false
        // a word starting with an uppercase letter marks a label, not a caption
        if (t.split(*charArrayOf(' ')).any { w -> w.firstOrNull()?.isUpperCase() == true }) return false
        return true
    }

    /** A whole line is exactly one caption. */
    fun isLine(text: String): Boolean {
        val m = BRACKET.matchEntire(text.trim()) ?: return false
        return isInner(m.groupValues[1])
    }

    /**
     * A caption that leads the line followed by more text: returns the leading caption
     * and the trailing text. Null if it is not such a line.
     */
    fun leading(text: String): Pair<String, String>? {
        val t = text.trim()
        val m = BRACKET.find(t) ?: return null
        // must lead the line and be a real caption
        if (m.range.first != 0 || !isInner(m.groupValues[1])) return null
        return t.substring(0, m.range.last + 1) to t.substring(m.range.last + 1).trim()
    }

    /**
     * Split a line of mixed text into pieces that are captions (true) or ordinary
     * text (false), preserving their order. A bracketed part that is not a real
     * caption stays as text.
     */
    fun pieces(text: String): List<Pair<String, Boolean>> {
        val out = ArrayList<Pair<String, Boolean>>()
        var last = 0
        for (m in BRACKET.findAll(text)) {
            if (!isInner(m.groupValues[1])) continue
            text.substring(last, m.range.first).trim().takeIf { it.isNotEmpty() }?.let { out.add(it to false) }
            out.add(m.value to true)
            last = m.range.last + 1
        }
        text.substring(last).trim().takeIf { it.isNotEmpty() }?.let { out.add(it to false) }
        return out
    }

    /** Strip the outer brackets and every note match to get the inner text for the translator,
     *  and report whether any note was removed. */
    fun inner(caption: String): Pair<String, Boolean> {
        var c = caption.trim().removePrefix("[").removeSuffix("]").trim()
        var note = false
        while (true) {
            val m = NOTE.find(c) ?: OCR_NOTE.find(c) ?: return c to note
            c = c.removeRange(m.range).toString().trim()
            note = true
        }
    }

    /** Re-wrap a translated caption: lowercase its first letter unless the word is kept as
     *  written, and put it in brackets unless it is music. */
    fun wrap(translated: String, music: Boolean): String {
        var t = translated.trim().trimEnd(*charArrayOf('.'))
        if (!(keepCase(t)) && t.length > 1 && t[1].isLowerCase() && t.isNotEmpty()) {
            t = t[0].lowercaseChar() + t.substring(1)
        }
        return if (music) "♪ " + t + " ♪" else "[$t]"
    }

    // A capitalised text keeps its case when the game dictionary lists it as a caption translation.
    private fun keepCase(t: String): Boolean {
        val first = t.firstOrNull() ?: return false
        if (!first.isUpperCase()) return false
        return GameProfiles.dict.captions.values.any { it.values.contains(t) }
    }

    /** Dictionary lookup: the canonical translation of a bracketed inner, if known under `lang`. */
    fun word(inner: String, lang: Lang): String? = GameProfiles.dict.captions[lang.code]?.get(inner.trim().lowercase())
}
