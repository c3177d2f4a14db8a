package cz.cyranix.core

import kotlin.math.abs

/**
 * Hysteresis over the paragraphs currently on the phone.
 *
 * A read that matches what is shown keeps it. A read that only adds one or two paragraphs to what
 * is shown, or that has hardly anything in common with it, replaces it at once. Any other read is
 * held back as pending until a following read agrees with it. Empty reads let go of what is shown
 * only after [MISSES] of them in a row.
 */
class PhoneTracker {

    data class Result(val paragraphs: List<String>, val changed: Boolean)

    private var shown: List<String> = emptyList()
    private var pending: List<String>? = null
    private var misses = 0
    private var pendingMisses = 0

    /** What is considered current on the phone. */
    val current: List<String>
        get() = shown

    /** Whether a new message has been perceived and is waiting for its second reading. */
    val waiting: Boolean
        get() = pending != null

    /**
     * Case and punctuation are dropped, so "Hi, there!" and "hi there" compare equal.
     */
    private fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Lengths may differ by at most one, or a 25th of the longer; 100 characters allow 4.
     */
    private fun alike(x: String, y: String): Boolean =
        abs(x.length - y.length) <= maxOf(1, maxOf(x.length, y.length) / 25) &&
        TextLogic.similar(x, y)

    /**
     * The edit distance may be at most a third of the shortest part.
     */
    private fun joined(parts: List<String>, whole: String): Boolean =
        alike(parts.joinToString(""), whole) &&
        TextLogic.levenshtein(parts.joinToString(""), whole) <= parts.minOf { it.length } / 3

    /**
     * How many of [b]'s reads are found in [a]'s, also where two or three neighbouring entries on
     * either side make up one entry on the other.
     */
    private fun known(a: List<String>, b: List<String>): Int {
        if (a.isEmpty()) return 0
        return b.withIndex().count { (i, s) ->
            a.any { alike(it, s) } ||
                (0 until a.size).any { idx -> (2..3).any { n -> idx + n <= a.size && joined(a.subList(idx, idx + n), s) } } ||
                (2..3).any { n ->
                    (maxOf(0, i - n + 1)..minOf(i, b.size - n)).any { start ->
                        a.any { joined(b.subList(start, start + n), it) }
                    }
                }
        }
    }

    /**
     * Feeds one read of the phone's paragraphs and returns what is now shown, together with
     * whether that changed.
     */
    fun update(read: List<String>): Result {

        // Empty reads also age the pending read, which is dropped after MISSES of them.
        if (read.isEmpty()) {
            pendingMisses++
            if (pendingMisses >= MISSES) { pending = null; pendingMisses = 0 }
            if (shown.isEmpty()) return Result(shown, false)
            misses++
            if (misses < MISSES) return Result(shown, false)
            shown = emptyList(); misses = 0
            return Result(shown, true)
        }
        misses = 0
        pendingMisses = 0

        val r = read.map(::norm).filter { it.isNotEmpty() }
        // The miss counters were already reset, so a read of only symbols still ends a run of
        // misses.
        if (r.isEmpty()) return Result(shown, false)
        val s = shown.map(::norm).filter { it.isNotEmpty() }

        // Every entry must match both ways; an identical read also drops the pending one.
        if (s.isNotEmpty() && known(s, r) == r.size && known(r, s) == s.size) {
            pending = null
            return Result(shown, false)
        }

        val p = pending
        // With nothing shown, only an existing pending read needs confirming.
        if (shown.isEmpty() && p == null) {
            shown = read
            return Result(shown, true)
        }

        // everything shown is still there, with one or two paragraphs more
        if (s.isNotEmpty() && known(r, s) == s.size && r.size - known(s, r) in 1..QUICK_PARAS) {
            pending = null
            shown = read
            return Result(shown, true)
        }

        // at most a third in common either way: a different message, shown at once
        if (s.isNotEmpty() && known(s, r) * 3 <= r.size && known(r, s) * 3 <= s.size) {
            pending = null
            shown = read
            return Result(shown, true)
        }

        // a read agreeing with the pending one confirms it
        val pr = p?.map(::norm)?.filter { it.isNotEmpty() }
        // A read of 10 paragraphs needs at least 7 of them found in the pending one.
        if (pr != null && known(pr, r) >= r.size * CONFIRM && known(r, pr) >= pr.size * CONFIRM) {
            pending = null
            shown = read
            return Result(shown, true)
        }

        // Each disagreeing read replaces the pending one, so only consecutive agreeing reads
        // confirm.
        pending = read
        return Result(shown, false)
    }

    fun reset() {
        shown = emptyList(); pending = null; misses = 0; pendingMisses = 0
    }

    companion object {
        /** How often the absence of paragraphs has to be seen in a row before they are let go. */
        const val MISSES = 2
        /** The fraction a read has to share with the pending one, both ways, to confirm it. */
        const val CONFIRM = 0.7f
        /** How many paragraphs may be added to what is shown for it to count as growth. */
        const val QUICK_PARAS = 2
    }
}
