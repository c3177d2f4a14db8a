/*
 * Resolves per-game display options to integer levels read through a Store. value first looks for
 * a key of the form option@gameId, and if it is absent it falls back to shared. shared reads the
 * global keys, passes the master game_texts flag to GameScope.resolve for three options, and lets
 * GAME_DEFAULTS supply some defaults. on reduces a level to a boolean. value returns 0 for a null
 * id, an empty id, or the id all.
 */
package cz.cyranix.core

object GameOptions {

    interface Store {
        fun bool(key: String, def: Boolean): Boolean
        fun int_(key: String, def: Int): Int
        fun contains(key: String): Boolean
    }

    enum class Option(val key: String) {
        PROMPTS("game_prompts"),
        OBJECTIVE("obj_on"),
        MENU("game_menu"),
        CORNER("corner_menu"),
        WORLD("pokyny_predmety"),
        PHONE("telefon_preklad"),
        TIP("tipy_hry"),
    }

    val GAME_DEFAULTS: Map<String, Set<Option>> = mapOf(
        "gta6" to setOf(Option.MENU, Option.PHONE, Option.TIP),
    )

    private fun defaultOn(o: Option, gameId: String?): Boolean =
        GAME_DEFAULTS[gameId]?.contains(o) == true

    private const val SEP = "@"
    const val UNIVERSAL = "all"

    // Per-game keys have the form "<option key>@<game id>".
    fun key(o: Option, gameId: String): String = o.key + SEP + gameId

    fun hasOptions(gameId: String?): Boolean =
        !gameId.isNullOrEmpty() && gameId != UNIVERSAL

    fun isGameKey(key: String): Boolean {
        val cut = key.indexOf(SEP)
        return cut > 0 && cut != key.length - 1 &&
            Option.values().any { it.key == key.substring(0, cut) }
    }

    // A stored per-game value wins; otherwise the shared setting applies.
    fun value(s: Store, o: Option, gameId: String?): Int {
        if (!hasOptions(gameId)) return 0
        val k = key(o, gameId!!)
        return if (s.contains(k)) {
            // CORNER is a three-level setting, so a stored value is clamped to 0..2, and 5 becomes
            // 2. Every other option is read as a boolean and becomes 1 or 0.
            if (o == Option.CORNER) s.int_(k, 0).coerceIn(0, 2)
            else if (s.bool(k, false)) 1 else 0
        } else shared(s, o, gameId)
    }

    fun on(s: Store, o: Option, gameId: String?): Boolean = value(s, o, gameId) > 0

    fun shared(s: Store, o: Option, gameId: String? = null): Int {
        val def = defaultOn(o, gameId)
        // allOn is passed as null when game_texts was never stored, rather than as a default
        // value.
        val allOn = if (s.contains("game_texts")) s.bool("game_texts", true) else null
        return when (o) {
            Option.PROMPTS -> GameScope.resolve(allOn, s.contains("game_prompts"), s.bool("game_prompts", true)).int()
            Option.MENU -> GameScope.resolve(allOn, s.bool("game_menu_volba", false), s.bool("game_menu", def)).int()
            Option.OBJECTIVE -> GameScope.resolve(allOn, s.bool("obj_volba", false), s.bool("obj_on", true)).int()
            Option.CORNER -> s.int_("corner_menu", 0).coerceIn(0, 2)
            Option.WORLD -> s.bool("pokyny_predmety", false).int()
            Option.PHONE -> s.bool("telefon_preklad", def).int()
            Option.TIP -> s.bool("tipy_hry", def).int()
        }
    }

    private fun Boolean.int(): Int = if (this) 1 else 0
}
