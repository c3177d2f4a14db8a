/*
 * Recognises short stock phrases and returns a per-language canned reply, keeping the input's
 * trailing punctuation adapted to the target language's conventions.
 */
package cz.cyranix.core

object QuickWords {
    private val KNOWN = setOf(
        "wait","run","","yes","","okay","","thanks","thank you","sorry",
        "what","hello","","","help","stop","look","come on","hurry","hurry up","please",
        "never","maybe","why","where","now","here","listen","careful","quiet","move","jump",
        "enough","really","sure","right","fine","great","good","let's go","watch out","look out",
        "of course","","got it","goodbye","")

    fun isKnown(text: String): Boolean =
        text.trim().trimEnd(*charArrayOf('.', '!', '?')).lowercase() in KNOWN

    /** Returns the canned reply for a short known phrase in the given language, or null. */
    fun lookup(langCode: String, text: String): String? {
        val d = GameProfiles.dict.quick[langCode] ?: return null
        val t = text.trim()
        val k = t.trimEnd(*charArrayOf('.', '!', '?'))
        // Only keys of 1 to 12 characters, measured after trailing punctuation is stripped, are
        // looked up.
        if (k.isEmpty() || k.length > 12) return null
        val base = d[k.lowercase()] ?: return null
        // Carry the trimmed trailing characters over to the canned reply.
        val rest = t.substring(k.length)
        // Greek writes its question mark as ';', Thai drops single periods and Hindi swaps them
        // for the danda, while a '..' ellipsis stays as it is in Thai and Hindi.
        val mapped = when {
            langCode == "el" -> rest.replace('?', ';')
            langCode == "th" && ".." !in rest -> rest.replace(".", "")
            langCode == "hi" && ".." !in rest -> rest.replace('.', '\u0964')
            else -> rest
        }
        // Spanish adds an opening mark: with rest '?!' the prefix is '¿', because a question mark
        // is checked before '!'.
        val prefix = when (langCode) {
            "es" -> if ('?' in mapped) "¿" else if ('!' in mapped) "¡" else ""
            else -> ""
        }
        return prefix + base + mapped
    }
}
