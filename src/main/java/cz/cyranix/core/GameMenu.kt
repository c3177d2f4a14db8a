/*
 * Recognises a game menu from recognised text lines (MenuLine) and places text labels over its
 * parts. read tries the pause, sub-menu, settings and photo readers in that order and returns the
 * first MenuView built; each reader filters lines by screen region and by keys from MenuSpec, then
 * stores boxes as fractions of the screen width and height. The label builders take those
 * fractional boxes plus one text per item, matched by index, and return MenuLabel placements. Font
 * sizes are line heights scaled by 1080. The gate and watch helpers test brightness samples, and
 * steady/steadyAll keep boxes stable between frames. Nothing here holds mutable state.
 */
package cz.cyranix.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Stateless: every function depends only on its arguments, the constants below, TextLogic.simplify
 * and GameProfiles.dict.
 */
object GameMenu {

    /**
     * Lowest top, as a fraction of screen height, that a description body line may have in
     * descBody.
     */
    const val BODY_BOTTOM = 0.85f
    /**
     * Lowest bottom edge for description boxes in descPlace and photo; boxes are clamped to it.
     */
    const val DESC_BOTTOM = 0.88f
    /**
     * Footer label font size as a multiple of the buttons' median line height.
     */
    const val FOOTER_FONT = 0.85f
    const val FOOTER_LEFT = 0.025f
    /**
     * How far, as a screen fraction, a freshly computed footer right edge may drift from
     * fixedRight before fixedRight is dropped.
     */
    const val FOOTER_TOLERANCE = 0.03f
    const val MIN_ITEMS = 3
    /**
     * Prefix text puts before the selected item.
     */
    const val MARK = "» "
    /**
     * Left edge, as a width fraction, of the photo menu anchor and of every photo label box.
     */
    const val PHOTO_COL = 0.296f
    /**
     * Background value passed to settings-style labels; selected labels use 100 instead.
     */
    const val SETTINGS_BG = 40
    /**
     * Largest horizontal jitter, as a width fraction, that steady absorbs on the left and right
     * edges.
     */
    const val STEADY_X = 0.012f
    /**
     * Vertical jitter steady absorbs, as a share of the old box's height.
     */
    const val STEADY_Y = 0.35f
    const val TINT = -7542
    const val TINT_HEX = "#FFE28A"
    /**
     * Tabs whose top lies above this height fraction count as a top-row tab bar, in settings and
     * in tabLabel.
     */
    const val TOP_BAR = 0.06f
    /**
     * Pause label font size as a multiple of the item line height.
     */
    const val PAUSE_FONT = 1.15f
    /**
     * Right edge, as a width fraction, of every pause label.
     */
    const val PAUSE_BAR_RIGHT = 0.262f

    /**
     * Matches a trailing number with optional sign, digits, dots or commas and an optional % or °,
     * so "Exposure +1.5" becomes "Exposure" when the match is removed.
     */
    private val PHOTO_VALUE = Regex("\\s+[-+]?[0-9][0-9.,]*\\s*[%°]?$")

    // Footer button labels that are recognised on screen.
    val FOOTER: List<String> = listOf(
        "RESTORE ALL", "RESTORE DEFAULT", "RESTORE DEFAULTS", "BACK", "SELECT", "CONFIRM", "CANCEL", "APPLY",
        "RESET", "EXIT", "DELETE", "CHANGE", "PAUSE PREVIEW", "RESUME PREVIEW", "PHOTO STUDIO", "RECENTER",
        "2D VIEW", "3D VIEW", "ADD MARKER", "REMOVE MARKER", "SET DESTINATION", "REMOVE DESTINATION"
    )
    /**
     * Looks up a footer label's word for a language; null when the language or the label is
     * missing from the dictionary.
     */
    fun footerWord(lang: String, item: String): String? = GameProfiles.dict.footer[lang]?.get(item)
    /**
     * Keyed by the simplified form, so OCR words that simplify the same way map back to the
     * canonical label; if two labels simplify alike, associateBy keeps the later one.
     */
    private val FOOTER_KEYS = FOOTER.associateBy { TextLogic.simplify(it) }

    // Controller button drawn beside each footer action.
    val FOOTER_ICONS: Map<String, String> = mapOf(
        "SELECT" to "x", "CONFIRM" to "x", "BACK" to "o", "CANCEL" to "o", "EXIT" to "o",
        "RESTORE ALL" to "t", "RESTORE DEFAULT" to "s", "RESTORE DEFAULTS" to "s",
        "PAUSE PREVIEW" to "R3", "RESUME PREVIEW" to "R3", "PHOTO STUDIO" to "s", "RECENTER" to "L3",
        "2D VIEW" to "R3", "3D VIEW" to "R3", "ADD MARKER" to "s", "REMOVE MARKER" to "s",
        "SET DESTINATION" to "x", "REMOVE DESTINATION" to "x"
    )

    // Sample boxes along the pause menu's left column.
    val PAUSE_GATE: List<FloatArray> = (0 until 16).map {
        // Each box is [left, top, right, bottom]: 16 boxes 0.03 apart from y 0.18, each 0.022
        // tall, so the last spans 0.63 to 0.652.
        val y = it * 0.03f + 0.18f
        floatArrayOf(0.17f, y, 0.25f, 0.022f + y)
    }

    // Sample boxes along the mission menu's right column.
    val MISSION_GATE: List<FloatArray> = (0 until 9).map {
        // Nine boxes 0.03 apart from y 0.2, so the last spans 0.44 to 0.462.
        val y = it * 0.03f + 0.2f
        floatArrayOf(0.775f, y, 0.835f, 0.022f + y)
    }

    /**
     * Matches a whole string such as "Chapter 3" and captures its one or two digits.
     */
    private val CHAPTER = Regex("^chapter\\s+(\\d{1,2})$", RegexOption.IGNORE_CASE)
    /**
     * A token that is only a button glyph: optionally bracketed L or R with an optional 1 to 3, a
     * single O, X, 0, © or ®, or any run without letters; controls drops such tokens.
     */
    private val ICON_TOKEN = Regex("^[(\\[]?(?:[LR][123]?|[OX0©®]|[^\\p{L}]+)[)\\]]?$")

    // Sample boxes watched for changes on the left half of the screen.
    val WATCH: List<FloatArray> = (0 until 20).map {
        // Twenty boxes 0.035 apart from y 0.15, each 0.03 tall, spanning the width from 0.02 to
        // 0.48.
        val y = it * 0.035f + 0.15f
        floatArrayOf(0.02f, y, 0.48f, y + 0.03f)
    }

