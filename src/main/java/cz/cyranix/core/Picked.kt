/*
 * Carries picked text with its line count, plus optional bounds defaulting to -1, line height and
 * source line.
 */
package cz.cyranix.core

internal data class Picked(
    val text: String,
    val lineCount: Int,
    val top: Int = -1,
    val bottom: Int = -1,
    val left: Int = -1,
    val right: Int = -1,
    val lineHeight: Int = 0,
    val objective: OcrLine? = null,
)
