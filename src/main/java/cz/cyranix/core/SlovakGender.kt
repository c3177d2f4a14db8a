/*
 * Supplies the Slovak word sets to GenderRules and overrides form, which turns a word into its
 * feminine or masculine counterpart, returns the word unchanged when it already has that gender,
 * or returns null when no rule applies. Each branch of form runs an ordered chain: fixed short
 * forms, -ý/-á adjectives, -y adjectives, then past participles (-šiel, the irregular table, bol,
 * regular -l after a vowel). When adjectiveOnly is set, the chain stops before the participle
 * rules.
 */
package cz.cyranix.core

/** Pravidla rodu pro slovenštinu. */
object SlovakGender : GenderRules(
    GenderWords(
        aux1 = setOf("som"),
        aux2 = setOf("si", "buď", "nebuď"),
        link3 = setOf("je", "bude", "nebude", "bol", "nebol", "bola", "nebola"),
        fillers = setOf("mi", "sa", "si", "to", "mu", "ho", "jej", "nám", "tam", "tu", "sem", "už", "ešte",
            "ma", "mňa", "ti", "ťa", "tak", "tiež", "len", "naozaj", "fakt", "vždy", "nikdy",
            "včera", "dnes", "ale", "by", "nie"),
        aux12Extra = setOf("sme", "ste"),
        fillers3Extra = setOf("vraj", "potom", "zase", "zas", "znova", "znovu", "práve", "hneď", "konečne", "nakoniec",
            "asi", "možno", "určite", "isto", "teraz", "ráno", "večer", "skoro", "vôbec", "najprv", "stále",
            "rovnako", "iba", "ju", "je", "ich", "vás", "nás", "im", "vám", "niekde", "späť", "naspäť",
            "rýchlo", "nič", "niečo", "nikoho", "nikomu", "všetko", "dávno", "nedávno", "včas", "ani",
            "vlastne", "sama", "sám"),
        clause = setOf("a", "ale", "že", "pretože", "lebo", "keď", "keďže", "až", "či", "ak",
            "aby", "keby", "než", "zatiaľ", "kým", "hoci", "aj", "i", "tak", "alebo", "akonáhle"),
        subord = setOf("že", "ktorý", "ktorá", "ktoré", "ktorú", "ktorého", "čo", "kto", "ako", "keď", "pretože", "lebo", "aby", "kde", "kam", "či", "ak", "než", "kým"),
        male = setOf("on", "neho", "jeho", "jemu", "nemu", "ňom", "ním"),
        notPart = setOf("ďalej", "manžel", "anjel",
            "hotel", "generál", "admirál", "model", "tunel", "panel", "level", "signál", "originál", "ideál", "kanál", "štýl", "sál",
            "fotbal", "futbal", "basketbal", "festival", "materiál", "seriál", "kapitál", "metal", "rival", "sval", "obal", "účel", "gól", "bál", "mol",
            "apríl", "potenciál", "personál", "arzenál", "detail", "email", "mail", "pedál", "profil", "mobil", "automobil", "modul", "pastel",
            "škola", "sila", "kola", "hala", "vila", "pila", "mula", "kapela", "strela", "včela", "cela", "tela", "dila"),
        short = mapOf("rád" to "rada", "nerád" to "nerada", "sám" to "sama"),
        been = setOf("bol", "bola", "nebol", "nebola"),
        imperative = setOf("buď", "nebuď"),
        alone = setOf("sám", "sama"),
        aux2Doubtful = setOf("si"),
        notAux12 = setOf("si"),
    )
) {
    // Does not contain o, so a participle such as mohol never matches the regular -l rules and
    // needs the irregular table below.
    private const val VOWELS = "aeiuyáéíúý"
    // Nepravidelná minulá příčestí: mužský tvar → ženský.
    private val IRREGULAR: Map<String, String> = mapOf(
        "mohol" to "mohla", "nemohol" to "nemohla", "pomohol" to "pomohla", "nepomohol" to "nepomohla",
        "niesol" to "niesla", "priniesol" to "priniesla", "odniesol" to "odniesla", "doniesol" to "doniesla",
        "zabudol" to "zabudla", "nezabudol" to "nezabudla",
        "padol" to "padla", "spadol" to "spadla", "ukradol" to "ukradla", "sadol" to "sadla", "zjedol" to "zjedla", "utiekol" to "utiekla", "vliezol" to "vliezla",
        "rástol" to "rástla", "vyrástol" to "vyrástla",
    )
    // The same pairs reversed, feminine to masculine; every value in IRREGULAR is distinct, so no
    // pair is lost.
    private val IRREGULAR_F: Map<String, String> = IRREGULAR.entries.associate { it.value to it.key }

    // Slovo na -y (aspoň 5 znaků), jehož poslední samohláska kmene je dlouhá nebo je to dvojhláska ia/ie/iu.
    private fun rhythmic(w: String): Boolean {
        if (w.length < 5 || !w.endsWith("y")) return false
        val stem = w.dropLast(1)
        // Finds the last vowel of the stem; this wider set also counts o and ä.
        val base = stem.indexOfLast { it in "aeiouyáéíóúýôä" }
        if (base < 0) return false
        // Worked examples: krásny has stem krásn with long á, so it is true. biely has stem biel
        // whose e follows i, so it is true. dobry ends on short o, so it is false.
        return stem[base] in "áéíóúýô" || (stem[base] in "aeu" && base > 0 && stem[base - 1] == 'i')
    }

    // True when the character just before the last end characters is in VOWELS; for robil with end
    // 1 that is i.
    private fun vowelBefore(w: String, end: Int) = w.length > end && w[w.length - end - 1] in VOWELS

    override fun form(w: String, g: Gender, adjectiveOnly: Boolean): String? =
        if (g == Gender.F) {
            when {
                w in short -> short[w]
                w in shortF -> w
                // The length limit of four keeps words of three letters or fewer out of the
                // adjective rules.
                w.length >= 4 && w.endsWith("ý") -> w.dropLast(1) + "á"
                w.length >= 4 && w.endsWith("á") -> w
                rhythmic(w) -> w.dropLast(1) + "a"
                // With adjectiveOnly set, a word that no adjective rule matched gives null instead
                // of reaching the participle rules.
                adjectiveOnly -> null
                // For example, prišiel becomes prišla.
                w.endsWith("šiel") -> w.dropLast(4) + "šla"
                w.endsWith("šla") -> w
                w in IRREGULAR -> IRREGULAR[w]
                w in IRREGULAR_F -> w
                // Handled by name, because the o before the l is not in VOWELS.
                w == "bol" || w == "nebol" -> w + "a"
                w == "bola" || w == "nebola" -> w
                // For example, robil becomes robila. The earlier checks already caught short-form,
                // -ý, irregular and bol words.
                w.length >= 3 && w.endsWith("l") && vowelBefore(w, 1) -> w + "a"
                w.length >= 4 && w.endsWith("la") && vowelBefore(w, 2) -> w
                else -> null
            }
        } else {
            when {
                // Mirrors the feminine branch in the same order, mapping each feminine form back
                // to its masculine one.
                w in shortF -> shortF[w]
                w in short -> w
                w.length >= 4 && w.endsWith("á") -> w.dropLast(1) + "ý"
                w.length >= 4 && w.endsWith("ý") -> w
                adjectiveOnly -> null
                w.endsWith("šla") -> w.dropLast(3) + "šiel"
                w.endsWith("šiel") -> w
                w in IRREGULAR_F -> IRREGULAR_F[w]
                w in IRREGULAR -> w
                w == "bola" || w == "nebola" -> w.dropLast(1)
                w == "bol" || w == "nebol" -> w
                // Dropping the final a turns robila into robil; the vowel check looks at the i
                // before -la.
                w.length >= 4 && w.endsWith("la") && vowelBefore(w, 2) -> w.dropLast(1)
                w.length >= 3 && w.endsWith("l") && vowelBefore(w, 1) -> w
                else -> null
            }
        }
}
