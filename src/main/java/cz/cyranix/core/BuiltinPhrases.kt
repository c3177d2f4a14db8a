package cz.cyranix.core

/**
 * Vestavěný slovník frází ze slovníku herních profilů, rozdělený podle jazyka.
 */
object BuiltinPhrases {

    /** Slovník frází zvoleného jazyka; prázdná mapa, když pro jazyk žádný není. */
    fun forLang(lang: Lang): Map<String, String> =
        GameProfiles.dict.phrases[lang.code].orEmpty()
}
