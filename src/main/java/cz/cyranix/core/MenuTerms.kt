package cz.cyranix.core

/**
 * Per-language menu wording, applied as post-translation regex replacements. A replacement starts
 * with an upper-case letter when the matched text does.
 */
object MenuTerms {

    fun fix(text: String, lang: Lang): String {
        var t = text
        // Languages with no rules return the text untouched.
        val rules = GameProfiles.dict.menuTermRx[lang.code] ?: return text
        // Rules run in order, and each one sees the previous one's output.
        rules.forEach { (rx, to) ->
            t = rx.replace(t) { m -> if (m.value.first().isUpperCase()) to.replaceFirstChar { it.uppercaseChar() } else to }
        }
        return t
    }
}
