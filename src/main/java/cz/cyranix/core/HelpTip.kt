/*
 * Picks the longest prose-like paragraph out of recognised text boxes in the upper-left part of a
 * screen, then computes a rectangle next to it. read drops boxes by size and position, merges
 * boxes into rows and stacks rows into paragraphs. It cleans each paragraph with clean, tests it
 * with sentence, and returns the passing one with the most words. place takes that Tip and returns
 * a rectangle below it, or to its right when below would pass BELOW_LIMIT. Tip fields and returned
 * arrays are fractions of the full width and height.
 */
package cz.cyranix.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object HelpTip {
    const val ZONE_L = 0f
    const val ZONE_R = 0.34f
    const val ZONE_T = 0.03f
    const val ZONE_B = 0.55f

    const val MIN_LINE = 0.016f
    const val MAX_LINE = 0.045f
    const val MAX_LEFT = 0.10f
    const val MAX_GAP = 0.8f

    const val MAX_RIGHT = 0.36f
    const val BELOW_LIMIT = 0.74f
    const val LEFT_TOL = 0.015f
    /**
     * Twelve rectangles [left, top, right, bottom] in 4 rows by 3 columns; r=1, c=2 gives [0.21,
     * 0.18, 0.28, 0.24].
     */
    val GRID: List<FloatArray> = (0 until 4).flatMap { r ->
        (0 until 3).map { c ->
            val l = 0.01f + c * 0.1f
            val t = 0.06f + r * 0.12f
            floatArrayOf(l, t, l + 0.07f, t + 0.06f)
        }
    }

    private fun letters(t: String) = t.count { it.isLetter() }

    /**
     * Needs at least 3 words with a lowercase letter, at least one word whose first letter is
     * lowercase, and at least 10 letters. Under 40% of the letters may be uppercase, and digits
     * must number under a third of the letters. "Tap here to open" passes: 4, 3 and 13 letters, 1
     * uppercase.
     */
    fun sentence(t: String): Boolean {
        val s = t.trim()
        val words = s.split(WS).filter { it.isNotEmpty() }
        val lower = words.count { w -> w.any { it.isLowerCase() } }
        val starts = words.count { w -> val c = w.firstOrNull { it.isLetter() }; c != null && c.isLowerCase() }
        val letters = letters(t)
        return lower >= 3 && starts >= 1 && letters >= 10 &&
            t.count { it.isUpperCase() }.toFloat() / letters < 0.4f && t.count { it.isDigit() } * 3 < letters
    }

    private val WS = Regex("\\s+")
    /**
     * Matches tokens of one to three characters containing no letter or digit.
     */
    private val ICON = Regex("""^[^\p{L}\p{Nd}\p{Nl}\p{No}]{1,3}$""")

    fun clean(rows: List<String>): String {
        val out = StringBuilder()
        for (row in rows) {
            // Drop short tokens made only of symbols (icons, bullets)
            val words = row.trim().split(WS).filter { !ICON.matches(it) }
            val text = words.joinToString(" ")
            if (text.isEmpty()) continue
            if (out.isEmpty()) {
                out.append(text)
            } else if (out.endsWith("-") && text.first().isLowerCase()) {
                // Rejoin a word hyphenated across lines
                out.setLength(out.length - 1)
                out.append(text)
            } else {
                out.append(' ').append(text)
            }
        }
        // Turns a doubled colon after a leading word into a single one, then collapses runs of
        // whitespace.
        return out.toString().replace(Regex("^(\\p{L}+)::"), "$1:").replace(WS, " ").trim()
    }

    private class Row(val parts: MutableList<MenuLine>) {
        val left get() = parts.minOf { it.left }
        val right get() = parts.maxOf { it.right }
        val top get() = parts.minOf { it.top }
        val bottom get() = parts.maxOf { it.bottom }
        /**
         * Median part height, taking the upper middle element when the count is even.
         */
        val h get() = parts.map { it.bottom - it.top }.sorted()[parts.size / 2]
        val text get() = parts.sortedBy { it.left }.joinToString(" ") { it.text.trim() }
    }

    fun read(
        lines: List<MenuLine>,
        fullW: Int,
        fullH: Int,
        light: ((MenuLine) -> Boolean)? = null,
    ): Tip? {
        if (fullW <= 0 || fullH <= 0) return null
        val cand = lines.filter { ln ->
            val h = ln.bottom - ln.top
            val rh = h.toFloat() / fullH
            val cx = (ln.left + ln.right) / 2f / fullW
            val cy = (ln.top + ln.bottom) / 2f / fullH
            ln.text.isNotBlank() && rh in MIN_LINE..MAX_LINE && cx in ZONE_L..ZONE_R && cy in ZONE_T..ZONE_B
        }.sortedBy { it.left }
        // Merge boxes that overlap vertically and follow each other horizontally into rows
        val rows = mutableListOf<Row>()
        for (b in cand) {
            val bh = b.bottom - b.top
            // Because candidates arrive sorted by left, a box joins the first row it overlaps
            // vertically by at least half the shorter height. It must also start no more than its
            // own height left of that row's current right edge.
            val joined = rows.firstOrNull { r ->
                val ov = min(r.bottom, b.bottom) - max(r.top, b.top)
                ov >= 0.5f * min(bh, r.bottom - r.top) && b.left >= r.right - bh
            }
            if (joined != null) joined.parts.add(b) else rows.add(Row(mutableListOf(b)))
        }
        // Paragraph stacking below assumes rows are visited top to bottom.
        if (rows.size > 1) rows.sortBy { it.top }
        val w = fullW.toFloat()
        val xTol = LEFT_TOL * w
        // Stack left-aligned rows of similar height and small vertical gap into paragraphs
        val chains = mutableListOf<MutableList<Row>>()
        for (r in rows) {
            var chain: MutableList<Row>? = null
            // Newest chains are tried first. A gap may be negative down to 40% of the taller
            // height, so slightly overlapping rows still stack; with heights of 20, a gap of 10
            // passes against the limit of 16.
            for (c in chains.reversed()) {
                val l = c.last()
                val hr = max(l.h, r.h).toFloat()
                val gap = (r.top - l.bottom).toFloat()
                if (abs(r.left - c.first().left) <= xTol && gap <= MAX_GAP * hr && gap >= -0.4f * hr) {
                    val ratio = r.h.toFloat() / l.h
                    // A height ratio outside 0.6 to 1.6 skips this chain and keeps searching older
                    // ones.
                    if (ratio !in 0.6f..1.6f) continue
                    chain = c; break
                }
            }
            if (chain != null) chain.add(r) else chains.add(mutableListOf(r))
        }
        var best: Tip? = null
        var bestWords = 0
        for (chain in chains) {
            val left = chain.first().left
            if (left > MAX_LEFT * w) continue
            if (chain.size > 8) continue
            val t = clean(chain.map { it.text })
            if (!sentence(t)) continue
            // With a light test, at least half the rows need some part that satisfies it.
            if (light != null && chain.count { r -> r.parts.any(light) } * 2 < chain.size) continue
            val words = t.split(WS).size
            // Strict comparison keeps the earlier chain on ties.
            if (words > bestWords) {
                bestWords = words
                val sorted = chain.map { it.h }.sorted()
                best = Tip(
                    t,
                    chain.minOf { it.left } / w,
                    chain.first().top / fullH.toFloat(),
                    chain.maxOf { it.right } / w,
                    chain.last().bottom / fullH.toFloat(),
                    sorted[chain.size / 2].toFloat() / fullH,
                    chain.size
                )
            }
        }
        return best
    }

    fun place(t: Tip): FloatArray {
        val tw = (t.right - t.left).coerceAtLeast(0.12f)
        // Multi-line tips spread their total height over the lines; one line uses its median
        // height plus 20%.
        val lineH = if (t.lines > 1) (t.bottom - t.top) / t.lines else t.lineH * 1.2f
        val boxH = t.lines * lineH * 1.35f + t.lineH * 0.8f
        // The box starts 0.9 line heights under the tip. For one line with lineH 0.02, boxH is
        // 0.0484 and topB is bottom + 0.018.
        val topB = t.bottom + t.lineH * 0.9f
        val botB = topB + boxH
        if (botB <= BELOW_LIMIT) {
            return floatArrayOf(
                (t.left - 0.008f).coerceAtLeast(0.003f),
                topB,
                max(t.right + 0.008f, min(MAX_RIGHT, t.left + tw * 1.25f + 0.008f)),
                min(1f, botB)
            )
        }
        // Not enough room below: place the box to the right of the tip
        val l = (t.right + 0.02f).coerceAtMost(0.60f)
        val top = (t.top - t.lineH * 0.5f).coerceAtLeast(0f)
        return floatArrayOf(l, top, min(0.98f, l + tw * 1.25f + 0.008f), min(1f, top + boxH))
    }
}
