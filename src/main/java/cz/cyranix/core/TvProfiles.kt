package cz.cyranix.core

/**
 * Vizuální profily podle modelu TV: profil je navázaný na platformu a model zařízení.
 */
object TvProfiles {
    /** Identifikátor zařízení: platforma a model s jednotnými mezerami (nejvýš 60 znaků); null bez platformy či modelu. */
    fun id(a: TvAnnounce): String? {
        val p = a.platform ?: return null
        val m = a.model?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The platform is used as it is. Example: the model "  OLED  55 C1 " becomes "webos:OLED
        // 55 C1".
        val slug = m.replace(Regex("\\s+"), " ").take(60)
        return "$p:$slug"
    }

    /** Čitelný název zařízení z identifikátoru. */
    fun display(id: String): String = id.substringBefore(':').let { p ->
        val m = id.substringAfter(':', "")
        // An unknown platform is shown by its raw id. An id without ':' shows only the platform.
        val platform = when (p) { "webos" -> "LG"; "tizen" -> "Samsung"; else -> p }
        if (m.isEmpty()) platform else "$platform $m"
    }

    /** Klíče nastavení, které profil nese. */
    val KEYS = listOf(
        "text_color", "bold_text", "text_size", "match_size", "opacity",
        "show_original", "orig_sp", "obj_size", "obj_pos", "obj_bg", "obj_colors",
        "colored_speaker", "hold_ms", "layout", "auto_zone", "only_subs", "bar_pad", "cover_all"
    )

    /** Přepnutí zařízení: uložit stav k [saveTo], načíst vzhled z [loadFrom]. */
    data class Switch(val saveTo: String?, val loadFrom: String)

    /** [active] = zařízení, ke kterému patří současný vzhled, [next] = nové zařízení, nebo null.
     *  Null výsledek = není co přepínat (žádné nebo stejné zařízení). */
    fun decide(active: String?, next: String?): Switch? =
        if (next != active && next != null) Switch(active, next) else null
}
