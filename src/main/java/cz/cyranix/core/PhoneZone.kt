package cz.cyranix.core

/**
 * Spots are trusted until MISFITS boxes in a row fit none of them, and trust is never restored
 * afterwards.
 */
class PhoneZone(private val spots: List<PhoneSpot>) {

    private var last: FloatArray? = null        // last place it was
    private var lastAt = -1L                    // and when
    private var misfits = 0                     // boxes that fit no spot in a row
    var spotsOk = spots.isNotEmpty()            // known spots are still trusted
        private set
    private var turn = 0                        // alternates narrow with wide

    fun next(now: Long): FloatArray {
        val at = last
        if (at != null && now - lastAt <= RECENT_MS)
            return around(at)                   // it was here a moment ago
        // turn advances only when no recent box exists, so the span of all spots alternates with
        // WIDE.
        return if (spotsOk && turn++ % 2 == 0)
            around(FloatArray(4) { i ->         // all it has ever been
                if (i < 2) spots.minOf { it.box[i] } else spots.maxOf { it.box[i] }
            })
        else WIDE                               // the whole wide area
    }

    fun found(box: FloatArray?, now: Long) {
        // A miss keeps the last box until RECENT_MS has passed since it was found.
        if (box == null) { if (now - lastAt > RECENT_MS) last = null; return }
        last = box; lastAt = now
        if (!spotsOk) return
        if (spots.any { overlap(it.box, box) >= FIT }) { misfits = 0; return }
        if (++misfits >= MISFITS) spotsOk = false
    }

    fun spotOf(box: FloatArray): PhoneSpot? =
        spots.filter { overlap(it.box, box) >= FIT }.maxByOrNull { overlap(it.box, box) }

    companion object {
        const val MISFITS = 2                   // boxes in a row that fit nothing before we trust them no longer
        const val RECENT_MS = 3_000L            // a box found within this long is searched around instead of the spots
        const val FIT = 0.6f

        val WIDE = floatArrayOf(0.28f, 0.10f, 0.985f, 0.99f)
        const val MARGIN = 0.06f

        /**
         * Widens by MARGIN but never beyond WIDE: (0.3,0.2,0.5,0.4) becomes (0.28,0.14,0.56,0.46).
         */
        fun around(b: FloatArray) = floatArrayOf(
            maxOf(WIDE[0], b[0] - MARGIN), maxOf(WIDE[1], b[1] - MARGIN),
            minOf(WIDE[2], b[2] + MARGIN), minOf(WIDE[3], b[3] + MARGIN),
        )

        fun overlap(spot: FloatArray, b: FloatArray): Float {
            val iw = minOf(spot[2], b[2]) - maxOf(spot[0], b[0])
            val ih = minOf(spot[3], b[3]) - maxOf(spot[1], b[1])
            val area = (b[2] - b[0]) * (b[3] - b[1])
            // This is the share of b's own area inside spot. A box of width 1 half inside the spot
            // gives 0.5, and an empty box gives 0.
            return if (iw <= 0 || ih <= 0 || area <= 0) 0f else iw * ih / area
        }
    }
}
