package cz.cyranix.core

/**
 * A rectangle of the screen; the edges are fractions of the screen width/height, top-left origin.
 */
data class Zone(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val height: Float get() = bottom - top

    /** The same rectangle with its edges in order (left ≤ right, top ≤ bottom) and kept on screen. */
    fun normalized(): Zone {
        val l = left.coerceIn(0f, 1f)
        val t = top.coerceIn(0f, 1f)
        val r = right.coerceIn(0f, 1f)
        val b = bottom.coerceIn(0f, 1f)
        return Zone(minOf(l, r), minOf(t, b), maxOf(l, r), maxOf(t, b))
    }
}
