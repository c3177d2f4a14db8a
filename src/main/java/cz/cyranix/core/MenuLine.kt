/*
 * Holds one menu text line: its text, box edges, bright value, words and angle.
 */
package cz.cyranix.core

/**
 * Words default to an empty list and angle to 0f when omitted.
 */
data class MenuLine(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int,
                    val bright: Int,
                    val words: List<MenuWord> = emptyList(),
                    val angle: Float = 0f)
