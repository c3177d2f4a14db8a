package cz.cyranix.core

import kotlin.math.abs

/**
 * The game's phone screen — chats, feeds and lists — read from recognised lines. Pure.
 *
 * The phone shows dark text on a light screen; its column is found from such lines, and every
 * line inside the column (also light text in coloured bubbles) is grouped into paragraphs.
 * Sides: 'l' left (received) bubble, 'r' right (own) bubble, 'c' centred (times, dates), 's'
 * plain screen text.
 */
object PhoneScreen {

    // Sample boxes over the phone zone, 5 columns by 6 rows, watched for changes.
    val GRID: List<FloatArray> = buildList {
        // The boxes span x 0.30..0.92 and y 0.12..0.86, inside PhoneZone.WIDE.
        for (row in 0..5) for (col in 0..4) {
            val x = 0.30f + col * 0.135f
            val y = 0.12f + row * 0.14f
            add(floatArrayOf(x, y, x + 0.08f, y + 0.04f))
        }
    }

    /** A box whose mean gray moved by more than this counts as a change. */
    const val LIMIT = 12
    const val MIN_LINES = 2
    const val MIN_LETTERS = 4
    /** The widest a phone column may be, as a fraction of the frame width. */
    const val MAX_W = 0.45f
    /** Names on this many paragraphs make a list (inbox, contacts). */
    const val LIST_MIN = 3
    /** Median blueness from which a bubble is taken as blue. */
    const val BLUE = 40
    /** Smallest bubble-to-gap luma difference that shows left bubbles are drawn. */
    const val INK = 8
    /** Share of blue pixels from which a row is inside a blue bubble. */
    const val ROW_BLUE = 0.08f

    // panel beside the phone, in frame fractions
    const val PANEL_GAP = 0.02f
    const val PANEL_EDGE = 0.02f
    const val PANEL_MIN = 0.16f
    const val PANEL_MAX = 0.34f

    private val HANDLE = Regex("""@[A-Za-z0-9_.]{2,30}""")
    private val HASHTAG = Regex("""^#[\p{L}\p{N}_]+$""")

    /**
     * One row of the colour still across the read: its height [y], the share of blue pixels and
     * the span they cover, all in frame fractions. A row without blue has left > right.
     */
    data class BlueRow(val y: Float, val share: Float, val left: Float, val right: Float)

    /** True when there is nothing to compare with or any box moved by more than [LIMIT]. */
    fun changed(prev: IntArray?, cur: IntArray): Boolean {
        if (prev == null || prev.size != cur.size) return true
        for (i in cur.indices) if (abs(cur[i] - prev[i]) > LIMIT) return true
        return false
    }

    /**
     * Gray values of the box [l, t, r, b) in a [w]×[h] raster, about 48 across and 10 down; only
     * the low byte of each pixel counts.
     */
    fun samples(gray: IntArray, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): IntArray {
        if (w <= 0 || h <= 0) return IntArray(0)
        val x0 = l.coerceIn(0, w - 1)
        val x1 = r.coerceIn(x0 + 1, w)
        val y0 = t.coerceIn(0, h - 1)
        val y1 = b.coerceIn(y0 + 1, h)
        val sx = maxOf(1, (x1 - x0) / 48)
        val sy = maxOf(1, (y1 - y0) / 10)
        val out = ArrayList<Int>(500)
        var y = y0
        while (y < y1) {
            var x = x0
            while (x < x1) { out.add(gray[y * w + x] and 0xFF); x += sx }
            y += sy
        }
        return out.toIntArray()
    }

    /** Dark text on a white card: a near-white background with clearly darker ink. */
    fun whiteCard(g: IntArray): Boolean {
        if (g.size < 20) return false
        val s = g.sortedArray()
        val median = s[s.size / 2]
        return median >= 200 && median - s[s.size / 10] >= 60
    }

    /** Dark text on a light background: darker ink and nothing much brighter than the background. */
    fun darkText(g: IntArray): Boolean {
        if (g.size < 20) return false
        val s = g.sortedArray()
        val median = s[s.size / 2]
        return median >= 110 && median - s[s.size / 10] >= 50 && s[s.size * 9 / 10] - median <= 40
    }

