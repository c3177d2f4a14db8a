package cz.cyranix.core

import kotlin.math.max
import kotlin.math.min

/**
 * Detekce ikon tlačítek ovladače v okolí textového řádku.
 *
 * Ve výřezu šedotónového rastru (hodnoty 0–255) hledá světlé, přibližně kruhové terče
 * a symbol uvnitř klasifikuje porovnáním hustot tmavých buněk v mřížce 3×3 se vzory.
 * Vrací klíč symbolu ([CROSS]/[CIRCLE]/[SQUARE]/[TRIANGLE]), nebo null.
 */
object ButtonIcons {

    // Kanonické klíče symbolů.
    const val CROSS = "x"
    const val CIRCLE = "o"
    const val SQUARE = "s"
    const val TRIANGLE = "t"
    const val LEFT_STICK = "LS"
    const val RIGHT_STICK = "RS"

    /** Velikost mřížky buněk terče (N×N). */
    const val N = 16
    const val OFFSET = 0.014f

    /** Průměr tlačítka jako podíl šířky snímku. */
    const val DIAMETER = 0.0137f

    /** Vzory hustot tmavých buněk v mřížce 3×3 pro jednotlivé symboly. */
    private val PATTERNS: LinkedHashMap<String, IntArray> = linkedMapOf(
        CROSS to intArrayOf(1, 0, 1, 0, 1, 0, 1, 0, 1),
        CIRCLE to intArrayOf(0, 1, 0, 1, 0, 1, 0, 1, 0),
        SQUARE to intArrayOf(1, 1, 1, 1, 0, 1, 1, 1, 1),
        TRIANGLE to intArrayOf(0, 1, 0, 0, 0, 0, 1, 1, 1),
    )

    /** Známé klíče ikon. */
    val KNOWN: Set<String> = setOf(CROSS, CIRCLE, SQUARE, TRIANGLE, "L1", "R1", "L2", "R2", "L3", "R3", LEFT_STICK, RIGHT_STICK)

    private val SHOULDER = Regex("""^([LlRr])([12lIi|])$""")

    /** Zda je ikona páčka. */
    fun stick(icon: String): Boolean = icon == LEFT_STICK || icon == RIGHT_STICK

    /** Znormalizuje token na „L1"/„L2"/…, nebo null, když token není označení ramenního tlačítka. */
    fun shoulder(token: String): String? {
        val m = SHOULDER.matchEntire(token.trim()) ?: return null
        val side = m.groupValues[1].uppercase()
        // Any of l, I, i or | after the side reads as 1, so "rl" gives "R1".
        val num = if (m.groupValues[2] == "2") "2" else "1"
        return "$side$num"
    }

    /**
     * Hledá ikonu tlačítka ve výřezu [gray] (w×h, levý horní roh [x0],[y0] ve snímku
     * [fullW]×[fullH]) kolem bodu na [right] šířky a [center] výšky snímku. Vrací klíč
     * symbolu nejpravějšího rozpoznaného terče, jinak null.
     */
    fun find(
        gray: IntArray,
        w: Int,
        h: Int,
        x0: Int,
        y0: Int,
        fullW: Int,
        fullH: Int,
        right: Float,
        center: Float,
    ): String? {
        if (w <= 0 || h <= 0 || gray.size < w * h || fullW <= 0 || fullH <= 0) return null
        val diam = fullW * DIAMETER
        // 6 / 0.0137 ≈ 438, so frames narrower than 438 px are never searched.
        if (diam < 6f) return null
        val cx = fullW * right - x0                    // očekávaný střed tlačítka v ROI
        val cy = fullH * center - y0
        // The window runs from 1.5 diameters left to 3 diameters right of the expected centre. At
        // fullW 1920, diam ≈ 26.3, so that is cx-39 to cx+78.
        val cands = discs(gray, w, h, (cx - 1.5f * diam).toInt(), (cx + 3 * diam).toInt(),
            (cy - 1.2f * diam).toInt(), (cy + 1.2f * diam).toInt(), diam)
        // Nejpravější kandidát první; terč se středem příliš vlevo od očekávaného místa hledání ukončí.
        for (d in cands.sortedByDescending { it[0] }) {
            // Candidates are tried from right to left. The first one centred more than 0.6
            // diameters left of the expected point ends the search.
            if ((d[0] + d[2]) / 2f < cx - 0.6f * diam) return null
            classify(cells(gray, w, d))?.let { return it }
        }
        return null
    }

