package cz.cyranix.core

/**
 * The app's video guide.
 *
 * The videos live on the website, not in the app. Czech and Slovak users get the
 * Czech dub, everyone else the English one, unless the Czech dub is forced.
 */
object VideoGuide {
    /**
     * The trailing slash is required because file names are appended directly.
     */
    const val BASE = "https://guide.example/videa/"

    /** The dub's language ID: "cs" for Czech and Slovak or when [csOnly] is set, otherwise "en". */
    fun lang(ui: Lang, csOnly: Boolean = false): String =
        if (!csOnly && ui !in listOf(Lang.CS, Lang.SK)) "en" else "cs"

    /**
     * Example: "krok-jazyky" with Lang.SK gives BASE + "krok-jazyky-cs.mp4"; the poster differs
     * only in ".jpg".
     */
    fun video(id: String, ui: Lang, csOnly: Boolean = false) = BASE + "$id-${lang(ui, csOnly)}.mp4"
    fun poster(id: String, ui: Lang, csOnly: Boolean = false) = BASE + "$id-${lang(ui, csOnly)}.jpg"

    /**
     * Length shown instead of a missing duration. A real duration is "0:38"-style
     * (ASCII digits) — this uses en dashes, so it can never collide with it.
     */
    const val NO_DURATION = "–:––"
}
