package cz.cyranix.core

/**
 * Caption geometry: where text can be read, and where the translation bar goes.
 *
 * Everything is normalized 0–1 (fractions of screen width/height), top-left
 * origin, so a layout is valid at any resolution or rotation.
 *
 * The bar keeps a gap from the read zone and never goes off-screen. When a bar
 * position would overlap the text, [keepOutOfReadZone] moves the bar.
 */
data class ScreenLayout(
    val read: Zone = DEFAULT_READ,
    /** Vertical bar center, or [AUTO] to follow the translated line. */
    val barCenterY: Float = AUTO,
    val barWidth: Float = 0.84f,
    /** Paint the bar over the captions. On by default. */
    val cover: Boolean = true,
    /**
     * Place the bar in the auto slot — right above the read zone — but hug the
     * line it covers. Only set when [isAuto].
     */
    val hug: Boolean = false,
) {

    /** Where the bar is anchored. */
    enum class Position { OVER, ABOVE_TEXT, ABOVE, TOP, CUSTOM }

    /** True when the bar follows the read zone / translated line. */
    val isAuto: Boolean get() = barCenterY < 0f

    /** Bar top edge for a bar of height [barHeight], keeping clear of the read zone. */
    fun barTop(barHeight: Float, gap: Float = 0.006f): Float {
        // In auto mode the bar sits just above the read zone with a gap. Otherwise barCenterY is
        // the bar's center, so with a center of 0.08 and a height of 0.1 the top is 0.03.
        val top = if (isAuto) read.top - gap - barHeight else barCenterY - barHeight / 2
        // The upper bound is maxOf(0, 1 - barHeight) so that a bar taller than the screen pins to
        // 0. Without it coerceIn would get an empty range and throw.
        return keepOutOfReadZone(top, barHeight, gap).coerceIn(0f, maxOf(0f, 1f - barHeight))
    }

    /**
     * Top of the rect the cover should paint: a bar of height [barHeight]
     * centered on the translated line, kept on screen.
     */
    fun coverTop(textTop: Float, textBottom: Float, barHeight: Float): Float =
        ((textTop + textBottom) / 2f - barHeight / 2f).coerceIn(0f, maxOf(0f, 1f - barHeight))

    /** Cover height: the translated line plus a small margin, never beyond the screen. */
    fun coverHeight(textTop: Float, textBottom: Float, margin: Float = 0.012f): Float =
        ((textBottom - textTop) + 2 * margin).coerceIn(0.02f, 1f)

    // Moves a bar that overlaps the read zone (plus gap) above or below it.
    private fun keepOutOfReadZone(top: Float, h: Float, gap: Float): Float {
        // The read zone is padded by the gap on both sides. With the default zone 0.74–0.98 and a
        // gap of 0.006, a bar with top 0.7 and height 0.1 overlaps because 0.8 > 0.734.
        val overlapsRead = top + h > read.top - gap && top < read.bottom + gap
        if (!overlapsRead) return top
        val above = read.top - gap - h
        val below = read.bottom + gap
        val mid = (read.top + read.bottom) / 2
        return when {
            // Above wins when the bar's center is in the upper half of the zone or the bar doesn't
            // fit below. With the default zone, below is 0.986, so almost any bar goes above.
            above >= 0f && (top + h / 2 <= mid || below + h > 1f) -> above // upper half, or no room below -> above
            below + h <= 1f -> below                                        // lower half -> below
            else -> maxOf(0f, above)
        }
    }

    /** Where this layout places the bar, stated as a position. */
    val position: Position get() = when {
        // Cover is checked first, so a covering layout reports OVER whatever barCenterY holds.
        cover -> Position.OVER
        isAuto && hug -> Position.ABOVE_TEXT
        isAuto -> Position.ABOVE
        // The 0.01 tolerance lets any center up to 0.09 still count as TOP.
        barCenterY <= TOP_CENTER + 0.01f -> Position.TOP
        else -> Position.CUSTOM
    }

    /**
     * Switch the bar to [p]. Asking for [Position.CUSTOM] leaves the layout as it is.
     */
    fun withPosition(p: Position): ScreenLayout = when (p) {
        Position.OVER -> copy(barCenterY = AUTO, cover = true, hug = false)
        Position.ABOVE_TEXT -> copy(barCenterY = AUTO, cover = false, hug = true)
        Position.ABOVE -> copy(barCenterY = AUTO, cover = false, hug = false)
        Position.TOP -> copy(barCenterY = TOP_CENTER, cover = false, hug = false)
        Position.CUSTOM -> this
    }

    fun withBarWidth(w: Float) = copy(barWidth = w.coerceIn(0.30f, 1f))

    /**
     * Clamping to 0.02 or more means a manual center is never AUTO. Hug is cleared because it only
     * applies in auto mode.
     */
    fun withBarCenter(y: Float) = copy(barCenterY = y.coerceIn(0.02f, 0.98f), hug = false)

    /** Compact form stored in prefs. Round-trips via [Companion.parse]. */
    fun serialize(): String = listOf(
        read.left, read.top, read.right, read.bottom, barCenterY, barWidth,
        when { cover -> 1f; hug -> 2f; else -> 0f },
    ).joinToString(",")

    companion object {
        // isAuto tests < 0, so any negative center counts as auto, not just -1.
        const val AUTO = -1f
        /** "Top center": near the top of the screen. */
        const val TOP_CENTER = 0.08f

        val DEFAULT_READ = Zone(0.08f, 0.74f, 0.92f, 0.98f)

        fun parse(s: String?): ScreenLayout {
            if (s.isNullOrBlank()) return ScreenLayout()
            // Unparsable fields are dropped, which shortens the list, so any bad field falls back
            // to the defaults below.
            val v = s.split(',').mapNotNull { it.trim().toFloatOrNull() }
            // Six values means there is no mode field, and that is read as cover.
            if (v.size != 6 && v.size != 7) return ScreenLayout()
            if (v.any { it.isNaN() || it.isInfinite() }) return ScreenLayout()
            val read = Zone(v[0], v[1], v[2], v[3]).normalized()
            // A negative center means auto. Any other value is clamped the same way as in
            // withBarCenter.
            val bcy = if (v[4] < 0f) AUTO else v[4].coerceIn(0.02f, 0.98f)
            // v[6]: 1 = cover the captions, 0 = no cover, 2 = hug (auto position only);
            // absent = cover.
            val cover = v.size == 6 || (v[6] >= 0.5f && v[6] < 1.5f)
            // A stored hug survives only with an auto center. The bar width is clamped as in
            // withBarWidth.
            val hug = v.size == 7 && v[6] >= 1.5f && bcy < 0f
            return ScreenLayout(read, bcy, v[5].coerceIn(0.30f, 1f), cover, hug)
        }
    }
}
