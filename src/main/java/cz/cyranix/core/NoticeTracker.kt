package cz.cyranix.core

/**
 * Sledování zobrazeného toastu:
 *  - rozpoznaný text NAVÁZANÝ na právě zobrazený toast (shodný/podobný/prefix)
 *    ho nahradí jen tehdy, je-li delší; kratší text zobrazený toast nemění
 *  - nový různý text se zobrazí až po potvrzení dalším shodným čtením;
 *    SMS se při prázdném zobrazení ukáže hned
 *  - toast zmizí až po dvou po sobě jdoucích čteních bez textu
 */
class NoticeTracker {
    /**
     * changed is true only when the displayed notice was replaced or hidden, not when a read
     * merely matches it.
     */
    data class Result(val notice: Notice?, val changed: Boolean)

    private var shown: Notice? = null
    private var pending: Notice? = null
    private var misses = 0

    val current: Notice? get() = shown

    private fun same(a: Notice?, b: Notice?): Boolean =
        a != null && b != null && (a.text == b.text || TextLogic.similar(a.text, b.text)
                || a.text.startsWith(b.text) || b.text.startsWith(a.text))

    fun update(read: Notice?): Result {
        if (read == null) {
            // An empty read drops the waiting candidate, so confirmation needs two matching reads
            // with no gap between them.
            pending = null
            val cur = shown ?: return Result(null, false)
            misses += 1
            // The second consecutive empty read hides the notice and restarts the count. A single
            // empty read keeps the notice.
            return if (misses >= 2) { shown = null; misses = 0; Result(null, true) }
            else Result(cur, false)
        }
        misses = 0

        // Navazující text se zobrazeným toastem: delší (lépe rozpoznaný) ho nahradí.
        if (same(shown, read)) {
            // same() is false when shown is null, so shown is non-null here.
            return if (read.text.length > shown!!.text.length) { shown = read; Result(read, true) }
            else Result(shown, false)
        }

        // Jiný text: SMS bez zobrazeného toastu hned, jinak až po potvrzení dalším čtením.
        if (read.sms && shown == null) { pending = null; shown = read; return Result(read, true) }
        // A first or unmatched read only becomes the candidate. The display stays as it was until
        // the next read matches it.
        if (!same(pending, read)) { pending = read; return Result(shown, false) }
        pending = null
        shown = read
        return Result(read, true)
    }

    fun reset() { shown = null; pending = null; misses = 0 }
}
