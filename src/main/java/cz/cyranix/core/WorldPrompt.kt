package cz.cyranix.core

/**
 * A prompt found in the game world; the coordinates are fractions of the frame size.
 */
data class WorldPrompt(val text: String, val left: Float, val top: Float, val right: Float, val bottom: Float)
