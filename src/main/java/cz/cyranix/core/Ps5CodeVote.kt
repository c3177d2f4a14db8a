package cz.cyranix.core

/**
 * Accepts the PS5 remote-play code only after the same value has been read
 * [need] times; of those, the most often read value wins.
 */
internal class Ps5CodeVote(private val need: Int = 2) {
    private val counts = HashMap<String, Int>()

    fun add(code: String?): String? {
        // A null adds nothing but still reports the current winner.
        if (code != null) counts[code] = (counts[code] ?: 0) + 1
        return current()
    }

    /**
     * Counts last until clear(). On a tie, HashMap order decides.
     */
    fun current(): String? =
        counts.filterValues { it >= need }.maxByOrNull { it.value }?.key

    fun clear() { counts.clear() }
}
