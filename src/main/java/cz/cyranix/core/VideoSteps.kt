package cz.cyranix.core

/**
 * The app's guide steps. The list of available videos comes from the website ([LIST_URL]).
 *
 * Each step may have video variants for different TVs and consoles, with IDs of the form
 * `krok-<step>[-<sub>][-<tv>][-<console>]`. The app picks the most specific one available.
 */
object VideoSteps {

    const val LIST_URL = "https://guide.example/videa/kroky.json"

    /** The seven guide steps in order. */
    val STEPS = listOf("jazyky", "zarizeni", "konzole", "preklad", "zobrazeni", "pripojeni", "hotovo")

    /** Allowed video ID format. */
    val ID = Regex("^krok-[a-z]+(-[a-z0-9]+){0,3}$")

    /** The IDs listed under `jen_cs` in the list. */
    fun parseCsOnly(json: String?): Set<String> {
        if (json == null || json.length > 64 * 1024) return emptySet()
        // Only the first jen_cs array is read; its block ends at the first ']'.
        val block = Regex("\"jen_cs\"\\s*:\\s*\\[([^\\]]*)\\]").find(json)?.groupValues?.get(1)
            ?: return emptySet()
        return Regex("\"([^\"]{1,60})\"").findAll(block).map { it.groupValues[1] }
            .filter { ID.matches(it) }.toSet()
    }

    /**
     * Step number (0-based) → candidate video IDs for the user's TV and console, best first.
     * [sub] is an optional subtitle language.
     */
    fun candidates(step: Int, tv: String, console: String, sub: String? = null): List<String> {
        // A step outside 0..6 gives no candidates.
        val id = STEPS.getOrNull(step) ?: return emptyList()
        return candidates(id, tv, console, sub)
    }

    /** Candidate IDs for one prefix, from the most specific to the generic one. */
    private fun chain(tv: String, console: String, prefix: String): List<String> = listOf(
        "$prefix-$tv-$console", "$prefix-$tv", "$prefix-$console", "$prefix")

    fun candidates(step: String, tv: String, console: String, sub: String? = null): List<String> {
        // Subtitle-language variants come first.
        val sl = sub?.takeIf { it.matches(Regex("^[a-z]+$")) }
        // Example: step "preklad", tv "lg", console "ps5", sub "de" gives krok-preklad-de-lg-ps5,
        // -de-lg, -de-ps5, -de, then the same four without "-de".
        val byLang = if (sl != null) chain(tv, console, "krok-$step-$sl") else emptyList()
        // distinct keeps the first occurrence, so the order stays best first.
        val byTv = (byLang + chain(tv, console, "krok-$step")).distinct()
        // For Xbox, the console steps (console / connection / done) keep only the Xbox variants.
        return if (console == "xbox" && step in setOf("konzole", "pripojeni", "hotovo"))
            // With no "-xbox" variant available, pick returns null rather than falling back to the
            // generic video.
            byTv.filter { it.endsWith("-xbox") } else byTv
    }

    /** Picks the best video ID from those available. */
    fun pick(step: Int, tv: String, console: String, available: Map<String, String>, sub: String? = null): String? =
        candidates(step, tv, console, sub).firstOrNull { it in available }

    /**
     * ID → length as text ("1:12") from the list. Only format 1 is read:
     * `{"format": 1, ... "klipy": {"krok-...": "1:12"}}`.
     * A list of another format yields nothing.
     */
    fun parse(json: String?): Map<String, String> {
        if (json == null || json.length > 64 * 1024) return emptyMap()                 // too long → ignored
        if (!Regex("\"format\"\\s*:\\s*1\\b").containsMatchIn(json)) return emptyMap() // unfamiliar → stay silent
        val start = json.indexOf("\"klipy\"").takeIf { it >= 0 } ?: return emptyMap()
        val open = json.indexOf('{', start).takeIf { it >= 0 } ?: return emptyMap()
        // The first '}' after the opening brace ends the block, so klipy must hold no nested
        // objects.
        val close = json.indexOf('}', open).takeIf { it > open } ?: return emptyMap()
        val out = mutableMapOf<String, String>()
        // a length is m:ss or mm:ss — anything else is rejected, not shown;
        // an empty string is shown as a placeholder
        val dur = Regex("^\\d{1,2}:\\d{2}$")
        // Values over ten characters and IDs over sixty do not match and are dropped silently.
        Regex("\"([^\"]{1,60})\"\\s*:\\s*\"([^\"]{0,10})\"").findAll(json.substring(open + 1, close))
            .forEach { if (it.groupValues[1].matches(ID) && (it.groupValues[2].isEmpty() || dur.matches(it.groupValues[2])))
                // An empty length is stored as the same text as VideoGuide.NO_DURATION.
                out[it.groupValues[1]] = it.groupValues[2].ifEmpty { "–:––" } }
        return out
    }
}
