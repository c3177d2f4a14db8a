/*
 * Finds phone notification cards among OCR text lines and builds a PhoneRead from them. `read`
 * first tries `list`, a layout with a "Name (n)" header and light rows beneath it. If that fails,
 * `read` pairs each notification count with the nearest title above it. `count`, `title` and
 * `header` classify a line's text, and `fixed` returns the text localized or kept as it is. Both
 * layouts give bounds as fractions of the frame size.
 */
package cz.cyranix.core

import java.util.Locale
import kotlin.math.abs

object PhoneCard {
    const val SEP = " \u00b7 "

    /**
     * Accepts 1–3 digits, then a word starting with "notif", with an optional period, so "12
     * notifications." gives 12.
     */
    private val COUNT = Regex("""^(\d{1,3})\s*notif\w*\.?$""", RegexOption.IGNORE_CASE)
    private val TITLE = Regex("""^[A-Za-z][A-Za-z'&.\- ]{2,23}$""")
    private val BRANDS = setOf("whatup", "buckme", "waink", "rydeme", "ifruit", "lifeinvader", "eyefind")

    fun count(text: String): Int? = COUNT.matchEntire(text.trim())?.groupValues?.get(1)?.toIntOrNull()

    fun title(text: String): String? {
        if (count(text) != null) return null
        // Leading non-letters such as icon glyphs are stripped, so "• Whatup" becomes "Whatup";
        // the title must be 3–24 characters long and at most three words.
        val name = text.trim().trimStart { !it.isLetter() }.trim()
        return name.takeIf { TITLE.matches(it) && it.split(' ').size <= 3 && count(it) == null }
    }

    // Light text: the brightest tenth stands well above the median brightness.
    fun light(gray: IntArray): Boolean {
        // With median 50 and p90 95, the spread is 45 and 950 ≥ 900, so the text counts as light.
        if (gray.size < 20) return false
        val s = gray.sortedArray()
        val median = s[s.size / 2]
        val p90 = s[s.size * 9 / 10]
        val spread = p90 - median >= 40
        return spread && (p90 >= 140 || (p90 >= 85 && p90 * 10 >= median * 18))
    }

    private val HEADER = Regex("""^(.+?)\s*\((\d{1,2})\)$""")

    fun header(text: String): Pair<String, Int>? {
        val line = text.trim().trimStart { !it.isLetter() }
        // "Contacts (12)" gives ("Contacts", 12), but only if the name also passes `title`.
        val m = HEADER.matchEntire(line) ?: return null
        val name = title(m.groupValues[1]) ?: return null
        val n = m.groupValues[2].toIntOrNull() ?: return null
        return name to n
    }

    fun read(
        lines: List<MenuLine>,
        fullW: Int,
        fullH: Int,
        light: (MenuLine) -> Boolean,
    ): PhoneRead? {
        // Non-positive sizes would make the normalized bounds divide by zero.
        if (fullW <= 0 || fullH <= 0) return null
        list(lines, fullW, fullH, light)?.let { return it }
        // Each notification count is paired with the closest title just above it.
        val cards = ArrayList<Triple<String, MenuLine, MenuLine>>()
        val used = HashSet<MenuLine>()
        // Counts are handled top to bottom, and `used` keeps each title and count in at most one
        // card.
        for (c in lines.filter { count(it.text) != null }.sortedBy { it.top }) {
            val found = lines.asSequence()
                .filter {
                    // A title must start above the count and end above the count's vertical
                    // midpoint.
                    it !== c && it !in used && it.top < c.top &&
                        it.bottom <= c.top + (c.bottom - c.top) / 2
                }
                .mapNotNull { t -> title(t.text)?.let { it to t } }
                .filter { (_, t) ->
                    val h = (t.bottom - t.top).coerceAtLeast(1).toFloat()
                    (c.top - t.bottom).toFloat() <= 1.2f * h &&
                        abs(c.left - t.left) <= h * 2.5f &&
                        t.right - t.left < fullW * 0.25f
                }
                .minByOrNull { c.top - it.second.bottom }
            // The pair is dropped unless both lines pass the caller's `light` test.
            if (found == null || !light(found.second) || !light(c)) continue
            used.add(found.second)
            used.add(c)
            cards.add(Triple(found.first, found.second, c))
        }
        if (cards.isEmpty()) return null
        val pl = cards.flatMap { listOf(it.second, it.third) }
        val left = pl.minOf { it.left } / fullW.toFloat()
        val top = pl.minOf { it.top } / fullH.toFloat()
        val right = pl.maxOf { it.right } / fullW.toFloat()
        val bottom = pl.maxOf { it.bottom } / fullH.toFloat()
        val counts = cards.map { it.third.text.trim() }
        // A single card keeps its title apart and gives the count as its only paragraph; several
        // cards become "Title · count" paragraphs.
        return if (cards.size == 1) {
            PhoneRead(
                paragraphs = counts,
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                title = cards[0].first,
                card = true,
            )
        } else {
            PhoneRead(
                paragraphs = cards.map { "${it.first}$SEP${it.third.text.trim()}" },
                left = left,
                top = top,
                right = right,
                bottom = bottom,
                card = true,
            )
        }
    }

