package cz.cyranix.core

/** Nastavení zobrazení titulků na TV: zpráva host → TV a rozbor změn TV → host. */
object TvSettings {

    /** Povolené hodnoty průhlednosti v procentech. */
    val OPACITIES = listOf(0, 20, 40, 60, 80, 90, 100)

    /** Velikost textu v bodech (sp), 12–48 po 2. */
    val TEXT_SIZES = listOf(12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48)

    /** Klíče polohy ve zprávách → poloha titulků, v pořadí tlačítek. */
    val POSITIONS = linkedMapOf(
        "pres" to ScreenLayout.Position.OVER,
        "tesne" to ScreenLayout.Position.ABOVE_TEXT,
        "nad" to ScreenLayout.Position.ABOVE,
        "nahore" to ScreenLayout.Position.TOP,
    )

    /** Počet barev písma (indexy 0–3). */
    const val COLORS = 4

    /** Počet stupňů okraje (0–3). */
    const val PADS = 4

    /** Zpráva s aktuálním nastavením; okraj a barva písma se oříznou na platný rozsah,
     *  poloha mimo [POSITIONS] se pošle jako "vlastni". */
    fun message(
        opacity: Int,
        textSize: Int,
        matchSize: Boolean,
        position: ScreenLayout.Position,
        showOriginal: Boolean,
        pad: Int = 1,
        coloredNames: Boolean = true,
        origSp: Int = 0,
        colorIndex: Int = 0,
    ): String {
        // A position missing from POSITIONS is sent as "vlastni", which parse never maps back, so
        // the TV cannot select it.
        val posKey = POSITIONS.entries.find { it.value == position }?.key ?: "vlastni"
        // Out-of-range values are clamped, not rejected: pad 7 is sent as 3, pad -1 as 0.
        val padClamped = pad.coerceIn(0, PADS - 1)
        val textColorClamped = colorIndex.coerceIn(0, COLORS - 1)
        // Built by hand; the only quoted value is a fixed key, so nothing needs escaping, and
        // numbers and booleans go in unquoted.
        return "{\"typ\":\"nastaveni\",\"pruhlednost\":$opacity,\"velikost\":$textSize," +
            "\"podleHry\":$matchSize,\"poloha\":\"$posKey\",\"original\":$showOriginal," +
            "\"okraj\":$padClamped,\"jmena\":$coloredNames," +
            "\"velikostOrig\":$origSp,\"barvaPisma\":$textColorClamped}"
    }

    /** Jedna změna nastavení požadovaná z TV. */
    sealed class Change {
        data class Opacity(val percent: Int) : Change()
        data class TextSize(val sp: Int) : Change()
        data class Position(val position: ScreenLayout.Position) : Change()
        data class Original(val show: Boolean) : Change()
        data class Pad(val pad: Int) : Change()
        data class Names(val colored: Boolean) : Change()
        data class OrigSize(val sp: Int) : Change()
        data class TextColor(val index: Int) : Change()
    }

    /** Rozbor zprávy {"typ":"zmen","klic":…,"hodnota":…}. Příliš dlouhá, neplatná
     *  nebo neznámá zpráva či hodnota mimo číselník = null. */
    fun parse(text: String): Change? {
        // Longer input is refused before any parsing.
        if (text.length > 256) return null
        val obj = MiniJson.obj(text) ?: return null
        if (obj["typ"] != "zmen") return null
        // Numbers count only when read as Long; a value of another type for its key gives null,
        // not a default.
        val value = obj["hodnota"]
        // Accepted ranges mirror message(): pad and color 0–3, opacity and sizes only from their
        // lists, with sizes also allowing 0.
        return when (obj["klic"]) {
            "pruhlednost" -> (value as? Long)?.toInt()?.takeIf { it in OPACITIES }?.let(Change::Opacity)
            // Velikost 0 je povolená i mimo číselník.
            "velikost" -> (value as? Long)?.toInt()?.takeIf { it == 0 || it in TEXT_SIZES }?.let(Change::TextSize)
            "poloha" -> (value as? String)?.let(POSITIONS::get)?.let(Change::Position)
            "original" -> (value as? Boolean)?.let(Change::Original)
            "okraj" -> (value as? Long)?.toInt()?.takeIf { it in 0 until PADS }?.let(Change::Pad)
            "jmena" -> (value as? Boolean)?.let(Change::Names)
            "velikostOrig" -> (value as? Long)?.toInt()?.takeIf { it == 0 || it in TEXT_SIZES }?.let(Change::OrigSize)
            "barvaPisma" -> (value as? Long)?.toInt()?.takeIf { it in 0 until COLORS }?.let(Change::TextColor)
            else -> null
        }
    }
}
