package cz.cyranix.core

/**
 * Drží obdélník k zakrytí nalezeného textu přes po sobě jdoucí snímky. Souřadnice jsou
 * poměrné (0..1), kolem stopy se přidá okraj [padY] nahoře a dole a [padX] po stranách.
 */
class CoverBox(
    private val padY: Float = 0.012f,
    private val padX: Float = 0.020f,
) {
    private var box: FloatArray? = null

    /**
     * Přidá stopu [top]…[bottom] (svisle) a [left]…[right] (vodorovně) a vrátí kopii obdélníku
     * `[top, bottom, left, right]`. Bez platné vodorovné stopy jsou `left` a `right` -1.
     * Překrývá-li se nová stopa svisle s minulým obdélníkem (s rezervou 0,05), sloučí se s ním,
     * jinak ho nahradí. Pro neplatnou svislou stopu vrací null.
     */
    fun next(top: Float, bottom: Float, left: Float, right: Float): FloatArray? {
        if (top < 0f || bottom <= top) return null
        val hasX = left >= 0f && right > left
        val t = (top - padY).coerceAtLeast(0f)
        val bo = (bottom + padY).coerceAtMost(1f)
        val le = if (hasX) (left - padX).coerceAtLeast(0f) else -1f
        val ri = if (hasX) (right + padX).coerceAtMost(1f) else -1f
        val prev = box
        // Boxes merge when the padded spans come within 0.05 of overlapping. For example, an old
        // box of 0.70..0.80 and a new top of 0.84 merge, because 0.84 < 0.85.
        val next = if (prev == null || t >= prev[1] + 0.05f || bo <= prev[0] - 0.05f) {
            // Bez svislého překryvu začíná nový obdélník.
            floatArrayOf(t, bo, le, ri)
        } else {
            floatArrayOf(
                minOf(prev[0], t), maxOf(prev[1], bo),
                if (le >= 0f && prev[2] >= 0f) minOf(prev[2], le) else le,
                if (ri >= 0f && prev[3] >= 0f) maxOf(prev[3], ri) else ri,
            )
        }
        box = next
        // A copy is returned so that callers cannot change the stored box.
        return next.copyOf()
    }

    /** Zahodí uložený obdélník. */
    fun reset() {
        box = null
    }

}
