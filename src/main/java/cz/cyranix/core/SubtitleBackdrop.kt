package cz.cyranix.core

/**
 * Sleduje jas pozadí pod titulky a rozpoznává text, který patří do scény,
 * ne do titulků.
 */
class SubtitleBackdrop {

    private val recent = ArrayDeque<Int>()

    /** Klíč naposledy započteného titulku; týž titulek se nezapočítá dvakrát. */
    private var lastKey: String? = null

    /** Zapamatuje si medián jasu pod titulkem; s klíčem jen jednou za titulek. */
    fun learn(median: Int, key: String? = null) {
        if (key != null) {
            // The key is compared only with the previous one, so a repeated key after a different
            // one counts again. Calls without a key always count.
            if (key == lastKey) return
            lastKey = key
        }
        recent.addLast(median)
        while (recent.size > KEEP) recent.removeFirst()
    }

    /** Bylo pozadí v posledních záznamech (aspoň NEED) vždy tmavé? */
    val boxed: Boolean get() = recent.size >= NEED && recent.all { it <= DARK }

    /**
     * Clearing lastKey lets the same subtitle count again.
     */
    fun reset() { recent.clear(); lastKey = null }

    /**
     * Je text součástí scény? Ano, když jsou titulky obvykle v tmavém rámu a tady je
     * pozadí světlé, nebo když jde o pár slov na světlém rovnoměrném pozadí s tmavým
     * písmem.
     */
    fun sceneText(gray: IntArray, words: Int): Boolean {
        // Fewer than 20 samples are never scene text. With 20, lo, mid and hi are indexes 2, 10
        // and 18.
        if (gray.size < 20) return false
        val sorted = gray.sortedArray()
        val lo = sorted[sorted.size / 10]
        val mid = sorted[sorted.size / 2]
        val hi = sorted[sorted.size * 9 / 10]
        if (boxed && mid >= LIGHT) return true
        // Few words, a bright median, a flat top decile (uniform background) and a low decile 50
        // darker (dark text). Example: lo 60, mid 180, hi 190 gives true.
        return words <= 3 && mid >= 100 &&
            hi - mid <= 15 && mid - lo >= 50
    }

    companion object {
        /** Kolik posledních mediánů se drží. */
        const val KEEP = 12

        /** Medián do DARK je tmavé pozadí, od LIGHT světlé. */
        const val DARK = 90
        const val LIGHT = 130

        /** Kolik záznamů je potřeba, než se pozadí prohlásí za tmavý rám. */
        const val NEED = 6

        /** Medián jasu; pro prázdné pole 255. */
        fun median(gray: IntArray): Int =
            if (gray.isEmpty()) 0xFF else gray.sortedArray()[gray.size / 2]
    }
}