    /** The first social handle ("@name") in [s], or null. */
    fun handle(s: String): String? = HANDLE.find(s)?.value

    /** Nothing to translate: every word is a handle, a hashtag, or a time or count ("12:30", "2h"). */
    fun marks(p: String): Boolean {
        val words = p.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return words.isNotEmpty() && words.all { w ->
            val letters = w.count { it.isLetter() }
            HANDLE.matches(w) || HASHTAG.matches(w) || letters == 0 || (letters <= 2 && w.any { it.isDigit() })
        }
    }

    /** Splits a post into its words and its hashtags, each joined by single spaces. */
    fun hashtags(p: String): Pair<String, String> {
        val (tags, words) = p.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.partition { HASHTAG.matches(it) }
        return words.joinToString(" ") to tags.joinToString(" ")
    }

    /**
     * Blueness of a bubble from its pixels (ARGB): the pixel of median brightness is the
     * background, and its blue above the mean of red and green is returned.
     */
    fun blueness(argb: IntArray): Int {
        if (argb.isEmpty()) return 0
        val c = argb.sortedWith(BluenessComparator())[argb.size / 2]
        return (c and 0xFF) - (((c shr 16) and 0xFF) + ((c shr 8) and 0xFF)) / 2
    }

    /**
     * Box for the translation beside the phone: left of it when there is room, else right of it,
     * else over the phone itself.
     */
    fun panel(r: PhoneRead): FloatArray {
        val w = ((r.right - r.left) * 1.2f).coerceIn(PANEL_MIN, PANEL_MAX)
        val roomLeft = r.left - PANEL_GAP - PANEL_EDGE
        val roomRight = 1f - PANEL_EDGE - r.right - PANEL_GAP
        return when {
            roomLeft >= w -> floatArrayOf(r.left - PANEL_GAP - w, r.top, r.left - PANEL_GAP, r.bottom)
            roomRight >= w -> floatArrayOf(r.right + PANEL_GAP, r.top, r.right + PANEL_GAP + w, r.bottom)
            // A narrower panel on the roomier side.
            roomLeft >= PANEL_MIN && roomLeft >= roomRight -> floatArrayOf(PANEL_EDGE, r.top, r.left - PANEL_GAP, r.bottom)
            roomRight >= PANEL_MIN -> floatArrayOf(r.right + PANEL_GAP, r.top, 1f - PANEL_EDGE, r.bottom)
            else -> floatArrayOf(r.left, r.top, r.right, r.bottom)
        }
    }

    /**
     * Sides from colour: a blue bubble ([probes], see [blueness]) is an own message; left
     * paragraphs without a drawn bubble ([inkDiff] near zero) are plain text. A null [inkDiff]
     * keeps them.
     */
    fun withBubbleColors(read: PhoneRead, probes: List<Int?>, inkDiff: Int?): PhoneRead {
        val bubbles = inkDiff == null || abs(inkDiff) >= INK
        val sides = read.sides.mapIndexed { i, s ->
            val blue = (probes.getOrNull(i) ?: Int.MIN_VALUE) >= BLUE
            when {
                s == 'c' -> s
                blue -> 'r'
                s == 'l' && !bubbles -> 's'
                else -> s
            }
        }
        return if (sides == read.sides) read else read.copy(sides = sides)
    }

