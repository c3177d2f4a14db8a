package cz.cyranix.core

/**
 * How the caption text is sized to match the scene: scaled to the scene's measured
 * text height.
 */
object MatchSize {
    private const val MIN_FRAC = 0.022f
    private const val MAX_FRAC = 0.075f

    /**
     * The caption px for source lines measuring [lineHeight] (a fraction of the
     * screen height), clamped between [MIN_FRAC] and [MAX_FRAC] of [screenH].
     * 0 when either input is not positive.
     */
    fun textPx(lineHeight: Float, screenH: Int): Int {
        if (lineHeight <= 0f || screenH <= 0) return 0
        // Rounded down to an even size.
        return (lineHeight * screenH).coerceIn(MIN_FRAC * screenH, MAX_FRAC * screenH).toInt() / 2 * 2
    }
}
