package cz.cyranix.core

/**
 * Pauses DeepL requests after problems. Each problem in a row doubles the pause; a bad key
 * or a used-up quota starts from a longer one. A success ends the pause.
 */
class DeeplBackoff {
    private var until = 0L
    private var strikes = 0

    /** The last problem since the last success. */
    @get:Synchronized
    var lastProblem: Deepl.Problem? = null
        private set

    @Synchronized
    fun allowed(now: Long): Boolean = now >= until

    @Synchronized
    fun onProblem(p: Deepl.Problem, now: Long) {
        val heavy = p == Deepl.Problem.BAD_KEY || p == Deepl.Problem.QUOTA
        val ms = ((if (heavy) LONG_MS else SHORT_MS) shl strikes.coerceAtMost(10))
            .coerceAtMost(if (heavy) LONG_MAX_MS else SHORT_MAX_MS)
        strikes++
        // Answers of parallel requests arrive late; none may shorten a pause already set.
        until = maxOf(until, now + ms)
        lastProblem = p
    }

    @Synchronized
    fun onSuccess() {
        strikes = 0
        until = 0L
        lastProblem = null
    }

    /** Whole minutes of the pause left at [now], rounded up; 0 when requests are allowed. */
    @Synchronized
    fun minutesLeft(now: Long): Long = ((until - now).coerceAtLeast(0) + 59_999) / 60_000

    private companion object {
        const val SHORT_MS = 30_000L
        const val SHORT_MAX_MS = 30 * 60_000L
        const val LONG_MS = 60 * 60_000L
        const val LONG_MAX_MS = 24 * 60 * 60_000L
    }
}
