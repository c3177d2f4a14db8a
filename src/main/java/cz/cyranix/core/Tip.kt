package cz.cyranix.core

/**
 * A game hint found at the top left; the coordinates and [lineH] (median line height) are fractions
 * of the frame size, [lines] the number of rows it spans.
 */
data class Tip(
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val lineH: Float,
    val lines: Int,
)
