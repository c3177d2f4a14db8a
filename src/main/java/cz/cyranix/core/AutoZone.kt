package cz.cyranix.core

import kotlin.math.abs

/**
 * Učí se zónu titulků z poloh skutečně přečtených řádků; dokud ji nezná,
 * používá záchytný rám [SCAN].
 */
class AutoZone(private val needSamples: Int = 2,
               private val rescanAfterMs: Long = 2 * 60_000L) {
    private val samples = ArrayDeque<Pair<Float, Float>>()
    var learned: Zone? = null
        private set
    private var lastSeen: Long = 0

    /** Aktuální zóna: naučená, nebo plný záchytný rám. */
    val current: Zone get() = learned ?: SCAN

    /** Zapíše přečtený řádek. Vrací true, když se naučená zóna změnila. */
    fun onSubtitle(top: Float, bottom: Float, now: Long): Boolean {
        // This is updated even for rejected lines, so any read line delays the rescan in onTick.
        lastSeen = now
        // nesmyslný nebo příliš vysoký rámec se zahodí
        if (top < 0 || bottom <= top || bottom - top > 0.4f) return false
        // řádky nad prahem učení se nepočítají
        if ((top + bottom) / 2 < LEARN_FROM) return false
        // řádek daleko od dosavadních vzorků začíná učení znovu
        if (samples.isNotEmpty() &&
            abs((top + bottom) / 2 - sampleCenter()) > SPREAD) samples.clear()
        samples.addLast(top to bottom)
        // Only the eight newest samples are kept.
        while (samples.size > 8) samples.removeFirst()
        if (samples.size < needSamples) return false

        val minTop = samples.minOf { it.first }
        val maxBot = samples.maxOf { it.second }
        val t = minTop - MARGIN
        val b = maxBot + MARGIN
        // příliš nízká zóna se roztáhne na MIN_HEIGHT kolem středu
        val fixed = if (b - t < MIN_HEIGHT) (t + b) / 2 - MIN_HEIGHT / 2 else t
        // The top is clamped to 0.66..0.72 and the bottom is always SCAN.bottom, so a learned zone
        // is at least 0.28 high. For example, 0.785 becomes 0.72.
        val safeTop = fixed.coerceIn(SCAN.top, BOTTOM_TOP)
        val nz = Zone(SCAN.left, safeTop, SCAN.right, SCAN.bottom)
        val cur = learned
        // skoro stejná zóna se nemění, aby UI neskákalo
        if (cur != null &&
            abs(cur.top - nz.top) < 0.03f && abs(cur.bottom - nz.bottom) < 0.03f) return false
        learned = nz
        return true
    }

    /** Po [rescanAfterMs] bez titulku zapomene naučenou zónu; vrací true, když ji zapomněl. */
    fun onTick(now: Long): Boolean {
        // The first tick after construction or reset only starts the clock.
        if (lastSeen == 0L) { lastSeen = now; return false }
        if (learned == null || now - lastSeen <= rescanAfterMs) return false
        learned = null
        samples.clear()
        lastSeen = now
        return true
    }

    fun reset() { learned = null; samples.clear(); lastSeen = 0 }

    private fun sampleCenter(): Float =
        samples.map { (t, b) -> (t + b) / 2 }.average().toFloat()

    companion object {
        /** Záchytný rám, ve kterém se titulky hledají. */
        val SCAN = Zone(left = 0.05f, top = 0.66f, right = 0.95f, bottom = 1.0f)
        /** Nejvyšší střed řádku, ze kterého se zóna ještě učí. */
        const val LEARN_FROM = 0.68f
        /** Nejmenší výška naučené zóny. */
        const val MIN_HEIGHT = 0.18f
        /** Největší odchylka středu řádku od dosavadních vzorků. */
        const val SPREAD = 0.15f
        // Padding added above the highest top and below the lowest bottom of the samples.
        const val MARGIN = 0.06f
        /** Nejnižší možný horní okraj naučené zóny. */
        const val BOTTOM_TOP = 0.72f
    }
}
