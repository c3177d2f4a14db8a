package cz.cyranix.core

/** Značky účtů zobrazované u jmen. */
object AccountMarks {
    /**
     * Marks are emoji strings; named() always uses CYRANIX, never the GAME marks.
     */
    const val GAME = "🟢"
    const val GAME_OLD = "💚"
    const val CYRANIX = "🔵"

    /** Modré kolečko a za ním jméno. */
    fun named(name: String): String = "$CYRANIX $name"
}