    fun list(
        lines: List<MenuLine>,
        fullW: Int,
        fullH: Int,
        light: (MenuLine) -> Boolean,
    ): PhoneRead? {
        // Only header lines narrower than a quarter of the frame count, and the topmost one is
        // taken.
        val head = lines
            .filter { header(it.text) != null && it.right - it.left < fullW * 0.25f }
            .minByOrNull { it.top } ?: return null
        if (!light(head)) return null
        val h = (head.bottom - head.top).coerceAtLeast(1)
        // Rows sit no more than a quarter header height above the header's bottom and start
        // between one height left and four heights right of it; e.g. with h = 20 the left edge
        // must lie within head.left − 20..+80.
        val rows = lines.filter { line ->
            line !== head &&
                line.top >= head.bottom - h / 4 &&
                line.left >= head.left - h &&
                line.left <= head.left + h * 4 &&
                line.right <= head.left + fullW * 0.25f &&
                line.text.count { it.isLetter() } >= 2 &&
                light(line)
        }.sortedBy { it.top }
        if (rows.size < 2) return null
        // The smallest positive top-to-top gap is taken as one row pitch.
        val gaps = rows.zipWithNext { a, b -> b.top - a.top }.filter { it > 0 }
        val step = gaps.minOrNull() ?: 0
        // Rows close enough below the previous one continue the same entry.
        val groups = ArrayList<MutableList<MenuLine>>()
        for (line in rows) {
            val prev = groups.lastOrNull()?.last()
            // With step 40 and a 20 px line, a gap of 10 ≤ 12 and a pitch of 50 ≤ 60 join the
            // previous entry, while a pitch of 70 starts a new one.
            if (prev != null &&
                !(line.top - prev.bottom > (line.bottom - line.top) * 0.6f) &&
                (gaps.size < 2 || !(line.top - prev.top > step * 1.5f))
            ) {
                groups.last().add(line)
            } else {
                groups.add(mutableListOf(line))
            }
        }
        val texts = groups.map { g ->
            g.first().text.trim() +
                if (g.size > 1) SEP + g.drop(1).joinToString(" ") { it.text.trim() } else ""
        }
        val all = rows + head
        return PhoneRead(
            paragraphs = texts,
            left = all.minOf { it.left } / fullW.toFloat(),
            top = all.minOf { it.top } / fullH.toFloat(),
            right = all.maxOf { it.right } / fullW.toFloat(),
            bottom = all.maxOf { it.bottom } / fullH.toFloat(),
            title = head.text.trim().trimStart { !it.isLetter() },
            card = true,
        )
    }

    fun fixed(text: String, lang: Lang, spec: CornerSpec?): String? {
        val s = text.trim()
        count(s)?.let { n ->
            return when (lang.code) {
                "cs" -> "$n ozn\u00e1men\u00ed"
                "sk" -> "$n " + when {
                    n == 1 -> "upozornenie"
                    n in 2..4 -> "upozornenia"
                    else -> "upozornen\u00ed"
                }
                else -> null
            }
        }
        // Brand names and space-free handles are kept as they are; headers are translated by name
        // with the count kept, and without a spec the result is null.
        if (s.lowercase(Locale.ROOT).replace(" ", "") in BRANDS) return s
        if (PhoneScreen.handle(s) != null && !s.contains(' ')) return s
        header(s)?.let { (name, n) ->
            return spec?.word(lang, name)?.let { "$it ($n)" }
        }
        return spec?.word(lang, s)
    }
}
