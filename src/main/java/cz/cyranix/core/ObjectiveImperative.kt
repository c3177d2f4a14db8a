package cz.cyranix.core

/**
 * Imperative handling for objective captions: decides which English captions get a polite
 * prefix before translation, and tidies the translated imperative afterwards.
 *
 *  - `prepare(en)`   runs on the English text *before* MT;
 *  - `finish(tr)`    runs on the translation *after* MT.
 */
object ObjectiveImperative {

    /**
     * Leading infinitives in mission subtitles (lowercased, first word). Deliberately a
     * whitelist, not "any lowercase word": a caption starting with a real noun must not become
     * a command. Matched on the first whitespace-delimited token only.
     */
    val VERBS = setOf(
        "go", "drive", "get", "follow", "take", "lose", "kill",
        "find", "pick", "reach", "meet", "return", "head",
        "escape", "enter", "park", "collect", "deliver",
        "chase", "steal", "destroy", "protect", "wait",
        "walk", "run", "escort", "board", "leave", "stop",
        "use", "talk", "approach", "investigate", "defend",
        "search", "climb", "swim", "bring", "eliminate",
        "evade", "hide", "photograph", "call", "answer",
        "buy", "sell", "", "grab", "hack", "break",
        "open", "shoot", "take down", "save", "rescue",
        "help", "keep", "stay", "catch", "visit", "check",
        "look", "pull", "push", "drop", "flee", "outrun",
        "ride", "sail", "land", "head", "cross", "dock",
        "tail",
    )

    /** Target languages this handling applies to. */
    private val LANGS = setOf(Lang.CS, Lang.SK)

    /** "Please …" output shapes from the MT, Czech and Slovak. */
    private val PLEASE = Regex(
        """^\s*(prosíme|prosím(\s+v\u00E1s)?|prosim)\s*,?\s*""",
        RegexOption.IGNORE_CASE,
    )

    /** Verbs whose object is put into the accusative. */
    private val ACC = setOf(
        "follow", "find", "chase", "protect", "defend",
        "rescue", "save", "catch", "kill", "tail", "escort",
        "pick up", "wait for", "take down", "lose",
    )

    private val LEAVE_CS = Regex(
        """^(Odejdi|Odejděte|Nech|Opusťte|Opusť|Odjeď|Vypadni)(\s+(?:z|ze)\b)?""",
        RegexOption.IGNORE_CASE,
    )

    private val LEAVE_SK = Regex(
        """^(Odíďte|Odíď|Nechaj|Opusťte|Opusti|Odíďte)(\s+(?:z|zo)\b)?""",
        RegexOption.IGNORE_CASE,
    )

    private fun firstWord(en: String): String =
        en.trim().substringBefore(' ').trimEnd(*charArrayOf('.', ',', '!', '?', ':'))
            .lowercase()

    /** True when this EN caption is a bare infinitive worth prefixing. */
    fun applies(en: String, lang: Lang, english: Boolean = true): Boolean {
        if (!english || lang !in LANGS) return false
        return firstWord(en) in VERBS
    }

    /**
     * Prefix "Please", lowercasing the first letter and ending the sentence with a full stop
     * when it ends in a letter.
     */
    fun prepare(en: String): String {
        var body = en.trim()
        if (body.isNotEmpty()) body = body[0].lowercaseChar() + body.substring(1)
        return "Please " + if (body.last().isLetter()) "$body." else body
    }

    /**
     * Clean up the MT output: drop the "Prosím"/"Prosíme" prefix, turn the first word into its
     * singular imperative and capitalise the result. Returns null when there is no prefix or
     * nothing follows it.
     */
    fun finish(tr: String): String? {
        val rest = PLEASE.find(tr)?.let { tr.substring(it.range.last + 1) } ?: return null
        val body = rest.trim().ifEmpty { return null }
        val verb = body.substringBefore(' ')
        var out = singular(verb) + body.substring(verb.length)
        if (out.isNotEmpty()) out = out[0].uppercaseChar() + out.substring(1)
        return out
    }

