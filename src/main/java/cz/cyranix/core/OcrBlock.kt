package cz.cyranix.core

/** A recognized text block with its lines. */
data class OcrBlock(val lines: List<OcrLine>)
