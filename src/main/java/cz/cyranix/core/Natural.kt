package cz.cyranix.core

/**
 * Rewrites polite or plural second-person forms in Czech and Slovak translations into the
 * informal singular, unless the English source clearly addresses more than one person.
 */
object Natural {

    /**
     * English cues that the speaker addresses several people. When the source matches,
     * the translation is left unchanged.
     */
    private val PLURAL_EN = Regex(
        """\b(you (all|two|three|four|both|guys|lot|boys|men|people|folks|fools|idiots)|""" +
        """(all|both|two|three|some|many|any|none|each|one|rest) of you|y'all|ya'll|""" +
        """everyone|everybody|boys|guys|gentlemen|ladies|folks|men|lads|fellas|people|""" +
        """friends|brothers|soldiers|""" +
        """you and (your|the|my|his|her|that|those) \w+)\b""",
        RegexOption.IGNORE_CASE)

    /** Czech polite or plural forms and their informal singular counterparts. */
    private val WORDS = mapOf(
        "jste" to "jsi", "nejste" to "nejsi", "byste" to "bys", "abyste" to "abys",
        "kdybyste" to "kdybys", "vy" to "ty", "vás" to "tě", "vám" to "ti",
        "vámi" to "tebou", "váš" to "tvůj", "vaše" to "tvoje",
        "vašeho" to "tvého", "vašemu" to "tvému", "vaší" to "tvojí", "vaši" to "tvoji",
        "vašich" to "tvých", "vašim" to "tvým", "vašimi" to "tvými", "vaším" to "tvým",
        "vašem" to "tvém",
        "víte" to "víš", "nevíte" to "nevíš", "máte" to "máš", "nemáte" to "nemáš",
        "znáte" to "znáš", "dáte" to "dáš", "chcete" to "chceš", "nechcete" to "nechceš",
        "můžete" to "můžeš", "nemůžete" to "nemůžeš", "budete" to "budeš",
        "nebudete" to "nebudeš", "jdete" to "jdeš", "nejdete" to "nejdeš",
        "jedete" to "jedeš", "přijdete" to "přijdeš", "půjdete" to "půjdeš",
        "nepůjdete" to "nepůjdeš", "dostanete" to "dostaneš", "najdete" to "najdeš",
        "řeknete" to "řekneš", "vezmete" to "vezmeš", "zemřete" to "zemřeš",
        "pomůžete" to "pomůžeš", "smíte" to "smíš", "nesmíte" to "nesmíš",
        "zůstanete" to "zůstaneš", "přestanete" to "přestaneš", "stanete" to "staneš",
        "necháte" to "necháš",
        "pojďte" to "pojď", "nechte" to "nech", "držte" to "drž",
        "běžte" to "běž", "buďte" to "buď", "nebuďte" to "nebuď",
        "vraťte" to "vrať", "pusťte" to "pusť", "zůstaňte" to "zůstaň",
        "přestaňte" to "přestaň", "pomozte" to "pomoz", "mlčte" to "mlč",
        "věřte" to "věř", "ukažte" to "ukaž", "zrušte" to "zruš",
        "zahoďte" to "zahoď", "pospěšte" to "pospěš", "dostaňte" to "dostaň",
        "postavte" to "postav", "vstaňte" to "vstaň", "zastavte" to "zastav",
        "odpusťte" to "odpusť", "promiňte" to "promiň", "zapomeňte" to "zapomeň",
        "poslyšte" to "poslyš", "mluvte" to "mluv", "hoďte" to "hoď",
        "přineste" to "přines", "pojeďte" to "pojeď",
        "otevřete" to "otevři", "zavřete" to "zavři", "položte" to "polož",
        "odložte" to "odlož", "střelte" to "střel", "zabte" to "zab",
        "berte" to "ber", "neste" to "nes",
        "kupte" to "kup", "jděte" to "jdi",
        "nejděte" to "nejdi", "odejděte" to "odejdi", "přijďte" to "přijď",
        "vypadněte" to "vypadni"
    )

