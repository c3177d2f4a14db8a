package cz.cyranix.core

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs

/**
 * Čisté jádro dávek snímků: pojmenování složek a snímků, přehled dávek,
 * úklid nad rozpočtem [CAP_BYTES], zip dávky a zápis indexu.
 *
 * Dávka = složka `davka-<N>-<HHMMSS>/`. Pořadové číslo N dávku jednoznačně
 * určuje; časová část (HHMMSS) jen pomáhá lidskému oku.
 */
object SnapBatches {

    const val DIR = "snimky"
    const val INDEX = "index.txt"
    const val INTERVAL_MS = 1_000L           // kadence dávky (sekundy)
    const val BIG_LEVEL = 20                 // práh velké změny dlaždice
    const val SMALL_LEVEL = 6                // práh malé změny dlaždice
    const val CALM_MS = 600L                 // doba ustálení
    const val FAST_MS = 250L                 // rychlá kadence
    const val MAX_MS = 10 * 60_000L          // strop délky dávky
    const val JPEG_QUALITY = 80
    const val MAX_W = 1280                   // největší šířka snímku
    const val CAP_BYTES = 300L * 1024 * 1024 // rozpočet místa pro dávky
    const val POLL_MS = 250L                 // tempo vzorkování

    /** Rozměr thumbnailu pro detekci změn (počet dlaždic). */
    const val TW = 64
    const val TH = 36

    /** `davka-42-193205` ← číslo + čas započetí. */
    fun dirName(n: Int, hhmmss: String) = "davka-$n-$hhmmss"

    /** Složka z pořadového čísla a času vzniku (místní HHMMSS). */
    fun dirName(n: Int, time: Long): String =
        dirName(n, SimpleDateFormat("HHmmss", Locale.ROOT).format(Date(time)))

    /**
     * At most 6 digits, so toIntOrNull cannot overflow.
     */
    private val NAME = Regex("""davka-(\d{1,6})-(\d{6})""")

    /** Pořadové číslo ze jména složky, jinak null. */
    fun number(name: String): Int? = NAME.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()

    /** Další číslo = nejvyšší známé + 1 (mezery po smazání se nevyplňují). */
    fun next(names: Collection<String>): Int = (names.mapNotNull(::number).maxOrNull() ?: 0) + 1

    /** Název snímku s číslem doplněným nulami na 4 místa. */
    fun snapName(i: Int): String = "snimek-${i.toString().padStart(4, '0')}.jpg"

    private val SNAP = Regex("""snimek-\d{4,6}\.jpg""")

    /** Je soubor snímkem dávky? */
    fun isSnap(name: String): Boolean = SNAP.matches(name)

    data class Info(
        val n: Int, val name: String, val snaps: Int, val bytes: Long,
        val start: Long, val end: Long,
    )

