package cz.cyranix.core

/**
 * Paměť posledních titulků (originál a překlad).
 */
object SubtitleHistory {

    /** Nejvýše tolik položek se drží; nejstarší se zahazují. */
    private const val MAX = 200

    data class Item(val time: Long, val original: String, val translated: String)

    private val items = ArrayDeque<Item>()

    /**
     * Every member locks the same object, so add and the trimming below happen as one step.
     */
    @Synchronized
    fun add(original: String, translated: String, time: Long = System.currentTimeMillis()) {
        // Podobný originál jako poslední položka se nezapisuje znovu.
        if (items.lastOrNull()?.let { TextLogic.similar(it.original, original) } == true) return
        /**
         * Only the last item is checked, so text similar to an older item is stored again.
         */
        items.addLast(Item(time, original, translated))
        /**
         * Keeps only the newest MAX items.
         */
        while (items.size > MAX) items.removeFirst()
    }

    /** Všechny položky, nejnovější první. */
    @Synchronized
    fun all(): List<Item> = items.reversed()

    @Synchronized
    fun clear() = items.clear()

    /** Počet uložených položek. */
    @Synchronized
    fun size() = items.size
}
