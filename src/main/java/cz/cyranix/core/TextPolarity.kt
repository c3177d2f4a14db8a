package cz.cyranix.core

/**
 * Decides whether a frame reads dark on light: a bright, homogeneous background.
 */
object TextPolarity {

    /**
     * Largest spread between the median and the 90th percentile luma still taken as a flat
     * light background.
     */
    private const val MAX_SPREAD = 40

    /**
     * [gray] must be grayscale, one array cell per pixel. Returns true when dark text on a
     * light background is assumed.
     */
    fun darkOnLight(gray: IntArray): Boolean {
        // Fewer than 20 samples never count as dark on light.
        if (gray.size < 20) return false
        val sorted = gray.sortedArray()
        val median = sorted[sorted.size / 2]
        // E.g. 100 samples: median at index 50, upper value at index 90.
        val upperTen = sorted[(sorted.size * 9) / 10]
        // Background must be mid-bright, not near white, and narrowly spread.
        return median >= 100 && upperTen < 220 && upperTen - median <= MAX_SPREAD
    }
}
