package cz.cyranix.core

import kotlin.math.abs
import kotlin.math.max

/**
 * Phone-glide tracking with 1-D profiles: each step measures the shift of the
 * phone INSIDE its tracked box against a reference profile — a pair of 1-D
 * profiles (column/row mean brightness) and a best-overlap search.
 */
object PhoneMotion {
    const val ROWS = 120
    const val COLS = 160
    // Minimum max−min spread a reference profile needs to be searched.
    const val MIN_CONTRAST = 25

    class Profile(val box: FloatArray, val cols: IntArray, val rows: IntArray)

    // 2-D phone-area box = the tracked phone padded on every side, clamped.
    fun area(phone: FloatArray): FloatArray = floatArrayOf(
        (phone[0] - 0.05f).coerceAtLeast(0f),
        (phone[1] - 0.05f).coerceAtLeast(0f),
        (phone[2] + 0.05f).coerceAtMost(1f),
        (phone[3] + 0.05f).coerceAtMost(1f)
    )

    fun profile(gray: IntArray, w: Int, h: Int, box: FloatArray): Profile {
        /**
         * The clamps keep at least one pixel on each axis, even for a box outside the frame. Only
         * the low 8 bits of each pixel are used.
         */
        val x0 = (box[0] * w).toInt().coerceIn(0, w - 1)
        val y0 = (box[1] * h).toInt().coerceIn(0, h - 1)
        val x1 = (box[2] * w).toInt().coerceIn(x0 + 1, w)
        val y1 = (box[3] * h).toInt().coerceIn(y0 + 1, h)
        return profile(box, x1 - x0, y1 - y0) { bx, by ->
            gray[(y0 + by) * w + x0 + bx] and 0xFF
        }
    }

    /**
     * Sample the box on a grid of at most [ROWS]×[COLS] through `at(bx, by)`
     * (box-local pixel) and return the mean brightness of every grid column
     * and row. Rows/cols are MEANS, not sums. Generic over the sampler.
     */
    fun profile(box: FloatArray, bw: Int, bh: Int, at: (Int, Int) -> Int): Profile {
        // The grid is capped, not the box. A 400 px wide box gives 160 columns, sampled every 2.5
        // px.
        val cols = IntArray(minOf(COLS, bw))
        val rows = IntArray(minOf(ROWS, bh))
        val colSum = LongArray(cols.size)
        val rowSum = LongArray(rows.size)
        val colN = IntArray(cols.size)
        val rowN = IntArray(rows.size)
        for (gy in rows.indices) {
            val by = gy * bh / rows.size
            for (gx in cols.indices) {
                val bx = gx * bw / cols.size
                val v = at(bx, by)
                colSum[gx] += v; colN[gx]++
                rowSum[gy] += v; rowN[gy]++
            }
        }
        // max(1, …) only guards an empty grid. Integer division truncates each mean.
        for (i in cols.indices) cols[i] = (colSum[i] / max(1, colN[i])).toInt()
        for (i in rows.indices) rows[i] = (rowSum[i] / max(1, rowN[i])).toInt()
        return Profile(box, cols, rows)
    }

    /**
     * Shift of `cur` relative to `ref` in frame fractions, or null for an
     * unmeasurable glide: boxes differ, profile lengths differ, or either
     * axis search gives no result. Each axis is a best-overlap search.
     */
    fun shift(ref: Profile, cur: Profile): Pair<Float, Float>? {
        // Profiles are comparable only when taken over the identical area at the same grid size.
        if (!ref.box.contentEquals(cur.box) ||
            ref.cols.size != cur.cols.size ||
            ref.rows.size != cur.rows.size
        ) return null
        // If either axis fails, both are voided. Example: 2 cells over a box 0.4 wide with 160
        // columns is 0.005 of the frame.
        val dx = best(ref.cols, cur.cols) ?: return null
        val dy = best(ref.rows, cur.rows) ?: return null
        // Grid cells → frame fractions, per axis.
        return dx * (ref.box[2] - ref.box[0]) / ref.cols.size to
            dy * (ref.box[3] - ref.box[1]) / ref.rows.size
    }

    /**
     * Lag minimizing the mean absolute difference of two profiles where `b`
     * follows `a` by that many cells, refined to a sub-cell position by fitting
     * a parabola through the error minimum and its neighbors. Null when the
     * profile is shorter than 8 cells or the reference spread is below
     * [MIN_CONTRAST].
     */
    fun best(a: IntArray, b: IntArray): Float? {
        val n = a.size
        if (n < 8) return null
        if ((a.maxOrNull() ?: 0) - (a.minOrNull() ?: 0) < MIN_CONTRAST) return null
        // n=160 gives lags −40..40, which is 81 errors.
        val maxLag = n / 4
        val errs = FloatArray(2 * maxLag + 1)
        for (lag in -maxLag..maxLag) {
            var err = 0L
            var cnt = 0
            for (i in 0 until n) {
                val j = i + lag
                if (j in 0 until n) {
                    err += abs(a[i] - b[j]); cnt++
                }
            }
            // Judge comparisons by per-sample error: shifted-off windows are
            // shorter; overlaps under half the profile are ruled out.
            errs[lag + maxLag] = if (cnt >= n / 2) err.toFloat() / cnt else Float.MAX_VALUE
        }
        var bi = 0
        // On equal errors the earliest, most negative lag wins.
        for (i in errs.indices) if (errs[i] < errs[bi]) bi = i
        var sub = 0f
        if (bi in 1 until errs.size - 1) {
            val e0 = errs[bi - 1]
            val e2 = errs[bi + 1]
            // Skip if either neighbor had too little overlap.
            if (e0 < Float.MAX_VALUE && e2 < Float.MAX_VALUE) {
                // This is the parabola vertex. e0=10, e1=4, e2=6 gives sub=4/12≈0.33, leaning
                // toward the lower neighbour.
                val denom = e0 - 2 * errs[bi] + e2
                if (denom > 0f) sub = ((e0 - e2) / (2 * denom)).coerceIn(-0.5f, 0.5f)
            }
        }
        // A positive result means b[i+lag] matches a[i], so the content moved toward higher
        // indices.
        return (bi - maxLag) + sub
    }

    /**
     * Move between two reads: the median offset of the paragraphs both reads
     * share (matched by normalized text of at least 4 characters), else the
     * shift of the overall bbox.
     */
    fun delta(a: PhoneRead, b: PhoneRead): Pair<Float, Float> {
        fun key(s: String) = s.lowercase().filter(Char::isLetterOrDigit)

        val dxs = mutableListOf<Float>()
        val dys = mutableListOf<Float>()
        for (i in a.paragraphs.indices) {
            val pa = a.boxes.getOrNull(i) ?: continue
            // Keys under 4 characters are skipped so short fragments do not pair by chance. The
            // first equal key in b is taken.
            val key = key(a.paragraphs[i]).takeIf { it.length >= 4 } ?: continue
            val j = b.paragraphs.indexOfFirst { key(it) == key }
            if (j < 0) continue
            val pb = b.boxes.getOrNull(j) ?: continue
            dxs += pb[0] - pa[0]
            dys += pb[1] - pa[1]
        }
        if (dxs.isNotEmpty()) {
            // The axes are sorted separately, so dx and dy may come from different paragraphs. An
            // even count takes the upper middle.
            dxs.sort(); dys.sort()
            return dxs[dxs.size / 2] to dys[dys.size / 2]
        }
        // Fallback: overall bbox centres.
        val dx = (b.left + b.right - a.left - a.right) / 2f
        return dx to (b.top - a.top)
    }
}
