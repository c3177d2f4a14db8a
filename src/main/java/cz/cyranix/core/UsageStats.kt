package cz.cyranix.core

/**
 * Usage statistics: lines translated and lines served from the cache.
 * Stored as "lines,cacheHits"; a five-number format is read as well
 * (its first two numbers are used).
 */
class UsageStats {

    var lines = 0L
        private set

    var cacheHits = 0L
        private set

    /** Counts one translated line. */
    @Synchronized fun line() {
        lines++
    }

    /** Counts one line served from the cache. */
    @Synchronized fun cacheHit() {
        cacheHits++
    }

    @Synchronized fun serialize(): String = "$lines,$cacheHits"

    @Synchronized fun reset() {
        lines = 0L
        cacheHits = 0L
    }

    companion object {
        /**
         * Null, or any count of numeric values other than two or five, yields zeroed stats and no
         * error.
         */
        fun parse(s: String?): UsageStats = UsageStats().also { st ->
            val parts = s?.split(',')?.mapNotNull { it.trim().toLongOrNull() }.orEmpty()
            // Both the two-value and the five-value format take their first two values.
            val (lines, cacheHits) = when (parts.size) {
                2, 5 -> parts
                else -> return@also
            }
            // A negative value in any position, even one of the three unused ones, leaves both
            // counters at zero.
            if (parts.any { it < 0L }) return@also
            st.lines = lines
            st.cacheHits = cacheHits
        }
    }
}