    /** Složky dávek v [root], číslem vzestupně. [start]/[end] = nejstarší
     *  a nejnovější čas souborů (bez nich čas složky). */
    fun scan(root: File): List<Info> =
        (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { dir ->
                val n = number(dir.name) ?: return@mapNotNull null
                val files = (dir.listFiles() ?: emptyArray()).filter { it.isFile }
                val snaps = files.filter { isSnap(it.name) }
                // lastModified returns 0 when the time is unknown, so such files do not pull
                // `start` down to 0.
                val times = files.map { it.lastModified() }.filter { it > 0 }
                // The size counts every file in the folder, including the index, not only
                // snapshots.
                Info(n, dir.name, snaps.size, files.sumOf { it.length() },
                    times.minOrNull() ?: dir.lastModified(),
                    times.maxOrNull() ?: dir.lastModified())
            }
            .sortedBy { it.n }

    /** Složka dávky [n] v kořeni, nebo null. */
    fun find(root: File, n: Int): File? =
        (root.listFiles() ?: emptyArray())
            .firstOrNull { it.isDirectory && number(it.name) == n }

    /**
     * Které dávky úklid smaže: od nejnižšího čísla, dokud součet (včetně
     * [keep]) neklesne na [cap] nebo níž. Nikdy nesmaže [keep].
     */
    fun toDelete(list: List<Info>, cap: Long, keep: String?): List<Info> {
        var left = list.sumOf { it.bytes }
        val gone = mutableListOf<Info>()
        // This sorts again, so callers may pass the list in any order. The lowest numbers go
        // first.
        for (b in list.sortedBy { it.n }) {
            // The check comes before the keep skip, so nothing is deleted once the total is at or
            // under cap. The kept batch's bytes stay in `left`. If that batch alone exceeds cap,
            // every other batch is chosen.
            if (left <= cap) break
            // The kept batch is skipped but not subtracted, because it will remain on disk.
            if (b.name == keep) continue
            gone += b
            left -= b.bytes
        }
        return gone
    }

    /** Smaže nejstarší dávky nad [cap]; [keep] nikdy. Vrátí počet. */
    fun prune(root: File, cap: Long = CAP_BYTES, keep: String? = null): Int {
        val gone = toDelete(scan(root), cap, keep)
        gone.forEach { File(root, it.name).deleteRecursively() }
        return gone.size
    }

    /**
     * A new formatter is created per call because SimpleDateFormat must not be shared between
     * threads.
     */
    private fun stamp(t: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(t))

    /** JSON seznamu dávek (včetně toho, která právě nahrává). */
    fun json(list: List<Info>, recording: String?): String =
        list.joinToString(",", "{\"davky\":[", "]}") { b ->
            "{\"n\":${b.n},\"nazev\":${TvSender.json(b.name)}," +
                "\"snimku\":${b.snaps},\"bajtu\":${b.bytes}," +
                "\"zacatek\":${TvSender.json(stamp(b.start))}," +
                "\"konec\":${TvSender.json(stamp(b.end))}," +
                "\"nahrava\":${b.name == recording}}"
        }

    /** Číslo požadované dávky z URL → param `n` (1–6 číslic), jinak null. */
    fun requested(target: String): Int? {
        val s = LogShare.query(target)["n"] ?: return null
        // The explicit digit check rejects signs such as "+5", which toIntOrNull alone would
        // accept. The length cap keeps the value inside Int.
        return if (s.length in 1..6 && s.all { it.isDigit() }) s.toIntOrNull() else null
    }

    /**
     * Zazipuje složku dávky přímo do proudu [out] (paměť = jeden buffer).
     * Snímky nekomprimuje (už jsou JPEG), index.txt výchozím DEFLATE.
     * Proud [out] nezavírá.
     */
    @Throws(IOException::class)
    fun zip(dir: File, out: OutputStream) {
        val files = dir.listFiles()
            ?.filter { it.isFile && (it.name == INDEX || isSnap(it.name)) }
            ?.sortedBy { it.name } ?: emptyList()
        val zos = ZipOutputStream(out)
        val buf = ByteArray(64 * 1024)
        for (f in files) {
            // The level must be set before putNextEntry so that it applies to this entry.
            zos.setLevel(if (f.name == INDEX) Deflater.DEFAULT_COMPRESSION else Deflater.NO_COMPRESSION)
            zos.putNextEntry(ZipEntry(f.name).apply { time = f.lastModified() })
            f.inputStream().use { ins ->
                var n = ins.read(buf)
                while (n >= 0) { zos.write(buf, 0, n); n = ins.read(buf) }
            }
            zos.closeEntry()
        }
        // finish writes the central directory without closing `out`, which stays owned by the
        // caller.
        zos.finish()
        zos.flush()
    }

    /** Hlavičku vlastní HTTP odpovědi pro proud zipu (bez Content-Length —
     *  Connection: close to ohraničuje). Název souboru zipu = název složky. */
    fun zipHead(name: String): ByteArray = buildString {
        append("HTTP/1.1 200 OK\r\n")
        append("Content-Type: application/zip\r\n")
        append("Content-Disposition: attachment; filename=\"$name.zip\"\r\n")
        append("Cache-Control: no-store\r\n")
        append("X-Content-Type-Options: nosniff\r\n")
        // With no Content-Length, the client takes the end of the connection as the end of the
        // zip.
        append("Connection: close\r\n\r\n")
    }.toByteArray(Charsets.US_ASCII)

    // ── index ────────────────────────────────────────────────────────────
    /** Hlava indexu (vznik dávky + jak číst řádky). [lines] = ladicí řádky. */
    fun header(n: Int, start: Long, lines: List<String>): String =
        "CyraNix – dávka snímků $n, začátek ${stamp(start)}\n" +
            lines.joinToString("") { "$it\n" } +
            "Formát: #číslo čas +sekundy od začátku soubor šířka×výška důvod " +
            "(prvni/zmena/velka); pod tím co aplikace od minulého snímku zapsala " +
            "(události) a četla (CTENI: surový text → co z něj vzala).\n\n"

    /**
     * Záznam jednoho snímku do indexu. [events] = události od minulého
     * snímku; [reads] = dvojice přečtený text → co z něj vzato
     * (z každého seznamu nejvýš posledních 40).
     */
    fun entry(
        i: Int, time: Long, sinceStartMs: Long, file: String, w: Int, h: Int,
        why: String, events: List<String>, reads: List<Pair<String, String>>,
    ): String = buildString {
        append("#").append(i.toString().padStart(4, '0')).append(' ')
            .append(SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date(time))).append(" +")
            .append(String.format(Locale.ROOT, "%.1f", sinceStartMs / 1000.0)).append("s ")
            .append(file).append(' ').append(w).append('×').append(h).append(' ')
            .append(why).append('\n')
        // Newlines are flattened so each event stays on a single index line.
        for (e in events.takeLast(40)) append("  ").append(e.replace('\n', ' ').take(300)).append('\n')
        for ((raw, out) in reads.takeLast(40))
            append("  CTENI: ").append(raw.take(300)).append(" → ").append(out.take(200)).append('\n')
    }