    /** Plural adjectives after a polite auxiliary or "buďte"/"nebuďte" and their singular forms. */
    private val CS_ADJ = mapOf(
        "opatrní" to "opatrný", "jistí" to "jistý", "připraveni" to "připraven",
        "připravení" to "připravený", "hotovi" to "hotov", "hotoví" to "hotový",
        "klidní" to "klidný", "šílení" to "šílený", "zticha" to "zticha"
    )

    /** Prepositions after which "vás"/"vám" take the full forms "tebe"/"tobě". */
    private val CS_PREP = setOf(
        "pro","na","o","za","do","bez","od","u","při","k","ke","v","ve","z","ze","po",
        "přes","před","nad","pod","mezi","proti","naproti","kvůli","kolem","podle","mimo",
        "vůči","díky")

    /** Prepositions after which "vás" is locative and becomes "tobě". */
    private val CS_PREP_LOC = setOf("o","při","v","ve","po")

    /** Plural past participles whose singular is not just the plural minus its final "i". */
    private val PARTICIPLES = mapOf(
        "šli" to "šel", "přišli" to "přišel", "odešli" to "odešel",
        "našli" to "našel", "vešli" to "vešel", "nešli" to "nešel",
        "mohli" to "mohl", "nemohli" to "nemohl", "řekli" to "řekl",
        "neřekli" to "neřekl"
    )
    /** Guard against mangling words that are not participles at all. */
    private val NOT_PARTICIPLE = setOf("jestli","zdali","chvíli","neděli","kvůli","postupně","zatímco","pokud")

    private val AUX = setOf("jste", "nejste", "byste", "abyste", "kdybyste")
    private val FILLERS = setOf("mi","se","si","to","mu","ho","jí","je","nám","tam","tu","sem","už","ještě","mě","ti","tě")
    private val NOT_VERB = setOf("piráte","kamaráte","magnáte","renegáte","kandidáte","advokáte","demokrate")

    /** Splits text into runs of letters and runs of everything else. */
    private val TOKEN = Regex("[\\p{L}]+|[^\\p{L}]+")

    /**
     * Applies the rules of the target language; other languages are returned unchanged.
     */
    fun fix(lang: Lang, source: String, translated: String): String = when (lang) {
        Lang.CS -> czech(source, translated)
        Lang.SK -> slovak(source, translated)
        else -> translated
    }

    /**
     * Works in two passes. The first makes participles beside a polite auxiliary, and adjectives
     * beside it or "buďte"/"nebuďte", singular. The
     * second swaps each word through WORDS or the suffix rules.
     */
    fun czech(source: String, translated: String): String {
        var s = translated
        // A plural cue anywhere in the source leaves the whole translation untouched.
        if (PLURAL_EN.containsMatchIn(source)) return s
        val words = TOKEN.findAll(s).map { it.value }.toMutableList()
        // Holds the positions of letter runs only. The neighbour search below steps from word to
        // word and passes over spaces and punctuation, including commas and sentence ends.
        val idx = words.indices.filter { words[it].first().isLetter() }
        // A plural participle next to a polite auxiliary (skipping up to two fillers) becomes singular,
        // and so does a plural adjective next to a polite auxiliary or "buďte"/"nebuďte".
        for ((i, p) in idx.withIndex()) {
            val a = words[p].lowercase()
            if (a in AUX || a == "buďte" || a == "nebuďte") {
                for (d in intArrayOf(-1, 1)) {
                    var j = i + d
                    var skip = 0
                    // At most two fillers are skipped, and a third filler becomes the candidate
                    // itself. For example, in "Byli jste tam" the left side turns "Byli" into
                    // "Byl", while the right side skips "tam" and runs off the end.
                    while (j in idx.indices && words[idx[j]].lowercase() in FILLERS && skip < 2) { j += d; skip++ }
                    if (j !in idx.indices) continue
                    val t = words[idx[j]].lowercase()
                    val adj = CS_ADJ[t]
                    if (adj != null) { words[idx[j]] = keepCase(words[idx[j]], adj); continue }
                    if (a !in AUX) continue
                    val f = PARTICIPLES[t]
                    if (f != null) {
                        words[idx[j]] = keepCase(words[idx[j]], f)
                    } else if (t.length >= 4 && t.endsWith("li") && t !in NOT_PARTICIPLE) {
                        // Drops only the final "i", so "dělali" becomes "dělal". Irregular stems
                        // are caught by PARTICIPLES before this rule.
                        words[idx[j]] = keepCase(words[idx[j]], t.dropLast(1))
                    }
                }
            }
        }
        // Must run after the participle pass. It rewrites "jste" to "jsi", and AUX would then no
        // longer find the auxiliary. Table entries take precedence over the suffix rules.
        for ((i, p) in idx.withIndex()) {
            val w = words[p].lowercase()
            // After a preposition "vás"/"vám" take the full forms instead of the short ones.
            val prev = if (i > 0) words[idx[i - 1]].lowercase() else ""
            val f = when {
                w == "vás" && prev in CS_PREP -> if (prev in CS_PREP_LOC) "tobě" else "tebe"
                w == "vám" && prev in CS_PREP -> "tobě"
                else -> WORDS[w] ?: bySuffix(w)
            } ?: continue
            words[p] = keepCase(words[p], f)
        }
        // The tokens cover the input with no gaps, so joining them restores every untouched
        // character exactly. An empty translation comes back empty.
        s = words.joinToString("")
        return s
    }

