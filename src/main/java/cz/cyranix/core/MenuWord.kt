/*
 * Holds one piece of text with its integer left, top, right and bottom edges, plus bright and peak
 * values, where peak is -1 unless given.
 */
package cz.cyranix.core

data class MenuWord(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int, val bright: Int, val peak: Int = -1)