    /**
     * Běhy indexů `[start, end)`, kde je `cnt[i] >= need`, spojené přes mezery
     * délky nejvýše `gap`.
     */
    internal fun runs(cnt: IntArray, need: Int, gap: Int): List<IntArray> {
        val out = mutableListOf<IntArray>()
        val n = cnt.size
        var i = 0
        while (i < n) {
            if (cnt[i] < need) {
                i++
                continue
            }
            var end = i + 1
            var j = end
            while (j < n) {
                if (cnt[j] >= need) {
                    j++
                    end = j
                    continue
                }
                // j - end + 1 is the length of the current gap. With gap 1, hits at 0, 1 and 3
                // merge into [0, 4), but a 2-wide gap splits them.
                if (j - end + 1 > gap) break
                j++
            }
            out += intArrayOf(i, end)
            // cnt[end] is below need or end equals n, so runs never overlap.
            i = end
        }
        return out
    }

    /**
     * Světlé, přibližně čtvercové terče o průměru kolem [d0] ve výřezu `[xa0, xb0) × [ya0, yb0)`;
     * vrací boxy `[x1, y1, x2, y2]` v souřadnicích rastru.
     */
    internal fun discs(gray: IntArray, w: Int, h: Int, xa0: Int, xb0: Int, ya0: Int, yb0: Int, d0: Float): List<IntArray> {
        val xa = max(0, xa0); val ya = max(0, ya0)
        val xb = min(w, xb0); val yb = min(h, yb0)
        val rw = xb - xa; val rh = yb - ya
        if (rw < 4 || rh < 4) return emptyList()
        val hist = IntArray(256)
        for (y in ya until yb) {
            val row = y * w
            for (x in xa until xb) hist[gray[row + x] and 0xFF]++
        }
        val tot = rw * rh
        val hi = percentile(hist, tot, 98)
        val md = percentile(hist, tot, 50)
        if (hi < 90 || hi - md < 50) return emptyList()  // žádný kontrastní tvar jako na tlačítku
        val th = (hi + md) / 2
        val bin = BooleanArray(tot)
        val colCnt = IntArray(rw)
        for (y in 0 until rh) {
            val row = (ya + y) * w + xa
            for (x in 0 until rw) if (gray[row + x] and 0xFF >= th) { bin[y * rw + x] = true; colCnt[x]++ }
        }
        val bridge = max(1, (0.2f * d0).toInt())
        val out = mutableListOf<IntArray>()
        for (c in runs(colCnt, 2, bridge)) {
            val (x1, x2) = c
            val dw = x2 - x1
            // Runs touching the window edge are dropped, because that disc may be cut off.
            if (dw < 0.6f * d0 || dw > 1.5f * d0 || x1 == 0 || x2 == rw) continue
            val rowCnt = IntArray(rh)
            for (y in 0 until rh) {
                var s = 0
                for (x in x1 until x2) if (bin[y * rw + x]) s++
                rowCnt[y] = s
            }
            val best = runs(rowCnt, 2, bridge).maxByOrNull { it[1] - it[0] } ?: continue
            val (y1, y2) = best
            val dh = y2 - y1
            if (dh < 0.6f * d0 || dh > 1.5f * d0) continue
            if (dw * 3 > dh * 4 || dw * 4 < dh * 3) continue  // poměr stran mezi 3:4 a 4:3
            if (y1 == 0 || y2 == rh) continue
            val d = (dw + dh) / 2
            // The box is a d×d square centred on the run. x1=10, x2=30 and dh=24 give d=22 and x
            // from xa+9 to xa+31. floorDiv rounds down even when the offset is negative.
            out += intArrayOf(xa + floorDiv(x1 + x2 - d, 2), ya + floorDiv(y1 + y2 - d, 2),
                xa + floorDiv(x1 + x2 - d, 2) + d, ya + floorDiv(y1 + y2 - d, 2) + d)
        }
        return out
    }

    private fun floorDiv(a: Int, b: Int): Int = Math.floorDiv(a, b)

    private fun percentile(hist: IntArray, total: Int, p: Int): Int {
        // Returns the first value whose cumulative count exceeds total·p/100. For 100 pixels and
        // p=50 that is the 51st smallest.
        val k = total.toLong() * p / 100
        var acc = 0L
        for (i in 0 until 256) {
            acc += hist[i]
            if (acc > k) return i
        }
        return 255
    }

    /** Průměrný jas N×N buněk boxu `[x1, y1, x2, y2]`. */
    internal fun cells(gray: IntArray, w: Int, box: IntArray): IntArray {
        val x1 = box[0]; val y1 = box[1]; val bw = box[2] - x1; val bh = box[3] - y1
        val buf = IntArray(N * N)
        val rows = gray.size / w
        for (si in 0 until N) {
            val ty = (y1 + si * bh / N).coerceIn(0, rows - 1)
            // Each cell covers at least one row and stays inside the raster, so the divisor below
            // is never zero. Boxes past the edge reuse the edge pixels.
            val sy = (y1 + (si + 1) * bh / N).coerceAtLeast(ty + 1).coerceAtMost(rows)
            for (sj in 0 until N) {
                val tx = (x1 + sj * bw / N).coerceIn(0, w - 1)
                val sx = (x1 + (sj + 1) * bw / N).coerceAtLeast(tx + 1).coerceAtMost(w)
                var sum = 0
                for (y in ty until sy) for (x in tx until sx) sum += gray[y * w + x] and 0xFF
                buf[si * N + sj] = sum / ((sy - ty) * (sx - tx))
            }
        }
        return buf
    }

