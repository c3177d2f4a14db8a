package cz.cyranix.core

import kotlin.math.abs

/**
 * Decide which side of the frame the subtitle box takes next to the inset
 * phone, and once it settles keep it there — the box must not ping-pong when
 * the phone sits near the middle or when detection wobbles. Pure.
 *
 * Hysteresis: the box only switches sides when the phone's centre clears a
 * dead-zone around the middle, not merely crosses it.
 */
class PhoneFreeSide {

    var box: FloatArray? = null // [l, t, r, b] fractions
        private set

    /**
     * Phone box `[l, t, r, b]` → the free-side subtitle box, or null when the
     * free side has no room. `[l, t, r, b]` in frame fractions.
     */
    fun place(phone: FloatArray): FloatArray? {
        // Fewer than four values returns null but keeps the stored box, unlike the no-room case
        // below.
        if (phone.size < 4) return null
        val cx = (phone[0] + phone[2]) / 2f
        val prev = box
        // Hysteresis: stay on the current side unless the phone clearly
        // crosses to the other half.
        val boxOnLeft = prev?.let { onLeft(it) }
        // The box goes opposite the phone. A left box holds while cx > 0.44, and a right box flips
        // left only at cx >= 0.56. With no box yet, the plain midpoint decides.
        val wantLeft = when (boxOnLeft) {
            true -> cx > MID - HYST
            false -> cx >= MID + HYST
            null -> cx >= MID
        }
        val left = if (wantLeft) EDGE else maxOf(1f - EDGE - W, phone[2] + GAP)
        // The width never exceeds W and stays GAP off the phone. Phone l=0.30 gives a left box of
        // 0.03..0.27, so w=0.24.
        val right = if (wantLeft) minOf(EDGE + W, phone[0] - GAP) else 1f - EDGE
        val w = right - left
        // Clearing the box also drops the side memory, so the next call decides by the plain
        // midpoint.
        if (w < MIN_W) {
            box = null
            return null
        }
        var top = (phone[1] - GAP).coerceIn(TOP_MIN, TOP_MAX)
        val keepSide = boxOnLeft == wantLeft
        // Keep the previous top while it stays within STILL.
        if (prev != null && keepSide && abs(prev[1] - top) < STILL) top = prev[1]
        // A near-equal width reuses the old horizontal edges so the box does not jitter.
        val nb = if (prev != null && keepSide && abs(prev[2] - prev[0] - w) < STILL) {
            floatArrayOf(prev[0], top, prev[2], BOTTOM)
        } else {
            floatArrayOf(left, top, right, BOTTOM)
        }
        box = nb
        return nb
    }

    fun reset() {
        box = null
    }

    companion object {
        fun onLeft(box: FloatArray) = box[0] + box[2] < 1f

        const val MID = 0.5f
        const val HYST = 0.06f
        const val EDGE = 0.03f
        const val GAP = 0.03f
        const val BOTTOM = 0.80f
        const val W = 0.26f
        const val MIN_W = 0.16f
        const val TOP_MIN = 0.08f
        const val TOP_MAX = 0.50f
        // Two box fractions within `STILL` count as the same spot.
        const val STILL = 0.05f
    }
}
