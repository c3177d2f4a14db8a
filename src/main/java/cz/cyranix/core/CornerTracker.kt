package cz.cyranix.core

/**
 * Brání probliknutí rohu: seznam s neznámou položkou se přijme až při druhém
 * souhlasném OCR a při výpadku OCR se drží, co bylo naposledy k vidění, dokud
 * OCR nevypadne [MISSES]krát po sobě. Ikony položek se při změně seznamu přenášejí.
 */
class CornerTracker {

    data class Result(val view: CornerView?, val changed: Boolean)

    private var shown: CornerView? = null
    private var pendingKey: String? = null
    private var misses = 0

    val view: CornerView? get() = shown

    fun reset() {
        shown = null
        pendingKey = null
        misses = 0
    }

    /** Zpracuje nové čtení rohu; [read] je null, když OCR roh nenašlo. */
    fun update(read: CornerView?): Result {
        if (read == null) {
            pendingKey = null
            val cur = shown ?: return Result(null, false)
            misses++
            return if (misses < MISSES) Result(cur, false) else {
                reset()
                Result(null, true)
            }
        }
        misses = 0

        val cur = shown
        if (cur != null && cur.key == read.key) {
            val merged = cur.items.zip(read.items).map { (old, new) ->
                old.copy(icon = mergeIcon(old.icon, new.icon))
            }
            val next = cur.copy(items = merged)
            return if (next.iconKey == cur.iconKey) Result(cur, false) else {
                shown = next
                Result(next, true)
            }
        }

        if (read.items.isNotEmpty() && read.items.any { !it.known } && read.key != pendingKey) {
            pendingKey = read.key
            return Result(cur, false)
        }
        pendingKey = null

        val next = cur?.let { keepIcons(read, it) } ?: read
        shown = next
        return Result(next, true)
    }

    companion object {
        const val MISSES = 2

        /** Jakýkoli nový token znamená novější ikonu. */
        fun mergeIcon(old: String?, new: String?): String? {
            if (new == null) return old
            if (old == null) return new
            val oldTokens = old.split(*charArrayOf())
            val newTokens = new.split(*charArrayOf())
            return if (newTokens.any { it !in oldTokens }) new else old
        }
    }

    private fun keepIcons(read: CornerView, cur: CornerView): CornerView {
        val items = read.items.map { item ->
            if (item.icon != null) item
            else {
                val previous = cur.items.firstOrNull { it.text == item.text && it.suffix == item.suffix }
                item.copy(icon = previous?.icon)
            }
        }
        return read.copy(items = items)
    }
}
