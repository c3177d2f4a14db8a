package cz.cyranix.core

import kotlin.math.abs

/**
 * Tracks world captions across consecutive frames so the overlay never
 * flashes: it only forgets what is shown after a short run of misses, and
 * only swaps to a different set after that set has been seen twice.
 */
class WorldTracker {

    data class Result(val prompts: List<WorldPrompt>, val changed: Boolean)

    /** Prompts being displayed right now (empty = nothing on screen). */
    var current: List<WorldPrompt> = emptyList()
        private set

    private var pending: String? = null
    private var misses = 0

    /**
     * The key uses text and order only, so moved prompts still match.
     */
    private fun key(p: List<WorldPrompt>) = p.joinToString("|") { it.text }

    /** Resolve the newest frame's [read] against what is being [current]ly shown. */
    fun update(read: List<WorldPrompt>): Result {
        if (read.isEmpty()) {
            // An empty frame also drops the candidate, so a new set must appear in two
            // back-to-back non-empty frames to be confirmed.
            pending = null
            if (current.isEmpty()) return Result(current, false)
            // With MISSES = 2, the first empty frame keeps the current prompts and the second
            // clears them.
            misses++
            if (misses < MISSES) return Result(current, false)
            current = emptyList()
            misses = 0
            return Result(current, true)
        }
        // Any non-empty frame, even an unconfirmed one, restarts the miss count, so only
        // consecutive empty frames add up.
        misses = 0
        val k = key(read)
        if (current.isNotEmpty() && key(current) == k) {
            // Same line(s): take the new positions, but only if they
            // actually moved.
            val moved = read.zip(current).any { (a, b) ->
                abs(a.left - b.left) > 0.004f || abs(a.top - b.top) > 0.004f
            }
            if (moved) current = read
            return Result(current, moved)
        }
        if (pending != k) {           // first frame of a new line — confirm it
            pending = k
            return Result(current, false)
        }
        pending = null                 // confirmed (seen twice) — swap now
        current = read
        return Result(current, true)
    }

    fun reset() {
        current = emptyList()
        pending = null
        misses = 0
    }

    companion object {
        /** Consecutive misses before content is forgotten. */
        const val MISSES = 2
    }
}
