package cz.cyranix.core

import java.util.Locale
import kotlin.math.abs

/**
 * Button hints in the bottom-right corner: a right-aligned column of short items, each with a
 * controller button to its right. Items are matched against the game's [CornerSpec]; greyed-out
 * (currently unavailable) items come back dimmed.
 */
object CornerPrompts {
    // the corner zone and line height limits, as fractions of the frame
    const val ZONE_L = 0.6f
    const val ZONE_T = 0.6f
    const val MIN_H = 0.012f
    const val MAX_H = 0.05f
    const val MAX = 8

    /** Below this p90 brightness an item reads as greyed out. */
    const val DARK = 150
    /** An item this much dimmer than the brightest one is greyed out too. */
    const val DIM_GAP = 60

    // Sample boxes along the corner column, watched for changes.
    val GATE: List<FloatArray> = (0 until 12).map {
        // 12 boxes, each 0.022 tall, at tops from 0.62 to 0.95.
        val y = it * 0.03f + 0.62f
        floatArrayOf(0.72f, y, 0.97f, y + 0.022f)
    }

    /** Icons for items that show none in the image: the usual meaning of the face buttons. */
    val DEFAULT_ICONS: Map<String, String> = mapOf(
        "SELECT" to ButtonIcons.CROSS, "CONFIRM" to ButtonIcons.CROSS, "ACCEPT" to ButtonIcons.CROSS,
        "BACK" to ButtonIcons.CIRCLE, "CANCEL" to ButtonIcons.CIRCLE, "CLOSE" to ButtonIcons.CIRCLE,
        "EXIT" to ButtonIcons.CIRCLE,
    )

    // button glyphs OCR reads beside the text: "(R3)", "[L1]", "X", "O", "©", symbol-only tokens
    private val ICON = Regex("""^[(\[]?(?:[LR][123S]?|[OXoxQ0©®○◯□■△▲✕×]|[^\p{L}\p{N}]+)[)\]]?$""")

    /** Matching key: capitals and digits only, so "Auto-Drive" and "AUTODRIVE" meet. */
    fun compact(s: String): String = s.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /**
     * "AUTO DRIVE" becomes "Auto drive".
     */
    fun titleCase(s: String): String = s.lowercase().replaceFirstChar { it.uppercase() }

    /** The shown text of an item: [text] with the item's suffix after a space. */
    fun line(text: String, item: CornerItem): String = if (item.suffix.isEmpty()) text else "$text ${item.suffix}"

    private class Cand(
        val text: String, val suffix: String, val known: Boolean, val icon: String?,
        val left: Int, val top: Int, val right: Int, val bottom: Int, val bright: Int,
    )

    /**
     * The corner column from recognised lines (full-frame pixels), topmost item first, or null
     * when no line names a known item. Unknown lines join only when they line up with the known
     * ones and look like prompts.
     */
    fun read(lines: List<MenuLine>, fullW: Int, fullH: Int, spec: CornerSpec): CornerView? {
        if (fullW <= 0 || fullH <= 0) return null
        val found = lines.mapNotNull { line ->
            if (line.left < fullW * ZONE_L || line.top < fullH * ZONE_T) return@mapNotNull null
            val h = (line.bottom - line.top) / fullH.toFloat()
            if (h < MIN_H || h > MAX_H) return@mapNotNull null
            candidate(line, spec)
        }
        val known = found.filter { it.known }
        if (known.isEmpty()) return null
        // The right edge shared by the most known items anchors the column.
        fun near(a: Cand, b: Cand) = abs(a.right - b.right) <= 2 * maxOf(1, a.bottom - a.top)
        val anchor = known.maxBy { k -> known.count { near(k, it) } }
        val column = found.filter { near(anchor, it) }.sortedBy { it.top }
        // Split at large gaps and keep the run with the most known items (ties: the lowest).
        val h = column.map { it.bottom - it.top }.sorted()[column.size / 2].coerceAtLeast(1)
        val runs = ArrayList<MutableList<Cand>>()
        for (c in column) {
            val last = runs.lastOrNull()
            if (last != null && c.top - last.last().bottom <= h * 2.5f) last.add(c) else runs.add(mutableListOf(c))
        }
        val run = runs.maxWith(compareBy<MutableList<Cand>> { r -> r.count { it.known } }.thenBy { it.last().bottom })
            .takeLast(MAX)
        val brightest = run.maxOf { it.bright }
        val items = run.map { c ->
            // A negative brightness was not measured and never dims.
            val dim = c.bright >= 0 && (c.bright < DARK || brightest - c.bright >= DIM_GAP)
            CornerItem(c.text, c.suffix, dim, c.known,
                c.left / fullW.toFloat(), c.top / fullH.toFloat(), c.right / fullW.toFloat(), c.bottom / fullH.toFloat(),
                c.icon)
        }
        // Step: the median distance between item tops; a single item gives its own height.
        val gaps = run.zipWithNext { a, b -> b.top - a.top }.filter { it > 0 }.sorted()
        val step = (gaps.getOrNull(gaps.size / 2) ?: h) / fullH.toFloat()
        return CornerView(items, step, run.minOf { it.top } / fullH.toFloat(), run.maxOf { it.right } / fullW.toFloat())
    }

    /** One line as an item: icon tokens dropped, the longest known leading words as the item. */
    private fun candidate(line: MenuLine, spec: CornerSpec): Cand? {
        val words = line.words.filter { it.text.isNotBlank() }.ifEmpty {
            line.text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .map { MenuWord(it, line.left, line.top, line.right, line.bottom, line.bright) }
        }
        var icon: String? = null
        val kept = words.filter { w ->
            val t = w.text.trim()
            if (!ICON.matches(t)) return@filter true
            val core = t.trim('(', ')', '[', ']')
            icon = icon ?: ButtonIcons.shoulder(core) ?: core.uppercase(Locale.ROOT).takeIf { it.length == 2 && it in ButtonIcons.KNOWN }
            false
        }
        if (kept.isEmpty()) return null
        val tokens = kept.map { it.text.trim() }
        var text: String? = null
        var suffix = ""
        // The rest after the item may hold at most two tokens (a count, a state).
        for (n in tokens.size downTo maxOf(1, tokens.size - 2)) {
            val item = spec.keys[compact(tokens.take(n).joinToString(" "))] ?: continue
            text = item
            suffix = tokens.drop(n).joinToString(" ")
            break
        }
        val known = text != null
        if (!known) {
            // An unknown prompt: one to four words in capitals with at least three letters.
            val letters = tokens.joinToString("").filter { it.isLetter() }
            if (tokens.size > 4 || letters.length < 3 || letters.any { it.isLowerCase() }) return null
            text = tokens.joinToString(" ")
        }
        // When word boxes exist the icon tokens are left out of the box.
        val boxed = if (line.words.isEmpty()) null else kept
        return Cand(text!!, suffix, known, icon,
            boxed?.minOf { it.left } ?: line.left, boxed?.minOf { it.top } ?: line.top,
            boxed?.maxOf { it.right } ?: line.right, boxed?.maxOf { it.bottom } ?: line.bottom, line.bright)
    }
}