    /** Důvod záznamu do indexu: první snímek dávky, velká změna, jinak změna. */
    fun whyText(c: Change, first: Boolean): String =
        if (first) "prvni" else if (c == Change.BIG) "velka" else "zmena"

    /**
     * Thumbnail pro detekci změn: 64×36 dlaždic, každá průměrem jasu (rovina
     * Y) z mřížky zhruba 8×8 vzorků. null = nelze (region příliš malý /
     * buffer nevalidní).
     */
    fun thumb(y: ByteArray, stride: Int, w: Int, h: Int): IntArray? {
        val gw = 8
        val gh = 8
        if (w < TW || h < TH) return null
        // The last row only needs `w` bytes, not a full stride. For h=36, stride=1280 and w=1200,
        // at least 35*1280+1200 bytes are needed.
        if (stride < w || y.size < (h - 1) * stride + w) return null
        val out = IntArray(TW * TH)
        for (ty in 0 until TH) {
            // Integer division spreads the leftover rows across tiles. For h=100, tile 0 covers
            // rows 0–1 and tile 1 covers rows 2–4. Since h ≥ TH, every tile gets at least one row,
            // and likewise at least one column.
            val y0 = ty * h / TH
            val y1 = (ty + 1) * h / TH
            // The step is at least 1, so the loop always advances. A tile 20 rows tall gets step
            // 2, giving 10 samples.
            val sy = maxOf(1, (y1 - y0) / gh)
            for (tx in 0 until TW) {
                val x0 = tx * w / TW
                val x1 = (tx + 1) * w / TW
                val sx = maxOf(1, (x1 - x0) / gw)
                var sum = 0
                var n = 0
                var py = y0
                while (py < y1) {
                    for (px in x0 until x1 step sx) {
                        // The mask turns the signed byte into luma 0–255.
                        sum += (y[py * stride + px].toInt() and 0xFF)
                        n++
                    }
                    py += sy
                }
                out[ty * TW + tx] = if (n > 0) sum / n else 0
            }
        }
        return out
    }

    enum class Change { NONE, SMALL, BIG }

    /**
     * Stupeň změny mezi thumbnaily: BIG = aspoň 8 % dlaždic se změnilo o 20
     * a víc (nebo thumbnaily nelze porovnat), SMALL = některá dlaždice
     * o 6 a víc, jinak NONE.
     */
    fun diff(a: IntArray?, b: IntArray?): Change {
        // Thumbnails that cannot be compared count as a big change, so a snapshot is still taken.
        if (a == null || b == null || a.size != b.size) return Change.BIG
        var big = 0
        var small = 0
        for (i in a.indices) {
            val d = abs(a[i] - b[i])
            // The literal thresholds equal SMALL_LEVEL (6) and BIG_LEVEL (20).
            if (d >= SMALL_LEVEL) small++
            if (d >= BIG_LEVEL) big++
        }
        return when {
            // This is an integer form of 8 %. With 64×36 = 2304 tiles, BIG needs big*100 ≥ 18432,
            // which means at least 185 tiles.
            big * 100 >= a.size * 8 -> Change.BIG   // ≥ 8 % plochy na 20+
            small > 0 -> Change.SMALL
            else -> Change.NONE
        }
    }
}
