package cz.cyranix.core

/**
 * Barvy mluvčích. Mluvčí dostane stabilní barvu; přednastavené barvy se automaticky
 * nepřidělují, pokud v paletě zbývá jiná.
 * Klíče jsou zjednodušené jméno (TextLogic.simplify), aby různé zápisy téhož jména
 * dostaly stejnou barvu.
 */
class SpeakerColors(private val preset: Map<String, Int> = emptyMap()) {

    // LRU v pořadí přístupu, omezená na MAX_NAMES jmen.
    private val known = LinkedHashMap<String, Int>(16, 0.75f, true)

    // Barvy nastavené přes learn(); mají přednost před vším ostatním.
    private val learnedColors = HashMap<String, Int>()

    @Synchronized
    fun colorOf(name: String): Int {
        val key = key(name)
        // Names that simplify to empty all get PALETTE[0] and are never stored.
        if (key.isEmpty()) return PALETTE[0]
        // Precedence is learned, then preset, then remembered. The known lookup also refreshes the
        // name's LRU position.
        learnedColors[key]?.let { return it }
        preset[key]?.let { return it }
        known[key]?.let { return it }
        // Nový mluvčí: barvy mimo preset; jsou-li všechny v presetu, celá paleta.
        val free = PALETTE.filter { it !in preset.values }.ifEmpty { PALETTE.toList() }
        // Barvy naposledy přidělené jiným mluvčím se přeskočí, pokud to jde.
        val taken = known.values.toList().takeLast(free.size - 1).toSet()
        // První mluvčí dostane první volnou barvu, další začínají podle hashe jména.
        val slot = if (known.isEmpty()) 0 else Math.floorMod(key.hashCode(), free.size)
        var color = free[slot]
        // Walks the free colours from slot, wrapping around. taken holds at most free.size - 1
        // colours, so some free colour is always untaken and the loop finds one.
        for (i in free.indices) {
            val c = free[(slot + i) % free.size]
            if (c !in taken) {
                color = c
                break
            }
        }
        known[key] = color
        // Přes strop se vyhodí nejdéle nepoužité jméno.
        if (known.size > MAX_NAMES) known.remove(known.keys.first())
        return color
    }

    /** Zapamatuje si pro jméno danou barvu. */
    @Synchronized
    fun learn(name: String, color: Int) {
        val key = key(name)
        if (key.isEmpty()) return
        learnedColors[key] = color
        // Also stored in known, so the learned colour counts as taken for new speakers.
        known[key] = color
    }

    /**
     * Keys are the raw speaker names, so spellings that simplify alike map to the same colour.
     */
    fun colorsFor(segments: List<Segment>): Map<String, Int> =
        segments.mapNotNull { it.speaker }.distinct().associateWith(::colorOf)

    companion object {
        private const val MAX_NAMES = 200

        fun key(name: String) = TextLogic.simplify(name)

        /**
         * Paleta barev mluvčích. První slot je výchozí barva.
         */
        val PALETTE = intArrayOf(
            0xFFF2C14E.toInt(),
            0xFF7FC8F8.toInt(),
            0xFF8EDB8A.toInt(),
            0xFFF59A9A.toInt(),
            0xFFC7A6F7.toInt(),
            0xFFF5A55A.toInt(),
            0xFF6FE0D2.toInt(),
        )

        // Alpha is dropped, e.g. 0xFFF2C14E gives "#F2C14E".
        fun hex(color: Int): String = "#%06X".format(color and 0xFFFFFF)
    }
}
