package cz.cyranix.core

/**
 * Odhadne oblast titulku k zakrytí z předchozích výskytů titulku.
 *
 * Svislý rozsah se udržuje odděleně od vodorovného; okraje se přitahují k nejbližším
 * souhlasným výskytům ve stejném řádku a velké krajní odchylky se z rámce vyřazují.
 * Držená oblast se s novou spojí jen tehdy, když se překrývají a spojení není příliš vysoké.
 */
class CoverArea(
    private val maxBoxes: Int = 12,
    private val maxAgeMs: Long = 90_000,
    private val padY: Float = 0.012f,
    private val padX: Float = 0.020f,
    /** Největší svislá vzdálenost středů, do které se výskyty berou jako tentýž řádek. */
    private val sameRow: Float = 0.120f,
    /** Vzdálenost k tomuto počtu typických výšek řádku je šumová deformace. */
    private val outlierLines: Float = 2.5f,
    /** Vodorovná mezera, nad kterou je okraj odlehlý. */
    private val outlierX: Float = 0.200f,
    /** Vyšší spojená oblast je nereálná; použije se samotný nový výskyt. */
    private val maxHeight: Float = 0.300f,
    private val holdMs: Long = 10_000,
) {
    private class Box(val top: Float, val bottom: Float, val left: Float, val right: Float, val at: Long)

    private val boxes = ArrayList<Box>()
    private var held: FloatArray? = null
    private var hiddenAt = -1L

    /**
     * Zapracuje nový výskyt titulku [top]/[bottom]/[left]/[right] (bez platného vodorovného
     * rozsahu se použije -1) a ořízne ho na zónu [read]. Vrátí oblast {top, bottom, left, right}
     * zvětšenou o malý odstup, nebo null.
     */
    @Synchronized
    fun next(top: Float, bottom: Float, left: Float, right: Float, read: Zone, now: Long): FloatArray? {
        if (top < 0f || bottom <= top) return null
        val hasX = left >= 0f && right > left
        if (hiddenAt >= 0 && now - hiddenAt > holdMs) held = null
        hiddenAt = -1L
        val added = Box(top, bottom, if (hasX) left else -1f, if (hasX) right else -1f, now)
        boxes.removeAll { now - it.at > maxAgeMs || it.at > now }
        boxes.add(added)
        while (boxes.size > maxBoxes) boxes.removeAt(0)

        // Připojí jen výskyty se středem ve stejném řádku.
        val center = (top + bottom) / 2f
        val group = boxes.filter { it !== added && Math.abs((it.top + it.bottom) / 2f - center) <= sameRow }
        val heights = group.map { it.bottom - it.top } + (bottom - top)
        val height = heights.minOrNull()!!.coerceAtLeast(0.015f)
        val limit = outlierLines * height

        var y0 = edge(group.map { it.top }, top, limit, true)
        var y1 = edge(group.map { it.bottom }, bottom, limit, false)
        val withX = group.filter { it.left >= 0 }
        var x0 = if (hasX) edge(withX.map { it.left }, left, outlierX, true) else -1f
        var x1 = if (hasX) edge(withX.map { it.right }, right, outlierX, false) else -1f
        // Příliš vysoké spojení: zůstane jen nový výskyt.
        if (y1 - y0 > maxHeight) {
            y0 = top
            y1 = bottom
            x0 = if (hasX) left else -1f
            x1 = if (hasX) right else -1f
        }
        val paddedY0 = (y0 - padY).coerceAtLeast(maxOf(0f, read.top - padY))
        val paddedY1 = (y1 + padY).coerceAtMost(minOf(1f, read.bottom + padY))
        val paddedX0 = if (hasX) (x0 - padX).coerceAtLeast(maxOf(0f, read.left - padX)) else -1f
        val paddedX1 = if (hasX) (x1 + padX).coerceAtMost(minOf(1f, read.right + padX)) else -1f
        if (paddedY1 <= paddedY0) return null
        val candidate = floatArrayOf(paddedY0, paddedY1, paddedX0, paddedX1)

        // Překrývá-li se nová oblast s drženou a spojení není příliš vysoké, spojí se.
        held?.let { oldArea ->
            val connected = candidate[0] < oldArea[1] + 0.05f && candidate[1] > oldArea[0] - 0.05f
            val fits = candidate[1].coerceAtLeast(oldArea[1]) - candidate[0].coerceAtMost(oldArea[0]) <=
                maxHeight + 2f * padY
            if (connected && fits) {
                val combined = floatArrayOf(
                    minOf(oldArea[0], candidate[0]),
                    maxOf(oldArea[1], candidate[1]),
                    if (oldArea[2] >= 0f && candidate[2] >= 0f) minOf(oldArea[2], candidate[2]) else candidate[2],
                    if (oldArea[3] >= 0f && candidate[3] >= 0f) maxOf(oldArea[3], candidate[3]) else candidate[3],
                )
                held = combined
                return combined.copyOf()
            }
        }
        held = candidate
        return candidate.copyOf()
    }

    /**
     * Zaznamená okamžik skrytí; držená oblast se zahodí, pokud další výskyt
     * přijde později než za [holdMs].
     */
    @Synchronized
    fun hidden(now: Long) {
        if (hiddenAt < 0) hiddenAt = now
    }

    @Synchronized
    fun clear() {
        boxes.clear()
        held = null
        hiddenAt = -1L
    }

    /**
     * Okraj skupiny: z krajních hodnot přeskočí nejvýš dvě, za kterými je mezera větší
     * než [limit]; osamocenou odlehlou hodnotu nahradí [current]. Výsledek nikdy
     * nezúží okraj proti [current].
     */
    private fun edge(others: List<Float>, current: Float, limit: Float, lower: Boolean): Float {
        if (others.isEmpty()) return current
        val ordered = if (lower) others.sorted() else others.sortedDescending()
        var last = 0
        while (last < 2) {
            val next = last + 1
            if (next >= ordered.size || !(Math.abs(ordered[last] - ordered[next]) > limit)) break
            last = next
        }
        var value = ordered[last]
        if (last + 1 >= ordered.size && Math.abs(value - current) > limit) value = current
        return if (lower) minOf(value, current) else maxOf(value, current)
    }
}
