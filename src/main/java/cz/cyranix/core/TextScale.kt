package cz.cyranix.core

/**
 * Picks an upscaling factor for OCR input from the measured text line heights, changing it
 * only after the same new factor was asked for twice in a row.
 */
class TextScale(
    /** Above this many pixels OCR input is never grown. */
    private val maxPixels: Int = 950_000,
) {
    /** Factor the accumulated votes point at; [scale] still holds the value in effect. */
    private var wanted = 1f

    /** Factor to apply to the next reading. */
    var scale = 1f
        private set
    private var votes = 0

    /**
     * Feeds one reading: the line heights found in it and the crop size it started from.
     * Returns true when [scale] has just changed. A factor that would push input past
     * [maxPixels] is backed off in steps of 0.5.
     */
    fun update(lineHeights: List<Int>, cropPixels: Int): Boolean {
        val heights = lineHeights.filter { it >= 6 }.sorted() // heights under 6 px are ignored
        if (heights.isEmpty()) return false
        // For an even count this takes the upper of the two middle values.
        val median = heights[heights.size / 2]
        val asked = when {
            median < 14 -> 2f
            median < 21 -> 1.5f
            median > 28 -> 1f
            else -> scale // 21..28 px keeps the current factor
        }
        var target = asked
        // E.g. crop 400,000 px: 2x gives 1.6M, over the limit, so 1.5x gives 900,000.
        while (target > 1f && cropPixels * target * target > maxPixels) target -= 0.5f
        // Asking for the current factor clears any pending votes.
        if (target == scale) {
            votes = 0
            return false
        }
        // A different new factor restarts the vote at one.
        if (target == wanted) votes++ else { wanted = target; votes = 1 }
        if (votes < 2) return false
        scale = target
        votes = 0
        return true
    }
}
