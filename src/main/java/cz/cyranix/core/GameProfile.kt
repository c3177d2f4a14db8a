package cz.cyranix.core

/**
 * Herní profil = data pro mechaniku (jména mluvčích, slovník výrazů, HUD/menu řádky)
 * a zobrazení.
 *
 * Katalog her a UNIVERSAL fallback žijí v [GameProfiles].
 */
data class GameProfile(
    val id: String,
    val title: String,
    val names: List<String>,
    /** Roster mluvčích (jméno + aliasy). Základ identity. */
    val characters: List<GameCharacter> = emptyList(),
    /** Slovník výrazů per jazyk (kód jazyka → výrazy). */
    val terms: Map<String, Map<String, String>> = emptyMap(),
    /** Řádky HUD; porovnávají se po simplify ([GameScreen]). */
    val hud: List<String> = emptyList(),
    /** Řádky hlavního menu (shoda = ≥2 řádky zároveň). */
    val menu: List<String> = emptyList(),
    /** Regexy řádků, které se berou jako HUD. */
    val skip: List<Regex> = emptyList(),
    val prompts: Boolean = false,
    /** Barvy mluvčích (jméno → ARGB). */
    val colors: Map<String, Int> = emptyMap(),
    val menuSpec: MenuSpec? = null,
    val cornerSpec: CornerSpec? = null,
    val hint: String? = null,
    val common: List<String> = emptyList(),
    val phoneSpots: List<PhoneSpot> = emptyList(),
) {
    /** Barvy podle klíče mluvčího ([SpeakerColors.key]) pro kanonické jméno i všechny aliasy postavy. */
    val colorsByKey: Map<String, Int> by lazy {
        // Colours are keyed by SpeakerColors.key so lookups match any spelling that normalises to
        // the same key.
        val out = HashMap<String, Int>()
        // A name equal to a character's canonical name colours all its aliases; any other name
        // colours only itself. When two entries share a key, the later one overwrites.
        for ((name, argb) in colors) {
            (characters.firstOrNull { it.name == name }?.allNames ?: listOf(name)).forEach { out[SpeakerColors.key(it)] = argb }
        }
        out
    }
    /** Katalog mluvčích z [characters]. */
    val cast by lazy { Cast(characters) }
    /** Klasifikace HUD/menu řádků. */
    val screen by lazy { GameScreen(hud, menu, skip) }
    /** Výrazy pro jazyk (chybějící jazyk = prázdná mapa, žádný pád). */
    fun termsFor(lang: Lang): Map<String, String> = terms[lang.code] ?: emptyMap()
}
