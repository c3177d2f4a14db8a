package cz.cyranix.core

/**
 * Cheap, offline text tidying applied before translation.
 */
object OfflinePrep {
    /** Restores the dropped "g" written as "in'" (runnin' -> running). */
    private val DROPPED_G = Regex("\\b([A-Za-z]{2,}in)'(?![A-Za-z])")

    /**
     * A bare intensifier in front of a word is dropped; when it started with a
     * capital, the following word is capitalised instead.
     */
    private val INTENSIFIER = Regex(
        "\\b(?:fucking|freaking|frigging|fricking|effing)\\s+(?=[A-Za-z])" +
            "(?!(?:around|with|up|off|out|over|in|on|me|you|him|her|it|them|us|" +
            "a|an|the|this|that|my|your)\\b)",
        RegexOption.IGNORE_CASE,
    )

    /** A standalone "G. D." stands for "goddamn". */
    private val GD = Regex("\\bG\\.\\s?D\\.?(?=\\s|$)")

    // Contractions and slang replaced by their standard forms.
    private val SLANG: List<Pair<String, String>> = listOf(
        "gonna" to "going to",
        "tryna" to "trying to",
        "hafta" to "have to",
        "oughta" to "ought to",
        "shoulda" to "should have",
        "coulda" to "could have",
        "woulda" to "would have",
        "musta" to "must have",
        "lotta" to "lot of",
        "lotsa" to "lots of",
        "c'mon" to "come on",
        "gotcha" to "got you",
        "whatcha" to "what are you",
        "betcha" to "bet you",
        "d'you" to "do you",
        "cuz" to "because",
        "'bout" to "about",
        "'round" to "around",
        "s'pose" to "suppose",
        "prob'ly" to "probably",
        "somethin'" to "something",
        "nothin'" to "nothing",
        "wanna" to "want to",
        "gotta" to "have to",
        "y'all" to "you all",
        "ya'll" to "you all",
        "y'know" to "you know",
        "lemme" to "let me",
        "gimme" to "give me",
        "kinda" to "kind of",
        "sorta" to "sort of",
        "outta" to "out of",
        "dunno" to "do not know",
        "'cause" to "because",
        "'cos" to "because",
        "'til" to "until",
        "'em" to "them",
        "ol'" to "old",
        "o'" to "of",
        "reckon" to "think",
        "reckoned" to "thought",
        "fella" to "man",
        "fellas" to "men",
        "feller" to "man",
        "howdy" to "hello",
        "yonder" to "over there",
        "gal" to "girl",
        "gals" to "girls",
        "ya" to "you",
        "yer" to "your",
        "nope" to "no",
        "yep" to "yes",
        "yup" to "yes",
        "nah" to "no",
        "aye" to "yes",
    )

    /**
     * A letter or apostrophe on either side blocks a match, so "o'" leaves "o'clock" alone and
     * "ya" leaves "yard" alone.
     */
    private val SLANG_RX =
        SLANG.map { (from, to) ->
            Regex("(?<![A-Za-z'])${Regex.escape(from)}(?![A-Za-z'])", RegexOption.IGNORE_CASE) to to
        }

    private val AINT_I = Regex("(?<![A-Za-z'])(I)\\s+ain't(?![A-Za-z'])")
    private val AINT_ARE = Regex(
        "(?<![A-Za-z'])(you all|you|we|they|y'all|ya'll|ya)\\s+ain't(?![A-Za-z'])",
        RegexOption.IGNORE_CASE,
    )
    private val AINT = Regex("(?<![A-Za-z'])ain't(?![A-Za-z'])", RegexOption.IGNORE_CASE)

    /**
     * "them" used as a determiner before a plural noun (a capitalised word
     * ending in "s", or one of the listed nouns): them -> those.
     */
    private val THEM_DET = Regex(
        "(?<![A-Za-z'])([Tt])hem\\s+(?=[A-Z][A-Za-z']*s\\b|" +
            "(?:boys|men|folks|fellas|horses|guns|people|ones|days|lawmen|" +
            "bastards|cows|wagons)\\b)",
    )

    /**
     * "$N" in an idiom replacement takes capture group N, and a missing group gives an empty
     * string.
     */
    private fun expand(to: String, m: MatchResult): String =
        if ('$' in to) Regex("\\$(\\d)").replace(to) { m.groupValues.getOrNull(it.groupValues[1].toInt()) ?: "" } else to

