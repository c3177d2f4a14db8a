/*
 * Supplies the Czech word lists to GenderRules and overrides form, which rewrites one word into
 * masculine or feminine. Each branch first checks the short and shortF lookups, then the -ý/-á
 * adjective endings, and only when adjectiveOnly is false the past-tense -l/-la endings. A word
 * already in the target gender comes back unchanged, and anything unmatched gives null.
 */
package cz.cyranix.core

/** Česká pravidla pro převod slov do mužského nebo ženského rodu. */
object CzechGender : GenderRules(
    GenderWords(
        setOf("jsem", "nejsem", "bych", "abych", "kdybych"),
        setOf("jsi", "nejsi", "bys", "abys", "kdybys", "ses", "sis", "buď", "nebuď"),
        setOf("je", "není", "bude", "nebude", "byl", "nebyl", "byla", "nebyla"),
        setOf(
            "mi", "se", "si", "to", "mu", "ho", "jí", "nám", "tam", "tu", "sem",
            "už", "ještě", "mě", "ti", "tě", "tak", "taky", "také", "jen", "opravdu",
            "fakt", "vždycky", "nikdy", "včera", "dnes", "ale",
        ),
        setOf(
            "jsme", "nejsme", "jste", "nejste", "bychom", "abychom", "kdybychom",
            "byste", "abyste", "kdybyste",
        ),
        setOf(
            "prý", "pak", "potom", "zase", "znovu", "právě", "zrovna",
            "hned", "konečně", "nakonec", "asi", "možná", "nejspíš",
            "určitě", "jistě", "dneska", "teď", "ráno", "večer", "skoro",
            "vůbec", "nejdřív", "pořád", "stejně", "jenom", "tady", "ji", "je",
            "vás", "nás", "jim", "vám", "by", "někde", "zpátky", "zpět", "rychle",
            "brzo", "nic", "něco", "nikoho", "nikomu", "všechno", "brzy", "dávno", "nedávno",
            "včas", "zas", "ani", "vlastně", "sama", "sám",
        ),
        setOf(
            "a", "ale", "že", "protože", "když", "až", "jestli",
            "jestliže", "pokud", "aby", "kdyby", "než", "zatímco", "ač", "ačkoli", "i",
            "tak", "nebo", "anebo", "jakmile", "dokud",
        ),
        setOf(
            "že", "který", "která", "které", "kterou", "kterého",
            "co", "kdo", "jak", "když", "protože", "aby", "kde", "kam", "jestli", "pokud", "než",
            "zatímco",
        ),
        setOf("on", "něj", "něho", "jeho", "jemu", "ním", "nějž"),
        setOf(
            "dál", "přítel", "nepřítel", "manžel", "anděl", "hotel", "kostel", "cíl", "generál",
            "admirál", "král", "ďábel", "model", "tunel", "panel", "level", "signál", "originál", "ideál",
            "kanál", "pól", "styl", "smysl", "úmysl", "průmysl", "kel", "sál", "stůl", "orel", "kozel",
            "osel", "posel", "kašel", "uhel", "fotbal", "basketbal", "festival", "materiál", "seriál",
            "kapitál", "metal", "rival", "sval", "obal", "účel", "gól", "bál", "mol", "apríl", "medail",
            "potenciál", "personál", "arzenál", "detail", "email", "mail", "kokpit", "pedál",
            "škola", "síla", "kola", "hala", "vila", "pila", "mula", "kapela", "tabule", "dcera",
        ),
        mapOf(
            "rád" to "ráda", "nerad" to "nerada", "sám" to "sama",
            "připraven" to "připravena", "hotov" to "hotova", "zvědav" to "zvědava",
            "zraněn" to "zraněna", "ztracen" to "ztracena", "unaven" to "unavena",
            "nucen" to "nucena", "přesvědčen" to "přesvědčena", "ochoten" to "ochotna",
            "schopen" to "schopna", "neschopen" to "neschopna", "nemocen" to "nemocna",
            "povinen" to "povinna", "vděčen" to "vděčna", "spokojen" to "spokojena",
            "zatčen" to "zatčena", "mrtev" to "mrtva", "zvyklý" to "zvyklá",
            "živ" to "živa", "zdráv" to "zdráva", "jist" to "jista",
            "pozván" to "pozvána", "najat" to "najata", "zavřen" to "zavřena",
        ),
        setOf("byl", "byla", "nebyl", "nebyla"),
        setOf("buď", "nebuď"),
        setOf("sám", "sama"),
    ),
) {
    /**
     * Převede [w] do rodu [g]: krátké tvary přídavných jmen, přídavná jména na -ý/-á a, není-li
     * [adjectiveOnly], příčestí na -l/-la. Slovo už v cílovém rodu vrací beze změny, jinak null.
     */
    override fun form(w: String, g: Gender, adjectiveOnly: Boolean): String? {
        // The lookups run before the suffix rules, so an entry in short or shortF decides the
        // result even when its ending would match a later rule.
        if (g == Gender.F) {
            if (w in short) return short[w]
            if (w in shortF) return w
            // Words shorter than four letters skip this rule; for example, "nový" becomes "nová".
            if (w.length >= 4 && w.endsWith("ý")) return w.dropLast(1) + "á"
            if (w.length >= 4 && w.endsWith("á")) return w
            if (!adjectiveOnly) {
                // This must run before the general -l rule, which would turn "přišel" into
                // "přišela"; here it becomes "přišla".
                if (w.endsWith("šel")) return w.dropLast(3) + "šla"
                // Words ending in "tel" are excluded, so "přítel" falls through to null; "dělal"
                // becomes "dělala".
                if (w.length >= 3 && w.endsWith("l") && !w.endsWith("tel")) return w + "a"
                // A participle already in feminine form, such as "dělala", is returned unchanged.
                if (w.length >= 4 && w.endsWith("la")) return w
            }
        } else {
            // The masculine branch mirrors the feminine one, reading the replacement from shortF
            // instead of short.
            if (w in shortF) return shortF[w]
            if (w in short) return w
            // For example, "nová" becomes "nový"; words shorter than four letters are left to the
            // later checks.
            if (w.length >= 4 && w.endsWith("á")) return w.dropLast(1) + "ý"
            if (w.length >= 4 && w.endsWith("ý")) return w
            if (!adjectiveOnly) {
                // This must precede the -la rule, which would turn "přišla" into "přišl"; here it
                // gives "přišel".
                if (w.endsWith("šla")) return w.dropLast(3) + "šel"
                // Only the final "a" is dropped, so "dělala" becomes "dělal".
                if (w.length >= 4 && w.endsWith("la")) return w.dropLast(1)
                // An -l participle is already masculine and is returned as is; words ending in
                // "tel" are excluded, as in the feminine branch.
                if (w.length >= 3 && w.endsWith("l") && !w.endsWith("tel")) return w
            }
        }
        // Null tells the caller that no rule recognised the word for this gender.
        return null
    }
}
