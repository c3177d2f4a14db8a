package cz.cyranix.core

import kotlin.math.max

/**
 * Luma signature of a frame: a COLS×ROWS grid of per-cell luma sums, used to tell whether
 * the picture changed.
 */
object FrameSignature {
    /** Grid size of the signature: COLS×ROWS cells. */
    const val COLS = 64
    const val ROWS = 16
    const val SIZE = COLS * ROWS

    /**
     * One pass over a crop of the luma plane [y]: writes each pixel as opaque gray into [argb]
     * and adds its luma to its signature cell in [sig]. Both buffers come from the caller
     * (argb: w*h, sig: SIZE); nothing is allocated here.
     */
    fun cropGray(
        y: ByteArray, stride: Int, x0: Int, y0: Int, w: Int, h: Int,
        argb: IntArray, sig: IntArray
    ) {
        // sig is only added to, so the caller must zero it before each frame.
        var p = 0
        for (yy in 0 until h) {
            var bi = (y0 + yy) * stride + x0
            // Signature row of this pixel row; h = 160 puts 10 pixel rows into each of the 16
            // rows.
            val r = yy * ROWS / h
            var c = 0
            var nextBoundary = (w + COLS - 1) / COLS
            var sum = 0
            for (xx in 0 until w) {
                // At a column boundary, flush the running sum into the current cell and move on.
                // With w = 640, boundaries fall every 10 px.
                if (xx == nextBoundary) { sig[r * COLS + c] += sum; c = xx * COLS / w; nextBoundary = ((c + 1) * w + COLS - 1) / COLS; sum = 0 }
                val g = y[bi++].toInt() and 0xff
                argb[p++] = (0xff shl 24) or (g shl 16) or (g shl 8) or g
                sum += g
            }
            // The inner loop flushes only at boundaries, so the last cell of the row is added
            // here.
            sig[r * COLS + c] += sum
        }
    }

    /**
     * Did the signature change? True if any cell differs by at least `level × cellPixels`;
     * null, empty or differently sized signatures count as changed.
     */
    fun changed(a: IntArray?, b: IntArray?, cellPixels: Int, level: Int = 3): Boolean {
        if (a == null || b == null || a.size != b.size || a.isEmpty()) return true
        // Tolerance scales with cell area: level 3 and 100 pixels give 300, an average shift of 3
        // luma per pixel. max keeps a zero cellPixels from reporting every cell as changed.
        val tolerance = level.toLong() * max(1, cellPixels)
        for (i in a.indices) {
            if ((a[i] - b[i]).let { if (it < 0) -it else it }.toLong() >= tolerance) return true
        }
        return false
    }
}