    /** Suffix rules for polite forms not in the table. */
    private fun bySuffix(w: String): String? = when {
        // Without this, short words and vocative nouns such as "kamaráte" would hit the "-áte"
        // rule and become "kamaráš".
        w.length < 5 || w in NOT_VERB -> null
        w.endsWith("ujete") -> w.dropLast(5) + "uješ"
        // Keeps the "j", so "hledejte" becomes "hledej". The "něte"/"měte" rules work the same
        // way, so "vezměte" becomes "vezmi".
        w.endsWith("jte") -> w.dropLast(2)
        w.endsWith("něte") -> w.dropLast(4) + "ni"
        w.endsWith("měte") -> w.dropLast(4) + "mi"
        w.endsWith("áte") -> w.dropLast(3) + "áš"
        w.endsWith("íte") -> w.dropLast(3) + "íš"
        else -> null
    }

    /**
     * Only the case of the first letter carries over, so "JSTE" becomes "Jsi". An empty
     * replacement is returned as it is.
     */
    private fun keepCase(original: String, replacement: String): String =
        if (original.first().isUpperCase() && replacement.isNotEmpty())
            replacement.first().uppercaseChar() + replacement.substring(1) else replacement

    // ────────────────────── Slovak natural-speech rules ──────────────────────

    /** Slovak polite or plural forms and their informal singular counterparts. */
    private val SK_WORDS = mapOf(
        "ste" to "si", "vy" to "ty", "vami" to "tebou", "váš" to "tvoj", "vaša" to "tvoja",
        "vaše" to "tvoje", "vašu" to "tvoju", "vašej" to "tvojej", "vašom" to "tvojom",
        "vášho" to "tvojho", "vášmu" to "tvojmu", "vaši" to "tvoji", "vašich" to "tvojich",
        "vašim" to "tvojim", "vašimi" to "tvojimi",
        "viete" to "vieš", "neviete" to "nevieš", "máte" to "máš", "nemáte" to "nemáš",
        "chcete" to "chceš", "nechcete" to "nechceš", "môžete" to "môžeš", "nemôžete" to "nemôžeš",
        "musíte" to "musíš", "nemusíte" to "nemusíš", "idete" to "ideš", "nejdete" to "nejdeš",
        "pôjdete" to "pôjdeš", "nepôjdete" to "nepôjdeš", "robíte" to "robíš", "nerobíte" to "nerobíš",
        "budete" to "budeš", "nebudete" to "nebudeš", "poznáte" to "poznáš", "dáte" to "dáš",
        "vidíte" to "vidíš", "nevidíte" to "nevidíš", "počujete" to "počuješ",
        "rozumiete" to "rozumieš", "nerozumiete" to "nerozumieš", "hovoríte" to "hovoríš",
        "myslíte" to "myslíš", "chápete" to "chápeš", "nechápete" to "nechápeš",
        "dostanete" to "dostaneš", "nájdete" to "nájdeš", "poviete" to "povieš",
        "vezmete" to "vezmeš", "zomriete" to "zomrieš", "pomôžete" to "pomôžeš",
        "smiete" to "smieš", "nesmiete" to "nesmieš", "zostanete" to "zostaneš",
        "ostanete" to "ostaneš", "prestanete" to "prestaneš", "necháte" to "necháš",
        "prídete" to "prídeš", "neprídete" to "neprídeš", "odídete" to "odídeš",
        "chodíte" to "chodíš", "hľadáte" to "hľadáš", "čakáte" to "čakáš", "veríte" to "veríš",
        "zaplatíte" to "zaplatíš", "bojíte" to "bojíš", "pamätáte" to "pamätáš", "mýlite" to "mýliš",
        "poďte" to "poď", "pozrite" to "pozri", "choďte" to "choď", "nechoďte" to "nechoď",
        "hýbte" to "hýb", "nehýbte" to "nehýb", "buďte" to "buď", "nebuďte" to "nebuď",
        "vráťte" to "vráť", "zostaňte" to "zostaň", "ostaňte" to "ostaň", "prestaňte" to "prestaň",
        "pomôžte" to "pomôž", "mlčte" to "mlč", "verte" to "ver", "ukážte" to "ukáž",
        "odhoďte" to "odhoď", "postavte" to "postav", "vstaňte" to "vstaň", "zastavte" to "zastav",
        "odpusťte" to "odpusť", "prepáčte" to "prepáč", "zabudnite" to "zabudni", "hovorte" to "hovor",
        "hoďte" to "hoď", "prineste" to "prines", "otvorte" to "otvor", "zatvorte" to "zatvor",
        "položte" to "polož", "zabite" to "zabi", "berte" to "ber", "zoberte" to "zober",
        "vezmite" to "vezmi", "kúpte" to "kúp", "povedzte" to "povedz", "sadnite" to "sadni",
        "bežte" to "bež", "držte" to "drž", "pusťte" to "pusť", "odíďte" to "odíď",
        "príďte" to "príď", "vypadnite" to "vypadni", "pohnite" to "pohni", "skryte" to "skry",
        "nastúpte" to "nastúp", "vystúpte" to "vystúp", "nasadnite" to "nasadni", "robte" to "rob",
        "nerobte" to "nerob", "spravte" to "sprav", "urobte" to "urob", "nájdite" to "nájdi",
        "zlezte" to "zlez", "vylezte" to "vylez", "ustúpte" to "ustúp", "sklapnite" to "sklapni"
    )

