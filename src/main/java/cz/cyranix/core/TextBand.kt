package cz.cyranix.core

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Finds where bright subtitle-like text sits in a captured frame.
 */
object TextBand {

    /** A band covering more than this fraction of the frame means detection failed. */
    private const val MAX_COVERAGE = 0.8

    const val BRIGHT = 150
    const val EDGE = 45

    /**
     * [luma] must be a ([w] x [h]) grayscale region. Returns the bright-text band inside it,
     * or null when no clean band is found.
     */
    fun find(luma: IntArray, w: Int, h: Int): Band? {
        // Too small a region, or an array shorter than w*h, gives no band.
        if (w < 8 || h < 4 || luma.size < w * h) return null
        val rowHits = IntArray(h)
        var minX = w
        var maxX = -1
        var y = 0
        while (y < h) {
            val off = y * w
            // Starting at 2 and stopping before w-2 keeps c-2 and c+2 inside the row; every other
            // column is sampled.
            var c = 2
            while (c < w - 2) {
                val v = luma[off + c]
                // A hit is a bright pixel with an edge beside it, not a flat bright area.
                if (v > BRIGHT && (v - luma[off + c - 2] > EDGE || v - luma[off + c + 2] > EDGE)) {
                    rowHits[y]++
                    if (c < minX) minX = c
                    if (c > maxX) maxX = c
                }
                c += 2
            }
            y++
        }
        // E.g. w=1920 gives 4 hits per row; widths under 1600 need 3.
        val threshold = maxOf(3, w / 400)
        var top = -1
        var bottom = -1
        var row = 0
        while (row < h) {
            if (rowHits[row] >= threshold) {
                if (top < 0) top = row
                bottom = row
            }
            row++
        }
        if (top < 0 || maxX < minX) return null
        // E.g. rows 100..129: height 30, pad 18.
        val pad = maxOf(12, ((bottom - top + 1) * 0.6f).toInt())
        val band = Band(
            (minX - pad).coerceAtLeast(0),
            (top - pad).coerceAtLeast(0),
            (maxX + pad + 1).coerceAtMost(w),
            (bottom + pad + 1).coerceAtMost(h),
        )
        // Long math avoids overflow.
        return band.takeIf { it.width.toLong() * it.height <= w.toLong() * h * MAX_COVERAGE }
    }

    data class Band(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
    }
}
