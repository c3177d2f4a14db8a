package cz.cyranix.core

import kotlin.math.abs

/**
 * Prompts in the game world: short names in capitals, usually with an icon to their left.
 */
object WorldPrompts {
    // line height limits, as fractions of the frame height
    const val MIN_H = 0.012f
    const val MAX_H = 0.045f
    const val ZONE_T = 0.12f; const val ZONE_B = 0.86f
    const val ZONE_L = 0.12f; const val ZONE_R = 0.88f
    const val MAX = 3

    // a leading icon glyph followed by whitespace; a word in capitals
    private val ICON = Regex("""^(?:[©®@○◯□■◻▢◎●OoQ0]|\(\S{0,2}\)|\[\S{0,2}\])\s+""")
    /**
     * Apostrophes and hyphens are allowed inside a word, but digits and lowercase are not.
     */
    private val WORD = Regex("""^[A-Z][A-Z'’-]*$""")

    /**
     * Cleans a line: strips a leading icon and requires 1–4 words in capitals with at least
     * four letters in total. Returns the name and whether it had an icon.
     */
    fun clean(raw: String): Pair<String, Boolean>? {
        val body = raw.trim()
        val icon = ICON.find(body)
        val rest = (icon?.let { body.substring(it.range.last + 1) } ?: body).trim()
        val words = rest.split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (words.isEmpty() || words.size > 4) return null
        if (words.any { !WORD.matches(it) }) return null
        // Example: "GO UP" has four letters and passes; "GO" alone is rejected.
        if (words.sumOf { it.count { ch -> ch.isLetter() } } < 4) return null
        return Pair(words.joinToString(" "), icon != null)
    }

    /**
     * Looks for an icon left of a line: a bright shape, about as tall as the line and vertically
     * centred on it, a short gap before [left]. Small pieces in between are skipped (at most six).
     */
    fun iconLeft(gray: IntArray, w: Int, h: Int, left: Int, top: Int, bottom: Int): Boolean {
        val ih = bottom - top
        // Lines three pixels tall or less, or starting at the frame edge, never get an icon.
        if (ih <= 3 || left <= 0 || left > w) return false
        // Example, ih = 20: the window spans 76 px left of the line and 12 px above and below it.
        val x0 = (left - ih * 3.8f).toInt().coerceAtLeast(0)
        val py0 = (top - ih * 0.6f).toInt().coerceAtLeast(0)
        val py1 = (bottom + ih * 0.6f).toInt().coerceAtMost(h)
        if (py1 <= py0 || left - x0 < ih) return false
        var x = left - 1
        val stemRight = left - 1
        var steps = 0
        while (true) {
            // skip dark columns leftwards
            while (x >= x0 && lightRows(py0, py1, gray, w, x)[0] < 2) x--
            if (x < x0) return false
            // walk left across the lit shape, tracking its vertical extent
            var stemLeft = x
            var cy0 = Int.MAX_VALUE
            var cy1 = -1
            while (stemLeft >= x0 && lightRows(py0, py1, gray, w, stemLeft)[0] >= 2) {
                val (_, a, d) = lightRows(py0, py1, gray, w, stemLeft); cy0 = cy0.coerceAtMost(a); cy1 = cy1.coerceAtLeast(d); stemLeft--
            }
            // A shape cut off by the window edge has an unknown width, so it is rejected.
            if (stemLeft < x0) return false // the shape runs into the edge of the search window
            val stemH = cy1 - cy0 + 1; val gap = stemRight - x; val stemLen = x - stemLeft
            // a small piece: skip it and look further left
            if (stemLen < ih * 0.8f && stemH <= ih * 1.1f) { if (gap > ih * 1.6f || ++steps > 6) return false; x = stemLeft; continue }
            val coff = (cy0 + cy1) / 2f - (top + bottom) / 2f
            val minSize = ih * (if (steps > 0) 0.8f else 0.9f)
            // Example, ih = 20, first shape: gap 4–28 px, width and height 18–48 px, centre within
            // 8 px of the line's. After skipped pieces the minimum is 16 px and the gap may reach
            // 44 px.
            return gap >= ih * 0.2f && gap <= ih * (if (steps > 0) 2.2f else 1.4f) &&
                stemLen >= minSize && stemLen <= ih * 2.4f &&
                stemH >= minSize && stemH <= ih * 2.4f && abs(coff) <= ih * 0.4f
        }
    }

    /** Bright pixels (>= 160) in column x over rows [py0, py1): count, first row, last row. */
    private fun lightRows(py0: Int, py1: Int, gray: IntArray, w: Int, x: Int): IntArray {
        var n = 0; var top = Int.MAX_VALUE; var bot = -1
        var y = py0
        while (y < py1) {
            // gray is read row-major with width w; only the low byte of each value counts.
            if ((gray[y * w + x] and 0xFF) >= 160) { n++; if (y < top) top = y; if (y > bot) bot = y }
            y++
        }
        return intArrayOf(n, top, bot)
    }

    /**
     * Prompts from recognised lines, at most [MAX], topmost first.
     * [icon] confirms lines that have no icon in their text.
     */
    fun read(lines: List<MenuLine>, fullW: Int, fullH: Int, icon: (MenuLine) -> Boolean): List<WorldPrompt> {
        if (fullW <= 0 || fullH <= 0) return emptyList()
        val out = mutableListOf<WorldPrompt>()
        for (line in lines) {
            val h = (line.bottom - line.top) / fullH.toFloat()
            if (h < MIN_H || h > MAX_H) continue
            if (line.bright in 0..169) continue // dark text is skipped; a negative brightness is not checked
            val (name, hadIcon) = clean(line.text) ?: continue
            // the name starts after the icon
            val left = if (hadIcon && line.words.size >= 2) line.words[1].left else line.left
            // without an icon in the text, the image must confirm one
            if (!hadIcon && !icon(line)) continue
            out.add(WorldPrompt(name, left / fullW.toFloat(), line.top / fullH.toFloat(), line.right / fullW.toFloat(), line.bottom / fullH.toFloat()))
        }
        // Sorting follows filtering, so the three topmost qualifying lines are kept, not the first
        // three found.
        return out.sortedBy { it.top }.take(MAX)
    }
}
