package cz.cyranix.core

/**
 * Bounded in-memory diagnostic log — the last [MAX] single-line events, each prefixed with a
 * seconds stamp and capped to 300 characters.
 */
object DiagLog {
    private const val MAX = 300
    private val lines = ArrayDeque<String>()
    private var added = 0L

    @Synchronized
    fun add(line: String, now: Long = System.currentTimeMillis()) {
        // Seconds stamp wraps every 100000 s; take(300) counts the stamp toward the cap.
        lines.addLast("${(now / 1000) % 100_000} $line".take(300))
        // added is never reset, not even by clear().
        added++
        while (lines.size > MAX) lines.removeFirst()
    }

    /** A monotonically growing number of added lines, usable as a mark for [since]. */
    @Synchronized
    fun mark(): Long = added

    /** Lines added after the given mark (newest last); if older ones already rolled out of the buffer, everything in the buffer. */
    @Synchronized
    fun since(mark: Long): List<String> {
        // A mark older than the buffer yields the whole buffer; a mark ahead of added yields
        // nothing.
        val newLines = (added - mark).coerceIn(0, lines.size.toLong()).toInt()
        return lines.toList().takeLast(newLines)
    }

    @Synchronized
    fun dump(): String = lines.joinToString("\n")

    @Synchronized
    fun size(): Int = lines.size

    @Synchronized
    fun clear() = lines.clear()
}
