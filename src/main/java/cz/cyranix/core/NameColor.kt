package cz.cyranix.core

/**
 * Reads the speaker-name colour straight from the pixels of the OCR'd name.
 *
 * Pure functions below do the sampling; the [record]/[learned] accumulator
 * at the bottom is the stateful part that collects votes per name.
 */
object NameColor {

    private const val MIN_CHROMA = 45

    // ---- pure sampling --------------------------------------------------

    /**
     * The dominant name-tag colour among the first [n] YUV samples, or null
     * when there is none.
     *
     * 1. Candidates by *brightness*: everything not visibly darker than the
     *    near-brightest samples.
     * 2. Among clearly coloured candidates, the hue window with the largest
     *    chroma mass wins; the result is the per-channel median of its more
     *    saturated half.
     */
    fun fromSamples(ys: IntArray, us: IntArray, vs: IntArray, n: Int): Int? {
        if (n < 8) return null
        val px = IntArray(n) { Yuv.pixel(ys[it], us[it], vs[it]) }
        val mx = IntArray(n) { p -> maxOf(px[p] shr 16 and 0xFF, px[p] shr 8 and 0xFF, px[p] and 0xFF) }
        // Adaptive brightness floor relative to the brightest tenth, never
        // below an absolute 110.
        val sorted = mx.copyOf().also { it.sort() }
        // The floor is 55 % of the value at the 90th percentile, never below 110. For example, n =
        // 20 reads index 18; a value of 240 there gives a floor of 132, and a value of 180 gives
        // 110.
        val floor = maxOf(110, (sorted[n * 9 / 10] * 0.55f).toInt())

        val binMass = FloatArray(24)   // 15° hue bins
        val binOf = IntArray(n) { -1 }
        var total = 0f
        var hits = 0
        var darkHits = 0
        for (p in 0 until n) {
            if (mx[p] < floor) continue
            val c = px[p]
            val cap = mx[p]
            val chroma = cap - minOf(c shr 16 and 0xFF, c shr 8 and 0xFF, c and 0xFF)
            // Only pixels that are both saturated and coloured relative to
            // their brightness vote; bright pixels that are nearly grey are
            // counted for the guard below.
            if (chroma < MIN_CHROMA || chroma < cap * 0.20f) {
                if (chroma < 30) darkHits++
                continue
            }
            val bin = ((hue(c) / 15f).toInt()).coerceIn(0, 23)
            // The mass is saturation on a 0..1 scale, so dim and bright pixels of equal saturation
            // weigh the same. For example, chroma 90 at a max channel of 180 gives 0.5.
            val mass = chroma.toFloat() / cap.toFloat()
            binOf[p] = bin
            binMass[bin] += mass
            total += mass
            hits++
        }
        // Needs at least 4 coloured votes, or one per 60 samples if that is more. For example, n =
        // 600 needs 10.
        if (hits < maxOf(4, n / 60)) return null
        // Mostly grey bright pixels: not a coloured tag.
        if (darkHits > hits * 3) return null

        // Majority by hue mass over a bin and its two neighbours.
        var best = 0
        var bestMass = -1f
        for (b in 0 until 24) {
            // The window wraps around the circle, so bin 0 pools bins 23, 0 and 1. Because the
            // comparison is strict, the lowest bin wins a tie.
            val mass = binMass[(b + 23) % 24] + binMass[b] + binMass[(b + 1) % 24]
            if (mass > bestMass) { bestMass = mass; best = b }
        }
        // The winning window must hold a clear share of all chroma mass.
        if (bestMass < total * 0.4f) return null

        val nearHue = ArrayList<Int>(hits)
        for (p in 0 until n) {
            val b = binOf[p]; if (b < 0) continue
            // This is the circular bin distance in 0..23, where 23 means one bin below [best].
            val d = ((b - best) % 24 + 24) % 24
            if (d <= 1 || d == 23) nearHue.add(px[p])
        }
        // The body keeps the more saturated half, rounded up, but never fewer than 3 pixels. For
        // example, 7 near-hue pixels keep 4.
        if (nearHue.size < 3) return null
        // Median channels of the more saturated half: anti-aliased edge
        // pixels blend toward the background and would dim a plain median.
        val body = nearHue
            .sortedByDescending { c -> maxOf(c shr 16 and 0xFF, c shr 8 and 0xFF, c and 0xFF) -
                minOf(c shr 16 and 0xFF, c shr 8 and 0xFF, c and 0xFF) }
            .take(maxOf(3, (nearHue.size + 1) / 2))
        fun med(shift: Int): Int {
            val v = body.map { (it shr shift) and 0xFF }.sorted()
            // With an even count this takes the upper middle value, so 4 values give index 2.
            return v[v.size / 2]
        }
        val r = med(16); val g = med(8); val b = med(0)
        // Each channel's median is taken on its own, so the combined colour can be greyer than any
        // sample. That is why it is checked against MIN_CHROMA again.
        val chroma = maxOf(r, g, b) - minOf(r, g, b)
        return if (chroma < MIN_CHROMA) null else (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    // ---- geometry -------------------------------------------------------

    /**
     * Shrinks the box by a tenth of its height at the sides and by 18 % of
     * its height at top and bottom, so the sample stays off the thin glyph
     * edges; null when fewer than 3 pixels would remain either way.
     */
    fun inset(l: Int, t: Int, r: Int, b: Int): IntArray? {
        val h = b - t
        val dx = maxOf(1, h / 10)
        // For example, a box of height 40 gives dx = 4 and dy = 7. At least 1 pixel is trimmed
        // even for tiny boxes.
        val dy = maxOf(1, h * 18 / 100)
        return if (r - l - 2 * dx < 3 || h - 2 * dy < 3) null
        else intArrayOf(l + dx, t + dy, r - dx, b - dy)
    }

    /**
     * The box of [name] within an OCR [line], in the same frame as the line
     * box, or null when the leading words are not the name.
     *
     * Only the name's own words are covered.
     */
    fun nameBox(line: OcrLine, name: String): IntArray? {
        val want = name.trim()
        val count = want.split(Regex("\\s+")).size
        if (line.words.size < count) return null
        val taken = line.words.take(count)
        // The check is a prefix match after simplifying, so the joined words may carry extra text
        // past the name.
        if (!TextLogic.simplify(taken.joinToString(" ") { it.text })
                .startsWith(TextLogic.simplify(name))) return null
        val last = taken.last()
        var right = taken.maxOf { it.right }
        val raw = last.text.trimEnd()
        // A trailing ":" merged into the last word is cut off by one
        // character's width.
        if (raw.length > 1 && raw.endsWith(":")) {
            // The cut is one average character width of the last word, taken from the rightmost
            // edge. For example, "Anna:" 50 wide loses 10. The length > 1 check keeps a lone ":"
            // word from being cut.
            right -= (last.right - last.left) / raw.length
        }
        val l = taken.minOf { it.left }
        val t = taken.minOf { it.top }
        val bottom = taken.maxOf { it.bottom }
        return inset(l, t, right, bottom)
    }

    // ---- learning -------------------------------------------------------

    fun isColored(rgb: Int): Boolean {
        val r = rgb shr 16 and 0xFF; val g = rgb shr 8 and 0xFF; val b = rgb and 0xFF
        return maxOf(r, g, b) - minOf(r, g, b) >= 50
    }

    /**
     * The palette colour closest by hue to [rgb].
     */
    fun nearest(rgb: Int, palette: IntArray = cz.cyranix.core.SpeakerColors.PALETTE): Int {
        val h = hue(rgb)
        // Hue distance wraps around at 360°.
        fun dist(c: Int): Float { val d = kotlin.math.abs(hue(c) - h); return minOf(d, 360f - d) }
        return palette.minByOrNull(::dist) ?: palette[0]
    }

    fun hue(rgb: Int): Float {
        val r = rgb shr 16 and 0xFF; val g = rgb shr 8 and 0xFF; val b = rgb and 0xFF
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
        // Grey has no hue and returns 0, which is red's bin. [fromSamples] drops low-chroma pixels
        // before binning.
        if (mx == mn) return 0f
        val d = (mx - mn).toFloat()
        val h = when (mx) {
            r -> ((g - b) / d) % 6f
            g -> (b - r) / d + 2f
            else -> (r - g) / d + 4f
        } * 60f
        // The red branch can be negative when b > g, and adding 360 brings it back into 0..<360.
        return if (h < 0f) h + 360f else h
    }

    /**
     * Per-name colour votes, keyed by the nearest palette colour.
     */
    private class Votes {
        val count = HashMap<Int, Int>()
        val sums = HashMap<Int, LongArray>()   // r,g,b channel sums per palette colour
        var color: Int? = null
        // The colour currently outvoting the settled one and how many votes
        // in a row it has won.
        var rival: Int? = null
        var streak = 0
    }

    /**
     * Insertion order is kept and [getOrPut] does not reorder, so the first key is the name added
     * earliest, not the one used least recently.
     */
    private val seen = LinkedHashMap<String, Votes>()

    /** Preferred colours per name, compared against the learned ones in [report]. */
    @Volatile
    var profile: Map<String, Int> = emptyMap()

    /** Votes for the settled colour after which a name counts as settled. */
    const val SETTLED_VOTES = 6

    /** A rival switches at once when its votes reach this multiple of the settled colour's. */
    const val SWITCH_RATIO = 3

    /** Consecutive rival votes that switch the colour regardless of counts. */
    const val SWITCH_STREAK = 4

    /**
     * Records one sample for [name] together with its read time; a null
     * colour only counts the timing.
     */
    @Synchronized
    fun record(name: String, rgb: Int?, micros: Long) {
        // Timing counts every call, including reads that found no colour.
        samples++; sumMicros += micros; maxMicros = maxOf(maxMicros, micros)
        if (rgb == null) return
        val key = cz.cyranix.core.SpeakerColors.key(name)
        val v = seen.getOrPut(key) { Votes() }
        // Vote and sum by nearest palette colour, not exact RGB, so
        // neighbouring shades of one colour pool.
        val h = nearest(rgb)
        val num = (v.count[h] ?: 0) + 1
        v.count[h] = num
        val s = v.sums.getOrPut(h) { LongArray(3) }
        s[0] += rgb shr 16 and 0xFF; s[1] += rgb shr 8 and 0xFF; s[2] += rgb and 0xFF
        val c = v.color
        if (c == null) {
            val runnersUp = v.count.filterKeys { it != h }.values.maxOrNull() ?: 0
            // The first colour settles once it has at least 2 votes and at least twice the
            // runner-up. For example, 3 against 1 settles, but 2 against 2 does not.
            if (num >= 2 && num >= runnersUp * 2) v.color = h
        } else if (h == c) {
            v.rival = null; v.streak = 0
        } else {
            // A change needs a streak of one rival colour or a clear lead.
            v.streak = if (h == v.rival) v.streak + 1 else { v.rival = h; 1 }
            // For example, with the settled colour at 2 votes, a rival switches at 6 votes, or
            // after 4 votes in a row. Any vote for a different rival restarts the streak.
            if (v.streak >= SWITCH_STREAK || num >= SWITCH_RATIO * (v.count[c] ?: 0)) {
                v.color = h; v.rival = null; v.streak = 0
            }
        }
        // Bounded: the oldest name is dropped.
        if (seen.size > 200) seen.remove(seen.keys.first())
    }

    @Synchronized
    fun learned(name: String): Int? {
        val v = seen[cz.cyranix.core.SpeakerColors.key(name)] ?: return null
        val c = v.color ?: return null
        val s = v.sums[c]
        val n = v.count[c] ?: 0
        // Average of the samples voted into the settled colour; the palette
        // colour itself when there are none.
        return if (s == null || n == 0) c else {
            // Counts and sums are updated together, so n > 0 here. Integer division truncates, so
            // 500 over 3 gives 166.
            val r = (s[0] / n).toInt()
            val g = (s[1] / n).toInt()
            val b = (s[2] / n).toInt()
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }

    /**
     * Whether [name]'s colour has at least [SETTLED_VOTES] votes.
     */
    @Synchronized
    fun settled(name: String): Boolean {
        val v = seen[cz.cyranix.core.SpeakerColors.key(name)] ?: return false
        val c = v.color ?: return false
        return (v.count[c] ?: 0) >= SETTLED_VOTES
    }

    private var samples = 0
    private var sumMicros = 0L
    private var maxMicros = 0L

    /** The end-of-run summary: read timing and each name's votes. */
    @Synchronized
    fun report(): String {
        // This guards the division when nothing was recorded.
        val avg = if (samples > 0) sumMicros / samples else 0
        val sb = StringBuilder("\u010dten\u00ed barvy: ${samples}\u00d7, pr\u016fm\u011br ${avg} \u00b5s, nejd\u00e9le ${maxMicros} \u00b5s\n")
        for ((name, v) in seen) {
            val summary = v.count.entries.sortedByDescending { it.value }
                .joinToString(", ") { "${cz.cyranix.core.SpeakerColors.hex(it.key)} \u00d7${it.value}" }
            sb.append(name).append(' ').append(summary)
            val p = profile[name]
            val learned = v.color
            if (learned != null) {
                sb.append("  \u2192 ").append(cz.cyranix.core.SpeakerColors.hex(learned))
                    .append(" (ve h\u0159e ").append(learned(name)?.let(cz.cyranix.core.SpeakerColors::hex) ?: "?").append(")")
            }
            // A mismatch is reported only when both a profile colour and a learned colour exist.
            if (p != null && learned != null && learned != p)
                sb.append("  \u2190 NESHODA: profil ").append(cz.cyranix.core.SpeakerColors.hex(p))
                    .append(", ve h\u0159e ").append(cz.cyranix.core.SpeakerColors.hex(learned))
            sb.append('\n')
        }
        return sb.toString().trimEnd()
    }

    /**
     * [profile] is kept across a reset.
     */
    @Synchronized
    fun reset() { seen.clear(); samples = 0; sumMicros = 0; maxMicros = 0 }
}