    /** Capitalises the first letter of [replacement] when the first letter of [original] is upper case. */
    private fun matchCase(original: String, replacement: String): String {
        // Leading non-letters are skipped, so "'Cause" becomes "Because".
        val first = original.firstOrNull { it.isLetter() } ?: return replacement
        if (!first.isUpperCase()) return replacement
        val i = replacement.indexOfFirst { it.isLetter() }
        if (i < 0) return replacement
        return replacement.substring(0, i) + replacement[i].uppercaseChar() + replacement.substring(i + 1)
    }

    /**
     * Straightens quotes and replaces the profile's idioms, intensifiers,
     * "ain't" and slang with standard English.
     */
    fun normalize(text: String): String {
        // Curly apostrophes are straightened first because every later pattern matches only the
        // straight one.
        var s = text.replace('’', '\'').replace('‘', '\'')
        s = DROPPED_G.replace(s) { it.groupValues[1] + "g" }
        s = GD.replace(s, "goddamn")
        for ((rx, to) in GameProfiles.dict.idioms) {
            s = rx.replace(s) { matchCase(it.value, expand(to, it)) }
        }
        // A capitalised intensifier leaves a NUL marker so the next lowercase letter is raised
        // ("Fucking idiot" -> "Idiot"). A marker before any other character is simply removed.
        s = INTENSIFIER.replace(s) { m -> if (m.value.first().isUpperCase()) "\u0000" else "" }
        if ('\u0000' in s) {
            s = Regex("\u0000([a-z])").replace(s) { it.groupValues[1].uppercase() }.replace("\u0000", "")
        }
        // The "I" and plural-subject rules must run before the generic rule, which would otherwise
        // turn every "ain't" into "is not".
        s = AINT_I.replace(s) { it.groupValues[1] + " am not" }
        s = AINT_ARE.replace(s) { it.groupValues[1] + " are not" }
        s = AINT.replace(s) { matchCase(it.value, "is not") }
        // This runs after the ain't rules, so "ya ain't" first becomes "ya are not" and then "you
        // are not".
        for ((rx, to) in SLANG_RX) s = rx.replace(s) { matchCase(it.value, to) }
        return s
    }

    /** "them" + plural noun -> "those ...": purely textual. */
    fun standardize(text: String): String = THEM_DET.replace(normalize(text)) { it.groupValues[1] + "hose " }

    /**
     * Proper names from the profile's name list, swapped for [1]/[2]/... tokens so
     * no translator can mistranslate them. Token N is names[N-1].
     */
    data class Prepared(val plain: String, val protectedText: String, val names: List<String>)

    fun prepare(text: String, english: Boolean = true): Prepared {
        /**
         * Non-English input skips the slang rewrite and only gets its names protected.
         */
        val text = if (english) standardize(text) else text
        val names = mutableListOf<String>()
        val protectedText = GameProfiles.dict.nameRx?.replace(text) { m ->
            val name = m.value
            // A repeated name reuses its token: Arthur, John, Arthur -> [1] [2] [1].
            var i = names.indexOf(name)
            if (i < 0) { names.add(name); i = names.size - 1 }
            "[${i + 1}]"
        } ?: text
        return Prepared(text, protectedText, names)
    }

    /**
     * This tolerates spaces a translator puts inside the brackets, such as "[ 2 ]".
     */
    private val TOKEN_RX = Regex("\\[\\s*(\\d{1,2})\\s*]")
    private val SPACES = Regex(" {2,}")

    /** Restore tokens from the translation of [Prepared.protectedText]; null if the model dropped any. */
    fun finish(p: Prepared, translated: String): String? {
        if (p.names.isEmpty()) return translated
        val found = TOKEN_RX.findAll(translated).map { it.groupValues[1].toInt() }.toList()
        // Sets are compared, so a repeated token still passes, but a lost or invented number gives
        // null: with two names, "[1] [3]" fails.
        if (found.toSet() != (1..p.names.size).toSet()) return null
        // Double spaces left around restored names are collapsed.
        return TOKEN_RX.replace(translated) { p.names.getOrNull(it.groupValues[1].toInt() - 1) ?: it.value }
            .replace(SPACES, " ").trim()
    }

    /** Translates with names protected; falls back to the plain text if the tokens don't come back intact. */
    fun translate(text: String, translator: (String) -> String): String {
        val p = prepare(text)
        if (p.names.isNotEmpty()) {
            translator(p.protectedText)?.let { tr -> finish(p, tr)?.let { return it } }
        }
        // This is also reached when tokens come back damaged, so one text can cost two translator
        // calls.
        return translator(p.plain)
    }
}
