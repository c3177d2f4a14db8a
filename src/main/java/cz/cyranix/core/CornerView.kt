package cz.cyranix.core

/** Co má ukázat vizuální členění rohu. */
data class CornerView(
    val items: List<CornerItem>,
    val step: Float,
    val top: Float,     // vrchní okraj textového proužku v 0–1
    val right: Float,   // pravý okraj textového proužku v 0–1
) {
    /** Klíč pro okamžitý reset ikonové sekvence při změně textu seznamu. */
    val key: String get() = items.joinToString("|") {
        it.text + (if (it.suffix.isEmpty()) "" else " ${it.suffix}") + (if (it.dim) "~" else "")
    }

    /** Klíč ikon položek; položka bez ikony dává prázdný úsek. */
    val iconKey: String get() = items.joinToString("|") { it.icon.orEmpty() }

    /** Doplní chybějící ikony přes [find], jinak výchozí ikonou; nikdy nemění text ani pozici. */
    fun withIcons(find: (CornerItem) -> String?): CornerView =
        copy(items = items.map { item ->
            if (item.icon != null) item else item.copy(icon = find(item) ?: CornerPrompts.DEFAULT_ICONS[item.text])
        })
}
