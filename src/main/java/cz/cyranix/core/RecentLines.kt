/*
 * Keeps two separate memories of recent lines: one makes repeated source lines reuse the
 * translation wording chosen earlier, the other reports which lines of the current conversation
 * are new. Entries expire after keepMs and each list is capped at max, dropping the oldest first.
 * endConversation only records a time; the next fresh call clears the conversation if more than
 * gapMs has passed.
 */
package cz.cyranix.core

/**
 * Paměť nedávných řádků: u opakovaných řádků ustálí znění překladu a pozná, které řádky
 * jsou v probíhající konverzaci nové.
 */
class RecentLines(
    private val keepMs: Long = 60_000L,
    private val max: Int = 60,
    private val gapMs: Long = 1_500L,
) {
    /**
     * Returns tr unchanged when the lists differ in size; each remembered line can match only one
     * position per call.
     */
    @Synchronized fun stabilize(en: List<Segment>, tr: List<Segment>, now: Long, preferNew: Boolean = false): List<Segment> {
        if (en.size != tr.size) return tr
        prune(now)
        val stable = tr.toMutableList()
        val touched = HashSet<Line>()
        for (i in en.indices) {
            val key = StableLines.line(en[i])
            val noise = StableLines.noise(key)
            val match = lines.firstOrNull { it !in touched && StableLines.variant(it.en, key) }
            if (match == null) {
                Line(key, tr[i], noise, now).also { lines.add(it); touched += it }
                continue
            }
            touched += match
            // Refreshing the time keeps the line from being pruned.
            match.at = now
            if (match.en == key) {
                // Stejný EN: ponech dříve zvolené znění překladu.
                stable[i] = tr[i].copy(body = match.tr.body)
            } else if (!preferNew && noise >= match.noise) {
                stable[i] = tr[i].copy(body = match.tr.body)
            } else {
                match.en = key
                match.tr = tr[i]
                match.noise = noise
            }
        }
        while (lines.size > max) lines.removeAt(0)
        return stable
    }

    /**
     * Example with gapMs 1 500: ended at 1 000, a call at 2 600 (gap 1 600) clears the
     * conversation, while a call at 2 400 keeps it.
     */
    @Synchronized fun fresh(en: List<Segment>, now: Long): List<Int> {
        if (endedAt > 0L) {
            if (now - endedAt > gapMs) conversation.clear()
            endedAt = 0L
        }
        conversation.removeAll { now - it.second > keepMs }
        val matched = BooleanArray(conversation.size)
        val result = ArrayList<Int>()
        for (i in en.indices) {
            val key = StableLines.line(en[i])
            val index = conversation.indices.firstOrNull {
                !matched[it] && seen(conversation[it].first, key)
            }
            if (index == null) {
                result += i
                continue
            }
            matched[index] = true
            // Matched lines get a new time so they do not expire during the conversation.
            conversation[index] = conversation[index].first to now
        }
        // Nové řádky připoj do konverzace.
        for (i in result) conversation += StableLines.line(en[i]) to now
        while (conversation.size > max) conversation.removeAt(0)
        return result
    }

    private fun seen(old: String, key: String): Boolean {
        if (StableLines.variant(old, key)) return true
        // Subset matches count only for keys of three or more words, so short fragments are still
        // reported as new.
        return TextLogic.isSubsetRead(key, old) && StableLines.words(key).size >= 3
    }

    @Synchronized fun endConversation(now: Long) {
        endedAt = now
    }

    @Synchronized fun clear() {
        lines.clear()
        conversation.clear()
        endedAt = 0L
    }

    private fun prune(now: Long) {
        lines.removeAll { now - it.at > keepMs }
    }

    /**
     * Zero means no conversation end is pending.
     */
    private var endedAt = 0L
    private val conversation = ArrayList<Pair<String, Long>>()
    private val lines = ArrayList<Line>()
    private class Line(var en: String, var tr: Segment, var noise: Int, var at: Long)
}