    /**
     * Adds an empty own paragraph for each blue bubble that holds no read text (a picture or an
     * emoji), with the bubble as its image, in top order.
     */
    fun withBlankBubbles(read: PhoneRead, rows: List<BlueRow>): PhoneRead {
        val bubbles = ArrayList<FloatArray>()
        var open: FloatArray? = null
        var miss = 0
        for (row in rows.sortedBy { it.y }) {
            val cur = open
            if (row.share >= ROW_BLUE && row.right > row.left) {
                if (cur == null) open = floatArrayOf(row.left, row.y, row.right, row.y)
                else { cur[0] = minOf(cur[0], row.left); cur[2] = maxOf(cur[2], row.right); cur[3] = row.y }
                miss = 0
            } else if (cur != null && ++miss > 1) {
                // one row without blue is bridged, two end the bubble
                bubbles.add(cur); open = null; miss = 0
            }
        }
        open?.let { bubbles.add(it) }
        val readW = read.right - read.left
        val fresh = bubbles.filter { b ->
            b[3] - b[1] >= maxOf(read.lineH * 1.5f, 0.015f) && b[2] - b[0] <= readW * 0.9f &&
                b[0] > read.left + readW * 0.1f &&
                read.boxes.none { it != null && it[1] < b[3] && it[3] > b[1] }
        }
        if (fresh.isEmpty()) return read
        val paragraphs = read.paragraphs.toMutableList()
        val sides = read.sides.toMutableList()
        val images = read.images.toMutableList()
        val boxes = read.boxes.toMutableList()
        val names = read.names.toMutableList()
        val attach = read.attach.toMutableList()
        for (b in fresh) {
            val at = boxes.indexOfFirst { it != null && it[1] > b[1] }.let { if (it < 0) boxes.size else it }
            paragraphs.add(at, ""); sides.add(at, 'r'); images.add(at, b); boxes.add(at, b)
            names.add(at, null); attach.add(at, false)
        }
        return read.copy(paragraphs = paragraphs, sides = sides, images = images, boxes = boxes,
            names = names, attach = attach)
    }