    /**
     * Reduce a plural imperative to the singular form. Words with other endings come back
     * unchanged; a capital first letter is kept.
     */
    fun singular(word: String): String {
        val lower = word.lowercase()
        val keepCase = { s: String ->
            if (word.first().isUpperCase() && s.isNotEmpty()) s[0].uppercaseChar() + s.substring(1) else s
        }
        if (lower.endsWith("te") && lower.length >= 4) {
            var stem = lower.dropLast(2)
            if (lower.endsWith("ěte")) {
                stem = lower.dropLast(3) + "i"
            } else if (stem.last() !in "jďťňčřšžľ" &&
                (stem.last() !in "bcdfghklmnprstvz" || stem.length < 2 || stem[stem.length - 2] in "bcčdďfghjklľmnňprřsštťvzž") &&
                stem.last() !in "i"
            ) {
                return word
            }
            return keepCase(stem)
        }
        return word
    }

    /** Levenshtein edit distance between [a] and [b], single-row variant. */
    private fun lev(a: String, b: String): Int {
        val row = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = row[0]
            row[0] = i
            for (j in 1..b.length) {
                val above = row[j]
                row[j] = minOf(above + 1, minOf(row[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1))
                prev = above
            }
        }
        return row[b.length]
    }

    /**
     * Replace capitalised words (except the first) with the single known name they closely
     * resemble, so OCR misspellings of names are corrected. Words already equal to a name, or
     * with more than one close match, are left alone.
     */
    fun fixNames(en: String, names: Collection<String>): String {
        val candidates = names.filter { !it.isBlank() && !it.contains(' ') && it.length >= 3 }
        if (candidates.isEmpty()) return en
        return en.split(*charArrayOf(' ')).mapIndexed { i, token ->
            var out = token
            if (i != 0) {
                val word = token.trimEnd(*charArrayOf('.', ',', '!', '?', ':'))
                val tail = token.substring(word.length)
                if (word.length >= 3 && word.first().isUpperCase() && word.all { it.isLetter() } &&
                    candidates.none { it == word }
                ) {
                    val lower = word.lowercase()
                    val matches = candidates.filter {
                        val name = it.lowercase()
                        name.take(2) == lower.take(2) &&
                            (name.startsWith(lower) || lev(name, lower) <= (if (lower.length >= 5) 2 else 1))
                    }.distinct()
                    if (matches.size == 1) out = matches[0] + tail
                }
            }
            out
        }.joinToString(" ")
    }

    /**
     * Put a single capitalised name that follows a verb from [ACC] into the accusative in the
     * translation. [female] tells the name's gender, or null when unknown.
     */
    fun accusative(en: String, tr: String, lang: Lang, female: (String) -> Boolean?): String {
        if (lang !in LANGS) return tr
        val src = en.trim().trimEnd(*charArrayOf('.', ',', '!', '?', ':'))
        val lower = src.lowercase()
        val verb = ACC.firstOrNull { lower.startsWith("$it ") } ?: return tr
        val name = src.substring(verb.length).trim()
        if (name.isEmpty() || name.contains(' ') || !name.first().isUpperCase()) return tr
        val match = Regex("(?<!\\p{L})" + Regex.escape(name) + "(\\P{L}*)$").find(tr) ?: return tr
        val isFemale = female(name) ?: name.endsWith("a")
        val nameLower = name.lowercase()
        val inflected = when {
            isFemale && nameLower.endsWith("ia") -> name.dropLast(1) + (if (lang == Lang.SK) "u" else "i")
            isFemale && nameLower.endsWith("a") -> name.dropLast(1) + "u"
            isFemale || nameLower.last() in "aeiouyáéíóúůý" -> return tr
            else -> name + "a"
        }
        return tr.substring(0, match.range.first) + inflected + match.groupValues[1]
    }

    /** For "Leave …" captions, normalise the translated leading verb to "Opusť"/"Opusti". */
    fun leave(en: String, tr: String, lang: Lang): String {
        if (!en.trim().startsWith("Leave ", ignoreCase = true)) return tr
        return when (lang) {
            Lang.CS -> LEAVE_CS.find(tr)?.let { "Opusť" + tr.substring(it.range.last + 1) } ?: tr
            Lang.SK -> LEAVE_SK.find(tr)?.let { "Opusti" + tr.substring(it.range.last + 1) } ?: tr
            else -> tr
        }
    }
}