    /**
     * Klasifikuje symbol z N×N buněk jasu: tmavé buňky uvnitř kruhu, ořez řídkých okrajů,
     * kontrola velikosti a tvaru, hustoty tmavých buněk v mřížce 3×3 a nejbližší vzor
     * s dostatečným odstupem od druhého.
     */
    fun classify(cells: IntArray): String? {
        if (cells.size != N * N) return null
        val s = cells.sortedArray()
        // Index 230 of the 256 sorted cells is about the 90th percentile, so a few bright outliers
        // do not set the top.
        val hi = s[230]
        val lo = s[0]
        if (hi - lo < 60) return null          // bez kontrastu znak není
        val thr = (hi + lo) / 2
        val dark = BooleanArray(N * N)
        var area = 0; var miX = N; var maX = -1; var miY = N; var maY = -1
        for (a in 0 until N) for (b in 0 until N) {
            val dx = b * 2 - 15; val dy = a * 2 - 15   // vzdálenost od středu v polovinách buňky
            // 1893376/10000 ≈ 189.3 squared half-cells, a radius of about 6.9 cells. Corner and
            // rim cells are ignored; for example dx=dy=15 gives 450.
            if ((dx * dx + dy * dy) * 10000 < 1893376 && cells[a * N + b] < thr) {
                dark[a * N + b] = true; area++
                miX = minOf(miX, b); maX = maxOf(maX, b); miY = minOf(miY, a); maY = maxOf(maY, a)
            }
        }
        if (area < 4) return null
        val w = maX - miX + 1; val hh = maY - miY + 1
        val rowFil = IntArray(hh); val colFil = IntArray(w)
        for (y in 0 until hh) for (x in 0 until w) if (dark[(miY + y) * N + miX + x]) { rowFil[y]++; colFil[x]++ }
        val rowT = rowFil.max(); val colT = colFil.max()
        // řídké krajní řádky a sloupce se oříznou
        val y1 = if (rowFil[0] * 3 < rowT) miY + 1 else miY
        val y2 = if (rowFil[hh - 1] * 3 < rowT) maY - 1 else maY
        val x1 = if (colFil[0] * 3 < colT) miX + 1 else miX
        val x2 = if (colFil[w - 1] * 3 < colT) maX - 1 else maX
        if (y1 != miY || x1 != miX || y2 - y1 + 1 != hh || x2 - x1 + 1 != w) {
            area = 0
            for (y in y1..y2) for (x in x1..x2) if (dark[y * N + x]) area++
        }
        val ww = x2 - x1 + 1; val hV = y2 - y1 + 1
        if (ww <= 0 || hV <= 0) return null
        // Needs at least 6 cells in each direction (112/20 = 5.6).
        if (ww * 20 < 112 || hV * 20 < 112) return null            // příliš malé
        if (ww * 10 > hV * 15 || hV * 10 > ww * 15) return null   // příliš protáhlé
        if (area * 100 > ww * hV * 65) return null                 // téměř plná tmavá plocha
        // hustota tmavých buněk kolem 3×3 bodů ohraničujícího obdélníku; body uprostřed
        // horní/dolní a levé/pravé hrany se měří podél hrany
        val dens = DoubleArray(9)
        for (j in 0 until 3) for (i in 0 until 3) {
            // Coordinates are doubled, so i=1 lands on x1+x2 even when the span is odd. nx <= 2
            // means within one cell.
            val px = x1 * 2 + i * (x2 - x1)
            val py = y1 * 2 + j * (y2 - y1)
            var tot = 0; var dk = 0
            for (y in y1..y2) for (x in x1..x2) {
                val nx = Math.abs(x * 2 - px)
                val ny = Math.abs(y * 2 - py)
                val inline = if (i == 1 && j != 1) nx <= 2 && y == (if (j == 0) y1 else y2)
                    else if (j == 1 && i != 1) ny <= 2 && x == (if (i == 0) x1 else x2)
                    else nx <= 2 && ny <= 2
                if (inline) { tot++; if (dark[y * N + x]) dk++ }
            }
            dens[j * 3 + i] = if (tot == 0) 0.0 else dk.toDouble() / tot
        }
        val scored = PATTERNS.map { (k, d) ->
            var dist = 0.0
            for (i in d.indices) dist += Math.abs(dens[i] - d[i])
            k to dist
        }.sortedBy { it.second }
        val (best, s1) = scored[0]; val (_, s2) = scored[1]
        // An exact cross match scores 0 against 5 for square, so it passes. Ties keep PATTERNS
        // order, since sortedBy is stable.
        if (s1 <= 1.6 && s2 - s1 >= 1.5) return best
        return null
    }
}