    /** Plural adjectives after "ste"/"buďte" and their singular forms. */
    private val SK_ADJ = mapOf(
        "opatrní" to "opatrný", "istí" to "istý", "pripravení" to "pripravený",
        "hotoví" to "hotový", "pokojní" to "pokojný", "šialení" to "šialený",
        "zranení" to "zranený", "vďační" to "vďačný", "radi" to "rád"
    )

    /** Plural past participles whose singular is not just the plural minus its final "i". */
    private val SK_PARTICIPLES = mapOf(
        "šli" to "šiel", "išli" to "išiel", "prišli" to "prišiel", "odišli" to "odišiel",
        "našli" to "našiel", "vošli" to "vošiel", "nešli" to "nešiel", "ušli" to "ušiel",
        "vyšli" to "vyšiel", "prešli" to "prešiel", "došli" to "došiel",
        "mohli" to "mohol", "nemohli" to "nemohol", "pomohli" to "pomohol",
        "niesli" to "niesol", "priniesli" to "priniesol", "zabudli" to "zabudol",
        "padli" to "padol", "spadli" to "spadol", "ukradli" to "ukradol",
        "sadli" to "sadol", "zjedli" to "zjedol", "utiekli" to "utiekol",
        "boli" to "bol", "neboli" to "nebol"
    )

