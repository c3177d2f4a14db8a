package cz.cyranix.core

/**
 * Fixné dvojice anglický zdroj → preklad pre vybrané jazyky.
 */
internal object PruvodcePreklady {
    /** Mapa jazyk -> (anglický zdroj -> preklad). */
    val MAPY: Map<String, Map<String, String>> by lazy {
        // The map is built once on first access. Kotlin's default lazy does this under a lock. A
        // language not listed here makes get return null.
        mapOf(
            "sk" to PruvodcePrekladySk.MAPA,
            "pl" to PruvodcePrekladyPl.MAPA,
            "de" to PruvodcePrekladyDe.MAPA,
            "hu" to PruvodcePrekladyHu.MAPA,
            "uk" to PruvodcePrekladyUk.MAPA,
            "es" to PruvodcePrekladyEs.MAPA,
            "fr" to PruvodcePrekladyFr.MAPA,
            "it" to PruvodcePrekladyIt.MAPA,
            "hi" to PruvodcePrekladyHi.MAPA,
        )
    }

    /** Vráti preložený riadok alebo null, keď nemáme mapovanie. */
    fun get(lang: String, en: String): String? = MAPY[lang]?.get(en)
}
