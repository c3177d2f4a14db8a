package cz.cyranix.core

import kotlin.math.abs

/**
 * Turns noisy per-frame reads of the objective line into stable show/hide events.
 * Everything here is about debounce, fragment-dedupe and screen position; half-written
 * prefixes of the line already shown do not count as a new line.
 */
class ObjectiveTracker(
    /** Frames the line must be absent before the caption is dropped. */
    private val misses: Int = 2,
) {
    sealed class Change {
        /** Translate and display this text. */
        data class Show(val text: String) : Change()

        /** The mission line has gone away — clear the overlay. */
        object Hide : Change()

        /** Nothing visible should change. */
        object Keep : Change()
    }

    /** The caption currently on screen (null = hidden). */
    var current: String? = null
        private set

    private var missed = 0

    /** Smoothed vertical position of the line; -1 until measured. */
    var top = -1f
        private set

    /**
     * Feed one frame's read. [read] = null means the mission line was not found.
     * [topFraction] = top of the line as a fraction of frame height, if measured.
     */
    fun update(read: String?, topFraction: Float = -1f): Change {
        val text = read?.let { TextLogic.clean(it) }?.takeIf { it.isNotBlank() }
        if (text == null) {
            // Line not visible: count toward hiding, with hysteresis so a one-frame
            // OCR dropout doesn't flash the caption off.
            if (current == null) return Change.Keep
            missed++
            if (missed < misses) return Change.Keep
            current = null
            missed = 0
            return Change.Hide
        }
        missed = 0

        // A plausible vertical position: smooth it so the overlay doesn't jump a pixel
        // every frame (frames where we got no position must not poison the estimate).
        if (topFraction in 0f..1f) {
            top = if (top < 0f) topFraction else top * 0.7f + topFraction * 0.3f
        }

        val cur = current
        if (cur != null && same(cur, text)) return Change.Keep
        // Mid-typing: this read is a prefix of what we already show — same line.
        if (cur != null && truncated(text, cur)) return Change.Keep
        // A different line (even one sharing its first words) is a real change.
        current = text
        return Change.Show(text)
    }

    /** Forget the current line. */
    fun reset() {
        current = null
        missed = 0
    }

    companion object {
        /**
         * Does [part] read as the start of [full], i.e. a half-written version of the same
         * line? ("Drive t" vs "Drive to the airport".) Requires a word boundary so unrelated
         * objectives that merely share characters are not collapsed.
         */
        fun truncated(part: String, full: String): Boolean {
            val p = TextLogic.simplify(part)
            val f = TextLogic.simplify(full)
            return p.length >= 6 && f.length > p.length && f.startsWith("$p ")
        }

        /**
         * Are two reads of the same line? Edit-distance tolerant so OCR jitter between frames
         * reads as "same" instead of a fresh caption.
         */
        fun same(a: String, b: String): Boolean {
            val x = TextLogic.simplify(a)
            val y = TextLogic.simplify(b)
            if (x == y) return true
            val slack = maxOf(1, maxOf(x.length, y.length) / 12)
            if (abs(x.length - y.length) > slack) return false
            return TextLogic.levenshtein(x, y) <= slack
        }
    }
}