    /** Short fillers to reach past when looking for an adjacent participle. */
    private val SK_FILLERS = setOf("mi","sa","si","to","mu","ho","jej","nám","tam","tu","sem","už","ešte","ma","ti","ťa","by","mňa")

    /** Prepositions after which "vás"/"vám" become the full forms "teba"/"tebe". */
    private val SK_PREP = setOf(
        "pre","na","o","za","do","bez","od","u","pri","k","ku","s","so","v","vo","z","zo",
        "cez","okolo","kvôli","pred","nad","pod","medzi","proti","oproti","vedľa","podľa",
        "voči","mimo")

    /** Words ending in -li that are not participles. */
    private val SK_NOT_PARTICIPLE = setOf("kvôli","chvíli","veli","keli")

    fun slovak(source: String, translated: String): String {
        var s = translated
        // Uses the same early exit and the same PLURAL_EN cues as the Czech rules.
        if (PLURAL_EN.containsMatchIn(source)) return s
        val words = TOKEN.findAll(s).map { it.value }.toMutableList()
        val idx = words.indices.filter { words[it].first().isLetter() }
        // A plural adjective or participle next to "ste"/"buďte"/"nebuďte" becomes singular;
        // participles only next to "ste".
        for ((i, p) in idx.withIndex()) {
            val w = words[p].lowercase()
            if (w != "ste" && w != "buďte" && w != "nebuďte") continue
            for (d in intArrayOf(-1, 1)) {
                val k = slovakNear(idx, words, i, d) ?: continue
                val t = words[idx[k]].lowercase()
                // Checks SK_ADJ first. Only when w is "ste" does it fall back to SK_PARTICIPLES
                // and then the generic "-li" rule, so after "buďte"/"nebuďte" only adjectives
                // change. The generic rule needs a vowel before "li" ("robili" → "robil"), so
                // forms like "niesli" change only through SK_PARTICIPLES.
                val f = SK_ADJ[t] ?: if (w == "ste") SK_PARTICIPLES[t] ?:
                    if (t.length >= 4 && t.endsWith("li") && t[t.length - 3] in "aeiuyáé" && t !in SK_NOT_PARTICIPLE) t.dropLast(1) else null else null
                if (f != null) words[idx[k]] = keepCase(words[idx[k]], f)
            }
        }
        for (i in idx.indices) {
            val p = idx[i]
            val w = words[p].lowercase()
            // Looks at the previous word token whatever punctuation lies between, so "pre, vás"
            // still counts as following a preposition.
            val prep = i > 0 && words[idx[i - 1]].lowercase() in SK_PREP
            // The first word of the whole text also takes the long form, so "Vám" becomes "Tebe",
            // while "Ďakujem vám" becomes "ďakujem ti".
            val f = when (w) {
                "vás" -> if (prep || i == 0) "teba" else "ťa"
                "vám" -> if (prep || i == 0) "tebe" else "ti"
                else -> SK_WORDS[w] ?: skSuffix(w)
            } ?: continue
            words[p] = keepCase(words[p], f)
        }
        s = words.joinToString("")
        return s
    }

    /**
     * Returns a position in idx, not in words, or null when the search runs past either end. Like
     * the Czech pass, it skips at most two fillers.
     */
    private fun slovakNear(idx: List<Int>, words: List<String>, i: Int, d: Int): Int? {
        var j = i + d
        var skip = 0
        while (j in idx.indices && words[idx[j]].lowercase() in SK_FILLERS && skip < 2) { j += d; skip++ }
        return if (j in idx.indices) j else null
    }

    /** Suffix rules for Slovak polite forms not in the table. */
    private fun skSuffix(w: String): String? {
        // The length checks leave at least one letter before the suffix. For example, "pracujete"
        // becomes "pracuješ" and "hľadajte" becomes "hľadaj".
        if (w.length >= 6 && w.endsWith("ujete")) return w.dropLast(5) + "uješ"
        if (w.length >= 5 && w.endsWith("jte")) return w.dropLast(2)
        return null
    }
}
