package cz.cyranix.core

/**
 * One recognised line of text with its bounding box, its word boxes and the
 * number of rows it spans.
 */
data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val words: List<OcrLine> = emptyList(),
    val rows: Int = 1,
) {
    /**
     * This assumes top is not below bottom: top 40 and bottom 72 give 32.
     */
    val height: Int get() = bottom - top
}