    // Bright runs in a brightness profile; runs may bridge gaps of up to maxGap dark samples.
    internal fun whiteRuns(bar: IntArray, minWidth: Int, maxGap: Int = 1): List<Pair<Int, Int>> {
        // Fewer than eight samples give no runs.
        if (bar.size < 8) return emptyList()
        // Bright means at least 70 above the median sample and never below 190: a median of 100
        // gives 190, a median of 150 gives 220.
        val limit = maxOf(190, bar.sorted()[bar.size / 2] + 70)
        val out = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < bar.size) {
            // Extends the run by scanning forward at most maxGap+1 samples for the next bright
            // one. With maxGap 1, [200,50,200,50,50,200] gives one run 0..2, because the two dark
            // samples after it end the run.
            if (bar[i] >= limit) {
                var end = i
                while (true) {
                    var j = end + 1
                    while (j < bar.size && j <= end + maxGap + 1 && bar[j] < limit) j++
                    if (j >= bar.size || j > end + maxGap + 1) break
                    end = j
                }
                // Width counts any bridged dark samples inside the run.
                if (end - i + 1 >= minWidth) out.add(i to end)
                // Scanning resumes after the run, so runs never overlap.
                i = end + 1
                continue
            }
            i++
        }
        return out
    }

    internal fun pickRun(runs: List<Pair<Int, Int>>, tabs: List<Tab>): Pair<Int, Int>? {
        // Nothing to pick from, or no tabs to compare against.
        if (runs.isEmpty() || tabs.isEmpty()) return null
        // A run containing any tab's centre IS that tab's selection box.
        runs.firstOrNull { r ->
            tabs.any {
                val c = (it.left + it.right) / 2
                r.first <= c && c <= r.second
            }
        }?.let { return it }
        // Otherwise fall back to the run nearest the detected row span.
        val tl = tabs.minOf { it.left }
        val tr = tabs.maxOf { it.right }
        fun dist(r: Pair<Int, Int>): Int =
            when { r.second < tl -> tl - r.second; r.first > tr -> r.first - tr; else -> 0 }
        return runs.minByOrNull { dist(it) }
    }

    // Name the tab under the run; a run beside the known tabs names the
    // neighbouring tab in the spec's order.
    internal fun tabByRun(tabs: List<Tab>, run: Pair<Int, Int>, spec: MenuSpec): String? {
        // A run covering a tab's horizontal centre names that tab directly.
        tabs.firstOrNull {
            val c = (it.left + it.right) / 2
            run.first <= c && c <= run.second
        }?.let { return it.name }
        // The nearest tab lying wholly left of the run gives the name that follows it in
        // spec.tabs; for example, a run just right of the last detected tab names the tab after
        // it.
        tabs.filter { it.right <= run.first }.maxByOrNull { it.right }?.let { last ->
            spec.tabs.getOrNull(spec.tabs.indexOf(last.name) + 1)?.let { return it }
        }
        // Otherwise the nearest tab wholly right of the run gives the name before it in spec.tabs;
        // a null from either lookup falls through to the next step.
        tabs.filter { it.left >= run.second }.minByOrNull { it.left }?.let { first ->
            spec.tabs.getOrNull(spec.tabs.indexOf(first.name) - 1)?.let { return it }
        }
        return null
    }

    fun read(
        lines: List<MenuLine>,
        w: Int,
        h: Int,
        spec: MenuSpec,
        inSettings: Boolean = false,
        bar: ((Int, Int) -> IntArray?)? = null
    ): MenuView? {
        // Every reader divides by w and h, so a non-positive size yields no menu.
        if (w <= 0 || h <= 0) return null
        // Order matters: the first reader that returns a view wins. Pause needs three pause keys;
        // settings needs three tabs in this strict call. Only settings receives the brightness
        // probe.
        pause(lines, w, h, spec)?.let { return it }
        subMenu(lines, w, h, spec)?.let { return it }
        settings(lines, w, h, spec, bar = bar)?.let { return it }
        photo(lines, w, h, spec)?.let { return it }
        // While Settings is known to be open, a heading alone is enough.
        return if (inSettings) settings(lines, w, h, spec, false) else null
    }

    // ------------------------------------------------------------------
    // Active-tab indicator
    // ------------------------------------------------------------------

    // Pixel rows just below a text row where a selection underline is expected.
    fun under(top: Int, bottom: Int): IntArray {
        // Line height, at least one pixel.
        val lh = maxOf(1, bottom - top).toFloat()
        // Returns [first, last] pixel rows: for top 100 and bottom 130 the height is 30, giving
        // rows 132 to 141 (8% and 38% of 30, rounded).
        return intArrayOf(bottom + maxOf(1, (lh * 0.08f).roundToInt()),
            bottom + maxOf(2, (lh * 0.38f).roundToInt()))
    }
    /**
     * Same band as under, but in screen fractions, keeping the row's left and right edges.
     */
    fun underFrac(r: FloatArray): FloatArray {
        val lh = r[3] - r[1]
        return floatArrayOf(r[0], r[3] + lh * 0.08f, r[2], r[3] + lh * 0.38f)
    }

    // The trailing list of a description body: at least three indented,
    // short lines that do not end a sentence.
    internal fun listTail(body: List<MenuLine>, w: Int): List<MenuLine> {
        // The first line never joins the list, so at least four lines are needed for a three-line
        // tail.
        if (body.size < 4) return emptyList()
        // Indentation is measured from the body's first line.
        val ind = body.first().left
        // takeLastWhile stops at the first line, counting from the end, that fails. A qualifying
        // line is indented more than 1.2% of the width, has at most three words and does not end
        // with a period.
        val tail = body.drop(1).takeLastWhile { l ->
            (l.left - ind) > w * 0.012f && Regex("\\s+").split(l.text.trim()).size <= 3 &&
                !l.text.trim().endsWith(".")
        }
        // Fewer than three qualifying lines means no list.
        return if (tail.size < 3) emptyList() else tail
    }

    // ------------------------------------------------------------------
    // Pause menu
    // ------------------------------------------------------------------

    private fun pause(lines: List<MenuLine>, w: Int, h: Int, spec: MenuSpec): MenuView? {
        // Maps simplified item text to the item key reported in the view.
        val def = spec.pauseKeys
        // Pause items sit in the left quarter of the screen.
        val picks = lines
            .filter { it.left < w * 0.25f && it.top > h * 0.15f && it.top < h * 0.7f }
            .mapNotNull { l -> def[TextLogic.simplify(stripIcon(l.text))]?.let { it to l } }
            .distinctBy { it.first }
            .sortedBy { it.second.top }
        // Fewer than three recognised items is not a pause menu.
        if (picks.size < 3) return null
        // Anchor x is 0.03 right of the widest item, at least 0.30, and capped at 0.6 below: a
        // right edge of 400 px on a 1920 px screen gives 0.238, so 0.30.
        val rightF = maxOf(picks.maxOf { it.second.right }.toFloat() / w + 0.03f, 0.30f)
        val topF = picks.first().second.top.toFloat() / h
        return MenuView(
            "pause",
            picks.map { it.first },
            selected(picks.map { it.second.bright }),
            null,
            null,
            picks.map { it.second.top },
            rightF.coerceAtMost(0.6f) to topF,
            rowStep(picks.map { it.second.top }, h),
            picks.map { pauseRect(it.second, w, h) },
            footer = footer(lines, w, h),
            textBoxes = picks.map {
                // Text boxes stay in pixels, unlike the fractional rects.
                intArrayOf(it.second.left, it.second.top, it.second.right, it.second.bottom)
            },
            side = sidePanel(lines, w, h, spec)
        )
    }

    // A sub-menu of the pause menu: keyed items in the left column, with a
    // capitalised heading above them or at least three items.
    private fun subMenu(lines: List<MenuLine>, w: Int, h: Int, spec: MenuSpec): MenuView? {
        // Specs without sub-menus skip this reader.
        if (spec.sub.isEmpty()) return null
        // The band starts at 12% of the height, slightly higher than the pause menu's 15%.
        val picks = lines
            .filter { it.left < w * 0.25f && it.top > h * 0.12f && it.top < h * 0.7f }
            .mapNotNull { l -> spec.subKeys[TextLogic.simplify(stripIcon(l.text))]?.let { it to l } }
            .distinctBy { it.first }.sortedBy { it.second.top }
        // Two keyed items are the minimum, and then only with a heading.
        if (picks.size < 2) return null
        // The heading is the topmost all-caps line in the left tenth that lies above both the
        // first item and 15% of the height.
        val heading = lines.filter { it.left < w * 0.1f && it.top < picks.first().second.top
            && it.top < h * 0.15f && isHeading(it.text) }.minByOrNull { it.top }
        // Without a heading, three items are needed.
        if (heading == null && picks.size < 3) return null
        val rightF = maxOf(picks.maxOf { it.second.right }.toFloat() / w + 0.03f, 0.30f)
        return MenuView(
            "pause", picks.map { it.first }, selected(picks.map { it.second.bright }),
            null,
            null,
            picks.map { it.second.top },
            rightF.coerceAtMost(0.6f) to picks.first().second.top.toFloat() / h,
            rowStep(picks.map { it.second.top }, h),
            picks.map { pauseRect(it.second, w, h) },
            footer = footer(lines, w, h),
            head = heading?.let { it.text.trim() to frac(it, w, h) }
        )
    }

    /**
     * Converts a line's pixel box to [left, top, right, bottom] fractions.
     */
    private fun frac(l: MenuLine, w: Int, h: Int): FloatArray =
        floatArrayOf(l.left.toFloat() / w, l.top.toFloat() / h, l.right.toFloat() / w, l.bottom.toFloat() / h)

    // Photo mode: a keyed head at the top left, setting groups below it, an
    // optional subtitle paragraph and keyed buttons in the bottom right.
    private fun photo(lines: List<MenuLine>, w: Int, h: Int, spec: MenuSpec): MenuView? {
        // Specs without photo heads skip this reader.
        if (spec.photoHeads.isEmpty()) return null
        // The head is the first line, in input order, in the top-left corner whose simplified text
        // is a photo head key.
        val head = lines.filter { it.left < w * 0.08f && it.top < h * 0.2f }.firstOrNull {
            spec.photoHeadKeys.containsKey(TextLogic.simplify(it.text))
        } ?: return null
        // The head's line height, at least 1, is the unit for the vertical gaps below.
        val step = maxOf(1, head.bottom - head.top)
        // Candidate lines lie below the head, above 75% of the height, and start in the left 15%
        // while ending before 40% of the width.
        val below = lines.filter {
            it.top > head.bottom && it.top < h * 0.75f &&
            it.left < w * 0.15f && it.right < w * 0.4f
        }.sortedBy { it.top }
        // The first sentence-like line is the subtitle; group names sit above it.
        val photoSubtitle = below.firstOrNull {
            val text = it.text.trim()
            text.endsWith(".") || Regex("\\s+").split(text).size >= 4
        }
        // Group names are short, non-sentence lines above the subtitle in the left 8%. Their
        // trailing values are stripped, names left with fewer than two letters are dropped, and
        // duplicates are removed case-insensitively, keeping the topmost.
        val groups = below.filter { line ->
            (photoSubtitle == null || line.top < photoSubtitle.top) &&
            line.left < w * 0.08f && line.text.count(Char::isLetter) >= 2 &&
            !line.text.trim().endsWith(".") &&
            Regex("\\s+").split(line.text.trim()).size <= 4
        }.map { PHOTO_VALUE.replace(it.text.trim(), "").trim() to it
        }.filter { it.first.count(Char::isLetter) >= 2 }
            .distinctBy { it.first.lowercase() }
        // Button cards lie in the right 30% of the lower half.
        val labelCards = lines.filter { it.left > w * 0.7f && it.top > h * 0.5f }
        // Buttons match on their first one to three words, or on a key the
        // text extends by at most two characters.
        val cardLabels = labelCards.mapNotNull { card ->
            val words = card.words.filter { word -> word.text.any { it.isLetter() } }
            val source = words.map { it.text }.ifEmpty { card.text.trim().split(Regex("\\s+")) }
            (minOf(3, source.size) downTo 1).firstNotNullOfOrNull { n ->
                val key = TextLogic.simplify(source.take(n).joinToString(" "))
                spec.photoButtonKeys[key] ?: spec.photoButtonKeys.entries.firstOrNull { (label, _) ->
                    label.length >= 4 && key.startsWith(label) && key.length - label.length <= 2
                }?.value
            }?.let { it to card }
        }.distinctBy { it.first }.sortedBy { it.second.top }
        // Accepts two or more groups, or a single group backed by a button card or a subtitle.
        if (groups.size < 2 && (groups.isEmpty() || (cardLabels.isEmpty() && photoSubtitle == null))) return null
        // The description joins the subtitle and every left-column line whose top is less than
        // three head steps below the subtitle's bottom. The distance is measured from the subtitle
        // each time, not chained from line to line.
        val description = photoSubtitle?.let { title ->
            below.filter {
                it.top >= title.top && it.top - title.bottom < step * 3 && it.left < w * 0.15f
            }.joinToString(" ") { it.text.trim() }
        }
        // The band always contains the subtitle itself, so maxOf below never meets an empty list.
        val params = photoSubtitle?.let { title ->
            val band = below.filter {
                it.top >= title.top && it.top - title.bottom < step * 3
            }
            // For a band bottom of 0.5, the box spans 0.512 to 0.70 vertically and runs to 0.45
            // across; near the bottom it is clamped to DESC_BOTTOM.
            val bottom = band.maxOf { it.bottom }.toFloat() / h
            floatArrayOf((title.left.toFloat() / w - 0.006f).coerceAtLeast(0f),
                0.012f + bottom, 0.45f, minOf(bottom + 0.20f, DESC_BOTTOM))
        }
        // Subtitle height as a fraction, 0 when there is no subtitle.
        val subTitleHeight = photoSubtitle?.let { (it.bottom - it.top).toFloat() / h } ?: 0f
        return MenuView("photo", groups.map { it.first }, selected(groups.map { it.second.bright }),
            null, description,
            groups.map { it.second.top },
            groups.firstOrNull()?.let { PHOTO_COL to it.second.top.toFloat() / h },
            rowStep(groups.map { it.second.top }, h),
            groups.map { pauseRect(it.second, w, h) },
            params, subTitleHeight,
            side = cardLabels.map { label ->
                val words = label.second.words.filter { word -> word.text.any { it.isLetter() } }
                val used = words.take(label.first.split(' ').size)
                val zone = if (used.isNotEmpty()) {
                    floatArrayOf(used.minOf { it.left }.toFloat() / w, used.minOf { it.top }.toFloat() / h,
                        used.maxOf { it.right }.toFloat() / w, used.maxOf { it.bottom }.toFloat() / h)
                } else frac(label.second, w, h)
                label.first to zone
            },
            head = head.text.trim() to frac(head, w, h))
    }

    internal fun pauseRect(l: MenuLine, w: Int, h: Int): FloatArray {
        // Start just right of the row and cap the box at the menu column;
        // rows too wide for that keep their own box.
        val right = l.right.toFloat() / w
        // Box starts 1% of the width right of the text.
        val x = right + 0.01f
        val y = l.top.toFloat() / h
        // Bottom is kept at least one pixel below the top, so the box never has zero height.
        val bottom = maxOf(l.bottom, l.top + 1).toFloat() / h
        // A right edge of 0.15 gives a box from 0.16 to 0.21. A right edge of 0.22 gives x 0.23,
        // and 0.26 overshoots 0.25, so the text's own box is used instead.
        return if (x + 0.03f <= 0.25f)
            floatArrayOf(x, y, minOf(x + 0.05f, 0.25f), bottom)
        else floatArrayOf(l.left.toFloat() / w, y, right, bottom)
    }

    // ------------------------------------------------------------------
    // Settings: tabs
    // ------------------------------------------------------------------

    internal fun splitTabs(l: MenuLine, spec: MenuSpec): List<Tab> {
        // Null when the line has no non-blank word boxes, which switches to splitting the plain
        // text.
        val words = l.words.filter { it.text.isNotBlank() }.takeIf { it.isNotEmpty() }
        val texts = words?.map { it.text.trim() }
            ?: l.text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        var i = 0
        val out = ArrayList<Tab>()
        while (i < texts.size) {
            var matched: String? = null
            var len = 0
            // Greedy longest match: a key formed by three consecutive words wins over its shorter
            // prefixes.
            for (n in 3 downTo 1) {
                if (i + n > texts.size) continue
                val k = spec.tabKeys[TextLogic.simplify(texts.subList(i, i + n).joinToString(" "))] ?: continue
                matched = k
                len = n
                break
            }
            // A word that starts no key is skipped.
            if (matched == null) { i++; continue }
            val name = matched
            val part = words?.subList(i, i + len)
            if (part != null) {
                // Brightness and peak are averaged over the matched words; the peak becomes -1 if
                // any word lacks one.
                out.add(Tab(name, part.sumOf { it.bright } / part.size,
                    part.minOf { it.left }, part.minOf { it.top }, part.maxOf { it.right }, part.maxOf { it.bottom },
                    if (part.any { it.peak < 0 }) -1 else part.sumOf { it.peak } / part.size))
            } else {
                // Without word boxes, the tab takes the whole line's box and brightness.
                out.add(Tab(name, l.bright, l.left, l.top, l.right, l.bottom))
            }
            i += len
        }
        // Without word boxes several tabs share the line's brightness, which
        // cannot tell them apart.
        return if (out.size > 1 && words == null) out.map { it.copy(bright = -1) } else out
    }

    /**
     * Pixel box of one tab; bright and peak of -1 mean unknown.
     */
    data class Tab(val name: String, val bright: Int, val left: Int, val top: Int, val right: Int, val bottom: Int, val peak: Int = -1)

    private fun settings(lines: List<MenuLine>, w: Int, h: Int, spec: MenuSpec, required: Boolean = true, bar: ((Int, Int) -> IntArray?)? = null): MenuView? {
        val tabs = ArrayList<Tab>()
        /**
         * Candidate lines lie in the top 12% of the height, scanned left to right.
         */
        val topLines = lines.filter { it.top < h * 0.12f }.sortedBy { it.left }
        for (l in topLines) {
            // Tab names stay unique; the first, leftmost occurrence is kept.
            for (t in splitTabs(l, spec)) if (tabs.none { it.name == t.name }) tabs.add(t)
        }
        /**
         * A strict read needs three tabs; the lenient call from read skips this.
         */
        if (required && tabs.size < 3) return null
        // The active tab shows as a white run in the strip around the tab row;
        // a tab the OCR missed is added where the run is.
        var discoveredTab: String? = null
        /**
         * Probes a strip padded by 30% of the tab row's height above and below: a row from 40 to
         * 70 gives gap 30, pad 9, and bar(31, 80).
         */
        if (bar != null && tabs.isNotEmpty()) {
            val atTop = tabs.minOf { it.top }
            val atBottom = tabs.maxOf { it.bottom }
            val gap = maxOf(3, atBottom - atTop)
            val pad = gap * 0.30f
            val flat = bar(atTop - pad.roundToInt(), pad.roundToInt() + atBottom + 1)
            // Run indices are compared with tab x positions, so the profile is expected to hold
            // one sample per pixel column; runs must be at least one row height wide and may
            // bridge gaps that wide.
            val run = flat?.let { pickRun(whiteRuns(it, gap, gap), tabs) }
            if (run != null) {
                discoveredTab = tabByRun(tabs, run, spec)
                val name = discoveredTab
                if (name != null && tabs.none { it.name == name }) {
                    // A tab found only through the run gets its span, the tab row's height and
                    // full brightness, then is re-sorted into left-to-right order.
                    tabs.add(Tab(name, 250, run.first, atTop, run.second, atBottom))
                    tabs.sortBy { it.left }
                }
            }
        }
        // Description: the capitalised heading on the right, its body and an
        // optional trailing list.
        val heads = lines.filter { it.left > w * 0.5f && it.top > h * .05f && it.top < h * .5f }
            .sortedBy { it.top }
        val head = heads.firstOrNull { isHeading(it.text) }
        /**
         * A lenient read needs at least a heading.
         */
        if (!required && head == null) return null
        var desc: String? = null; var descBox: FloatArray? = null; var descScale = 0f
        var groupParams: FloatArray? = null
        var listRow: List<String> = emptyList(); var listBox: FloatArray? = null; var listScale = 0f
        if (head != null) {
            val step = maxOf(1, head.bottom - head.top)
            val group = descBody(head, lines, w, h)
            // A lenient read also needs a description body.
            if (!required && group.isEmpty()) return null
            val tail = listTail(group, w)
            // The prose is the body without its trailing list.
            val prose = group.dropLast(tail.size)
            if (tail.isNotEmpty()) {
                listRow = tail.map { it.text.trim() }
                // List row height is the median gap between consecutive list tops; a tail of three
                // or more lines always has at least two gaps.
                val gaps = tail.zipWithNext { a, b -> b.top - a.top }.sorted()
                val rowHeight = gaps.getOrNull(gaps.size / 2) ?: (tail[0].bottom - tail[0].top)
                val scale = rowHeight.toFloat() / h
                listScale = scale
                // The list box runs from just right of the widest list line to 0.99, padded
                // vertically by a quarter row.
                listBox = floatArrayOf(tail.maxOf { it.right }.toFloat() / w + 0.015f,
                    tail.first().top.toFloat() / h - scale * .25f, .99f, tail.last().bottom.toFloat() / h + scale * .25f)
            }
            // Collapses whitespace; null when nothing remains.
            desc = prose.joinToString(" ") { it.text.trim() }.replace(Regex("\\s+"), " ")
                .trim().ifEmpty { null }
            descBox = descPlace(head, prose, lines, w, h)
            val rows = prose.map { it.bottom - it.top }.sorted()
            // Median prose line height, or the heading's height when the prose is empty.
            descScale = (rows.getOrNull(prose.size / 2) ?: step).toFloat() / h
            groupParams = titlePlace(head, lines, descBox, w, h)
        }
        /**
         * Tab labels are anchored at the heading's x, or 0.55 without a heading.
         */
        val tabX = if (head != null) head.left.toFloat() / w else 0.55f
        // A tab row at the very top marks the active tab by its dimmest peak.
        val topRow = tabs.isNotEmpty() && tabs.minOf { it.top } < h * TOP_BAR
        /**
         * Priority: the tab the bar probe found, then the clearly dimmest peak of a top-row tab
         * bar, then the clearly brightest tab; -1 when none applies.
         */
        val chosen = discoveredTab?.let { name -> tabs.indexOfFirst { it.name == name } }?.takeIf { it >= 0 }
            ?: (if (topRow) dimmest(tabs.map { it.peak }) else -1).takeIf { it >= 0 }
            ?: selected(tabs.map { it.bright })
        val tabName = tabs.getOrNull(chosen)?.name
        /**
         * Only the tab named "Brief" gets this heading-less body.
         */
        if (head == null && tabName == "Brief") {
            // The brief has no heading; its body is the text on the right.
            val body = lines.filter { it.left > w * .4f && it.top > h * .07f && it.top < h * .85f
                && it.text.count(Char::isLetter) >= 3 }.sortedBy { it.top }
            if (body.isNotEmpty()) {
                desc = body.joinToString(" ") { it.text.trim() }.replace(Regex("\\s+"), " ").trim()
                descBox = descPlace(body.first(), body.drop(1), lines, w, h)
                // Scale is the median line height.
                descScale = body.map { it.bottom - it.top }.sorted()[body.size / 2].toFloat() / h
            }
        }
        /**
         * Control rows are read only on the "Control Scheme" tab.
         */
        val controlRows = if (tabName == "Control Scheme") controls(lines, head, w, h) else emptyList()
        /**
         * The heading is reported title-cased; tabs with unknown brightness get an empty rect.
         */
        return MenuView("settings", tabs.map { it.name }, chosen, head?.text?.trim()?.let { titleCase(it) }, desc,
            tabs.map { it.left }, tabX to 0.34f, 0f,
            tabs.map { if (it.bright < 0) floatArrayOf() else floatArrayOf(it.left.toFloat() / w, it.top.toFloat() / h,
                it.right.toFloat() / w, maxOf(it.bottom, it.top + 1).toFloat() / h) },
            descBox, descScale, groupParams,
            head?.let { (it.bottom - it.top).toFloat() / h } ?: 0f,
            listRow, listBox, listScale,
            footer(lines, w, h), controls = controlRows)
    }

    // Lines under the heading in its column, split into blocks at large
    // gaps; the block right under the heading, else the last one.
    internal fun descBody(head: MenuLine, lines: List<MenuLine>, w: Int, h: Int): List<MenuLine> {
        // The heading's line height is the unit for block gaps.
        val step = maxOf(1, head.bottom - head.top)
        // Body lines sit below the heading's top, within 6% of the width of its left edge, are not
        // all-caps and have at least three letters.
        val body = lines.filter { it.top > head.top && it.top < h * BODY_BOTTOM && !isHeading(it.text)
            && abs(it.left - head.left) < w * .06f && it.text.count(Char::isLetter) >= 3 }
            .sortedBy { it.top }
        if (body.isEmpty()) return body
        val groups = ArrayList<MutableList<MenuLine>>()
        for (l in body) {
            val last = groups.lastOrNull()
            // A vertical gap over four line steps starts a new block.
            if (last != null && l.top - last.last().bottom <= step * 4) last.add(l) else groups.add(mutableListOf(l))
        }
        // With a step of 30 px, the first block is used if it starts within 120 px of the
        // heading's bottom; otherwise the last block is used.
        return if (groups[0][0].top - head.bottom <= step * 4) groups[0] else groups.last()
    }

    // Free space above the heading for a translated title, or null if too small.
    internal fun titlePlace(head: MenuLine, lines: List<MenuLine>, plate: FloatArray?, w: Int, h: Int): FloatArray? {
        val step = maxOf(1, head.bottom - head.top)
        // Bottom of the lowest line above the heading that reaches right of its left edge; lines
        // starting in the last 0.5% of the width are ignored, and 0 is used when none is found.
        val previousBottom = lines.filter { it !== head && it.bottom <= head.top && it.right > head.left && it.left < w * .995f }.maxOfOrNull { it.bottom } ?: 0
        // The top is the lowest of: a third of a step below the previous line, 11% of the height,
        // and three steps above the heading.
        val upper = maxOf(previousBottom + step / 3, (h * .11f).toInt(), head.top - step * 3)
        val lower = head.top - max(2, step / 6)
        // With h 1080, a heading top of 300, a step of 30 and nothing above it: upper is 210,
        // lower is 295, and 85 ≥ 39, so the band is 0.194 to 0.273.
        if (lower - upper < step * 1.3f) return null
        // Right edge follows the description plate's right edge, else 0.97.
        return floatArrayOf((head.left.toFloat() / w - .006f).coerceAtLeast(0f), upper.toFloat() / h,
            plate?.get(2) ?: .97f, lower.toFloat() / h)
    }

    internal fun descPlace(head: MenuLine, body: List<MenuLine>, lines: List<MenuLine>, w: Int, h: Int): FloatArray {
        val group = listOf(head) + body
        val left = (head.left.toFloat() / w - .006f).coerceAtLeast(0f)
        // Right edge is at least 0.97 and at most 0.995.
        val right = maxOf(group.maxOf { it.right }.toFloat() / w + .01f, .97f).coerceAtMost(.995f)
        val bodyBottom = group.maxOf { it.bottom }
        // Top of the first foreign line below the body that reaches right of the heading's left
        // edge.
        val nextTop = lines.filter { it.top > bodyBottom && it.right > head.left && it !in group }.minOfOrNull { it.top }
        // Stops just above that line, and never below DESC_BOTTOM.
        val bottom = minOf(nextTop?.let { it.toFloat() / h - .008f } ?: DESC_BOTTOM, DESC_BOTTOM)
        // Prefer the free band below the text; if it is too thin, cover the text itself.
        val below = bodyBottom.toFloat() / h + .012f
        // The band below the text is used only if it is at least 0.06 tall.
        if (bottom - below >= .06f)
            return floatArrayOf(left, below, right, bottom)
        val top = (head.top.toFloat() / h - .008f).coerceAtLeast(0f)
        // Otherwise the box covers the heading and body, and still reaches at least just below the
        // body.
        return floatArrayOf(left, top, right, maxOf(bottom, bodyBottom.toFloat() / h + .008f))
    }

    // Footer buttons: keyed all-caps words along the bottom strip or the
    // lower right column, with their boxes as screen fractions.
    internal fun footer(lines: List<MenuLine>, w: Int, h: Int): List<Pair<String, FloatArray>> {
        val hit = ArrayList<Pair<String, FloatArray>>()
        // Scans the right half of the bottom 10%, or the right 22% below 72% of the height, left
        // to right.
        val scan = lines.filter {
            (it.top > h * 0.9f && it.left > w * 0.5f) ||
            (it.top > h * 0.720f && it.left > w * 0.78f)
        }.sortedBy { it.left }
        for (l in scan) {
            // Only all-caps words with letters count; lines without word boxes contribute nothing.
            val words = l.words.filter {
                it.text.any { c -> c.isLetter() } && it.text.none { c -> c.isLowerCase() }
            }
            var i = 0
            while (i < words.size) {
                var matched: String? = null
                var len = 0
                // Two-word keys are tried before one-word keys, which covers every label in
                // FOOTER.
                for (n in 2 downTo 1) {
                    if (i + n > words.size) continue
                    val k = FOOTER_KEYS[TextLogic.simplify(
                        words.subList(i, i + n).joinToString(" ") { it.text }
                    )] ?: continue
                    matched = k; len = n; break
                }
                if (matched == null) { i++; continue }
                val p = words.subList(i, i + len)
                // The box is the union of the matched words.
                hit.add(matched to floatArrayOf(p.minOf { it.left }.toFloat() / w, p.minOf { it.top }.toFloat() / h,
                    p.maxOf { it.right }.toFloat() / w, p.maxOf { it.bottom }.toFloat() / h))
                i += len
            }
        }
        // Each label keeps its first, leftmost hit.
        return hit.distinctBy { it.first }
    }

    // ------------------------------------------------------------------
    // Gates
    // ------------------------------------------------------------------

    // One bright sample over an even, dark rest.
    fun pauseGate(v: IntArray): Boolean {
        // Fewer than eight samples never pass.
        if (v.size < 8) return false
        val peak = v.indices.maxByOrNull { v[it] } ?: return false
        if (v[peak] < 150) return false
        // The rest excludes the peak and its immediate neighbours.
        val rest = v.indices.filter { abs(it - peak) > 1 }.map { v[it] }
        if (rest.size < 6) return false
        // The rest must be dark (≤110) and even (spread ≤25), with the peak at least 90 above it:
        // a peak of 200 over a rest of 55 to 70 passes.
        return rest.max() <= 110 && rest.max() - rest.min() <= 25 && v[peak] - rest.max() >= 90
    }

    // An even, dark left column and one bright sample in the right column.
    fun missionGate(right: IntArray, left: IntArray): Boolean {
        // The left column must have at least eight samples and be dark (≤110) and even (spread
        // ≤25).
        if (right.size < 6 || left.size < 8 || left.max() > 110 || left.max() - left.min() > 25) return false
        val peak = right.indices.maxByOrNull { right[it] } ?: return false
        if (right[peak] < 150) return false
        val rest = right.indices.filter { abs(it - peak) > 1 }.map { right[it] }
        if (rest.size < 4) return false
        // The right column's rest may reach 120 and needs no evenness; the peak must lead it by
        // 70.
        return rest.max() <= 120 && right[peak] - rest.max() >= 70
    }

    // ------------------------------------------------------------------
    // Side panel
    // ------------------------------------------------------------------

    fun sideRects(side: List<Pair<String, FloatArray>>): List<FloatArray> = side.map { (name, r) ->
        val left = maxOf(0.765f, r[0] - 0.07f)
        val right = r[0] - 0.015f
        if (chapter(name) == null && r.size >= 4 && !(right - left < 0.02f)) floatArrayOf(left, r[1], right, r[3])
        else floatArrayOf()
    }

    /**
     * Returns the chapter number's digits, or null.
     */
    fun chapter(t: String): String? = CHAPTER.find(t.trim())?.groupValues?.get(1)

    /**
     * Entries lie in the right 40% of the width, between 4% and 50% of the height; they are
     * chapter lines or words spec.word knows for Lang.CS, at most eight, top to bottom.
     */
    internal fun sidePanel(lines: List<MenuLine>, w: Int, h: Int, spec: MenuSpec): List<Pair<String, FloatArray>> =
        lines.filter { it.left > w * 0.6f && it.top > h * 0.04f && it.bottom < h * 0.5f }
            .filter { chapter(it.text) != null || spec.word(Lang.CS, it.text.trim()) != null }
            .sortedBy { it.top }
            .take(8)
            .map {
                it.text.trim() to floatArrayOf(it.left.toFloat() / w, it.top.toFloat() / h,
                    it.right.toFloat() / w, it.bottom.toFloat() / h)
            }

    // ------------------------------------------------------------------
    // Labels
    // ------------------------------------------------------------------

    fun sideLabels(side: List<Pair<String, FloatArray>>, texts: List<String>, bg: Int = 0, selected: Int = -1): List<MenuLabel> {
        if (side.isEmpty()) return emptyList()
        // Median entry height sets every label's height and font.
        val lh = side.map { it.second[3] - it.second[1] }.sorted()[side.size / 2]
        return side.indices.mapNotNull { i ->
            val r = side[i].second
            texts.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { t ->
                val c = (r[1] + r[3]) / 2f
                // Labels are 1.2 median heights tall, centred on their entry, spanning from x 0.35
                // to just left of it; a height of 0.03 gives font size 37.
                val half = 0.6f * lh
                MenuLabel(t, floatArrayOf(0.35f, c - half, r[0] - 0.012f, c + half),
                    (1080 * lh * 1.15f).roundToInt(), true, i == selected, if (i == selected) 100 else bg)
            }
        }
    }

    fun pauseLabels(v: MenuView, texts: List<String>): List<MenuLabel> {
        // Skips missing or empty rects and rects starting at or right of 0.232.
        val idx = v.items.indices.filter { i ->
            val r = v.rects.getOrNull(i)
            r != null && r.size >= 4 && r[3] > r[1] && r[0] < 0.232f
        }
        if (idx.isEmpty()) return emptyList()
        // Uses the view's itemLine when positive, else the median rect height.
        val lh = v.itemLine.takeIf { it > 0f } ?: itemHeight(idx.map { v.rects[it] })
        // For a line height of 0.04, size is 1080 × 0.04 × 1.15 = 49.68, rounded to 50.
        val size = (1080 * lh * PAUSE_FONT).roundToInt()
        // All labels share one x: right of the furthest-right rect start, plus a gap growing with
        // font size (1.4 × 50 / 1920 ≈ 0.036 for size 50).
        val x = idx.maxOf { v.rects[it][0] } + 0.006f + size * 1.4f / 1920f
        return idx.mapNotNull { i ->
            val r = v.rects[i]
            texts.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { t ->
                val c = (r[1] + r[3]) / 2f
                val half = 0.6f * lh
                MenuLabel(t, floatArrayOf(x, c - half, PAUSE_BAR_RIGHT, c + half), size)
            }
        }
    }

    fun photoLabels(v: MenuView, texts: List<String>): List<MenuLabel> {
        val idx = v.items.indices.filter { i ->
            val r = v.rects.getOrNull(i)
            r != null && r.size >= 4 && r[3] > r[1]
        }
        if (idx.isEmpty()) return emptyList()
        // Line height: itemLine when positive, else the median rect height.
        val lh = v.itemLine.takeIf { it > 0f } ?: itemHeight(idx.map { v.rects[it] })
        return idx.mapNotNull { i ->
            val r = v.rects[i]
            texts.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { t ->
                val c = (r[1] + r[3]) / 2f
                val isSelected = i == v.selected
                val half = 0.65f * lh
                // Labels span from PHOTO_COL to 0.62, 1.3 line heights tall; the selected item
                // gets background 100, others 40.
                MenuLabel(t, floatArrayOf(PHOTO_COL, c - half, 0.62f, c + half),
                    (1080 * lh * 1.05f).roundToInt(), selected = isSelected, bg = if (isSelected) 100 else 40)
            }
        }
    }

    // Keep the old box while the new one only jitters around it.
    internal fun steady(old: FloatArray?, new: FloatArray): FloatArray {
        // Missing or short boxes cannot be compared, so the new box is used.
        if (old == null || old.size < 4 || new.size < 4) return new
        // Vertical tolerance is 35% of the old height: 0.014 for a 0.04-tall box.
        val tol = (old[3] - old[1]) * STEADY_Y
        return if (abs(new[0] - old[0]) <= STEADY_X && abs(new[2] - old[2]) <= STEADY_X &&
            abs(new[1] - old[1]) <= tol && abs(new[3] - old[3]) <= tol) old else new
    }

    /**
     * Matched by name; names new in this frame pass through unchanged, and names only in old are
     * dropped.
     */
    internal fun steadyAll(old: List<Pair<String, FloatArray>>, new: List<Pair<String, FloatArray>>): List<Pair<String, FloatArray>> =
        new.map { (name, r) -> name to steady(old.firstOrNull { it.first == name }?.second, r) }

    // Median height of the valid rects.
    internal fun itemHeight(rects: List<FloatArray>): Float {
        // Upper median of the valid heights, 0 when none are valid.
        val heights = rects.filter { it.size >= 4 && it[3] > it[1] }.map { it[3] - it[1] }.sorted()
        return heights.getOrNull(heights.size / 2) ?: 0f
    }

    fun headLabel(head: Pair<String, FloatArray>?, text: String?, bg: Int): MenuLabel? {
        val r = head?.second ?: return null
        // Needs text and a box with positive height.
        if (text.isNullOrBlank() || r.size < 4 || r[3] <= r[1]) return null
        val lh = r[3] - r[1]
        val pad = 0.15f * lh
        // Label starts 0.015 right of the head and spans up to 0.45 wide, padded vertically by 15%
        // of its height.
        return MenuLabel(text, floatArrayOf(0.015f + r[2], r[1] - pad, minOf(1f, r[2] + 0.45f), r[3] + pad),
            (lh * 1080 * 0.95f).roundToInt(), bg = bg)
    }

    // A tab at the very top with room above it gets its label above;
    // otherwise the label goes below the tab.
    fun tabLabel(rect: FloatArray?, text: String?): MenuLabel? {
        // Needs text and a box with positive height.
        if (text.isNullOrBlank() || rect == null || rect.size < 4 || rect[3] <= rect[1]) return null
        val lh = rect[3] - rect[1]
        // Above only when the tab is in the top bar and has 1.3 line heights of space above it.
        if (rect[1] < TOP_BAR && rect[1] >= 1.3f * lh) {
            val bottom = rect[1] - 0.1f * lh
            // Top never goes above 0.002.
            val top = maxOf(0.002f, bottom - lh * 1.15f)
            return MenuLabel(text, floatArrayOf((rect[0] - 0.004f).coerceAtLeast(0f), top, minOf(1f, rect[0] + 0.4f), bottom),
                ((bottom - top) * 1080 * 0.85f).roundToInt(), bg = SETTINGS_BG)
        }
        // Below: 0.45 line heights under the tab, 1.25 line heights tall, drawn as selected with
        // background 100.
        val top = rect[3] + 0.45f * lh
        return MenuLabel(text, floatArrayOf((rect[0] - 0.004f).coerceAtLeast(0f), top, minOf(1f, rect[0] + 0.4f),
            1.25f * lh + top), (lh * 1080 * 0.95f).roundToInt(), selected = true, bg = 100)
    }

    fun footerLabels(
        footer: List<Pair<String, FloatArray>>, texts: List<String>, alignLeft: Boolean, fixedRight: Float = 0f
    ): List<MenuLabel> {
        // Pairs each non-blank text with the footer box at the same index and its icon (null for
        // labels without one), then drops boxes with fewer than four values.
        val items = footer.indices.mapNotNull { i ->
            texts.getOrNull(i)?.takeIf { it.isNotBlank() }?.let {
                Triple(it, footer[i].second, FOOTER_ICONS[footer[i].first])
            }
        }.filter { it.second.size >= 4 }
        if (items.isEmpty()) return emptyList()
        // Median button height, used for spacing and font.
        val lh = items.map { it.second[3] - it.second[1] }.sorted()[items.size / 2]
        val top = items.minOf { it.second[1] }
        val bottom = items.maxOf { it.second[3] }
        val rows = ArrayList<Float>()
        // Clusters button tops into rows: with a line height of 0.03, tops 0.75, 0.76 and 0.80
        // form two rows, since only 0.80 lies over 0.024 below its row's first top.
        for (y in items.map { it.second[1] }.sorted()) {
            if (rows.isEmpty() || y - rows.last() > 0.8f * lh) rows.add(y)
        }
        // Buttons stacked in a column each get a label to their left.
        if (rows.size >= 3) {
            return items.map { (t, r, icon) ->
                val right = r[0] - 0.012f
                val pad = lh * 0.15f
                // Each label ends 0.012 left of its button and is at most 0.4 wide, never starting
                // before 0.3.
                MenuLabel(t, floatArrayOf(maxOf(0.3f, right - 0.4f), r[1] - pad, right, r[3] + pad),
                    (1080 * lh * FOOTER_FONT).roundToInt(), true, bg = SETTINGS_BG, parts = listOf(t to icon))
            }
        }
        // One line above the buttons, right-aligned to the last one; a
        // previous right edge within tolerance is kept.
        if (!alignLeft) {
            val last = items.maxBy { it.second[2] }
            // Extra reach past the rightmost button covers its icon and a quarter character,
            // scaled by 1080/1920: with a line height of 0.03 and an icon, this is about 0.0216.
            val reach = (if (last.third != null) lh * 0.6f else 0f) + lh * FOOTER_FONT * 0.25f * 1080f / 1920f
            val edge = minOf(0.998f, last.second[2] + reach)
            // Keeps fixedRight while the new edge is within FOOTER_TOLERANCE of it, so the label's
            // edge holds still while the buttons move only slightly.
            val right = if (fixedRight > 0f && abs(edge - fixedRight) <= FOOTER_TOLERANCE) fixedRight else edge
            // The label band sits half a line above the highest button and is 1.4 lines tall.
            val labelBottom = top - 0.5f * lh
            val labelTop = labelBottom - 1.4f * lh
            val text = items.joinToString("   ") { it.first }
            return listOf(MenuLabel(text, floatArrayOf(maxOf(0.3f, right - 0.6f), labelTop, right, labelBottom),
                (lh * 1080 * FOOTER_FONT).roundToInt(), true, bg = SETTINGS_BG,
                parts = items.map { it.first to it.third }))
        }
        // One line from the left edge up to the buttons.
        val right = minOf(items.minOf { it.second[0] } - 0.02f, 0.75f)
        val text = items.joinToString("   ") { it.first }
        val pad = 0.15f * lh
        return listOf(MenuLabel(text, floatArrayOf(FOOTER_LEFT, top - pad, right, bottom + pad),
            (lh * 1080 * FOOTER_FONT).roundToInt(), bg = SETTINGS_BG, parts = items.map { it.first to it.third }))
    }

    // Index of a clearly dimmer tab peak, or -1.
    internal fun dimmest(peaks: List<Int>): Int {
        // Needs three or more peaks, all known.
        if (peaks.size < 3 || peaks.any { it < 0 }) return -1
        val sorted = peaks.sorted()
        // The dimmest peak counts only if the second dimmest is at least 215 and 35 above it:
        // peaks [240, 250, 200] give index 2.
        return if (sorted[1] >= 215 && sorted[1] - sorted[0] >= 35) peaks.indexOf(sorted[0]) else -1
    }

    // All-caps control rows on the control scheme page: left column labels
    // end before 0.62, right column labels start at 0.72 or later.
    internal fun controls(lines: List<MenuLine>, head: MenuLine?, w: Int, h: Int): List<Triple<String, FloatArray, Boolean>> {
        val out = ArrayList<Triple<String, FloatArray, Boolean>>()
        for (l in lines) {
            // The heading line is skipped by identity.
            if (l === head) continue
            // Rows lie between 18% and 82% of the height and start right of 30% of the width.
            if (l.top < 0.18f * h || l.bottom > 0.82f * h || l.left < 0.3f * w) continue
            // Lines without word boxes are treated as one word.
            val words = l.words.ifEmpty { listOf(MenuWord(l.text, l.left, l.top, l.right, l.bottom, l.bright)) }
            val kept = words.filter { !ICON_TOKEN.matches(it.text.trim()) }
            if (kept.isEmpty()) continue
            val text = kept.joinToString(" ") { it.text.trim() }.trim()
            val letters = text.filter { it.isLetter() }
            // At least two letters, none lowercase.
            if (letters.length < 2 || letters.any { it.isLowerCase() }) continue
            val r = floatArrayOf(kept.minOf { it.left }.toFloat() / w, kept.minOf { it.top }.toFloat() / h,
                kept.maxOf { it.right }.toFloat() / w, kept.maxOf { it.bottom }.toFloat() / h)
            // Rows ending before 0.62 form the left column; other rows must start at 0.72 or
            // later, so rows in between are dropped.
            val leftColumn = r[2] < 0.62f
            if (!leftColumn && r[0] < 0.72f) continue
            out.add(Triple(text, r, leftColumn))
        }
        // Either column needs three rows.
        if (out.count { it.third } < 3 && out.count { !it.third } < 3) return emptyList()
        // Sorted by top; controlLabels matches texts to this order by index.
        return out.sortedBy { it.second[1] }
    }

    fun controlLabels(controls: List<Triple<String, FloatArray, Boolean>>, texts: List<String>): List<MenuLabel> =
        controls.indices.mapNotNull { i ->
            val (_, r, leftColumn) = controls[i]
            texts.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { t ->
                val lh = r[3] - r[1]
                // Labels sit 0.2 line heights below their row and are 1.05 line heights tall.
                val top = r[3] + 0.2f * lh
                val bottom = 1.05f * lh + top
                val size = (lh * 1080 * 0.8f).roundToInt()
                // Left-column labels end at the row's right edge and start 0.3 left of it (not
                // before 0.28); right-column labels start at the row's left edge and are 0.3 wide,
                // capped at 0.995.
                if (leftColumn) MenuLabel(t, floatArrayOf(maxOf(0.28f, r[2] - 0.3f), top, r[2], bottom), size, true, bg = SETTINGS_BG)
                else MenuLabel(t, floatArrayOf(r[0], top, minOf(0.995f, 0.3f + r[0]), bottom), size, bg = SETTINGS_BG)
            }
        }

    // Position and size for text above a tab, or null without room.
    fun tabPlace(rect: FloatArray?): Pair<Pair<Float, Float>, Float>? {
        if (rect == null || rect.size < 4 || rect[3] <= rect[1]) return null
        val lh = rect[3] - rect[1]
        // Space above the tab, less a 0.004 margin.
        val room = rect[1] - 0.004f
        if (room <= 0.01f) return null
        // Returns ((x, y), size): a tab top of 0.05 and height of 0.02 give room 0.046, size
        // 0.046, and y 0.0115.
        val size = minOf(lh * 2.4f, room)
        val top = (room - size).coerceAtLeast(0f)
        return ((rect[0] - 0.006f).coerceAtLeast(0f) to top + 0.25f * size) to size
    }

    fun watchChanged(prev: IntArray?, cur: IntArray, limit: Int = 35): Boolean {
        // Without a comparable previous sample set, nothing counts as changed.
        if (prev == null || prev.size != cur.size) return false
        // Any single sample moving by more than the limit counts as a change.
        for (i in cur.indices) if (abs(cur[i] - prev[i]) > limit) return true
        return false
    }

    // Typical distance between rows, ignoring outliers, as a screen fraction.
    internal fun rowStep(tops: List<Int>, h: Int): Float {
        // Positive gaps between sorted tops.
        val gaps = tops.sorted().zipWithNext { a, b -> b - a }.filter { it > 0 }.sorted()
        if (gaps.isEmpty() || h <= 0) return 0f
        val mid = gaps[gaps.size / 2]
        // Keeps gaps within 0.6 to 1.6 times the median: tops 100, 150, 200, 400 give gaps 50, 50,
        // 200, and the step is 50/h.
        val near = gaps.filter { it >= 0.6f * mid && it <= mid * 1.6f }.ifEmpty { gaps }
        return near[near.size / 2].toFloat() / h
    }

    // Index of a clearly brightest item, or -1.
    internal fun selected(bright: List<Int>): Int {
        // Needs at least two values, all known.
        if (bright.size < 2 || bright.any { it < 0 }) return -1
        val sorted = bright.sorted()
        val top = sorted.last()
        val next = sorted[sorted.size - 2]
        // The brightest must reach 130 and lead the next by 40: [120, 180, 125] gives index 1.
        return if (top >= 130 && top - next >= 40) bright.indexOf(top) else -1
    }

    internal fun isHeading(t: String): Boolean {
        val letters = t.filter { it.isLetter() }
        // Non-letters are ignored, so "AUDIO & VIDEO" counts; 2 to 40 letters, all uppercase.
        return letters.length in 2..40 && letters.all { it.isUpperCase() }
    }

    /**
     * "AUDIO SETTINGS" becomes "Audio settings".
     */
    internal fun titleCase(t: String): String = t.lowercase().replaceFirstChar { it.uppercase() }

    internal fun stripIcon(t: String): String {
        val s = t.trim()
        // Drops everything before the first letter: "12 Resume" becomes "Resume"; text without
        // letters becomes empty.
        val i = s.indexOfFirst { it.isLetter() }
        return if (i < 0) "" else s.substring(i).trim()
    }

    fun text(kind: String, items: List<String>, selected: Int, title: String?, description: String?): String {
        // Pause items go one per line; other menus join items with " · ".
        val menu = items.mapIndexed { i, s -> if (i == selected) MARK + s else s }
            .joinToString(if (kind == "pause") "\n" else " · ")
        // Title and description are joined with ": "; the part is omitted when both are null.
        val head = listOfNotNull(title, description).joinToString(": ").takeIf { it.isNotEmpty() }
        return listOfNotNull(menu, head).joinToString("\n")
    }
}
