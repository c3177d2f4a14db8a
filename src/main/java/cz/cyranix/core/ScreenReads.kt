package cz.cyranix.core

/**
 * Rolling buffer for debugging — what the screen layer read, what it decided.
 * Thread safe.
 */
object ScreenReads {
    data class Item(val time: Long, val raw: String, val verdict: String, var count: Int = 1)

    private const val MAX = 150
    private val items = ArrayDeque<Item>()

    /** Record what the layer read. Back-to-back duplicates collapse into a single entry with count>1. */
    @Synchronized
    fun add(raw: String, verdict: String, time: Long = System.currentTimeMillis()) {
        // Newlines become " | " so each entry stays on one line. Text is capped at 300 chars and
        // the verdict at 200.
        val clean = raw.replace("\n", " | ").trim().take(300)
        if (clean.isEmpty()) return
        val last = items.lastOrNull()
        // The comparison uses the cleaned text, so reads that differ only past 300 chars collapse.
        // The first entry's time is kept.
        if (last != null && last.raw == clean && last.verdict == verdict.take(200)) {
            last.count++
            return
        }
        items.addLast(Item(time, clean, verdict.take(200)))
        while (items.size > MAX) items.removeFirst()
    }

    /**
     * This is a copy of the list, but the Items are shared, so count can still grow.
     */
    @Synchronized fun all(): List<Item> = items.toList()
    @Synchronized fun clear() = items.clear()
}
