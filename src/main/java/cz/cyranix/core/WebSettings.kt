/*
 * Turns messages from the hosted web panel's browser into typed setting changes, and turns the
 * current state and the available choices back into JSON. parse checks one key/value pair and
 * returns a Change, or null when nothing matches. Appearance keys go to TvSettings, either through
 * a JSON message built here or through a direct lookup. json and optionsJson write JSON by hand,
 * quoting every string through RemoteSetup.json.
 */
package cz.cyranix.core

/**
 * Protokol hostovaného web panelu: zprávy z prohlížeče a stav zpět.
 */
object WebSettings {

    /**
     * A snapshot of current settings for json; each row pair is written as a two-string array.
     */
    data class State(
        val lang: String,
        val src: String,
        val game: String,
        val opacity: Int,
        val size: Int,
        val position: String,
        val original: Boolean,
        val prompts: Boolean,
        val objective: Boolean,
        val menu: Boolean,
        val deeplKey: Boolean,
        val deeplOn: Boolean,
        val rows: List<Pair<String, String>>,
    )

    data class GameOption(val id: String, val title: String, val prompts: Boolean, val menu: Boolean)

    data class Options(
        val langs: List<Pair<String, String>>,
        val sources: List<Pair<String, String>>,
        val games: List<GameOption>,
        val positions: List<Pair<String, String>>,
        val sizeByGame: String,
    )

    /**
     * Look wraps a TvSettings change, while the other variants carry values already checked
     * against the allowed sets.
     */
    sealed class Change {
        data class Look(val change: TvSettings.Change) : Change()
        data class Target(val lang: Lang) : Change()
        data class Source(val lang: SourceLang) : Change()
        data class Game(val id: String) : Change()
        data class Prompts(val on: Boolean) : Change()
        data class Objective(val on: Boolean) : Change()
        data class Menu(val on: Boolean) : Change()
        data class Deepl(val on: Boolean) : Change()
    }

    const val OP = "web"

    /** Zpráva z prohlížeče → změna (nebo null, pokud nic nekoresponduje). */
    fun parse(klic: String?, hodnota: String?, games: Collection<String>): Change? {
        // A null value gives null; trimming comes before the 40-character cap, so the cap applies
        // to every key after trimming.
        val h = hodnota?.trim() ?: return null
        if (h.length > 40) return null
        return when (klic) {
            "velikost", "pruhlednost" -> {
                // Krátké nezáporné číslo předá TvSettings.parse jako JSON zprávu.
                if (h.isNotEmpty() && h.all { it.isDigit() } && h.length <= 3)
                    // Only digits and at most three characters means h can go into the JSON
                    // unquoted as a number; for example "80" gives "hodnota":80, and
                    // TvSettings.parse decides whether it is accepted.
                    TvSettings.parse("""{"typ":"zmen","klic":"$klic","hodnota":$h}""")
                        ?.let { Change.Look(it) }
                else null
            }
            "poloha" -> TvSettings.POSITIONS[h]?.let { Change.Look(TvSettings.Change.Position(it)) }
            "original" -> parseBool(h)?.let { Change.Look(TvSettings.Change.Original(it)) }
            "lang" -> Lang.targets.firstOrNull { it.code == h }?.let { Change.Target(it) }
            "src" -> SourceLang.values().firstOrNull { it.code == h }?.let { Change.Source(it) }
            "game" -> h.takeIf { it in games }?.let { Change.Game(it) }
            "pokyny" -> parseBool(h)?.let { Change.Prompts(it) }
            "ukol" -> parseBool(h)?.let { Change.Objective(it) }
            "menu" -> parseBool(h)?.let { Change.Menu(it) }
            "deepl" -> parseBool(h)?.let { Change.Deepl(it) }
            else -> null
        }
    }

    /**
     * Only these four exact spellings count, so "True" or "yes" gives null and the whole change is
     * dropped.
     */
    private fun parseBool(h: String) = when (h) {
        "1", "true" -> true
        "0", "false" -> false
        else -> null
    }

    // ---- JSON ----

    private fun jsonQ(s: String) = RemoteSetup.json(s)

    /**
     * Strings are quoted with jsonQ, while numbers and booleans go in as they are; rows become
     * nested arrays, such as [["a","b"]].
     */
    fun json(s: State) = buildString {
        append("{")
        append("\"lang\":${jsonQ(s.lang)},\"src\":${jsonQ(s.src)},")
        append("\"game\":${jsonQ(s.game)},\"pruhlednost\":${s.opacity},\"velikost\":${s.size},")
        append("\"poloha\":${jsonQ(s.position)},\"original\":${s.original},")
        append("\"pokyny\":${s.prompts},\"ukol\":${s.objective},\"menu\":${s.menu},")
        append("\"deeplKey\":${s.deeplKey},\"deepl\":${s.deeplOn},")
        append("\"rows\":[")
        append(s.rows.joinToString(",") { "[${jsonQ(it.first)},${jsonQ(it.second)}]" })
        append("]}")
    }

    fun optionsJson(o: Options): String {
        fun pairs(list: List<Pair<String, String>>) =
            list.joinToString(",", "[", "]") { "[${jsonQ(it.first)},${jsonQ(it.second)}]" }
        return buildString {
            append("{")
            append("\"langs\":${pairs(o.langs)},\"srcs\":${pairs(o.sources)},")
            append("\"games\":")
            // Each game becomes a positional array [id, title, prompts, menu], so the receiver
            // reads its fields by index, not by name.
            append(o.games.joinToString(",", "[", "]") {
                "[${jsonQ(it.id)},${jsonQ(it.title)},${it.prompts},${it.menu}]"
            })
            append(",\"sizes\":")
            // The size list gets a 0 in front of TvSettings.TEXT_SIZES; for example, sizes 10 and
            // 12 give [0,10,12].
            append((listOf(0) + TvSettings.TEXT_SIZES).joinToString(",", "[", "]"))
            append(",\"opac\":")
            append(TvSettings.OPACITIES.joinToString(",", "[", "]"))
            append(",\"pos\":${pairs(o.positions)},")
            append("\"sizeGame\":${jsonQ(o.sizeByGame)}")
            append("}")
        }
    }
}
