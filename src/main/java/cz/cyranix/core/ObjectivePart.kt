package cz.cyranix.core

/** One run of objective text with an optional colour. */
data class ObjectivePart(val text: String, val color: Int?)
