package cz.cyranix.core

/**
 * Rozhoduje, zda snímek uložit. Malá změna proti uloženému snímku se uloží nejdřív
 * 1 s po posledním uložení. Velká změna se uloží dřív jen tehdy, když byl obraz před
 * ní aspoň 600 ms klidný a od posledního uložení uplynulo aspoň 250 ms.
 */
class SnapPacer {

    private var prev: IntArray? = null
    private var saved: IntArray? = null
    // Hluboko v minulosti, ale tak, aby rozdíl s časem nepřetekl.
    private var lastSave = Long.MIN_VALUE / 4
    private var calmSince = Long.MIN_VALUE / 4

    fun offer(thumb: IntArray, now: Long): SnapBatches.Change? {
        val seen = SnapBatches.diff(prev, thumb)
        // Calm is measured before this frame's own change resets calmSince, so it means the
        // picture was still for 600 ms up to now. The first frame is never calm.
        val calm = prev != null && now - calmSince >= SnapBatches.CALM_MS
        if (seen != SnapBatches.Change.NONE) calmSince = now
        prev = thumb

        val change = SnapBatches.diff(saved, thumb)
        val gap = now - lastSave
        when (change) {
            SnapBatches.Change.NONE -> return null
            SnapBatches.Change.SMALL -> if (gap < SnapBatches.INTERVAL_MS) return null
            // A big change always saves after 1000 ms. Earlier, it saves only if calm and at least
            // 250 ms have passed, e.g. a gap of 700 ms after calm.
            SnapBatches.Change.BIG -> if (gap < SnapBatches.INTERVAL_MS && (!calm || gap < SnapBatches.FAST_MS)) return null
        }
        saved = thumb
        lastSave = now
        return change
    }
}