    /**
     * Reads the phone from recognised lines in full-frame pixels. [darkText] finds the phone's
     * own lines; [whiteCard] tells lines in white bubbles from plain screen text. Null when fewer
     * than [MIN_LINES] dark lines form a phone-wide column.
     */
    fun read(
        lines: List<MenuLine>,
        fullW: Int,
        fullH: Int,
        whiteCard: (MenuLine) -> Boolean,
        darkText: (MenuLine) -> Boolean,
    ): PhoneRead? {
        if (fullW <= 0 || fullH <= 0) return null
        val usable = lines.filter { it.bottom > it.top && it.right > it.left && it.text.isNotBlank() }
        val dark = usable.filter { darkText(it) }.toSet()
        if (dark.size < MIN_LINES) return null
        val h = dark.map { it.bottom - it.top }.sorted()[dark.size / 2]
        // Dark lines overlapping sideways form columns; the one with the most letters is the phone.
        val cols = ArrayList<MutableList<MenuLine>>()
        for (l in dark.sortedBy { it.left }) {
            val last = cols.lastOrNull()
            if (last != null && l.left <= last.maxOf { it.right } + h) last.add(l) else cols.add(mutableListOf(l))
        }
        val col = cols.maxBy { c -> c.sumOf { l -> l.text.count { it.isLetter() } } }
        if (col.size < MIN_LINES) return null
        val cl = col.minOf { it.left }
        val ct = col.minOf { it.top }
        val cr = col.maxOf { it.right }
        val cb = col.maxOf { it.bottom }
        if (cr - cl > fullW * MAX_W) return null
        // Every line starting inside the column and fitting a phone's width belongs to it.
        val kept = usable.filter { l ->
            l in col || (l.left >= cl - 2 * h && l.left < cr &&
                l.right <= cl + fullW * MAX_W && l.top >= ct - 3 * h && l.bottom <= cb + 3 * h)
        }.sortedBy { it.top }
        val left = kept.minOf { it.left }
        val right = kept.maxOf { it.right }
        val width = (right - left).coerceAtLeast(1)
        // The title: the first line with letters under a letterless status bar, centred or set apart.
        var body = kept
        var title: String? = null
        val headAt = kept.indexOfFirst { l -> l.text.any { it.isLetter() } }
        val head = kept.getOrNull(headAt)
        val next = kept.getOrNull(headAt + 1)
        if (head != null && next != null) {
            val centred = abs((head.left + head.right) / 2f - (left + right) / 2f) <= width * 0.15f
            val name = PhoneCard.title(head.text)
            if (name != null && (centred || next.top - head.bottom >= h * 1.5f)) {
                title = name
                body = kept.filter { it !== head }
            }
        }
        // Paragraphs: close lines of the same kind (dark or not) and alignment; a tall gap holds a picture.
        val paras = ArrayList<Para>()
        val firsts = ArrayList<MenuLine?>()
        var prevDark = false
        for (l in body) {
            val p = paras.lastOrNull()
            val isDark = l in dark
            if (p != null && !p.divider && isDark == prevDark && l.top - p.bottom <= h * 0.6f &&
                (abs(l.left - p.left) <= h || abs(l.right - p.right) <= h)) {
                p.text.append(' ').append(l.text.trim())
                p.left = minOf(p.left, l.left); p.right = maxOf(p.right, l.right)
                p.bottom = maxOf(p.bottom, l.bottom); p.lines++
            } else {
                if (p != null && l.top - p.bottom >= h * 4 && l.top - p.bottom <= h * 15) {
                    val t = p.bottom + h / 2
                    val b = l.top - h / 2
                    paras.add(Para(StringBuilder(), left, right, 0, true, t, b, t, b)); firsts.add(null)
                }
                paras.add(Para(StringBuilder(l.text.trim()), l.left, l.right, 1, top = l.top, bottom = l.bottom,
                    first = l.text.trim())); firsts.add(l)
            }
            prevDark = isDark
        }
        if (paras.none { p -> p.text.count { it.isLetter() } >= MIN_LETTERS }) return null
        val cx = (left + right) / 2f
        val sides = paras.mapIndexed { i, p ->
            val nearLeft = p.left - left <= width * 0.1f
            val nearRight = right - p.right <= width * 0.1f
            when {
                p.divider -> 's'
                !nearLeft && abs((p.left + p.right) / 2f - cx) <= width * 0.08f && p.right - p.left <= width * 0.7f -> 'c'
                nearLeft && p.right - p.left <= width * 0.85f -> if (whiteCard(firsts[i]!!)) 'l' else 's'
                !nearLeft && nearRight -> 'r'
                else -> 's'
            }
        }
        // A feed: posts led by "Name @handle", with hashtags.
        val headed = paras.count { !it.divider && it.lines >= 2 && handle(it.first) != null }
        val feed = headed >= 2 || (headed >= 1 && paras.any { p -> p.text.split(' ').any { HASHTAG.matches(it) } })
        // A list: at least LIST_MIN entries led by a name line.
        val named = paras.map { p ->
            if (p.divider || p.lines < 2) null
            else if (feed) p.first.takeIf { handle(it) != null }
            else PhoneCard.title(p.first)?.takeIf { p.first.trimEnd().last().isLetter() }
        }
        val names = if (feed || named.count { it != null } >= LIST_MIN) named else paras.map { null }
        val texts = paras.mapIndexed { i, p ->
            if (names[i] != null) p.text.toString().removePrefix(p.first).trim() else p.text.toString()
        }
        fun frac(l: Int, t: Int, r: Int, b: Int) = floatArrayOf(l / fullW.toFloat(), t / fullH.toFloat(), r / fullW.toFloat(), b / fullH.toFloat())
        val boxes = paras.map { p -> if (p.divider) frac(p.left, p.imgTop, p.right, p.imgBottom) else frac(p.left, p.top, p.right, p.bottom) }
        val angles = kept.map { it.angle }.sorted()
        return PhoneRead(
            paragraphs = texts,
            left = left / fullW.toFloat(),
            top = kept.first().top / fullH.toFloat(),
            right = right / fullW.toFloat(),
            bottom = kept.maxOf { it.bottom } / fullH.toFloat(),
            sides = if (feed) paras.map { 's' } else sides,
            title = title,
            images = paras.indices.map { if (paras[it].divider) boxes[it] else null },
            boxes = boxes,
            lineH = h / fullH.toFloat(),
            feed = feed,
            names = names,
            // text right under a picture is its caption
            attach = paras.indices.map { it > 0 && paras[it - 1].divider && !paras[it].divider },
            tilt = angles[angles.size / 2],
        )
    }
}
